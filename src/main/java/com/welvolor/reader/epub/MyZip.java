/*
 * Wraps a ZipFile and offers three lookups over its entries: a list of entry names, per-entry
 * metadata, and an input stream for one named entry. Each lookup returns null when no ZipFile is
 * held. Only the String constructor opens the archive itself; the other takes an already-open
 * ZipFile.
 */
package com.welvolor.reader.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class MyZip {

	public class FileInfo_In_Zip {
		public String filename;
		public long size;
		public long compressedSize;
		public long time;
		public boolean isDirectory;
		public String comment;

		FileInfo_In_Zip(String filename, long size, long compressedSize, long time, boolean isDirectory, String comment) {
			this.filename = filename;
			this.size = size;
			this.compressedSize = compressedSize;
			this.time = time;
			this.isDirectory = isDirectory;
			this.comment = comment;
		}
	}

	private ZipFile zf;

	public MyZip(ZipFile zf) {
		this.zf = zf;
	}
	
	public MyZip(String zip_filename) throws ZipException, IOException {
		zf = new ZipFile(new File(zip_filename));
	}

	/**
	 * Names come back in the order entries() gives them. The result is null rather than empty when
	 * there is no archive.
	 */
	public ArrayList<String> getFileListOfZip() {
		ArrayList<String> Output;
		if (zf == null)
			Output = null;
		else {
			Output = new ArrayList<String>();
			Enumeration FileList = zf.entries();
			while (FileList.hasMoreElements()) {
				ZipEntry FileEntries = (ZipEntry) FileList.nextElement();
				Output.add(FileEntries.getName());
			}
		}
		return Output;
	}

	public ArrayList<FileInfo_In_Zip> getFileInfoOfZip() {
		ArrayList<FileInfo_In_Zip> Output;
		if (zf == null)
			Output = null;
		else {
			Output = new ArrayList<FileInfo_In_Zip>();
			Enumeration FileList = zf.entries();
			while (FileList.hasMoreElements()) {
				ZipEntry FileEntries = (ZipEntry) FileList.nextElement();
				// ZipEntry reports -1 for the size, compressed size or time when the archive does
				// not record it. Those values are copied through unchanged.
				Output.add(new FileInfo_In_Zip(FileEntries.getName(), FileEntries.getSize(), FileEntries.getCompressedSize(), FileEntries.getTime(),
						FileEntries.isDirectory(), FileEntries.getComment()));
			}
		}
		return Output;
	}

	/**
	 * Scans the entries linearly and opens the first one whose name matches exactly. The result is
	 * null if the name is absent or any exception occurs. The returned stream is not closed here.
	 */
	public InputStream getFileStreamFromZip(String file_in_zip) {
		InputStream Output = null;
		if (zf == null)
			Output = null;
		else {
			try {
				Enumeration FileList = zf.entries();
				while (FileList.hasMoreElements()) {
					ZipEntry FileEntries = (ZipEntry) FileList.nextElement();
					if (FileEntries.getName().equals(file_in_zip)) {
						Output = zf.getInputStream(FileEntries);
						break;
					}
				}
			} catch (Exception e) {
				Output = null;
			}
		}
		return Output;
	}
}
