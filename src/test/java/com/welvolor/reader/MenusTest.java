/*
 * Robolectric tests that operate the main screen's popup menus and the action bar's home button
 * through the real view tree, then check the started intent, the shown dialog or the rows in the
 * book provider. addBook inserts rows before start(). list lays out a page's ListView at 480 by
 * 800 so its rows exist, and tap and longPress call that list's listeners. titles, pick, press and
 * enter read and operate the latest popup or alert dialog. Most actions are followed by idling the
 * main looper, so posted work has run before the assertions.
 */
package com.welvolor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gobyreader.android.R;
import com.welvolor.reader.activity.About;
import com.welvolor.reader.activity.BookPreferences;
import com.welvolor.reader.activity.BookReorderActivity;
import com.welvolor.reader.activity.MoreGobyGoby;
import com.welvolor.reader.activity.SDCardListView;
import com.welvolor.reader.activity.ShelfSelectActivity;
import com.welvolor.reader.activity.WebsiteListActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.pojo.Book;
import com.welvolor.util.widget.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/** The more, import and long-press popup menus and the action bar's home button. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * Tests write through the application's resolver, so rows inserted before start() are the ones
     * the main screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private MainActivity main;

    /**
     * Runs before every test and marks the first-run notice as done. Its dialog therefore never
     * becomes the latest dialog that dialog() and press act on.
     */
    @Before
    public void noFirstRunNotice() {
        app.getSharedPreferences("_pref_goby_setting", 0).edit().putBoolean("_pref_new_install", true).commit();
    }

    @Test
    public void moreMenuOnShelfListOpensEachEntry() {
        start();
        // On the shelf list the more menu holds exactly these six entries in this order, with no
        // sort entry.
        assertEquals(Arrays.asList(s(R.string.menu_settings), s(R.string.donate), s(R.string.feedback),
                s(R.string.more_gobygoby), s(R.string.about), s(R.string.pls_rate)), openMore());

        Intent settings = pick(s(R.string.menu_settings));
        assertEquals(BookPreferences.class.getName(), settings.getComponent().getClassName());
        // Each started screen is also built from its intent, which checks that it can be created
        // and not only that it was requested.
        Robolectric.buildActivity(BookPreferences.class, settings).setup();

        openMore();
        Intent donate = pick(s(R.string.donate));
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("market://details?id=com.gobyreader.android.prokey", donate.getDataString());

        openMore();
        // Feedback wraps an ACTION_SEND intent in a chooser, and the inner intent is read back
        // from EXTRA_INTENT.
        Intent chooser = pick(s(R.string.feedback));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        openMore();
        Intent more = pick(s(R.string.more_gobygoby));
        assertEquals(MoreGobyGoby.class.getName(), more.getComponent().getClassName());
        Robolectric.buildActivity(MoreGobyGoby.class, more).setup();

        openMore();
        Intent about = pick(s(R.string.about));
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        Robolectric.buildActivity(About.class, about).setup();

        openMore();
        Intent rate = pick(s(R.string.pls_rate));
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.gobyreader.android", rate.getDataString());
    }

    @Test
    public void moreMenuOffersSortOrderOnShelfBookListAndFavourites() {
        addBook("紅樓夢", "古典");
        start();
        // Inside an open shelf the sort entry comes first, and its intent names the open shelf in
        // the _sel_shelf extra.
        tap(0, 0);
        assertEquals(s(R.string.lbl_sort_order), openMore().get(0));
        Intent shelf = pick(s(R.string.lbl_sort_order));
        assertEquals(BookReorderActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals("古典", shelf.getStringExtra("_sel_shelf"));

        main.findViewById(R.id.recentBtn).performClick();
        idle();
        // The recent page offers no sort entry. The favourites page offers one, with a fixed
        // marker string in place of a shelf name.
        assertFalse(openMore().contains(s(R.string.lbl_sort_order)));

        main.findViewById(R.id.favorBtn).performClick();
        idle();
        openMore();
        assertEquals("__##FAVOR##__", pick(s(R.string.lbl_sort_order)).getStringExtra("_sel_shelf"));
    }

    @Test
    public void importMenuOpensStorageAndDownloadScreens() {
        start();
        // Each entry is picked from a freshly opened popup, so the import button is pressed again
        // for the second entry.
        main.findViewById(R.id.importBtn).performClick();
        assertEquals(Arrays.asList(s(R.string.sdcard_import), s(R.string.internet_download)), titles());
        assertEquals(SDCardListView.class.getName(), pick(s(R.string.sdcard_import)).getComponent().getClassName());
        main.findViewById(R.id.importBtn).performClick();
        assertEquals(WebsiteListActivity.class.getName(),
                pick(s(R.string.internet_download)).getComponent().getClassName());
    }

    @Test
    public void homeButtonOfAScreenGoesBackToMainScreen() {
        Activity screen = Robolectric.buildActivity(SDCardListView.class).setup().get();
        ActionBar bar = screen.findViewById(R.id.actionbar);
        // The home button is the bar's only ImageButton child, because the up arrow is a plain
        // ImageView, so this loop clicks exactly that button.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back the main screen already in the task instead of
        // stacking a new one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void shelfLongPressShowsDeleteRenameAndHelp() {
        addBook("紅樓夢", "古典");
        start();
        // A shelf row offers three entries, and the last one opens a dialog with the shelf help
        // text.
        longPress(0, 0);
        assertEquals(Arrays.asList(s(R.string.lbl_delete), s(R.string.lbl_rename), "說明"), titles());
        pick("說明");
        assertEquals(s(R.string.msg_shelf_del_help), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void deleteShelfRemovesOnlyItsRows() {
        addBook("紅樓夢", "古典");
        addBook("水滸傳", "古典");
        addBook("三體", "科幻");
        start();
        longPress(0, 0);
        pick(s(R.string.lbl_delete));
        // The positive button confirms the shelf deletion. Every row of that shelf goes, and rows
        // of other shelves stay.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("book_group = ?", "古典"));
        assertEquals(1, count("book_group = ?", "科幻"));
    }

    @Test
    public void renameShelfUpdatesItsRowsAndRefusesEmptyName() {
        addBook("紅樓夢", "古典");
        addBook("水滸傳", "古典");
        start();
        longPress(0, 0);
        pick(s(R.string.lbl_rename));
        // An empty name gives a toast and leaves both rows on the old shelf. The popup is opened
        // again for the second try.
        enter("");
        assertEquals(s(R.string.msg_pls_enter_new_shelf), ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("book_group = ?", "古典"));

        longPress(0, 0);
        pick(s(R.string.lbl_rename));
        enter("名著");
        // Renaming moves every row of the shelf to the new name, so none keep the old one.
        assertEquals(2, count("book_group = ?", "名著"));
        assertEquals(0, count("book_group = ?", "古典"));
    }

    @Test
    public void bookLongPressShowsItsEntriesHelpAndInfo() {
        Uri book = addBook("紅樓夢", "古典");
        ContentValues read = new ContentValues();
        // Stores a read time so the info dialog has one to show. GregorianCalendar counts months
        // from 0 and uses the local time zone.
        read.put("bookreaddate", new GregorianCalendar(2024, 0, 2, 13, 5, 0).getTimeInMillis());
        resolver.update(book, read, null, null);
        start();
        tap(0, 0);
        longPress(0, 0); // the "..." back row is no book: no menu
        // No popup has been created yet in this test, so the latest popup window is still null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Position 1 is the book, after the back row at 0, and book rows offer seven entries.
        longPress(0, 1);
        assertEquals(Arrays.asList(s(R.string.lbl_delete), s(R.string.lbl_rename), s(R.string.lbl_favor),
                s(R.string.lbl_move), s(R.string.lbl_encode), s(R.string.lbl_info), "說明"), titles());
        pick("說明");
        assertEquals(s(R.string.msg_deleted_book_help), shadowOf(dialog()).getMessage().toString());

        longPress(0, 1);
        pick(s(R.string.lbl_info));
        String info = shadowOf(dialog()).getMessage().toString();
        assertTrue(info, info.contains("紅樓夢") && info.contains("/sdcard/紅樓夢.txt") && info.contains("UTF-8"));
        // The info text ends with the read time written as year/month/day and 24-hour time, taken
        // from the calendar above in local time.
        assertTrue(info, info.endsWith("2024/01/02 13:05:00"));
    }

    @Test
    public void shelvesStayListedAfterGoingBackFromAShelf() {
        addBook("紅樓夢", "古典");
        start();
        // Open the shelf and return through its back row, so the page is listing shelves before
        // the views are rebuilt.
        tap(0, 0);
        tap(0, 0); // the "..." row
        main.findViewById(R.id.favorBtn).performClick(); // the shelf page's view is dropped ...
        idle();
        main.findViewById(R.id.bookshelfBtn).performClick(); // ... and made again
        idle();
        assertEquals("古典", ((Book) list(0).getAdapter().getItem(0)).getName());

        tap(0, 0);
        // Leave an open shelf with back, then send a book-updated broadcast. The refresh it
        // triggers must still list shelves, not books.
        main.onBackPressed();
        app.sendBroadcast(new Intent("com.gobyreader.android.BOOK_UPDATED")); // as a favourite change sends
        idle();
        assertEquals("古典", ((Book) list(0).getAdapter().getItem(0)).getName());
    }

    @Test
    public void deleteBookFileRemovesRowAndFile() throws Exception {
        // A real file in the app's files directory, so its deletion can be checked.
        File file = new File(app.getFilesDir(), "紅樓夢.txt");
        assertTrue(file.createNewFile());
        Uri book = addBook("紅樓夢", "古典", file.getPath());
        addBook("三體", "科幻");
        start();
        tap(0, 0);
        longPress(0, 1);
        pick(s(R.string.lbl_delete));
        // On this dialog the neutral button removes both the row and the file.
        press(DialogInterface.BUTTON_NEUTRAL);
        // The row id is the last segment of the URI that the insert returned.
        assertEquals(0, count("rowid = ?", book.getLastPathSegment()));
        assertFalse(file.exists());
        assertEquals(1, count("book_group = ?", "科幻"));
    }

    @Test
    public void renameBookUpdatesNameAndRefusesEmptyName() {
        Uri book = addBook("紅樓夢", "古典");
        start();
        tap(0, 0);
        longPress(0, 1);
        pick(s(R.string.lbl_rename));
        // An empty book name gives a toast and leaves the stored name unchanged.
        enter("");
        assertEquals(s(R.string.msg_pls_enter_book_name), ShadowToast.getTextOfLatestToast());
        assertEquals("紅樓夢", column(book, "suggest_text_1"));

        longPress(0, 1);
        pick(s(R.string.lbl_rename));
        enter("石頭記");
        assertEquals("石頭記", column(book, "suggest_text_1"));
    }

    @Test
    public void favouriteTogglesTheFlag() {
        Uri book = addBook("紅樓夢", "古典");
        start();
        tap(0, 0);
        longPress(0, 1);
        pick(s(R.string.lbl_favor));
        // The flag goes from 0 to 1 and back to 0, read as text through getString.
        assertEquals("1", column(book, "book_favor"));
        longPress(0, 1);
        pick(s(R.string.lbl_favor));
        assertEquals("0", column(book, "book_favor"));
    }

    @Test
    public void encodingStoresTheChosenCharset() {
        Uri book = addBook("紅樓夢", "古典");
        start();
        tap(0, 0);
        longPress(0, 1);
        pick(s(R.string.lbl_encode));
        press(DialogInterface.BUTTON_POSITIVE); // OK without a tap keeps the preselected one
        assertEquals("UTF-8", column(book, "encode"));
        longPress(0, 1);
        pick(s(R.string.lbl_encode));
        // Item 2 of the charset list is stored as GBK.
        shadowOf(dialog()).clickOnItem(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("GBK", column(book, "encode"));
    }

    @Test
    public void moveBookGoesToTheShelfChosenOnShelfSelect() {
        Uri book = addBook("紅樓夢", "古典");
        addBook("三體", "科幻");
        start();
        tap(0, 0);
        longPress(0, 1);
        pick(s(R.string.lbl_move));
        // Move starts ShelfSelectActivity for a result. The test then runs that screen itself and
        // feeds its result back with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShelfSelectActivity.class.getName(), request.intent.getComponent().getClassName());

        Activity select = Robolectric.buildActivity(ShelfSelectActivity.class, request.intent).setup().get();
        ListView shelves = select.findViewById(R.id.shelfList);
        // Choosing the book's own shelf returns that shelf name, and the main screen refuses it
        // with the same-name toast.
        shelves.performItemClick(null, 0, 0);
        assertEquals("古典", shadowOf(select).getResultIntent().getStringExtra("_sel_shelf_result"));
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        assertEquals(s(R.string.msg_self_name_same), ShadowToast.getTextOfLatestToast());

        select = Robolectric.buildActivity(ShelfSelectActivity.class, request.intent).setup().get();
        ((ListView) select.findViewById(R.id.shelfList)).performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("科幻", column(book, "book_group"));
    }

    // --- helpers ---

    private void start() {
        // Idles after starting, so the shelf list has been loaded before a test reads it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private Uri addBook(String name, String shelf) {
        // The default path is the name under /sdcard with a .txt ending, which the info test looks
        // for.
        return addBook(name, shelf, "/sdcard/" + name + ".txt");
    }

    /** A row with the columns ScanResultActivity's import writes. */
    private Uri addBook(String name, String shelf, String path) {
        ContentValues v = new ContentValues();
        v.put("suggest_text_1", name);
        v.put("suggest_text_2", path);
        v.put("book_group", shelf);
        // Favourite 0 and UTF-8 are the starting values that the favourite and encoding tests
        // change from.
        v.put("book_favor", 0);
        v.put("encode", "UTF-8");
        v.put("format", 0);
        return resolver.insert(BookData.BookColumns.CONTENT_URI, v);
    }

    private int count(String selection, String arg) {
        try (Cursor c = resolver.query(BookData.BookColumns.CONTENT_URI, null, selection, new String[] {arg}, null)) {
            // A null cursor counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }

    private String column(Uri book, String name) {
        try (Cursor c = resolver.query(book, null, null, null, null)) {
            // Fails the test when the row is gone, instead of reading from an empty cursor.
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(name));
        }
    }

    private ListView list(int page) {
        ListView list = main.mAdapter.getItem(page).getView().findViewById(R.id.listView);
        // Without measure and layout the list creates no child views, and getChildAt would give
        // null to tap and longPress.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tap(int page, int pos) {
        ListView list = list(page);
        // The position is passed as both the position and the id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    private void longPress(int page, int pos) {
        ListView list = list(page);
        // Calls the long-click listener directly with the laid-out child view, as a real long
        // press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
    }

    private List<String> openMore() {
        main.findViewById(R.id.moreBtn).performClick();
        return titles();
    }

    private static ViewGroup popupRows() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup content is a ScrollView whose only child is the vertical list of rows, as
        // PopupAction builds it.
        return (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = popupRows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // In each row, child 0 is the icon and child 1 is the title TextView.
            titles.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return titles;
    }

    /** Taps the popup entry with this title; returns the activity it started. */
    private Intent pick(String title) {
        ViewGroup rows = popupRows();
        // An unknown title gives index -1, getChildAt(-1) returns null, and the click then throws.
        rows.getChildAt(titles().indexOf(title)).performClick();
        idle();
        // Null when the entry opened a dialog or a toast instead of an activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // Always the most recent alert dialog, so each step acts on the dialog that the last
        // action opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
