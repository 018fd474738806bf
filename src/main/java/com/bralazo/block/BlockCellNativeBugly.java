/*
 * Starts Bugly crash reporting with the given app id and debug flag, logging before and after the
 * call.
 */
package com.bralazo.block;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class BlockCellNativeBugly {

	public void initCrashReport(Context context, String appId, boolean isDebug) {
		Log.i("tag", "init crash re1");
		CrashReport.initCrashReport(context, appId, isDebug);
		Log.i("tag", "init crash re2");
	}
}
