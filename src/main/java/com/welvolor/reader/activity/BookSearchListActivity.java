package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.adapter.BooksearchListAdapter;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.SearchPos;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

import java.util.ArrayList;

public class BookSearchListActivity extends BaseActivity {
	String TAG = this.getClass().getSimpleName();

	BooksearchListAdapter adapter;
	ListView booksearchListView;

	AbstractBookInfo mBook;
	String[] chapters;
	Integer bookId;

	String searchKey = "";

	ProgressDialog progressDialog;
	static final int SEARCH_DIALOG_PROGRESS_ID = 1;
	ArrayList<SearchPos> seacrhPosList = new ArrayList<SearchPos>();;

	@Override
	public void onCreate(Bundle savedData) {
		super.onCreate(savedData);
		setContentView(R.layout.booksearch_list);

		if (CommonValues.isFreeVersion) {
			createAdmod();
		}

		GobyApp gobyApp = (GobyApp) getApplicationContext();
		mBook = gobyApp.getmBook();
		searchKey = getIntent().getStringExtra("_sel_search_key");

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.lbl_search) + ":"
				+ mBook.bookName);
		actionBar.setHomeAction(new HomeAction(this));

		actionBar.setDisplayHomeAsUpEnabled(false);

		createSearchList(searchKey);
		createListenser();

	}

	private void createListenser() {
		/**
		 * action on list tap
		 */
		booksearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = getIntent();
				int chapter = seacrhPosList.get(pos).getChapter();
				int offset = seacrhPosList.get(pos).getOffset();

				intent.putExtra("_sel_booksearch_chapter_result", chapter);
				intent.putExtra("_sel_booksearch_pos_result", offset);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		/**
		 * back listener
		 */
		ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/**
		 * search listener
		 */
		ImageButton searchbutton = (ImageButton) findViewById(R.id.searchButton);
		searchbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForSearchBook();
			}
		});

	}

	private void createSearchList(String searchText) {
		/**
		 * read chapters of the current book
		 */
		chapters = mBook.getChapterArray();

		/**
		 * search result list
		 */
		booksearchListView = (ListView) findViewById(R.id.booksearchList);

		// searching
		showDialog(SEARCH_DIALOG_PROGRESS_ID);

		new SearchAsyncTask().execute(searchText);

	}

	private String decodeSample(String bookText, int start, String searchText) {
		int sStart = start - 50;
		int sEnd = start + 50;

		if (sStart < 0)
			sStart = 0;

		if (sEnd > bookText.length())
			sEnd = bookText.length();

		String sample = ConvertUtil.replaceStringToHorizontal(TextUtils
				.substring(bookText, sStart, sEnd));
		String replaceString = "<b><u><i>" + searchText + "</i></u></b>";
		sample = sample.replace(searchText, replaceString);
		return sample;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SEARCH_DIALOG_PROGRESS_ID:
			progressDialog = new ProgressDialog(BookSearchListActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.msg_search_in_progress));
			progressDialog.setCanceledOnTouchOutside(false);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	public void askForSearchBook() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_goby_home);
		alert.setTitle(R.string.msg_enter_text_search);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.lbl_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();

						if (Utils.isEmpty(value)) {
							Utils.alert(BookSearchListActivity.this,
									getString(R.string.msg_pls_enter_text_search));
						} else {
							createSearchList(value);
						}
					}
				});

		alert.setNegativeButton(R.string.lbl_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	private class SearchAsyncTask extends AsyncTask<String, Integer, Integer> {
		private int total = 0;

		protected Integer doInBackground(String... params) {
			String searchText = new String(params[0]);
			Log.d(TAG, "Search text : " + searchText);
			int len = searchText.length();
			seacrhPosList = new ArrayList<SearchPos>();
			try {
				for (int i = 0; i < chapters.length; i++) {
					if (mBook.isTxtBook() || mBook.isEpubBook()) {
						mBook.setChapter(i);
					} else {
						mBook.setChapter(i + 1);
					}

					String bookText = mBook.getCurChapterText().toString();

					// search
					if (len > 0) { // search string > 0
						int start = bookText.indexOf(searchText);
						Log.d(TAG, "start : " + start);
						while (start != -1) {
							if (start != -1) {
								SearchPos searchPos = new SearchPos();
								searchPos.setChapter(i);
								searchPos.setOffset(start);
								String decodeSample = decodeSample(bookText,
										start, searchText);
								searchPos.setSampleString(decodeSample);
								seacrhPosList.add(searchPos);
								total++;
							}
							start = bookText.indexOf(searchText, start + len);
						}
					}
				}

				/**
				 * second search with a NUL char after each character
				 */
				if (seacrhPosList.size() == 0) {
					Log.d(TAG, "Start second search");
					String modSearchText = "";
					for (int i = 0; i < searchText.length(); i++) {
						modSearchText = modSearchText + searchText.charAt(i)
								+ '\u0000';
					}
					Log.d(TAG, "Mod Search Text : " + modSearchText);
					len = modSearchText.length();
					seacrhPosList = new ArrayList<SearchPos>();
					for (int i = 0; i < chapters.length; i++) {
						if (mBook.isTxtBook() || mBook.isEpubBook()) {
							mBook.setChapter(i);
						} else {
							mBook.setChapter(i + 1);
						}

						String bookText = mBook.getCurChapterText().toString();

						// search
						if (len > 0) { // search string > 0
							int start = bookText.indexOf(modSearchText);
							Log.d(TAG, "start : " + start);
							while (start != -1) {
								if (start != -1) {
									Log.d(TAG, "Chapter :" + i + " ---- "
											+ start);
									SearchPos searchPos = new SearchPos();
									searchPos.setChapter(i);
									searchPos.setOffset(start);
									String decodeSample = decodeSample(
											bookText, start, modSearchText);
									searchPos.setSampleString(decodeSample);
									seacrhPosList.add(searchPos);
									total++;
								}
								start = bookText.indexOf(modSearchText, start
										+ len);
							}

						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return total;
		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		protected void onPostExecute(Integer result) {
			dismissDialog(SEARCH_DIALOG_PROGRESS_ID);

			Utils.info(BookSearchListActivity.this, BookSearchListActivity.this
					.getString(R.string.msg_tot_book_searched, total));

			adapter = new BooksearchListAdapter(BookSearchListActivity.this);
			adapter.setData(seacrhPosList, mBook.getChapterArray());

			booksearchListView.setAdapter(adapter);
		}
	}
}
