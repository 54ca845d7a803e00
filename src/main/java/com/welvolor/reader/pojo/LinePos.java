/*
 * Records one line drawn on screen: its text, the chapter and offset it starts at, its vertical
 * span from posStart to posEnd, and the bookmarks tied to it. A tap can be matched to a line by
 * checking the tap position against that span.
 */
package com.welvolor.reader.pojo;

import java.util.ArrayList;

/**
 * 这个类别用于保存屏幕每行的信息，主要为了监听用户的点击操作
 */
public class LinePos {

	String charString;
	int chapter;
	int offset;
	/**
	 * posStart and posEnd bound the line vertically; a point between them lies on this line.
	 */
	float posStart; // 本行的开始的垂直距离
	float posEnd; // 本行的结尾的垂直的距离
	ArrayList<BookmarkPos> assocBookmarks; //本行相关的书签信息

	/**
	 * Starts with an empty bookmark list, so callers can add to it without checking for null.
	 */
	public LinePos() {
		assocBookmarks = new ArrayList<BookmarkPos>();
	}

	public String getCharString() {
		return charString;
	}

	public void setCharString(String charString) {
		this.charString = charString;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public float getPosStart() {
		return posStart;
	}

	public void setPosStart(float posStart) {
		this.posStart = posStart;
	}

	public float getPosEnd() {
		return posEnd;
	}

	public void setPosEnd(float posEnd) {
		this.posEnd = posEnd;
	}

	public ArrayList<BookmarkPos> getAssocBookmarks() {
		return assocBookmarks;
	}

	public void setAssocBookmarks(ArrayList<BookmarkPos> assocBookmarks) {
		// Replaces the list object itself rather than copying entries into it.
		this.assocBookmarks = assocBookmarks;
	}

	@Override
	public String toString() {
		return "LinePos [charString=" + charString + ", chapter=" + chapter
				+ ", offset=" + offset + ", posStart=" + posStart + ", posEnd="
				+ posEnd + ", assocBookmarks=" + assocBookmarks + "]";
	}

}
