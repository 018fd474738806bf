/*
 * Launches the activity under a manifest naming the Qihoo360 channel and checks how the channel
 * bridge drives the SDK's screens. Each call needing the SDK starts its container activity with a
 * function code. The test reads that intent, Matrix.finishScreen plays the screen's JSON result
 * back, and the assertions look at what Unity then receives. Covered are login, switch, logout,
 * the platform's own requests, the back-key quit screen, role data sent as a stat event, and the
 * lifecycle calls the SDK gets.
 */
package com.bralazo.block.channelqihoo360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.bralazo.block.ChannelSDKBridge;
import com.bralazo.block.GameTest;
import com.bralazo.block.MyUnityPlayerActivity;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A build whose manifest names the channel "Qihoo360": the bridge is created again, as onProxyCreate
 * does, with that id, then the activity is launched.
 */
public class QihooChannelTest extends GameTest {
	/**
	 * Kept so the lifecycle test can drive pause, stop and destroy on the same activity.
	 */
	private ActivityController<MyUnityPlayerActivity> controller;

	@Override
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The id goes into the live metadata before the bridge is recreated, so CreateInstance
		// picks this channel.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("BLOCKCELL_CHANNELID", "Qihoo360");
		// The new bridge's onApplicationCreate runs before the activity is built, which is why
		// initInApplication comes first in the lifecycle log.
		ChannelSDKBridge.CreateInstance(app).onApplicationCreate(app);
		// buildActivity keeps the controller, unlike setupActivity in the base class.
		controller = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
		game = controller.get();
		idle();
	}

	/** The SDK screen the bridge started last: its function code, and its auto-login flag as 0 or 1. */
	private int[] screen() {
		// Takes exactly one started activity, failing if another follows, and returns its function
		// code (0 if absent) and auto-login flag.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertNull(shadowOf(game).getNextStartedActivity());
		return new int[] { intent.getIntExtra("function_code", 0), intent.getBooleanExtra("try_auto_login", false) ? 1 : 0 };
	}

	private static String token(String token) {
		return "{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\"}}";
	}

	@Test
	public void loginGivesTheSdkTokenToUnity() {
		game.Login("true");
		// Login with true opens function 257 with auto-login on.
		assertEquals("[257, 1]", Arrays.toString(screen()));
		Matrix.finishScreen(token("t1"));
		// The access token from the screen's result reaches Unity before the | separator.
		assertEquals("ChannelSDKProxy.N2L_LoginResp(t1|)", lastUnity());
	}

	@Test
	public void cancelOrNoTokenReopensLoginWithoutAutoLogin() {
		game.Login("true");
		screen();
		// A non-zero errno reopens login, now with auto-login off.
		Matrix.finishScreen("{\"errno\":-1}");
		assertEquals("[257, 0]", Arrays.toString(screen()));

		// doSdkLogin always picks mLoginCallback, so an offline result is a login without a token
		game.Login("true");
		screen();
		// A result without an access token is treated like a cancel: login reopens and Unity gets
		// nothing.
		Matrix.finishScreen("{\"errno\":0,\"data\":{\"mode\":\"offline\"}}");
		assertEquals("[257, 0]", Arrays.toString(screen()));
		assertTrue(unity().isEmpty());
	}

	@Test
	public void switchLoginGivesTheNewTokenToUnity() {
		game.SwitchLogin();
		// Switch login opens function 258.
		assertEquals(258, screen()[0]);
		Matrix.finishScreen(token("t2"));
		assertEquals("ChannelSDKProxy.N2L_SwitchLoginResp(t2|)", lastUnity());
	}

	@Test
	public void logoutAndThePlatformsRequestOpenTheSwitch() {
		game.Logout();
		assertEquals(258, screen()[0]);
		Matrix.finishScreen("{\"errno\":0}");
		// Logout also opens 258, and a result without a token sends a switch reply with an empty
		// token.
		assertEquals("ChannelSDKProxy.N2L_SwitchLoginResp(|)", lastUnity());

		// A platform request for 257 starts nothing, while 258 opens the switch screen; cancelling
		// it adds no second Unity reply.
		Matrix.platformRequest(game, 257, "");
		assertNull(shadowOf(game).getNextStartedActivity());
		Matrix.platformRequest(game, 258, "");
		assertEquals(258, screen()[0]);
		Matrix.finishScreen("{\"errno\":-1}");
		assertEquals(1, unity().size());
	}

	@Test
	public void backKeyOpensTheQuitScreenWhoseChoiceQuits() {
		// With this bridge the back key is consumed and opens screen 2050.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2050, screen()[0]);
		Matrix.finishScreen("{\"which\":2,\"label\":\"quit\"}");
		assertEquals("ChannelSDKProxy.N2L_ApplicationQuit()", lastUnity());
	}

	@Test
	public void quitScreenKeepsTheGameOnlyForZero() {
		// The three results are played back in turn and together yield only one quit reply.
		for (String result : new String[] { "{\"which\":0}", "not json", "{}" }) {
			game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen();
			Matrix.finishScreen(result);
		}
		assertEquals("[ChannelSDKProxy.N2L_ApplicationQuit()]", unity().toString());
	}

	@Test
	public void roleDataReachesTheSdkFilledIn() throws Exception {
		Map<String, Object> before = Matrix.getStatEvent();
		String event = "{\"eventType\":\"enterServer\",\"roleid\":\"9\",\"zoneid\":5}";
		game.UploadRoleData(event); // the activity hands role data to the HeyiJoy channel only
		// Truncated JSON is dropped, so the SDK's stat event is still the same map object.
		ChannelSDKBridge.GetInstance().UploadRoleData("{\"eventType\":");
		assertSame(before, Matrix.getStatEvent());

		ChannelSDKBridge.GetInstance().UploadRoleData(event);
		Map<String, Object> sent = Matrix.getStatEvent();
		// eventType becomes type, and top-level zoneid is 0 while the given 5 stays inside balance
		// next to eventType; the event holds 14 keys.
		assertEquals("enterServer", sent.get("type"));
		assertFalse(sent.containsKey("eventType"));
		assertEquals("9", sent.get("roleid"));
		assertEquals(0, sent.get("zoneid"));
		assertEquals(0, sent.get("partyroleid"));
		Map<?, ?> balance = (Map<?, ?>) sent.get("balance");
		assertEquals("rmb", balance.get("balancename"));
		assertEquals("enterServer", balance.get("eventType"));
		assertEquals(5, balance.get("zoneid"));
		assertEquals(14, sent.size());
	}

	@Test
	public void lifecycleReachesTheSdk() {
		// Drives pause, stop, restart, resume and a new intent, then a result for request 7, so
		// the SDK's log shows each callback in order through destroy.
		controller.pause().stop().restart().resume().newIntent(new Intent());
		Intent request = new Intent(game, ContainerActivity.class);
		game.startActivityForResult(request, 7);
		// RESULT_OK is -1, the value the logged onActivityResult shows.
		shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);
		controller.pause().stop().destroy();
		assertEquals("[initInApplication(com.heyijoy.sdk.HeyiJoyApplication), setActivity(MyUnityPlayerActivity), onStart, onResume,"
				+ " onPause, onStop, onRestart, onStart, onResume, onNewIntent, onActivityResult(7,-1), onPause, onStop, destroy]",
				logs(Matrix.TAG).toString());
	}
}
