/*
 * Robolectric tests of the main screen. They cover the pager with its three titled pages, the
 * bottom buttons that switch pages and swap their icons, the first-run notice, back navigation out
 * of a shelf, and the screens reached from the more popup. Each test starts a fresh MainActivity
 * through start(). moreMenu drives the popup by entry text and returns the intent that the tap
 * started. Preferences and provider rows written during a test stay in place for later starts in
 * the same test, and the first-run and shelf tests depend on that.
 */
package com.welvolor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gobyreader.android.R;
import com.google.ads.AdView;
import com.welvolor.reader.activity.About;
import com.welvolor.reader.activity.MainViewFragment;
import com.welvolor.reader.activity.MoreGobyGoby;
import com.welvolor.reader.activity.ReleaseNote;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the lifecycle up to visible, so views are attached and any startup dialog is
     * already showing.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int icon(Activity a, int id) {
        // Reads the resource id the button's drawable was created from, so icons are compared as
        // ids rather than as bitmaps.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the more button and the popup menu's entry with the given title; returns the screen it starts. */
    private static Intent moreMenu(MainActivity a, int title) {
        a.findViewById(R.id.moreBtn).performClick();
        // The popup is found as the application's latest popup window and is then searched by
        // title text.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<View> found = new ArrayList<View>();
        menu.findViewsWithText(found, a.getString(title), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // Returns null when the tap started no activity, and storeLinksWithoutAStoreAppSaySo
        // depends on that.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void mainScreenStarts() {
        MainActivity a = start();
        ArrayList<View> title = new ArrayList<View>();
        // Only the action bar is searched, and exactly one visible view in it must carry the
        // title.
        a.findViewById(R.id.actionbar).findViewsWithText(title, "高比小說", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        assertEquals(View.VISIBLE, title.get(0).getVisibility());

        PagerAdapter pages = ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
        // Page order matters: index 0 is the shelves, 1 is recent reading and 2 is favourites,
        // which the button test below uses.
        assertEquals(3, pages.getCount());
        assertEquals("書櫃", pages.getPageTitle(0));
        assertEquals("最近閱讀", pages.getPageTitle(1));
        assertEquals("最愛書籍", pages.getPageTitle(2));

        for (int id : new int[] {R.id.bookshelfBtn, R.id.recentBtn, R.id.favorBtn, R.id.importBtn, R.id.moreBtn}) {
            assertTrue(a.findViewById(id).isShown());
        }
        // The ad view must be a real AdView and must be shown, not just present in the layout.
        assertTrue(a.findViewById(R.id.adViewinconfig) instanceof AdView);
        assertTrue(a.findViewById(R.id.adViewinconfig).isShown());
    }

    @Test
    public void bottomButtonsSwitchPagesAndMarkTheirIcon() {
        MainActivity a = start();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // At start the shelf page is current, so only its button shows the dyellow icon.
        assertEquals(R.drawable.ic_action_book_dyellow, icon(a, R.id.bookshelfBtn));

        // Each switch moves the pager to the button's index and marks that button, and the
        // previously marked button goes back to its plain icon.
        a.findViewById(R.id.recentBtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.ic_action_book, icon(a, R.id.bookshelfBtn));
        assertEquals(R.drawable.ic_action_show_dyellow, icon(a, R.id.recentBtn));

        a.findViewById(R.id.favorBtn).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.ic_action_show, icon(a, R.id.recentBtn));
        assertEquals(R.drawable.ic_action_heart_dyellow, icon(a, R.id.favorBtn));

        a.findViewById(R.id.bookshelfBtn).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.ic_action_book_dyellow, icon(a, R.id.bookshelfBtn));
        assertEquals(R.drawable.ic_action_heart, icon(a, R.id.favorBtn));
    }

    @Test
    public void firstRunNoticeShowsUntilOkPressed() {
        // A start without pressing OK shows the notice again, so only the OK button ends it.
        start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_install),
                shadowOf(notice).getMessage().toString());

        start();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs any work posted by the click before the dialog is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(notice.isShowing());

        // Counts the dialogs shown so far. A third start that adds none proves the notice no
        // longer appears.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backOnShelfBookListGoesUpThenAsksBeforeLeaving() {
        // Marks the first-run notice as done, so no notice dialog is counted as shown below.
        RuntimeEnvironment.getApplication().getSharedPreferences("_pref_goby_setting", 0).edit()
                .putBoolean("_pref_new_install", true).commit();
        ContentValues row = new ContentValues();
        row.put("suggest_text_1", "射鵰英雄傳");
        row.put("suggest_text_2", "/sdcard/books/射鵰英雄傳.txt");
        row.put("book_group", "武俠");
        // The row is inserted before start, so the shelf list already shows its shelf.
        RuntimeEnvironment.getApplication().getContentResolver().insert(BookData.BookColumns.CONTENT_URI, row);

        MainActivity a = start();
        MainViewFragment shelves = (MainViewFragment) a.mAdapter.getItem(0);
        ListView list = (ListView) shelves.getView().findViewById(R.id.listView);
        assertEquals("武俠", ((Book) list.getItemAtPosition(0)).getName());
        // Opening the shelf shows two rows: a back row at 0 and the book at 1.
        shadowOf(list).performItemClick(0);
        assertEquals(2, list.getCount());
        assertEquals("射鵰英雄傳", ((Book) list.getItemAtPosition(1)).getName());

        // The first back press leaves the shelf with no dialog. The second, made on the shelf list
        // itself, asks before exiting, and the activity finishes only after the neutral button.
        a.onBackPressed();
        assertEquals(1, list.getCount());
        assertTrue(((Book) list.getItemAtPosition(0)).isShelf());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        a.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.exit_app), shadowOf(ask).getMessage().toString());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutOpensFromMoreMenuWithVersionDonateAndReleaseNotes() {
        Intent intent = moreMenu(start(), R.string.about);
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.9"));

        about.findViewById(R.id.about_donate).performClick();
        Intent donate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        // The donate entry opens a view intent whose data is exactly CommonValues.DONATE_LINK.
        assertEquals(CommonValues.DONATE_LINK, donate.getDataString());

        about.findViewById(R.id.about_release_note).performClick();
        Intent notes = shadowOf(about).getNextStartedActivity();
        assertEquals(ReleaseNote.class.getName(), notes.getComponent().getClassName());
        ReleaseNote note = Robolectric.buildActivity(ReleaseNote.class, notes).setup().get();
        ((Button) note.findViewById(R.id.btnMain)).performClick();
        assertTrue(note.isFinishing());
    }

    @Test
    public void moreAppsOpensFromMoreMenu() {
        Intent intent = moreMenu(start(), R.string.more_gobygoby);
        assertEquals(MoreGobyGoby.class.getName(), intent.getComponent().getClassName());
        MoreGobyGoby more = Robolectric.buildActivity(MoreGobyGoby.class, intent).setup().get();
        more.findViewById(R.id.download_gobytask).performClick();
        assertEquals("market://details?id=com.gobynotefree.android",
                shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagerKeepsItsThreePagesWhenAskedForMore() {
        MainActivity a = start();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Asks for a fourth page, but the adapter still reports 3, and the pager clamps
        // setCurrentItem(3) to the last index, 2.
        a.mAdapter.setCount(4);
        pager.setCurrentItem(3);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void storeLinksWithoutAStoreAppSaySo() {
        // checkActivities(true) makes starting an intent that no activity resolves fail, as on a
        // device with no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent intent = moreMenu(start(), R.string.more_gobygoby);
        MoreGobyGoby more = Robolectric.buildActivity(MoreGobyGoby.class, intent).setup().get();
        more.findViewById(R.id.download_gobytask).performClick();
        assertEquals(more.getString(R.string.msg_no_market), ShadowToast.getTextOfLatestToast());
        // The toasts are cleared so that the next check can only pass on a new toast.
        ShadowToast.reset();
        // The rate entry starts nothing, so moreMenu returns null, and the same no-store toast
        // appears.
        assertEquals(null, moreMenu(start(), R.string.pls_rate));
        assertEquals(more.getString(R.string.msg_no_market), ShadowToast.getTextOfLatestToast());
    }
}
