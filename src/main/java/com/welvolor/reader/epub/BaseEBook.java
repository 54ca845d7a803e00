/*
 * Abstract base for a loaded e-book: it holds the book's metadata (name, author, description,
 * categories), the chapter list and the total size. Subclasses supply the chapter list, chapter
 * text, single-file text and an image getter for rendering.
 */
package com.welvolor.reader.epub;

import android.text.Html;

import java.util.ArrayList;

/**
 * Base Epub class.
 *
 */
public abstract class BaseEBook {
	
	public class Chapter {		
		public String name;
		public String filename;
		public String text;		
		public boolean hasSubChapter; 		
		public String id_Tag;
		public String id_Name;
		public String unload_Tag;
		public String additionalText;
		public long size;
		public ArrayList<String> usedFiles;
		/**
		 * A new chapter starts with no sub-chapters, no id tag and empty additional text. Its
		 * unload tag is set to the text passed in, and its used-file list starts empty.
		 */
		Chapter(String Name,String Filename,String Text,long Size) {
			usedFiles = new ArrayList<String>();
			name = Name;
			filename = Filename;
			text = Text;
			size = Size;
			unload_Tag = text;
			hasSubChapter = false;
			id_Tag = null;
			additionalText = "";			
		}		
	}	
	public abstract boolean isInited();
	protected boolean inited;
	protected long totalSize;
	protected ArrayList<Chapter> chapters;
	public String bookName;
	public String author;
	public String description="";
	public ArrayList<String> categories = new ArrayList<String>();
	static public final String HAS_ID_TAG="HAS_ID_TAG";
	static public final String UN_LOAD_TAG="UN_LOAD_TAG";	
	public abstract String getSingleFileText( String filename);
	public abstract ArrayList<Chapter> getChapters();
	public abstract String getChapterText(int n);
	public abstract String getBookName();
	public abstract String getAuthor();
	public abstract long getTotalSize();
	public Html.ImageGetter imageGetter;
	public abstract Html.ImageGetter getImageGetter();	
	
	
}
