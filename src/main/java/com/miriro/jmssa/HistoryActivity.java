/*
 * Shows a history table for one service item. onCreate reads the item's arguments from the intent
 * extras, loadBody fetches JSON on a background task, loadInfo flattens it into rows, and
 * showBodyByTable renders those rows as an HTML table in a WebView. The heads list is used at
 * every step: it is passed to getJsonArray during the fetch, and each entry later supplies a
 * column's "key" and "title". Cells in the column named by linkArg become links that open
 * DetailServiceActivity.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miriro.jmssa.util.HttpUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivty implements View.OnClickListener {
	TextView titleText;
	int id;
	String title;
	String parent;
	String urlArg;
	/**
	 * Column descriptors, each a map with a "key" (field name in a data row) and a "title" (header
	 * text). Their list order sets both the header order and the cell order in the table.
	 */
	List<Map<String, Object>> heads;
	/**
	 * One map per data row, keyed by the same column keys as heads and holding string values. It
	 * is filled by loadInfo and read by showBodyByTable.
	 */
	List<Map<String, Object>> contents;
	
	/**
	 * linkTitle, linkArg and link are optional extras that drive the clickable column. linkArg
	 * names the column, link is the URL prefix, and linkTitle becomes the detail screen's
	 * second-level title.
	 */
	String linkTitle;
	String linkArg;
	String link;
	String htmlStart;
	String htmlEnd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history);
		titleText=(TextView)findViewById(R.id.title);
		//前后需要加的html代码
		try{
			// Both raw HTML fragments are decoded as GBK. If reading fails, the error is only
			// logged and the fields stay null.
			InputStream is= getResources().openRawResource(R.raw.info_start);
			htmlStart=new String(HttpUtil.readStream(is), "GBK");
			is= getResources().openRawResource(R.raw.medical_chosse_history_end);
			htmlEnd=new String(HttpUtil.readStream(is), "GBK");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		// The extras are assumed present. "parent" in particular must be non-null, because
		// doInBackground calls equals on it.
		Bundle bundle=getIntent().getExtras();
		title=bundle.getString("titleLv2");
		titleText.setText(title);
		
		id=bundle.getInt("id");
		parent=bundle.getString("parent");
		urlArg=bundle.getString("urlArg");
		
		linkTitle=bundle.getString("linkTitle");
		linkArg=bundle.getString("linkArg");
		link=bundle.getString("link");
		
		heads=new ArrayList<Map<String,Object>>();
		contents=new ArrayList<Map<String,Object>>();
		loadBody();
	}
	
	void loadBody(){
		new AsyncTask<Void, Void, JSONArray>(){

			ProgressDialog wait;
            AlertDialog alert;
            Map<String, Object> outArgs;
			@Override
			protected void onPreExecute() {
				wait=new ProgressDialog(HistoryActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在加载...");
				// AsyncTask.cancel(true) makes the framework skip onPostExecute, so a cancelled
				// load shows neither the table nor an error dialog. Clicking the button also
				// closes the progress dialog.
				wait.setButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
				// This dialog cannot be dismissed with the back key or an outside tap, so the
				// Cancel button is the only way to abandon the load early.
				wait.setCancelable(false);
				wait.show();
			}

			@Override
			protected JSONArray doInBackground(Void... params) {
				try {
					// outArgs is created here, on the worker thread, before the request is made.
					// onPostExecute reads it on the UI thread only after doInBackground has
					// finished.
					outArgs = new HashMap<String, Object>();
					boolean isPeople=parent.equals("people");
	    			// Any exception from the request yields null. onPostExecute treats null as "no
	    			// data".
	    			return getJsonArray(urlArg, heads,
							isPeople, outArgs);
					
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray result) {
	    		wait.dismiss();
	    		// The server status is used only when outArgs has entries and a JSON array came
	    		// back. Otherwise the "no data" message is shown with the screen title. A "result"
	    		// of 0 means success; any other value shows the server's "msg".
	    		if(outArgs.size()!= 0 && result!= null){
	    			int code = (Integer) outArgs.get("result");
	    			String msg = (String) outArgs.get("msg");
	    			if (code == 0) {
	    				loadInfo(result);
	    			} else {
	    				alert = new AlertDialog.Builder(HistoryActivity.this)
	    				.setTitle("操作提示")
	    				.setMessage(msg)
	    				.setPositiveButton("确定", null)
	    				.show();
	    			}
	    		}else{
	    			alert = new AlertDialog.Builder(HistoryActivity.this)
					.setTitle("操作提示")
					.setMessage(title + "没有数据！")
					.setPositiveButton("确定", null)
					.show();
	    		}
			}
			
		}.execute();
	}
	
	void loadInfo(JSONArray result){
		try {
			if (result.length() > 0) {
				JSONObject first = result.getJSONObject(0);
				JSONArray rows = first.getJSONArray("dataLv2");
				// Row 0 of "dataLv2" is skipped, so only later rows are shown. For example, a
				// three-element array yields two table rows, from indexes 1 and 2.
				for (int i = 1; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					for (int j = 0; j < heads.size(); j++) {
						String key = (String) heads.get(j).get("key");
						String value;
						// If a column key is missing from a row, getString throws. The catch below
						// stops the loop, but the rows already added stay in contents.
						value = row.getString(key);
						item.put(key, value);
					}
					contents.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The table is rendered even after a parse error, showing the header plus whatever rows
		// were collected.
		showBodyByTable();
	}
	
	void showBodyByTable() {
		String htmlStart = null;
		String htmlEnd = null;
		try {
			InputStream is = getResources().openRawResource(R.raw.info_start);
			htmlStart = new String(HttpUtil.readStream(is), "GBK");
			is = getResources().openRawResource(R.raw.medical_chosse_history_end);
			htmlEnd = new String(HttpUtil.readStream(is), "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder body = new StringBuilder();
		body.append(htmlStart);
		body.append("<tr>");
		for (int i = 0; i < heads.size(); i++) {
			String head = (String) heads.get(i).get("title");
			body.append("<th style=\"white-space: nowrap\">");
			// Header text is HTML-escaped and padded with four non-breaking spaces on each side.
			// Together with nowrap, this keeps every column at least as wide as its title.
			body.append("&nbsp;&nbsp;&nbsp;&nbsp;" + TextUtils.htmlEncode(head) + "&nbsp;&nbsp;&nbsp;&nbsp;");
			body.append("</th>");
		}
		body.append("</tr>");
		// A link is added only when linkArg was supplied and a column's key equals it. The href is
		// link followed by the escaped cell value.
		boolean hasLink = linkArg != null;
		for (int i = 0; i < contents.size(); i++) {
			body.append("<tr>");
			Map<String, Object> content = contents.get(i);
			for (int j = 0; j < heads.size(); j++) {
				body.append("<td>");
				String key = (String) heads.get(j).get("key");
				String value = (String) content.get(key);
				if (hasLink && key.equals(linkArg)) {
					body.append("<a href=\"");
					body.append(link);
					body.append(TextUtils.htmlEncode(value));
					body.append("\">");
				}
				body.append(TextUtils.htmlEncode(value));
				if (hasLink && key.equals(linkArg)) {
					body.append("</a>");
				}
				body.append("</td>");
			}
			body.append("</tr>");
		}
		body.append(htmlEnd);
		
		WebView webContent = (WebView) findViewById(R.id.contentWeb);
		
		webContent.setWebViewClient(new WebViewClient() {
			// 当有需要返回的url进行拦截处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL that contains the link prefix is handled here instead of being loaded.
				// Other URLs fall through to the default behaviour.
				if (link != null && url.indexOf(link) > -1) {
					// intent跳转
					String arg = url.substring(link.length());
					Bundle bundle = new Bundle();
					bundle.putInt("id", id);
					bundle.putString("titleLv1", title);
					bundle.putString("titleLv2", linkTitle);
					bundle.putString("parent", parent);
					bundle.putString("arg", arg);
					startActivity(bundle, DetailServiceActivity.class);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		// The page is built entirely in memory, so an empty base URL is given and the content is
		// loaded as UTF-8 HTML text.
		webContent.loadDataWithBaseURL("", body.toString(), "text/html", "utf-8", "");
		webContent.getSettings().setSupportZoom(true);// 设置支持缩放
		webContent.getSettings().setBuiltInZoomControls(true);// 设置内置的缩放控件
		webContent.setClickable(false);// 设置单击无效
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		// The back key closes this screen directly and reports the event as consumed.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button id is handled; clicks from any other view are ignored.
		switch(v.getId()){
		case R.id.backButton:
			finish();
			break;
		}
	}
}
