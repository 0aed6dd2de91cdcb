/*
 * Lets the user view and change SMS subscription settings: a mobile number and six on/off flags.
 * `init` loads the current settings from the server with the inherited `getJsonArray` and fills
 * the form from the first returned object. `onClick` hides the keyboard and then either finishes
 * or calls `commit`. `commit` runs `check`, which rejects a blank number and snapshots the
 * checkboxes as "1"/"0" strings into fields. `CommitTask` then reads those fields to build the
 * request and reports the outcome in an alert.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSActivity extends BaseActivty implements
		android.view.View.OnClickListener {
	AppData appData;

	TextView titleText;
	EditText phoneField;

	CheckBox checkBox_jf;
	CheckBox checkBox_yb;
	CheckBox checkBox_ylj;
	CheckBox checkBox_syj;
	CheckBox checkBox_zybx;
	CheckBox checkBox_news;

	String mobile;
	
	/**
	 * Written by `check` on the UI thread and read by `CommitTask.doInBackground`, so they hold
	 * the form state at the moment of submission.
	 */
	String jf;
	String yb;
	String ylj;
	String syj;
	String zybx;
	String news;
	
	String titleLv2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sms);

		appData = (AppData) this.getApplication();

		Bundle bundle = this.getIntent().getExtras();
		titleLv2 = bundle.getString("titleLv2");

		checkBox_jf = (CheckBox) this.findViewById(R.id.checkBox_jf);
		checkBox_yb = (CheckBox) this.findViewById(R.id.checkBox_yb);
		checkBox_ylj = (CheckBox) this.findViewById(R.id.checkBox_ylj);
		checkBox_syj = (CheckBox) this.findViewById(R.id.checkBox_syj);
		checkBox_zybx = (CheckBox) this.findViewById(R.id.checkBox_zybx);
		checkBox_news = (CheckBox) this.findViewById(R.id.checkBox_news);

		phoneField = (EditText) this.findViewById(R.id.phoneField);

		titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText(titleLv2);
		
		init();
	}
	
	private void init(){
		AsyncTask<Void, Void, JSONArray> initTask = new AsyncTask<Void, Void, JSONArray>() {
			ProgressDialog wait;
			AlertDialog alert;
			Map<String, Object> outArgs;
			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(SMSActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在加载...");
				wait.setButton("取消", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	cancel(true);
		            }
		        });
				wait.setCancelable(false);
				wait.show();
			}
			@Override
			protected JSONArray doInBackground(Void... params) {
				String path = appData.ip+"/DataService/MsgOrderInfoSearch.aspx";
				HashMap<String, Object> params2 = new HashMap<String, Object>();
				// Sends an empty parameter map; the result is whatever `getJsonArray` returns,
				// including possibly null.
				JSONArray array = getJsonArray(path, true, params2);
				return array;
			}
			@Override
			protected void onPostExecute(JSONArray array) {
				// Dismissing first ensures the dialog closes even when the parsing below throws.
				wait.dismiss();
				
				try{
					// A null or empty array throws here and is caught, leaving the form at its
					// layout defaults. Each field is set only when its key is present and not JSON
					// null, and a box is checked only when the value is exactly "1".
					JSONObject object = array.getJSONObject(0);
					
					if (!object.isNull("Mobile"))
						phoneField.setText(object.getString("Mobile"));
					
					if (!object.isNull("JfFlag"))
						checkBox_jf.setChecked(object.getString("JfFlag").equals("1"));
					
					if (!object.isNull("YBFlag"))
						checkBox_yb.setChecked(object.getString("YBFlag").equals("1"));
					
					if (!object.isNull("YLJFlag"))
						checkBox_ylj.setChecked(object.getString("YLJFlag").equals("1"));
					
					if (!object.isNull("SYJFlag"))
						checkBox_syj.setChecked(object.getString("SYJFlag").equals("1"));
					
					if (!object.isNull("ZYBXFlag"))
						checkBox_zybx.setChecked(object.getString("ZYBXFlag").equals("1"));
					
					if (!object.isNull("NewsFlag"))
						checkBox_news.setChecked(object.getString("NewsFlag").equals("1"));
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		initTask.execute();
	}

	@Override
	public void onClick(View v) {
		// Runs for every click, before dispatching on the view id.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0); // 强制隐藏键盘

		switch (v.getId()) {
		case R.id.backButton: {
			finish();
			break;
		}
		case R.id.commitButton: {
			commit();
			break;
		}
		}
	}

	/**
	 * The only rule is a non-blank number: "  " fails with an alert and returns false. The
	 * untrimmed text is what gets stored in `this.mobile`.
	 */
	boolean check() {
		String msg = null;
		String mobile = phoneField.getText().toString();
		if (mobile.trim().length() == 0) {
			msg = "请输入手机号码！";
		}
		if (msg == null) {
			this.mobile = mobile;
			
			jf = checkBox_jf.isChecked() ? "1" : "0";
			yb = checkBox_yb.isChecked() ? "1" : "0";
			ylj = checkBox_ylj.isChecked() ? "1" : "0";
			syj = checkBox_syj.isChecked() ? "1" : "0";
			zybx = checkBox_zybx.isChecked() ? "1" : "0";
			news = checkBox_news.isChecked() ? "1" : "0";
			
			return true;
		} else {
			new AlertDialog.Builder(this).setTitle("操作提示").setMessage(msg)
					.setPositiveButton("确定", null).show();
			return false;
		}
	}

	void commit() {
		// The task starts only after `check` has filled `mobile` and the flag fields it depends
		// on.
		if (check()) {
			CommitTask task = new CommitTask();
			task.execute();
		}
	}

	class CommitTask extends AsyncTask<Void, Void, Map<String, Object>> {
		ProgressDialog wait;
		AlertDialog alert;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wait = new ProgressDialog(SMSActivity.this);
			wait.setTitle("网络连接");
			wait.setMessage("正在加载...");
			wait.setButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			wait.setCancelable(false);
			wait.show();
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			// Only `mobile` is encoded, because the flags are always "1" or "0".
			String path = appData.ip + "/DataService/doMsgOrder.aspx?"
					+ "jf=" + jf
					+ "&yb=" + yb
					+ "&ylj=" + ylj
					+ "&syj=" + syj
					+ "&zybx=" + zybx
					+ "&news=" + news
					+ "&mobile=" + Uri.encode(mobile);
			Map<String, Object> result = baseCommit(path, true);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			wait.dismiss();
			// An empty map is treated as a network failure. Otherwise `result` must be an Integer
			// and `msg` a String. On success, confirming the alert finishes the activity. On a
			// server error, the message is shown and the form stays open for another try.
			if (result.size() == 0) {
				alert = new AlertDialog.Builder(SMSActivity.this)
						.setTitle("操作提示")
						.setMessage("网络连接失败！")
						.setPositiveButton("确定", null)
						.show();
			} else {
				int resultId = (Integer) result.get("result");
				String msg = (String) result.get("msg");
				if (resultId == 0) {
					alert = new AlertDialog.Builder(SMSActivity.this)
							.setTitle("操作提示")
							.setMessage("提交成功！")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				} else {
					alert = new AlertDialog.Builder(SMSActivity.this)
							.setTitle("操作提示").setMessage(msg)
							.setPositiveButton("确定", null).show();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

}
