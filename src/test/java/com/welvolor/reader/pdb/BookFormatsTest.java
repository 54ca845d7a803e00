/*
 * Tests that build AbstractBookInfo from files written into a JUnit temporary folder: plain text,
 * EPUB zips, Big5 PDB and UTF-16LE uPDB, an unknown extension, and charset guessing. Each reading
 * test calls newBookInfo, then setFile, then setChapter before getCurChapterText, and checks
 * bookName and chaptersList. The pdb helper lays out the Palm database byte by byte, so the Big5
 * and UTF-16LE variants share assertPdb. The text test also goes through MainActivity's shelf to
 * check that tapping a book starts the reader with its row id.
 */
package com.welvolor.reader.pdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.gobyreader.android.R;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.util.FormatNotSupportException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void txtBookIsIndexedFromTheShelfAndReadByChapter() throws Exception {
        File file = tmp.newFile("三國.txt");
        Files.write(file.toPath(), "序言文字\n第一章 桃園\n甲的內容\n第二章 赤壁\n乙的內容\n".getBytes("UTF-8"));
        ContentValues row = new ContentValues();
        row.put("suggest_text_1", "三國");
        row.put("suggest_text_2", file.getAbsolutePath());
        row.put("book_group", "小說");
        // The encode column names the file's charset for the shelf's indexing and reading.
        row.put("encode", "UTF-8");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(BookData.BookColumns.CONTENT_URI, row));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // shelf, then the book (row 0 of a shelf is the "..." back entry); the indexing task runs at once
        Fragment shelf = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        ListView list = (ListView) shelf.getView().findViewById(R.id.listView);
        // Makes the indexing task run inside the click, so the reader intent exists after one
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(id, reader.getIntExtra("_sel_book_result", -1));

        AbstractBookInfo book = AbstractBookInfo.newBookInfo(file, id);
        book.setEncode("UTF-8");
        book.setFile(file, false, activity);
        assertEquals("三國", book.bookName);
        assertEquals(Arrays.asList("序", "第一章 桃園", "第二章 赤壁"), book.chaptersList);
        book.setChapter(1);
        assertEquals("第一章 桃園\n甲的內容\n", book.getCurChapterText().toString());
        book.setChapter(2);
        assertEquals("第二章 赤壁\n乙的內容\n", book.getCurChapterText().toString());
    }

    /**
     * Title comes from dc:title and chapter names from the toc.ncx nav labels; chapter 0 must hold
     * only ch1's text and chapter 1 only ch2's.
     */
    @Test
    public void epubGivesTitleChaptersAndTheirText() throws Exception {
        File file = tmp.newFile("book.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        entry(zip, "mimetype", "application/epub+zip");
        entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                + " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                + " version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>紅樓夢</dc:title>"
                + "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
                + " version=\"2005-1\"><docTitle><text>紅樓夢</text></docTitle><navMap>"
                + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一回</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>第二回</text></navLabel><content src=\"ch2.xhtml\"/></navPoint>"
                + "</navMap></ncx>");
        entry(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>甄士隱夢幻</p></body></html>");
        entry(zip, "OEBPS/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>賈夫人仙逝</p></body></html>");
        zip.close();

        AbstractBookInfo book = AbstractBookInfo.newBookInfo(file, 1);
        book.setEncode("UTF-8");
        book.setFile(file, false, null);
        assertEquals("紅樓夢", book.bookName);
        assertEquals(Arrays.asList("第一回", "第二回"), book.chaptersList);
        book.setChapter(0);
        String first = book.getCurChapterText().toString();
        book.setChapter(1);
        String second = book.getCurChapterText().toString();
        assertTrue(first, first.contains("甄士隱夢幻") && !first.contains("賈夫人"));
        assertTrue(second, second.contains("賈夫人仙逝") && !second.contains("甄士隱"));
    }

    /**
     * No container.xml or mimetype, the zip entries out of order and an empty dc:title: the title
     * must fall back to the file name without its extension, and chapter 0 must follow the spine,
     * not the zip order.
     */
    @Test
    public void epubWithAnEmptyTitleStillReadsItsSpineInOrder() throws Exception {
        File file = tmp.newFile("無題.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        entry(zip, "OEBPS/ch2.xhtml", "<html><body>賈夫人仙逝</body></html>");
        entry(zip, "OEBPS/content.opf", "<package><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title/>"
                + "</metadata><manifest><item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"c2\" href=\"ch2.xhtml\"/>"
                + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        entry(zip, "OEBPS/ch1.xhtml", "<html><body>甄士隱夢幻</body></html>");
        zip.close();

        AbstractBookInfo book = AbstractBookInfo.newBookInfo(file, 1);
        book.setFile(file, false, null);
        assertEquals("無題", book.bookName);
        book.setChapter(0);
        String first = book.getCurChapterText().toString();
        assertTrue(first, first.contains("甄士隱夢幻"));
    }

    /**
     * The Java text holds literal backslash-v pairs; from "\v隱一\v甲\v隱二\v乙" the two hidden spans
     * must go, leaving "甲乙".
     */
    @Test
    public void epubTextDropsEveryMarkedSpanFromItsStart() throws Exception {
        File file = tmp.newFile("marks.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        entry(zip, "ch1.xhtml", "<html><body>\\v隱一\\v甲\\v隱二\\v乙</body></html>");
        zip.close();

        AbstractBookInfo book = AbstractBookInfo.newBookInfo(file, 1);
        book.setFile(file, false, null);
        book.setChapter(0);
        assertEquals("甲乙", book.getCurChapterText().toString().trim());
    }

    @Test
    public void big5PdbGivesTitleChaptersAndTheirText() throws Exception {
        // Creator MTIT with Big5 bytes; the info string holds the chapter titles separated by ESC.
        File file = pdb("西遊記.pdb", "MTIT", "Big5", "\u001B\u001B\u001B2\u001B第一回\u001B第二回", "石猴出世", "拜師學藝");
        assertPdb(file, "西遊記", "石猴出世", "拜師學藝");
    }

    @Test
    public void utf16UpdbGivesTitleChaptersAndTheirText() throws Exception {
        // uPDB chapter titles may also be separated by CR LF
        File file = pdb("西遊記.updb", "MTIU", "UTF-16LE", "\u001B\u001B\u001B2\u001B第一回\r\n第二回", "石猴出世", "拜師學藝");
        assertPdb(file, "西遊記", "石猴出世", "拜師學藝");
    }

    @Test(expected = FormatNotSupportException.class)
    public void unknownExtensionIsRefused() throws Exception {
        AbstractBookInfo.newBookInfo(tmp.newFile("book.doc"), 1);
    }

    /**
     * Twenty lines give the guesser plenty of bytes; comparing Charset objects lets alias
     * spellings of either name pass.
     */
    @Test
    public void guessCharsetTellsBig5FromUtf8() throws Exception {
        String text = "";
        for (int i = 0; i < 20; i++) {
            text += "話說天下大勢，分久必合，合久必分。周末七國分爭，并入於秦。及秦滅之後，楚、漢分爭，又并入於漢。\n";
        }
        File big5 = tmp.newFile("big5.txt");
        File utf8 = tmp.newFile("utf8.txt");
        Files.write(big5.toPath(), text.getBytes("Big5"));
        Files.write(utf8.toPath(), text.getBytes("UTF-8"));
        assertEquals(Charset.forName("Big5"), Charset.forName(ConvertUtil.guessCharset(big5.getPath())));
        assertEquals(Charset.forName("UTF-8"), Charset.forName(ConvertUtil.guessCharset(utf8.getPath())));
    }

    private void assertPdb(File file, String title, String text1, String text2) throws Exception {
        AbstractBookInfo book = AbstractBookInfo.newBookInfo(file, 1);
        // The empty encoding leaves the charset to be worked out from the file itself, for both
        // the Big5 and the UTF-16LE book.
        book.setEncode("");
        book.setFile(file, false, null);
        assertEquals(title, book.bookName);
        assertEquals(Arrays.asList("第一回", "第二回"), book.chaptersList);
        // Here chapters 1 and 2 give the first and second texts, while the EPUB tests read 0 and
        // 1.
        book.setChapter(1);
        String first = book.getCurChapterText().toString();
        book.setChapter(2);
        String second = book.getCurChapterText().toString();
        // Each chapter must start with its own text and must not spill into the other record.
        assertTrue(first, first.startsWith(text1) && !first.contains(text2));
        assertTrue(second, second.startsWith(text2) && !second.contains(text1));
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** A Haodoo Palm database: 78-byte header, record list, record 0 (8 spaces, title, info), chapter records. */
    private File pdb(String name, String creator, String charset, String info, String... chapters) throws Exception {
        // Record 0 is the info record, followed by one record per chapter.
        byte[][] records = new byte[chapters.length + 1][];
        ByteArrayOutputStream rec0 = new ByteArrayOutputStream();
        rec0.write("        ".getBytes("US-ASCII"));
        // Title is the file name before its first dot, in the book's charset like the info after
        // it.
        rec0.write((name.substring(0, name.indexOf('.')) + info).getBytes(charset));
        records[0] = rec0.toByteArray();
        for (int i = 0; i < chapters.length; i++) {
            // Each chapter gets an ESC and a second line, so the text checks use startsWith rather
            // than equals.
            records[i + 1] = (chapters[i] + "\u001B第二行").getBytes(charset);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[78];
        System.arraycopy(("BOOK" + creator).getBytes("US-ASCII"), 0, header, 60, 8);
        // Only the low byte is written, so counts up to 255 fit; byte 76 stays 0, which makes the
        // big-endian count at 76 equal the record count.
        header[77] = (byte) records.length;
        out.write(header);
        // Entries are 8 bytes each; with two chapters there are three records, so record 0 starts
        // at 78 + 24 = 102.
        int offset = 78 + 8 * records.length;
        for (byte[] r : records) {
            // Big-endian 4-byte offset followed by four zero bytes.
            out.write(new byte[] {(byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, 0, 0, 0, 0});
            offset += r.length;
        }
        for (byte[] r : records) {
            out.write(r);
        }
        File file = tmp.newFile(name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}
