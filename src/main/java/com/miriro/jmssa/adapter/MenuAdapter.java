/*
 * Builds one centered TextView per map entry and reuses a given convertView when it is already a
 * TextView. Each time a row is drawn, it is colored from the application's selected index, so a
 * new selection shows only after the adapter is redrawn.
 */
package com.miriro.jmssa.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miriro.jmssa.MainActivity;
import com.miriro.jmssa.data.AppData;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the news menu bar. Each entry gives its "Name"; the entry at the application's
 * selected news menu index is highlighted.
 */
public class MenuAdapter extends BaseAdapter {
	MainActivity ui;
	/**
	 * Held by reference, not copied, so changes to this list show only after notifyDataSetChanged.
	 */
	List<Map<String, Object>> menuItems;

	public MenuAdapter(MainActivity ui, List<Map<String, Object>> menuItems) {
		super();
		this.ui = ui;
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else {
			// Converts 12 dp to pixels. At density 2.0 this gives 24 px of padding left and right
			// and 12 px top and bottom.
			int padding = (int) (12 * ui.getResources().getDisplayMetrics().density);
			textView = new TextView(ui);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(padding, padding / 2, padding, padding / 2);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTextColor(Color.BLACK);
		}

		Map<String, Object> item = menuItems.get(position);
		// The cast fails if the NAME value is not a String.
		textView.setText((String) item.get(AppData.MenuMapKey.NAME));

		// 选中的栏目高亮
		if (position == ((AppData) ui.getApplication()).getSelectedNewsMenuIndex()) {
			textView.setBackgroundColor(Color.rgb(255, 200, 90));
		} else {
			textView.setBackgroundColor(Color.rgb(230, 230, 230));
		}

		return textView;
	}
}
