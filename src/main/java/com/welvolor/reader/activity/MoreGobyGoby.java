package com.welvolor.reader.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvolor.util.utils.Utils;
import com.gobyreader.android.R;

/**
 * Screen with a button that opens an app store listing.
 */
public class MoreGobyGoby extends Activity {

	final String donate_url = "www.google.com";
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.moregobygoby);
		
		// GobyTask
		Button gobytask = (Button) findViewById(R.id.download_gobytask);
		gobytask.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View v) {
		    	 final String appname = "com.gobynotefree.android";
		    	 // The market: scheme hands the package name to an installed store app, which
		    	 // shows its details page; without one the user is told so.
		    	 Uri uri = Uri.parse("market://details?id="+ appname);
		         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		         try {
		        	 startActivity(intent);
		         } catch (ActivityNotFoundException e) {
		        	 Utils.alert(MoreGobyGoby.this, getString(R.string.msg_no_market));
		         }
		     }
		});	
	}
}
