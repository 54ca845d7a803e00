/*
 * End-to-end Robolectric tests of importing books from storage. The @Before step fills a fresh
 * folder under /dev/shm with a TXT, an in-memory EPUB zip, a hand-built uPDB and a TXT that is
 * also registered in the provider. Each test walks the folder chooser, the type selection, the
 * scan results and the shelf picker, passing intents and activity results between the screens by
 * hand because Robolectric does not. It then checks provider rows, toasts and dialogs. The helpers
 * chooseFolder, scan, shelfSelect and importInto are those steps in order. rows() and text()
 * flatten each adapter row's TextViews, so rows are matched by their shown text.
 */
package com.welvolor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gobyreader.android.R;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.BookData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Import from storage: SDCardListView, ScanBooks2Activity, ScanResultActivity, ShelfSelectActivity.
 * The storage is /dev/shm (a mount point, so the storage list finds it in /proc/mounts).
 */
@RunWith(RobolectricTestRunner.class)
public class ImportFromStorageTest {

    /**
     * A folder created afresh for each test and removed in cleanStorage.
     */
    private File dir;
    /**
     * The storage's shown name plus the folder name: the location text that scan result rows show
     * after each title.
     */
    private String loc;

    @Before
    public void fillStorage() throws Exception {
        // With storage at /dev/shm and its state set to mounted, the storage list offers it as
        // 默認SD卡.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/shm"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // createTempDirectory gives a new name each run, so tests find the folder's row by
        // dir.getName() and never by a fixed name.
        dir = Files.createTempDirectory(Paths.get("/dev/shm"), "w5import").toFile();
        loc = "默認SD卡/" + dir.getName();
        write("Alpha.txt", "第一章\n從前有座山".getBytes("UTF-8"));
        // Also inserted into the provider below, so it counts as already imported.
        write("Imported.txt", "舊書".getBytes("UTF-8"));
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        // The scan rows show the EPUB as "Beta Epub", the dc:title in content.opf, not its file
        // name b.epub; the spine has one item, c1.html.
        try (ZipOutputStream zip = new ZipOutputStream(epub)) {
            zip.putNextEntry(new ZipEntry("content.opf"));
            zip.write(("<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata><dc:title>Beta Epub"
                    + "</dc:title></metadata><manifest><item id=\"c1\" href=\"c1.html\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("c1.html"));
            zip.write("<html><body><p>第一章</p></body></html>".getBytes("UTF-8"));
        }
        write("b.epub", epub.toByteArray());
        // uPDB: 78-byte header, 2 record entries, record 0 (8 spaces, title ESC... count ESC titles), record 1
        byte[] rec0 = "山海經\u001B\u001B\u001B1\u001B南山經\u001B".getBytes("UTF-16LE");
        byte[] rec1 = "南山之首曰䧿山\u001B".getBytes("UTF-16LE");
        // Layout: 94 = the 78-byte header plus two 8-byte record entries. Record 0 starts at 94
        // with 8 spaces, then rec0 at 102, and record 1 follows straight after rec0; rec0 is 12
        // UTF-16LE chars (24 bytes) and rec1 is 8 (16 bytes), so the file is 142 bytes.
        byte[] pdb = new byte[94 + 8 + rec0.length + rec1.length];
        System.arraycopy("BOOKMTIU".getBytes("US-ASCII"), 0, pdb, 60, 8);
        pdb[77] = 2;
        // Only the low byte of each record offset is written, which holds offsets up to 255.
        // Record 0 is at 94; record 1 is at 94 + 8 + 24 = 126.
        pdb[81] = 94;
        pdb[89] = (byte) (94 + 8 + rec0.length);
        Arrays.fill(pdb, 94, 102, (byte) ' ');
        System.arraycopy(rec0, 0, pdb, 102, rec0.length);
        System.arraycopy(rec1, 0, pdb, 102 + rec0.length, rec1.length);
        write("c.updb", pdb);

        // This row puts Imported.txt on shelf 舊書櫃. With skip imported ticked, the scan leaves that
        // file out, and the shelf picker has an existing shelf to list.
        ContentValues imported = new ContentValues();
        imported.put("suggest_text_1", "Imported");
        imported.put("suggest_text_2", new File(dir, "Imported.txt").getAbsolutePath());
        imported.put("book_group", "舊書櫃");
        RuntimeEnvironment.getApplication().getContentResolver().insert(BookData.BookColumns.CONTENT_URI, imported);
    }

    @After
    public void cleanStorage() {
        // The subfolders x and y that one test creates are empty, so deleting them as files works
        // before the folder itself is deleted.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void importsScannedBooksIntoANewShelfShownOnTheMainScreen() {
        ScanResultActivity result = scan(chooseFolder());
        ListView list = result.findViewById(R.id.list);
        // skip imported is ticked by default: Imported.txt is left out
        assertEquals(Arrays.asList("Alpha " + loc, "Beta Epub " + loc, "山海經 " + loc), rows(list));
        result.findViewById(R.id.selAllBtn).performClick();
        // Select all checks all three rows.
        assertEquals(3, list.getCheckedItemCount());

        ShelfSelectActivity shelf = shelfSelect(result);
        assertEquals(Arrays.asList("舊書櫃"), rows(shelf.findViewById(R.id.shelfList)));
        shelf.findViewById(R.id.newShelfButton).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("新書櫃");
        clickOk(input);
        importInto(shelf, result);

        // booksOn sorts by suggest_text_1, so the expected list is in name order.
        assertEquals(Arrays.asList("Alpha", "Beta Epub", "山海經"), booksOn("新書櫃"));
        assertEquals("共匯入 3 本小說", ShadowToast.getTextOfLatestToast());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("繼續匯入", "完成，回到書櫃"), Arrays.asList(shadowOf(done).getItems()));
        // Item 1 starts MainActivity and finishes the result screen; item 0 goes on importing.
        shadowOf(done).clickOnItem(1);
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(result.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and
        // position 0 is the shelf page.
        ListView shelves = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.listView);
        assertEquals(Arrays.asList("新書櫃", "舊書櫃"), rows(shelves));
        click(shelves, "新書櫃");
        // Once a shelf is open, its first row is the back entry and then its books.
        assertEquals(Arrays.asList("回到書櫃", "Alpha", "Beta Epub", "山海經"), rows(shelves));
    }

    @Test
    public void importsIntoAnExistingShelfThenByFolderNameWithoutSkippingImported() {
        ScanBooks2Activity types = chooseFolder();
        ((CheckBox) types.findViewById(R.id.importedCbox)).setChecked(false);
        ScanResultActivity result = scan(types);
        ListView list = result.findViewById(R.id.list);
        // With skipping turned off, Imported.txt is listed too: 4 rows.
        assertEquals(4, list.getCount());

        // Tapping a row checks it, so only Alpha is chosen.
        click(list, "Alpha " + loc);
        ShelfSelectActivity shelf = shelfSelect(result);
        click(shelf.findViewById(R.id.shelfList), "舊書櫃");
        importInto(shelf, result);
        assertEquals(Arrays.asList("Alpha", "Imported"), booksOn("舊書櫃"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // go on importing
        // After going on, the row just imported has left the list, while Imported stays because
        // skipping is off.
        assertEquals(Arrays.asList("Beta Epub " + loc, "Imported " + loc, "山海經 " + loc), rows(list));

        result.findViewById(R.id.selAllBtn).performClick();
        shelf = shelfSelect(result);
        // The folder-name button plus OK names the shelf after the scanned folder, dir.getName().
        shelf.findViewById(R.id.useFolderButton).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        importInto(shelf, result);
        assertEquals(Arrays.asList("Beta Epub", "Imported", "山海經"), booksOn(dir.getName()));
    }

    @Test
    public void refusesScanWithoutTypesImportWithoutBooksAndAnEmptyShelfName() {
        ScanBooks2Activity types = chooseFolder();
        // All three types start ticked, so one click on each unticks them all.
        for (int id : new int[] {R.id.scanPdbCbox, R.id.scanTxtCbox, R.id.scanEpubCbox}) {
            types.findViewById(id).performClick();
        }
        types.findViewById(R.id.scanButton).performClick();
        assertEquals("選擇的至少一個文件類型", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(types).getNextStartedActivity());

        types.findViewById(R.id.scanTxtCbox).performClick();
        ScanResultActivity result = scan(types);
        ListView list = result.findViewById(R.id.list);
        // Only TXT is scanned and skip imported is ticked, so Alpha alone is listed.
        assertEquals(Arrays.asList("Alpha " + loc), rows(list));
        result.findViewById(R.id.selAllBtn).performClick();
        result.findViewById(R.id.unselAllBtn).performClick();
        assertEquals(0, list.getCheckedItemCount());
        result.findViewById(R.id.importButton).performClick();
        assertEquals("請勾選要匯入的小說", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());

        click(list, "Alpha " + loc);
        ShelfSelectActivity shelf = shelfSelect(result);
        shelf.findViewById(R.id.newShelfButton).performClick();
        // OK with the name field left empty gives a toast, and the shelf screen stays open.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("請輸入書櫃名稱", ShadowToast.getTextOfLatestToast());
        assertFalse(shelf.isFinishing());
    }

    /** Taps while a folder scan has run but its list is not yet shown. */
    @Test
    public void tapsDuringAFolderScanWaitForTheScannedList() {
        for (Class<? extends Activity> screen : Arrays.asList(SDCardListView.class, FolderSelectListView.class)) {
            ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.listView);
            int pos = rows(list).indexOf("默認SD卡");
            // The second tap arrives before the looper idles, while the first tap's scan result is
            // still queued; after idling, the list must show the folder's contents with the parent
            // row first.
            list.performItemClick(row(list, pos), pos, pos);
            list.performItemClick(row(list, pos), pos, pos);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(".上層目錄", rows(list).get(0));
            assertTrue(rows(list).contains(dir.getName()));
        }
    }

    /** Select-all and import before the scan's end reaches the UI thread. */
    @Test
    public void buttonsSeeTheScannedBooksOnlyWhenTheScanEnds() {
        ScanBooks2Activity types = chooseFolder();
        List<Runnable> scan = new ArrayList<>();
        // The executor now only collects tasks, so the scan runs when the test calls it and not on
        // the click.
        ShadowPausedAsyncTask.overrideExecutor(scan::add);
        types.findViewById(R.id.scanButton).performClick();
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        scan.get(0).run();   // the scan runs; its end waits for the UI thread
        // Pressing back closes the progress dialog the scan shows.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Select all runs before the scan's end is delivered, so it has no rows to check. After
        // the idle there are 3 rows, but none is checked, so import is refused.
        result.findViewById(R.id.selAllBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) result.findViewById(R.id.list)).getCount());
        result.findViewById(R.id.importButton).performClick();
        assertEquals("請勾選要匯入的小說", ShadowToast.getTextOfLatestToast());
    }

