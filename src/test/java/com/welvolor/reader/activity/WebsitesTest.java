package com.welvolor.reader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gobyreader.android.R;
import com.sun.net.httpserver.HttpServer;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.BWebSite;
import com.welvolor.reader.widget.HaodooTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Saved websites, and downloading a book from one (from a server on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {

	/**
	 * Set by openBookLink, which first stops any earlier one; tests read its port to build further
	 * links on the same server.
	 */
	private HttpServer server;
	/**
	 * Read by the /PDB/ handler on every request, so it must be set before the download; a length
	 * of 0 makes HttpServer use chunked encoding.
	 */
	private boolean chunked; // the server sends no Content-Length

	/**
	 * Also called from openBookLink; the null check covers tests that never start a server, such
	 * as the site tests and prcLinkOnlyWarns.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Alpha goes to row 0 and Beta to row 1, so editing row 1 turns Beta into Gamma and deleting
	 * row 0 removes Alpha, leaving only Gamma; this relies on the list showing rows in the order
	 * they were added.
	 */
	@Test
	public void sitesAreAddedEditedDeletedAndKeptAfterReopening() {
		WebsiteListActivity list = Robolectric.buildActivity(WebsiteListActivity.class).setup().get();
		addSite(list, "Alpha", "a.example");
		addSite(list, "Beta", "b.example");

		longPressRow(list, 1, list.getString(R.string.lbl_edit));
		fillAndOk(list, "Gamma", "g.example");

		longPressRow(list, 0, list.getString(R.string.lbl_delete));
		// Deleting asks for confirmation first; idling the main looper lets the work posted by the
		// positive button finish before the list is reopened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A second activity built from scratch reads only what was stored, not the first
		// activity's adapter.
		ListView again = Robolectric.buildActivity(WebsiteListActivity.class).setup().get()
				.findViewById(R.id.websiteList);
		assertEquals(1, again.getAdapter().getCount());
		BWebSite kept = (BWebSite) again.getAdapter().getItem(0);
		assertEquals("Gamma", kept.getName());
		assertEquals("g.example", kept.getUrl());
	}

	/**
	 * Each attempt leaves one field empty; only the last toast is checked, and the input dialog
	 * must stay open so the user can correct it, while neither the current adapter nor a freshly
	 * built list holds a row.
	 */
	@Test
	public void emptyNameOrUrlIsRefused() {
		WebsiteListActivity list = Robolectric.buildActivity(WebsiteListActivity.class).setup().get();
		addSite(list, "", "a.example");
		addSite(list, "Alpha", "");
		assertEquals("請輸入網站名稱及網址", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) list.findViewById(R.id.websiteList)).getAdapter().getCount());
		ListView again = Robolectric.buildActivity(WebsiteListActivity.class).setup().get()
				.findViewById(R.id.websiteList);
		assertEquals(0, again.getAdapter().getCount());
	}

	@Test
	public void tappingASiteOpensTheWebScreenWithItsUrl() {
		WebsiteListActivity list = Robolectric.buildActivity(WebsiteListActivity.class).setup().get();
		addSite(list, "Haodoo", "haodoo.example/books");
		ListView listView = list.findViewById(R.id.websiteList);
		shadowOf(listView).performItemClick(0);
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals(HaodooWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://haodoo.example/books", web.getStringExtra("_sel_haodoo_link"));
		HaodooWebActivity page = Robolectric.buildActivity(HaodooWebActivity.class, web).setup().get();
		assertEquals("http://haodoo.example/books",
				shadowOf((WebView) page.findViewById(R.id.haodoo_webview)).getLastLoadedUrl());
	}

	/**
	 * For both a .updb and a .txt book, item 0 of the destination dialog picks the default folder
	 * and item 2 of the post-download dialog imports. The .txt book's title comes from its file
	 * name ("test"), the .updb's from its info record, and both land in the same group. Files and
	 * then the folder are deleted so the default folder starts empty for later tests.
	 */
	@Test
	public void bookLinkToDefaultFolderDownloadsAndImportsToHaodooShelf() throws Exception {
		for (String name : new String[] {"test.updb", "test.txt"}) {
			HaodooWebActivity web = openBookLink(name);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			File file = download(web, new File(CommonValues.DEFAULT_PATH, name));

			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			Cursor c = bookRow(web, file);
			assertEquals(name.endsWith(".txt") ? "test" : "測試書", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
			assertEquals("好讀小說", c.getString(c.getColumnIndexOrThrow("book_group")));
			c.close();
			file.delete();
		}
		new File(CommonValues.DEFAULT_PATH).delete();
	}

	/**
	 * Native graphics mode lets the reader view really draw into a bitmap, which is what fills its
	 * current text buffer.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bookLinkToChosenFolderDownloadsThenImportAndReadOpensReader() throws Exception {
		for (String name : new String[] {"test.updb", "test.txt"}) {
			HaodooWebActivity web = openBookLink(name);
			// Item 1 makes the screen start FolderSelectListView for a result; the test answers it
			// with a temporary folder in "_sel_folder_result", as that screen would.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
			assertEquals(FolderSelectListView.class.getName(), pick.getComponent().getClassName());
			File folder = RuntimeEnvironment.getTempDirectory().create("chosen-" + name).toFile();
			shadowOf(web).receiveResult(pick, Activity.RESULT_OK,
					new Intent().putExtra("_sel_folder_result", folder.getPath()));
			File file = download(web, new File(folder, name));

			// Item 3 imports and then opens the reader, whose intent must carry the new shelf
			// row's _id.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
			Cursor c = bookRow(web, file);
			Intent reader = shadowOf(web).getNextStartedActivity();
			assertEquals(HaodooBookReaderActivity.class.getName(), reader.getComponent().getClassName());
			assertEquals(c.getInt(c.getColumnIndexOrThrow("_id")), reader.getIntExtra("_sel_book_result", -1));
			c.close();
			HaodooTextView text = Robolectric.buildActivity(HaodooBookReaderActivity.class, reader).setup().get()
					.findViewById(R.id.readerView);
			// Both books' body text contains "內文", so the drawn buffer must hold it whichever
			// format was read.
			text.draw(new Canvas(Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888)));
			assertTrue(text.getCurTextBuf(), text.getCurTextBuf().contains("內文"));
		}
	}

	/**
	 * With chunked on, the download must read to the end of the stream because no length is known.
	 * "bad.updb" (8 zero bytes) still downloads, but import and read must start no reader, while
	 * "test.updb" must start one; either way the web screen must not finish.
	 */
	@Test
	public void bookSentWithoutLengthDownloadsAndImportAndReadOfABrokenOneKeepsTheScreen() throws Exception {
		chunked = true;
		for (String name : new String[] {"bad.updb", "test.updb"}) {
			HaodooWebActivity web = openBookLink(name);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			File file = download(web, new File(CommonValues.DEFAULT_PATH, name));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // import and read
			assertEquals(name.equals("test.updb"), shadowOf(web).getNextStartedActivity() != null);
			assertFalse(web.isFinishing()); // the broken book's null URI no longer reaches readBook
			file.delete();
		}
	}

	/**
	 * A full download first puts test.updb in the default folder. AsyncTasks are then only queued,
	 * so dialog actions can be interleaved with them. For other.updb the progress dialog is
	 * cancelled and the queued download is dropped; for gone.updb the server answers 404 and the
	 * download runs and fails. Neither may leave a file or remove the earlier book.
	 */
	@Test
	public void failedOrCancelledDownloadLeavesNoFileAndKeepsTheEarlierBook() throws Exception {
		HaodooWebActivity web = openBookLink("test.updb");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File earlier = download(web, new File(CommonValues.DEFAULT_PATH, "test.updb"));
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		for (String name : new String[] {"other.updb", "gone.updb"}) { // the user cancels; the server answers 404
			WebView view = web.findViewById(R.id.haodoo_webview);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/PDB/A/" + name);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Run on the test thread; idling afterwards delivers its result on the main thread,
			// which queues the download task as the next entry.
			tasks.remove(0).run(); // the size check
			shadowOf(Looper.getMainLooper()).idle();
			if (name.startsWith("gone")) {
				tasks.remove(0).run();
			} else {
				// Cancelling the latest dialog stands for the user backing out; clearing the queue
				// keeps the download from ever running, and the cancel toast is checked after the
				// loop.
				ShadowDialog.getLatestDialog().cancel();
				tasks.clear();
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(earlier.exists());
			assertFalse(new File(CommonValues.DEFAULT_PATH, name).exists());
		}
		assertTrue(ShadowToast.showedToast(web.getString(R.string.msg_download_cancelled)));
		earlier.delete();
	}

	/**
	 * The link is under /books/, where the server has no handler. The size check runs on a real
	 * worker thread and must end in the "type not supported" toast.
	 */
	@Test
	public void linkOutsidePdbFolderWarnsInsteadOfCrashingTheSizeCheck() throws Exception {
		HaodooWebActivity web = openBookLink("test.txt");
		WebView view = web.findViewById(R.id.haodoo_webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/books/test.txt");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread check = new Thread(tasks.remove(0)); // a worker thread, as on a device
		check.start();
		// Waiting for the thread ensures the result it posted is on the main looper before the
		// idle below.
		check.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(web.getString(R.string.msg_download_type_not_support)));
	}

	/**
	 * No server is started because the .prc link is never fetched: the client must claim the URL
	 * by returning true, show the "only PDB" toast and open no new dialog.
	 */
	@Test
	public void prcLinkOnlyWarns() {
		HaodooWebActivity web = Robolectric.buildActivity(HaodooWebActivity.class,
				new Intent().putExtra("_sel_haodoo_link", "http://127.0.0.1/")).setup().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		WebView view = web.findViewById(R.id.haodoo_webview);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/PDB/A/book.prc"));
		assertEquals(web.getString(R.string.msg_only_pdb_support), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A small Big5 .txt book, or a .updb one, by the name's ending; "bad..." is too short for a book. */
	private static byte[] book(String name) throws Exception {
		// The "bad" prefix is checked before the extension, so "bad.updb" is never built as a real
		// uPDB.
		if (name.startsWith("bad")) {
			return new byte[8]; // shorter than a PDB header
		}
		// The .txt book is Big5 bytes; import must read it with the right charset for the reader
		// test to find "內文".
		return name.endsWith(".txt") ? ("第一章\n內文：山上的樹木長得很高，小河的流水聲音清脆，風吹過田野時帶來花香。\n").getBytes("Big5") : updb("測試書", "第一章", "內文");
	}

	/** Starts the server with the book under /PDB/ (gone.updb: 404), opens the web screen and follows a link to it. */
	private HaodooWebActivity openBookLink(String name) throws Exception {
		// Built once and captured by the handler, so every request gets identical bytes; download
		// rebuilds the same bytes from the file name to compare.
		final byte[] book = book(name);
		stopServer();
		// Port 0 lets the OS pick a free port, read back below through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/PDB/", ex -> {
			if (ex.getRequestURI().getPath().endsWith("gone.updb")) {
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
			} else {
				// Either the exact length or 0 for chunked, as chosen by the chunked field.
				ex.sendResponseHeaders(200, chunked ? 0 : book.length);
				ex.getResponseBody().write(book);
			}
			ex.close();
		});
		server.start();
		// Used both as the screen's start link and as the base of the book link.
		String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		HaodooWebActivity web = Robolectric.buildActivity(HaodooWebActivity.class,
				new Intent().putExtra("_sel_haodoo_link", site)).setup().get();
		WebView view = web.findViewById(R.id.haodoo_webview);
		// Stands for the user tapping a book link; the screen reacts with the destination dialog
		// that callers reach through getLatestAlertDialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + "PDB/A/" + name);
		return web;
	}

	/** Confirms the download dialog, runs the tasks, and checks the file arrived byte for byte. */
	private File download(HaodooWebActivity web, File expected) throws Exception {
		// The storage root must exist (DEFAULT_PATH was fixed from Robolectric's external storage
		// when CommonValues loaded, maybe in an earlier test); the code makes the folder itself.
		expected.getParentFile().getParentFile().mkdirs();
		// Runs every AsyncTask inline, so pressing OK and idling complete both the size check and
		// the download before the checks; this replaces any queuing executor set earlier.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(web.getString(R.string.msg_download_completed), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(book(expected.getName()), Files.readAllBytes(expected.toPath()));
		return expected;
	}

	/**
	 * suggest_text_2 holds the book's absolute path; the cursor is left on the row, and the caller
	 * must close it.
	 */
	private static Cursor bookRow(Activity activity, File file) {
		Cursor c = activity.getContentResolver().query(BookData.BookColumns.CONTENT_URI, null,
				"suggest_text_2 = ?", new String[] {file.getAbsolutePath()}, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/** A uPDB per BUILD-NOTES: 78-byte header (BOOK/MTIU), two record entries, info record, one chapter. */
	private static byte[] updb(String title, String chapter, String text) {
		// The info record is UTF-16LE, like the body, as the MTIU creator needs; title "測試書" with
		// "第一章" gives 15 characters, or 30 bytes.
		byte[] info = ("    " + title + "\u001b\u001b\u001b1\u001b" + chapter).getBytes(StandardCharsets.UTF_16LE);
		byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
		// 78-byte header plus two 8-byte record entries gives 94; with the example info (30 bytes)
		// and body "內文" (4 bytes) the buffer is 128 bytes.
		ByteBuffer b = ByteBuffer.allocate(94 + info.length + body.length);
		// Type and creator sit at byte 60; the record count goes at 76 as a big-endian short,
		// ByteBuffer's default order.
		b.position(60);
		b.put("BOOKMTIU".getBytes(StandardCharsets.US_ASCII));
		b.putShort(76, (short) 2);
		b.position(78);
		// Each entry begins with a 4-byte offset: the info record starts right after the list at
		// 94, the body at 94 + info.length (124 in the example).
		b.putInt(94).putInt(0).putInt(94 + info.length).putInt(1);
		b.put(info).put(body);
		return b.array();
	}

	/** Opens the add dialog, types, and presses OK. */
	private static void addSite(WebsiteListActivity list, String name, String url) {
		list.findViewById(R.id.addnewButton).performClick();
		fillAndOk(list, name, url);
	}

	/** Types into the latest (site input) dialog's name and URL fields and presses its OK. */
	private static void fillAndOk(WebsiteListActivity list, String name, String url) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The dialog's content view holds the name field as child 0 and the URL field as child 1;
		// OK is found by its label text.
		ViewGroup fields = (ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(url);
		clickText(fields, list.getString(R.string.lbl_ok));
		// Lets the save and the list refresh posted by OK run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPressRow(WebsiteListActivity list, int pos, String entry) {
		ListView listView = list.findViewById(R.id.websiteList);
		// Idling first lets the list lay out its rows; getChildAt counts visible children, so pos
		// matches the adapter position only while the list is unscrolled.
		shadowOf(Looper.getMainLooper()).idle();
		listView.getChildAt(pos).performLongClick();
		// The long press shows a PopupWindow; its content is searched for the entry's label.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		clickText(popup, entry);
	}

	/** Clicks the view (or the row holding the TextView) whose text is the given one. */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			// A label with no click listener of its own sits in a clickable row, so its parent is
			// clicked instead.
			View target = v.hasOnClickListeners() ? v : (View) v.getParent();
			return target.performClick();
		}
		// Depth-first search that stops at the first match; false means no view in the tree had
		// that text.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
