/*
 * Drives the settings screen under Robolectric and checks what each action changes: the main
 * screen, the reader view, shared preferences, the providers, toasts and font files on disk. The
 * tap, press and chooseFont helpers click rows and dialog buttons and then drain the main looper,
 * so that posted work has finished before any assertion runs. Font downloads pass through a
 * replaced JVM-wide ProxySelector that records each requested URI and sends it to a loopback
 * address, and restoreProxy puts the saved selector back after every test. Background tasks either
 * run inline or wait in a queue, so each test decides when the size check and the download run
 * relative to the main looper.
 */
package com.welvolor.reader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.gobyreader.android.R;
import com.sun.net.httpserver.HttpServer;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.BookmarkData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.LinePos;
import com.welvolor.reader.widget.HaodooTextView;
import com.welvolor.reader.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Settings screen (BookPreferences) and the jobs it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Read once when the class loads, before any test replaces the selector, so restoreProxy
     * always has the original to put back.
     */
    private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

    /**
     * The test application; its content resolver and shared preferences are where tests seed state
     * and read results.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the preference row with this key, as the user would in the settings list. */
    private static void tap(BookPreferences a, String key) {
        // Matches rows by preference key over the adapter's items and clicks by position with a
        // null view, as a row tap does. Draining the looper afterwards makes sure dialogs and
        // toasts posted by the click exist before the caller looks for them.
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item has the key, so a renamed preference fails here instead of
        // later on a null dialog.
        fail("no preference " + key);
    }

    /**
     * The cast means callers must pass a dialog built as an AlertDialog, and which is a
     * DialogInterface.BUTTON_ constant. Idling afterwards lets the button's handlers finish before
     * any assertion.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BookPreferences settings() {
        // setup() creates, starts, resumes and shows the activity, so the preference list and its
        // adapter exist before tap reads them.
        return Robolectric.buildActivity(BookPreferences.class).setup().get();
    }

    private long addBook(String path) {
        // Fills the group, encoding, read date and one-chapter list so screens that load this row
        // find values. The row id is parsed from the last path segment of the returned URI, so the
        // insert must not return null.
        ContentValues v = new ContentValues();
        v.put(BookData.BookColumns.KEY_BOOK, "b");
        v.put(BookData.BookColumns.KEY_PATH, path);
        v.put(BookData.BookColumns.BK_GROUP, "shelf");
        v.put(BookData.BookColumns.BK_ENDCODE, "UTF-8");
        v.put(BookData.BookColumns.BK_BOOK_READ_DATE, 1L);
        v.put(BookData.BookColumns.BK_CP_LIST, "c1");
        v.put(BookData.BookColumns.BK_CP_LINE_LIST, "1");
        v.put(BookData.BookColumns.BK_CP_SIZE_LIST, "20");
        return Long.parseLong(app.getContentResolver().insert(BookData.BookColumns.CONTENT_URI, v)
                .getLastPathSegment());
    }

    /** Rows shown on the main screen's created pages (bookshelf and recent). */
    private static int mainRows() {
        // A fresh MainActivity on each call makes the count reflect the providers' current
        // contents, summed over every page the pager has created.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup pager = main.findViewById(R.id.pager);
        int rows = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            rows += ((ListView) pager.getChildAt(i).findViewById(R.id.listView)).getCount();
        }
        return rows;
    }

    @Test
    public void deleteAllEmptiesBooksAndBookmarks() {
        long id = addBook("/x/b.txt");
        // A bookmark tied to the new book shows that delete-all clears the bookmark provider as
        // well as the books.
        ContentValues bm = new ContentValues();
        bm.put(BookmarkData.MarkerColumns.BM_BOOK_ID, id);
        app.getContentResolver().insert(BookmarkData.MarkerColumns.CONTENT_URI, bm);
        // Checking the count before the delete proves the later zero comes from the deletion, not
        // from an empty start.
        assertEquals(2, mainRows()); // the shelf, and the book on the recent page

        BookPreferences a = settings();
        tap(a, "deleteAllPref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_del_all), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(a.getString(R.string.msg_book_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mainRows());
        // the bookmark provider answers null when no bookmark is left
        assertNull(app.getContentResolver().query(BookmarkData.MarkerColumns.CONTENT_URI, null, null, null, null));
    }

    @Test
    public void footerSizePickerStartsAtSavedSizeStepsAndSaves() {
        // Seeds 20 in the view-setting file; commit writes at once, so the screen built next reads
        // this value.
        app.getSharedPreferences(CommonValues.PREF_VIEW_SETTING, Context.MODE_PRIVATE).edit()
                .putInt(CommonValues.PREF_FOOTER_FONT_COLOR, 20).commit();
        BookPreferences a = settings();
        tap(a, "footerSizePref");
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numpicker);
        assertEquals(20, picker.getCurrent());

        // Children 0, 1 and 2 act as decrement, text and increment. From 20, two increments and
        // one decrement give 21, which is both the text shown and the value saved.
        View minus = picker.getChildAt(0), plus = picker.getChildAt(2);
        plus.performClick();
        plus.performClick();
        minus.performClick();
        assertEquals("21", ((TextView) picker.getChildAt(1)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // 13 is only getInt's fallback, so reading 21 proves the positive button stored the picked
        // value.
        assertEquals(21, app.getSharedPreferences(CommonValues.PREF_VIEW_SETTING, Context.MODE_PRIVATE)
                .getInt(CommonValues.PREF_FOOTER_FONT_COLOR, 13));
    }

    @Test
    public void skipHelpHidesHelpHeaderOnMainLists() {
        // The controller is kept because the tap, the back press and the started intent all belong
        // to this one activity.
        ActivityController<BookPreferences> c = Robolectric.buildActivity(BookPreferences.class).setup();
        tap(c.get(), "skip_help");
        c.get().onBackPressed();
        Intent restart = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent itself is reused, so the new main screen starts as the settings
        // screen launched it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ViewGroup pager = main.findViewById(R.id.pager);
        // Requiring at least one page keeps the loop below from passing with nothing checked.
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.title_help).getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewDirectionChangesHowReaderLaysOutLines() throws IOException {
        // Two paragraphs of three CJK characters each, written as UTF-8 to match the encoding
        // stored by addBook, so the reader lays out exactly two lines.
        File txt = new File(app.getFilesDir(), "b.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("甲乙丙\n丁戊己\n".getBytes("UTF-8"));
        }
        long id = addBook(txt.getPath());
        String[] directions = {"vertical", "horizontal"};
        // Item 0 of the direction list must store vertical and item 1 horizontal, as the
        // preference read after each click confirms.
        for (int i = 0; i < 2; i++) {
            BookPreferences a = settings();
            tap(a, "view_pref");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(directions[i], PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("view_pref", null));

            // A new reader is opened each round, so it lays out with the direction just saved.
            Intent open = new Intent(app, HaodooBookReaderActivity.class)
                    .putExtra(CommonValues.SEL_BOOK_RESULT, (int) id);
            HaodooBookReaderActivity reader = Robolectric.buildActivity(HaodooBookReaderActivity.class, open)
                    .setup().get();
            HaodooTextView view = reader.findViewById(R.id.readerView);
            // Line positions are read only after a draw into an off-screen bitmap of the view's
            // size; NATIVE graphics mode gives that draw real text measurement.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            List<LinePos> lines = view.getLinePosList();
            assertEquals(2, lines.size());
            // vertical: the second paragraph's column lies left of the first (x);
            // horizontal: its line lies below the first (y)
            float first = lines.get(0).getPosStart(), second = lines.get(1).getPosStart();
            // The message carries the direction and both start positions, so a failure shows which
            // layout broke.
            assertTrue(directions[i] + " " + first + " " + second, i == 0 ? second < first : second > first);
        }
    }

    /** The code names downloads.example; sends its requests to this local address instead of the net. */
    private static List<URI> routeDownloadsTo(final SocketAddress local) {
        // Synchronized because select runs on whichever thread opens the connection, which may not
        // be the test thread.
        final List<URI> requested = Collections.synchronizedList(new ArrayList<URI>());
        // Each URI is recorded before an HTTP proxy at the local address is returned, so the
        // request reaches the local server with its full original URI. The default is JVM-wide,
        // which is why restoreProxy runs after every test.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                requested.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, local));
            }
            // Nothing is recorded for failed connections; tests judge failure by its visible
            // results.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return requested;
    }

    @After
    public void restoreProxy() {
        ProxySelector.setDefault(DEFAULT_PROXY);
    }

    /** Picks the font at this place of the font list; returns the offer to download it. */
    private static AlertDialog chooseFont(BookPreferences a, int item) {
        // After the font list opens, clicking an item and idling makes the download offer the
        // newest alert. Its title and message are checked so another dialog cannot be mistaken for
        // it.
        tap(a, "font_pref");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.download_font), shadowOf(offer).getTitle().toString());
        assertEquals(a.getString(R.string.download_font_msg), shadowOf(offer).getMessage().toString());
        return offer;
    }

    @Test
    public void missingFontOffersDownloadThatIsAttemptedAndFails() throws IOException {
        final SocketAddress closed;
        // Port 0 lets the system choose a free loopback port. Closing the socket at the end of the
        // try leaves nothing listening, so connections there are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = new InetSocketAddress("127.0.0.1", s.getLocalPort());
        }
        List<URI> requested = routeDownloadsTo(closed);
        // Each AsyncTask runs inline on the calling thread, so the size check and the download
        // finish inside press.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BookPreferences a = settings();
        press(chooseFont(a, 1), DialogInterface.BUTTON_POSITIVE); // wt001

        // However many requests were recorded, each one must name the same font URI.
        assertTrue(requested.size() >= 2); // size check, then the download
        for (URI uri : requested) {
            assertEquals("http://downloads.example/fonts/wt001.ttf", uri.toString());
        }
        // The progress dialog is still the latest dialog but must be dismissed, and the failure
        // must leave neither a completion toast nor a file.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(a.getString(R.string.msg_loading), shadowOf((ProgressDialog) progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertNotEquals(a.getString(R.string.msg_download_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(CommonValues.DEFAULT_PATH + "fonts", "wt001.ttf").exists());
    }

    @Test
    public void fontDownloadCompletesWithoutCancelNoticeWhileUserCancelGivesIt() throws IOException {
        final byte[] font = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fonts/", ex -> {
            // The declared length equals the five bytes written, so the client receives a fixed
            // Content-Length.
            ex.sendResponseHeaders(200, font.length);
            ex.getResponseBody().write(font);
            ex.close();
        });
        server.start();
        routeDownloadsTo(server.getAddress());
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued rather than run, so the test can run each one and drain the looper in
        // between.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        File file = new File(CommonValues.DEFAULT_PATH + "fonts", "wt001.ttf");
        File other = new File(CommonValues.DEFAULT_PATH + "fonts", "wt003.ttf");
        try {
            BookPreferences a = settings();
            press(chooseFont(a, 1), DialogInterface.BUTTON_POSITIVE);
            while (!tasks.isEmpty()) { // the size check, then the download
                tasks.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The saved file must equal the served bytes, and a normal completion must show no
            // cancel notice.
            assertArrayEquals(font, Files.readAllBytes(file.toPath()));
            assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_download_completed)));
            assertFalse(ShadowToast.showedToast(a.getString(R.string.msg_download_cancelled)));

            // With tasks queued, the size check for this second font is still pending, so the
            // cancel below comes before any response.
            press(chooseFont(a, 2), DialogInterface.BUTTON_POSITIVE); // wt003
            ShadowDialog.getLatestDialog().cancel(); // the user backs out while the size is checked
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(a.getString(R.string.msg_download_cancelled), ShadowToast.getTextOfLatestToast());
            while (!tasks.isEmpty()) { // the cancelled size check ends and starts no download
                tasks.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // No second font file and no dialog left showing prove the cancelled check neither
            // downloaded nor reopened progress.
            assertFalse(other.exists());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Cleanup runs even on failure because the fonts live under the shared DEFAULT_PATH,
            // and a leftover file could change what later font picks show.
            server.stop(0);
            file.delete();
            other.delete();
        }
    }

    @Test
    public void fontServerErrorLeavesNoFileWhileFontSentWithoutLengthCompletes() throws IOException {
        final byte[] font = {1, 2, 3};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fonts/", ex -> {
            // The request path picks the reply: the first font gets 404 with length -1, meaning no
            // body, and every other font gets its bytes.
            boolean missing = ex.getRequestURI().getPath().endsWith("wt001.ttf");
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 0); // 0: chunked, no Content-Length
            if (!missing) {
                ex.getResponseBody().write(font);
            }
            ex.close();
        });
        server.start();
        routeDownloadsTo(server.getAddress());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File missing = new File(CommonValues.DEFAULT_PATH + "fonts", "wt001.ttf");
        File sent = new File(CommonValues.DEFAULT_PATH + "fonts", "wt003.ttf");
        try {
            BookPreferences a = settings();
            press(chooseFont(a, 1), DialogInterface.BUTTON_POSITIVE);
            assertFalse(missing.exists()); // so choosing it again offers the download again
            assertFalse(ShadowToast.showedToast(a.getString(R.string.msg_download_completed)));

            press(chooseFont(a, 2), DialogInterface.BUTTON_POSITIVE);
            // The second font must still arrive with all three bytes even though no length header
            // was sent.
            assertArrayEquals(font, Files.readAllBytes(sent.toPath()));
            assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_download_completed)));
        } finally {
            server.stop(0);
            missing.delete();
            sent.delete();
        }
    }

    @Test
    public void dropboxLinkShowsDialogAndGoesThroughStandInWithoutLinking() {
        // The controller is kept so the same activity can be paused and resumed after the link
        // attempt.
        ActivityController<BookPreferences> c = Robolectric.buildActivity(BookPreferences.class).setup();
        BookPreferences a = c.get();
        tap(a, "dropboxlinkPref");
        assertFalse(a.isFinishing()); // the manifest answers the Dropbox scheme
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.link_dropbox), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent auth = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // Building AuthActivity with the started intent shows it finishes at once here, so no link
        // is ever made.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, auth).setup().get().isFinishing());
        // Pausing and resuming drives the path where a finished link would be handled. With none
        // made, no success toast may show and no access key may be stored.
        c.pause().resume();
        assertNotEquals(a.getString(R.string.success_link_dropbox), ShadowToast.getTextOfLatestToast());
        assertFalse(a.getSharedPreferences("prefs", 0).contains("ACCESS_KEY"));
    }

    @Test
    public void startupReadingIsRefusedInFreeVersion() {
        BookPreferences a = settings();
        tap(a, "startup_reading_pref_new");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.not_for_free), shadowOf(dialog).getTitle().toString());
        assertEquals(a.getString(R.string.donate_me_item), shadowOf(dialog).getMessage().toString());
        // Both the checkbox and the stored preference must stay false, so the refusal leaves the
        // setting unchanged.
        assertFalse(((CheckBoxPreference) a.findPreference("startup_reading_pref_new")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("startup_reading_pref_new", false));
    }
}
