// Stand-in for the Dropbox SDK; it never links.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes the place of the Dropbox sign-in screen and closes at once.
 */
public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
