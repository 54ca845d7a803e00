/*
 * Builds a dialog in code with a name field, a URL field and OK and Cancel buttons, and writes the
 * result through the activity's content resolver. The website argument picks the mode: null
 * inserts a new row, and anything else updates the row with that website's id. After the write, a
 * new BWebSite carrying the entered values and the id goes back to the activity, and then the
 * dialog closes. If either field is empty, a toast is shown and the dialog stays open.
 */
package com.welvolor.reader.widget;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvolor.reader.activity.WebsiteListActivity;
import com.welvolor.reader.data.WebsiteData;
import com.welvolor.reader.pojo.BWebSite;
import com.welvolor.util.utils.Utils;
import com.gobyreader.android.R;

/**
 * Asks for a website's name and URL. With no website it adds a row and calls onWebsiteAdded;
 * with one it updates that row and calls onWebsiteUpdated.
 */
public class WebsiteInputDialog extends Dialog {

	public WebsiteInputDialog(final WebsiteListActivity activity, final BWebSite website) {
		super(activity);
		// In add mode the title is a literal string, and in edit mode it comes from a resource.
		setTitle(website == null ? "新增網站" : activity.getString(R.string.lbl_edit));

		final EditText nameText = new EditText(activity);
		nameText.setHint(R.string.lbl_name);
		final EditText urlText = new EditText(activity);
		urlText.setHint("網址");
		// Edit mode prefills both fields, so OK with no changes rewrites the same values.
		if (website != null) {
			nameText.setText(website.getName());
			urlText.setText(website.getUrl());
		}

		Button okButton = new Button(activity);
		okButton.setText(R.string.lbl_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameText.getText().toString();
				String url = urlText.getText().toString();
				// Both fields are required. Returning here writes nothing and leaves the dialog
				// showing.
				if (Utils.isEmpty(name) || Utils.isEmpty(url)) {
					Utils.alert(activity, "請輸入網站名稱及網址");
					return;
				}
				ContentValues values = new ContentValues();
				values.put(WebsiteData.WebsiteColumns.WEBSITE_NAME, name);
				values.put(WebsiteData.WebsiteColumns.WEBSITE_URL, url);
				// A fresh object is built, so the passed website keeps its old values and the
				// activity gets the entered ones.
				BWebSite site = new BWebSite();
				site.setName(name);
				site.setUrl(url);
				if (website == null) {
					Uri uri = activity.getContentResolver().insert(
							WebsiteData.WebsiteColumns.CONTENT_URI, values);
					// The new row's id is the last path segment of the URI that the insert
					// returns.
					site.setId((int) ContentUris.parseId(uri));
					activity.onWebsiteAdded(site);
				} else {
					site.setId(website.getId());
					activity.getContentResolver().update(ContentUris.withAppendedId(
							WebsiteData.WebsiteColumns.CONTENT_URI, website.getId()), values, null, null);
					activity.onWebsiteUpdated(site);
				}
				dismiss();
			}
		});

		Button cancelButton = new Button(activity);
		cancelButton.setText(R.string.lbl_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		LinearLayout buttons = new LinearLayout(activity);
		// A width of 0 with weight 1 for each button splits the row evenly between OK and Cancel.
		buttons.addView(okButton, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(nameText);
		content.addView(urlText);
		content.addView(buttons);
		setContentView(content);
	}

}
