/*
 * Holds one search hit: a sample of the matched paragraph plus the chapter index and offset it was
 * found at. Nothing is initialised, so the sample is null and both numbers are zero until set.
 */
package com.welvolor.reader.pojo;

/**
 * 保存搜索位置信息的Object
 */
public class SearchPos {

	String sampleString; //本段的内容
	int chapter;
	int offset;

	public String getSampleString() {
		return sampleString;
	}

	public void setSampleString(String sampleString) {
		this.sampleString = sampleString;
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

	@Override
	public String toString() {
		return "SearchPos [sampleString=" + sampleString + ", chapter="
				+ chapter + ", offset=" + offset + "]";
	}

}
