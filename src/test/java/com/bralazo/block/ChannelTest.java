/*
 * Checks how the HeyiJoy channel answers the calls the game's scripts make: login, logout, account
 * center, exit and the back key, purchase, share, the manifest ids and permission results. Most
 * tests call a method on game, run idle() so the queued work executes, then read the last Unity
 * message with lastUnity() or the lines logged under a tag with logs(). The signed-in account, the
 * supported features and the share target are set beforehand through HeyiJoyUser and HeyiJoyShare.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.heyijoy.sdk.plugin.HeyiJoyShare;
import com.heyijoy.sdk.plugin.HeyiJoyUser;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The HeyiJoy channel, which the manifest names, as the game's scripts call it. */
public class ChannelTest extends GameTest {

	@Test
	public void loginReportsToTheGameObjectTheGameNamed() {
		// After this, replies go to the object named "Proxy" instead of ChannelSDKProxy, which the
		// other tests receive.
		game.InitUnityGameObject("Proxy");
		game.Login();
		idle();
		// With no account signed in, login fails.
		assertEquals("Proxy.N2L_LoginFailed()", lastUnity());

		HeyiJoyUser.getInstance().signIn(7);
		game.Login("tag");
		idle();
		String resp = lastUnity();
		// The reply is 32 lowercase hex characters, a bar, then the signed-in account number, 7
		// here.
		assertTrue(resp, resp.matches("Proxy\\.N2L_LoginResp\\([0-9a-f]{32}\\|7\\)"));

		game.SwitchLogin();
		idle();
		assertTrue(lastUnity().matches("Proxy\\.N2L_LoginResp\\([0-9a-f]{32}\\|7\\)"));
		// Switching keeps account 7 but yields a different hex value.
		assertFalse(resp.equals(lastUnity()));
	}

	@Test
	public void failedAuthAndLogoutReachUnityAsLogOut() {
		game.Logout();
		idle();
		// Logout reports empty fields on both sides of the bar, even before any login.
		assertEquals("ChannelSDKProxy.N2L_OnLogOut(|)", lastUnity());

		HeyiJoyUser.getInstance().signIn(7);
		HeyiJoyUser.getInstance().expireSession();
		// An expired session turns the login into a logout message rather than a failure.
		game.Login();
		idle();
		assertEquals("ChannelSDKProxy.N2L_OnLogOut(|)", lastUnity());

		HeyiJoyUser.getInstance().signIn(8);
		game.Login();
		idle();
		assertEquals("true", game.SupportLogout());
		game.Logout();
		idle();
		assertEquals("ChannelSDKProxy.N2L_OnLogOut(|)", lastUnity());
	}

	@Test
	public void withoutLogoutOrAccountCenterTheChannelIsNotAsked() {
		HeyiJoyUser.getInstance().signIn(7);
		game.ShowAccountCenter();
		idle();
		assertTrue(logs("HeyiJoySDK").contains("account center of 7"));

		// Once both features are unsupported, neither call reaches Unity or the channel, so the
		// message count stays the same and the account center is logged only once, from the first
		// call.
		HeyiJoyUser.getInstance().setSupport("logout", false);
		HeyiJoyUser.getInstance().setSupport("showAccountCenter", false);
		int before = unity().size();
		assertEquals("false", game.SupportLogout());
		game.Logout();
		game.ShowAccountCenter();
		idle();
		assertEquals(before, unity().size());
		assertEquals(1, logs("HeyiJoySDK").stream().filter(l -> l.startsWith("account center")).count());
	}

	@Test
	public void exitAndBackKeyUseTheChannelExitWhereItHasOne() {
		game.Exit();
		idle();
		// Without a channel exit, Exit shows a dialog; its positive button closes it without
		// finishing the game, and the back key afterwards opens no new dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		HeyiJoyUser.getInstance().setSupport("exit", true);
		game.Exit();
		idle();
		assertEquals("ChannelSDKProxy.N2L_ApplicationQuit()", lastUnity());
		int before = unity().size();
		// With a channel exit, the back key is consumed and sends exactly one more quit message.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(before + 1, unity().size());
		assertEquals("ChannelSDKProxy.N2L_ApplicationQuit()", lastUnity());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchaseHandsTheParsedOrderToTheChannel() {
		game.Purchase("{\"productId\":\"gem60\",\"productName\":\"Gems\",\"productDesc\":\"60 gems\",\"price\":600,"
				+ "\"buyNum\":\"1\",\"coinNum\":60,\"serverID\":\"3\",\"serverName\":\"S3\",\"roleID\":\"r9\","
				+ "\"roleName\":\"Ann\",\"roleLevel\":12,\"vip\":\"2\",\"orderID\":\"o-1\",\"extension\":\"x\"}");
		idle();
		// The order fields reach the channel in a fixed order, with serverID and roleID renamed to
		// serverId and roleId.
		assertEquals(List.of("pay unpaid productId=gem60;productName=Gems;productDesc=60 gems;price=600;buyNum=1;"
				+ "coinNum=60;serverId=3;serverName=S3;roleId=r9;roleName=Ann;roleLevel=12;vip=2;orderID=o-1;extension=x"),
				pays());

		// Truncated JSON reaches no payment; only an error is logged to Unity.
		game.Purchase("{\"productId\":");
		idle();
		assertEquals(1, pays().size());
		assertTrue(logs("Unity").contains("ChannelSDKProxy.AndroidLogResp(tag=HeyiJoyChannnelSDKBridgemsg=解析支付数据失败)"));

		// Numbers are parsed only on the main thread, after Purchase has returned.
		game.Purchase("{\"productId\":\"gem60\",\"price\":\"6.5\"}");
		// The exception surfaces from idle(), and no payment is added.
		assertThrows(NumberFormatException.class, GameTest::idle);
		assertEquals(1, pays().size());
	}

	/**
	 * Channel log lines that start with "pay", in logged order.
	 */
	private static List<String> pays() {
		return logs("HeyiJoySDK").stream().filter(l -> l.startsWith("pay")).toList();
	}

	@Test
	public void shareResultFollowsTheShareTarget() {
		game.Share("t", "c", "/img.png", "icon", "http://s", "http://w");
		idle();
		// With no share target the result is false; the "chat" target gives true.
		assertEquals("ChannelSDKProxy.ShareResult(false)", lastUnity());
		HeyiJoyShare.getInstance().setShareTarget("chat");
		game.Share("t", "c", "/img.png", "icon", "http://s", "http://w");
		idle();
		assertEquals("ChannelSDKProxy.ShareResult(true)", lastUnity());
	}

	@Test
	public void idsComeFromTheManifestSettings() {
		assertEquals("1024", game.GetAppID());
		assertEquals("17", game.GetChannelID());
	}

	@Test
	public void permissionResultsReachTheChannel() {
		// Checked without idle(): the request code, permissions and grant results reach the
		// channel during the call.
		game.onRequestPermissionsResult(3, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { 0 });
		assertTrue(logs("HeyiJoySDK").contains("onRequestPermissionResult 3 [android.permission.RECORD_AUDIO] [0]"));
	}
}
