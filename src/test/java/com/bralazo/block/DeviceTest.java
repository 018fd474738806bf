/*
 * Checks device services the game calls through the activity and MyLog. Every log level is
 * forwarded to Unity as an AndroidLogResp line, and the crash reporter set up at start ignores a
 * second init. Clipboard copy and paste trim whitespace, and album insertion broadcasts a media
 * scan only for a file that exists. The album test installs a shadow so a file can be decoded
 * under the legacy graphics mode.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/** Logging, crash reports, clipboard and album, as the game calls them. */
public class DeviceTest extends GameTest {

	@Test
	public void everyLogLevelReachesUnity() {
		MyLog.d("A", "d");
		MyLog.e("B", "e");
		MyLog.i("C", "i");
		MyLog.w("D", "w");
		// Only the last four lines are compared, since launch has already logged to Unity; each
		// line joins tag and message with no separator, as in tag=Amsg=d.
		List<String> lines = logs("Unity");
		assertEquals(List.of("ChannelSDKProxy.AndroidLogResp(tag=Amsg=d)", "ChannelSDKProxy.AndroidLogResp(tag=Bmsg=e)",
				"ChannelSDKProxy.AndroidLogResp(tag=Cmsg=i)", "ChannelSDKProxy.AndroidLogResp(tag=Dmsg=w)"),
				lines.subList(lines.size() - 4, lines.size()));
	}

	@Test
	public void initCrashReportReachesBugly() {
		// Bugly is set up once, by onCreate; the game's own call reaches it and is ignored.
		assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
		// Counting the existing lines first makes the check look only at what this call logged.
		int before = logs("CrashReport").size();
		game.initCrashReport("block-android", true);
		assertTrue(logs("CrashReport").subList(before, logs("CrashReport").size())
				.contains("[init] initial Multi-times, ignore this."));
		assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
	}

	@Test
	public void clipboardCopyAndPasteAreTrimmed() {
		// Leading spaces and the trailing newline are gone on paste; text set straight on the
		// clipboard below is trimmed too, so AndroidPaste trims whatever it reads.
		game.AndroidCopyToClipboard("  room 42 \n");
		assertEquals("room 42", game.AndroidPaste());
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("  pasted elsewhere ");
		assertEquals("pasted elsewhere", game.AndroidPaste());
		// With no primary clip, paste yields the empty string, not null.
		clipboard.clearPrimaryClip();
		assertEquals("", game.AndroidPaste());
	}

	/**
	 * Robolectric's legacy decoder (the one every machine has: Linux on Arm has no native graphics)
	 * lacks SDK 35's file entry point; this one reads the file as a stream.
	 */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
				ImageDecoder.Source source) {
			// Wraps the descriptor in a stream and hands it to the shadow's stream entry point
			// with a 4096-byte buffer, so a file decodes the same way a stream does.
			return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
		}
	}

	@Test
	@Config(shadows = FileImageDecoder.class)
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void anImageIsInsertedAndScannedAndAMissingOneIsNot() throws Exception {
		File image = new File(game.getCacheDir(), "shot.png");
		Files.write(image.toPath(), Base64.getDecoder()
				.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
		// The first path holds the written image data; the second names a file that was never
		// created.
		game.AndroidInsertImageToAlbum(image.getPath());
		game.AndroidInsertImageToAlbum(new File(game.getCacheDir(), "none.png").getPath());
		List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
		// Only the existing image produces a broadcast, one media-scan intent carrying that file's
		// Uri; the missing file logs a failure line to Unity instead.
		assertEquals(1, sent.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
		assertEquals(Uri.fromFile(image), sent.get(0).getData());
		assertTrue(logs("Unity").contains("ChannelSDKProxy.AndroidLogResp(tag=tagmsg=Android insert image to album fail!)"));
	}
}
