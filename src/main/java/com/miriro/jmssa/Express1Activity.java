/*
 * Lets the user pick a start and end year-month and opens DetailServiceActivity to search that
 * range. The fields start out filled with the previous month and the current month. search
 * validates the four fields, clamps each value into a fixed range and builds a query string. That
 * string is added under "arg" to the extras this activity received.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class Express1Activity extends BaseActivty implements View.OnClickListener {
	TextView title;
	EditText stYearField;
	EditText stMonthField;
	EditText etYearField;
	EditText etMonthField;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_express1);

		title = (TextView) findViewById(R.id.title);
		stYearField = (EditText) findViewById(R.id.stYearField);
		stMonthField = (EditText) findViewById(R.id.stMonthField);
		etYearField = (EditText) findViewById(R.id.etYearField);
		etMonthField = (EditText) findViewById(R.id.etMonthField);

		String titleLv2 = getIntent().getStringExtra("titleLv2");
		title.setText(titleLv2);

		// Calendar.MONTH is zero-based, hence the +1; after the add of -1 month the year rolls
		// back too, so in January of year Y the start becomes December of Y-1.
		Calendar c = Calendar.getInstance();
		int etYear = c.get(Calendar.YEAR);
		int etMonth = c.get(Calendar.MONTH) + 1;

		c.add(Calendar.MONTH, -1);
		int stYear = c.get(Calendar.YEAR);
		int stMonth = c.get(Calendar.MONTH) + 1;

		stYearField.setText(String.valueOf(stYear));
		stMonthField.setText(String.valueOf(stMonth));
		etYearField.setText(String.valueOf(etYear));
		etMonthField.setText(String.valueOf(etMonth));

	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any click is handled, whatever the button.
		imm.hideSoftInputFromWindow(stYearField.getWindowToken(), 0);

		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			finish();
			break;
		case R.id.searchButton:
			search();
			break;
		}
	}

	void search() {
		String stYearStr = stYearField.getText().toString();
		String stMonthStr = stMonthField.getText().toString();
		String etYearStr = etYearField.getText().toString();
		String etMonthStr = etMonthField.getText().toString();

		// Integer.valueOf throws on empty or non-numeric text, so such a field stops the search with
		// a message first.
		if (!stYearStr.matches("\\d{1,9}") || !stMonthStr.matches("\\d{1,9}")
				|| !etYearStr.matches("\\d{1,9}") || !etMonthStr.matches("\\d{1,9}")) {
			new AlertDialog.Builder(this).setTitle("操作提示").setMessage("请输入正确的年份和月份！")
					.setPositiveButton("确定", null).show();
			return;
		}
		// The regex allows at most nine digits, so these values always fit in an int and
		// Integer.valueOf cannot overflow.
		int stYear = Integer.valueOf(stYearStr);
		int stMonth = Integer.valueOf(stMonthStr);
		int etYear = Integer.valueOf(etYearStr);
		int etMonth = Integer.valueOf(etMonthStr);

		StringBuilder sb = new StringBuilder();
		sb.append("?st=");
		// Years are clamped to 1753..9999 and months to 1..12, written as two digits; e.g. start
		// 2023/12 and end 2024/1 give "?st=202312&et=202401&pagesize=99999", a year of 1700
		// becomes 1753 and a month of 0 becomes "01".
		if (stYear < 1753) {
			sb.append(1753);
		} else if (stYear <= 9999) {
			sb.append(stYear);
		} else {
			sb.append(9999);
		}
		if (stMonth < 1) {
			sb.append(0).append(1);
		} else if (stMonth < 10) {
			sb.append(0).append(stMonth);
		} else if (stMonth <= 12) {
			sb.append(stMonth);
		} else {
			sb.append(12);
		}
		sb.append("&et=");
		if (etYear < 1753) {
			sb.append(1753);
		} else if (etYear <= 9999) {
			sb.append(etYear);
		} else {
			sb.append(9999);
		}
		if (etMonth < 1) {
			sb.append(0).append(1);
		} else if (etMonth < 10) {
			sb.append(0).append(etMonth);
		} else if (etMonth <= 12) {
			sb.append(etMonth);
		} else {
			sb.append(12);
		}
		// The same fixed page size is appended to every query.
		sb.append("&pagesize=99999");

		// The target activity receives the incoming extras, such as titleLv2, plus the new "arg"
		// query.
		Bundle extras = getIntent().getExtras();
		extras.putString("arg", sb.toString());
		Log.e("arg=多少", sb.toString());
		startActivity(extras, DetailServiceActivity.class);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen directly.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
