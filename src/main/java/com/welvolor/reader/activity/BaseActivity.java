/*
 * Gives subclasses shared helpers: an ad banner shown only in the free version, a top bar that
 * toggles between visible and invisible, an info dialog, and a spinner dialog that cannot be
 * cancelled. The free or paid state lives in the static CommonValues.isFreeVersion flag, which
 * checkProKey may clear by comparing signatures with two key packages. onDestroy frees the ad view
 * and closes any spinner still showing, so subclasses must call super.onDestroy().
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvolor.reader.data.CommonValues;
import com.gobyreader.android.R;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * BaseActivity contains Common behavior for handle dialog, progress....etc
 * 
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * Set only by createAdmod in the free version, and stays null otherwise.
	 */
	private AdView adView;

	String TAG = this.getClass().getSimpleName();

	ProgressDialog progressDialog;

	/**
	 * Remembers whether the top bar is showing, so a second show or hide call in a row does
	 * nothing.
	 */
	boolean moderationBarState = false;

	/**
	 * Andoid GC issue.
	 * Defer to {@link Activity.startManagingCursor} unless we're running on
	 * Honeycomb or later.
	 */
	@Override
	@Deprecated
	public void startManagingCursor(Cursor c) {
		// On Honeycomb and later the cursor is not handed to the activity, so whoever made it must
		// close it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Create Google AD Mod
	 */
	public void createAdmod() {
		// This check may clear the shared free flag first, so any installed key package turns ads
		// off here.
		if (isFreeVersion(this)) {
			Log.d(TAG, "Create Admod");
			// The subclass layout must contain a view with id adViewinconfig, or this lookup gives
			// null and loadAd fails.
			adView = (AdView) findViewById(R.id.adViewinconfig);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onDestroy() {
		// Null when the app is paid or createAdmod was never called.
		if (adView != null) {
			Log.d("BaseActivity", "Destory AdView");
			adView.destroy();
		}
		// Cancels a spinner that is still showing before the activity goes away.
		hideProgressDialog();

		super.onDestroy();
	}

	/**
	 * Show Dialog
	 * 
	 * @param text
	 */
	public void showInfoDialog(String text) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.info_dialog,
				(LinearLayout) findViewById(R.id.layout_root));
		AlertDialog.Builder b = new AlertDialog.Builder(BaseActivity.this);

		TextView infoText = (TextView) layout.findViewById(R.id.info_text);

		b.setView(layout);
		AlertDialog d = b.create();
		d.setTitle(R.string.information);
		d.setIcon(R.drawable.ic_action_info_bule);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		d.setButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		d.show();
		// infoText belongs to the inflated layout, so setting it after show still updates the
		// visible dialog.
		infoText.setText(text);
	}

	/**
	 * Hide moderation bar in top of activity
	 */
	public void hideModerationBar() {
		if (moderationBarState) {
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(250);
			set.addAnimation(animation);

			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(250);
			set.addAnimation(animation);
			RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
			// INVISIBLE hides the bar but keeps its space in the layout.
			topBar.setVisibility(View.INVISIBLE);

			moderationBarState = false;
		}
	}

	/**
	 * Show moderation bar in top of activity
	 */
	public void showModerationBar() {
		if (!moderationBarState) {
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(250);
			set.addAnimation(animation);

			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(250);
			set.addAnimation(animation);
			RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
			TextView topbarMessage = (TextView) findViewById(R.id.topbar_msg);
			topBar.setVisibility(View.VISIBLE);

			moderationBarState = true;
		}
	}

	/**
	 * Show Progress Dialog
	 * 
	 * @param msg
	 */
	public void showProgressDialog(String msg) {
		// Each call builds a new dialog and overwrites the field, so hideProgressDialog only
		// reaches the latest one.
		progressDialog = new ProgressDialog(this);
		// Neither back nor an outside touch closes it, so only hideProgressDialog or onDestroy
		// removes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	/**
	 * Hide Progress Dialog
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * Check current version is free or pro
	 */
	private static boolean isFreeVersion(Context cxt) {
		// The key check runs first so the returned flag reflects the key packages now installed.
		checkProKey(cxt);
		return CommonValues.isFreeVersion;
	}

	private static void checkProKey(Context cxt) {

		// The check only runs while the flag says free, and once cleared it stays false for the
		// rest of the process.
		if (CommonValues.isFreeVersion) {
			PackageManager pacman = cxt.getPackageManager();
			// checkSignatures returns SIGNATURE_MATCH only when both packages are installed and
			// signed with the same certificates. A match on either key package is enough to mark
			// the app as paid.
			int signatureMatchA = pacman.checkSignatures(cxt.getPackageName(),
					"com.welvolor.reader.donate");
			if (signatureMatchA == PackageManager.SIGNATURE_MATCH) {
				CommonValues.isFreeVersion = false;
			}
			int signatureMatchB = pacman.checkSignatures(cxt.getPackageName(),
					"com.gobyreader.android.prokey");
			if (signatureMatchB == PackageManager.SIGNATURE_MATCH) {
				CommonValues.isFreeVersion = false;
			}
		}

	}
}
