/*
 * Shows bookmarks as rows holding the note, the chapter title, a character string and the time the
 * mark was made. setData must be called before the list asks for rows, because data starts as
 * null. The chapters array is looked up by each bookmark's chapter number.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvolor.reader.pojo.BookmarkPos;
import com.gobyreader.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookmarkListAdapter extends BaseAdapter {

	/**
	 * Caches the row's four text views in the row's tag, so lookups happen only on inflation.
	 */
	static class ViewHolder {
		TextView mTitleText;
		TextView mDesc1Text;
		TextView mDesc2Text;
		TextView mDesc3Text;
	}

	static final String TAG = "AbstractBookInfo";

	Context context;

	private LayoutInflater mInflater;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private ArrayList<BookmarkPos> data;

	private String[] chapters;

	public BookmarkListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Set data (List) to ListAdapter
	 * 
	 * @param data
	 * @param chapters
	 */
	public void setData(ArrayList<BookmarkPos> data, String[] chapters) {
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
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when the list offers none to recycle.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookmark_list_list, null);
			// Creates a ViewHolder and store references to the child views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mTitleText = (TextView) convertView.findViewById(R.id.t_note);
			holder.mDesc1Text = (TextView) convertView
					.findViewById(R.id.t_desc1);
			holder.mDesc2Text = (TextView) convertView
					.findViewById(R.id.t_desc2);
			holder.mDesc3Text = (TextView) convertView
					.findViewById(R.id.t_desc3);

			convertView.setTag(holder); // 綁定ViewHolder對象
		} else {
			holder = (ViewHolder) convertView.getTag(); // 取出ViewHolder對象
		}

		holder.mTitleText.setText(data.get(position).getNote());
		// The mark date is read as milliseconds since the epoch and shown in the device's default
		// time zone, using the 24-hour pattern above.
		String dtStr = sdf.format(new Date(data.get(position).getMarkDate()));

		// The chapter number must lie within the chapters array, or this throws
		// ArrayIndexOutOfBoundsException. For example, chapter 2 shows chapters[2], the third
		// title.
		holder.mDesc1Text.setText(chapters[data.get(position).getChapter()]);
		holder.mDesc2Text.setText(data.get(position).getCharString());
		holder.mDesc3Text.setText(dtStr);

		return convertView;
	}

}
