/*
 * A horizontally scrolling row whose child views come from a BaseAdapter. setAdapter swaps the
 * data observer, and buildItems clears and re-creates every item view, including whenever the
 * adapter reports a change. A click on an item reaches the listener with the item's position and
 * id.
 */
package com.miriro.jmssa.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 新闻栏目菜单：可横向滚动的一行，内容来自adapter
 */
public class HorizontalMenu extends HorizontalScrollView {
	LinearLayout itemLayout;
	BaseAdapter adapter;
	AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Rebuilding on every change keeps the row in step with the adapter, for example showing a new
	 * highlight after notifyDataSetChanged.
	 */
	DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildItems();
		}

		@Override
		public void onInvalidated() {
			buildItems();
		}
	};

	public HorizontalMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		// Unregistering the old adapter first stops its later changes from rebuilding this menu.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		buildItems();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	void buildItems() {
		itemLayout.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// No view is recycled: convertView is always null, so the adapter creates each item
			// from scratch.
			View item = adapter.getView(i, null, itemLayout);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// The AdapterView argument is null, so listeners must not rely on it.
						onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
					}
				}
			});
			itemLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}
}
