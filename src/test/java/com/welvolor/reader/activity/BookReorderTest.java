/*
 * Robolectric tests for reordering the books on a shelf. The @Before step inserts three books on
 * one shelf through the content provider. Each test then opens BookReorderActivity, either from
 * the main screen's menu or from a hand-built intent, and drags the last row to the top with
 * synthetic touch events. The tests check three things: that saving reorders the main screen's
 * list, that leaving after a drag first asks, and that the screen's managed cursors can be
 * requeried. The helper dragLastRowToTop does the layout and the touch sequence, and names() reads
 * book names back from an adapter.
 */
package com.welvolor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gobyreader.android.R;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.pojo.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BookReorderTest {

    /**
     * Every seeded row gets this book_group, and tests that skip the main screen pass it as the
     * _sel_shelf extra, so both paths show the same three books.
     */
    private static final String SHELF = "武俠";

    @Before
    public void threeBooksOnAShelf() {
        String[] names = {"甲書", "乙書", "丙書"};
        // The books are inserted in the order 甲書, 乙書, 丙書, which is the order the tests expect
        // before any drag; each gets a distinct path, /sdcard/0.txt to /sdcard/2.txt.
        for (int i = 0; i < names.length; i++) {
            ContentValues v = new ContentValues();
            v.put("suggest_text_1", names[i]);
            v.put("suggest_text_2", "/sdcard/" + i + ".txt");
            v.put("book_group", SHELF);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(BookData.BookColumns.CONTENT_URI, v);
        }
        // Runs each AsyncTask's background work directly on the calling thread instead of on an
        // executor pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void dragLastBookToTopAndSaveReordersTheShelf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView books = main.findViewById(R.id.listView);
        books.performItemClick(null, 0, 0); // the shelf
        main.findViewById(R.id.moreBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0).performClick();
        // Robolectric only records the started intent, so the test builds BookReorderActivity from
        // it by hand.
        Intent sortOrder = shadowOf(main).getNextStartedActivity();
        BookReorderActivity sort = Robolectric.buildActivity(BookReorderActivity.class, sortOrder).setup().get();

        dragLastRowToTop(sort);
        sort.findViewById(R.id.saveButton).performClick();
        // Saving asks for confirmation first; idling the looper then lets the posted work run
        // before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sort.isFinishing());
        // Row 0 of a shelf's book list is the "..." back entry.
        assertEquals("丙書 甲書 乙書", names(books, 1));
    }

    @Test
    public void backAfterADragAsksBeforeLeaving() {
        // Built directly with the shelf extra, so the main screen is not needed here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReorderActivity.class)
                .putExtra("_sel_shelf", SHELF);
        BookReorderActivity sort = Robolectric.buildActivity(BookReorderActivity.class, intent).setup().get();
        dragLastRowToTop(sort);

        // After a drag, the back button shows a dialog instead of finishing; only the negative
        // answer lets the screen finish.
        sort.findViewById(R.id.prevButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(sort.isFinishing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sort.isFinishing());
    }

    @Test
    public void comingBackToTheScreenRequeriesOnlyOpenCursors() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReorderActivity.class)
                .putExtra("_sel_shelf", SHELF);
        BookReorderActivity sort = Robolectric.buildActivity(BookReorderActivity.class, intent).setup().get();
        // Android requeries each managed cursor when the user comes back, and throws if one fails.
        for (Cursor managed : shadowOf(sort).getManagedCursors()) {
            assertTrue(managed.requery());
        }
        assertEquals("甲書 乙書 丙書", names(sort.getListView(), 0));
    }

    private static void dragLastRowToTop(BookReorderActivity sort) {
        ListView list = sort.getListView();
        // Robolectric does not lay views out by itself, so the list gets a fixed 480×600 size;
        // getChildAt(2) needs all three rows to fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        View last = list.getChildAt(2), first = list.getChildAt(0);
        // The drag starts at the vertical centre of the last row and ends 2 px below the top of
        // the first; x = 100 just lies inside the 480 px width.
        float x = 100, from = (last.getTop() + last.getBottom()) / 2f, to = first.getTop() + 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // The intermediate move lets the list follow the drag through the middle row rather than
        // jumping from start to end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, to, 0));
        // The drag alone reorders the adapter, before any save.
        assertEquals("丙書 甲書 乙書", names(list, 0));
    }

    private static String names(ListView list, int start) {
        StringBuilder s = new StringBuilder();
        for (int i = start; i < list.getAdapter().getCount(); i++) {
            // A space goes only between names; with start 1, row 0 is never read.
            s.append(i > start ? " " : "").append(((Book) list.getAdapter().getItem(i)).getName());
        }
        return s.toString();
    }
}
