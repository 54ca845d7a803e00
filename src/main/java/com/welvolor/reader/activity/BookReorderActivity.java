/*
 * Lets the user drag books into a new order for one shelf and save it. The shelf comes from the
 * "_sel_shelf" extra. getBookList copies rows sorted by the replace column into bookList, and the
 * TouchListView drop listener moves entries within that list. Saving writes each book's list index
 * back to its replace column on a background task, then broadcasts BOOK_UPDATED and finishes.
 * isReOrdered makes the back button ask whether to save unsaved drags.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.welvolor.reader.adapter.BookReorderListAdapter;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.welvolor.util.widget.TouchListView;
import com.gobyreader.android.R;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class BookReorderActivity extends ListActivity {

	/**
	 * Dialog id shared by showDialog, onCreateDialog and dismissDialog for the save spinner.
	 */
	static final int SEARCH_DIALOG_PROGRESS_ID = 1;

	String TAG = this.getClass().getSimpleName();

	BookReorderListAdapter bookListAdapter;

	/**
	 * A null shelf loads every book. The two marker strings checked in getBookList pick
	 * favourites, and any other value is matched against book_group.
	 */
	String shelf;

	/**
	 * Holds the order being edited. Drops change it, and ReorderAsyncTask writes it back in this
	 * order.
	 */
	ArrayList<Book> bookList;

	ProgressDialog progressDialog;

	Button savebutton;

	ImageButton backbutton;
	
	/**
	 * Set by the first drop and never reset, so onBackPressed asks to save after any drag.
	 */
	boolean isReOrdered = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.book_reorder);
		
		createAdmod();

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new HomeAction(this));
		actionBar.setDisplayHomeAsUpEnabled(false);

		shelf = getIntent().getStringExtra("_sel_shelf");
		
		Log.d(TAG, "Self : " + shelf);
		
		// The cast needs the list view in book_reorder to be a TouchListView, or it throws
		// ClassCastException.
		TouchListView tlv = (TouchListView) getListView();
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);

		// bookList must be loaded before the adapter is given it, because drops later edit this
		// same list.
		bookList = getBookList();
		bookListAdapter = new BookReorderListAdapter(this);
		bookListAdapter.setData(bookList);
		setListAdapter(bookListAdapter);

		savebutton = (Button) findViewById(R.id.saveButton);
		backbutton = (ImageButton) findViewById(R.id.prevButton);

		createListenser();
	}

	private void createListenser() {
		savebutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(BookReorderActivity.this);
				alert.setIcon(R.drawable.ic_goby_home);
				alert.setTitle(R.string.msg_save_sort_order);
				alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The spinner is shown before the task starts and is dismissed in
						// onPostExecute, which also finishes the activity.
						showDialog(SEARCH_DIALOG_PROGRESS_ID);
						new ReorderAsyncTask().execute();
					}
				}).setNegativeButton(R.string.lbl_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {}
				}).create();
				alert.show();
			}
		});

		backbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BookReorderActivity.this.onBackPressed();
			}
		});
	}

	private ArrayList<Book> getBookList() {
		ArrayList<Book> bookList = new ArrayList<Book>();
		Cursor cursor = null;
		// Rows sort by their saved position first and then by path, so books with equal replace
		// values, such as 0 and 0, fall back to path order.
		String orderBy = "replace , suggest_text_2";
		if (shelf != null) {			
			if (shelf.equals("__##FAVOR##__")) {
				String selection = "book_favor = 1";
				cursor = managedQuery(BookData.BookColumns.CONTENT_URI, null, selection, null, orderBy);
			} else if (shelf.equals("__##SETTING##__")) {
				//Also load favor book for config
				String selection = "book_favor = 1";
				cursor = managedQuery(BookData.BookColumns.CONTENT_URI, null, selection, null, orderBy);
				
				//If there is no favor book, then load all books
				if(cursor == null || cursor.getCount() == 0){
					Utils.alert(this, getResources().getString(R.string.msg_no_favor_book_avail));
					cursor = managedQuery(BookData.BookColumns.CONTENT_URI, null, null, null, orderBy);
				}
			} else {				
				// The shelf name is passed as a bound argument, not joined into the SQL text.
				String selection = "book_group = ?";
				String[] selectionArgs = { shelf };
				cursor = managedQuery(BookData.BookColumns.CONTENT_URI, null, selection, selectionArgs,orderBy);
			}
		} else {
			cursor = managedQuery(BookData.BookColumns.CONTENT_URI, null, null, null, orderBy);
		}

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider leaves out
				// any of these columns.
				int columnId = cursor.getColumnIndexOrThrow("_id");
				int columnSuggestText1 = cursor.getColumnIndexOrThrow("suggest_text_1");
				int columnSuggestText2 = cursor.getColumnIndexOrThrow("suggest_text_2");
				int columnFormat = cursor.getColumnIndexOrThrow("format");
				int columnEncode = cursor.getColumnIndexOrThrow("encode");
				int columnLastOffset = cursor.getColumnIndexOrThrow("lastoffset");
				int columnLastChapter = cursor.getColumnIndexOrThrow("lastchapter");
				int columnFavor = cursor.getColumnIndexOrThrow("book_favor");
				int columnReadDate = cursor.getColumnIndexOrThrow("bookreaddate");
				Book book = new Book();
				book.setId(cursor.getInt(columnId));
				book.setName(cursor.getString(columnSuggestText1));
				book.setPath(cursor.getString(columnSuggestText2));
				book.setFavor(cursor.getInt(columnFavor));
				book.setFormat(cursor.getInt(columnFormat));
				book.setEncode(cursor.getString(columnEncode));
				book.setLastOffset(cursor.getInt(columnLastOffset));
				book.setLastChapter(cursor.getInt(columnLastChapter));
				book.setLastReadDate(cursor.getLong(columnReadDate));				
				bookList.add(book);
				cursor.moveToNext();
			}
			// Closed here, so the activity must not requery it when the user comes back.
			stopManagingCursor(cursor);
			cursor.close();
			
			for(Book book : bookList){
				Log.d(TAG, "book :"+book);
			}
			
			return bookList;
		}
		// Reached only when the query gave no cursor, so the caller gets an empty list.
		Log.d(TAG, "Nothing selected");
		return bookList;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SEARCH_DIALOG_PROGRESS_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.msg_save_sort_order_progress));
			progressDialog.setCanceledOnTouchOutside(false);
			// The spinner is built once for this id and reused by later showDialog calls.
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		
		// OK saves and then finishes through onPostExecute. Cancel finishes at once and drops the
		// unsaved order.
		if (isReOrdered) {
			AlertDialog.Builder alert = new AlertDialog.Builder(BookReorderActivity.this);
			alert.setIcon(R.drawable.ic_goby_home);
			alert.setTitle(R.string.msg_save_sort_order);
			alert.setPositiveButton(R.string.lbl_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(SEARCH_DIALOG_PROGRESS_ID);
					new ReorderAsyncTask().execute();
				}
			}).setNegativeButton(R.string.lbl_cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					BookReorderActivity.this.finish();
				}
			}).create();
			alert.show();
			
		} else  {
			super.onBackPressed();
		}

	}

	/**
	 * Same as BaseActivity.createAdmod, because this class extends ListActivity instead. The
	 * layout must contain adViewinconfig.
	 */
	public void createAdmod() {
		if (isFreeVersion(this)) {
			Log.d(TAG, "Create Admod");
			AdView adView = (AdView) findViewById(R.id.adViewinconfig);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
	}

	private static boolean isFreeVersion(Context cxt) {
		checkProKey(cxt);
		return CommonValues.isFreeVersion;
	}

	/**
	 * Clears the shared free flag when a key package signed like this app is installed. Once
	 * cleared, later calls skip the check.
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
	
	//Set listener
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {        	
        	//Mark the list as reordered
        	isReOrdered = true;
        	
        	Log.d(TAG, "DropListener : "+from+":"+to);
        	
			// The book at position from is removed from bookList and put back at index to. With
			// the adapter holding the same order, drop(0, 2) on [A, B, C] removes A to get [B, C]
			// and then inserts it to give [B, C, A].
			Book item = (Book) bookListAdapter.getItem(from);
			
			Log.d(TAG, "DropListener : "+item.getName());
			
			bookList.remove(item);
			bookList.add(to, item);
			
			// The adapter is given the list again and told to redraw, so the rows match the new
			// order.
			bookListAdapter.setData(bookList);
			bookListAdapter.notifyDataSetChanged();
        }
    };
    
    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
        }
    };
    
	private class ReorderAsyncTask extends AsyncTask <String, Integer, Integer> {
		
		private int total = 0;
		
        @Override
        protected Integer doInBackground(String... params) {
        	
        	// Each book's index goes into its replace column, and the row is addressed by id. A
        	// book with id 7 at index 2 gets replace = 2 at CONTENT_URI/7, so the next ordered
        	// query shows it third.
        	for(int i=0;i<bookList.size();i++){
        		ContentValues initialValues = new ContentValues();
        		initialValues.put("replace", i);
        		Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, bookList.get(i).getId()+"");
        		getContentResolver().update(uri, initialValues, null, null);
        	}
        	
            return total;                       
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Order matters here: the spinner is closed while the activity is alive, then
            // listeners are told, then the screen closes.
            dismissDialog(SEARCH_DIALOG_PROGRESS_ID);
            boardcastMsg();
            BookReorderActivity.this.finish();
        }
    }

    /**
	 * Broadcast Message to Android system
	 */
	private void boardcastMsg() {
		// Tells any registered receiver through the BOOK_UPDATED action that the book order has
		// changed.
		Intent i = new Intent();
		i.setAction("com.gobyreader.android.BOOK_UPDATED");
		sendBroadcast(i);
	}
}
