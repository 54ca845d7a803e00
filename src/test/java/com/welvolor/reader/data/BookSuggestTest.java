/*
 * Robolectric tests of the book content provider through the application's ContentResolver. One
 * inserts three books and queries the search-suggestion path with "Mob", expecting only Moby Dick,
 * with its row id as the suggestion's intent data id. The other inserts a row with a fixed id into
 * the book, bookmark and website tables and expects a second insert with that id to throw
 * SQLException.
 */
package com.welvolor.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookSuggestTest {

    @Test
    public void suggestionForFirstLettersReturnsOnlyThatBook() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long id = 0;
        for (String name : new String[] {"Emma", "Moby Dick", "Dracula"}) {
            ContentValues row = new ContentValues();
            row.put("suggest_text_1", name);
            row.put("suggest_text_2", "/books/" + name + ".txt");
            // parseId reads the new row id from the returned URI; only Moby Dick's is kept for the
            // check below.
            long rowId = ContentUris.parseId(resolver.insert(BookData.BookColumns.CONTENT_URI, row));
            if (name.startsWith("Moby")) {
                id = rowId;
            }
        }

        // The typed prefix goes in selectionArgs, not in the URI or the selection.
        Cursor cursor = resolver.query(
                Uri.parse("content://com.gobyreader.android.data.BookProvider/search_suggest_query"),
                null, null, new String[] {"Mob"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Moby Dick", cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1")));
        assertEquals(id, cursor.getLong(cursor.getColumnIndexOrThrow("suggest_intent_data_id")));
        cursor.close();
    }

    @Test
    public void insertOfAnIdAlreadyTakenFailsRatherThanNamingAnotherRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri[] tables = {BookData.BookColumns.CONTENT_URI, BookmarkData.MarkerColumns.CONTENT_URI,
                WebsiteData.WebsiteColumns.CONTENT_URI};
        // The book table takes its id through the rowid column, the other two through _id.
        String[] ids = {"rowid", "_id", "_id"};
        for (int i = 0; i < tables.length; i++) {
            ContentValues row = new ContentValues();
            row.put(ids[i], 1);
            resolver.insert(tables[i], row);
            try {
                // fail throws AssertionError, which the catch does not take, so a second insert
                // that returns instead of throwing fails the test with the returned URI.
                fail(tables[i] + " gave " + resolver.insert(tables[i], row));
            } catch (SQLException expected) {
            }
        }
    }
}
