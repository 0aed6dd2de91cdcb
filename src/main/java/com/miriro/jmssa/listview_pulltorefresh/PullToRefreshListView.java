/*
 * Supplies a plain ListView to PullToRefreshBase. It decides from the list's child positions
 * whether the list is at its very top or shows its last item completely.
 */
package com.miriro.jmssa.listview_pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载更多的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		// An empty list has nothing to scroll, so a pull down is always allowed.
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int last = listView.getCount() - 1;
		if (last < 0 || listView.getLastVisiblePosition() < last) {
			return false;
		}
		// Child indexes count from the first visible item. With 20 items, last is 19, and with
		// first visible 12 the last row is child 7.
		View lastChild = listView.getChildAt(last - listView.getFirstVisiblePosition());
		return lastChild != null
				&& lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
