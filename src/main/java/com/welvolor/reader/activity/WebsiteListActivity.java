/*
 * Shows the saved websites, read from the website content provider and sorted by name, and lets
 * the user open, add, edit or delete them. onCreate sets up the action bar. It then calls
 * createWebsiteList, which loads the provider rows into websiteList and hands that list to the
 * adapter, and then createListenser, which wires the buttons and row clicks. A tap opens the row's
 * URL in HaodooWebActivity. A long press, or the adapter's selection callback, shows a popup whose
 * delete and edit actions first record the row in selectedWebSite. websiteList is the one list
 * shared by the adapter and every handler, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvolor.reader.adapter.WebsiteListAdapter;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.data.WebsiteData;
import com.welvolor.reader.pojo.BWebSite;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.reader.widget.PopupAction;
import com.welvolor.reader.widget.WebsiteInputDialog;
import com.welvolor.util.widget.ActionBar;
import com.welvolor.util.widget.ActionItem;
import com.gobyreader.android.R;

import java.util.ArrayList;

public class WebsiteListActivity extends BaseActivity implements
		WebsiteListAdapter.OnWebsiteSelectedListener {

	String TAG = getClass().getSimpleName();

	/**
	 * Backing list for the adapter. readWebsiteDB replaces it with a new instance, so the adapter
	 * must receive it only after that read.
	 */
	ArrayList<BWebSite> websiteList = new ArrayList<BWebSite>();

	ListView websiteListView;

	WebsiteListAdapter adapter;

	/**
	 * Row last picked from the popup. onWebsiteUpdated writes straight into it, so a popup action
	 * must have set it first.
	 */
	BWebSite selectedWebSite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.website_list);

		if (CommonValues.isFreeVersion) {
			createAdmod();
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.internet_download);

		actionBar.setHomeAction(new HomeAction(this));
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Must run before createListenser, which attaches its listeners to the websiteListView
		// found here.
		createWebsiteList();

		createListenser();

	}

	/**
	 * Init UI Listener
	 */
	private void createListenser() {
		Button addNewbutton = (Button) findViewById(R.id.addnewButton);
		addNewbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// null is passed where editWebsite passes the chosen row.
				WebsiteInputDialog dlg = new WebsiteInputDialog(
						WebsiteListActivity.this, null);
				dlg.show();
			}
		});

		websiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(WebsiteListActivity.this,
						HaodooWebActivity.class);
				if (!websiteList.get(pos).getUrl().startsWith("http://")
						&& !websiteList.get(pos).getUrl().startsWith("https://")) {
					websiteList.get(pos).setUrl(
							"http://" + websiteList.get(pos).getUrl());
				}
				intent.putExtra("_sel_haodoo_link", websiteList.get(pos)
						.getUrl());
				startActivity(intent);
			}
		});
		websiteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {
				showWebsitePopup(v, pos);
				// Returning true consumes the long press, so the ordinary item click does not also
				// open the site.
				return true;
			}
		});

		ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void showWebsitePopup(View v, final int pos) {
		// The popup is anchored to the pressed row's view.
		final PopupAction mQuickAction = new PopupAction(v);

		// 刪除
		ActionItem deleteAction = new ActionItem();
		deleteAction.setIcon(getResources().getDrawable(R.drawable.action_delete));
		deleteAction.setTitle(getString(R.string.lbl_delete));
		deleteAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				// Recorded before acting so the later update callback knows which entry to change.
				selectedWebSite = websiteList.get(pos);
				deleteWebSite(pos);
			}
		});
		mQuickAction.addActionItem(deleteAction);

		// 編輯
		ActionItem renameAction = new ActionItem();
		renameAction.setIcon(getResources()
				.getDrawable(R.drawable.action_rename));
		renameAction.setTitle(getString(R.string.lbl_edit));
		renameAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				selectedWebSite = websiteList.get(pos);
				editWebsite(pos);
			}
		});
		mQuickAction.addActionItem(renameAction);

		mQuickAction.setAnimStyle(4);

		mQuickAction.show();
	}

	/**
	 * Create Website list
	 */
	private void createWebsiteList() {
		websiteListView = (ListView) findViewById(R.id.websiteList);

		adapter = new WebsiteListAdapter(this);

		// Must come before setData, because the read swaps websiteList for a new list. Reversed,
		// the adapter would keep the old, empty one.
		readWebsiteDB();
		adapter.setData(websiteList);
		websiteListView.setAdapter(adapter);
	}

	private void readWebsiteDB() {
		websiteList = new ArrayList<BWebSite>();
		// Rows come back sorted by site name, which sets the list order.
		String orderBy = "webname";
		Cursor cursor = this.getContentResolver().query(
				WebsiteData.WebsiteColumns.CONTENT_URI, null, null, null,
				orderBy);
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop adds
			// nothing and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				// 指標 > ID
				int idIndex = cursor.getColumnIndexOrThrow("_id");
				// 指標 > Name
				int nameIndex = cursor
						.getColumnIndexOrThrow("webname");
				// 指標 > URL
				int urlIndex = cursor.getColumnIndexOrThrow("weburl");

				BWebSite website = new BWebSite();
				website.setId(cursor.getInt(idIndex));
				website.setName(cursor.getString(nameIndex));
				website.setUrl(cursor.getString(urlIndex));
				websiteList.add(website);

				cursor.moveToNext();
			}
			// Closed only after every row has been copied into BWebSite objects.
			cursor.close();
		} else {
			Log.d(TAG, "Nothing selected");
		}
	}

	private void deleteWebSite(final int pos) {
		BWebSite website = websiteList.get(pos);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_goby_home);
		// The confirmation title is formatted with the site name.
		alert.setTitle(getString(R.string.msg_delete_website, website.getName()));

		alert.setPositiveButton(R.string.lbl_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Uses the position captured when the popup opened.
						deleteWebsiteDB(pos);
					}
				})
				.setNegativeButton(R.string.lbl_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.create();
		alert.show();
	}

	private void deleteWebsiteDB(int pos) {
		BWebSite website = websiteList.get(pos);
		// The entry leaves the list and the view is refreshed before the provider delete runs.
		websiteList.remove(pos);

		adapter.notifyDataSetChanged();

		// Deletes by row id, not by position. For example, id 7 gives the selection "_id = 7".
		String selection = "_id = " + website.getId();
		final Uri uri = WebsiteData.WebsiteColumns.CONTENT_URI;
		Log.d(TAG, "URI :" + uri);
		this.getContentResolver().delete(uri, selection, null);
	}

	private void editWebsite(final int pos) {
		WebsiteInputDialog dlg = new WebsiteInputDialog(this,
				websiteList.get(pos));
		dlg.show();
	}

	@Override
	public void onWebsiteSelected(BWebSite website, View v) {
		// Stays 0 when no name matches, so the popup then opens for the first row. With duplicate
		// names, the first match wins.
		int target = 0;
		for (int i = 0; i < websiteList.size(); i++) {
			if (websiteList.get(i).getName().equals(website.getName())) {
				target = i;
				break;
			}
		}
		Log.d(TAG, "target : " + target);
		showWebsitePopup(v, target);
	}

	public void onWebsiteAdded(BWebSite website) {
		// Appended at the end. Name order returns only on the next provider read.
		websiteList.add(website);
		adapter.notifyDataSetChanged();
	}

	public void onWebsiteUpdated(BWebSite website) {
		// selectedWebSite is the same object held in websiteList, so mutating it and notifying
		// redraws the row.
		selectedWebSite.setName(website.getName());
		selectedWebSite.setUrl(website.getUrl());
		adapter.notifyDataSetChanged();
	}
}
