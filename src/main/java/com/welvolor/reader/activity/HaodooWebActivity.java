/*
 * Shows a book site in a WebView, downloads linked book files into a local folder, and then offers
 * to import or open them. HaodooWebViewClient sends .pdb, .updb, .epub and .txt links to a folder
 * choice. The default folder goes straight to startDownload, while a picked folder comes back
 * through onActivityResult. Once the user confirms, CheckSizeAsyncTask reads the Content-Length
 * into totalSize and then starts DownloadAsyncTask, which writes the file and reports progress to
 * downloadProgressDialog. The fields file, urlConnection, downloadFolder and totalSize are shared
 * by these steps, so each download relies on them being set in that order.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.EBookFolder;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class HaodooWebActivity extends BaseActivity implements View.OnTouchListener {
	/**
	 * Loading dialog for page loads; it is replaced for each new link and dismissed by
	 * HaodooWebViewClient.onPageFinished.
	 */
	ProgressDialog pd = null;

	private WebView mWebView;
	private String TAG = this.getClass().getSimpleName();
	String tgtUrl = "";
	String pendingUrl = "";

	/**
	 * Connection of the running download, kept as a field so the cancel listener set up in
	 * CheckSizeAsyncTask can disconnect it from the UI thread.
	 */
	HttpURLConnection urlConnection;
	/**
	 * Content-Length found by CheckSizeAsyncTask and used as the progress bar maximum; it keeps
	 * its earlier value if the size check throws, and is -1 when the server sends no length.
	 */
	int totalSize = 0;
	/**
	 * File being written by the current download; the cancel listener, the error path and the
	 * completion dialog all act on it.
	 */
	File file;
	static final int DOWNLOAD_DIALOG_PROGRESS_ID = 1;
	ProgressDialog downloadProgressDialog;
	/**
	 * The download appends the file name directly to this path, so it must end in a separator;
	 * onActivityResult adds one to a picked folder.
	 */
	String downloadFolder = "";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haodoo_web);
		createAdmod();
		tgtUrl = this.getIntent().getStringExtra("_sel_haodoo_link");
		ActionBar actionBar = (ActionBar) this.findViewById(R.id.actionbar);
		actionBar.setHomeAction(new HomeAction(this));
		actionBar.setTitle(R.string.internet_download);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Web view setting
		mWebView = (WebView) findViewById(R.id.haodoo_webview);
		mWebView.setOnTouchListener(this);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebViewClient(new HaodooWebViewClient(this));
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				Log.d(TAG, "onJsConfirm" + url);
				result.confirm();
				return true;
			}

		});

		// The dialog is cancelable, so the user can close it if the page never finishes.
		pd = ProgressDialog.show(this, "",
				getString(R.string.msg_loading_wait), true, true);


		mWebView.loadUrl(tgtUrl);

		// Web View Last Page Button
		Button prevPageButton = (Button) findViewById(R.id.prevPageButton);
		// Steps back one page in the WebView history, while the image button below closes the
		// whole activity.
		prevPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.goBack();
			}
		});

		// Previous Button
		ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HaodooWebActivity.this.finish();
			}
		});

	}



	/**
	 * Returning false leaves the touch unconsumed, so the WebView still scrolls, zooms and follows
	 * links; the hit test result is not used.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		((WebView) view).getHitTestResult();
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to
		// the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Routes every link tap: book files open the download menu, .prc files show a warning, and
	 * other links load in the same WebView with a loading dialog.
	 */
	private class HaodooWebViewClient extends WebViewClient {
		Context context;

		public HaodooWebViewClient(Context c) {
			context = c;
		}

		/**
		 * Dismisses the dialog from onCreate or from the latest link; pd may already be closed if
		 * the user cancelled it.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.d(TAG, "URL : " + url);
			if (url.endsWith(".pdb") || url.endsWith(".updb") || url.endsWith(".epub") || url.endsWith(".txt")) {

				Log.d(TAG,  "Download URL : " + url);
				AlertDialog.Builder builder = new AlertDialog.Builder(HaodooWebActivity.this);
				builder.setTitle(R.string.lbl_download_book).setItems(R.array.select_download,
						new DialogInterface.OnClickListener() {
					// Choices follow the order of R.array.select_download: 0 downloads to the
					// default folder, 1 asks for a folder first, and 2 just closes.
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							dialog.cancel();
							downloadFolder = CommonValues.DEFAULT_PATH;
							startDownload(url);
							// Records the target folder as the only entry in the app's selected
							// folder list.
							GobyApp gobyApp = (GobyApp)getApplicationContext();
							EBookFolder f = new EBookFolder();
							f.setDir(true);
							f.setName("XXX");
							f.setPath(CommonValues.DEFAULT_PATH);
							gobyApp.setSelecteFolders(new ArrayList<EBookFolder>(Arrays.asList(f)));							
						} else if (which == 1) {
							Intent i = new Intent(HaodooWebActivity.this, FolderSelectListView.class);
							// The request code FOLDER_REQUEST_CODE must match onActivityResult.
							// pendingUrl carries the link until a folder comes back.
							startActivityForResult(i, CommonValues.FOLDER_REQUEST_CODE);
							pendingUrl =  url;
							dialog.cancel();
						}  else if (which == 2) {
							dialog.cancel();
						}
					}
				});

				Dialog dialog = builder.create();
				dialog.show();
				Log.d(TAG, "download..." + url);
			} else if (url.endsWith(".prc")) {
				Utils.warning(HaodooWebActivity.this, getString(R.string.msg_only_pdb_support));
			} else {
				Log.d(TAG, "Loading....");
				// Each page gets a new dialog in pd, which onPageFinished then dismisses.
				pd = ProgressDialog.show(context, "",
						getString(R.string.msg_loading_wait), true, true);
				view.loadUrl(url);
			}
			return true;
		}

	}

	/**
	 * Only .pdb, .updb, .epub and .txt reach the confirmation dialog. A .prc link shows a warning,
	 * and any other ending shows nothing.
	 */
	public boolean startDownload(final String url) {
		Log.d(TAG,  "URL : " + url);
		if (url.endsWith(".pdb") || url.endsWith(".updb") || url.endsWith(".epub") || url.endsWith(".txt")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(HaodooWebActivity.this);
			alert.setIcon(R.drawable.ic_action_drop_bule);
			alert.setTitle("下載小說");
			alert.setMessage("由網站下載小說至SDCard");

			// Yes
			alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
				// Confirming starts the size check, which then starts the download with whatever
				// downloadFolder holds when the check ends; Cancel does nothing.
				public void onClick(DialogInterface dialog, int whichButton) {
					new CheckSizeAsyncTask().execute(url);
					Log.d(TAG, "download..." + url);
				}
			});

			alert.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} else {
			if (url.endsWith(".prc")) {
				Utils.warning(this, getString(R.string.msg_only_pdb_support));
			}			
		} 
		return true;
	}

	/**
	 * Fetches the file size first so the progress bar gets a maximum, then starts
	 * DownloadAsyncTask from onPostExecute on the UI thread. doInBackground always returns 0,
	 * because the size travels through the totalSize field.
	 */
	private class CheckSizeAsyncTask extends AsyncTask<String, Integer, Integer> {
		String urlString = "";
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer doInBackground(String... param) {
			urlString = new String(param[0]);
			try {
				URL url = new URL(urlString);

				String pdbName = "";
				// The name is the text after "P=", so ".../?P=abc.pdb" gives "abc.pdb"; otherwise
				// it starts seven characters past the start of "/PDB/". Here it is only logged.
				int idx =  urlString.indexOf("P=");
				Log.d(TAG, "index :" + idx);
				if (idx != -1) {
					pdbName = urlString.substring(idx+2);
				} else {
					idx =  urlString.indexOf("/PDB/");
					if (idx != -1) {
						pdbName = urlString.substring(idx+7);
					} else {
						// A toast needs the main thread; this runs on a worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.warning(HaodooWebActivity.this, getString(R.string.msg_download_type_not_support));
							}
						});
					}
				} 
				Log.d(TAG, "PDB Name :" + pdbName);
				// Opens a separate connection only to read the Content-Length and then
				// disconnects; DownloadAsyncTask requests the body again.
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				totalSize = urlConnection.getContentLength();
				urlConnection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Integer result) {
			// Cancelling disconnects the shared urlConnection and deletes the partial file. An earlier
			// download's file is forgotten first, so neither a cancel nor a failure deletes that book.
			file = null;
			// The maximum is totalSize, and DownloadAsyncTask.onProgressUpdate feeds in the
			// running byte count.
			downloadProgressDialog = new ProgressDialog(HaodooWebActivity.this);
			downloadProgressDialog.setCancelable(true); 
			downloadProgressDialog.setCanceledOnTouchOutside(false);
			downloadProgressDialog.setMessage(getString(R.string.msg_loading));
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setProgress(0);
			downloadProgressDialog.setMax(totalSize);
			// Cancel Dialog
			downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "download cancel");
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					Utils.info(HaodooWebActivity.this, getString(R.string.msg_download_cancelled));
					if (file != null) {
						file.delete();
					}
				}
			});
			downloadProgressDialog.show();
			
			new DownloadAsyncTask().execute(urlString, downloadFolder);
		}

	}

	/**
	 * Downloads into the chosen folder. It returns -1 on any failure (and deletes the file it made)
	 * and otherwise the Content-Length of the response, or 0 when the response has none.
	 */
	private class DownloadAsyncTask extends AsyncTask<String, Integer, Integer> {
		private int total;

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Derives the file name from the URL the same way the size check does, writes the response
		 * body to folder plus name in 1024-byte chunks, and publishes the running total after each
		 * chunk.
		 */
		protected Integer doInBackground(String... param) {
			String urlString = new String(param[0]);
			String folderString = new String(param[1]);
			int totalSize;
						
			try {
				URL url = new URL(urlString);
				String pdbName = "";
				int idx =  urlString.indexOf("P=");
				if (idx != -1) {
					pdbName = urlString.substring(idx+2);
				}  else {
					idx =  urlString.indexOf("/PDB/");
					if (idx != -1) {
						pdbName = urlString.substring(idx+7);
					} 
				} 

				Log.d(TAG, "PDB Name :" + pdbName);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				// The target path is plain concatenation of folder and name. mkdir creates only
				// the last level, its result is ignored, and an existing folder passes.
				File dir = new File("", folderString);
				dir.mkdir();
				File target = new File("", folderString + pdbName);
				// Rejects names that resolve outside the folder: a name such as "../x.pdb"
				// canonicalizes into the parent folder and fails the prefix check.
				if (!isInsideFolder(dir, target)) {
					urlConnection.disconnect();
					throw new IOException("Invalid file name: " + pdbName);
				}
				// Set only after the check, so a rejected name never becomes the file that the
				// error path or the cancel listener deletes.
				file = target;

				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = urlConnection.getInputStream();

				// An unknown length (-1) becomes 0, which keeps -1 reserved for failure in
				// onPostExecute.
				totalSize = Math.max(urlConnection.getContentLength(), 0);
				int downloadedSize = 0;
				int bufferLength = 0;
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the stream, which ends the loop.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					publishProgress(downloadedSize);
				}
				fileOutput.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
				totalSize = -1;
			} catch (IOException e) {
				e.printStackTrace();
				totalSize = -1;
				if (file != null) {
					file.delete();
				}
			}
			return totalSize;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with the byte count so far.
			downloadProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Dismisses the dialog unless a cancel already closed it; only a result other than -1
		 * leads on to the next-step menu.
		 */
		protected void onPostExecute(Integer result) {
			if (downloadProgressDialog.isShowing()) {
				downloadProgressDialog.dismiss();
			}
			if (result != -1) {
				Utils.info(HaodooWebActivity.this, getString(R.string.msg_download_completed));
				actionAfterDownload();
			} 
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the compare. The added separator
	 * stops "/sd/books2/a.pdb" from matching base "/sd/books".
	 */
	private boolean isInsideFolder(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Choices follow R.array.select_download_complete: 0 closes, 1 opens ScanResultActivity with
	 * its scan flags, 2 imports the downloaded file, and 3 imports it and opens it. All of these
	 * use the field file from the last download.
	 */
	public void actionAfterDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HaodooWebActivity.this);
		builder.setTitle(R.string.msg_download_completed).setItems(R.array.select_download_complete,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					dialog.cancel();
				} else if (which == 1) {
					dialog.cancel();
					Intent intent = new Intent(HaodooWebActivity.this, ScanResultActivity.class);
					intent.putExtra("_scan_pdb", true);
					intent.putExtra("_scan_txt", true);
					intent.putExtra("_scan_epub", true);
					intent.putExtra("_scan_imported", false);
					startActivity(intent);
				} else if (which == 2) {
					dialog.cancel();
					importBook(file);
				} else if (which == 3) {
					dialog.cancel();
					Uri uri = importBook(file);
					// A failed import gives no URI and so no book to open.
					if (uri != null) {
						readBook(uri);
					}
				}
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == CommonValues.FOLDER_REQUEST_CODE && resCode == RESULT_OK) {
			String selFolder = data.getStringExtra("_sel_folder_result");
			Log.d(TAG,  "Selectedfolder :" + selFolder);
			if (!Utils.isEmpty(selFolder)) {
				downloadFolder = selFolder + File.separator;
				startDownload(pendingUrl);
				GobyApp gobyApp = (GobyApp)getApplicationContext();
				EBookFolder f = new EBookFolder();
				f.setDir(true);
				f.setName("XXX");
				f.setPath(selFolder);
				gobyApp.setSelecteFolders(new ArrayList<EBookFolder>(Arrays.asList(f)));	
			}
		} 
		super.onActivityResult(reqCode, resCode, data);
	}	


	/**
	 * Adds the file to the book content provider and returns the new row's URI, or null when an
	 * IOException is thrown. The charset starts from the "default_encode" preference used as an
	 * index into R.array.charset; for .txt files a guessed charset replaces it when one is found.
	 */
	private Uri importBook(File file) {
		Uri uri = null;
		try {
			SharedPreferences prefs = getSharedPreferences("pdbreader", MODE_PRIVATE);
			int encode = prefs.getInt("default_encode", 0);
			String localCharset = getResources().getStringArray(R.array.charset)[encode];

			AbstractBookInfo newbook = AbstractBookInfo.newBookInfo(file, -1L);
			newbook.setEncode(localCharset);
			Log.d(TAG, "Encode : " + localCharset);
			try {
				if (file.getName().toLowerCase().endsWith(".txt")) {
					String charset = ConvertUtil.guessCharset(file.getAbsolutePath());
					Log.d(TAG, "Encode : " + charset);
					if (charset != null) {
						localCharset = charset;
						newbook.setEncode(localCharset);
					}
				} else {
					newbook.setEncode(localCharset);
				}
			} catch (IOException e) {
				Log.d(TAG, e.getMessage(), e);
			}

			// The name, encoding and format stored below are read from newbook after setFile.
			newbook.setFile(file, true, this);
			ContentValues values = new ContentValues();
			values.put("suggest_text_1", newbook.bookName);
			values.put("suggest_text_2", file.getAbsolutePath());
			values.put("book_group", "好讀小說");
			values.put("book_favor", 0);
			values.put("encode", newbook.fileEncode);
			values.put("format", newbook.fileFormat);
			Log.d(TAG, newbook.bookName);
			Log.d(TAG, file.getAbsolutePath());
			Log.d(TAG, newbook.fileEncode);
			Log.d(TAG, newbook.fileFormat + "");

			uri = getContentResolver().insert(BookData.BookColumns.CONTENT_URI, values);
			Log.d(TAG, "URI :" + uri);

		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return uri;
	}

	/**
	 * Reads the "_id" of the inserted row and opens HaodooBookReaderActivity on it; if the query
	 * returns no cursor, this activity closes instead.
	 */
	private void readBook(Uri uri) {
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		if (c == null) {
			this.finish();
		} else {
			c.moveToFirst();
			int idIndex = c.getColumnIndexOrThrow("_id");
			int id = c.getInt(idIndex);
			c.close();

			Intent reader = new Intent(HaodooWebActivity.this, HaodooBookReaderActivity.class);
			reader.putExtra("_sel_book_result", id);
			startActivity(reader);
		}
	}

}
