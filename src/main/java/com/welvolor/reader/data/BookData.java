/*
 * Holds the content provider authority, the book URI, the MIME types and the column names shared
 * by code that reads and writes book records.
 */
package com.welvolor.reader.data;

import android.app.SearchManager;
import android.net.Uri;
import android.provider.BaseColumns;

public class BookData {

	/**
	 * Not final, but CONTENT_URI is built from it once, when BookColumns initialises, so changing
	 * AUTHORITY afterwards does not change that URI.
	 */
	public static String AUTHORITY = "com.gobyreader.android.data.BookProvider";

	public static final class BookColumns implements BaseColumns {

		/**
		 * The private constructor stops instances, since the class only carries constants.
		 */
		private BookColumns() {
		}

        public static final String DEFINITION_MIME_TYPE = 
                "vnd.android.cursor.item/vnd.goby.reader";

        public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.goby.reader";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/book");

		/**
		 * These three columns hold per-book chapter data: sizes, the chapter list and line
		 * positions.
		 */
		public static final String BK_CP_SIZE_LIST = "chaptersizelist";
		public static final String BK_CP_LIST = "chapterlist";
		public static final String BK_CP_LINE_LIST = "chapterlinelist";
		
		public static final String BK_LAST_CHAPTER = "lastchapter";
		public static final String BK_LAST_OFFSET = "lastoffset";
		public static final String BK_GROUP = "book_group";
		public static final String BK_BOOK_READ_DATE = "bookreaddate";
		public static final String BK_ENDCODE = "encode";
		public static final String BK_FAVOR = "book_favor";
		/**
		 * The sort-order key maps to a column named replace, so queries must use this constant
		 * rather than guess the name.
		 */
		public static final String BK_SORT_ORDER = "replace";
		public static final String BK_FORMAT = "format";
		/**
		 * The search manager's first suggestion text column.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_BOOK = SearchManager.SUGGEST_COLUMN_TEXT_1;

		/**
		 * The search manager's second suggestion text column.
		 * <P>Type: TEXT</P>
		 */
        public static final String KEY_PATH = SearchManager.SUGGEST_COLUMN_TEXT_2;

	}

}
