/*
 * Loads a plain-text book's chapter index from the book content provider and serves the text of
 * one chapter at a time. setFile takes the display name from the file name, queries the row whose
 * _id is the book id, and through getBookFromCursor parses three "@@@"-joined columns into chapter
 * titles, starting line numbers and sizes. setFile must run before getCurChapterText, which reads
 * the file from the current chapter's start line up to the next chapter's start line. The decoded
 * chapter is cached along with its index, so repeated calls for the same chapter do not reread the
 * file.
 */
package com.welvolor.reader.pdb;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welvolor.reader.data.BookData;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.util.ConvertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TxtBookInfo extends AbstractBookInfo {

	private final String TAG = "TxtBookInfo";

	/**
	 * Set from the number of parsed chapter titles, or zero when no cursor comes back;
	 * getCurChapterText uses it to tell whether a next chapter exists.
	 */
	private int totalChapterCount;
	/**
	 * Index of the chapter whose text is held in chapterTextBody; compared with the inherited
	 * curChapter to decide whether the cache can be reused.
	 */
	private int curTextChapter = 0;
	/**
	 * Cached text of chapter curTextChapter; an empty value forces a reread.
	 */
	String chapterTextBody = "";
	boolean isStop;
	private boolean isProgressing; // 是否在处理中
	/**
	 * Row _id used to build the provider query in setFile.
	 */
	long bookId = 0;
	
	public TxtBookInfo(long id) {
		super(id);
		bookId = id;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setFile(File inFile, boolean isForUpload, Context context) throws IOException {

		Log.d(TAG, "Start set file for txt with Book Id " + bookId);
		file = inFile;
		String name = file.getName();
		int index = name.indexOf(".");

		// A name whose first dot is at position 0, such as ".txt", is kept whole; otherwise
		// everything from the last dot is cut, so "novel.v2.txt" becomes "novel.v2".
		if (index > 0) {
			bookName = name.substring(0, name.lastIndexOf("."));
		} else {
			bookName = name;
		}

		chapterSizeList = new ArrayList<Integer>();

		totalChapterCount = 0;
		// The id is a long, so it is concatenated without quoting, giving for example "_id = 42".
		String queryConditions = "_id" + " = " + bookId;
		Uri book_uri = BookData.BookColumns.CONTENT_URI;
		Log.d(TAG,"URI :" + book_uri);
		Cursor CursorBook = context.getContentResolver().query(BookData.BookColumns.CONTENT_URI, null, queryConditions, null, null);
		// A null cursor leads to the else branch, which leaves three empty lists and a chapter
		// count of zero.
		if (CursorBook != null) {
			Book book;
			try {
				// The cursor is closed in the finally block even when reading a column throws.
				book = getBookFromCursor(CursorBook);
			} finally {
				CursorBook.close();
			}
			
			chaptersList = book.getChaptersList();
			chapterLineNumList = book.getChapterLineNumList();
			chapterSizeList = book.getChapterSizeList();
			Log.d(TAG,"Chapter loaded ");
			Log.d(TAG,"chaptersList size " + chaptersList.size());
			Log.d(TAG,"chapterLineNumList size " + chapterLineNumList.size());
			Log.d(TAG,"chapterSizeList size " + chapterSizeList.size());
			// The same index i is used on all three lists, so the line-number and size lists must
			// be at least as long as the title list or this loop throws.
			for(int i =0 ;i < chaptersList.size();i++ ){
				Log.d(TAG,"-- " + chaptersList.get(i) + " " + chapterLineNumList.get(i) + " " + chapterSizeList.get(i));
			}
			
			// The chapter count comes from the titles alone.
			totalChapterCount = chaptersList.size();
		} else {
			chaptersList = new ArrayList<String>();
			chapterLineNumList = new ArrayList<Integer>();
			chapterSizeList = new ArrayList<Integer>();
			Log.d(TAG,"Book Note found");
		}

		Log.d(TAG,"End set file");
		return;
	}

	/**
	 * Builds a Book from the cursor's current row. Every column is looked up by name with
	 * getColumnIndexOrThrow, so a missing column throws IllegalArgumentException before any value
	 * is read.
	 */
	private Book getBookFromCursor(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int nameIndex = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
		int pathIndex = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2);
		int formatIndex = cursor.getColumnIndexOrThrow("format");
		int encodeIndex = cursor.getColumnIndexOrThrow("encode");
		int offsetIndex = cursor.getColumnIndexOrThrow("lastoffset");
		int chapterIndex = cursor.getColumnIndexOrThrow("lastchapter");
		int favorIndex = cursor.getColumnIndexOrThrow("book_favor");
		int recentIndex = cursor.getColumnIndexOrThrow("bookreaddate");		
		int chapterlistIndex =cursor.getColumnIndexOrThrow("chapterlist");
		int chapterlinelistIndex =cursor.getColumnIndexOrThrow("chapterlinelist");
		int chaptersizelistIndex =cursor.getColumnIndexOrThrow("chaptersizelist");

		Book book = new Book();
		book.setId(cursor.getInt(idIndex));
		book.setName(cursor.getString(nameIndex));
		book.setPath(cursor.getString(pathIndex));
		book.setFavor(cursor.getInt(favorIndex));
		book.setFormat(cursor.getInt(formatIndex));
		book.setEncode(cursor.getString(encodeIndex));
		book.setLastOffset(cursor.getInt(offsetIndex));
		book.setLastChapter(cursor.getInt(chapterIndex));
		book.setLastReadDate(cursor.getLong(recentIndex));

		String chapterList = cursor.getString(chapterlistIndex);		
		// Split on the whole "@@@", so a title may hold '@'; empty entries are dropped.
		book.setChaptersList(new ArrayList<String>());
		for (String st : chapterList.split("@@@")) { // 以@@@为分隔符
			if (st.length() > 0) book.getChaptersList().add(st);
		}
		
		// Same format as the titles; for example "1@@@57@@@210" gives [1, 57, 210], and a
		// non-numeric entry throws NumberFormatException.
		chapterList = cursor.getString(chapterlinelistIndex);		
		book.setChapterLineNumList(new ArrayList<Integer>());
		for (String st : chapterList.split("@@@")) { // 以@@@为分隔符
			if (st.length() > 0) book.getChapterLineNumList().add(new Integer(st));
		}
		
		// Sizes are parsed the same way and kept in the same index order as the titles.
		chapterList = cursor.getString(chaptersizelistIndex);		
		book.setChapterSizeList(new ArrayList<Integer>());
		for (String st : chapterList.split("@@@")) { // 以@@@为分隔符
			if (st.length() > 0) book.getChapterSizeList().add(new Integer(st));
		}

		return book;
	}

	@Override
	public int getChapterCount() {
		return this.totalChapterCount;
	}

	@Override
	public void stop() {
		isStop = true;
	}

	@Override
	public boolean isProgressing() {
		return isProgressing;
	}

	@Override
	public boolean supportFormat() {
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public CharSequence getCurChapterText() throws IOException {

		BufferedReader input;

		int curChapterLineNum = 0;
		// Stands for "no next chapter", so for the last chapter the loop only stops at end of
		// file.
		int nextChapterLineNum = 99999999;

		// The file is reread only when a different chapter is requested or the cache is null or
		// empty; a chapter with no text is therefore reread on every call.
		if (curTextChapter != curChapter || chapterTextBody == null
				|| chapterTextBody.length() == 0) {
			// 只有当读取的章节不是当前的章节时，才重新读取

			input = new BufferedReader(new InputStreamReader(new FileInputStream(file), fileEncode));

			int count = 0;
			String line;
			StringBuilder sb;
			Log.d(TAG,"Cur Chapter : " + curChapter);
			// - 1.当前章节的开始
			curChapterLineNum = chapterLineNumList.get(curChapter);
			// - 2.当前章节的结束
			// - 2.1 不是最后一章的结束
			if (curChapter + 1 < totalChapterCount) {
				nextChapterLineNum = chapterLineNumList.get(curChapter + 1);
			}// - 2.2 是最后一章的结束，读到文件末尾


			Log.d(TAG,"Cur Chapter Idx : " + curChapterLineNum);
			Log.d(TAG,"Next Chapter Idx : " + nextChapterLineNum);
			
			sb = new StringBuilder();
			while ((line = input.readLine()) != null) {
				// 读行
				count++;

				// - 1到达当前章节的开始，且没有到达章节结束
				if (count >= curChapterLineNum && count < nextChapterLineNum) {
					// 加入章节内容的buffer
					String vline = ConvertUtil.replaceStringToVertical(line);
					// readLine strips line terminators, so a newline is appended after each
					// converted line.
					sb.append(vline + "\n");
				} else if (count >= nextChapterLineNum) {
					// - 2.2 到达章节结束 ，停止读取剩余部分
					break;
				}

			}

			// The reader is closed only on this normal path.
			input.close();
			chapterTextBody = sb.toString();
			// Recorded only after the text is built, so a failed read leaves the previous cache in
			// place.
			curTextChapter = curChapter;
		}

		return chapterTextBody;
	}
}
