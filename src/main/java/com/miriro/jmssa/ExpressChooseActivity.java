/*
 * Shows a single-choice list of strings from the array resource named by the "dataId" extra, with
 * the row at "checkedId" preselected. Tapping a row moves the check mark, and OK returns the
 * chosen index as "checkedId" with RESULT_OK. Back, or OK with no row ever checked, closes without
 * setting a result. checkedView holds the row view now shown as checked, so a tap can uncheck it.
 */
package com.miriro.jmssa;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

public class ExpressChooseActivity extends BaseActivty implements View.OnClickListener, AdapterView.OnItemClickListener {
	TextView titleText;
	ListView list;
	int dataId;
	String[] listData;
	ArrayAdapter<String> adapter;
	CheckedTextView checkedView;
	int checkedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_choose);
		titleText = (TextView) findViewById(R.id.title);
		list = (ListView) findViewById(R.id.list);

		String title = getIntent().getExtras().getString("title");
		titleText.setText(title);
		checkedId = getIntent().getExtras().getInt("checkedId");
		dataId = getIntent().getExtras().getInt("dataId");
		listData = getResources().getStringArray(dataId);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, listData) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView ctv = (CheckedTextView) super.getView(position, convertView, parent);
				// Rows are recycled, so the checked state is set again by position each time, and
				// the view showing the checked row is remembered.
				if (checkedId == position) {
					checkedView = ctv;
					ctv.setChecked(true);
				} else {
					ctv.setChecked(false);
				}
				return ctv;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			finish();
			break;
		case R.id.okButton:
			ok();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Unchecks the previous row view first so that only one row appears checked.
		if (checkedView != null) {
			checkedView.setChecked(false);
		}
		checkedView = (CheckedTextView) view;
		checkedView.setChecked(true);
		checkedId = position;
	}

	void ok() {
		// checkedView stays null when no row was tapped and the preselected row was never drawn,
		// e.g. a checkedId outside the list; the screen then closes with no result.
		if (checkedView == null) {
			finish();
			return;
		}
		Intent intent = new Intent();
		Bundle bun = new Bundle();
		bun.putInt("checkedId", checkedId);
		intent.putExtras(bun);
		setResult(RESULT_OK, intent);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
