package com.welvolor.reader.pojo;

/**
 * A saved website: a row of the website table.
 */
public class BWebSite {

	int id;
	String name;
	String url;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
