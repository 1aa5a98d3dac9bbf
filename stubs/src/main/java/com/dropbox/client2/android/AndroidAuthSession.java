/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/** Authentication needs no sign-in here: starting it links the session at once. */
public class AndroidAuthSession implements Session {

	private final AppKeyPair mAppKeys;
	private AccessTokenPair mAccessTokens;

	public AndroidAuthSession(AppKeyPair appKeys, Session.AccessType accessType) {
		mAppKeys = appKeys;
	}

	public void startAuthentication(Context context) {
		mAccessTokens = new AccessTokenPair("token-" + mAppKeys.key, "token-" + mAppKeys.secret);
	}

	public boolean authenticationSuccessful() {
		return isLinked();
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokens;
	}

	@Override
	public boolean isLinked() {
		return mAccessTokens != null;
	}
}
