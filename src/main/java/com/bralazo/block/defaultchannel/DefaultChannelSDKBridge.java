package com.bralazo.block.defaultchannel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bralazo.block.ChannelSDKBridge;
import com.bralazo.block.MyLog;

/**
 * The bridge of a build whose manifest names no channel. There is no SDK to sign in
 * with or to forward the lifecycle to: login and switch report N2L_LoginFailed, as no account is signed in,
 * logout reports N2L_OnLogOut, and the back key stays with Unity.
 */
public class DefaultChannelSDKBridge extends ChannelSDKBridge {

	final String TAG = "DefaultChannelSDKBridge";

	@Override
	public void onApplicationCreate(Application app) {
	}

	@Override
	public void LoginImp() {
		MyLog.d(TAG, "Login without channel SDK");
		// Unity gets the failure at once, so its login flow never waits for a reply.
		SendUnityMessage("N2L_LoginFailed");
	}

	@Override
	public void SwitchLogin() {
		MyLog.d(TAG, "SwitchLogin without channel SDK");
		// A switch needs a signed-in account just as a first login does, so it fails the same way.
		SendUnityMessage("N2L_LoginFailed");
	}

	@Override
	public void Logout() {
		MyLog.d(TAG, "Logout without channel SDK");
		// Logout still reaches Unity, so the game's logout handling runs even though nothing was
		// signed in.
		N2LLogout();
	}

	@Override
	public void UploadRoleData(String args) throws Exception {
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public Boolean onBackKeyDown() {
		// The back key is left to Unity.
		return false;
	}

	@Override
	public void onCreate(Context ctx, Bundle bundle) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}
}
