package com.welvolor.reader.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.welvolor.util.widget.ActionItem;
import com.gobyreader.android.R;

/**
 * The help entry of a popup menu: closes the menu and shows the help text in a dialog.
 */
public class HelpAction extends ActionItem {

	public HelpAction(final Activity activity, final PopupAction popup, final String helpText) {
		setIcon(activity.getResources().getDrawable(R.drawable.action_help));
		setTitle("說明");
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				new AlertDialog.Builder(activity)
						.setIcon(R.drawable.ic_question)
						.setTitle("說明")
						.setMessage(helpText)
						.setPositiveButton(R.string.lbl_ok, null)
						.show();
			}
		});
	}
}
