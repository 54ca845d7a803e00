/*
 * Lists import folders by name and path, each with a checkbox, and lets at most one be checked at
 * a time. The choice is kept as its path in selectedPath, with "" meaning none. The last checked
 * CheckBox is kept too, so it can be unchecked when another is clicked. getSelectedPath hands the
 * chosen path to the caller. setData must run before the list is shown, since data starts as null.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvolor.reader.pojo.ImportFolder;
import com.gobyreader.android.R;

import java.util.ArrayList;

public class ImportFolderListAdapter extends BaseAdapter implements
		View.OnClickListener {

	static class ViewHolder {
		CheckBox mItemCheckBox;
		TextView mItemId;
		TextView mItemDesc;
	}

	private static final String TAG = "ImportFolderListAdapter";

	private LayoutInflater mInflater;

	private ArrayList<ImportFolder> data;

	/**
	 * 記錄被選擇的路徑
	 */
	private String selectedPath = "";

	/**
	 * The box now showing the selection, or null when nothing is chosen. getView refreshes it when
	 * the selected row is rebound.
	 */
	private CheckBox selectedCB;

	public ImportFolderListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Set data (List) to ListAdapter
	 * 
	 * @param data
	 */
	public void setData(ArrayList<ImportFolder> data) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.import_folder_detail,
					null);
			// Creates a ViewHolder and store references to the child views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mItemId = (TextView) convertView.findViewById(R.id.itemId);
			holder.mItemDesc = (TextView) convertView
					.findViewById(R.id.itemDesc);
			holder.mItemCheckBox = (CheckBox) convertView
					.findViewById(R.id.itemCheckBox);

			convertView.setTag(holder); // 綁定ViewHolder對象
		} else {
			holder = (ViewHolder) convertView.getTag(); // 取出ViewHolder對象
		}

		holder.mItemId.setText(data.get(position).getName());
		holder.mItemDesc.setText(data.get(position).getPath());
		// The path is the checkbox's tag and serves as the selection key.
		holder.mItemCheckBox.setTag(data.get(position).getPath());
		// Each bind re-derives the checked state from selectedPath, so a recycled row never keeps
		// another folder's check.
		if (selectedPath.equals(data.get(position).getPath())) {
			holder.mItemCheckBox.setChecked(true);
			// Rebinding can move the selected path into a different recycled box, so the reference
			// is updated here.
			selectedCB = holder.mItemCheckBox;
		} else {
			holder.mItemCheckBox.setChecked(false);
		}

		/**
		 * 設定CheckBox
		 */
		holder.mItemCheckBox.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		CheckBox cBox = (CheckBox) v;
		String itemDesc = (String) cBox.getTag();
		Log.d(TAG, "itemDesc : " + itemDesc);
		// Suppose folder A is checked and B is clicked. A's box is unchecked (setChecked does not
		// fire onClick), then selectedPath becomes B's path and selectedCB becomes B's box.
		if (cBox.isChecked()) {
			Log.d(TAG, "Checked : " + itemDesc);
			selectedPath = "";
			if (selectedCB != null) {
				selectedCB.setChecked(false);
			}
			Log.d(TAG, "add itemdesc : " + itemDesc);
			selectedPath = itemDesc;
			selectedCB = cBox;
		} else {
			Log.d(TAG, "not Checked : " + itemDesc);
			// Unchecking the selected box leaves nothing chosen.
			selectedPath = "";
			selectedCB = null;
		}
	}

	/**
	 * Returns "" when no folder is chosen.
	 */
	public String getSelectedPath() {
		return selectedPath;
	}

}