    /** The checkbox of a row reused for another folder records that folder. */
    @Test
    public void aRecycledRowsCheckboxChoosesItsNewFolder() {
        // Two subfolders give the chooser two rows, x and y, that can share one recycled view.
        new File(dir, "x").mkdir();
        new File(dir, "y").mkdir();
        FolderSelectListView screen = Robolectric.buildActivity(FolderSelectListView.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        click(list, "默認SD卡");
        click(list, dir.getName());
        View row = row(list, rows(list).indexOf("x"));
        row.findViewById(R.id.itemCheckBox).performClick();
        // The view built for x is passed back as convertView for y; ticking its checkbox must then
        // choose y, not x.
        row = list.getAdapter().getView(rows(list).indexOf("y"), row, list);
        row.findViewById(R.id.itemCheckBox).performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked());
        screen.findViewById(R.id.confirmButton).performClick();
        // The chosen path is returned in the result extra _sel_folder_result.
        assertEquals(new File(dir, "y").getPath(), shadowOf(screen).getResultIntent().getStringExtra("_sel_folder_result"));
    }

    /** Storage list, enter the storage and the test folder, go up, tick the folder, Next. */
    private ScanBooks2Activity chooseFolder() {
        SDCardListView sd = Robolectric.buildActivity(SDCardListView.class).setup().get();
        ListView list = sd.findViewById(R.id.listView);
        click(list, "默認SD卡");
        click(list, dir.getName());
        // Inside the folder, the parent row comes first, then the four files.
        assertEquals(Arrays.asList(".上層目錄", "Alpha.txt", "b.epub", "c.updb", "Imported.txt"), rows(list));
        click(list, ".上層目錄");
        // The folder is ticked from the storage level, one level above its contents.
        View row = row(list, rows(list).indexOf(dir.getName()));
        row.findViewById(R.id.itemCheckBox).performClick();
        sd.findViewById(R.id.nextButton).performClick();
        // Next only records the started intent, so it is replayed into a real ScanBooks2Activity.
        return Robolectric.buildActivity(ScanBooks2Activity.class, shadowOf(sd).getNextStartedActivity()).setup().get();
    }

