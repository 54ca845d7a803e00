package com.welvolor.reader.pojo;

/**
 * One page of a chapter: the offsets of its first and last character, both inclusive.
 */
public class Paging {
	private int pageStart;
	private int pageEnd;

	public Paging(int start, int end) {
		pageStart = start;
		pageEnd = end;
	}

	public int getPageStart() {
		return pageStart;
	}

	public int getPageEnd() {
		return pageEnd;
	}
}
