package com.welvolor.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvolor.util.widget.ActionItem;

/**
 * A popup menu shown at its anchor view: one row (icon and title) per ActionItem; a tap on a
 * row runs the item's listener, which dismisses the popup itself.
 */
public class PopupAction {
	private View anchor;
	private PopupWindow window;
	private LinearLayout list;
	private int pad;

	public PopupAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(0xEE, 0x33, 0x33, 0x33)));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		Context context = anchor.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);

		ImageView icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		row.addView(icon);

		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setPadding(pad, 0, 0, 0);
		row.addView(title);

		row.setOnClickListener(item.getListener());
		list.addView(row);
	}

	/**
	 * 4, the only style the callers pass, is the automatic one: the system's popup animation.
	 */
	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle == 4 ? -1 : 0);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
