package com.welvolor.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvolor.reader.pojo.EBookFolder;
import com.gobyreader.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists folders and books for choosing one folder. At most one checkbox stays checked.
 */
public class FolderSelectListAdapter extends BaseAdapter implements
		View.OnClickListener {

	public interface OnFolderSelectedListener {
		public void onFolderSelected(EBookFolder folderSync);

	}

	static class ViewHolder {
		CheckBox mItemCheckBox;
		TextView mItemName;
		TextView mItemDesc;
		ImageView mItemImage;
		ImageView mGSync;
	}

	private static final String TAG = "FolderSelectListAdapter";

	Context context;

	private LayoutInflater mInflater;

	private ArrayList<EBookFolder> data = new ArrayList<EBookFolder>();

	/**
	 * 記錄CheckBox被選擇者
	 */
	HashMap<String, CheckBox> selectedItems = new HashMap<String, CheckBox>();

	private OnFolderSelectedListener onFolderSelectedListener;

	public FolderSelectListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);

		// The context must implement OnFolderSelectedListener, or construction fails with
		// ClassCastException.
		onFolderSelectedListener = (OnFolderSelectedListener) context;
		this.context = context;
	}

	/**
	 * Set data (List) to ListAdapter
	 * 
	 * @param data
	 */
	public void setData(ArrayList<EBookFolder> data) {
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
			view = mInflater.inflate(R.layout.sdcard_detail, null);

			// Creates a ViewHolder and store references to the child views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mItemName = (TextView) view.findViewById(R.id.itemName);
			holder.mItemDesc = (TextView) view.findViewById(R.id.itemDesc);
			holder.mItemCheckBox = (CheckBox) view
					.findViewById(R.id.itemCheckBox);
			holder.mItemImage = (ImageView) view.findViewById(R.id.itemImage);

			view.setTag(holder); // 綁定ViewHolder對象
		} else {
			holder = (ViewHolder) view.getTag(); // 取出ViewHolder對象
		}

		holder.mItemName.setText(data.get(position).getName());

		// Selection is keyed by name, so two entries with the same name share one checked state.
		String idStr = data.get(position).getName();
		holder.mItemCheckBox.setTag(idStr);

		// Either of the two up-folder names marks the row that goes up a level. Real folders get
		// the folder icon and a checkbox; the up row gets an arrow and no checkbox.
		if (data.get(position).isDir()
				&& !(data.get(position).getName().equals(".上層目錄") || data.get(
						position).getName().equals(".上层目录"))) {
			// Folder Image
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_folder_closed_bule));

			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.VISIBLE);
		} else if (!(data.get(position).getName().equals(".上層目錄") || data
				.get(position).getName().equals(".上层目录"))) {
			// Book Image
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_book_bule));

			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.VISIBLE);
		} else {
			// Up Folder Image
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_goleft_bule));

			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.GONE);
		}

		// Recycled rows keep the previous row's check state, so it is reset from selectedItems on
		// every bind.
		if (selectedItems.containsKey(idStr)) {
			holder.mItemCheckBox.setChecked(true);
		} else {
			holder.mItemCheckBox.setChecked(false);
		}

		/**
		 * 設定CheckBox
		 */
		holder.mItemCheckBox.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		CheckBox cBox = (CheckBox) v;
		String itemId = cBox.getTag().toString();

		// Clearing first makes this a single choice: checking a box unchecks every other one, and
		// unchecking leaves nothing selected. The click's state is kept across the clearing, which
		// unchecks this very box when a recycled row still holds it for the old choice.
		boolean checked = cBox.isChecked();
		clearSelectedItems();
		cBox.setChecked(checked);
		if (checked) {
			selectedItems.put(itemId, cBox);
		} else {
			selectedItems.remove(itemId);
		}

		EBookFolder curNoteFolder = null;
		for (EBookFolder noteFolder : data) {
			String idStr = noteFolder.getName();
			if (idStr.equals(itemId)) {
				curNoteFolder = noteFolder;
				break;
			}
		}
		// Called even when the box was unchecked. It receives null if no name matches.
		onFolderSelectedListener.onFolderSelected(curNoteFolder);
	}

	/**
	 * Returns at most one entry after any click, since onClick keeps a single key.
	 */
	public ArrayList<EBookFolder> getSelectedItems() {
		ArrayList<EBookFolder> selected = new ArrayList<EBookFolder>();
		for (EBookFolder noteFolder : data) {
			String idStr = noteFolder.getName();
			if (selectedItems.containsKey(idStr)) {
				selected.add(noteFolder);
			}
		}

		return selected;
	}

	/**
	 * Clear All Checked Items
	 */
	public void clearSelectedItems() {
		for (Map.Entry<String, CheckBox> entry : selectedItems.entrySet()) {
			entry.getValue().setChecked(false);
		}
		selectedItems.clear();
	}

}
