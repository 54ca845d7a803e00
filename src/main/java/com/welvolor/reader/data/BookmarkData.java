/*
 * Holds the authority, content URI and column names for bookmarks; BookDatabase uses these names
 * both to create the BookMarker table and to build its projection map, so renaming one changes the
 * stored schema.
 */
package com.welvolor.reader.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class BookmarkData {
    
    public static String AUTHORITY = "com.gobyreader.android.data.BookmarkProvider";
    public static final class MarkerColumns implements BaseColumns {
        
        private MarkerColumns() {
            
        }
        /**
         * Built once when the class loads, so later reassigning AUTHORITY does not change this
         * URI.
         */
        public static final Uri CONTENT_URI =  Uri.parse("content://"+ AUTHORITY + "/bookmark");

        /**
         * Holds the book's rowid, stored as INTEGER in BookMarker.
         */
        public static final String BM_BOOK_ID = "book_id";
        public static final String BM_BOOK = "bm_book";
        public static final String BM_NOTE = "bm_note";
        public static final String BM_CHAPTER = "bm_chapter";
        public static final String BM_OFFSET = "bm_offset";
        public static final String BM_CHAR_STRING = "bm_char_string";
        public static final String BM_MARKER_DATE = "bm_date";
      
    }
}
