package com.welvolor.reader.pojo;

/**
 * A folder offered for import, shown by name with its path.
 */
public class ImportFolder {

	String name;
	String path;

	public ImportFolder(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

}
