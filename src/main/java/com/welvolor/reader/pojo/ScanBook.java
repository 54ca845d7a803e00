package com.welvolor.reader.pojo;

import java.io.File;

/**
 * A book found by the scan: its name, its folder and whether it is ticked for import.
 */
public class ScanBook {

	String name;
	String path;
	File file;
	boolean selected;

	public ScanBook(String name, String path, File file) {
		this.name = name;
		this.path = path;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	/**
	 * The folder holding the book, e.g. "/mnt/sdcard/books" for "/mnt/sdcard/books/a.txt".
	 */
	public String getDir() {
		return path.substring(0, path.lastIndexOf(File.separator));
	}

	public File getFile() {
		return file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
