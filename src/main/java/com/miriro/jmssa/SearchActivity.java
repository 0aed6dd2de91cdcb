/*
 * Searches news by keyword and lists the matches, with bottom buttons that open other screens.
 * Tapping search hides the keyboard, rejects an empty keyword, then calls loadBody. loadBody
 * clears the shared newsItems list, fetches matches on a background thread and appends them on the
 * UI thread. The adapter is built once in onCreate over that same list instance, so changing
 * newsItems and calling notifyDataSetChanged is how the list on screen is refreshed. Tapping a
 * result opens the detail screen for that item's NewsId.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.miriro.jmssa.adapter.NewsAdapter;
import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.util.HttpUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends NewsUI {
	EditText editText1;
	ListView newsListView;
	Button searchButton2;
	ImageButton homeButton;
	ImageButton newsButtion;
	ImageButton serviceButton;
	ImageButton moreButton;
	
	/**
	 * Backing list shared with the NewsAdapter; change it in place and never reassign it, or the
	 * adapter keeps showing the old list.
	 */
	List<Map<String,Object>> newsItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		editText1=(EditText)this.findViewById(R.id.editText1);
		newsListView=(ListView)this.findViewById(R.id.newsListView);
		searchButton2=(Button)this.findViewById(R.id.searchButton2);
		homeButton=(ImageButton)this.findViewById(R.id.homeButton);
		newsButtion=(ImageButton)this.findViewById(R.id.newsButtion);
		serviceButton=(ImageButton)this.findViewById(R.id.serviceButton);
		moreButton=(ImageButton)this.findViewById(R.id.moreButton);
		newsItems=new ArrayList<Map<String,Object>>();
		// The adapter is given this exact list object, which loadBody and the click listener later
		// read and change.
		newsListView.setAdapter(new NewsAdapter(this,newsItems));
		newsListView.setOnItemClickListener(newsListView_OnItemClick);
		searchButton2.setOnClickListener(searchButton2_OnClick);
		homeButton.setOnClickListener(homeButton_OnClick);
		newsButtion.setOnClickListener(newsButtion_OnClick);
		serviceButton.setOnClickListener(serviceButton_OnClick);
		moreButton.setOnClickListener(moreButton_OnClick);
	}
	
	@Override
	public void loadBody(boolean isNew) {
		AsyncTask<Void,Void,Void> task=new AsyncTask<Void,Void,Void>(){
			List<Map<String,Object>> temp;
			NewsAdapter newsAdapter;
			ProgressDialog wait;
			AlertDialog alert;
			
			@Override
			protected void onPreExecute() {
				temp=new ArrayList<Map<String,Object>>();
				newsAdapter=(NewsAdapter)newsListView.getAdapter();
				// Old results are cleared and the list redrawn before the request starts, so a new
				// search never shows hits from the previous keyword.
				newsItems.clear();
				newsAdapter.setShowMoreButton(false);
				newsAdapter.notifyDataSetChanged();
				wait=new ProgressDialog(SearchActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在读取数据...");
				wait.setButton("取消", new ProgressDialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						cancel(true);
					}
				});
				// The back key cannot close the dialog, so the Cancel button, which cancels the
				// task, is the only way to leave it early.
				wait.setCancelable(false);
				wait.show();
				
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				AppData app = (AppData)getApplication();
				byte[] bytes = null;
				try {
					// The keyword is percent-encoded into the kw query parameter, for example "a
					// b" becomes "a%20b".
					String urlstr =app.resource+"/DataService/NewsSearch.aspx?"
							+ "kw=" + Uri.encode(editText1.getText().toString());
					URL url = new URL(urlstr);
					bytes = HttpUtil.getData(url);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				// With no response body, temp stays empty and onPostExecute only redraws the
				// already cleared list.
				if(bytes==null)return null;
				JSONArray datas = null;
				try {
					// Bytes are decoded with the platform's default charset.
					String s=new String(bytes);
					JSONObject json = new JSONObject(s);
					// The response is an object with result, msg and data; msg is read before the
					// check, so a missing msg throws and is caught below. Any result other than 0
					// logs msg and gives no items.
					int result = json.getInt("result");
					String msg=(String)json.get("msg");
					if (result !=0) {
						System.err.println(msg);
						return null;
					}
					datas=json.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
				// Each array element becomes a HashMap holding all of its keys; an element that
				// fails to parse is skipped and the rest are still kept.
				for(int i=0;i<datas.length();i++){
					try {
						JSONObject obj=datas.getJSONObject(i);
						Iterator<String> iter=obj.keys();
						Map<String,Object> map=new HashMap<String,Object>();
						while(iter.hasNext()){
							String key=iter.next();
							map.put(key, obj.get(key));
						}
						temp.add(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			
			protected void onPostExecute(Void arg) {
				// Runs on the UI thread, and newsItems only gets new items here, so the list the
				// adapter reads is not changed from the background thread.
				NewsAdapter newsAdapter=(NewsAdapter)newsListView.getAdapter();
				if(temp.size()>0){
					newsItems.addAll(temp);
				}
				newsAdapter.notifyDataSetChanged();
				wait.dismiss();
			}
		};
		task.execute();
	}

	
	AdapterView.OnItemClickListener newsListView_OnItemClick=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			// A position equal to the item count is a row past the last result, such as a trailing
			// button row, and has no item to open.
			if (position == newsItems.size()) {// 更多
				return;
			}			
			showSelected(newsItems, position, (BaseAdapter) newsListView.getAdapter());
			// NewsId must hold an Integer, because the cast unboxes it before it is passed on as
			// the newsid extra.
			int newsId=(Integer)newsItems.get(position).get("NewsId");
			Intent intent=new Intent(SearchActivity.this,DetailNewsActivity.class);
			intent.putExtra("newsid", newsId);
			SearchActivity.this.startActivity(intent);
		}   
	};
	
	
	OnClickListener searchButton2_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			InputMethodManager imm=(InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before validation, so it is gone even when the empty-keyword
			// alert shows.
			imm.hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Only an exactly empty string is rejected; a keyword of only spaces still triggers a
			// search.
			if(editText1.getText().toString().equals("")){
				new AlertDialog.Builder(SearchActivity.this)
				.setTitle("操作提示")
				.setMessage("关键字不能为空")
				.setNegativeButton("确定", null)
				.show();
			}
			else{
				loadBody(true);
			}
		}		
	};
	
	OnClickListener homeButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SearchActivity.this,HomeActivity.class);
			SearchActivity.this.startActivity(intent);
		}
	};
	
	OnClickListener newsButtion_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=WebActivity.CreateIntent(SearchActivity.this.getApplicationContext(),"新闻资讯"," http://portal.example/news/");
			SearchActivity.this.startActivity(intent);
		}
	};
	
	OnClickListener serviceButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SearchActivity.this,ServiceActivity.class);
			SearchActivity.this.startActivity(intent);
			// Unlike the home and more buttons, this one finishes the search screen, so Back from
			// the service screen does not return here.
			SearchActivity.this.finish();
		}
	};
	
	OnClickListener moreButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SearchActivity.this,MoreActivity.class);
			SearchActivity.this.startActivity(intent);
		}
	};
	
}
