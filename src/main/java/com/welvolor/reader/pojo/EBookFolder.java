package com.welvolor.reader.pojo;

/**
 * A storage root, folder or book file in the import browsers.
 */
public class EBookFolder {

	String name;
	String path;
	boolean dir;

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

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	@Override
	public String toString() {
		return name;
	}

}
