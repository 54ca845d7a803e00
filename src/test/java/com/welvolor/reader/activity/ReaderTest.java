package com.welvolor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gobyreader.android.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.BookmarkData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.pojo.LinePos;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.widget.HaodooTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * The reader's jobs on a three-chapter TXT book and a two-chapter .updb book, imported into one
 * shelf and opened from the main screen as a tap does (which indexes the TXT book's chapters).
 * Paging needs real text metrics, hence native graphics. Text runs vertically (the default), so
 * a tap on the left third turns to the next page, on the right third to the previous one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	static final String TXT = "四季", UPDB = "好讀測試", ESC = "\u001B";
	static final String LINE = "山上的樹木長得很高，小河的流水聲音清脆，風吹過田野時帶來花香。\n";
	static final String APPLE = "院子裡有一棵蘋果樹，秋天結滿了紅色的果實。\n";
	/** The TXT book's headings; '@' is also a character of the stored lists' separator "@@@". */
	static final String[] HEADS = { "第一章 春", "第二章 夏", "第三章 @秋" };

	int txtId;
	/** The TXT book's first chapter, and the .updb book's, as drawn: line ends dropped. */
	String txtFirst = "", updbFirst, txtSizes = "";
	boolean vertical = true;
	ActivityController<HaodooBookReaderActivity> controller;
	HaodooBookReaderActivity reader;
	HaodooTextView tv;
	Intent request;
	String pageMarked;

	@Before
	public void importBooks() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String txt = "";
		for (String head : HEADS) {
			int start = txt.length();
			txt += head + "\n";
			for (int i = 0; i < 10; i++) {
				// 蘋果 twice in the book: in the first and the last chapter
				txt += i == 3 && !head.contains("夏") ? APPLE : LINE;
			}
			// as indexing stores it: platform-default bytes, line ends left out
			txtSizes += txt.substring(start).replace("\n", "").getBytes().length + "@@@";
			txtFirst = txtFirst.isEmpty() ? txt.replace("\n", "") : txtFirst;
		}
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		txtId = importRow(write(new File(dir, TXT + ".txt"), txt.getBytes("UTF-8")), TXT);
		String body = "";
		for (int i = 0; i < 10; i++) {
			body += LINE.replace("\n", ESC);
		}
		updbFirst = ("上卷開始" + body).replace(ESC, "");
		importRow(write(new File(dir, "b.updb"), updb("        " + UPDB + ESC + ESC + ESC + "2" + ESC + "上卷" + ESC + "下卷",
				"上卷開始" + ESC + body, "下卷開始" + ESC + body)), UPDB);
	}

	/** A uPDB file (BUILD-NOTES): Palm header "BOOK" "MTIU", record offsets, UTF-16LE records. */
	static byte[] updb(String... records) throws Exception {
		ByteBuffer header = ByteBuffer.allocate(78 + 8 * records.length);
		header.position(60);
		header.put("BOOKMTIU".getBytes("US-ASCII"));
		header.putShort(76, (short) records.length);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < records.length; i++) {
			header.putInt(78 + 8 * i, header.capacity() + data.size());
			data.write(records[i].getBytes("UTF-16LE"));
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(header.array());
		data.writeTo(file);
		return file.toByteArray();
	}

	static File write(File file, byte[] bytes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/** The row ScanResultActivity inserts for an imported file. */
	static int importRow(File file, String name) {
		ContentValues values = new ContentValues();
		values.put("suggest_text_1", name);
		values.put("suggest_text_2", file.getAbsolutePath());
		values.put("book_group", "測試");
		values.put("book_favor", 0);
		values.put("encode", "UTF-8");
		values.put("format", 0);
		return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(BookData.BookColumns.CONTENT_URI, values).getLastPathSegment());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of a main screen page: 0 the shelves, 1 the recent books. */
	static ListView page(MainActivity main, int position) {
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView().findViewById(R.id.listView);
	}

	static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Book) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	void openFromShelf(String name) {
		openFromShelf(Robolectric.buildActivity(MainActivity.class).setup().get(), name);
	}

	/** Opens the shelf unless it is open, then the book. */
	void openFromShelf(MainActivity main, String name) {
		click(page(main, 0), "測試");
		click(page(main, 0), name);
		startReader(shadowOf(main).getNextStartedActivity());
	}

	void startReader(Intent intent) {
		controller = Robolectric.buildActivity(HaodooBookReaderActivity.class, intent).setup();
		reader = controller.get();
		tv = (HaodooTextView) reader.findViewById(R.id.readerView);
		draw();
	}

	/** What Android does after an invalidate: draws the page. */
	void draw() {
		tv.draw(new Canvas(Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	String footer() {
		return ((TextView) reader.findViewById(R.id.readerFooter)).getText().toString();
	}

	void touch(float x, long holdMillis) {
		long t = SystemClock.uptimeMillis();
		tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		tv.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, 100, 0));
		// past the double tap timeout, so the next tap is a tap of its own
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		draw();
	}

	/** Vertical text turns to its next page on the left, horizontal text on the right. */
	void nextPage() {
		touch(vertical ? 10 : tv.getWidth() - 10, 50);
	}

	void prevPage() {
		touch(vertical ? tv.getWidth() - 10 : 10, 50);
	}

	void setDirection(String direction) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("view_pref", direction).commit();
		vertical = direction.equals("vertical");
	}

	/** Text compared as the horizontal view shows it: vertical punctuation forms turned back, no spaces. */
	static String horizontal(String text) {
		return ConvertUtil.replaceStringToHorizontal(text).replace(" ", "");
	}

	/** A tap in the middle shows the side bar; then one of its buttons. */
	void sideBar(int button) {
		touch(tv.getWidth() / 2, 50);
		assertTrue(reader.isSideBarShown());
		reader.findViewById(button).performClick();
		idle();
		request = shadowOf(reader).getNextStartedActivity();
	}

	<T extends Activity> T screen(Class<T> type) {
		T screen = Robolectric.buildActivity(type, request).setup().get();
		idle();
		return screen;
	}

	/** Hands the finished screen's result back to the reader, as Android does. */
	void returnFrom(Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(reader).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		draw();
	}

	int bookmarksMarkedOnPage() {
		int marked = 0;
		for (LinePos line : tv.getLinePosList()) {
			marked += line.getAssocBookmarks().size();
		}
		return marked;
	}

	/** The TXT book's bookmark rows by offset, or null when it has none (the provider's way). */
	Cursor bookmarks() {
		Cursor rows = reader.getContentResolver().query(BookmarkData.MarkerColumns.CONTENT_URI, null, "book_id = " + txtId, null,
				"bm_offset");
		if (rows != null) {
			rows.moveToFirst();
		}
		return rows;
	}

	int bookmarkCount() {
		Cursor rows = bookmarks();
		int count = rows == null ? 0 : rows.getCount();
		if (rows != null) {
			rows.close();
		}
		return count;
	}

	/** Returns the text drawn on the first chapter's pages, each page once. */
	String turnAcrossChapterEnd(String first, String second) {
		int pages = tv.getTotPageCount();
		assertTrue(pages > 1);
		assertEquals(first + " [1/" + pages + "]", footer());
		String shown = tv.getCurTextBuf();
		for (int i = 1; i < pages; i++) {
			nextPage();
			shown += tv.getCurTextBuf();
		}
		assertEquals(first + " [" + pages + "/" + pages + "]", footer());
		nextPage();
		assertEquals(1, tv.getCurChapter());
		assertTrue(footer(), footer().startsWith(second + " [1/"));
		prevPage();
		assertEquals(0, tv.getCurChapter());
		assertEquals(first + " [" + pages + "/" + pages + "]", footer());
		return shown;
	}

	@Test
	public void txtBookShowsEveryCharacterOnceTurningPagesAcrossChapterEndAndBack() {
		for (String direction : new String[] { "vertical", "horizontal" }) {
			setDirection(direction);
			openFromShelf(TXT);
			assertEquals(direction, horizontal(txtFirst), horizontal(turnAcrossChapterEnd(HEADS[0], HEADS[1])));
			controller.pause().stop().destroy();
			ContentValues start = new ContentValues();
			start.put("lastoffset", 0);
			reader.getContentResolver().update(Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, txtId + ""), start, null, null);
		}
	}

	@Test
	public void updbBookTurnsPagesAcrossChapterEndAndBack() {
		openFromShelf(UPDB);
		assertTrue(tv.getCurTextBuf().startsWith("上卷開始"));
		assertEquals(horizontal(updbFirst), horizontal(turnAcrossChapterEnd("上卷", "下卷")));
		nextPage();
		String back = tv.prevPage();
		draw();
		assertEquals(horizontal(tv.getCurTextBuf()), horizontal(back.replace("\n", "")));
	}

	@Test
	public void txtBookOpeningOnAHeadingStoresEachChapterSize() {
		openFromShelf(TXT);
		Cursor row = reader.getContentResolver().query(Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, txtId + ""),
				null, null, null, null);
		assertEquals(txtSizes, row.getString(row.getColumnIndexOrThrow("chaptersizelist")));
		row.close();
	}

	@Test
	public void bookmarkListForABookWithNoRowCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class)
				.putExtra(CommonValues.SEL_BOOK_ID, txtId + 100);
		assertTrue(Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get().isFinishing());
	}

	/** Opens the book with this view_lang_pref; returns the footer and each line's offset and length. */
	String openIn(String lang, String name) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("view_lang_pref", lang).commit();
		openFromShelf(name);
		String page = footer();
		for (LinePos line : tv.getLinePosList()) {
			page += " " + line.getOffset() + "+" + line.getCharString().length();
		}
		return page;
	}

	@Test
	public void simplifiedSettingShowsSimplifiedTextOnSamePagesThenTraditionalAgain() {
		for (String name : new String[] { TXT, UPDB }) {
			String page = openIn("traditionalchinese", name), traditional = tv.getCurTextBuf();
			assertTrue(traditional, traditional.contains("山上的樹木長得很高"));
			assertEquals(page, openIn("simplifiedchinese", name));
			assertTrue(tv.getCurTextBuf(), tv.getCurTextBuf().contains("山上的树木长得很高"));
			assertEquals(UPDB.equals(name), tv.getCurTextBuf().startsWith("上卷开始"));
			assertEquals(page, openIn("traditionalchinese", name));
			assertEquals(traditional, tv.getCurTextBuf());
		}
	}

	@Test
	public void chapterListJumpsToEachChapterAtItsHeading() {
		openFromShelf(TXT);
		for (int i = HEADS.length - 1; i >= 0; i--) {
			sideBar(R.id.btnChapter);
			ChapterListActivity chapters = screen(ChapterListActivity.class);
			ListView list = (ListView) chapters.findViewById(R.id.chapterList);
			assertEquals(3, list.getAdapter().getCount());
			assertEquals(HEADS[i], list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			returnFrom(chapters);
			assertEquals(i, tv.getCurChapter());
			assertTrue(footer(), footer().startsWith(HEADS[i] + " [1/"));
			assertTrue(tv.getCurTextBuf(), tv.getCurTextBuf().startsWith(HEADS[i] + LINE.substring(0, 2)));
		}
	}

	/** Long presses the first lines of page 2, turns on, and lists the bookmarks from the side bar. */
	ListView addBookmarksAndList(int count) {
		openFromShelf(TXT);
		nextPage();
		for (int i = 0; i < count; i++) {
			LinePos line = tv.getLinePosList().get(i);
			touch((line.getPosStart() + line.getPosEnd()) / 2, 1000);
		}
		pageMarked = tv.getCurTextBuf();
		assertEquals(count, bookmarkCount());
		assertEquals(count, bookmarksMarkedOnPage());
		nextPage();
		sideBar(R.id.btnBookmark);
		assertEquals(txtId, request.getIntExtra(CommonValues.SEL_BOOK_ID, 0));
		ListView list = (ListView) screen(BookmarkListActivity.class).findViewById(R.id.bookmarkList);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void longPressesAddBookmarksThatListAndOpenOne() {
		ListView list = addBookmarksAndList(2);
		Cursor rows = bookmarks();
		rows.moveToPosition(1);
		int offset = rows.getInt(rows.getColumnIndex("bm_offset"));
		String text = rows.getString(rows.getColumnIndex("bm_char_string"));
		rows.close();
		list.performItemClick(null, 1, 1);
		returnFrom((Activity) list.getContext());
		assertEquals(0, tv.getCurChapter());
		assertEquals(2, tv.getCurPageLoc());
		assertEquals(pageMarked, tv.getCurTextBuf()); // the page is cut as before
		boolean shown = false;
		for (LinePos line : tv.getLinePosList()) {
			shown |= line.getOffset() == offset && line.getCharString().equals(text) && line.getAssocBookmarks().size() == 1;
		}
		assertTrue(shown);
	}

	/** Long press on a list row, then the popup entry with this title. */
	static void popupEntry(ListView list, int row, int title) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		View entries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(entries, list.getContext().getString(title)).getParent()).performClick();
		idle();
	}

	static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types text into the latest dialog's field (if text is given) and presses its positive button. */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	String note() {
		Cursor rows = bookmarks();
		String note = rows.getString(rows.getColumnIndex("bm_note"));
		rows.close();
		return note;
	}

	@Test
	public void bookmarkRenameRefusesEmptyNote() {
		ListView list = addBookmarksAndList(1);
		String note = note();
		popupEntry(list, 0, R.string.lbl_rename);
		answer("");
		assertEquals(reader.getString(R.string.msg_pls_enter_new_note), ShadowToast.getTextOfLatestToast());
		assertEquals(note, note());
		popupEntry(list, 0, R.string.lbl_rename);
		answer("重點");
		assertEquals("重點", note());
		assertEquals("重點", ((TextView) list.getChildAt(0).findViewById(R.id.t_note)).getText().toString());
	}

	@Test
	public void bookmarksDeleteOneThenAll() {
		ListView list = addBookmarksAndList(2);
		Activity screen = (Activity) list.getContext();
		popupEntry(list, 0, R.string.lbl_delete);
		answer(null);
		assertEquals(1, bookmarkCount());
		assertEquals(1, list.getAdapter().getCount());
		screen.findViewById(R.id.delteAllButton).performClick();
		answer(null);
		assertEquals(0, bookmarkCount());
		assertEquals(0, list.getAdapter().getCount());
		// back in the reader, their page no longer marks them
		screen.findViewById(R.id.prevButton).performClick();
		returnFrom(screen);
		prevPage();
		assertEquals(0, bookmarksMarkedOnPage());
	}

	/** Asks the reader to search for text; returns the search screen's result list. */
	ListView search(String text, int found) {
		sideBar(R.id.btnSearch);
		answer(text);
		request = shadowOf(reader).getNextStartedActivity();
		assertEquals(text, request.getStringExtra(CommonValues.SEL_SEARCH_KEY));
		ListView list = (ListView) screen(BookSearchListActivity.class).findViewById(R.id.booksearchList);
		assertEquals(found, list.getAdapter().getCount());
		assertEquals(reader.getString(R.string.msg_tot_book_searched, found), ShadowToast.getTextOfLatestToast());
		return list;
	}

	@Test
	public void searchFindsNothingForAbsentWordAndTwiceForWordTwiceInBook() {
		openFromShelf(TXT);
		ListView list = search("香蕉", 0);
		((Activity) list.getContext()).findViewById(R.id.prevButton).performClick();
		returnFrom((Activity) list.getContext());
		// the search went through every chapter; the reader still reads on from the first
		for (int pages = tv.getTotPageCount(); pages > 0; pages--) {
			nextPage();
		}
		assertEquals(1, tv.getCurChapter());

		list = search("蘋果", 2);
		list.performItemClick(null, 1, 1);
		returnFrom((Activity) list.getContext());
		assertEquals(2, tv.getCurChapter());
		assertTrue(tv.getCurTextBuf().contains("蘋果"));
	}

	/** Picks a colour in HoloColorPickerActivity started by a side bar button; returns the pick. */
	int pickColor(int button, int current, int wanted) {
		sideBar(button);
		assertEquals(current, request.getIntExtra(CommonValues.SEL_PICK_COLOR, 0));
		HoloColorPickerActivity picker = screen(HoloColorPickerActivity.class);
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(wanted);
		picker.findViewById(R.id.okButton).performClick();
		returnFrom(picker);
		return shadowOf(picker).getResultIntent().getIntExtra(CommonValues.SEL_PICK_COLOR, 0);
	}

	@Test
	public void bothColoursChangeAndAreKept() {
		openFromShelf(TXT);
		int background = pickColor(R.id.btnBgColor, Color.WHITE, 0xff336699);
		int text = pickColor(R.id.btnTextColor, Color.BLACK, 0xff993300);
		assertNotEquals(Color.WHITE, background);
		assertNotEquals(Color.BLACK, text);
		assertEquals(background, tv.getTextviewBackgroundColor());
		assertEquals(text, tv.getCurFontColor());
		assertEquals(text, ((TextView) reader.findViewById(R.id.readerFooter)).getCurrentTextColor());
		startReader(reader.getIntent());
		assertEquals(background, tv.getTextviewBackgroundColor());
		assertEquals(text, tv.getCurFontColor());
	}

	@Test
	public void reopenedBookLandsOnPageLastReadAndIsFirstOnRecentPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFromShelf(main, UPDB);
		controller.pause().stop().destroy();
		openFromShelf(main, TXT);
		for (int i = 0; i < 5; i++) {
			nextPage();
		}
		int chapter = tv.getCurChapter(), offset = tv.getCurOffset();
		String shown = footer();
		assertNotEquals(0, offset);
		controller.pause().stop().destroy(); // back to the same main screen
		idle();
		ListView recent = page(main, 1);
		assertEquals(TXT, ((Book) recent.getAdapter().getItem(0)).getName());
		assertEquals(UPDB, ((Book) recent.getAdapter().getItem(1)).getName());
		click(recent, TXT);
		startReader(shadowOf(main).getNextStartedActivity());
		assertEquals(chapter, tv.getCurChapter());
		assertEquals(offset, tv.getCurOffset());
		assertEquals(shown, footer());
	}
}
