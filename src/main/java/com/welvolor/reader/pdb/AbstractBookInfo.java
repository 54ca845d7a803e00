package com.welvolor.reader.pdb;

import android.content.Context;

import com.welvolor.reader.util.FormatNotSupportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A book file opened for reading: its name, chapter titles and the chapter being read.
 * TXT and EPUB chapters count from 0, PDB chapters from 1 (the chapter's record number).
 */
public abstract class AbstractBookInfo {

	public File file;
	public String bookName;
	public int curChapter = 0;
	public ArrayList<String> chaptersList = new ArrayList<String>();
	public ArrayList<Integer> chapterLineNumList = new ArrayList<Integer>();
	public ArrayList<Integer> chapterSizeList = new ArrayList<Integer>();
	public String fileEncode;
	public int fileFormat;
	protected long id;

	public AbstractBookInfo(long id) {
		this.id = id;
	}

	/**
	 * Picks the reader by the file's extension, whatever its case.
	 */
	public static AbstractBookInfo newBookInfo(File file, long id) throws IOException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".txt")) {
			return new TxtBookInfo(id);
		} else if (name.endsWith(".epub")) {
			return new EpubBookInfo(id);
		} else if (name.endsWith(".pdb") || name.endsWith(".updb")) {
			return new PdbBookInfo(id);
		} else if (name.endsWith(".htm") || name.endsWith(".html")) {
			return new HtmlBookInfo(id);
		}
		throw new FormatNotSupportException(file.getName());
	}

	public void setEncode(String encode) {
		fileEncode = encode;
	}

	public void setFormat(int format) {
		fileFormat = format;
	}

	public abstract void setFile(File file, boolean isForUpload, Context context) throws IOException;

	public abstract int getChapterCount();

	public abstract void stop();

	public abstract boolean isProgressing();

	public abstract boolean supportFormat();

	public abstract CharSequence getCurChapterText() throws IOException;

	public String[] getChapterArray() {
		return chaptersList.toArray(new String[chaptersList.size()]);
	}

	/** HTML books are read as text books, so they count chapters from 0 too. */
	public boolean isTxtBook() {
		return this instanceof TxtBookInfo;
	}

	public boolean isEpubBook() {
		return this instanceof EpubBookInfo;
	}

	public void setChapter(int chapter) {
		curChapter = chapter;
	}

	public boolean hasNextChapter() {
		return curChapter + 1 < getChapterCount();
	}

	public void nextChapter() {
		if (hasNextChapter()) {
			curChapter++;
		}
	}

	public void prevChapter() {
		if (curChapter > 0) {
			curChapter--;
		}
	}
}
