/*
 * Exposes website rows stored through BookDatabase as a content provider, choosing a path for each
 * call from its URI. The collection URI leads to selection-based query, delete and update calls,
 * and a URI ending in a numeric id targets one row. onCreate must run before any operation, since
 * every one of them uses the database helper it builds. Insert fills in a missing URL column
 * before writing, then notifies observers on the new row's URI. Each operation throws
 * IllegalArgumentException for an unrecognised URI.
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

public class WebsiteProvider extends ContentProvider {

	/**
	 * Instance field holding the runtime class's simple name, used as the Log.d tag by every
	 * method here.
	 */
	String TAG = this.getClass().getSimpleName();
	private BookDatabase bookDB;
	private static final int WEBSITE = 0;
    private static final int WEBSITE_ID = 1;

    /**
     * Built once when the class loads and shared by all instances; it captures
     * WebsiteData.AUTHORITY as it is at that moment.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(WebsiteData.AUTHORITY, "website", WEBSITE);
        // "#" matches only a numeric segment, so "website/3" gives WEBSITE_ID while "website/x"
        // matches nothing and is rejected.
        matcher.addURI(WebsiteData.AUTHORITY, "website/#", WEBSITE_ID);
        return matcher;
    }
	
	@Override
	public boolean onCreate() {
		bookDB = new BookDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "Query with uri " + uri);
		Cursor c;
		switch (sURIMatcher.match(uri)) {
        case WEBSITE:
        	c = search(projection, selection, selectionArgs, sortOrder);
            break;
        // For an id URI the caller's projection, selection and sort order are not used; getWebsite
        // always asks for all three columns.
        case WEBSITE_ID:
        	c = getWebsite(uri);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.d(TAG, "insert ::: " + initialValues);
        // Only the collection URI accepts inserts; an id URI is rejected before anything is
        // written.
        if (sURIMatcher.match(uri) != WEBSITE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the default added below does not change the caller's
            // object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Make sure default values are present
        if (values.containsKey(WebsiteData.WebsiteColumns.WEBSITE_URL) == false) {
            // Only the URL column receives a default (""); the name column is passed through as
            // given, so an insert with no values stores just an empty URL.
            values.put(WebsiteData.WebsiteColumns.WEBSITE_URL, "");
        }
        
        long rowID = bookDB.insertWebsite(values);
        // Only a positive row id counts as success; 0 or a negative value ends in the SQLException
        // below.
        if (rowID > 0){
            // Appends the new id to the base content URI, e.g. rowID 4 gives ".../website/4", and
            // notifies observers of that URI.
            Uri websiteUri = ContentUris.withAppendedId(WebsiteData.WebsiteColumns.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(websiteUri, null);
            return websiteUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "Delete with uri " + uri);
        int count;
        switch (sURIMatcher.match(uri)) {
        case WEBSITE:
            // A delete on the whole collection must carry a selection, so a null selection cannot
            // reach deleteWebsite and remove every row.
            if (selection == null) {
            	throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
            }
            count = bookDB.deleteWebsite(selection, selectionArgs);
            break;
        case WEBSITE_ID:
        	// The matcher has already ensured this last segment is numeric; it is passed together
        	// with the caller's selection to the id-taking overload.
        	String id = uri.getLastPathSegment();
            count = bookDB.deleteWebsite(id, selection, selectionArgs);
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
        case WEBSITE:
            // Same rule as delete: a collection-wide update needs a selection.
            if (selection == null) {
            	throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
            }
            count = bookDB.updateWebsite(values, selection, selectionArgs);
            break;
        case WEBSITE_ID:
        	String id = uri.getLastPathSegment();
            count = bookDB.updateWebsite(id, values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return count;
	}

	private Cursor search(String[] projection, String query, String[] selectionArgs, String sortOrder){
		Cursor c = null;
        // A null projection is replaced by the full column list before the query is built.
        if (projection == null){
        	projection = getAllColumns();
        }
		Log.d(TAG, "Search Website with query " + query);
		if (projection == null && query == null && selectionArgs == null && sortOrder == null){
		    c = bookDB.getAllWebsite(projection);
		} else {
		    c = bookDB.websitequery(query, selectionArgs, projection, sortOrder);
		}
        return c;
	}
	
	private Cursor getWebsite(Uri uri){
		// The id comes from the URI path only, and all three columns are always requested.
		String id = uri.getLastPathSegment();
		String[] projection = getAllColumns();
		return bookDB.getWebsite(id, projection);
	}
	
	@Override
	public String getType(Uri uri) {
		return "";
	}
	
	private String[] getAllColumns(){
		// Built from the WebsiteColumns constants, so renaming a column there changes every query
		// made through this provider; a fresh array is returned on each call.
		String[] columns = new String[]{
				WebsiteData.WebsiteColumns._ID,
				WebsiteData.WebsiteColumns.WEBSITE_NAME,
				WebsiteData.WebsiteColumns.WEBSITE_URL
		};
		return columns;
	}
}
