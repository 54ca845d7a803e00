/*
 * A horizontal bar built in code, holding a hidden up arrow, a hidden home image button and a
 * single-line white title. Behaviour comes in through the Action interface. setHomeAction takes
 * the icon once, sends every click on the home button to performAction, and only then makes the
 * button visible. IntentAction is the Action that starts a fixed intent from the context it was
 * given.
 */
package com.welvolor.util.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gobyreader.android.R;

/**
 * The bar at the top of each screen: an optional up arrow, the home button and the title.
 * Each layout holds it under the id actionbar.
 */
public class ActionBar extends LinearLayout {

	/**
	 * The bar asks for the drawable once, inside setHomeAction, and calls performAction with the
	 * clicked view on each tap.
	 */
	public interface Action {
		/** Drawable resource of the button. */
		int getDrawable();

		void performAction(View view);
	}

	/**
	 * Starts the given intent.
	 */
	public static class IntentAction implements Action {
		private Context context;
		private Intent intent;
		private int drawable;

		public IntentAction(Context context, Intent intent, int drawable) {
			this.context = context;
			this.intent = intent;
			this.drawable = drawable;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}

		@Override
		public void performAction(View view) {
			// The stored intent is started as given, and no flags are added here.
			context.startActivity(intent);
		}
	}

	private ImageView upIndicator;
	private ImageButton homeButton;
	private TextView titleView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		// 4 dp is converted to pixels for the screen density, for example 8 px at density 2.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);

		upIndicator = new ImageView(context);
		upIndicator.setImageResource(R.drawable.ic_action_goleft_bule);
		// The up arrow and the home button start GONE, so they take no room until they are
		// enabled.
		upIndicator.setVisibility(GONE);
		addView(upIndicator);

		homeButton = new ImageButton(context);
		homeButton.setBackgroundColor(Color.TRANSPARENT);
		homeButton.setVisibility(GONE);
		addView(homeButton);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setSingleLine(true);
		// The title gets twice the padding on its left side, for example 16 px at density 2, to
		// separate it from the icons.
		titleView.setPadding(pad * 2, 0, pad, 0);
		addView(titleView);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setTitle(int resid) {
		titleView.setText(resid);
	}

	/**
	 * Each call replaces the icon and the click listener, so calling it again swaps to the new
	 * action.
	 */
	public void setHomeAction(final Action action) {
		homeButton.setImageResource(action.getDrawable());
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		homeButton.setVisibility(VISIBLE);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		upIndicator.setVisibility(show ? VISIBLE : GONE);
	}
}
