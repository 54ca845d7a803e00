/*
 * Shows the release notes layout with a single button that closes the screen.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gobyreader.android.R;

/**
 * Show Software release information and version.
 */
public class ReleaseNote extends Activity {
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.releasenote);
		// Back
		Button mainBtn = (Button) findViewById(R.id.btnMain);
		// Finishing returns to whichever screen opened this one.
		mainBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReleaseNote.this.finish();
			}
		});
	}
}
