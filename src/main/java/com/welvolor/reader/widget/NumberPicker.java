/*
 * Shows an integer between a minus and a plus button, and each tap moves it by one while it stays
 * inside CommonValues.minRange to maxRange. Those bounds are read on every click rather than
 * stored. setCurrent is the only place where the field and the shown text change, and both change
 * together there.
 */
package com.welvolor.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvolor.reader.data.CommonValues;

/**
 * A number with - and + buttons that step it by one, within CommonValues.minRange and maxRange
 * (read at each step, since BookPreferences sets them before showing the picker).
 */
public class NumberPicker extends LinearLayout {

	public interface OnNumberChangedListener {
		void onChanged(int newVal);
	}

	/**
	 * Stays 0, with the text empty, until setCurrent is first called.
	 */
	private int current;
	private TextView text;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The strict comparison stops at the bound. With minRange 1, a tap at 1 does
				// nothing and a tap at 2 gives 1.
				if (current > CommonValues.minRange) {
					setCurrent(current - 1);
				}
			}
		});
		addView(minus);

		text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		text.setGravity(Gravity.CENTER);
		text.setMinEms(3);
		addView(text);

		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (current < CommonValues.maxRange) {
					setCurrent(current + 1);
				}
			}
		});
		addView(plus);
	}

	/**
	 * No clamping happens here. With maxRange 10 and a set value of 12, plus does nothing and
	 * minus gives 11, so the buttons only move back toward the range.
	 */
	public void setCurrent(int current) {
		this.current = current;
		text.setText(String.valueOf(current));
	}

	public int getCurrent() {
		return current;
	}
}
