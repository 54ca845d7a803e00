package com.welvolor.reader.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Wraps one SQLite file holding three tables: books, bookmarks and websites. Every read goes
 * through a projection map, so callers may request only column names that are keys of the matching
 * map.
 */
public class BookDatabase {
	
	private static final String TAG = "bookDatabase";
    private static final String DATABASE_NAME = "gobyreader.Book";
    public static final String FTS_BOOK_VIRTUAL_TABLE = "FTSBook";
    public static final String BOOK_MARKER_TABLE = "BookMarker";
    public static final String WEBSITE_TABLE = "website";
    private static final int DATABASE_VERSION = 1;

    /**
     * This flag is static, so every instance in the process shares it. It becomes true only inside
     * onCreate and returns to false only through setIsNewlyCreateDB.
     */
    private static boolean isDBNewlyCreate = false;
    private final BookOpenHelper mDatabaseOpenHelper;
    /**
     * Built at class load. The book map turns _id and the two suggestion ids into aliases of
     * rowid, because the book table declares no id column of its own.
     */
    private static final HashMap<String,String> mBookColumnMap = buildBookColumnMap();
    private static final HashMap<String,String> mBookmarkColumnMap = buildMarkerColumnMap();
    private static final HashMap<String,String> mWebsiteColumnMap = buildWebsiteColumnMap();

    
    public BookDatabase(Context context) {
        mDatabaseOpenHelper = new BookOpenHelper(context);
    }
    
    /**
     * onCreate runs on the first getReadableDatabase or getWritableDatabase call when the file
     * does not exist yet, not when this helper is constructed.
     */
    private static class BookOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        /**
         * No primary key is declared, so rows in this table are addressed only by the implicit
         * rowid throughout this class. The first two columns carry no declared type.
         */
        private static final String FTS_BOOK_TABLE_CREATE =
                    "CREATE VIRTUAL TABLE " + FTS_BOOK_VIRTUAL_TABLE + 
                    " USING fts3 (suggest_text_1" +
                    ", suggest_text_2" +
                    ", book_group TEXT" +
                    ", book_favor INTEGER" +
                    " ,lastchapter INTEGER" +
                    " ,lastoffset INTEGER" +
                    " ,encode TEXT" +
                    " ,replace INTEGER" +
                    " ,bookreaddate INTEGER" +
                    " ,chapterlist TEXT" +
                    " ,chapterlinelist TEXT" +
                    " ,chaptersizelist TEXT" +
                    " ,format INTEGER" +
                    ");";
        
        /**
         * _id is INTEGER PRIMARY KEY and so aliases rowid. A filter on "rowid" and a filter on _id
         * reach the same bookmark.
         */
        private static final String FTS_BOOKMARK_TABLE_CREATE =
                    "CREATE TABLE " + BOOK_MARKER_TABLE + " ("+ BookmarkData.MarkerColumns._ID + " INTEGER PRIMARY KEY" +
                    ","+BookmarkData.MarkerColumns.BM_BOOK_ID +" INTEGER " + 
                    ", " + BookmarkData.MarkerColumns.BM_BOOK +" TEXT " + 
                    ", " + BookmarkData.MarkerColumns.BM_CHAPTER +" TEXT" + 
                    ", " + BookmarkData.MarkerColumns.BM_CHAR_STRING +" TEXT"  + 
                    ", " + BookmarkData.MarkerColumns.BM_MARKER_DATE +" INTEGER" +
                    ", " + BookmarkData.MarkerColumns.BM_NOTE +" TEXT" +
                    ", " + BookmarkData.MarkerColumns.BM_OFFSET +" INTEGER" +
                    ");";
        /**
         * As with bookmarks, _id aliases rowid, which getWebsite filters on.
         */
        private static final String FTS_WEBSITE_TABLE_CREATE =
                "CREATE TABLE " + WEBSITE_TABLE + " (_id INTEGER PRIMARY KEY" +
                ",webname TEXT " + 
                ", weburl TEXT" + 
                ");";
  
