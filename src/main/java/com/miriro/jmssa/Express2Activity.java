/*
 * Lets the user pick one year and month, filled in with the current month, and opens
 * DetailServiceActivity for it. search validates both fields and clamps them. It builds a
 * "?month=YYYYMM&pagesize=99999" query and passes it under "arg" together with the extras this
 * activity received.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class Express2Activity extends BaseActivty implements View.OnClickListener {
	TextView title;
	EditText yearField;
	EditText monthField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_express2);

		title = (TextView) findViewById(R.id.title);
		yearField = (EditText) findViewById(R.id.yearField);
		monthField = (EditText) findViewById(R.id.monthField);

		String titleLv2 = getIntent().getStringExtra("titleLv2");
		title.setText(titleLv2);

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to show the usual month number.
		int month = c.get(Calendar.MONTH) + 1;

		yearField.setText(String.valueOf(year));
		monthField.setText(String.valueOf(month));
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before either button is handled.
		imm.hideSoftInputFromWindow(yearField.getWindowToken(), 0);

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
		String yearStr = yearField.getText().toString();
		String monthStr = monthField.getText().toString();

		// Integer.valueOf throws on an empty or non-numeric field, so an invalid entry stops the
		// search with a message first.
		if (!yearStr.matches("\\d{1,9}") || !monthStr.matches("\\d{1,9}")) {
			new AlertDialog.Builder(this).setTitle("操作提示").setMessage("请输入正确的年份和月份！")
					.setPositiveButton("确定", null).show();
			return;
		}
		// The nine-digit limit in the regex keeps both values within int range.
		int year = Integer.valueOf(yearStr);
		int month = Integer.valueOf(monthStr);

		StringBuilder sb = new StringBuilder();
		sb.append("?month=");
		// The year is clamped to 1753..9999 and the month to 01..12; e.g. year 2024 month 7 gives
		// "?month=202407", and month 13 becomes "12".
		if (year < 1753) {
			sb.append(1753);
		} else if (year <= 9999) {
			sb.append(year);
		} else {
			sb.append(9999);
		}
		if (month < 1) {
			sb.append(0).append(1);
		} else if (month < 10) {
			sb.append(0).append(month);
		} else if (month <= 12) {
			sb.append(month);
		} else {
			sb.append(12);
		}
		sb.append("&pagesize=99999");

		// The incoming extras, including titleLv2, travel on to DetailServiceActivity along with
		// "arg".
		Bundle extras = getIntent().getExtras();
		extras.putString("arg", sb.toString());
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
