package com.bralazo.block;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bralazo.voicesdk.RTVoiceEngine;

import conference.ConferenceServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The conference server stand-in on the port of the manifest's voice server, started once for the
 * whole test run (tests of several classes need that one port, and stopping netty costs 2 s).
 */
public final class VoiceServer {
	private static ConferenceServer server;
	/** The voice server's address, from the manifest. */
	public static String url;

	public static synchronized ConferenceServer onManifestPort(Context context) throws Exception {
		// Only the first caller's context supplies the URL; later calls return the running server
		// whatever context they pass.
		if (server == null) {
			url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(RTVoiceEngine.SERVER_SETTING);
			// Only the URL's port is used; the host is not.
			server = new ConferenceServer(new URL(url).getPort());
			server.start();
		}
		return server;
	}

	/** Asks the voice server at serverUrl for a token that lets user join room. */
	public static String token(String serverUrl, String room, String user) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(serverUrl + "/rooms/" + room + "/tokens").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			// The user goes into the JSON unescaped, so it must not contain quotes or backslashes.
			out.write(("{\"user\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		// The whole response body is the token; an error status makes getInputStream throw.
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
