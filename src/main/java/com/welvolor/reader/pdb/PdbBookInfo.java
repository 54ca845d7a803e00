/*
 * Reads a Haodoo PDB file. setFile reads the header, the record offsets and record 0, which give
 * the title and chapter titles. getCurChapterText then reads the record of curChapter on demand
 * and caches the text. The file is opened and closed on each call, never held open. setFile resets
 * curChapter to 1, so a caller sets its chapter after setFile.
 */
package com.welvolor.reader.pdb;

import android.content.Context;

import com.welvolor.reader.util.ConvertUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A Haodoo book: .pdb (creator MTIT, Big5) or .updb (creator MTIU, UTF-16LE). Record 0 holds the
 * title, the chapter count and the chapter titles; record n holds chapter n, so chapters count
 * from 1.
 */
public class PdbBookInfo extends AbstractBookInfo {

	private static final String ESC = "\u001B";

	/**
	 * Start of each record, plus the file's length in the last slot, so a record ends where the
	 * next begins.
	 */
	private int[] recordOffsets;
	private int chapterCount;
	private int curTextChapter = 0;
	private String chapterTextBody = "";
	boolean isStop;
	private boolean isProgressing;

	public PdbBookInfo(long id) {
		super(id);
	}

	@Override
	public void setFile(File inFile, boolean isForUpload, Context context) throws IOException {
		file = inFile;
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			// 78 bytes: the creator code sits at offset 64 and the record count at 76 to 77,
			// big-endian.
			byte[] header = new byte[78];
			in.readFully(header);
			String creator = new String(header, 64, 4, "US-ASCII");
			setEncode(creator.equals("MTIU") ? "UTF-16LE" : "Big5");
			int count = ((header[76] & 0xFF) << 8) | (header[77] & 0xFF);
			recordOffsets = new int[count + 1];
			for (int i = 0; i < count; i++) {
				// Each record entry is 8 bytes; its first 4 hold the record's start.
				in.seek(78 + i * 8);
				recordOffsets[i] = in.readInt();
			}
			recordOffsets[count] = (int) in.length();

			// 8 bytes of padding, then title, count and chapter titles between ESC (or CR LF)
			String info = readRecord(in, 0, 8);
			ArrayList<String> fields = new ArrayList<String>();
			// Blank fields are dropped. For "T␛3␛A␛B␛C", fields become T, 3, A, B, C: name T,
			// count 3, chapters A to C.
			for (String field : info.split("[\u001B\r\n]")) {
				if (field.trim().length() > 0) {
					fields.add(field.trim());
				}
			}
			bookName = fields.get(0);
			chapterCount = Integer.parseInt(fields.get(1));
			chaptersList = new ArrayList<String>();
			for (int i = 2; i < fields.size() && chaptersList.size() < chapterCount; i++) {
				chaptersList.add(fields.get(i));
			}
		} finally {
			in.close();
		}
		curChapter = 1;
		curTextChapter = 0;
		chapterTextBody = "";
	}

	private String readRecord(RandomAccessFile in, int record, int skip) throws IOException {
		int start = recordOffsets[record] + skip;
		byte[] data = new byte[recordOffsets[record + 1] - start];
		in.seek(start);
		in.readFully(data);
		return new String(data, fileEncode);
	}

	@Override
	public int getChapterCount() {
		return chapterCount;
	}

	@Override
	public boolean hasNextChapter() {
		// Chapters count from 1, so with 3 chapters, chapter 3 has no next one.
		return curChapter < chapterCount;
	}

	@Override
	public void prevChapter() {
		if (curChapter > 1) {
			curChapter--;
		}
	}

	@Override
	public void stop() {
		isStop = true;
	}

	@Override
	public boolean isProgressing() {
		return isProgressing;
	}

	@Override
	public boolean supportFormat() {
		return false;
	}

	@Override
	public CharSequence getCurChapterText() throws IOException {
		// The record is read again when the chapter changed or the cached text is empty.
		if (curTextChapter != curChapter || chapterTextBody.length() == 0) {
			isProgressing = true;
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				String text = readRecord(in, curChapter, 0).replace(ESC, "\n");
				chapterTextBody = ConvertUtil.replaceStringToVertical(text);
				curTextChapter = curChapter;
			} finally {
				in.close();
				isProgressing = false;
			}
		}
		return chapterTextBody;
	}
}
