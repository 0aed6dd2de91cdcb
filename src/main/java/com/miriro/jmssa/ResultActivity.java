/*
 * Shows one page at a time of search results fetched from the server, using the search parameters
 * passed in the intent extras, and appends each further page to the same list. `loadBody` does the
 * work on a background task. It requests page `curpage` with up to three attempts and rewrites the
 * nested array key to `dataLv2`. It rebuilds `heads` (the column keys) from the raw text and
 * returns the data array. On the UI thread, `onPostExecute` then advances `curpage` and hands the
 * array to `loadInfo`, which fills `contents` using the keys in `heads`. `MyAdapter` shows
 * `contents` plus a trailing "more" row while pages remain, and tapping that row calls `loadBody`
 * again.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.util.HttpUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends BaseActivty {
	
	Button button1;
	
	ListView listView1;
	
	AppData appData;
	
	List<Map<String, Object>> heads;
	List<Map<String, Object>> contents;
	
	MyAdapter adapter;
	
	/**
	 * `curpage` is the next page to request; it starts at 1 and only advances after a non-empty
	 * page arrives. `pagecount` stays 0 until the first successful response.
	 */
	int curpage = 1, pagesize = 10;
	int mdctype = 0, zxtype = 0, yptype = 0;
	String kw = "";
	int pagecount = 0, totalcount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_result);
		button1 = (Button)findViewById(R.id.button1);
		
		Bundle bundle = this.getIntent().getExtras();
		mdctype = bundle.getInt("mdctype");
		zxtype = bundle.getInt("zxtype");
		yptype = bundle.getInt("yptype");
		kw = bundle.getString("kw");
		
		appData = (AppData)this.getApplication();
		button1.setOnClickListener(button1_OnClick);
		
		heads = new ArrayList<Map<String,Object>>();
		contents = new ArrayList<Map<String,Object>>();
		
		listView1 = (ListView)findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listView1.setAdapter(adapter);
		
		loadBody();
	}
	
	void loadBody(){
		AsyncTask<Void, Void, JSONArray> loadTask = new AsyncTask<Void, Void, JSONArray>(){
			ProgressDialog wait;
			AlertDialog alert;
			String msg;
			int resultId = 0;
			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(ResultActivity.this);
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
				byte[] data = null;
				// Up to three attempts; an exception is printed and the loop retries, and the
				// first non-null body ends the loop.
				for (int i = 0; i < 3; i++) {
					try{
						// Only `kw` is URI-encoded, since every other parameter is an int.
						String path = appData.ip + "/DataService/ThreeCataLogSearch.aspx?"
								+ "curpage=" + curpage
								+ "&pagesize=" + pagesize
								+ "&mdctype=" + mdctype
								+ "&zxtype=" + zxtype
								+ "&yptype=" + yptype
								+ "&kw=" + Uri.encode(kw);
						data = HttpUtil.getData(new URL(path));
						if (data != null)
							break;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if (data == null)
					return null;
				try{
					String json = new String(data);
					// normalize the varying second-level key to "dataLv2"
					json = json.replaceFirst("data:\\[\\{\".*?\":\\[\\{", "data:[{\"dataLv2\":[{");
					JSONObject result = new JSONObject(json);
					resultId = result.getInt("result");
					msg = (String)result.get("msg");
					if (resultId == 0){
						pagecount = result.getInt("pagecount");
						totalcount = result.getInt("totalcount");
						JSONArray array = result.getJSONArray("data");
						if (array.length() > 0){
							// `heads` is rebuilt on every non-empty page, so each page's header
							// row replaces the previous column list.
							heads.clear();
							
							// the first object starting at "Name" holds the column key:title pairs
							int startIndex = json.indexOf("\"Name\"");
							// Takes the text from `"Name"` up to the next closing brace, strips
							// quotes and splits on commas and then colons. For example,
							// `"Name":"N","Type":"T"}` yields the entries key Name/title N and key
							// Type/title T. A title is therefore read intact only if it contains
							// no comma, colon, quote or brace.
							String substring = json.substring(startIndex);
							int endIndex = substring.indexOf("}");
							substring = substring.substring(0, endIndex);
							substring = substring.replaceAll("\"", "");
							String[] split = substring.split(",");
							for (int i = 0; i < split.length; i++) {
								String[] keyValue = split[i].split(":");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("key", keyValue[0]);
								map.put("title", keyValue[1]);
								heads.add(map);
							}
						}
						// An empty array is still returned here, and `onPostExecute` treats it the
						// same as a failure.
						return array;
					}else{
						System.err.println(msg);
						return null;
					}
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
			@Override
			protected void onPostExecute(JSONArray array) {
				// A failure before the JSON is parsed leaves `resultId` at 0, so network errors
				// also show the no-data text. Only a nonzero server result shows the server's
				// `msg`. Either way, confirming the alert finishes the activity, even when this
				// was a later "more" page.
				if (array == null || array.length() == 0){
					if (resultId == 0)
						msg = "没有数据！";
					wait.dismiss();
					alert = new AlertDialog.Builder(ResultActivity.this)
							.setTitle("操作提示")
							.setMessage(msg)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
				}else{
					// `curpage` is incremented before the adapter refreshes so that `getCount`
					// sees the new value. For example, with `pagecount` 3, after page 3 `curpage`
					// becomes 4 and the "more" row disappears.
					curpage++;
					loadInfo(array);
					wait.dismiss();
				}
			}
		};
		loadTask.execute();
	}
	
	void loadInfo(JSONArray array) {
		try {
			// Each row map gets exactly the keys listed in `heads`. If a key is missing,
			// `getString` throws; rows already added stay, the remaining rows of that page are
			// dropped, and the list is still refreshed.
			array = array.getJSONObject(0).getJSONArray("dataLv2");
			// entry 0 is the header row
			for (int i = 1; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (int j = 0; j < heads.size(); j++) {
					String key = (String)heads.get(j).get("key");
					map.put(key, item.getString(key));
				}
				contents.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			finish();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnClickListener button1_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * The "more" footer view is inflated once in the constructor and returned for the last
	 * position instead of being recycled.
	 */
	class MyAdapter extends BaseAdapter{
		
		View showMoreRow;
		Button moreButton;

		public MyAdapter(){
			showMoreRow = getLayoutInflater().inflate(R.layout.news_more_button, null);
			moreButton = (Button)showMoreRow.findViewById(R.id.moreButton);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadBody();
				}
			});
		}

		@Override
		public int getCount() {
			// One extra position holds the "more" row while `curpage` has not passed `pagecount`.
			return contents.size()
					+ (curpage <= pagecount ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (curpage <= pagecount && position == contents.size())
				return showMoreRow;
			View rowView = null;
			Wrapper wrapper = null;
			// The footer view carries no tag, so a recycled footer is never reused as a data row;
			// a fresh `result_item` is inflated instead.
			if (convertView == null || convertView.getTag() == null) {
				rowView = getLayoutInflater().inflate(R.layout.result_item, null);
				wrapper = new Wrapper(rowView);
				rowView.setTag(wrapper);
			} else {
				rowView = convertView;
				wrapper = (Wrapper) rowView.getTag();
			}
			final Map<String, Object> newsInfo = contents.get(position);
			
			// These fixed keys must be among the column keys parsed into `heads`, otherwise `get`
			// returns null for that field.
			String Name = (String)newsInfo.get("Name");
			wrapper.name.setText(Name);
			
			String MdcType = (String)newsInfo.get("MdcType");
			wrapper.scope.setText(MdcType);
			
			String Type = (String)newsInfo.get("Type");
			wrapper.sorting1.setText(Type);
			
			String Catalog = (String)newsInfo.get("Catalog");
			wrapper.sorting2.setText(Catalog);
			
			String JxType = (String)newsInfo.get("JxType");
			wrapper.sorting3.setText(JxType);
			
			String Bak = (String)newsInfo.get("Bak");
			wrapper.resume.setText(Bak);
			
			return rowView;

		}

		/**
		 * Caches the row's text views and is stored as the row's tag, so recycled rows skip
		 * `findViewById`.
		 */
		class Wrapper {
			public TextView name;
			public TextView scope;
			public TextView sorting1;
			public TextView sorting2;
			public TextView sorting3;
			public TextView resume;

			public Wrapper(View base) {
				name = (TextView) base.findViewById(R.id.name);
				scope = (TextView) base.findViewById(R.id.scope);
				sorting1 = (TextView) base.findViewById(R.id.sorting1);
				sorting2 = (TextView) base.findViewById(R.id.sorting2);
				sorting3 = (TextView) base.findViewById(R.id.sorting3);
				resume = (TextView) base.findViewById(R.id.resume);
			}
		}

	}

}