    private ScanResultActivity scan(ScanBooks2Activity types) {
        types.findViewById(R.id.scanButton).performClick();
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        // Idling delivers the scan's end, so the result list is filled when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private ShelfSelectActivity shelfSelect(ScanResultActivity result) {
        result.findViewById(R.id.importButton).performClick();
        // The result screen waits for a shelf choice, so its request is read as started for a
        // result.
        return Robolectric.buildActivity(ShelfSelectActivity.class,
                shadowOf(result).getNextStartedActivityForResult().intent).setup().get();
    }

    private void importInto(ShelfSelectActivity shelf, ScanResultActivity result) {
        // The shelf screen must have finished before its result code and intent are handed back
        // through receiveResult; the idle then lets the import complete.
        assertTrue(shelf.isFinishing());
        shadowOf(result).receiveResult(shelf.getIntent(), shadowOf(shelf).getResultCode(), shadowOf(shelf).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> booksOn(String shelf) {
        List<String> names = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BookData.BookColumns.CONTENT_URI,
                null, "book_group = ?", new String[] {shelf}, "suggest_text_1");
        if (c != null) {
            do {
                names.add(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
            } while (c.moveToNext());
            c.close();
        }
        return names;
    }

    private static View row(ListView list, int pos) {
        // With a null convertView the adapter builds a fresh view each time.
        return list.getAdapter().getView(pos, null, list);
    }

    /** Each row's shown texts, joined by a space. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // trim drops the space that text() adds after the last TextView.
            rows.add(text(row(list, i)).trim());
        }
        return rows;
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            // Each TextView's text is followed by one space, so a row reads as its texts joined,
            // as in "Alpha " + loc.
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        // Children are read depth first; a view that is neither a TextView nor a ViewGroup adds
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void click(ListView list, String row) {
        int pos = rows(list).indexOf(row);
        // When the row is missing, the failure message lists every shown row.
        assertTrue(row + " in " + rows(list), pos >= 0);
        list.performItemClick(row(list, pos), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        }
    }
}
