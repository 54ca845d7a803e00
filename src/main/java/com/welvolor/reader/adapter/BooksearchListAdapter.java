/*
 * Adapts search hits to two-line rows. Each row shows the title of the chapter the hit is in and a
 * sample of text formatted from HTML. setData must come before the list asks for rows, because
 * data starts as null and getCount reads it. The chapter titles passed with the hits must cover
 * every chapter number a hit carries.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvolor.reader.pojo.SearchPos;

import java.util.ArrayList;

/**
 * Shows each search hit: the chapter title, and the text around the hit with the searched
 * words marked.
 */
public class BooksearchListAdapter extends BaseAdapter {

	/**
	 * Keeps a row's two text views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView mChapterText;
		TextView mSampleText;
	}

	private LayoutInflater mInflater;

	private ArrayList<SearchPos> data;

	private String[] chapters;

	public BooksearchListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<SearchPos> data, String[] chapters) {
		this.data = data;
		this.chapters = chapters;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int item) {
		return data.get(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			holder = new ViewHolder();
			holder.mChapterText = (TextView) convertView.findViewById(android.R.id.text1);
			holder.mSampleText = (TextView) convertView.findViewById(android.R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getChapter is the 0-based index into chapters; the sample holds <b><u><i> marks.
		SearchPos pos = data.get(position);
		// A hit whose chapter is past the end of chapters throws ArrayIndexOutOfBoundsException.
		holder.mChapterText.setText(chapters[pos.getChapter()]);
		holder.mSampleText.setText(Html.fromHtml(pos.getSampleString()));
		return convertView;
	}

}
