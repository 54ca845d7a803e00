/*
 * Opens one book for reading and keeps the position read in step with the screen. onCreate loads
 * the book's row from the content provider, opens the file through AbstractBookInfo and hands both
 * objects to HaodooTextView. HaodooTextView calls back isSideBarShown before it pages or draws,
 * and afterTextViewDraw after each page. Every jump (stored position, bookmark, search hit, new
 * font size) goes through openAt, which sets the position on book and then the chapter on mBook.
 * onPause writes the position held in book back to the row.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.BookmarkData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.pojo.BookmarkPos;
import com.welvolor.reader.pojo.LinePos;
import com.welvolor.reader.widget.HaodooTextView;
import com.welvolor.util.utils.Utils;
import com.gobyreader.android.R;

import java.io.File;
import java.util.Date;

/**
 * Shows the book whose row id comes in "_sel_book_result". Taps on the sides turn pages, a tap in
 * the middle shows or hides the side bar, a long press on a line adds a bookmark there.
 */
public class HaodooBookReaderActivity extends BaseActivity {

	HaodooTextView textView;
	TextView footer;
	LinearLayout sideBar;
	/**
	 * The opened file; PDB books number its chapters from 1, so it must only be moved through
	 * openAt.
	 */
	AbstractBookInfo mBook;
	/**
	 * The database row's fields plus the live reading position, kept zero-based whatever the
	 * format.
	 */
	Book book;
	int bookId;
	boolean isVertical;
	SharedPreferences viewSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haodoo_reader);

		textView = (HaodooTextView) findViewById(R.id.readerView);
		footer = (TextView) findViewById(R.id.readerFooter);
		sideBar = (LinearLayout) findViewById(R.id.sideBar);
		textView.setReader(this);
		textView.setPageTextView(footer);

		// A missing view_pref counts as vertical, because the default passed is "vertical".
		isVertical = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("view_pref", "vertical").equals("vertical");
		viewSetting = getSharedPreferences(CommonValues.PREF_VIEW_SETTING, Context.MODE_PRIVATE);
		textView.setTextviwBackgroundColor(viewSetting.getInt(CommonValues.PREF_BACKGROUND_COLOR, Color.WHITE));
		textView.setFontColor(viewSetting.getInt(CommonValues.PREF_FONT_COLOR, Color.BLACK));
		textView.setFontSize(viewSetting.getInt(CommonValues.PREF_FONT_SIZE, 25));
		// BookPreferences stores the footer size under this key
		footer.setTextSize(viewSetting.getInt(CommonValues.PREF_FOOTER_FONT_COLOR, 13));
		// The footer keeps the height of a line of Chinese text, whatever it shows, so the pages
		// laid out for the reader's height still fit once it shows the chapter's name.
		footer.setText("難");
		// Measuring with UNSPECIFIED gives the natural height of one line at the footer's text
		// size; setHeight then fixes that height.
		footer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		footer.setHeight(footer.getMeasuredHeight());

		// Without the extra the id is 0, and the query below then finds no row.
		bookId = getIntent().getIntExtra(CommonValues.SEL_BOOK_RESULT, 0);
		Cursor cursor = getContentResolver().query(
				Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, bookId + ""), null, null, null, null);
		// With no row there is nothing to read, so the activity closes before any field is filled;
		// onPause sees book as null.
		if (cursor == null || !cursor.moveToFirst()) {
			finish();
			return;
		}
		book = new Book();
		book.setId(bookId);
		book.setName(cursor.getString(cursor.getColumnIndexOrThrow(BookData.BookColumns.KEY_BOOK)));
		book.setPath(cursor.getString(cursor.getColumnIndexOrThrow(BookData.BookColumns.KEY_PATH)));
		book.setEncode(cursor.getString(cursor.getColumnIndexOrThrow(BookData.BookColumns.BK_ENDCODE)));
		book.setLastChapter(cursor.getInt(cursor.getColumnIndexOrThrow(BookData.BookColumns.BK_LAST_CHAPTER)));
		book.setLastOffset(cursor.getInt(cursor.getColumnIndexOrThrow(BookData.BookColumns.BK_LAST_OFFSET)));
		cursor.close();
		// The bookmarks are loaded before openAt hands book to the view.
		book.setBookmarkList(BookmarkListActivity.readBokmarkDB(this, bookId));

		try {
			File file = new File(book.getPath());
			// An extension no reader handles throws FormatNotSupportException, which is caught
			// below like any read failure.
			mBook = AbstractBookInfo.newBookInfo(file, bookId);
			mBook.setEncode(book.getEncode());
			mBook.setFile(file, false, this);
			if (mBook.isTxtBook() && mBook.getChapterCount() == 0) {
				// a text book imported from a website has not been split into chapters by a shelf yet
				new MainViewFragment().loadChapter(book, getContentResolver());
				// The file is read again once loadChapter has run, so the chapter count is taken
				// afresh.
				mBook.setFile(file, false, this);
			}
		} catch (Exception e) {
			// This catches any exception; mBook may then be left unopened or null, and onPause
			// checks for null.
			Utils.alert(this, "無法開啟 " + book.getName());
			finish();
			return;
		}
		((GobyApp) getApplicationContext()).setmBook(mBook);
		// The stored chapter is zero-based, and openAt turns it into the format's own numbering.
		openAt(book.getLastChapter(), book.getLastOffset());

		createListeners();
	}

	private void createListeners() {
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down keeps the view receiving the rest of the gesture, without
				// which taps and long presses never arrive.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The width is split in thirds. With width 900, a tap at x 450 toggles the side
				// bar. A tap at x 100 turns to the next page in vertical mode and to the previous
				// page in horizontal mode. While the side bar shows, any tap only hides it.
				float third = textView.getWidth() / 3f;
				if (isSideBarShown() || (e.getX() > third && e.getX() < third * 2)) {
					showSideBar(!isSideBarShown());
				} else if ((e.getX() <= third) == isVertical) {
					// vertical text runs right to left, so its next page is on the left
					textView.nextPage();
				} else {
					textView.prevPage();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!isSideBarShown()) {
					// Lines are columns in vertical mode, so the x of the press picks the line; in
					// horizontal mode the y does.
					addBookmark(isVertical ? e.getX() : e.getY());
				}
			}
		});
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		// One listener serves every side bar button; it hides the bar first and then acts on the
		// button's id.
		View.OnClickListener sideBarListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSideBar(false);
				int id = v.getId();
				if (id == R.id.btnChapter) {
					startActivityForResult(new Intent(HaodooBookReaderActivity.this, ChapterListActivity.class),
							CommonValues.CHAPTER_REQUEST_CODE);
				} else if (id == R.id.btnBookmark) {
					Intent intent = new Intent(HaodooBookReaderActivity.this, BookmarkListActivity.class);
					intent.putExtra(CommonValues.SEL_BOOK_ID, bookId);
					startActivityForResult(intent, CommonValues.BOOKMARK_REQUEST_CODE);
				} else if (id == R.id.btnSearch) {
					askForSearch();
				} else if (id == R.id.btnBgColor) {
					pickColor(textView.getTextviewBackgroundColor(), CommonValues.COLOR_BG_REQUEST_CODE);
				} else if (id == R.id.btnTextColor) {
					pickColor(textView.getCurFontColor(), CommonValues.COLOR_TXT_REQUEST_CODE);
				} else if (id == R.id.btnFontLarger) {
					changeFontSize(textView.getCurFontSize() + 2);
				} else if (id == R.id.btnFontSmaller && textView.getCurFontSize() > 10) {
					changeFontSize(textView.getCurFontSize() - 2);
				}
			}
		};
		// Every child of the side bar gets the listener, so a new button only needs a branch for
		// its id.
		for (int i = 0; i < sideBar.getChildCount(); i++) {
			sideBar.getChildAt(i).setOnClickListener(sideBarListener);
		}
	}

	/**
	 * Called by HaodooTextView; it neither pages nor draws while this is true.
	 */
	public boolean isSideBarShown() {
		return sideBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called by HaodooTextView after each drawn page: keeps the page shown as the reading position.
	 */
	public void afterTextViewDraw() {
		book.setLastChapter(textView.getCurChapter());
		book.setLastOffset(textView.getCurOffset());
		textView.setFooter();
	}

	private void showSideBar(boolean show) {
		sideBar.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show) {
			// The view does not draw while the bar is shown, so it is redrawn when the bar hides.
			textView.invalidate();
		}
	}

	/**
	 * Opens the zero-based chapter at the page holding offset. PDB books count chapters from 1.
	 */
	private void openAt(int chapter, int offset) {
		book.setLastChapter(chapter);
		book.setLastOffset(offset);
		// For a PDB book, chapter 0 becomes record 1. Text and EPUB books keep the number as it
		// is.
		mBook.setChapter(mBook.isTxtBook() || mBook.isEpubBook() ? chapter : chapter + 1);
		// setBook comes after setChapter so the view opens the chapter just set.
		textView.setBook(mBook, book);
	}

	/**
	 * Adds a bookmark on the line drawn at pos (x in vertical mode, y in horizontal mode).
	 */
	private void addBookmark(float pos) {
		// The first drawn line whose range holds pos, ends included, is taken. A press between
		// lines adds nothing.
		for (LinePos line : textView.getLinePosList()) {
			if (pos >= line.getPosStart() && pos <= line.getPosEnd()) {
				// A line already marked gets no second bookmark.
				if (line.getAssocBookmarks().size() > 0) {
					return;
				}
				BookmarkPos bm = new BookmarkPos();
				bm.setChapter(line.getChapter());
				bm.setOffset(line.getOffset());
				bm.setCharString(line.getCharString());
				bm.setMarkDate(new Date().getTime());
				bm.setNote(android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", bm.getMarkDate()).toString());

				ContentValues values = new ContentValues();
				values.put(BookmarkData.MarkerColumns.BM_BOOK_ID, bookId);
				values.put(BookmarkData.MarkerColumns.BM_BOOK, book.getName());
				values.put(BookmarkData.MarkerColumns.BM_CHAPTER, bm.getChapter());
				values.put(BookmarkData.MarkerColumns.BM_OFFSET, bm.getOffset());
				values.put(BookmarkData.MarkerColumns.BM_CHAR_STRING, bm.getCharString());
				values.put(BookmarkData.MarkerColumns.BM_MARKER_DATE, bm.getMarkDate());
				values.put(BookmarkData.MarkerColumns.BM_NOTE, bm.getNote());
				// The provider returns the new row's URI; its last segment is the row id the
				// bookmark list uses.
				Uri uri = getContentResolver().insert(BookmarkData.MarkerColumns.CONTENT_URI, values);
				bm.setBm_id(Integer.parseInt(uri.getLastPathSegment()));
				textView.addBookMarkPos(bm);
				return;
			}
		}
	}

	private void askForSearch() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_goby_home);
		alert.setTitle(R.string.msg_enter_text_search);
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// An empty entry only shows a message; the dialog still closes, as its buttons do.
				if (Utils.isEmpty(value)) {
					Utils.alert(HaodooBookReaderActivity.this, getString(R.string.msg_pls_enter_text_search));
				} else {
					Intent intent = new Intent(HaodooBookReaderActivity.this, BookSearchListActivity.class);
					intent.putExtra(CommonValues.SEL_SEARCH_KEY, value);
					// The hit chosen comes back in onActivityResult under BOOKSEARCH_REQUEST_CODE.
					startActivityForResult(intent, CommonValues.BOOKSEARCH_REQUEST_CODE);
				}
			}
		});
		alert.setNegativeButton(R.string.lbl_cancel, null);
		alert.show();
	}

	private void pickColor(int color, int requestCode) {
		Intent intent = new Intent(this, HoloColorPickerActivity.class);
		// The current color goes out and the picked one comes back under the same SEL_PICK_COLOR
		// key.
		intent.putExtra(CommonValues.SEL_PICK_COLOR, color);
		startActivityForResult(intent, requestCode);
	}

	private void changeFontSize(int size) {
		textView.setFontSize(size);
		// commit writes the new size before the next line runs.
		viewSetting.edit().putInt(CommonValues.PREF_FONT_SIZE, size).commit();
		// the pages change with the size, so find the page holding the current offset again
		openAt(book.getLastChapter(), book.getLastOffset());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or a missing intent counts as no result, but the cases below still
		// act on it.
		boolean ok = resultCode == RESULT_OK && data != null;
		// Cases that break below reopen at these values, so without a result they reopen at the
		// current page.
		int chapter = book.getLastChapter();
		int offset = book.getLastOffset();
		switch (requestCode) {
		case CommonValues.CHAPTER_REQUEST_CODE:
			if (ok) {
				// gotoChapter moves the view itself, so this case returns without openAt.
				textView.gotoChapter(data.getIntExtra(CommonValues.SEL_CHAPTER_RESULT, 0));
			}
			return;
		case CommonValues.BOOKMARK_REQUEST_CODE:
			// bookmarks may have been renamed or deleted there
			book.setBookmarkList(BookmarkListActivity.readBokmarkDB(this, bookId));
			if (ok) {
				// An id that matches no bookmark leaves the position as it was, and the book is
				// still reopened there.
				int bmId = data.getIntExtra(CommonValues.SEL_BOOKMARK_RESULT, 0);
				for (BookmarkPos bm : book.getBookmarkList()) {
					if (bm.getBm_id() == bmId) {
						chapter = bm.getChapter();
						offset = bm.getOffset();
					}
				}
			}
			break;
		case CommonValues.BOOKSEARCH_REQUEST_CODE:
			// the search moves the book through every chapter, so the chapter is set again even
			// without a result
			if (ok) {
				chapter = data.getIntExtra(CommonValues.SEL_BOOKSEARCH_CHAPTER_RESULT, chapter);
				offset = data.getIntExtra(CommonValues.SEL_BOOKSEARCH_POS_RESULT, offset);
			}
			break;
		case CommonValues.COLOR_BG_REQUEST_CODE:
			if (ok) {
				int color = data.getIntExtra(CommonValues.SEL_PICK_COLOR, textView.getTextviewBackgroundColor());
				textView.setTextviwBackgroundColor(color);
				viewSetting.edit().putInt(CommonValues.PREF_BACKGROUND_COLOR, color).commit();
			}
			// The color cases return, because a new color needs no new paging.
			return;
		case CommonValues.COLOR_TXT_REQUEST_CODE:
			if (ok) {
				int color = data.getIntExtra(CommonValues.SEL_PICK_COLOR, textView.getCurFontColor());
				textView.setFontColor(color);
				viewSetting.edit().putInt(CommonValues.PREF_FONT_COLOR, color).commit();
				textView.invalidate();
			}
			return;
		default:
			return;
		}
		// Only the bookmark and search cases reach this line.
		openAt(chapter, offset);
	}

	/**
	 * Saves the page last shown; the newest bookreaddate puts the book first on the recent page.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// book is null when the row was missing, and mBook is null when the file failed to open.
		if (book != null && mBook != null) {
			ContentValues values = new ContentValues();
			values.put(BookData.BookColumns.BK_LAST_CHAPTER, book.getLastChapter());
			values.put(BookData.BookColumns.BK_LAST_OFFSET, book.getLastOffset());
			values.put(BookData.BookColumns.BK_BOOK_READ_DATE, new Date().getTime());
			getContentResolver().update(Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, bookId + ""),
					values, null, null);
			// the main screen rebuilds its lists, the recent page among them
			sendBroadcast(new Intent(CommonValues.BOOK_UPD));
		}
	}
}
