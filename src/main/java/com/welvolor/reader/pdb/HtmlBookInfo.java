/*
 * Reuses TxtBookInfo's chapter loading but returns the text parsed by Html.fromHtml, so HTML
 * markup becomes styled text.
 */
package com.welvolor.reader.pdb;

import android.text.Html;

import java.io.IOException;

public class HtmlBookInfo extends TxtBookInfo {

    public HtmlBookInfo(long id){
        super(id);
    }

    @Override
    public CharSequence getCurChapterText() throws IOException {
        String chapterText = super.getCurChapterText().toString();
        return Html.fromHtml(chapterText);
    }
    @Override
    public boolean supportFormat() {
        return false;
    }

}
