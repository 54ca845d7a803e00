/*
 * Plain holder for one book row: id, name, path, encoding, format code, last chapter and offset,
 * favour value, last-read time, shelf flag, bookmarks and three chapter lists. TxtBookInfo fills
 * one from a cursor and then takes its chapter lists. Every list field starts out as an empty
 * list, so a getter returns null only when a setter has been given null.
 */
package com.welvolor.reader.pojo;

import java.util.ArrayList;

public class Book {
	private int id;
	private String name;
	private String path;
	private String encode;
	private int format;
	private int lastChapter;
	private int lastOffset;
	private int favor;
	private long lastReadDate; // 最后阅读时间
	private boolean isShelf; // 是否在书架上
	/**
	 * Chapter titles; index i matches index i of chapterLineNumList and chapterSizeList.
	 */
	private ArrayList<String> chaptersList = new ArrayList<String>();
	private ArrayList<BookmarkPos> bookmarkList = new ArrayList<BookmarkPos>();
	/**
	 * Starting line number of each chapter, counted from 1 as TxtBookInfo reads them; reachable
	 * directly as well as through its getter and setter.
	 */
	public ArrayList<Integer> chapterLineNumList = new ArrayList<Integer>();
	/**
	 * Size of each chapter, kept in the same index order as the titles.
	 */
	public ArrayList<Integer> chapterSizeList = new ArrayList<Integer>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getLastChapter() {
		return lastChapter;
	}

	public void setLastChapter(int lastChapter) {
		this.lastChapter = lastChapter;
	}

	public int getLastOffset() {
		return lastOffset;
	}

	public void setLastOffset(int lastOffset) {
		this.lastOffset = lastOffset;
	}

	public int getFavor() {
		return favor;
	}

	public void setFavor(int favor) {
		this.favor = favor;
	}

	public long getLastReadDate() {
		return lastReadDate;
	}

	public void setLastReadDate(long lastReadDate) {
		this.lastReadDate = lastReadDate;
	}

	public ArrayList<BookmarkPos> getBookmarkList() {
		return bookmarkList;
	}

	public void setBookmarkList(ArrayList<BookmarkPos> bookmarkList) {
		this.bookmarkList = bookmarkList;
	}

	public boolean isTxtBook() {
		// The suffix test ignores case; path must be set first, or toLowerCase throws
		// NullPointerException.
		return path.toLowerCase().endsWith(".txt");
	}

	public boolean isEpubBook() {
		// The test has no leading dot, so "book.EPUB" matches, as does any path that simply ends
		// in those four letters.
		return path.toLowerCase().endsWith("epub");
	}

	public ArrayList<String> getChaptersList() {
		return chaptersList;
	}

	public void setChaptersList(ArrayList<String> chaptersList) {
		this.chaptersList = chaptersList;
	}

	public boolean isShelf() {
		return isShelf;
	}

	public void setShelf(boolean isShelf) {
		this.isShelf = isShelf;
	}

	public ArrayList<Integer> getChapterLineNumList() {
		return chapterLineNumList;
	}

	public void setChapterLineNumList(ArrayList<Integer> chapterLineNumList) {
		this.chapterLineNumList = chapterLineNumList;
	}

	public ArrayList<Integer> getChapterSizeList() {
		return chapterSizeList;
	}

	public void setChapterSizeList(ArrayList<Integer> chapterSizeList) {
		this.chapterSizeList = chapterSizeList;
	}

	@Override
	public String toString() {
		// Leaves out the chapter lists, bookmarks and shelf flag.
		return "Book [id=" + id + ", name=" + name + ", path=" + path
				+ ", encode=" + encode + ", format=" + format
				+ ", lastChapter=" + lastChapter + ", lastOffset="
				+ lastOffset + ", favor=" + favor + ", lastReadDate="
				+ lastReadDate + "]";
	}

}
