/*
 * Hooks into the host SDK's application lifecycle; only the create callback does work. It takes
 * the SDK's Application, hands it to ChannelSDKBridge, and then starts the Rong IM client in the
 * app's own process or the io.rong.push process. The other callbacks are empty. getCurProcessName
 * is also used by BlockCellNativeRongCloud to decide whether it may connect.
 */
package com.bralazo.block;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.IApplicationListener;

import io.rong.imlib.RongIMClient;

public class BlockCellHeyiApplication implements IApplicationListener {

	@Override
	public void onProxyAttachBaseContext(Context context) {
	}

	@Override
	public void onProxyConfigurationChanged(Configuration configuration) {
	}

	@Override
	public void onProxyCreate() {
		MyLog.d("BlockCellApplication", "OnCreate");

		Application app = HeyiJoySDK.getInstance().getApplication();
		ChannelSDKBridge.CreateInstance(app).onApplicationCreate(app);

		// Any exception from the process lookup or from IM init is printed and swallowed, so app
		// creation still completes.
		try {
			// Only the main process and the Rong push process initialise the IM client
			if (app.getApplicationInfo().packageName.equals(getCurProcessName(app))
					|| "io.rong.push".equals(getCurProcessName(app))) {
				RongIMClient.init(app);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTerminate() {
	}

	/**
	 * Matches this process's pid against the running app processes and returns that entry's name.
	 * It returns null when no entry matches, so an equals check against a package name then yields
	 * false.
	 */
	public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
	}
}
