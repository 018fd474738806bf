/*
 * Static wrapper over XG push tied to one Activity. OnCreate stores the activity, enables debug
 * mode and registers the device, logging the token on success. Every later call reuses that stored
 * activity, so OnCreate must run first. Local notifications are scheduled from an
 * epoch-millisecond time split into date, hour and minute strings. They can be cancelled by the
 * returned id or all at once.
 */
package com.bralazo.block;

import android.app.Activity;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BlockCellPush {
	/**
	 * Set by OnCreate and read by every other static method; it stays null until OnCreate runs.
	 */
	static Activity mainActivity;
	static String TAG = "BlockCellPush";

	static public void OnCreate(final Activity activity) {
		mainActivity = activity;
		XGPushConfig.enableDebug(mainActivity, true);

	    XGPushManager.registerPush(mainActivity.getApplicationContext(), new XGIOperateCallback() {

	    	@Override
			public void onSuccess(Object data, int flag) {
				MyLog.d(TAG,"腾讯信鸽注册启动成功, token=" + data);
				String device_token = XGPushConfig.getToken(activity.getApplicationContext() );
				MyLog.d(TAG,"设备的token:" + device_token);

			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				MyLog.d(TAG,"注册失败，错误码：" + errCode + ",错误信息：" + msg);
			}
		});

	}

	static public void SetTag(String tag)
	{
		XGPushManager.setTag(mainActivity,tag);
	}

	static public void DeleteTag(String tag)
	{
		XGPushManager.deleteTag(mainActivity, tag);
	}

	/**
	 * Instance method that just returns a new object; it carries no state because all fields are
	 * static.
	 */
	public BlockCellPush CreateInstance(){
		BlockCellPush push = new BlockCellPush();
		return push;
	}

	static public long AddLocalNotification(String title, String content, long date_ms)
	{
		XGLocalMessage message = new XGLocalMessage();
		message.setType(1);
		message.setTitle(title);
		message.setContent(content);

		// Formats the time in the device's default zone as "yyyyMMdd HH mm" and then splits it on
		// spaces. A value formatted as YYYYMMDD 09 30 gives the date part, hour 09 and minute 30.
		DateFormat sdf = new SimpleDateFormat("yyyyMMdd HH mm");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date_ms);
		String date_str = sdf.format(calendar.getTime());
		MyLog.d(TAG, "notification time = " + date_str);
		String[] date_str_list = date_str.split(" ");
		message.setDate(date_str_list[0]);
		message.setHour(date_str_list[1]);
		message.setMin(date_str_list[2]);
		message.setAction_type(1);

		long ntfId = XGPushManager.addLocalNotification(mainActivity, message);
		MyLog.d(TAG, "notification id=" + ntfId);

		return ntfId;
	}

	static public void CancelLocalNotification(long ntfId)
	{
		MyLog.d(TAG, "ntfId:"+ntfId);
		// Narrowing keeps only the low 32 bits, so ids beyond int range would change value.
		int iNtfId = (int)ntfId;
		MyLog.d(TAG, "int ntfId:"+iNtfId);

		XGPushManager.cancelNotifaction(mainActivity, iNtfId);
	}

	static public void CancelAllLocalNotification(){
		// First cancels the notifications, then clears the stored local notifications.
		XGPushManager.cancelAllNotifaction(mainActivity);
		XGPushManager.clearLocalNotifications(mainActivity);
		MyLog.d(TAG, "Cancel and Clear notification");
	}
}
