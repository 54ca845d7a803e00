package com.welvolor.reader.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Serves books only. The bookmark and website tables in BookDatabase are not reachable through
 * these URIs.
 */
public class BookProvider extends ContentProvider {
    
    String TAG = getClass().getSimpleName();

    private static final int BOOK = 0;
    private static final int BOOK_ID = 1; 
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for book, search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH, unknown URIs return -1, which every switch below sends to its default
        // branch and an IllegalArgumentException.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // all books and a single book
        matcher.addURI(BookData.AUTHORITY, "book", BOOK);
        // "#" matches only a numeric segment, so a URI ending in book/abc is rejected before any
        // rowid lookup.
        matcher.addURI(BookData.AUTHORITY, "book" + "/#", BOOK_ID);
        // to get suggestions...
        matcher.addURI(BookData.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // "*" accepts any single segment. The search text itself still comes from selectionArgs,
        // not from this segment.
        matcher.addURI(BookData.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        matcher.addURI(BookData.AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // The trailing segment is the rowid that refreshShortcut reads back.
        matcher.addURI(BookData.AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
                return matcher;
    }
    
    private BookDatabase bookDB;

    /**
     * Content provider must be initialized here
     */
    @Override
    public boolean onCreate() {

        // The database file is not opened here. BookDatabase opens it lazily on the first query or
        // write.
        bookDB = new BookDatabase(getContext());
        return true;

    }

    /**
     * Handles book queries and suggestion queries from the Search Manager.
     * When requesting a specific book, the uri alone is required.
     * When requesting suggestions, the selectionArgs argument must carry
     * the search query as the first element.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        Log.d(TAG, "Query with uri " + uri);

        switch (sURIMatcher.match(uri)) {
            case BOOK:
                return search(projection, selection, selectionArgs, sortOrder);
            case BOOK_ID:    
                return getBook(uri);
            case SEARCH_SUGGEST:
                // Only selectionArgs[0] is read. An empty array fails with
                // ArrayIndexOutOfBoundsException rather than with this message.
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            case REFRESH_SHORTCUT:
                return refreshShortcut(uri);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
          } 

    }

    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.d(TAG, "insert ::: " + initialValues);
        // Check incoming Uri against the matcher
        switch (sURIMatcher.match(uri)) {

            case BOOK:
                // This works on a copy, so the caller's ContentValues is left unchanged. Every
                // column except suggest_text_1 then gets an empty or zero default if absent.
                ContentValues values;
                
                if(initialValues != null)
                    values = new ContentValues(initialValues);
                else
                    values = new ContentValues();
                
                if (values.containsKey("suggest_text_2") == false)
                    values.put("suggest_text_2", "");
                
                if (values.containsKey("book_group") == false)
                    values.put("book_group", "");
                
                if (values.containsKey("book_favor") == false)
                    values.put("book_favor", 0);
                
                if (values.containsKey("lastchapter") == false)
                    values.put("lastchapter", 0);
                
                if (values.containsKey("lastoffset") == false)
                    values.put("lastoffset", 0);
                
                if (values.containsKey("encode") == false)
                    values.put("encode", "");
                
                if (values.containsKey("replace") == false)
                    values.put("replace", 0);
                
                if (values.containsKey("bookreaddate") == false)
                    values.put("bookreaddate", 0);
                
                if (values.containsKey("format") == false)
                    values.put("format", "");
                
                if (values.containsKey("chapterlist") == false)
                    values.put("chapterlist", "");
                
                if (values.containsKey("chapterlinelist") == false)
                    values.put("chapterlinelist", "");
                
                if (values.containsKey("chaptersizelist") == false)
                    values.put("chaptersizelist", "");
                
                long row_id = bookDB.insertBook(values);
                Log.d(TAG, "insert row id : " + row_id);
                // insertBook reports the table's largest rowid, or -1 when the insert fails. A value
                // not above 0 falls through to the SQLException. Observers are notified on the item
                // URI, which is CONTENT_URI with the id appended.
                if (row_id > 0) {
                    /* The book was inserted successfully, so create the URI
                     * that will be returned to the user.
                     */
                    Uri result = ContentUris.withAppendedId(BookData.BookColumns.CONTENT_URI, row_id);

                    /* Notify any observers of the URI */
                    getContext().getContentResolver().notifyChange(result, null);
                    
                    return result;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If the insert didn't succeed, then the rowID is <= 0.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        /* Choose the delete form by the Uri format.
         * Raise an exception if the Uri format is unrecognized.
         */
        Log.d(TAG, "Delete with uri " + uri);
        int result = 0;
        switch (sURIMatcher.match(uri)) {
            case BOOK:
                // A null selection would delete every book, so the collection URI requires an
                // explicit filter.
                if (selection == null) {
                    throw new IllegalArgumentException(
                              "selectionArgs must be provided for the Uri: " + uri);
                }
                result = bookDB.deleteBook(selection, selectionArgs);
                break;
            case BOOK_ID:
                // The numeric last segment becomes the rowid. A selection, if given, narrows the
                // match further, and its args follow the id.
                String book_id = uri.getLastPathSegment();
                result = bookDB.deleteBook(book_id, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
          } 

        return result;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        /* Choose the update form by the Uri format.
         * Raise an exception if the Uri format is unrecognized.
         */
        Log.d(TAG, "update with uri " + uri);
        int result = 0;
        switch (sURIMatcher.match(uri)) {
            case BOOK:
                // This applies the same guard as delete: a null selection would update every book.
                if (selection == null) {
                    throw new IllegalArgumentException(
                              "selectionArgs must be provided for the Uri: " + uri);
                }
                result = bookDB.updateBook(values, selection, selectionArgs);
                break;
            case BOOK_ID:
                String book_id = uri.getLastPathSegment();
                result = bookDB.updateBook(book_id, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
          } 

        return result;
    }
    
    /**
     * Returns a Cursor over all books that match the query.
     */
    private Cursor getSuggestions(String query) {
        // The text is lower-cased before matching, and getBookMatches appends the prefix "*".
        query = query.toLowerCase();
        // Each name must be a key of the book column map. Both _id and suggest_intent_data_id
        // resolve to rowid.
        String[] columns = new String[] {
            BaseColumns._ID,
            "book_favor",
            "suggest_text_1",
            "suggest_intent_data_id"
        };

        return bookDB.getBookMatches(query, columns); 
    }

    /**
     * Returns a Cursor over all books that match the selection.
     *
     * @param selection the selection clause
     * @param selectionArgs arguments for "?" components in the selection
     * @return Cursor over the matching books, or null if none found
     */
    private Cursor search(String[] projection, String selection,
            String[] selectionArgs, String orderby) {
        
        // A null projection becomes the full column list, so suggest_intent_data_id and
        // suggest_shortcut_id are not returned by default.
        if (projection == null)
            projection = getAllColumns();
        
        Log.d(TAG, "Search with query " + selection);
        
        if (projection == null && selection == null && selectionArgs == null && orderby == null)
            return bookDB.getAllBook(projection);
        
        return bookDB.bookquery(selection, selectionArgs, projection, orderby);
    }
    
    /**
     * Returns a Cursor positioned at the resolved book, or null if not found.
     */
    private Cursor getBook(Uri uri) {
        // Returns null, not an empty cursor, when the id matches no row.
        String rowId = uri.getLastPathSegment();
        String[] columns = getAllColumns();

        return bookDB.getBook(rowId, columns);
    }

    /**
     * Returns a Cursor positioned at the book specified by rowId
     *
     * @param uri a shortcut refresh URI whose last path segment is the row ID
     * @return a Cursor positioned to match the book, or null if not found.
     */
    private Cursor refreshShortcut(Uri uri) {

        String rowId = uri.getLastPathSegment();
        // The shortcut id and the intent data id both resolve to rowid, so a refreshed shortcut
        // keeps pointing at the same book.
        String[] columns = new String[] {
              BaseColumns._ID,
              "suggest_text_1",
              "suggest_text_2",
              "suggest_shortcut_id",
              "suggest_intent_data_id"
          };

        return bookDB.getBook(rowId, columns);
    }
    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {

        // The collection URI gets the dir type and a single book gets the item type. Suggestion
        // and shortcut URIs use the SearchManager types.
        String ret = "";
        switch (sURIMatcher.match(uri)) {
            case BOOK:
                ret = "vnd.android.cursor.dir/vnd.goby.reader";
                break;
            case BOOK_ID:
                ret = "vnd.android.cursor.item/vnd.goby.reader";
                break;
            case SEARCH_SUGGEST:
                ret = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case REFRESH_SHORTCUT:
                ret = SearchManager.SHORTCUT_MIME_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        } 
        
        return ret;
    }
    
    /**
     * This order sets the cursor's column order. Each name must be a key of the book column map,
     * or the query throws.
     */
    private String[] getAllColumns() {
        String columns[] = {
                "_id",
                "suggest_text_1",
                "suggest_text_2",
                "book_group",
                "book_favor",
                "lastchapter",
                "lastoffset",
                "encode",
                "replace",
                "bookreaddate",
                "chapterlist",
                "chapterlinelist",
                "chaptersizelist",
                "format"
        };
        
        return columns;
    }
}
