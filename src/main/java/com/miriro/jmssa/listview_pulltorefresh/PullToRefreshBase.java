/*
 * A vertical LinearLayout that puts a subclass-made view between a hidden header label and a
 * hidden footer label. dispatchTouchEvent feeds touches to handlePull, which compares the drag
 * distance from the down point with a 50 dp threshold and with the subclass's readiness checks.
 * When a pull starts, it shows the matching label and calls the listener. pullRefreshing and
 * pullLoading stay set until the caller reports completion, and handlePull starts no new pull
 * while either is set.
 */
package com.miriro.jmssa.listview_pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的容器：顶部一行提示，下面是可刷新的view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	T refreshableView;
	TextView headerText;
	TextView footerText;
	OnRefreshListener<T> refreshListener;
	CharSequence lastUpdatedLabel;
	boolean pullRefreshing = false;
	boolean pullLoading = false;
	/**
	 * True from the move that starts a pull until the next ACTION_DOWN; while it is true, every
	 * event is consumed here.
	 */
	boolean pulled = false;
	float downY;
	float pullThreshold;
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Rechecks pullRefreshing when it runs, so the listener is not called if the flag was cleared
	 * before the delay ran out.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (pullRefreshing && refreshListener != null) {
				refreshListener.onPullDownToRefresh(PullToRefreshBase.this);
			}
		}
	};

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 50 dp in pixels, for example 100 px at density 2.0.
		pullThreshold = 50 * context.getResources().getDisplayMetrics().density;

		headerText = createLabel(context);
		addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		refreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets this view fill the space left between the two labels.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		footerText = createLabel(context);
		footerText.setText("正在加载...");
		addView(footerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	TextView createLabel(Context context) {
		TextView label = new TextView(context);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		label.setPadding(padding, padding, padding, padding);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(GONE);
		return label;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// 已到顶部，可以下拉刷新
	protected abstract boolean isReadyForPullDown();

	// 最后一项已完整显示，可以上拉加载
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedLabel = label;
		updateHeader();
	}

	public boolean isPullRefreshing() {
		return pullRefreshing;
	}

	public boolean isPullLoading() {
		return pullLoading;
	}

	/**
	 * 显示刷新状态，delayMillis后开始刷新
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		setPullRefreshing(true);
		handler.removeCallbacks(refreshRunnable);
		// Removing the pending run first keeps only one queued, so repeated calls restart the
		// delay instead of refreshing twice.
		handler.postDelayed(refreshRunnable, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		handler.removeCallbacks(refreshRunnable);
		setPullRefreshing(false);
	}

	public void onPullUpRefreshComplete() {
		pullLoading = false;
		footerText.setVisibility(GONE);
	}

	void setPullRefreshing(boolean refreshing) {
		pullRefreshing = refreshing;
		updateHeader();
	}

	void updateHeader() {
		// The header only ever shows the refreshing text, so it is hidden whenever pullRefreshing
		// is false.
		StringBuilder text = new StringBuilder("正在刷新...");
		if (lastUpdatedLabel != null) {
			text.append("\n最后更新：").append(lastUpdatedLabel);
		}
		headerText.setText(text);
		headerText.setVisibility(pullRefreshing ? VISIBLE : GONE);
	}

	/**
	 * 先于子view看到整个手势（列表滚动时也不会被其屏蔽）；触发刷新/加载后取消子view的手势并接管余下事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Read before handlePull, so the cancel is sent only on the event that first starts a
		// pull.
		boolean wasPulled = pulled;
		if (handlePull(ev)) {
			if (!wasPulled) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// The cancel goes to the children so the list drops its pressed or scrolling state
				// before this view takes over the rest of the gesture.
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		// Returning true for ACTION_DOWN even when no child handled it keeps the rest of the
		// gesture coming here, so a pull can start over an empty area.
		return super.dispatchTouchEvent(ev) || ev.getAction() == MotionEvent.ACTION_DOWN;
	}

	/**
	 * 在顶部下拉超过阈值则刷新，在底部上拉超过阈值则加载更多
	 */
	boolean handlePull(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulled || pullRefreshing || pullLoading) {
				break;
			}
			// Positive dy is a downward drag. With a 100 px threshold, a down at y 200 and a move
			// to 320 gives dy 120, which refreshes if the list is at its top.
			float dy = ev.getY() - downY;
			if (dy > pullThreshold && isReadyForPullDown()) {
				pulled = true;
				setPullRefreshing(true);
				if (refreshListener != null) {
					refreshListener.onPullDownToRefresh(this);
				}
			} else if (dy < -pullThreshold && isReadyForPullUp()) {
				pulled = true;
				pullLoading = true;
				footerText.setVisibility(VISIBLE);
				if (refreshListener != null) {
					refreshListener.onPullUpToRefresh(this);
				}
			}
			break;
		}
		return pulled;
	}
}
