/*
 * Adapts saved websites to rows showing name, URL and a globe icon. Each row's checkbox carries
 * its website as a tag. The adapter itself handles the checkbox clicks and passes the website and
 * the box on to the hosting context. That context is taken as the listener when the adapter is
 * built.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvolor.reader.pojo.BWebSite;
import com.gobyreader.android.R;

import java.util.ArrayList;

/**
 * Shows each saved website's name and URL. A click on a row's checkbox reports that website,
 * as a long press does, so the host can show its menu there.
 */
public class WebsiteListAdapter extends BaseAdapter implements View.OnClickListener {

	public interface OnWebsiteSelectedListener {
		public void onWebsiteSelected(BWebSite website, View v);
	}

	static class ViewHolder {
		CheckBox mItemCheckBox;
		TextView mItemName;
		TextView mItemDesc;
		ImageView mItemImage;
	}

	private LayoutInflater mInflater;

	private ArrayList<BWebSite> data = new ArrayList<BWebSite>();

	/**
	 * The context given to the constructor, cast once there.
	 */
	private OnWebsiteSelectedListener onWebsiteSelectedListener;

	public WebsiteListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// The context must implement OnWebsiteSelectedListener.
		onWebsiteSelectedListener = (OnWebsiteSelectedListener) context;
	}

	public void setData(ArrayList<BWebSite> data) {
		this.data = data;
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			// The row is inflated without a parent, so the layout's own root layout parameters are
			// not applied.
			view = mInflater.inflate(R.layout.book_view_detail, null);
			holder = new ViewHolder();
			holder.mItemName = (TextView) view.findViewById(R.id.itemName);
			holder.mItemDesc = (TextView) view.findViewById(R.id.itemDesc);
			holder.mItemCheckBox = (CheckBox) view.findViewById(R.id.itemCheckBox);
			holder.mItemImage = (ImageView) view.findViewById(R.id.itemImage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		BWebSite website = data.get(position);
		holder.mItemName.setText(website.getName());
		holder.mItemDesc.setText(website.getUrl());
		holder.mItemImage.setImageResource(R.drawable.ic_action_globe_bule);
		// Recycled rows may come back checked, so every row starts unchecked.
		holder.mItemCheckBox.setChecked(false);
		// The tag is what onClick reads to know which website was tapped.
		holder.mItemCheckBox.setTag(website);
		holder.mItemCheckBox.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Websites are not kept selected: the box only opens the menu.
		((CheckBox) v).setChecked(false);
		// The checkbox itself is passed as the view, so the host can anchor its menu on it.
		onWebsiteSelectedListener.onWebsiteSelected((BWebSite) v.getTag(), v);
	}

}