        BookOpenHelper(Context context) {
            // Raising DATABASE_VERSION makes the framework call onUpgrade for files created under
            // the old number instead of onCreate.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Create database.....");
            mDatabase = db;
            mDatabase.execSQL(FTS_BOOK_TABLE_CREATE);
            mDatabase.execSQL(FTS_BOOKMARK_TABLE_CREATE);
            mDatabase.execSQL(FTS_WEBSITE_TABLE_CREATE);
            // This is set only after all three tables exist. An exception from any execSQL above
            // leaves it false.
            isDBNewlyCreate = true;
            Log.d(TAG, "Create database end.....");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }
    /**
     * Keys are the names callers may request, and values are the SQL that is emitted. When columns
     * is null, SQLiteQueryBuilder selects every value in the map, including the three rowid
     * aliases.
     */
    private static HashMap<String,String> buildBookColumnMap() {
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("suggest_text_1", "suggest_text_1");
        map.put("suggest_text_2", "suggest_text_2");
        map.put("book_group", "book_group");
        map.put("book_favor", "book_favor");
        map.put("lastchapter", "lastchapter");
        map.put("lastoffset", "lastoffset");
        map.put("encode", "encode");
        map.put("replace", "replace");
        map.put("bookreaddate", "bookreaddate");
        map.put("format",  "format");
        map.put("chapterlist",  "chapterlist");
        map.put("chapterlinelist",  "chapterlinelist");
        map.put("chaptersizelist",  "chaptersizelist");
        // For example, requesting "_id" emits "rowid AS _id".
        map.put("_id", "rowid AS " + "_id");
        map.put("suggest_intent_data_id", "rowid AS " +
                "suggest_intent_data_id");
        map.put("suggest_shortcut_id", "rowid AS " +
                "suggest_shortcut_id");
        return map;
    }
    private static HashMap<String,String> buildMarkerColumnMap() {
        HashMap<String,String> map = new HashMap<String, String>();
        map.put(BookmarkData.MarkerColumns._ID, BookmarkData.MarkerColumns._ID);
        map.put(BookmarkData.MarkerColumns.BM_BOOK_ID, BookmarkData.MarkerColumns.BM_BOOK_ID);
        map.put(BookmarkData.MarkerColumns.BM_BOOK, BookmarkData.MarkerColumns.BM_BOOK);
        map.put(BookmarkData.MarkerColumns.BM_NOTE, BookmarkData.MarkerColumns.BM_NOTE);
        map.put(BookmarkData.MarkerColumns.BM_CHAPTER, BookmarkData.MarkerColumns.BM_CHAPTER);
        map.put(BookmarkData.MarkerColumns.BM_CHAR_STRING, BookmarkData.MarkerColumns.BM_CHAR_STRING);
        map.put(BookmarkData.MarkerColumns.BM_OFFSET, BookmarkData.MarkerColumns.BM_OFFSET);
        map.put(BookmarkData.MarkerColumns.BM_MARKER_DATE, BookmarkData.MarkerColumns.BM_MARKER_DATE);
        return map;
    }
    private static HashMap<String,String> buildWebsiteColumnMap() {
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("_id", "_id");
        map.put("webname", "webname");
        map.put("weburl", "weburl");

        return map;
    }
    /**
     * rowId is bound as an argument, not spliced into the SQL. This returns null when no row
     * matches.
     */
    public Cursor getBook(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};
        return bookquery(selection, selectionArgs, columns, null);
        /* This builds a query that looks like:
         * SELECT <columns> FROM <table> WHERE rowid = <rowId>
         */
    }

    /**
     * Returns a Cursor over all books that match the given query
     *
     * @param query The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all books that match, or null if none found.
     */
    public Cursor getBookMatches(String query, String[] columns) {
        // The caller's text gets a trailing "*". For example, "war" is bound as "war*".
        String selection = FTS_BOOK_VIRTUAL_TABLE + " MATCH ? ";
        String[] selectionArgs = new String[] {query+"*"};
        String sortorder = "suggest_text_1";
        
        return bookquery(selection, selectionArgs, columns, sortorder);
        /* This builds a query that looks like:
         * SELECT <columns> FROM <table> WHERE <table> MATCH 'query*'
         *
         * - "rowid" is the unique id for all rows but we need this value for the "_id" column in
         *    order for the Adapters to work, so the columns need to make "_id" an alias for "rowid"
         * - "rowid" also needs to be used by the SUGGEST_COLUMN_INTENT_DATA alias in order
         *   for suggestions to carry the proper intent data.
         *   These aliases are defined in the book column map.
         */
    }

    public Cursor getAllBook(String[] columns) {
        // Books are ordered by book_group descending. No second sort key is given, so the order
        // within a group is not fixed.
        String sortorder = "book_group" + " DESC";
        
        return bookquery(null, null, columns, sortorder);
    }
    /**
     * Performs a database query.
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to return
     * @return A Cursor over all rows matching the query, or null if none found
     */
    public Cursor bookquery(String selection, String[] selectionArgs, String[] columns, String sortOrder) {
        // This returns null when nothing matches. A non-null result is already on its first row,
        // and the caller owns it and must close it.
        Cursor cursor = null;
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_BOOK_VIRTUAL_TABLE);
        // With a projection map set, requesting a name that is not a key throws
        // IllegalArgumentException.
        builder.setProjectionMap(mBookColumnMap);

        Cursor raw = builder.query(
                mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, sortOrder);

        if (raw != null) {
            // An empty cursor is closed here and null is returned, so callers test for null rather
            // than getCount() == 0.
            if(! raw.moveToFirst())
                raw.close();
            else
                cursor = raw;
        }
 
        return cursor;
    }
    
    /**
     * Returns the table's largest rowid after the insert, not the value db.insert gave back, unless
     * that value is -1: a failed insert returns -1. Both values are logged.
     */
    public long insertBook(ContentValues initialValues) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long row_id = db.insert(FTS_BOOK_VIRTUAL_TABLE, null, initialValues);

        // Get the last inserted id
        SQLiteStatement idStatement = db.compileStatement("select ifnull(max(rowid), 0) as rowid from " + FTS_BOOK_VIRTUAL_TABLE);
        // ifnull turns the NULL that max() yields on an empty table into 0.
        long max_row_id = idStatement.simpleQueryForLong();
        idStatement.close();
        Log.d(TAG, "Statement returned " + max_row_id);
        
        Log.d(TAG, "real insert row id : "+ row_id);

        return row_id == -1 ? row_id : max_row_id;

    }
    
    public int deleteBook(String bookID, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_deleted = 0;

        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the id
        // match. For example, "a=1 OR b=2" becomes "rowid = ? AND (a=1 OR b=2)".
        String where = "rowid = ?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        // The id goes first in the argument array because its "?" comes first in the clause.
        rows_deleted = db.delete(FTS_BOOK_VIRTUAL_TABLE, where, prependArg(bookID, selectionArgs));

        return rows_deleted;

    }

    public int deleteBook(String selection, String[] selectionArgs) {
        int rows_deleted = 0;
        Log.d(TAG, "Delete book");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // A null selection here removes every book. The provider rejects a null selection before
        // calling this.
        rows_deleted = db.delete(FTS_BOOK_VIRTUAL_TABLE, selection, selectionArgs);

        return rows_deleted;

    }
    
    public int updateBook(String bookID, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_updates = 0;
        
        String where = "rowid = ?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        rows_updates = db.update(FTS_BOOK_VIRTUAL_TABLE, values, where, prependArg(bookID, selectionArgs));

        return rows_updates;

    }
    
    public int updateBook(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_updates = 0;

        // A null selection here updates every book.
        rows_updates = db.update(FTS_BOOK_VIRTUAL_TABLE, values, selection, selectionArgs);

        return rows_updates;

    }
    
    /*******************************for bookmark**************************************/
    public Cursor getBookmark(String rowId, String[] columns) {
        // In this table rowid equals _id, so this matches the bookmark's _id.
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};
        return bookmarkquery(selection, selectionArgs, columns, null);
        /* This builds a query that looks like:
         * SELECT <columns> FROM <table> WHERE rowid = <rowId>
         */
    }

    public Cursor getAllBookmark(String[] columns) {
        String sortorder = BookmarkData.MarkerColumns.BM_BOOK + " DESC";
        
        return bookmarkquery(null, null, columns, sortorder);
    }
    /**
     * Performs a database query.
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to return
     * @return A Cursor over all rows matching the query, or null if none found
     */
    public Cursor bookmarkquery(String selection, String[] selectionArgs, String[] columns, String sortOrder) {
        // This follows the same contract as bookquery: null when empty, otherwise a cursor on its
        // first row that the caller must close.
        Cursor cursor = null;
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(BOOK_MARKER_TABLE);
        builder.setProjectionMap(mBookmarkColumnMap);

        Cursor raw = builder.query(
                mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, sortOrder);

        if (raw != null) {
            if(! raw.moveToFirst())
                raw.close();
            else 
                cursor = raw;
        }
 
        return cursor;
    }
    
    public long insertBookmark(ContentValues initialValues) {
        long row_id = 0;

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        row_id = db.insert(BOOK_MARKER_TABLE, null, initialValues);
        
        Log.d(TAG, "After insert " + row_id);
        // Get the last inserted id
        SQLiteStatement idStatement = db.compileStatement("select ifnull(max(rowid), 0) as rowid from " + BOOK_MARKER_TABLE);
        // As in insertBook, the result is the table's largest rowid, or 0 when the table is empty.
        long max_row_id = idStatement.simpleQueryForLong();
        idStatement.close();
        Log.d(TAG, "Statement returned " + max_row_id);
  
        Log.d(TAG, "real insert row id : "+ row_id);

        return row_id == -1 ? row_id : max_row_id;

    }
    
    public int deleteBookmark(String bookmarkID, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_deleted = 0;

        // This uses the same parenthesised form as deleteBook, keyed on _id.
        String where = BookmarkData.MarkerColumns._ID + "=?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        rows_deleted = db.delete(BOOK_MARKER_TABLE, where, prependArg(bookmarkID, selectionArgs));

        return rows_deleted;

    }

    public int deleteBookmark(String selection, String[] selectionArgs) {
        int rows_deleted = 0;
        Log.d(TAG, "Delete bookmark");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        rows_deleted = db.delete(BOOK_MARKER_TABLE, selection, selectionArgs);
        Log.d(TAG, "Delee bookmark end " + rows_deleted);
        return rows_deleted;

    }
    
    /**
     * bookID here is matched against the bookmark's own _id, not its book_id column.
     */
    public int updateBookmark(String bookID, ContentValues values, String selection, String[] selectionArgs) {
        int rows_updates = 0;
        
        Log.d(TAG, "Update bookmark");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        
        String where = BookmarkData.MarkerColumns._ID + "=?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        rows_updates = db.update(BOOK_MARKER_TABLE, values, where, prependArg(bookID, selectionArgs));

        Log.d(TAG, "Update bookmark end " + rows_updates);
        return rows_updates;

    }
    
    public int updateBookmark(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_updates = 0;

        Log.d(TAG, "Update bookmark without id");
        rows_updates = db.update(BOOK_MARKER_TABLE, values, selection, selectionArgs);

        return rows_updates;

    }
    
    /**************************************for website*************************/
    public Cursor getWebsite(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};
        return websitequery(selection, selectionArgs, columns, null);
        /* This builds a query that looks like:
         * SELECT <columns> FROM <table> WHERE rowid = <rowId>
         */
    }

    public Cursor getAllWebsite(String[] columns) {
        String sortorder = "webname" + " DESC";
        
        return websitequery(null, null, columns, sortorder);
    }
    /**
     * Performs a database query.
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to return
     * @return A Cursor over all rows matching the query, or null if none found
     */
    public Cursor websitequery(String selection, String[] selectionArgs, String[] columns, String sortOrder) {
        // This follows the same contract as bookquery.
        Cursor cursor = null;
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(WEBSITE_TABLE);
        builder.setProjectionMap(mWebsiteColumnMap);

        Cursor raw = builder.query(
                mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, sortOrder);

        if (raw != null) {
            if(! raw.moveToFirst())
                raw.close();
            else
                cursor = raw;
        }
 
        return cursor;
    }
    
    public long insertWebsite(ContentValues initialValues) {
        long row_id = 0;

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        row_id = db.insert(WEBSITE_TABLE, null, initialValues);
        
        Log.d(TAG, "After insert " + row_id);
        // Get the last inserted id
        SQLiteStatement idStatement = db.compileStatement("select ifnull(max(rowid), 0) as rowid from " + WEBSITE_TABLE);
        // As in insertBook, the result is the table's largest rowid, or 0 when the table is empty.
        long max_row_id = idStatement.simpleQueryForLong();
        idStatement.close();
        Log.d(TAG, "Statement returned " + max_row_id);
  
        Log.d(TAG, "real insert row id : "+ row_id);

        return row_id == -1 ? row_id : max_row_id;

    }
    
    public int deleteWebsite(String websiteID, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_deleted = 0;

        // _id aliases rowid here, so this is the same row getWebsite reads.
        String where = "_id" + "=?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        rows_deleted = db.delete(WEBSITE_TABLE, where, prependArg(websiteID, selectionArgs));

        return rows_deleted;

    }

    public int deleteWebsite(String selection, String[] selectionArgs) {
        int rows_deleted = 0;
        Log.d(TAG, "Delete Website");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        rows_deleted = db.delete(WEBSITE_TABLE, selection, selectionArgs);
        Log.d(TAG, "Delee Website end " + rows_deleted);
        return rows_deleted;

    }
    
    public int updateWebsite(String websiteID, ContentValues values, String selection, String[] selectionArgs) {
        int rows_updates = 0;
        
        Log.d(TAG, "Update Website");
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        
        String where = "_id" + "=?" +
                (!TextUtils.isEmpty(selection) ?
                        " AND (" + selection + ')' : "");
        rows_updates = db.update(WEBSITE_TABLE, values, where, prependArg(websiteID, selectionArgs));

        Log.d(TAG, "Update Website end " + rows_updates);
        return rows_updates;

    }
    
    public int updateWebsite(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        int rows_updates = 0;

        Log.d(TAG, "Update Website without id");
        rows_updates = db.update(WEBSITE_TABLE, values, selection, selectionArgs);

        return rows_updates;

    }
    
    /**
     * For example, prependArg("7", {"x", "y"}) gives {"7", "x", "y"}, and null args give {"7"}.
     * The id must come first to bind the leading "?".
     */
    private static String[] prependArg(String first, String[] args) {
        if (args == null)
            return new String[] {first};
        String[] all = new String[args.length + 1];
        all[0] = first;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }
    
    /**
     * Opening the writable database runs onCreate when the file is new, and that is what sets the
     * newly-created flag.
     */
    public SQLiteDatabase getBookDB() {
        SQLiteDatabase db = null;

        db = mDatabaseOpenHelper.getWritableDatabase();
        
        return db;
    }

    /**
     * This stays false until some call has opened the database, because constructing the helper
     * does not create the file.
     */
    public boolean isNewlyCreateDB() {
        return isDBNewlyCreate;
    }
    
    public void setIsNewlyCreateDB(boolean val) {
        isDBNewlyCreate = val;
    }
}
