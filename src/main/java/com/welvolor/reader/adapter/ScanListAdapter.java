/*
 * Shows scan results as rows giving each ScanBook's name and its folder, with any storage mount
 * path in the folder replaced by that storage's display name. The storage list comes from the
 * application object at construction, and that object must be a GobyApp.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.pojo.EBookFolder;
import com.welvolor.reader.pojo.ScanBook;
import com.gobyreader.android.R;

import java.util.ArrayList;
import java.util.List;

public class ScanListAdapter extends ArrayAdapter<ScanBook> {
	final String TAG = "ScanListAdapter";
	private LayoutInflater li;
	ArrayList<EBookFolder> storageList = new ArrayList<EBookFolder>();
	
	public ScanListAdapter(Context context, List<ScanBook> items) {
		super(context, 0, items);
		li = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		GobyApp gobyApp = (GobyApp)context.getApplicationContext();
        storageList = gobyApp.getStorageList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScanBook item = getItem(position);
		View v = convertView;
		if (v == null) {
			v = li.inflate(R.layout.scan_result_detail, null);
		}
		// The null checks let the row layout leave out either text view.
		TextView idView = (TextView) v.findViewById(R.id.itemId);
		if (idView != null) {
			idView.setText(item.getName());
		}
		TextView captionView = (TextView) v.findViewById(R.id.itemCaption);
		if (captionView != null) {
			// Show storage names instead of their mount paths
			String tmp = item.getDir();
			for(EBookFolder sdcard:storageList){
				Log.d(TAG, "-->" + sdcard.getPath());
				Log.d(TAG, "*** " + tmp);
				// Each storage entry replaces every occurrence of its path, in list order; e.g.
				// folder /mnt/sdcard/books with an entry whose path is /mnt/sdcard and whose name
				// is SD shows SD/books.
				tmp = tmp.replace(sdcard.getPath(), sdcard.getName());
			}
			captionView.setText(tmp);
		}
		
		return v;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
}
