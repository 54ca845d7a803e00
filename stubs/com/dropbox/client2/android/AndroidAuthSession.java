// Stand-in for the Dropbox SDK; it never links.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * A session that is never linked: authentication opens the stand-in AuthActivity, which closes
 * at once without success.
 */
public class AndroidAuthSession implements Session {

	private final AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return false;
	}

	public void finishAuthentication() {
		throw new IllegalStateException("Dropbox stand-in: authentication never succeeds");
	}

	public boolean isLinked() {
		return false;
	}

	public void unlink() {
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
