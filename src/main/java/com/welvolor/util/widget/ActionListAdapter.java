/*
 * Adapts a string array to a list, showing one built-in simple_list_item_1 row per string and
 * using the position as the row id. setData only swaps the array and does not call
 * notifyDataSetChanged.
 */
package com.welvolor.util.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A plain list of names, one row each (the shelves of ShelfSelectActivity).
 */
public class ActionListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Starts empty rather than null, so getCount is 0 before setData is called.
	 */
	private String[] data = new String[0];

	public ActionListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(String[] data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text is set again.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(data[position]);
		return convertView;
	}
}
