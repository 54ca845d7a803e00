package com.welvolor.reader.adapter;

import android.content.Context;

import com.welvolor.util.widget.ActionListAdapter;

/**
 * Shows the chapter titles of the current book, one a row.
 */
public class ChapterListAdapter extends ActionListAdapter {

	public ChapterListAdapter(Context context) {
		super(context);
	}
}
