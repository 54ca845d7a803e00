/*
 * Backs a file-browser list of EBookFolder entries, each row showing a name, an icon and a
 * checkbox. The icon depends on whether the entry is a directory, a file, or one of two fixed
 * names. Selection lives in selectedItems keyed by entry name, so getView restores check state on
 * recycled rows. onClick updates that map and reports the matching entry to the host.
 * getSelectedItems maps the stored names back to entries in the current data. The Context passed
 * in must implement OnFolderSelectedListener.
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

import com.welvolor.reader.pojo.EBookFolder;
import com.gobyreader.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SDCardListAdapter extends BaseAdapter implements View.OnClickListener {
	
    private final static String TAG = "SDCardListAdapter";
    private LayoutInflater mInflater;
    private ArrayList<EBookFolder> data = new ArrayList<EBookFolder>();
    /**
     * Keyed by entry name, so entries with the same name share one selection state; the stored
     * CheckBox views are used by clearSelectedItems to untick them.
     */
    HashMap<String, CheckBox> selectedItems = new HashMap<String, CheckBox>();
    private OnFolderSelectedListener onFolderSelectedListener;
    Context context;

    public SDCardListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // The cast throws ClassCastException here, at construction, if the Context does not
        // implement the listener.
        onFolderSelectedListener = (OnFolderSelectedListener) context;
        this.context = context;
    }

    public static interface OnFolderSelectedListener {
        public void onFolderSelected(EBookFolder item);
    }

    public void setData(ArrayList<EBookFolder> data) {
        // Swaps the list without clearing selectedItems, so names selected before stay selected if
        // they appear again; callers must notify the view themselves.
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView mItemName;
        TextView mItemDesc;
        CheckBox mItemCheckBox;
        ImageView mItemImage;
        ImageView mGSync;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sdcard_detail, null);
            holder = new ViewHolder();
            holder.mItemName = (TextView) convertView.findViewById(R.id.itemName);
            holder.mItemDesc = (TextView) convertView.findViewById(R.id.itemDesc);
            holder.mItemCheckBox = (CheckBox) convertView
                    .findViewById(R.id.itemCheckBox);
            holder.mItemImage = (ImageView) convertView
                    .findViewById(R.id.itemImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mItemName.setText(data.get(position).getName());

        String idStr = data.get(position).getName();
        // The name tag is how onClick later finds the entry a checkbox belongs to, because a
        // recycled checkbox may have served another row.
        holder.mItemCheckBox.setTag(idStr);

        // Directories and plain files both get a visible checkbox and differ only in icon; either
        // of the two fixed names gets the go-left icon and a hidden checkbox, so it cannot be
        // selected.
        if (data.get(position).isDir() && 
        		!data.get(position).getName().equals(".上層目錄") && 
        		!data.get(position).getName().equals(".上层目录")) {
            holder.mItemImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_folder_closed_bule));
            holder.mItemCheckBox.setVisibility(View.VISIBLE);
        } else if (!data.get(position).getName().equals(".上層目錄") && 
        				!data.get(position).getName().equals(".上层目录")){
            holder.mItemImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_book_bule));
            holder.mItemCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.mItemImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_goleft_bule));
            holder.mItemCheckBox.setVisibility(View.GONE);
        }

        // Both branches set the state because a recycled checkbox still holds the state of the row
        // it showed before.
        if (selectedItems.containsKey(idStr)) {
            holder.mItemCheckBox.setChecked(true);
        } else {
            holder.mItemCheckBox.setChecked(false);
        }

        // One listener serves every row and tells rows apart by their tag.
        holder.mItemCheckBox.setOnClickListener(this);
        return convertView;
    }

    public void onClick(View v) {
        CheckBox cBox = (CheckBox) v;
        String itemId = cBox.getTag().toString();
        // The click has already toggled the box, so isChecked gives the new state: a tick adds the
        // name and an untick removes it.
        if (cBox.isChecked()) {
            selectedItems.put(itemId, cBox);
        } else {
            selectedItems.remove(itemId);
        }

        EBookFolder curNoteFolder = null;
        // The first entry with a matching name wins; if none matches, the listener receives null.
        for (EBookFolder noteFolder : data) {
            String idStr = noteFolder.getName();
            if (idStr.equals(itemId)) {
                curNoteFolder = noteFolder;
                break;
            }
        }

        onFolderSelectedListener.onFolderSelected(curNoteFolder);
    }

    public ArrayList<EBookFolder> getSelectedItems() {
        ArrayList<EBookFolder> selected = new ArrayList<EBookFolder>();
        // Walks data rather than the map, so the result follows list order and leaves out selected
        // names that are no longer listed.
        for (EBookFolder noteFolder : data) {
            String idStr = noteFolder.getName();
            if (selectedItems.containsKey(idStr)) {
                selected.add(noteFolder);
            }
        }
        return selected;
    }

    public void clearSelectedItems() {
    	for (Map.Entry<String, CheckBox> entry : selectedItems.entrySet()) {
    		// Unticks each stored checkbox before the map is emptied, so rows on screen show the
    		// cleared state without a redraw.
    		entry.getValue().setChecked(false);
    	}
        selectedItems.clear();
    }
}
