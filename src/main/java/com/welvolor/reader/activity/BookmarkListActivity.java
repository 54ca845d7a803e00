/*
 * Lists the bookmarks of one stored book and lets the user open, rename or delete them. onCreate
 * loads the book row and its bookmark rows through the content resolver into a Book. That Book's
 * bookmark list is shared with the adapter, so each edit changes the list in memory, calls
 * notifyDataSetChanged, then writes the same change to the bookmark provider. A tap returns the
 * chosen bookmark id to the caller as an activity result. Chapter titles shown beside each entry
 * come from the book currently loaded in the application object, not from the stored row.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.adapter.BookmarkListAdapter;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.BookmarkData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.pojo.BookmarkPos;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.reader.widget.PopupAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.welvolor.util.widget.ActionItem;
import com.gobyreader.android.R;

import java.util.ArrayList;

public class BookmarkListActivity extends BaseActivity {
	String TAG = this.getClass().getSimpleName();

	/**
	 * Holds the same list object as book's bookmark list, so list view positions and bookmark
	 * indexes stay aligned.
	 */
	BookmarkListAdapter adapter;
	ListView bookmarkListView;

	/**
	 * Loaded once in onCreate; every handler below indexes its bookmark list by the row position
	 * the list view reports.
	 */
	Book book;
	Integer bookId;

	@Override
	public void onCreate(Bundle savedData) {
		super.onCreate(savedData);
		setContentView(R.layout.bookmark_list);

		if (CommonValues.isFreeVersion) {
			createAdmod();
		}

		// With no extra the id defaults to 0, which is still queried as a row id.
		bookId = getIntent().getIntExtra("_sel_book_id", 0);

		book = readBookDB(bookId);
		// No row for the id: readBookDB has finished the screen.
		if (book == null)
			return;

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(book.getName());
		actionBar.setHomeAction(new HomeAction(this));
		actionBar.setDisplayHomeAsUpEnabled(false);

		createBookmarkList();
		createListenser();

	}

	/**
	 * Must run after createBookmarkList, since the list view field is only looked up there.
	 */
	private void createListenser() {
		/**
		 * action on list tap
		 */
		bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = getIntent();
				// The position maps straight into the bookmark list because that list backs the
				// adapter; the caller receives the bookmark's row id under "_sel_bookmark_result"
				// with RESULT_OK.
				int bm_id = book.getBookmarkList().get(pos)
						.getBm_id();
				intent.putExtra("_sel_bookmark_result", bm_id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		/**
		 * long tap menu
		 */
		bookmarkListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					// Shows a popup with Delete and Rename actions for the pressed row; each
					// action dismisses the popup before opening its own confirmation or input
					// dialog.
					@Override
					public boolean onItemLongClick(AdapterView<?> av, View v,
							int pos, long id) {
						final PopupAction mQuickAction = new PopupAction(v);

						/**
						 * Delete Menu
						 */
						ActionItem deleteAction = new ActionItem();
						deleteAction.setIcon(getResources().getDrawable(
								R.drawable.action_delete));
						deleteAction.setTitle(getString(R.string.lbl_delete));
						deleteAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mQuickAction.dismiss();
								deleteBookmark(pos);
							}
						});
						mQuickAction.addActionItem(deleteAction);

						/**
						 * Rename Menu
						 */
						ActionItem renameAction = new ActionItem();
						renameAction.setIcon(getResources().getDrawable(
								R.drawable.action_rename));
						renameAction.setTitle(getString(R.string.lbl_rename));
						renameAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mQuickAction.dismiss();
								renameBookmark(pos);
							}
						});
						mQuickAction.addActionItem(renameAction);

						mQuickAction.setAnimStyle(4);
						mQuickAction.show();

						// Returning true consumes the long press, so the item click handler does
						// not also fire and close the screen.
						return true;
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
		 * delete all bookmark listener
		 */
		ImageButton deleteAllbutton = (ImageButton) findViewById(R.id.delteAllButton);
		deleteAllbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						BookmarkListActivity.this);

				alert.setIcon(R.drawable.ic_goby_home);
				alert.setTitle(getString(R.string.lbl_del_all_bm) + "?");

				alert
						.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Only the positive button acts; cancel leaves both the
										// list and the database untouched.
										deleteAllBookmarkDB();
									}
								})
						.setNegativeButton(R.string.lbl_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create();

				alert.show();
			}
		});

	}

	/**
	 * Fills the list view from book's bookmarks; chapter names come from the app-wide loaded book
	 * so the adapter can label entries by their chapter index.
	 */
	private void createBookmarkList() {

		GobyApp gobyApp = (GobyApp) getApplicationContext();
		AbstractBookInfo mBook = gobyApp.getmBook();

		String[] chapters = mBook.getChapterArray();

		/**
		 * draw bookmark list
		 */
		bookmarkListView = (ListView) findViewById(R.id.bookmarkList);

		adapter = new BookmarkListAdapter(BookmarkListActivity.this);
		adapter.setData(book.getBookmarkList(), chapters);

		bookmarkListView.setAdapter(adapter);

		// An empty list still gets its adapter, and then a tip alert explains how to add
		// bookmarks.
		if (book.getBookmarkList().size() == 0) {
			Utils.alert(BookmarkListActivity.this,
					getString(R.string.msg_bm_tips));
		}

	}

	/**
	 * Returns null only when the provider query gives no cursor, after calling finish; otherwise
	 * the Book is filled from the row and then gets its bookmarks from a second query.
	 */
	private Book readBookDB(int bookId) {

		Book book = null;

		// The book id is appended as the last path segment, so id 7 queries the book content URI
		// followed by "/7".
		Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, bookId + "");

		Cursor cursor = this.getContentResolver().query(uri, null, null, null,
				null);
		if (cursor == null) {
			finish();
		} else {
			book = getBookFromCursor(cursor);
			cursor.close();

			// Bookmarks are attached after the book cursor is closed, so only one cursor is open
			// at a time.
			book.setBookmarkList(readBokmarkDB(this, bookId));
		}

		return book;
	}

	/**
	 * Reads the cursor's current row; each getColumnIndexOrThrow throws IllegalArgumentException
	 * if its named column is absent.
	 */
	private Book getBookFromCursor(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");

		int bookIndex = cursor.getColumnIndexOrThrow("suggest_text_1");
		int pathIndex = cursor.getColumnIndexOrThrow("suggest_text_2");
		int formatIndex = cursor.getColumnIndexOrThrow("format");
		int encodeIndex = cursor.getColumnIndexOrThrow("encode");
		int lastOffsetIndex = cursor
				.getColumnIndexOrThrow("lastoffset");
		int lastChapterIndex = cursor
				.getColumnIndexOrThrow("lastchapter");
		int favorIndex = cursor.getColumnIndexOrThrow("book_favor");
		int lastReadIndex = cursor
				.getColumnIndexOrThrow("bookreaddate");
		int chListIndex = cursor.getColumnIndexOrThrow("chapterlist");

		int chLineListIndex = cursor
				.getColumnIndexOrThrow("chapterlinelist");
		int chSizeListIndex = cursor
				.getColumnIndexOrThrow("chaptersizelist");

		// The suggest_text_1 and suggest_text_2 columns carry the book name and its path.
		Book book = new Book();
		book.setId(cursor.getInt(idIndex));
		book.setName(cursor.getString(bookIndex));
		book.setPath(cursor.getString(pathIndex));
		book.setFavor(cursor.getInt(favorIndex));
		book.setFormat(cursor.getInt(formatIndex));
		book.setEncode(cursor.getString(encodeIndex));
		book.setLastOffset(cursor.getInt(lastOffsetIndex));
		book.setLastChapter(cursor.getInt(lastChapterIndex));
		book.setLastReadDate(cursor.getLong(lastReadIndex));

		String str = cursor.getString(chListIndex);

		// Split on the whole "@@@", so a title may hold '@'; empty entries are dropped. A null
		// column value throws.
		book.setChaptersList(new ArrayList<String>());
		for (String token : str.split("@@@"))
			if (token.length() > 0)
				book.getChaptersList().add(token);

		str = cursor.getString(chLineListIndex);
		book.setChapterLineNumList(new ArrayList<Integer>());
		for (String token : str.split("@@@"))
			if (token.length() > 0)
				book.getChapterLineNumList().add(new Integer(token));

		str = cursor.getString(chSizeListIndex);
		book.setChapterSizeList(new ArrayList<Integer>());
		for (String token : str.split("@@@"))
			if (token.length() > 0)
				book.getChapterSizeList().add(new Integer(token));

		return book;
	}

	/**
	 * Static and package-visible so other code can load one book's bookmarks with any Context; the
	 * result is never null, and it is empty when the query yields no cursor or no rows.
	 */
	static ArrayList<BookmarkPos> readBokmarkDB(Context context, int bookId) {
		ArrayList<BookmarkPos> bookmarkList = new ArrayList<BookmarkPos>();
		// Sorts by chapter, then offset: marks at (2,10), (1,500) and (1,20) come back as (1,20),
		// (1,500), (2,10).
		String orderBy = "bm_chapter , bm_offset";
		String selection = "book_id = " + bookId;

		Cursor cursor = context.getContentResolver().query(
				BookmarkData.MarkerColumns.CONTENT_URI, null, selection, null, orderBy);

		if (cursor != null) {
			bookmarkList = new ArrayList<BookmarkPos>();
			cursor.moveToFirst();

			// Walks every row from the first; on an empty cursor isAfterLast is already true, so
			// the loop body never runs.
			while (cursor.isAfterLast() == false) {
				int bmIdIndex = cursor.getColumnIndexOrThrow("_id");
				int bookIdIndex = cursor
						.getColumnIndexOrThrow("bm_book");
				int fkIndex = cursor
						.getColumnIndexOrThrow("book_id");
				int chapterIndex = cursor
						.getColumnIndexOrThrow("bm_chapter");
				int charStringIndex = cursor
						.getColumnIndexOrThrow("bm_char_string");
				int markDateIndex = cursor
						.getColumnIndexOrThrow("bm_date");
				int noteIndex = cursor
						.getColumnIndexOrThrow("bm_note");
				int offsetIndex = cursor
						.getColumnIndexOrThrow("bm_offset");

				// Only id, chapter, character string, note, offset and date are copied into the
				// BookmarkPos.
				BookmarkPos bm = new BookmarkPos();
				bm.setBm_id(cursor.getInt(bmIdIndex));
				bm.setChapter(cursor.getInt(chapterIndex));
				bm.setCharString(cursor.getString(charStringIndex));
				bm.setNote(cursor.getString(noteIndex));
				bm.setOffset(cursor.getInt(offsetIndex));
				bm.setMarkDate(cursor.getLong(markDateIndex));

				bookmarkList.add(bm);
				cursor.moveToNext();
			}

			cursor.close();
		} else {
			bookmarkList = new ArrayList<BookmarkPos>();
		}

		return bookmarkList;
	}

	/**
	 * Asks for confirmation with the bookmark's note in the title; the list changes only when OK
	 * is pressed.
	 */
	private void deleteBookmark(final int pos) {
		BookmarkPos bm = book.getBookmarkList().get(pos);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_goby_home);
		alert.setTitle(getString(R.string.msg_delete_bookmark, bm.getNote()));

		alert.setPositiveButton(R.string.lbl_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteBookmarkDB(pos);
					}
				})
				.setNegativeButton(R.string.lbl_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();

		alert.show();
	}

	private void deleteBookmarkDB(final int pos) {
		// The entry is read before removal so its row id and note stay available for the database
		// delete and the message.
		BookmarkPos bm = book.getBookmarkList().get(pos);
		/**
		 * delete from memory
		 */
		book.getBookmarkList().remove(pos);
		// Memory is updated first so the row disappears at once; the provider delete then removes
		// the row whose _id matches.
		adapter.notifyDataSetChanged();

		/**
		 * delete from DB
		 */
		String selection = "_id = " + bm.getBm_id();
		Uri uri = BookmarkData.MarkerColumns.CONTENT_URI;
		Log.d(TAG, "URI :" + uri);
		this.getContentResolver().delete(uri, selection, null);

		Utils.info(BookmarkListActivity.this,
				getString(R.string.msg_bookmark_is_del, bm.getNote()));
	}

	private void renameBookmark(final int pos) {
		BookmarkPos bm = book.getBookmarkList().get(pos);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_goby_home);
		alert.setTitle(getString(R.string.msg_enter_new_note));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// The field starts with the current note so the user edits it rather than retyping it.
		input.setText(bm.getNote());
		alert.setView(input);

		alert.setPositiveButton(R.string.lbl_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();

						// An empty entry only shows an alert; the note stays unchanged in both
						// memory and the database.
						if (Utils.isEmpty(value)) {
							Utils.alert(BookmarkListActivity.this,
									getString(R.string.msg_pls_enter_new_note));
						} else {
							renameBookmarkDB(pos, value);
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

	private void renameBookmarkDB(final int pos, final String newName) {
		BookmarkPos bm = book.getBookmarkList().get(pos);
		/**
		 * rename from memory
		 */
		bm.setNote(newName);
		// The note is set on the object the adapter already holds, so this refresh shows the new
		// name without rebuilding the list.
		adapter.notifyDataSetChanged();

		/**
		 * rename from DB
		 */
		String selection = "_id = " + bm.getBm_id();
		ContentValues initialValues = new ContentValues();
		initialValues.put("bm_note", newName);

		Uri uri = BookmarkData.MarkerColumns.CONTENT_URI;
		Log.d(TAG, "URI :" + uri);

		// Only the bm_note column of the row with this bookmark's _id is written.
		this.getContentResolver().update(uri, initialValues, selection, null);

		Utils.info(BookmarkListActivity.this,
				getString(R.string.msg_bm_updated_to, newName));
	}

	private void deleteAllBookmarkDB() {
		/**
		 * delete from memory
		 */
		book.getBookmarkList().clear();
		// Clearing rather than replacing the list keeps the adapter pointed at the same, now
		// empty, list.
		adapter.notifyDataSetChanged();

		/**
		 * delete from DB
		 */
		String selection = "book_id = " + book.getId();
		Uri uri = BookmarkData.MarkerColumns.CONTENT_URI;
		Log.d(TAG, "URI :" + uri);
		// Removes every bookmark row whose book_id equals this book's id, the same selection used
		// when they were read.
		this.getContentResolver().delete(uri, selection, null);

		Utils.info(BookmarkListActivity.this,
				getString(R.string.msg_all_bm_deleted));
	}
}
