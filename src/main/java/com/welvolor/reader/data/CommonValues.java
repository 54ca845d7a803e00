/*
 * Gathers constants shared across the app: preference keys, activity request codes, intent extra
 * names for returned results, scan option keys, a broadcast action, selector markers and the
 * default ebook directory. Most fields are static final, but the first few are plain statics that
 * any code in the process can change and that every reader then sees.
 */
package com.welvolor.reader.data;

import android.os.Environment;

import java.io.File;

public class CommonValues {
	/**
	 * Not final, so its value can be switched at runtime for the whole process; it starts as true.
	 */
	public static boolean isFreeVersion = true;
	public static String DONATE_LINK = "market://details?id=com.gobyreader.android.prokey";
	public static String SVOX_LINK = "market://details?id=com.svox.classic";
	/**
	 * minRange and maxRange are mutable statics starting at 1 and 30; any code that changes them
	 * affects every other reader.
	 */
	public static int minRange = 1;
	public static int maxRange = 30;
	public static final String CUR_VERION_STR = "1.9";
	public static final int curVersion = 10;
	/**
	 * preference keys
	 */
    public static final String PREF_GOBY_SETTING = "_pref_goby_setting";
    /**
     * Saved settings are looked up by these exact strings, so changing a key's text, including the
     * "boarder" spelling below, would leave previously stored values unreachable.
     */
    public static final String PREF_NEW_INSTALL = "_pref_new_install";
    public static final String PREF_CUR_VERSION = "_pref_cur_version";
    public static final String PREF_VIEW_SETTING = "_pref_view_setting";
    public static final String PREF_UNLOCK = "_pref_unlock";
    public static final String PREF_BACKGROUND_COLOR = "_pref_background_color";
    public static final String PREF_FONT_COLOR = "_pref_font_color";
    public static final String PREF_BORDER_WIDTH = "_pref_boarder_width";
    public static final String PREF_FOOTER_FONT_COLOR = "_pref_footer_font_color";
    public static final String PREF_BRIGHTNESS = "_pref_brightness";
    
    public static final String PREF_FONT_SIZE = "_pref_font_size";
    public static final String PREF_READER_NOTE = "_pref_reader_note";
    public static final String PREF_H_MARGIN = "_pref_h_margin";
    public static final String PREF_V_MARGIN = "_pref_v_margin";
    
    public static final String RATE_LINK = "market://details?id=com.gobyreader.android";
    
	/**
	 * activity request code
	 */
	public static final int SHELF_REQUEST_CODE = 9001;
	/**
	 * The request codes run from 9001 to 9008 with no repeats, so a result handler can tell which
	 * started activity returned by its code alone.
	 */
	public static final int CHAPTER_REQUEST_CODE = 9002;
	public static final int BOOK_REQUEST_CODE = 9003;
	public static final int BOOKMARK_REQUEST_CODE = 9004;
	public static final int FOLDER_REQUEST_CODE = 9005;
	public static final int BOOKSEARCH_REQUEST_CODE = 9006;
	public static final int COLOR_BG_REQUEST_CODE = 9007;
	public static final int COLOR_TXT_REQUEST_CODE = 9008;
	/**
	 * intent name for result
	 */
	public static final String SEL_FOLDER_RESULT = "_sel_folder_result";
	/**
	 * Extra names used to read results from returned intents; the sender and the receiver must use
	 * the same constant.
	 */
	public static final String SEL_SHELF_RESULT = "_sel_shelf_result";
	public static final String SEL_CHAPTER_RESULT = "_sel_chapter_result";
	public static final String SEL_BOOK_RESULT = "_sel_book_result";
	public static final String SEL_BOOK_ID = "_sel_book_id";
	public static final String SEL_BOOKMARK_RESULT = "_sel_bookmark_result";
	public static final String SEL_BOOKSEARCH_CHAPTER_RESULT = "_sel_booksearch_chapter_result";
	public static final String SEL_BOOKSEARCH_POS_RESULT = "_sel_booksearch_pos_result";
	public static final String SEL_SEARCH_KEY = "_sel_search_key";
	public static final String SEL_SHELF = "_sel_shelf";
	public static final String SEL_PICK_COLOR = "_sel_pick_bg_color";
	public static final String SEL_HAODOO_LINK = "_sel_haodoo_link";
	/**
	 * scan suboptions
	 */
    public static final String SCAN_TXT = "_scan_txt";
    /**
     * Keys for the scan sub-options, each a distinct string so they can sit side by side in one
     * bundle or preference set.
     */
    public static final String SCAN_PDB = "_scan_pdb";
    public static final String SCAN_EPUB = "_scan_epub";
    public static final String SCAN_LOC = "_scan_loc";
    public static final String SCAN_IMPORTED = "_scan_imported";
    
	/**
	 * Action string for the book-updated broadcast; senders and receivers must both use this
	 * constant.
	 */
	public static final String BOOK_UPD = "com.gobyreader.android.BOOK_UPDATED";
    /**
     * Marker values wrapped in "__##" and "##__" so that they are unlike ordinary folder or shelf
     * names.
     */
    public static final String SETTING_SEL = "__##SETTING##__";
    public static final String FAVOR_SEL = "__##FAVOR##__";
    public static final String RECENT_SEL = "__##RECENT##__";
	/**
	 * Static fields initialise in textual order, so SD_ROOT is set before DEFAULT_PATH reads it;
	 * both are fixed once the class loads.
	 */
	public static final File SD_ROOT = Environment.getExternalStorageDirectory();
	public static final String DEFAULT_EBOOK = "ebooks";
	/**
	 * The path ends with a separator, e.g. a root of "/sdcard" gives "/sdcard/ebooks/", so callers
	 * can append a file name directly.
	 */
	public static final String DEFAULT_PATH = SD_ROOT.getAbsolutePath() + File.separator + DEFAULT_EBOOK + File.separator;
}
