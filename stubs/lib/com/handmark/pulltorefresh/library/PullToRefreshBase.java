/*
 * Stand-in for the pull-to-refresh library (1.x API) that the topic list uses; no registry serves
 * that version. A vertical layout that holds the refreshable view and a one-line header: pulling
 * down at the top past the header calls OnRefreshListener.onRefresh(), and onRefreshComplete()
 * ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DISTANCE = 80;
	protected final TextView header;
	private final T refreshableView;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setPadding(0, 10, 0, 10);
		header.setGravity(android.view.Gravity.CENTER);
		header.setText("下拉更新");
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first row at the top. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setText("下拉更新");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = isReadyForPull() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && isReadyForPull()) {
					downY = event.getY();
				}
				if (downY >= 0 && !refreshing) {
					header.setText(event.getY() - downY > PULL_DISTANCE ? "放開更新" : "下拉更新");
				}
				break;
			case MotionEvent.ACTION_UP:
				if (downY >= 0 && !refreshing && event.getY() - downY > PULL_DISTANCE && isReadyForPull()) {
					refreshing = true;
					header.setText("更新中…");
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
				downY = -1;
				break;
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				break;
		}
		return super.dispatchTouchEvent(event);
	}
}
