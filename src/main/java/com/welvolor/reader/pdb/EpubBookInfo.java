/*
 * Presents an EPUB file through the AbstractBookInfo interface, treating each EPUB chapter as one
 * page. setFile must run first: it creates the Epub, copies the book name and fills chaptersList
 * and the chapter count. getCurChapterText then loads chapter curChapter, strips its HTML, passes
 * it through ConvertUtil, removes backslash control markers and caches the result by chapter
 * index.
 */
package com.welvolor.reader.pdb;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.welvolor.reader.epub.BaseEBook;
import com.welvolor.reader.epub.Epub;
import com.welvolor.reader.util.ConvertUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EpubBookInfo extends AbstractBookInfo {
	final String TAG = "EpubBookInfo";
	Epub epub;
	boolean isStop;
    private boolean isProgressing;
    /**
     * curTextChapter names the chapter whose filtered text is cached in chapterTextBody. The empty
     * initial body forces a load on the first call.
     */
    int curTextChapter = 0;
    String chapterTextBody = "";
    private int mPageCount;

    public EpubBookInfo(long id){
        super(id);
    }

    @Override
    public boolean supportFormat() {
        return false;
    }
    @Override
	public void setFile(File myfile, boolean downloading, Context ctx)
			throws IOException {
		this.file = myfile;
		curChapter = 0;
		setFormat(0);
		setEncode("UTF-8");

        epub = new Epub(myfile.getAbsolutePath());

		// isInited is only logged; the chapter list is read whether or not it reports true.
		Boolean isOk = epub.isInited();
		Log.d(TAG, "Is ok : " + isOk);

		bookName = epub.getBookName();

		ArrayList<BaseEBook.Chapter> chapters = epub.getChapters();

        for(Epub.Chapter chapter : chapters){
            Log.d(TAG, "Chapter : " + chapter.name);
        }

        mPageCount = chapters.size();
        chaptersList = new ArrayList<String>();
        for(int i=0; i< mPageCount; i++){
            chaptersList.add(chapters.get(i).name);
        }
	}

    @Override
    public int getChapterCount() {
        return mPageCount;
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
	public CharSequence getCurChapterText() throws IOException {

        // A reload happens when the chapter changed or the cache is empty, so a chapter whose
        // filtered text is empty is reloaded on every call.
        if (curTextChapter != curChapter || chapterTextBody == null || chapterTextBody.length() == 0) {
            isProgressing = true;
            StringBuilder body = new StringBuilder();
            try {
                Log.d(TAG, "EPUB Page : " + curChapter);
                String epubPageStr = epub.getChapterText(curChapter);
                String noHTMLStr = Html.fromHtml(epubPageStr).toString();
                noHTMLStr = ConvertUtil.replaceStringToVertical(noHTMLStr);
                body.append(noHTMLStr);
            } finally {
                // The finally block clears the flag even if loading throws; in that case the cache
                // and curTextChapter stay unchanged.
                isProgressing = false;
            }
            this.chapterTextBody = filter(body);
            curTextChapter = curChapter;
        }

		return chapterTextBody;
	}


	/**
	 * Filter the body according to some control characters
	 * @param body text to filter; modified in place
	 * @return the filtered text
	 */
	private String filter(StringBuilder body) {
		int start = -1;
        int index = -1;
        // drop text between pairs of "\v" markers
        while(true){
            index = body.indexOf("\\v", index+1);

            if (index < 0) {
                break;
            }

            if (start > -1) {
                body.delete(start, index);
                // The second marker now sits at start; the next search begins just past it.
                index = start;
                start = -1;
            } else {
                start = index;
            }
        }
        index = -1;
        // replace "\aNNN" with the character of decimal code NNN
        while(true){
            // Each search restarts at the beginning. Each "\a" must be followed by three decimal
            // digits, for example "\a065" becomes "A".
            index = body.indexOf("\\a");
            if(index>-1){
                String from = body.substring(index+2, index + 5);
                char c = (char)Integer.parseInt(from);
                body.replace(index, index+5, String.valueOf(c));
            }else{
                break;
            }
        }

		// Quoted values match greedily, up to the last double quote. A backslash followed by Sp,
		// Sb, Sd, Fn or one listed letter or hyphen is dropped, and a double backslash then
		// collapses to one.
		return body.toString().replaceAll("\\\\Sd=\\\".*\\\"|\\\\(Sd|Fn|Cn|[TwQq])=\".*\"|\\\\((Sp|Sb|Sd|Fn)|[pxcriuovtnsbqlBkI\\-])","").replace("\\\\", "\\");
	}
}
