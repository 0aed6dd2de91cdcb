/*
 * Loads the outpatient selection list and shows it as an HTML table in a WebView. onCreate calls
 * loadBody, whose background task reads either a bundled test JSON asset or the server data
 * (chosen by the test_MedicalChoose config flag), filling heads and outArgs. Back on the UI
 * thread, loadInfo turns the rows into contents and calls showBodyByTable, which builds the HTML.
 * The edit button runs CheckAllowTask, and only a zero status from it opens
 * HospitalChooseActivity.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.util.HttpUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊选点
 * 
 */
public class MedicalChooseActivity extends BaseActivty {

	/**
	 * Application object that supplies ROOT_URL and the session-aware URLs used for requests and
	 * the history link.
	 */
	AppData appData;

	Button button1;
	ImageButton homeButton, newsButtion, searchButton, moreButton;
	Button editButton;

	/**
	 * Column descriptors passed to the loader in doInBackground, then read by key "key" (the JSON
	 * field name) and "title" (the header text); their order fixes the column order.
	 */
	List<Map<String, Object>> heads;
	/**
	 * One map per data row, keyed by the column keys, filled by loadInfo and rendered in order by
	 * showBodyByTable.
	 */
	List<Map<String, Object>> contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_medical_choose);

		appData = (AppData) getApplication();

		button1 = (Button) findViewById(R.id.button1);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		newsButtion = (ImageButton) findViewById(R.id.newsButtion);
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		moreButton = (ImageButton) findViewById(R.id.moreButton);
		editButton = (Button) findViewById(R.id.editButton);

		heads = new ArrayList<Map<String, Object>>();
		contents = new ArrayList<Map<String, Object>>();

		button1.setOnClickListener(button1_OnClick);
		// Stays hidden unless loadInfo finds data and the server's showbutton value is 1.
		editButton.setVisibility(View.INVISIBLE);
		editButton.setOnClickListener(editButton_OnClick);

		loadBody();
	}

	/**
	 * 获取门诊选点信息
	 */
	void loadBody() {
		new AsyncTask<Void, Void, JSONArray>() {

			Map<String, Object> outArgs;
			ProgressDialog wait;
			AlertDialog alert;

			@Override
			protected void onPreExecute() {
				// The dialog is created in onPreExecute so it is shown on the UI thread before the
				// worker starts.
				wait = new ProgressDialog(MedicalChooseActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在加载...");
				wait.setButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A cancelled AsyncTask reports to onCancelled instead of
								// onPostExecute, so none of the result handling runs.
								cancel(true);
							}
						});
				// The back key cannot close the dialog, so the Cancel button is the only way out
				// while loading.
				wait.setCancelable(false);
				wait.show();
			}

			@Override
			protected JSONArray doInBackground(Void... params) {

				try {
					String urlStr = appData.ROOT_URL + "/DataService/YLiaoDDSearch.aspx";
					JSONArray jsonArr = null;
					// Created on the worker so the loader can store status fields in it for
					// onPostExecute to read.
					outArgs = new HashMap<String, Object>();

					Properties p = new Properties();
					InputStream config = getResources().openRawResource(R.raw.config);
					p.load(config);
					config.close();
					// A missing property defaults to "false", so the network path is the normal
					// one.
					boolean test_MedicalChoose = Boolean.parseBoolean(p.getProperty("test_MedicalChoose", "false"));
					if (test_MedicalChoose) {
						// 直接从assets文件夹下读取测试数据（整个文件，读完即关闭）
						String jsonStr = new String(HttpUtil.readStream(getAssets().open("test_MedicalChoose.json")));
						// The test branch follows the same heads/outArgs contract as the network
						// branch, so everything downstream behaves the same.
						jsonArr = getJsonArray_test(jsonStr, heads,
								true, outArgs);
					} else {
						jsonArr = getJsonArray(urlStr, heads,
								true, outArgs);
					}
					return jsonArr;

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure gives null, which onPostExecute reports as "no data".
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				wait.dismiss();

				// Either an empty status map or a null array ends here with the no-data alert, and
				// nothing is rendered.
				if (outArgs.size() == 0 || result == null) {
					alert = new AlertDialog.Builder(MedicalChooseActivity.this)
							.setTitle("操作提示")
							.setMessage("门诊选点没有数据！")
							.setPositiveButton("确定", null).show();
					return;
				}

				// The unboxing cast assumes "result" holds an Integer; 0 means success, and any
				// other value shows "msg" instead.
				int status = (Integer) outArgs.get("result"); // 返回结果
				String msg = (String) outArgs.get("msg"); // 错误信息

				if (status == 0) {
					Object obj = outArgs.get("showbutton");
					// For example, a showbutton of 1 makes the edit button visible, while 0 leaves
					// it hidden.
					boolean showbutton = (Integer) obj == 1;
					loadInfo(result, showbutton);
				} else {
					alert = new AlertDialog.Builder(MedicalChooseActivity.this)
							.setTitle("操作提示")
							.setMessage(msg)
							.setPositiveButton("确定", null).show();
				}
			}

		}.execute();
	}

	/**
	 * Reads the "dataLv2" array of the first element. Index 0 of that array is the header row, so
	 * a three-entry array yields two rows. Each row copies, as strings, only the fields named by
	 * heads. The button label is "修改" when rows exist and "新增" otherwise. showBodyByTable runs
	 * even after a JSON error, so rows parsed before the error still appear.
	 */
	void loadInfo(JSONArray jsonArr, boolean showbutton) {
		try {
			if (jsonArr.length() > 0) {
				JSONArray jsonArr2 = jsonArr.getJSONObject(0).getJSONArray(
						"dataLv2");

				// 获取当前信息
				// 从第2条记录开始获取，首条记录是表头
				for (int i = 1; i < jsonArr2.length(); i++) {
					JSONObject row = jsonArr2.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();

					for (int j = 0; j < heads.size(); j++) {
						String key = (String) heads.get(j).get("key");
						// getString throws JSONException for a missing key, which stops parsing of
						// this and every later row.
						item.put(key, row.getString(key));
					}
					contents.add(item);
				}

				if (contents.size() > 0) {
					editButton.setText("修改");
				} else {
					editButton.setText("新增");
				}

				if (showbutton) {
					editButton.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showBodyByTable();
	}

	/**
	 * Same as the two-argument version, except the edit button is always made visible when data
	 * exists.
	 */
	@Deprecated
	void loadInfo(JSONArray jsonArr) {
		try {
			if (jsonArr.length() > 0) {
				JSONArray jsonArr2 = jsonArr.getJSONObject(0).getJSONArray("dataLv2");

				// 获取当前信息
				// 从第2条记录开始获取，首条记录是表头
				for (int i = 1; i < jsonArr2.length(); i++) {
					JSONObject row = jsonArr2.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();

					for (int j = 0; j < heads.size(); j++) {
						String key = (String) heads.get(j).get("key");
						item.put(key, row.getString(key));
					}
					contents.add(item);
				}

				if (contents.size() > 0) {
					editButton.setText("修改");
				} else {
					editButton.setText("新增");
				}

				editButton.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showBodyByTable();
	}

	/**
	 * 根据表格显示门诊选点信息
	 */
	void showBodyByTable() {
		// If reading fails these stay null, and StringBuilder.append(null) inserts the text
		// "null".
		String html_start = null;
		String html_end = null;
		try {
			InputStream in = getResources().openRawResource(R.raw.info_start);
			// The raw HTML fragments are decoded as GBK, so the resource files must be saved in
			// that encoding.
			html_start = new String(HttpUtil.readStream(in), "GBK");
			
			in = getResources().openRawResource(R.raw.medical_choose_end);
			html_end = new String(HttpUtil.readStream(in), "GBK");

		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		sb.append(html_start);

		sb.append("<tr height=25>");
		// The caption cell spans every column; with four heads, for example, it is colSpan=4.
		sb.append("<TD style=\"BACKGROUND-COLOR: #e7faff; PADDING-LEFT: 20px; COLOR: #003295; FONT-WEIGHT: bold\" colSpan="
				+ heads.size() + ">");
		sb.append(TextUtils.htmlEncode("当前门诊选点"));
		sb.append("</td>");
		sb.append("</tr>");

		sb.append("<tr>");
		for (int i = 0; i < heads.size(); i++) {
			String title = (String) heads.get(i).get("title");
			sb.append("<th style=\"white-space: nowrap\">");
			// Header text is HTML-escaped and padded with non-breaking spaces; nowrap keeps each
			// heading on one line.
			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;"
					+ TextUtils.htmlEncode(title) + "&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("</th>");
		}
		sb.append("</tr>");

		for (int i = 0; i < contents.size(); i++) {
			sb.append("<tr>");
			Map<String, Object> item = contents.get(i);
			for (int j = 0; j < heads.size(); j++) {
				sb.append("<td>");
				// Cell values are escaped so characters such as < in the data show literally
				// instead of being read as markup.
				sb.append(TextUtils.htmlEncode((String) item.get((String) heads
						.get(j).get("key"))));
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		
		sb.append(html_end);

		WebView webView = (WebView) findViewById(R.id.contentWeb);
		// The page is passed as a Java String, so the "utf-8" label does not depend on the GBK
		// decoding above.
		webView.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
		// 支持放大缩小
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// 捕获链接事件
		webView.setWebViewClient(new WebViewClient() {
			// 捕获跳转事件
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 拦截跳转
				if (url.indexOf("YLiaoDDHistorySearch.aspx?ItemId=52") > -1) {

					// 拼接网址
					String urlStr = appData.getUrlWithSessionStr(true, appData.ROOT_URL + "/DataService/YLiaoDDHistorySearch.aspx");

					// Opens HistoryActivity with a fresh session URL instead of following the
					// link.
					Intent intent = new Intent(MedicalChooseActivity.this,
							HistoryActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("titleLv1", "门诊选点");
					bundle.putString("titleLv2", "门诊选点操作历史");
					bundle.putString("parent", "people");
					bundle.putString("urlArg", urlStr);
					intent.putExtras(bundle);
					startActivity(intent);

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly, the same as button1.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 这里重写返回键
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 按钮：返回
	 */
	android.view.View.OnClickListener button1_OnClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}
	};

	/**
	 * 按钮：修改
	 */
	android.view.View.OnClickListener editButton_OnClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each click starts a new permission check; the result decides between opening the
			// editor and showing the server's message.
			new CheckAllowTask().execute();
		}
	};

	/**
	 * 验证可操作。返回：result = 0【可】 或 其他【不可】。
	 * 
	 * msg操作错误信息。
	 * 
	 */
	class CheckAllowTask extends AsyncTask<Void, Void, Map<String, Object>> {

		ProgressDialog wait;
		AlertDialog alert;

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);

			wait.dismiss();

			// An empty map is treated as a network failure.
			if (result.size() == 0) {

				alert = new AlertDialog.Builder(MedicalChooseActivity.this)
						.setTitle("操作提示").setMessage("网络连接失败！")
						.setPositiveButton("确定", null).show();
				return;
			}

			int status = (Integer) result.get("result"); // 返回结果
			String msg = (String) result.get("msg"); // 错误信息

			if (status == 0) {

				// Uses the inherited two-argument startActivity, passing null as the first
				// argument.
				startActivity(null, HospitalChooseActivity.class);
			} else {
				alert = new AlertDialog.Builder(MedicalChooseActivity.this)
						.setTitle("操作提示").setMessage(msg)
						.setPositiveButton("确定", null).show();
			}

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			wait = new ProgressDialog(MedicalChooseActivity.this);
			wait.setTitle("网络连接");
			wait.setMessage("正在加载...");
			wait.setButton("取消",
					new DialogInterface.OnClickListener() {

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

			String urlStr = appData.ROOT_URL + "/DataService/"
					+ "IsAllowYLXD.aspx";

			// The true flag matches the one passed when loading the list; the returned map
			// supplies "result" and "msg" to onPostExecute.
			Map<String, Object> result = baseCommit(urlStr, true);

			return result;
		}

	}
}
