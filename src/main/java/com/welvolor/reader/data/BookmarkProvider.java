/*
 * Exposes bookmark rows stored through BookDatabase as a content provider, choosing a path for
 * each call from its URI. The collection URI leads to selection-based query, delete and update
 * calls, and a URI ending in a numeric id targets one row. onCreate must run before any operation,
 * since every one of them uses the database helper it builds. Insert fills in any missing columns
 * with defaults before writing, then notifies observers on the new row's URI. Each operation
 * throws IllegalArgumentException for a URI the matcher does not recognise.
 */
package com.welvolor.reader.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

public class BookmarkProvider extends ContentProvider {

	/**
	 * Instance field holding the runtime class's simple name, used as the Log.d tag by every
	 * method here.
	 */
	String TAG = this.getClass().getSimpleName();
	private BookDatabase bookDB;
	/**
	 * Codes that sURIMatcher returns for the two registered paths; any other URI yields
	 * UriMatcher.NO_MATCH and falls into the default branches.
	 */
	private static final int BOOKMARK = 0;
    private static final int BOOKMARK_ID = 1;

    /**
     * Built once when the class loads and shared by all instances; it reads BookmarkData.AUTHORITY
     * at that moment.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(BookmarkData.AUTHORITY, "bookmark", BOOKMARK);
        // "#" matches only a numeric segment, so "bookmark/12" gives BOOKMARK_ID while
        // "bookmark/abc" matches nothing and is rejected.
        matcher.addURI(BookmarkData.AUTHORITY, "bookmark/#", BOOKMARK_ID);
        return matcher;
    }
	
	@Override
	public boolean onCreate() {
		// Returning true tells the platform the provider loaded; the helper is kept for the
		// provider's lifetime.
		bookDB = new BookDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "Query with uri " + uri);
		Cursor c;
		switch (sURIMatcher.match(uri)) {
        case BOOKMARK:
        	c = search(projection, selection, selectionArgs, sortOrder);
            break;
        // For an id URI the caller's projection, selection, arguments and sort order are not used;
        // getBookmark always asks for the full column list.
        case BOOKMARK_ID:
        	c = getBookmark(uri);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.d(TAG, "insert ::: " + initialValues);
        // Only the collection URI accepts inserts; an id URI such as "bookmark/5" is rejected
        // before anything is written.
        if (sURIMatcher.match(uri) != BOOKMARK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the defaults added below do not change the object the
            // caller passed in.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Make sure default values are present
        if (values.containsKey("bm_book") == false) {
            // Text columns default to "" and book_id, bm_date and bm_offset to 0; for example,
            // values holding only bm_book and bm_offset=40 are stored with book_id 0, an empty
            // chapter, char string and note, and bm_date 0.
            values.put("bm_book", "");
        }
        if (values.containsKey("book_id") == false) {
            values.put("book_id", 0);
        }
        if (values.containsKey("bm_chapter") == false) {
            values.put("bm_chapter", "");
        }
        if (values.containsKey("bm_char_string") == false) {
            values.put("bm_char_string", "");
        }
        if (values.containsKey("bm_date") == false) {
            values.put("bm_date", 0);
        }
        if (values.containsKey("bm_note") == false) {
            values.put("bm_note", "");
        }
        if (values.containsKey("bm_offset") == false) {
            values.put("bm_offset", 0);
        }
        
        long rowID = bookDB.insertBookmark(values);
        // Only a positive row id counts as success; 0 or a negative value skips the return and
        // ends in the SQLException below.
        if (rowID > 0){
            // Builds the new row's URI by appending the id to the base content URI, e.g. rowID 7
            // gives ".../7", and notifies observers of that URI.
            Uri bookmarkUri = ContentUris.withAppendedId(BookmarkData.MarkerColumns.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(bookmarkUri, null);
            return bookmarkUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "Delete with uri " + uri);
        int count;
        switch (sURIMatcher.match(uri)) {
        case BOOKMARK:
            // A delete on the whole collection must carry a selection, so a null selection cannot
            // reach deleteBookmark and remove every row.
            if (selection == null) {
            	throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
            }
            count = bookDB.deleteBookmark(selection, selectionArgs);
            break;
        case BOOKMARK_ID:
        	// The matcher has already ensured this last segment is numeric; it is passed together
        	// with the caller's selection to the id-taking overload.
        	String id = uri.getLastPathSegment();
            count = bookDB.deleteBookmark(id, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return count;
	}
	

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "update with uri " + uri);
        int count;
        switch (sURIMatcher.match(uri)) {
        case BOOKMARK:
            // Same rule as delete: a collection-wide update needs a selection.
            if (selection == null) {
            	throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
            }
            count = bookDB.updateBookmark(values, selection, selectionArgs);
            break;
        case BOOKMARK_ID:
        	String id = uri.getLastPathSegment();
            count = bookDB.updateBookmark(id, values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return count;
	}

	private Cursor search(String[] projection, String query, String[] selectionArgs, String sortOrder){
		Cursor c = null;
        // A null projection is replaced by the full column list from getAllColumns before the
        // query is built.
        if (projection == null){
        	projection = getAllColumns();
        }
		Log.d(TAG, "Search bookmark with query " + query);
		if (projection == null && query == null && selectionArgs == null && sortOrder == null){
		    c = bookDB.getAllBookmark(projection);
		} else {
		    // Passes the caller's selection, arguments and sort order through unchanged with the
		    // resolved projection.
		    c = bookDB.bookmarkquery(query, selectionArgs, projection, sortOrder);
		}
        return c;
	}
	
	private Cursor getBookmark(Uri uri){
		// The id comes from the URI path only; no caller projection reaches this method, so all
		// columns are always returned.
		String id = uri.getLastPathSegment();
		String[] projection = getAllColumns();
		return bookDB.getBookmark(id, projection);
	}
	
	@Override
	public String getType(Uri uri) {
		return "";
	}
	
	private String[] getAllColumns(){
		// Every call builds a fresh array, so callers may modify it; these names must match the
		// bookmark table's columns and the defaults that insert fills.
		String[] columns = new String[]{
				"_id",
				"bm_book",
				"book_id",
				"bm_chapter",
				"bm_char_string",
				"bm_date",
				"bm_note",
				"bm_offset"
		};
		return columns;
	}
}
