/*
 * Shows the about screen with a fixed version label and a text line whose links respond to taps.
 * One button opens the donate link from CommonValues through a view intent, and another starts
 * ReleaseNote.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvolor.reader.data.CommonValues;
import com.gobyreader.android.R;

public class About extends Activity {
	final String donate_url = "www.google.com";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
		
		TextView version = (TextView) findViewById(R.id.about_version);
		version.setText("\u7248\u672c : 1.9");
		
		TextView tv = (TextView) findViewById(R.id.about_fourth_line);
		// Without LinkMovementMethod, links in this text would be drawn but taps on them would do
		// nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button button = (Button) findViewById(R.id.about_donate);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Uri uri = Uri.parse(CommonValues.DONATE_LINK);
				// ACTION_VIEW lets whichever installed app handles the parsed link open it.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
		Button releaseNote = (Button) findViewById(R.id.about_release_note);
		releaseNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(About.this, ReleaseNote.class);
				startActivity(intent);				
			}
		});
	}

}
