/*
 * Adapts a list of books to one plain text row each, showing the name. setData makes the adapter
 * hold the caller's list itself, so changes to that list show at the next redraw.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvolor.reader.pojo.Book;

import java.util.ArrayList;

/**
 * The books of BookReorderActivity's list, one row with the book's name each.
 */
public class BookReorderListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<Book> data = new ArrayList<Book>();

	public BookReorderListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<Book> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids of their own; the position stands in.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused; simple_list_item_1's root is a TextView, which the cast
			// below relies on.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(data.get(position).getName());
		return convertView;
	}
}
