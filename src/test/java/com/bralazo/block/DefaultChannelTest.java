/*
 * Runs the activity with the channel id removed from the manifest metadata, so the bridge factory
 * yields the default bridge before the shared launch runs. The tests then drive login, switch,
 * logout, permissions, exit, keys and uploads through the activity. They check that Unity gets
 * only the login-failed and log-out replies, that no dialog shows, and that no upload answer is
 * logged.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;

import com.bralazo.block.defaultchannel.DefaultChannelSDKBridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A build whose manifest names no channel: the bridge is created again, as onProxyCreate does, without the id. */
public class DefaultChannelTest extends GameTest {

	@Override
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Removing the key from the package manager's live metadata must happen before
		// CreateInstance, which the next line checks by the type of bridge it returns.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("BLOCKCELL_CHANNELID");
		// The bridge is recreated before super.launch() builds the activity, so the activity
		// launched next finds the default bridge.
		assertTrue(ChannelSDKBridge.CreateInstance(app) instanceof DefaultChannelSDKBridge);
		super.launch();
	}

	@Test
	public void loginAndSwitchFailWithoutAnAccountAndLogoutReportsLogOut() {
		// The Unity object name set here becomes the prefix of every reply, as in
		// Proxy.N2L_LoginFailed().
		game.InitUnityGameObject("Proxy");
		game.Login();
		assertEquals("Proxy.N2L_LoginFailed()", lastUnity());
		game.SwitchLogin();
		// Switching login fails the same way, so the failure line now appears twice.
		assertEquals(2, unity().stream().filter("Proxy.N2L_LoginFailed()"::equals).count());
		game.Logout();
		assertEquals("Proxy.N2L_OnLogOut(|)", lastUnity());
		assertEquals("true", game.SupportLogout());
		// Without a channel both ids are empty strings, not null.
		assertEquals("", game.GetAppID());
		assertEquals("", game.GetChannelID());
	}

	@Test
	public void noChannelSdkTakesTheLifecycleBackKeyOrUploads() {
		// A result of 0 means granted; the default bridge reacts with no Unity message.
		game.onRequestPermissionsResult(3, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { 0 });
		game.Exit();
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.UploadRoleData("{\"dataType\":1,\"serverID\":\"3\",\"roleCreateTime\":\"5\"}");
		game.UploadCustomData("7", "shop");
		// Runs whatever the calls above posted to the main looper before the checks.
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(logs("HeyiJoySDK").isEmpty());
		assertTrue(unity().isEmpty());
		// Upload answers are logged to Unity as lines containing callBack, so none may appear.
		assertFalse(logs("Unity").stream().anyMatch(l -> l.contains("callBack")));
	}
}
