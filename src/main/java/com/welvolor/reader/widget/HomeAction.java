package com.welvolor.reader.widget;

import android.app.Activity;

import com.welvolor.reader.MainActivity;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

/**
 * The home button of a screen's action bar: back to the main screen.
 */
public class HomeAction extends ActionBar.IntentAction {

	public HomeAction(Activity activity) {
		super(activity, MainActivity.createDashboardIntent(activity), R.drawable.ic_home);
	}
}
