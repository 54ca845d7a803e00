package com.welvolor.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged to a new place: press a row, move, let go over the row
 * whose place it takes. The DropListener then gets both positions.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;

	private int dragPos = INVALID_POSITION;
	private View dragView;
	private float downY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			dragPos = pointToPosition((int) ev.getX(), y);
			if (dragPos != INVALID_POSITION) {
				dragView = getChildAt(dragPos - getFirstVisiblePosition());
				downY = ev.getY();
				return true;
			}
		}
		if (dragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The row follows the finger.
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragView.setTranslationY(0);
			int from = dragPos;
			dragPos = INVALID_POSITION;
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				int to = targetPosition(y);
				if (to != from) {
					dropListener.drop(from, to);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * The row under y; above the first row the first, below the last the last.
	 */
	private int targetPosition(int y) {
		int n = getChildCount();
		for (int i = 0; i < n - 1; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + n - 1;
	}
}
