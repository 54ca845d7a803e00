/*
 * Holds one bookmark: its id, a note, the text taken from the marked spot, the chapter index and
 * offset that locate it, and the time it was marked. The strings start out empty and the numbers
 * start at zero, so a new instance has no nulls until a setter passes one.
 */
package com.welvolor.reader.pojo;

/**
 * 保存书签位置信息的Object
 */
public class BookmarkPos {

	int bm_id;
	String note = "";
	String charString = ""; //取上书签上的文字内容
	/**
	 * Chapter and offset together give the position; LinePos and SearchPos carry the same pair.
	 */
	int chapter = 0;
	int offset = 0;
	long markDate = 0;

	public int getBm_id() {
		return bm_id;
	}

	public void setBm_id(int bm_id) {
		this.bm_id = bm_id;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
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

	public long getMarkDate() {
		return markDate;
	}

	public void setMarkDate(long markDate) {
		this.markDate = markDate;
	}

	@Override
	public String toString() {
		return "BookmarkPos [bm_id=" + bm_id + ", note=" + note
				+ ", charString=" + charString + ", chapter=" + chapter
				+ ", offset=" + offset + ", markDate=" + markDate + "]";
	}

}
