package com.bralazo.block;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the activity from the manifest, as Unity does after the application's onProxyCreate, and
 * reads what Unity and the stand-ins receive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected MyUnityPlayerActivity game;

	@Before
	public void launch() {
		// setupActivity runs create, start and resume; idle then delivers work posted to the main
		// looper during launch.
		game = Robolectric.setupActivity(MyUnityPlayerActivity.class);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The log lines under a tag, oldest first ("go.method(arg)" for the tag "Unity"). */
	protected static List<String> logs(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/** What Unity received, oldest first, leaving out the AndroidLogResp log lines. */
	protected static List<String> unity() {
		List<String> lines = new ArrayList<>();
		for (String line : logs("Unity"))
			if (!line.contains(".AndroidLogResp("))
				lines.add(line);
		return lines;
	}

	protected static String lastUnity() {
		List<String> lines = unity();
		// Gives null when Unity got nothing, so an assert compares against null instead of
		// throwing.
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}
}
