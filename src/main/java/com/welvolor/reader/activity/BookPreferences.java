/*
 * Runs the app's preference screen and adds behaviour to single entries: deleting every book and
 * bookmark, choosing a footer size, relaunching the app after the skip_help entry is clicked,
 * downloading a missing font file, linking or unlinking a Dropbox account, and blocking a
 * paid-only option on free installs. The font path runs two AsyncTasks in sequence. The first
 * reads the file's content length into totalSize; its onPostExecute swaps in a progress dialog
 * sized to that length and starts the second, which streams the file to disk. Both tasks and their
 * dialogs share the activity fields urlConnection, downloadProgressDialog, totalSize and file.
 * Dropbox linking starts from a dialog and completes in onResume, which stores the token pair for
 * buildDropboxSession to reuse.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.welvolor.reader.data.BookDatabase;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.widget.NumberPicker;
import com.welvolor.util.utils.Utils;
import com.gobyreader.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BookPreferences extends PreferenceActivity  implements NumberPicker.OnNumberChangedListener {
	String TAG = getClass().getSimpleName();

	/**
	 * Ids for the managed dialogs. onCreateDialog builds DIALOG_DEL_ALL and DIALOG_FOOTER_SIZE,
	 * and DIALOG_PROGRESS_ID is passed to showDialog just before Dropbox authentication starts.
	 */
	static final int DIALOG_DEL_ALL = 0;
	static final int DIALOG_FOOTER_SIZE = 1;
	static final int DIALOG_PROGRESS_ID = 7;
	/**
	 * Private preferences file that holds only the Dropbox token pair, which is why logDropBoxOut
	 * can clear the whole file.
	 */
	private final static String DROPBOX_ACCOUNT_PREFS_NAME = "prefs";
	private final static String DROPBOX_ACCESS_KEY_NAME = "ACCESS_KEY";
	private final static String DROPBOX_ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private final static Session.AccessType DROPBOX_ACCESS_TYPE = Session.AccessType.APP_FOLDER;


	BookDatabase bookDB;	
	DropboxAPI<AndroidAuthSession> mDropboxApi;
	ProgressDialog progressDialog;
	ProgressDialog downloadProgressDialog;
	/**
	 * Connection shared by both download tasks: each task overwrites it when it connects, and the
	 * download dialog's cancel listener disconnects whichever one was stored last.
	 */
	HttpURLConnection urlConnection;
	/**
	 * Destination of the font download, set by DownloadAsyncTask before it opens the output
	 * stream.
	 */
	File file;
	/**
	 * Content length found by CheckSizeAsyncTask and used as the download dialog's maximum;
	 * HttpURLConnection reports -1 when the server sends no length.
	 */
	int totalSize = 0;
	
	/**
	 * Mirrors whether the Dropbox session is linked, and chooses between the link and unlink
	 * message and action in showDropBoxLinkDialog.
	 */
	boolean isDropBoxLogin = false;
	/**
	 * Set once the skip_help entry is clicked; onBackPressed checks it to relaunch the app.
	 */
	boolean isRestartRequired = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences); // initiate preference

		bookDB = new BookDatabase(this);
	
		// Each key must exist in R.xml.preferences, because findPreference returns null otherwise
		// and the listener call on it would throw.
		Preference deleteAllPref = findPreference("deleteAllPref");
		deleteAllPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// showDialog builds the dialog through onCreateDialog only the first time
						// for an id and reuses that dialog afterwards.
						showDialog(DIALOG_DEL_ALL);
						
						return true;
					}
				});
		
		Preference footerSizePref = findPreference("footerSizePref");
		footerSizePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {					
						showDialog(DIALOG_FOOTER_SIZE);						
						
						return true;
					}
				});
		
		
		Preference skipHelpPref = findPreference("skip_help");
		skipHelpPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {					
						//Force restart app when back to library
						isRestartRequired = true;						
						return true;
					}
				});
		
		
		Preference fontPref = findPreference("font_pref");
		fontPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String tgtFont = (String)newValue;
						String fontFilePath = new StringBuilder().append(
								CommonValues.DEFAULT_PATH).append("fonts")
								.append(File.separator).append((String)newValue).toString();
						
						// The value "default" never triggers a download; any other name is looked
						// up as a file under DEFAULT_PATH plus "fonts".
						if (!tgtFont.equals("default")){
							File f = new File(fontFilePath);
							if (!f.exists()){
								Dialog	dialog = new AlertDialog.Builder(BookPreferences.this).setIcon(R.drawable.ic_info)
										.setTitle(R.string.download_font)
										.setMessage(getResources().getString(R.string.download_font_msg))
										.setPositiveButton(R.string.lbl_ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// Maps the chosen file name to its download address.
														// A name outside this chain leaves url empty, so new
														// URL throws MalformedURLException, which both tasks
														// catch and log.
														String url = "";
														if (tgtFont.equals("wt001.ttf"))
															url = "http://downloads.example/fonts/wt001.ttf";
														else if (tgtFont.equals("wt003.ttf"))
															url = "http://downloads.example/fonts/wt003.ttf";
														else if (tgtFont.equals("wt004.ttf"))
															url = "http://downloads.example/fonts/wt004.ttf";
														else if (tgtFont.equals("wt006.ttf"))
															url = "http://downloads.example/fonts/wt006.ttf";
														else if (tgtFont.equals("wt009.ttf"))
															url = "http://downloads.example/fonts/wt009.ttf";
														else if (tgtFont.equals("wt011.ttf"))
															url = "http://downloads.example/fonts/wt011.ttf";
														else if (tgtFont.equals("wt014.ttf"))
															url = "http://downloads.example/fonts/wt014.ttf";
														else if (tgtFont.equals("wt021.ttf"))
															url = "http://downloads.example/fonts/wt021.ttf";
														else if (tgtFont.equals("wt064.ttf"))
															url = "http://downloads.example/fonts/wt064.ttf";
														else if (tgtFont.equals("wcl02.ttf"))
															url = "http://downloads.example/fonts/wcl02.ttf";
														else if (tgtFont.equals("wcl06.ttf"))
															url = "http://downloads.example/fonts/wcl06.ttf";
														else if (tgtFont.equals("wcl07.ttf"))
															url = "http://downloads.example/fonts/wcl07.ttf";
														else if (tgtFont.equals("wts43.ttf"))
															url = "http://downloads.example/fonts/wts43.ttf";
														else if (tgtFont.equals("wts47.ttf"))
															url = "http://downloads.example/fonts/wts47.ttf";
														else if (tgtFont.equals("wts55.ttf"))
															url = "http://downloads.example/fonts/wts55.ttf";
														
														// The size check runs first; its onPostExecute
														// starts the real download with the same url and
														// file name.
														new CheckSizeAsyncTask().execute(url,tgtFont);	
														Log.d(TAG,"download..."+url);
													}
												})
										.setNegativeButton(R.string.lbl_cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														
													}
												}).create();
								dialog.setCancelable(true);
								dialog.setCanceledOnTouchOutside(true);
								dialog.show();
							}
							else{
								Log.d(TAG,"Font file exist");
							}
							
						}			
						
						// Accepts the change in every case, so the new font name is saved even
						// when its file is missing or the download later fails.
						return true;
					}
				});

		Preference dropboxLinkPref = findPreference("dropboxlinkPref");
		dropboxLinkPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {					
						// The session is rebuilt on each click so that a token stored by an
						// earlier onResume is picked up.
						AndroidAuthSession session = buildDropboxSession();
						mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
						// May finish this activity if no activity handles the Dropbox callback
						// scheme.
						checkDropboxAppKeySetup();
						//check is login first
						isDropBoxLogin = mDropboxApi.getSession().isLinked();
						Log.d(TAG,"Dropbox Login : "+isDropBoxLogin);	
								
						showDropBoxLinkDialog();	
						
						return true;
					}
				});
		
		Preference startupReadingPref = findPreference("startup_reading_pref_new");
		startupReadingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.d(TAG,"Preference startup reading change "+(Boolean)newValue);
				
				// Only turning the option on is gated. isFreeVersion also refreshes the shared
				// free flag from installed package signatures before it answers.
				if ((Boolean)newValue && isFreeVersion(BookPreferences.this)){
					Log.d(TAG,"Change to true");
					Dialog	dialog = new AlertDialog.Builder(BookPreferences.this).setIcon(R.drawable.ic_info)
							.setTitle(R.string.not_for_free)
							.setMessage(getResources().getString(R.string.donate_me_item))
							.setPositiveButton(R.string.lbl_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									})
							.setNegativeButton(R.string.donate, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Uri marketUri = Uri
											.parse(CommonValues.DONATE_LINK);
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW, marketUri);
									startActivity(marketIntent);
								}
							}).create();
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					
					// Returning false rejects the change, so the stored value and the checkbox
					// stay off.
					return false;
				}
				
				else{
				
					return true;
				}
				
				
			}
		});
		
			
	}
	
	private void logDropBoxOut() {
		// Unlinking ends the in-memory session, and clearing the prefs file removes both stored
		// token strings, so buildDropboxSession starts unlinked next time.
		mDropboxApi.getSession().unlink();
		SharedPreferences prefs = getSharedPreferences(
				DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();	
		isDropBoxLogin = false;
	}

	private void showDropBoxLinkDialog() {
		int msg_id = R.string.link_dropbox;
		if (isDropBoxLogin)
			msg_id = R.string.unlink_dropbox;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg_id).setCancelable(false)
				.setPositiveButton(R.string.lbl_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog, int id) {
								//check is logged in
								if (isDropBoxLogin){
									logDropBoxOut();
								}
								else{
									// start authentication.
									showDialog(DIALOG_PROGRESS_ID);
									// The session's authentication activity takes over here.
									// Control comes back through onResume, where the session is
									// finished and its tokens are stored.
									mDropboxApi.getSession().startAuthentication(
											BookPreferences.this);
								}
								
							}
						})
				.setNegativeButton(R.string.lbl_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								
								dialog.cancel();
								

							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id not handled below, and that null is what gets returned.
		AlertDialog dialog = null;
		switch (id) {
	

		case DIALOG_DEL_ALL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_del_all).setCancelable(false)
					.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							// delete all books and bookmarks
							bookDB.deleteBook(null, null);
							bookDB.deleteBookmark(null, null);
							Utils.info(BookPreferences.this, getResources().getString(R.string.msg_book_deleted),true);
						}
					})
					.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		
		//Footer size setting
		case DIALOG_FOOTER_SIZE:
			
			SharedPreferences viewSetting = getSharedPreferences(
					"_pref_view_setting", Context.MODE_PRIVATE);
			// The stored footer size defaults to 13 when it was never saved.
			int defFontSize = viewSetting.getInt("_pref_footer_font_color", 13);
			// Centres the picker range on the current size, so 20 gives 5 to 34. For 13 the
			// minimum would be -2, so the range is reset to 0 to 30.
			CommonValues.minRange = defFontSize-15;
			CommonValues.maxRange = defFontSize+14;
			if (CommonValues.minRange < 0){
				CommonValues.minRange = 0;
				CommonValues.maxRange = 30;
			}
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(
					com.gobyreader.android.R.layout.num_select,
					(LinearLayout) findViewById(com.gobyreader.android.R.id.layout_root));

			final NumberPicker numPicker = (NumberPicker) layout
					.findViewById(com.gobyreader.android.R.id.numpicker);
			// As a managed dialog this case runs once per activity instance, so the start value
			// and range reflect the size stored when the dialog was first opened.
			numPicker.setCurrent(defFontSize);

			final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setView(layout);

			dialog = builder1.create();
			dialog.setTitle(R.string.lbl_font_size);			
			dialog.setIcon(R.drawable.ic_question);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			
			// Only the OK button saves, reading the picker's value at the moment it is pressed;
			// cancelling or dismissing keeps the old size.
			dialog.setButton(getString(R.string.lbl_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences settings = getSharedPreferences(
									"_pref_view_setting",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("_pref_footer_font_color",
									numPicker.getCurrent());
							editor.commit();
						}
					});
			dialog.setButton2(getString(R.string.lbl_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do Nothing
						}
					});
			break;
		}
		
		return dialog;
	}
	
	private AndroidAuthSession buildDropboxSession() {
		// Builds an app-folder session. When a token pair is stored, the session starts out
		// holding it, so isLinked can report true without a new login.
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session;
		String[] stored = getKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, DROPBOX_ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, DROPBOX_ACCESS_TYPE);
		}
		return session;
	}
	
	/**
	 * Returns the stored key and secret as a two-element array, or null unless both are present.
	 */
	private String[] getKeys() {
		String[] ret = null;
		SharedPreferences prefs = getSharedPreferences(
				DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(DROPBOX_ACCESS_KEY_NAME, null);
		String secret = prefs.getString(DROPBOX_ACCESS_SECRET_NAME, null);
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		} 
		return ret;
	}
	
	private void checkDropboxAppKeySetup() {
		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		// Queries for any activity that answers a view intent using the app-key callback scheme.
		// With none, authentication cannot return here, so a toast is shown and the activity
		// finishes.
		String scheme = "db-YOUR_DROPBOX_APP_KEY";
		String uri = scheme + "://" + 1 + "/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = getPackageManager();
		if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
			showToast("URL scheme in your app's "
					+ "manifest is not set up correctly. You should have a "
					+ "com.dropbox.client2.android.AuthActivity with the "
					+ "scheme: " + scheme);
			finish();
		}
	}
	
	/**
	 * Builds a session from the stored tokens and records whether it is linked, the same steps as
	 * the Dropbox click handler but without showing the dialog.
	 */
	private void checkDropBoxLogin() {
		AndroidAuthSession session = buildDropboxSession();

		mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		checkDropboxAppKeySetup();
		//check is login first
		isDropBoxLogin = mDropboxApi.getSession().isLinked();
		Log.d(TAG,"Dropbox Login : "+isDropBoxLogin);	
				
		
	}
	
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mDropboxApi stays null until the Dropbox entry is clicked, so any resume before that
		// skips the auth check.
		if (mDropboxApi != null) {
            AndroidAuthSession session = mDropboxApi.getSession();
            // The next part must be inserted in the onResume() method of the
            // activity from which session.startAuthentication() was called, so
            // that Dropbox authentication completes properly.
            if (session.authenticationSuccessful()) {
                try {
                	// Mandatory call to complete the auth
                    session.finishAuthentication();
                    // Store it locally in our app for later use
                    TokenPair tokens = session.getAccessTokenPair();
                    // Persisting the pair lets buildDropboxSession recreate a linked session after
                    // the activity or process restarts.
                    storeKeys(tokens.key, tokens.secret);
                    isDropBoxLogin = true;
                    Utils.alert(this, getString(R.string.success_link_dropbox));
                } catch (IllegalStateException e) {
                    // On this failure the user sees a toast and isDropBoxLogin keeps its previous
                    // value.
                    showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
                    Log.i(TAG, "Error authenticating", e);
                }
            }
		}
	}
	
	private void storeKeys(String key, String secret) {		
		SharedPreferences prefs = getSharedPreferences(DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(DROPBOX_ACCESS_KEY_NAME, key);
		edit.putString(DROPBOX_ACCESS_SECRET_NAME, secret);
		edit.commit();
	}
	
	/**
	 * Picker changes are not tracked as they happen; the footer dialog reads the value only when
	 * OK is pressed.
	 */
	@Override
	public void onChanged(int newVal) {

	}
	
	@Override
	public void onBackPressed() {		
		// super.onBackPressed finishes this screen first. The relaunch then starts the app's
		// launch activity with CLEAR_TOP, so any activities above an existing instance of it are
		// closed.
		super.onBackPressed();
		
		if(isRestartRequired)
		{
			Intent i = getBaseContext().getPackageManager()
			             .getLaunchIntentForPackage(getBaseContext().getPackageName() );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
		}
	}
	
	/**
	 * Reports the shared free flag after refreshing it from package signatures.
	 */
	private static boolean isFreeVersion(Context cxt) {
		
		checkProKey(cxt);
		
		return CommonValues.isFreeVersion;
	}
	
	/**
	 * The checks run only while isFreeVersion is true. The flag becomes false when either of two
	 * other packages is signed with the same certificate as this app, and nothing here sets it
	 * back to true.
	 */
	private static void checkProKey(Context cxt) {
		if (CommonValues.isFreeVersion) {
			PackageManager pacman = cxt.getPackageManager();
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
	
	
	@SuppressWarnings("unused")
	private class CheckSizeAsyncTask extends AsyncTask<String, Integer, Integer>{
		String urlString = "";
		String tgtFont = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This first dialog covers only the size check; it uses a fixed 0 to 100 scale, and
			// this task publishes no progress to it.
			downloadProgressDialog = new ProgressDialog(BookPreferences.this);
			downloadProgressDialog.setCancelable(true);
			downloadProgressDialog.setCanceledOnTouchOutside(false);
			downloadProgressDialog.setMessage(getString(R.string.msg_loading));
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setProgress(0);
			downloadProgressDialog.setMax(100);
			
			downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "download cancel");
					CheckSizeAsyncTask.this.cancel(false); // no onPostExecute, so no download starts
					Utils.info(BookPreferences.this, getString(R.string.msg_download_cancelled));
				}
			});
			downloadProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// params are the url and the target font file name, kept in fields for onPostExecute.
			urlString = new String(params[0]);
			tgtFont = new String(params[1]);
			
			try {
				URL url = new URL(urlString);
				// Only the response length is wanted, so the connection is disconnected right
				// after reading it. On an exception, totalSize keeps its previous value.
				urlConnection = (HttpURLConnection) url.openConnection();				
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				
				totalSize = urlConnection.getContentLength();
				urlConnection.disconnect();
				
			
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The result is ignored; onPostExecute starts the download regardless of what happened
			// here.
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Replaces the size-check dialog with one whose maximum is the content length, so the
			// byte counts from the download map straight onto it.
			downloadProgressDialog.dismiss();
			
			downloadProgressDialog = new ProgressDialog(BookPreferences.this);
			downloadProgressDialog.setCancelable(true);
			downloadProgressDialog.setCanceledOnTouchOutside(false);
			downloadProgressDialog.setMessage(getString(R.string.msg_loading));
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setProgress(0);
			downloadProgressDialog.setMax(totalSize);
			
			// Cancelling this dialog disconnects the stored connection, which by this point
			// belongs to the download task; the task itself is not cancelled, so its onPostExecute
			// still runs.
			downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "download cancel");
					try{
						urlConnection.disconnect();
					}catch(Exception e){
						e.printStackTrace();
					}
					Utils.info(BookPreferences.this, getString(R.string.msg_download_cancelled));
				}
			});
			downloadProgressDialog.show();
			
			new DownloadAsyncTask().execute(urlString,tgtFont);
		}
		
	}
	
	private class DownloadAsyncTask extends AsyncTask<String, Integer, Integer>{
		private int total;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			// Holds the reported length, clamped to 0 when it is unknown, or -1 after any failure;
			// onPostExecute treats only -1 as failure.
			int total_size = 0;
			String urlString = new String(params[0]);
			String fileString = new String(params[1]);
			
			try {
				String folderString = "fonts";
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();				
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				
				// Makes sure SD_ROOT/ebooks/fonts exists, trying SD_ROOT/eBooks/fonts if the first
				// mkdirs fails. The file itself is placed under DEFAULT_PATH/fonts in both
				// branches.
				File bookDir = new File(new StringBuilder()
				.append(CommonValues.SD_ROOT.getAbsolutePath())
				.append(File.separator).append("ebooks").append(File.separator).toString(),folderString);
				
				
				if (!bookDir.exists()) {
					boolean crtOK = bookDir.mkdirs();
					Log.d(TAG, "bookdir : "+crtOK+":"+bookDir.getAbsolutePath());
					if (!crtOK) {
						String path = new StringBuilder()
								.append(CommonValues.SD_ROOT.getAbsolutePath())
								.append(File.separator).append("eBooks")
								.toString();

						bookDir = new File(path, folderString);
						crtOK = bookDir.mkdirs();
						Log.d(TAG, "2nd bookdir : "+crtOK+":"+bookDir.getAbsolutePath());
					}
										
					file = new File(new StringBuilder()
					.append(CommonValues.DEFAULT_PATH)
					.append(File.separator).append(folderString).toString(),fileString);
				}
				else{
					file = new File(new StringBuilder()
					.append(CommonValues.DEFAULT_PATH)
					.append(File.separator).append(folderString).toString(),fileString);
				}
				
				
				// Opening the stream creates or truncates the target file, so a failure from here
				// on leaves a partial file that the catch block removes.
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = urlConnection.getInputStream();
				
				total_size = Math.max(urlConnection.getContentLength(), 0); // -1 stays for failure
				int downloadedSize = 0;
				byte[] buffer = new byte[1024];
                int bufferLength = 0;
                              
                // read returns -1 at end of stream. Each chunk adds to a running byte count that
                // is published to the progress bar; after three full reads the bar shows 3072.
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        publishProgress(downloadedSize);
                }
                fileOutput.close();
			
			} catch (Exception e) {
				// Any exception from the connect, directory, write or read steps lands here.
				total_size = -1;
				e.printStackTrace();
				// No partial font is left, or the font would count as present and never download again.
				new File(CommonValues.DEFAULT_PATH + "fonts", fileString).delete();
			}
			
			return total_size;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			// Runs on the UI thread with the cumulative byte count, on the same scale as the
			// dialog's maximum taken from totalSize.
			downloadProgressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog may already be gone if the user cancelled it.
			if (downloadProgressDialog.isShowing())
				downloadProgressDialog.dismiss();
			
			// A zero or unknown length still counts as success; only the -1 set in the catch block
			// suppresses the message.
			if (result != -1){
				Utils.info(BookPreferences.this, getString(R.string.msg_download_completed));
			}
			
		}
		
	}
	
}
