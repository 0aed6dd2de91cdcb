/*
 * Lets the user pick a year, filled in with the current one, and opens DetailServiceActivity for
 * it. search rejects a field that is not one to nine digits, clamps the year and builds a
 * "?year=YYYY&pagesize=99999" query. It passes that query under "arg" with the extras this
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

public class Express3Activity extends BaseActivty implements View.OnClickListener {
	TextView title;
	EditText yearField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_express3);

		title = (TextView) findViewById(R.id.title);
		yearField = (EditText) findViewById(R.id.yearField);

		String titleLv2 = getIntent().getStringExtra("titleLv2");
		title.setText(titleLv2);

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);

		yearField.setText(String.valueOf(year));
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before handling either button.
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
		// Integer.valueOf throws if the field is empty or not a number, so that stops the search
		// with a message first.
		if (!yearStr.matches("\\d{1,9}")) {
			new AlertDialog.Builder(this).setTitle("操作提示").setMessage("请输入正确的年份！")
					.setPositiveButton("确定", null).show();
			return;
		}
		// At most nine digits passed the check, so the value fits in an int.
		int year = Integer.valueOf(yearStr);

		StringBuilder sb = new StringBuilder();
		sb.append("?year=");
		// The year is clamped to 1753..9999; e.g. 1600 gives "?year=1753" and 12000 gives
		// "?year=9999".
		if (year < 1753) {
			sb.append(1753);
		} else if (year <= 9999) {
			sb.append(year);
		} else {
			sb.append(9999);
		}
		sb.append("&pagesize=99999");

		// DetailServiceActivity gets the incoming extras, titleLv2 among them, plus the built
		// query.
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
