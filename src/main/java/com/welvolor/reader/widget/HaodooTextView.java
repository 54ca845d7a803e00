/*
 * Pages and draws one chapter of a book's text, either in vertical columns running right to left
 * or in horizontal rows running top to bottom. Chapter text comes from the AbstractBookInfo given
 * to setBook and is converted to the script chosen in preferences. It is then split into Paging
 * ranges of inclusive character offsets, measured against the view size, font size and the two
 * margin buffers. onDraw builds the paging lazily whenever pagingList is empty, draws the page at
 * curPageIdx, records a LinePos per column or row start, marks bookmarks in red and saves the
 * chapter and offset through the content provider on a background task. nextPage and prevPage move
 * through pages and chapters, and the size and margin setters empty pagingList so the next draw
 * re-pages; setReader and setPageTextView must be called before the first draw because onDraw and
 * the footer code use both.
 */
package com.welvolor.reader.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.activity.HaodooBookReaderActivity;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.pojo.BookmarkPos;
import com.welvolor.reader.pojo.LinePos;
import com.welvolor.reader.pojo.Paging;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.util.ZHConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class HaodooTextView extends View {
	
	private final String TAG="HaodooTextView";
	/**
	 * Horizontal spacing: in vertical mode it widens each column, in horizontal mode it is added
	 * to the line height and to each row wrap.
	 */
	int hBuffer=0;
	/**
	 * Vertical spacing: in vertical mode it is added after every character, in horizontal mode it
	 * is the gap between characters and part of the left inset.
	 */
	int vBuffer=0;
	/**
	 * Chapter text after script conversion; every Paging offset and LinePos offset indexes into
	 * this sequence.
	 */
	CharSequence displayText="";
	/**
	 * Index into pagingList. The value -1 tells onDraw to find the page holding the book's saved
	 * offset; the draw methods fall back to the last page if it is still -1.
	 */
	int curPageIdx=0;
	int curTextsize=25;
	int curChapter=0;
	/**
	 * Set by prevChapter so the next draw opens the previous chapter on its last page; onDraw
	 * clears it.
	 */
	boolean isPrevChapterShow = false;
	int curFontColor = Color.BLACK;
	int curBackgroundColor = Color.WHITE;
	Paint mTextPaint;
	/**
	 * An empty list means paging is stale, and onDraw, nextPage and prevPage rebuild it before
	 * use.
	 */
	ArrayList<Paging> pagingList = new ArrayList<Paging>();
	/**
	 * Rebuilt on every onDraw with one entry per column or row start on the drawn page, holding
	 * that row's offset, screen span and any bookmarks on it.
	 */
	ArrayList<LinePos> linePosList = new ArrayList<LinePos>();
	ArrayList<BookmarkPos> bookmarkPosList = new ArrayList<BookmarkPos>();
	boolean isVertical = true;
	Typeface font;
	/**
	 * Characters drawn on the current page, reset at the start of each draw method.
	 */
	StringBuffer curStringBuf = new StringBuffer();
	boolean isToSimplified=false;
	ZHConverter simplifiedConverter;
	ZHConverter traditionalConverter;
	
	AbstractBookInfo mBook;
	SharedPreferences sharedPreferences;
	Context cxt;
	HaodooBookReaderActivity reader;
	TextView pageTextView;
	Book book;
	/**
	 * While true, the next drawn character rewrites the footer and clears the flag, so the footer
	 * is refreshed once after each chapter or book change.
	 */
	boolean isSetBook=true;
	
	
	public void setReader(HaodooBookReaderActivity mReader){
		reader = mReader;
	}
	
	public void setPageTextView(TextView pageTextView){
		this.pageTextView = pageTextView;
	}
	public HaodooTextView(Context context) {
		super(context);
		
		cxt=context;
		init();
	}
	public HaodooTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cxt=context;
        init();
    }

    public HaodooTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cxt=context;
        init();
    }
  
	/**
	 * Reads the layout, font and script preferences once, when the view is built. A font that
	 * fails to load leaves font null, and the paint then keeps its default typeface.
	 */
	private void init() {
		Log.d(TAG,"Init");
		// Set up a default Paint object
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setBackgroundColor(curBackgroundColor);
		
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		if(sharedPreferences.getString("view_pref", "vertical").equals("vertical")){
			isVertical = true;
		}else{
			isVertical = false;
		}
		String fontFileName = sharedPreferences.getString("font_pref", "default");
		if(!fontFileName.equals("default")){
			try{
			font = Typeface.createFromFile(CommonValues.DEFAULT_PATH+"fonts"+File.separator+fontFileName);
			}catch(Exception e){
				font = null;
			}
		}
		if(sharedPreferences.getString("view_lang_pref", "traditionalchinese").equals("traditionalchinese")){
			isToSimplified = false;
		}else{
			isToSimplified = true;
		}
		simplifiedConverter = ZHConverter.getInstance(getContext(),1);
		traditionalConverter = ZHConverter.getInstance(getContext(),0);

	}

	/**
	 * Takes the chapter number from the saved book record but the text from mBook's current
	 * chapter, so mBook must already be positioned on that chapter. A nonzero saved offset sets
	 * curPageIdx to -1 so onDraw searches the new paging for the page that contains it. Any
	 * exception is only printed, leaving the fields partly updated.
	 */
	public void setBook(AbstractBookInfo mBook, Book book){
		this.mBook = mBook;
		this.book = book;
		bookmarkPosList = book.getBookmarkList();
		pagingList = new ArrayList<Paging>();
		try {
			curChapter = book.getLastChapter();
			displayText = mBook.getCurChapterText();
			
			displayText = convertString(displayText.toString());
			
			if(book.getLastOffset() == 0){
				curPageIdx = 0;
			}else{
				curPageIdx = -1;
			}
			isSetBook = true;
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * chapterNum is zero-based, like curChapter. The view always reopens at the first page, and
	 * the paging is rebuilt on the next draw.
	 */
	public void gotoChapter(int chapterNum) {
		try{
			// TXT and other book is offset from zero 
			// PDB Book is using index from 1
			
			Log.d(TAG,"Goto chapter :"+chapterNum);
			Log.d(TAG,"For book  :"+mBook.file.getAbsolutePath());
			if(mBook.isTxtBook()){
				Log.d(TAG,"Set Page for txt");
				mBook.setChapter(chapterNum);
			}else{
				if(mBook.isEpubBook()){
					Log.d(TAG,"Set Page for epub "+chapterNum);
					mBook.setChapter(chapterNum);
				}else{
					Log.d(TAG,"Set Page for pdb");
					mBook.setChapter(chapterNum+1);
				}
			}
			curChapter = chapterNum;
			displayText = mBook.getCurChapterText();
			
			displayText = convertString(displayText.toString());
			
			curPageIdx = 0;
			pagingList = new ArrayList<Paging>();
			isSetBook = true;
			invalidate();
		}catch(Exception e){
			e.printStackTrace();
		}

	}


	/**
	 * Returns true when the book has ended: mBook reports no next chapter, chaptersList has no
	 * entry at curChapter+1, or loading throws. For example, with 5 chapters and curChapter 4, the
	 * check 5 > 5 fails and the method returns true without moving. Otherwise curChapter and mBook
	 * advance together and the view restarts at page 0.
	 */
	public boolean nextChapter(){
		boolean isBookEnd = false;
		try{
			if(mBook.hasNextChapter()){
				if(mBook.chaptersList.size() > curChapter+1){
					curChapter++;
					mBook.nextChapter();
					displayText = mBook.getCurChapterText();
					
					displayText = convertString(displayText.toString());
					
					curPageIdx = 0;
					pagingList = new ArrayList<Paging>();
					isSetBook = true;
					invalidate();
				}else{
					isBookEnd = true;
				}
			}else {
				isBookEnd = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			isBookEnd = true;
		}
		return isBookEnd;
	}
	
	/**
	 * Does nothing at chapter 0. Otherwise it steps back one chapter and sets isPrevChapterShow,
	 * so that the draw, or prevPage right after it, lands on that chapter's last page.
	 */
	public void prevChapter(){
		try{
			if(curChapter != 0){
				curChapter--;
				mBook.prevChapter();
				displayText = mBook.getCurChapterText();
				
				displayText = convertString(displayText.toString());
				
				curPageIdx = 0;
				pagingList = new ArrayList<Paging>();
				isPrevChapterShow = true;
				isSetBook = true;
				invalidate();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the text of the new page, or "" at the book's end or when extraction fails. Paging
	 * is built here if it is empty so that pagingList.get works before the next draw. Page ends
	 * are inclusive, hence end+1: a page spanning 0..99 yields substring(0,100), which is 100
	 * characters taken from mBook's chapter text at the same offsets.
	 */
	public String nextPage(){
		String displayText="";
		boolean isBookEnd = false;
		int tmpPage = curPageIdx+1;
		
		if(tmpPage >= pagingList.size()){	
			isBookEnd = nextChapter();
		}else{
			curPageIdx++;
			invalidate();
		}

		if(!isBookEnd){
			if(pagingList.size() == 0){
				if(isVertical){
					calculatePagingFromRight(this.displayText);
				}else{
					// Convert special char for horizontal view
					this.displayText = ConvertUtil.replaceStringToHorizontal(this.displayText.toString());
					this.displayText = convertString(this.displayText.toString());
					calculatePagingFromTop(this.displayText);
				}
			}
			int start = pagingList.get(curPageIdx).getPageStart();
			int end = pagingList.get(curPageIdx).getPageEnd();
			try{
				setFooter();
				displayText = mBook.getCurChapterText().toString().substring(start,end+1);
			}catch(Exception e){}
		}
		
		return displayText;
	}
	
	/**
	 * Past page 0 it falls back to prevChapter. At chapter 0 that call does nothing, so curPageIdx
	 * stays 0 and the first page is returned again. Paging is rebuilt if empty before indexing, as
	 * in nextPage.
	 */
	public String prevPage(){
		int tmpPage=curPageIdx-1;
		Log.d(TAG,"tmppage :"+tmpPage);
		if(tmpPage < 0){
			prevChapter();
		}else{
			curPageIdx--;
			invalidate();
		}
		
		if(pagingList.size() == 0){
			if(isVertical){
				calculatePagingFromRight(this.displayText);
			}else{
				// Convert special char for horizontal view
				this.displayText = ConvertUtil.replaceStringToHorizontal(this.displayText.toString());
				this.displayText = convertString(this.displayText.toString());
				calculatePagingFromTop(this.displayText);
			}
		}
		// Set by prevChapter: the previous chapter's last page is the one onDraw shows.
		if(isPrevChapterShow){
			curPageIdx = pagingList.size() - 1;
		}
		int start = pagingList.get(curPageIdx).getPageStart();
		int end = pagingList.get(curPageIdx).getPageEnd();
		String displayText="";
		try{
			setFooter();
			displayText = mBook.getCurChapterText().toString().substring(start,end+1);
		}catch(Exception e){}
		return displayText;

	}

	
	
    /**
     * Chapter names longer than 15 characters are cut to their first 15 plus "...". With
     * curPageIdx 2 and 12 pages, the footer reads "Name [3/12]".
     */
    public void setFooter() {
		pageTextView.setBackgroundColor(curBackgroundColor);
		pageTextView.setTextColor(curFontColor);
		String curChapter;
		if(getCurChapterName().length() > 15){
			curChapter = getCurChapterName().substring(0,15)+"...";
			pageTextView.setText(curChapter+" [" +getCurPageLoc()+ "/" + getTotPageCount() + "]");	
		}else{
			pageTextView.setText(getCurChapterName()+" [" +getCurPageLoc() + "/" + getTotPageCount() + "]");
		}
	}
	/**
	 * Splits the text into pages of right-to-left columns, using the same geometry as
	 * drawVerticalFromRight so that drawn pages match their ranges. The column width is the
	 * advance of one sample CJK glyph plus hBuffer, and each character moves down by the glyph's
	 * bound height plus vBuffer. For example, width 480, glyph 25 and hBuffer 5 give lineWidth 30,
	 * and the first column starts at x=445. An empty text still yields one Paging(0,0).
	 */
	private void calculatePagingFromRight(CharSequence displayText) {
    	int startPos = 0;
    	int endPos = 0;
    	boolean isChapterEnd = false;
    	int tmpChecker=0;
    	float lineWidth=0;
    	
		pagingList = new ArrayList<Paging>();
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
    	mTextPaint.setTextSize(curTextsize);
		// Check font preferences
		GobyApp applicationContext = (GobyApp)cxt.getApplicationContext();
		String fontFileName = sharedPreferences.getString("font_pref", "default");
		if(!fontFileName.equals("default")){
			if(font != null ){
				mTextPaint.setTypeface(font);
			}
		}
		
		String sample = "難";
		float maxWidth = mTextPaint.measureText(sample);
		lineWidth = maxWidth+hBuffer;
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(sample, 0, sample.length(), bounds);
		float charHeight = Math.abs(bounds.top)+ Math.abs(bounds.bottom);
		while(!isChapterEnd){
			float xPos = width-lineWidth-5;
			float yPos = 0;
			boolean prevLineBreak = false;
			for (int i = startPos; i < displayText.length(); i++) {
				tmpChecker++;
				endPos = i;
				String displayStr = Character.toString(displayText.charAt(i));
				int charAscii = displayText.charAt(i);
				// Check for special char
				if(charAscii == 13 || charAscii == 10 || charAscii == 27){
					// A run of consecutive CR, LF or ESC characters moves left only once, by two
					// column widths, so CRLF leaves one blank column rather than two. NUL
					// characters take no space.
					if(!prevLineBreak){
						prevLineBreak = true;
						xPos = xPos - lineWidth - lineWidth;
						yPos = 0;
					}
				}else if(charAscii != 0){
					prevLineBreak = false;
					// Have to change to <vCharHeight>
					mTextPaint.getTextBounds(displayStr, 0, displayStr.length(), bounds);
					yPos = yPos + charHeight + vBuffer;
					float forecastBottom = yPos+Math.abs(bounds.bottom) + vBuffer;

					//Check bottom
					if(forecastBottom > height){
						// The character that overflows the bottom starts the next column one
						// character height from the top.
						yPos = charHeight+vBuffer;
						xPos = xPos - lineWidth;
					}
					
					// Check left edge
					if(xPos < 0){
						// Once the columns pass the left edge, the current character does not fit:
						// the page ends one character earlier and the next page begins with it.
						endPos--;
						break;
					}
				}
			}
			pagingList.add(new Paging(startPos, endPos));
			startPos = endPos+1;
			if(startPos >= displayText.length() ){
				isChapterEnd = true;
			}
		}
	}
	
	public String getCurTextBuf(){
		return curStringBuf.toString();
	}
	
	/**
	 * Splits the text into pages of top-to-bottom rows, using the same geometry as
	 * drawHorizontalFromTop. Rows start at the left inset vBuffer+5, and the line height is the
	 * sample glyph's bound height plus hBuffer. Full-width and ASCII spaces take no width at all.
	 */
	private void calculatePagingFromTop(CharSequence displayText) {
		int startPos = 0;
		int endPos = 0;
    	boolean isChapterEnd = false;
    	boolean firstLine = true;
		pagingList = new ArrayList<Paging>();
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		mTextPaint.setTextSize(curTextsize);

		// Check font preferences
		GobyApp applicationContext = (GobyApp)cxt.getApplicationContext();
		String fontFileName = sharedPreferences.getString("font_pref", "default");
		if(!fontFileName.equals("default")){
			if(font != null ){
				mTextPaint.setTypeface(font);
			}
		}

		Rect bounds = new Rect();
		String mStr="難";
		mTextPaint.getTextBounds(mStr, 0, mStr.length(), bounds);
		float lineHeight = Math.abs(bounds.top) + Math.abs(bounds.bottom) + hBuffer;
		float maxWidth = mTextPaint.measureText(mStr);
		
		while(!isChapterEnd){
			float xPos = vBuffer+5;
			float yPos = lineHeight;
			boolean prevLineBreak = false;
			for (int i = startPos; i < displayText.length(); i++) {
				endPos = i;
				String displayStr = Character.toString(displayText.charAt(i));
				int charAscii = displayText.charAt(i);
				// Skip full-width and ASCII spaces
				if(charAscii == 12288 || charAscii == 32){
					// skip checking rc;
				}else if(charAscii == 13 || charAscii == 10 || charAscii == 27){
					// A run of line-break characters moves down only once, by two line heights,
					// and returns x to the left inset.
					if(!prevLineBreak){
						prevLineBreak = true;
						xPos = vBuffer+5;
						yPos = yPos + lineHeight + lineHeight;
					}
				}else{
					
					// After a break, or on the very first character, the character sits at the
					// inset. Otherwise x steps by the glyph width plus vBuffer: with vBuffer 5 and
					// glyph 25, the positions are 10, 40, 70 and so on.
					if(!prevLineBreak && !firstLine ){
						xPos = xPos + maxWidth + vBuffer;
					}else{
						xPos = vBuffer+5;
						firstLine = false;
					}
					prevLineBreak = false;
					
					// Check right edge
					float forecastRightEdge = xPos+maxWidth;
					// A character whose right side would pass the view width wraps to a new row,
					// one line height plus hBuffer lower.
					if(forecastRightEdge > width){
						yPos = yPos + lineHeight + hBuffer;
						xPos = vBuffer+5;
					}
					
					float forecastBottom = yPos + hBuffer;
					
					//Check bottom
					if(forecastBottom > height){
						// A row below the view height ends the page before this character, and the
						// next page starts with it.
						endPos--;
						break;
					}
					
				}

			}
			pagingList.add(new Paging(startPos, endPos));
			startPos = endPos+1;
			if(startPos >= displayText.length() ){
				isChapterEnd = true;
			}
		}
	}
	
	/**
	 * Repeats the walk of calculatePagingFromTop over the current page's range, drawing each
	 * character at its baseline. It also adds a LinePos, with the row's vertical span, at the
	 * first character and at each row wrap. The draw triggers an offset save unless the reader's
	 * sidebar is shown.
	 */
	private void drawHorizontalFromTop(Canvas canvas,int height,int width){
    	boolean prevLineBreak = false;
    	boolean firstLine = true;
    	LinePos linePos = null;
		Rect bounds = new Rect();
		String mStr="難";
		mTextPaint.getTextBounds(mStr, 0, mStr.length(), bounds);
		float lineHeight = Math.abs(bounds.top) + Math.abs(bounds.bottom) + hBuffer;
		float maxWidth = mTextPaint.measureText(mStr);
		float xPos = vBuffer+5;
		float yPos = lineHeight;
		
		if(curPageIdx == -1){
			curPageIdx = pagingList.size()-1;
		}
		Paging curPage = pagingList.get(curPageIdx);
		if(!reader.isSideBarShown()){
			Log.d(TAG,"**** UpdateOffsetTask");
			new UpdateOffsetTask().execute(curChapter+"",curPage.getPageStart()+"");
		}
		curStringBuf = new StringBuffer();

		for (int i = curPage.getPageStart(); i <= curPage.getPageEnd(); i++) {
			String displayStr = Character.toString(displayText.charAt(i));
			int charAscii = displayText.charAt(i);
			// Skip full-width and ASCII spaces
			if(charAscii == 12288 || charAscii == 32){
				// skip checking rc;
			}else if(charAscii == 13 || charAscii == 10 || charAscii == 27){
				if(!prevLineBreak ){
					prevLineBreak = true;
					xPos = vBuffer+5;
					yPos = yPos + lineHeight + lineHeight;
				}
			}else{
				// This branch adds a LinePos for the first character on the page and for the first
				// character after each line break.
				if(!prevLineBreak && !firstLine ){
					xPos = xPos + maxWidth + vBuffer;
				}else{
					linePos = new LinePos();
					linePos.setChapter(curChapter);
					int lines = 30;
					String charString="";
					// Takes the longest span of up to 30 characters that fits before the text end,
					// with whitespace removed. For example, i=95 in a 100-character text gives j=5
					// and substring(95,100).
					for(int j=lines;j>0;j--){
						if(i+j <= displayText.length() ){
							charString = displayText.toString().substring(i,(i+j)).trim().replaceAll("\\s+", "");
							break;
						}
					}
					
					linePos.setCharString(charString);
					linePos.setOffset(i);
					linePos.setPosStart(yPos - lineHeight);
					linePos.setPosEnd(yPos + hBuffer);
					linePosList.add(linePos);
					firstLine = false;
					xPos = vBuffer+5;
				}
				prevLineBreak = false;
				
				// Check right edge
				float forecastRightEdge = xPos+maxWidth;
				if(forecastRightEdge > width){
					yPos = yPos + lineHeight + hBuffer;
					xPos = vBuffer+5;
					linePos = new LinePos();
					linePos.setChapter(curChapter);
					int lines = 30;
					String charString="";
					for(int j=lines;j>0;j--){
						if(i+j <= displayText.length() ){
							charString = displayText.toString().substring(i,(i+j)).trim().replaceAll("\\s+", "");
							break;
						}
					}
					
					linePos.setCharString(charString);
					linePos.setOffset(i);
					linePos.setPosStart(yPos - lineHeight);
					linePos.setPosEnd(yPos + hBuffer);
					linePosList.add(linePos);
				}
				
				float forecastBottom = yPos + hBuffer;
				
				//Check bottom
				if(forecastBottom > height){
					// Characters past the bottom are not drawn; paging has already placed them on
					// the next page.
					break;
				}else{
					// A bookmark whose chapter and offset equal this character is attached to the
					// current row's LinePos. A red 8-pixel bar is drawn at the row's left edge,
					// and only the first match per character counts.
					for(BookmarkPos bookmarkpos : bookmarkPosList){
						if(curChapter == bookmarkpos.getChapter() && i == bookmarkpos.getOffset() ){
							linePos.getAssocBookmarks().add(bookmarkpos);
							// Draw Bookmark Mark
							mTextPaint.setColor(Color.RED);
							canvas.drawRect(0,yPos-lineHeight+hBuffer,8,yPos+hBuffer, mTextPaint);
							break;
						}
					}
					mTextPaint.setColor(curFontColor);
					canvas.drawText(displayStr, xPos, yPos, mTextPaint);
					curStringBuf.append(displayStr);
					// Same footer text as setFooter, written once per chapter change because
					// isSetBook is cleared right after.
					if(isSetBook){
						pageTextView.setBackgroundColor(curBackgroundColor);
						pageTextView.setTextColor(curFontColor);
						String curChapter;
						if(getCurChapterName().length() > 15){
							curChapter = getCurChapterName().substring(0,15)+"...";
							pageTextView.setText(curChapter+" [" +getCurPageLoc()+ "/" + getTotPageCount() + "]");	
						}else{
							pageTextView.setText(getCurChapterName()+" [" +getCurPageLoc() + "/" + getTotPageCount() + "]");
						}
					
						isSetBook = false;
					}
				}
				
			}

		}
		

	}
		
	/**
	 * Draws nothing beyond the background while the reader's sidebar is shown. Otherwise the order
	 * is: build paging if stale, reset linePosList, resolve curPageIdx, configure the paint, draw,
	 * then notify the reader.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
    	Log.d(TAG,"Draw...");
    	
		if(!reader.isSideBarShown()){
		    Log.d(TAG,"calculatePagingFromRight");
			// Calculate Paging;
			if(pagingList.size() == 0){
				// Horizontal mode first runs the text through
				// ConvertUtil.replaceStringToHorizontal and stores the result, so later offsets
				// index the replaced text.
				if(isVertical){
					calculatePagingFromRight(this.displayText);
				}else{
					// Convert special char for horizontal view
					this.displayText = ConvertUtil.replaceStringToHorizontal(this.displayText.toString());
					calculatePagingFromTop(this.displayText);
				}
			}
				Log.d(TAG,"finish calculatePagingFromRight");
				linePosList = new ArrayList<LinePos>();
				// Chooses the page whose inclusive range holds the saved offset; if several match,
				// the last one wins. For example, pages (0,99) and (100,210) with offset 150 give
				// index 1. If no page matches, the index stays -1 and the draw method uses the
				// last page.
				if(curPageIdx == -1){
					Log.d(TAG,"Loca page for "+book.getLastOffset());
					for(int i=0; i<pagingList.size();i++){
						Paging page = pagingList.get(i);
						if((page.getPageStart() <= book.getLastOffset()) && (page.getPageEnd() >= book.getLastOffset())){
							Log.d(TAG,"Found page for "+curPageIdx);
							Log.d(TAG,"Found page s "+page.getPageStart());
							Log.d(TAG,"Found page e "+page.getPageEnd());
							curPageIdx = i;
						}
					}
				}
				
				
				
				// Consumes the flag set by prevChapter, placing the view on the last page of the
				// newly loaded chapter.
				if(isPrevChapterShow){
					curPageIdx = pagingList.size() - 1;
					isPrevChapterShow = false;
				}
				
				int height = getMeasuredHeight();
				int width = getMeasuredWidth();
				mTextPaint.setTextSize(curTextsize);
				// Check font preferences
				GobyApp applicationContext = (GobyApp)cxt.getApplicationContext();
				String fontFileName = sharedPreferences.getString("font_pref", "default");
				if(!fontFileName.equals("default")){
					if(font != null ){
						mTextPaint.setTypeface(font);
					}
				}
				
				// The size and typeface are set on the paint first, because the draw methods
				// measure the sample glyph with it and must match the paging metrics.
				if(isVertical){
					drawVerticalFromRight(canvas,height,width);
				}else{
					drawHorizontalFromTop(canvas,height,width);
				}
				
				reader.afterTextViewDraw();
		}
	} 
	
	/**
	 * Repeats the walk of calculatePagingFromRight over the current page's range. It adds a
	 * LinePos at the first character, after each line break and at each column wrap, recording the
	 * column's x span. Each non-control character is appended to curStringBuf and drawn unless the
	 * columns have passed the left edge.
	 */
	private void drawVerticalFromRight(Canvas canvas,int height,int width) {
    	boolean prevLineBreak = false;
    	LinePos linePos = null;
    	boolean firstLine = true;
		String sample = "難";
		float maxWidth = mTextPaint.measureText(sample);
		float lineWidth = maxWidth+hBuffer;
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(sample, 0, sample.length(), bounds);
		float charHeight = Math.abs(bounds.top)+ Math.abs(bounds.bottom);
		float xPos = width-lineWidth-5;
		float yPos = 0;
		if(curPageIdx == -1){
			curPageIdx = pagingList.size()-1;
		}
		Paging curPage = pagingList.get(curPageIdx);
		if(!reader.isSideBarShown()){
			new UpdateOffsetTask().execute(curChapter+"",curPage.getPageStart()+"");
		}
		curStringBuf = new StringBuffer();

		for (int i = curPage.getPageStart(); i <= curPage.getPageEnd(); i++) {
			String displayStr = Character.toString(displayText.charAt(i));
			int charAscii = displayText.charAt(i);
			// Check for special char
			if(charAscii == 13 || charAscii == 10 || charAscii == 27){
				// As in paging, a run of line breaks skips two column widths once.
				if(!prevLineBreak ){
					prevLineBreak = true;
					xPos = xPos - lineWidth - lineWidth;
					yPos = 0;
				}
			}else if(charAscii != 0){
				if(prevLineBreak || firstLine){
					linePos = new LinePos();
					linePos.setChapter(curChapter);
					int lines = 30;
					String charString="";
					for(int j=lines;j>0;j--){
						if(i+j <= displayText.length() ){
							charString = displayText.toString().substring(i,(i+j)).trim().replaceAll("\\s+", "");
							break;
						}
					}
					linePos.setCharString(charString);
					linePos.setOffset(i);
					linePos.setPosStart(xPos);
					linePos.setPosEnd(xPos+lineWidth);
					linePosList.add(linePos);
					firstLine = false;
				}
				prevLineBreak = false;
				// Have to change to <vCharHeight>
				mTextPaint.getTextBounds(displayStr, 0, displayStr.length(), bounds);
				curStringBuf.append(displayStr);
				// The bounds of this particular character set how far below its baseline the
				// bottom check looks.
				yPos = yPos + charHeight + vBuffer;
				float forecastBottom = yPos+Math.abs(bounds.bottom) + vBuffer;

				//Check bottom
				if(forecastBottom > height){
					// The overflowing character opens a new column to the left, and that column
					// gets its own LinePos starting at this offset.
					yPos = charHeight+vBuffer;
					xPos = xPos - lineWidth;
					linePos = new LinePos();
					linePos.setChapter(curChapter);
					int lines = 30;
					String charString="";
					for(int j=lines;j>0;j--){
						if(i+j <= displayText.length() ){
							charString = displayText.toString().substring(i,(i+j)).trim().replaceAll("\\s+", "");
							break;
						}
					}
					linePos.setCharString(charString);
					linePos.setOffset(i);
					linePos.setPosStart(xPos);
					linePos.setPosEnd(xPos+lineWidth);
					linePosList.add(linePos);
				}

				// Check left edge
				if(xPos < 0){
					break;
				}else{
					for(BookmarkPos bookmarkpos : bookmarkPosList){
						if(curChapter == bookmarkpos.getChapter() && i == bookmarkpos.getOffset() ){
							linePos.getAssocBookmarks().add(bookmarkpos);
							// Draw Bookmark Mark
							mTextPaint.setColor(Color.RED);
							// Bookmarked characters get a red bar 8 pixels tall at the top of
							// their column.
							canvas.drawRect(xPos+hBuffer,0,xPos+maxWidth,8, mTextPaint);
							break;
						}
					}
					mTextPaint.setColor(curFontColor);
					float displayTextWidth = mTextPaint.measureText(displayStr);
					// Centres narrow glyphs within the column. For example, lineWidth 30 and a
					// glyph 12 wide give an inset of 9.
					float tmpXPos = xPos+(lineWidth-displayTextWidth)/2;
					if(isSetBook){
						pageTextView.setBackgroundColor(curBackgroundColor);
						pageTextView.setTextColor(curFontColor);
						String curChapter;
						if(getCurChapterName().length() > 15){
							curChapter = getCurChapterName().substring(0,15)+"...";
							pageTextView.setText(curChapter+" [" +getCurPageLoc()+ "/" + getTotPageCount() + "]");	
						}else{
							pageTextView.setText(getCurChapterName()+" [" +getCurPageLoc() + "/" + getTotPageCount() + "]");
						}
					
						isSetBook = false;
					}
					canvas.drawText(displayStr, tmpXPos, yPos, mTextPaint);
				}

				
			}
		}

	}
    
	/**
	 * Stores the chapter, the page-start offset and the current time in milliseconds into the
	 * provider row addressed by the book's id, so setBook can reopen at this place later.
	 */
	private void updateOffset(int chapter,int offset){
		Log.d(TAG,"Offset update : "+chapter+":"+offset);
		ContentValues initialValues = new ContentValues();
        initialValues.put("lastchapter", chapter);
        initialValues.put("lastoffset", offset);
        initialValues.put("bookreaddate", new Date().getTime());
        Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");
        getContext().getContentResolver().update(uri, initialValues, null, null);
	}
	
	/**
	 * Carries the chapter and offset as strings and parses them back to integers so updateOffset
	 * runs off the UI thread. Progress and completion do nothing.
	 */
	private class UpdateOffsetTask extends AsyncTask<String , Integer , Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String chapterStr = new String(params[0]);
			String offsetStr = new String(params[1]);
			updateOffset(new Integer(chapterStr),new Integer(offsetStr));
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){

		}
		
        @Override
        protected void onPostExecute(Integer result) {
           
        }
	}
	
	/**
	 * Returns "" when the chapter list is empty or curChapter is outside it, so footer code can
	 * always take its length.
	 */
	public String getCurChapterName(){
		String curChapterName;
		if(mBook.chaptersList.size() > 0 ){
			if(curChapter >= 0 && curChapter < mBook.chaptersList.size()){
					curChapterName =  mBook.chaptersList.get(curChapter);
			}else{
				curChapterName = "";
			}
		}else{
			curChapterName = "";
		}
		return curChapterName;
	}
	
	public int getTotPageCount(){
		return pagingList.size();
	}
	
	public int getCurChapter(){
		return curChapter;
	}
	
	/**
	 * Start offset of the shown page; this needs the paging to be built and curPageIdx to be a
	 * valid index.
	 */
	public int getCurOffset(){
		Paging curPage = pagingList.get(curPageIdx);
		return curPage.getPageStart();
	}
	
	/**
	 * One-based page number for display.
	 */
	public int getCurPageLoc(){
		return curPageIdx+1;
	}
	
	public int getCurFontSize() {
		return curTextsize;
	}
	
	public int getCurFontColor() {
		return curFontColor;
	}

    /**
     * Only stores the colour. It takes effect on the next draw and does not change the paging.
     */
    public void setFontColor(int color) {
    	curFontColor = color;
    }
	
	
	/**
	 * Emptying pagingList makes the next draw re-page with the new size. The method does not
	 * invalidate the view itself.
	 */
	public void setFontSize(int fontSize) {
		curTextsize = fontSize;
		pagingList = new ArrayList<Paging>();
	}
	
	/**
	 * Changes the column width in vertical mode and the line height in horizontal mode, so the
	 * paging is discarded.
	 */
	public void setHMargin(int hmargin) {
		hBuffer = hmargin;
		pagingList = new ArrayList<Paging>();
	}
	
	public int getCurHMargin() {
		return hBuffer;
	}
	
	public int getCurVMargin() {
		return vBuffer;
	}
	/**
	 * Changes the per-character spacing, so the paging is discarded.
	 */
	public void setVMargin(int vmargin) {
		vBuffer = vmargin;
		pagingList = new ArrayList<Paging>();
	}
	
	/**
	 * Repaints the view background at once. The footer picks up the colour at its next update.
	 */
	public void setTextviwBackgroundColor(int color) {
		curBackgroundColor = color;
		Log.d(TAG,"set b color"+curBackgroundColor);
		setBackgroundColor(curBackgroundColor);
    }
	
	public int getTextviewBackgroundColor(){
		return curBackgroundColor;
	}
	public ArrayList<LinePos> getLinePosList(){
		return linePosList;
	}
	
	/**
	 * Invalidates so the red marker and its LinePos association appear on the next draw.
	 */
	public void addBookMarkPos(BookmarkPos pos){
		bookmarkPosList.add(pos);
		invalidate();
	}
	
	/**
	 * Chapter and page-start offset on two lines, for example "3\n1200". It needs valid paging, as
	 * getCurOffset does.
	 */
	public String getProgressText() {
		return curChapter+"\n"+pagingList.get(curPageIdx).getPageStart();
	}
	
	/**
	 * Logs the code points of the first 50 characters (at most) before and after converting the string
	 * into the script view_lang_pref asks for, char for char, and returns it converted.
	 */
	public String convertString(String inString){
		String displayText = inString;
		for(int i=0;i<50 && i<displayText.length();i++){
			String displayStr = Character.toString(displayText.charAt(i));
			int charAscii = displayText.charAt(i);
			Log.d(TAG ,"** String : "+i+":"+displayStr+":"+charAscii);
		}Log.d(TAG ,"======================================");
		// The converter is chosen by the isToSimplified flag, which init reads once from
		// view_lang_pref.
		displayText = (isToSimplified ? simplifiedConverter : traditionalConverter).convert(displayText);
		for(int i=0;i<50 && i<displayText.length();i++){
			String displayStr = Character.toString(displayText.charAt(i));
			int charAscii = displayText.charAt(i);
			Log.d(TAG ,"** String : "+i+":"+displayStr+":"+charAscii);
		}
		return displayText;
	}
	
}
