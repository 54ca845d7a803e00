// Stand-in for the Dropbox SDK; it never links.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
