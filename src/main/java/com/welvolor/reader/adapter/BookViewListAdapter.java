/*
 * Binds a list of Book entries (shelves, ordinary books, or a "..." entry leading back to the
 * shelves) to rows with an icon, a name and a checkbox. Checked rows are remembered in
 * selectedItems, keyed by book name. Because of this, the checked state survives row recycling and
 * getSelectedItems can map names back to books. Each checkbox click is reported to the fragment
 * given to the constructor.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvolor.reader.pojo.Book;
import com.gobyreader.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Show Books and Shelves
 */
public class BookViewListAdapter extends BaseAdapter implements
		View.OnClickListener {

	public interface OnBookSelectedListener {
		public void onBookSelected(Book book, View v);
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		CheckBox mItemCheckBox;
		TextView mItemName;
		TextView mItemDesc;
		ImageView mItemImage;
	}

	private static final String TAG = "BookViewListAdapter";

	Context context;

	private LayoutInflater mInflater;

	/**
	 * setData replaces this reference with the caller's own list.
	 */
	private ArrayList<Book> data = new ArrayList<Book>();

	/**
	 * 記錄CheckBox被選擇者
	 */
	HashMap<String, CheckBox> selectedItems = new HashMap<String, CheckBox>();

	private OnBookSelectedListener onBookSelectedListener;

	public BookViewListAdapter(Context context, Fragment fragment) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		// Throws ClassCastException unless the fragment implements OnBookSelectedListener.
		onBookSelectedListener = (OnBookSelectedListener) fragment;
		this.context = context;
	}

	/**
	 * Set data (List) to ListAdapter
	 * 
	 * @param data
	 */
	public void setData(ArrayList<Book> data) {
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
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = mInflater.inflate(R.layout.book_view_detail, null);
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

		String idStr = data.get(position).getName();
		// The name is the checkbox's tag, so onClick can look the book up again.
		holder.mItemCheckBox.setTag(idStr);

		// Shelves are tested first, so a shelf named "..." keeps the folder look. Books with favor
		// above 0 get the red heart.
		if (data.get(position).isShelf()) {
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_folder_tabs_lbule));
			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.VISIBLE);
		} else if (data.get(position).getName().equals("...")) {
			// The "..." entry gets a fixed label and a hidden checkbox, so it cannot be selected.
			holder.mItemName.setText("回到書櫃");
			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.GONE);
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_goleft_bule));
		} else if (data.get(position).getFavor() > 0) {
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_heart_red));
			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.VISIBLE);
		} else {
			holder.mItemImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.ic_action_heart));
			/** 設定CheckBox */
			holder.mItemCheckBox.setVisibility(View.VISIBLE);
		}
		// Set on every bind, since a recycled row's box may still show another book's state.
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
		if (cBox.isChecked()) {
			// The box itself is kept so clearSelectedItems can uncheck it later.
			selectedItems.put(itemId, cBox);
		} else {
			selectedItems.remove(itemId);
		}

		Book curNoteFolder = null;
		// Finds the first book with that name, or passes null to the listener if none matches.
		for (Book noteFolder : data) {
			String idStr = noteFolder.getName();
			if (idStr.equals(itemId)) {
				curNoteFolder = noteFolder;
				break;
			}
		}
		onBookSelectedListener.onBookSelected(curNoteFolder, v);
	}

	public ArrayList<Book> getSelectedItems() {
		ArrayList<Book> selected = new ArrayList<Book>();
		// The result follows data order. Books sharing a checked name are all included.
		for (Book noteFolder : data) {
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
		// Unchecks the boxes recorded at click time, then forgets every selection.
		for (Map.Entry<String, CheckBox> entry : selectedItems.entrySet()) {
			entry.getValue().setChecked(false);
		}
		selectedItems.clear();
	}

}
