/*
 * Lets the user pick a hospital for one area and submit it. onCreate wires a spinner of areas and
 * a list backed by contents, then loadBody fetches the hospital list in the background, or parses
 * a bundled test file when the raw config enables it. loadInfo turns the reply into row maps that
 * MyAdapter draws. Picking a spinner entry changes area and reloads; tapping a row sets
 * selectedMap, which save sends after a confirmation dialog. Each reload clears the selection, so
 * save needs a fresh row tap.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.util.HttpUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalChooseActivity extends BaseActivty implements View.OnClickListener,
		AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener 
{
	AppData appData;
	Spinner hospitals;
	ListView listView1;
	MyAdapter adapter;
	
	/**
	 * Sent as the area query parameter; it starts as the first entry of the areaRange table in
	 * onItemSelected.
	 */
	String area = "jm";
	/**
	 * Stays false until the first spinner callback, so that callback only arms it and does not
	 * start a second load on top of the one onCreate begins.
	 */
	boolean readySelect = false; 
	/**
	 * The contents row last tapped; null means nothing is chosen, which save rejects.
	 */
	Map<String,Object> selectedMap = null;
	/**
	 * Column descriptors passed to the loading helpers; each map's "key" names a field copied from
	 * every reply row.
	 */
	List<Map<String,Object>> heads;
	/**
	 * One map per hospital shown, holding the heads fields as strings plus a Boolean "selected"
	 * entry that getView reads.
	 */
	List<Map<String,Object>> contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hospital_choose);
		
		this.hospitals = (Spinner)findViewById(R.id.hospitals);
		this.listView1 = (ListView)findViewById(R.id.listView1);
		this.appData = (AppData)getApplication();
		this.heads = new ArrayList<Map<String,Object>>();
		this.contents = new ArrayList<Map<String,Object>>();
		
		hospitals.setOnItemSelectedListener(this);
		listView1.setOnItemClickListener(this);
		
		this.heads = new ArrayList<Map<String,Object>>();
		this.contents = new ArrayList<Map<String,Object>>();
		
		this.adapter = new MyAdapter();
		this.listView1.setAdapter(adapter);
		
		loadBody();
	}
	
	void loadBody(){
		new AsyncTask<Void, Void, JSONArray>()
		{
			ProgressDialog wait;
			// Status filled by the loading helpers; onPostExecute reads its "result" and "msg"
			// entries.
			Map<String,Object> outArgs;
			
			AlertDialog alert;
			
			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(HospitalChooseActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在加载...");
				wait.setButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A cancelled task skips onPostExecute, so no alert follows.
						cancel(true);
					}
				});
				wait.show();
			}

			@Override
			protected JSONArray doInBackground(Void... params) {
				try 
				{	
					String url = "http://portal.example/DataService/YLiaoHptList.aspx?area="+area;
					outArgs = new HashMap<String,Object>();
					
					String data = "";
					
					//============测试代码===========================
					Properties pro = new Properties();
					InputStream config = getResources().openRawResource(R.raw.config);
					pro.load(config);
					config.close();
					boolean testEnabled = Boolean.parseBoolean(pro.getProperty("test_HospitalChoose", "false"));
					InputStream in = getAssets().open("test_HospitalChoose.json");
					data = new String(HttpUtil.readStream(in));
					//============测试代码===========================

					JSONArray retArray = null;
					
					// The test_HospitalChoose property in the raw config chooses between the
					// bundled JSON and the live service, and defaults to false.
					if (testEnabled)
					{
						retArray = getJsonArray_test(data, heads, true, outArgs);
					}
					else
					{
						retArray = getJsonArray(url, heads, true, outArgs);
					}
					return retArray;
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();	
				} 				
				return null;
			}

			@Override
			protected void onPostExecute(JSONArray ret) 
			{	
				wait.dismiss();
				// An empty outArgs means no status was given, and a null array covers any
				// exception caught above; both show the no-data alert.
				if (outArgs.size() == 0 || ret == null)
				{
					alert = new AlertDialog.Builder(HospitalChooseActivity.this)
							.setTitle("操作提示")
							.setMessage("没有数据！")
							.setPositiveButton("确定", null)
							.show();
					return;
				}
				
				int result = (Integer) outArgs.get("result");
				String msg = (String) outArgs.get("msg");
				// Zero means success; any other value shows the server's msg instead of the list.
				if (result == 0)
				{
					loadInfo(ret);
				}
				else
				{
					alert = new AlertDialog.Builder(HospitalChooseActivity.this)
							.setTitle("操作提示")
							.setMessage(msg)
							.setPositiveButton("确定", null)
							.show();
				}
			}
			
		}.execute();
	}

	void loadInfo(JSONArray ret){
		//先清空，再添加
		this.contents.clear();
		// The selection is dropped because the row maps it pointed at are about to be replaced.
		this.selectedMap = null;
		
		try 
		{
			if (ret.length() > 0)
			{
				JSONObject data = ret.getJSONObject(0);
		        // Only the first element of the reply is read; its dataLv2 array holds the rows.
		        JSONArray rows = data.getJSONArray("dataLv2");
		        
				//跳过rows的第一项
				for (int i = 1; i < rows.length(); i++)
				{
					// Row 0 is skipped, so a dataLv2 of 4 entries yields 3 hospitals.
					JSONObject row = rows.getJSONObject(i);
					
					Map<String,Object> row_data = new HashMap<String,Object>();
					
					for (int j = 0; j < heads.size(); j++)
					{
						String col_n = (String) heads.get(j).get("key");
						// getString throws if a row lacks a heads key; the catch below then keeps
						// the rows added so far, and the list is still refreshed.
						String col_data = row.getString(col_n);
						row_data.put(col_n, col_data);
					}
					// New rows start unselected, which getView relies on when it unboxes this
					// flag.
					row_data.put("selected", false);
					this.contents.add(row_data);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.backButton:
			finish();			
			break;
			
		case R.id.saveButton:
			save();
			break;
		}
	}
	
	void save(){
		if (this.selectedMap == null)
		{
			new AlertDialog.Builder(HospitalChooseActivity.this)
				.setTitle("操作提示")
				.setMessage("请选择医院！")
				.setNegativeButton("确定", null)
				.show();
			return;
		}
		
		new AlertDialog.Builder(HospitalChooseActivity.this)
			.setTitle("操作提示")
			.setMessage("是否保存？")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					new AsyncTask<Void, Void, String>()
					{
						ProgressDialog wait;
						AlertDialog alert;
						
						
						@Override
						protected void onPreExecute() {
							wait = new ProgressDialog(HospitalChooseActivity.this);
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
						protected String doInBackground(Void... params) {
							try {
								// The hospital name is URI-encoded, while the number and session
								// string are appended as they are.
								String url = "http://portal.example/DataService/doYLiaoXD.aspx"
										+ "?hptno="+selectedMap.get("HPTNO")
										+ "&hptname="+Uri.encode(selectedMap.get("HPTNAME").toString())
										+ "&sessionStr="+appData.getPeopleSessionStr();
								
								byte[] data = HttpUtil.getData(new URL(url));
								
								// A null reply becomes the no-data alert in onPostExecute.
								if (data == null) return null;
								
								String str = new String(data);
								JSONObject jObj = new JSONObject(str);
								int retValue = jObj.getInt("result");
								String message = (String)jObj.get("msg");
								
								// Only msg is passed on, so whatever the result code, the user
								// sees the message and the activity then closes.
								return message;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							return null;
						}

						@Override
						protected void onPostExecute(final String result) 
						{
							// Both branches finish the activity when the alert's button is
							// pressed, so a failed save also leaves the screen.
							if (result != null)
							{
								wait.dismiss();
								alert = new AlertDialog.Builder(HospitalChooseActivity.this)
										.setTitle("操作提示").setMessage(result)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												HospitalChooseActivity.this.finish();
											}
										})
										.show();
							}
							else
							{
								wait.dismiss();
								alert = new AlertDialog.Builder(HospitalChooseActivity.this)
										.setTitle("操作提示")
										.setMessage("门诊选点医院！没有数据！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												HospitalChooseActivity.this.finish();
											}
										})
										.show();
							}
						}
						
					}.execute();
				}
			})
			.setNegativeButton("否", null)
			.show();
	}
	
	/**
	 * View holder stored in each row's tag so getView looks up the child views once per inflated
	 * row.
	 */
	class Wrapper
	{
		public TextView name;
		public TextView scope;
		public TextView code;
		public TextView type;
		public CheckedTextView checkedTextView1;
		
		public Wrapper(View row)
		{
			name = (TextView)row.findViewById(R.id.name);
			scope = (TextView)row.findViewById(R.id.scope);
			code = (TextView)row.findViewById(R.id.code);
			type = (TextView)row.findViewById(R.id.type);
			checkedTextView1 = (CheckedTextView)row.findViewById(R.id.checkedTextView1);
		}
	}

	class MyAdapter extends BaseAdapter
	{
		View showMoreRow;
		Button moreButton;
		
		public MyAdapter()
		{
			// Extra row whose button reruns loadBody for the current area.
			showMoreRow = getLayoutInflater().inflate(R.layout.news_more_button, null);
			moreButton = (Button) showMoreRow.findViewById(R.id.moreButton);
			moreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadBody();
				}
			});
		}
		
		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int pos) {
			return contents.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {	
			Wrapper wrapper = null;
			
			// A recycled view without a tag gets a fresh layout, since its holder cannot be
			// recovered.
			if (view == null || view.getTag() == null)
			{
				view = getLayoutInflater().inflate(R.layout.hospital_item, null);
				wrapper = new Wrapper(view);
				view.setTag(wrapper);
			}
			else
			{
				wrapper = (Wrapper) view.getTag();
			}
			
			Map<String,Object> row = contents.get(pos);
			
			String name = (String) row.get("HPTNAME");			
			wrapper.name.setText(name);
			
			String scope = (String) row.get("AreaName");
			wrapper.scope.setText(scope);
			
			String code = (String) row.get("HPTNO");
			wrapper.code.setText(code);
			
			String type = "";
			// Concatenating with "" turns a missing value into "null", so only an exact "1"
			// counts.
			if (TextUtils.equals(row.get("EmployeeBase")+"","1"))
				type += "基层医疗机构、";
				
			if (TextUtils.equals(row.get("EmployeeOther")+"","1"))
				type += "其他医疗机构、";
				
			if (TextUtils.equals(row.get("ResidentBase")+"","1"))
				type += "城乡医保、";
				
			// Each label ends with a separator and the last one is cut off, so EmployeeBase=1 and
			// ResidentBase=1 give two labels with one separator between them.
			if (type.length() > 0)
				type = type.substring(0, type.length()-1);
			
			wrapper.type.setText(type);			
			
			Boolean selected = (Boolean) row.get("selected");
			
			// Views are reused, so both the background and the check mark must be set on every
			// call to match the row's selected flag.
			if (selected)
			{
				view.setBackgroundColor(Color.rgb(255, 200, 90));
				wrapper.checkedTextView1.setChecked(true);
			}
			else
			{
				view.setBackgroundColor(Color.rgb(230, 230, 230));
				wrapper.checkedTextView1.setChecked(false);
			}
			
			return view;
		}	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{
		if (this.readySelect)
		{
			String[] areaRange = new String[]{"jm","jh","xh","ts","kp","hs","ep"};
			// Position indexes the fixed table, so position 2 gives "xh"; a spinner with more than
			// seven entries would throw here.
			this.area = areaRange[position];
			loadBody();
		}
		else
			this.readySelect = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// This row is what save will submit.
		this.selectedMap = contents.get(position);
		showSelected(this.contents, position, this.adapter);
	}
}
