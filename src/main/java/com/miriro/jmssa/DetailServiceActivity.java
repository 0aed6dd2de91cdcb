/*
 * Shows the result of one social-security query in a WebView. onCreate reads the query id, the
 * parameter text and the titles from the launching intent, then starts the personal task or the
 * unit task depending on the "parent" extra. Each task maps the id to a service endpoint and
 * fetches a JSONArray through getJsonArray off the main thread. On completion it shows the server
 * message, a generic busy alert, or hands the array to a loader. Loaders fill the shared heads
 * list (field key plus display title) and the contents list (one map per record), then render both
 * as HTML placed between two raw resource fragments.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;
import com.miriro.jmssa.util.HttpUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailServiceActivity extends BaseActivty implements View.OnClickListener {

	AppData appData;
	TextView titleView;

	DBHelper db;

	/**
	 * Shown in the title bar; the titleLv2 field, when non-null, becomes a highlighted heading row
	 * above the rendered data.
	 */
	String titleLv1;
	String titleLv2;
	/**
	 * Query id from the intent, -1 when the extra is absent; it selects both the endpoint in
	 * doInBackground and the loader in onPostExecute.
	 */
	int id;
	String parent;
	/**
	 * Appended to the endpoint path with no separator added, so any "?" or "&" must already be
	 * part of this text; null requests the bare endpoint.
	 */
	String arg;// 查询参数
	/**
	 * Column definitions: each map holds "key", the JSON field to read, and "title", the label
	 * shown for it; shared by the loaders and both render methods, and handed to getJsonArray.
	 */
	List<Map<String, Object>> heads;
	/**
	 * Rendered records, one map per record keyed by the same "key" values as heads; nothing here
	 * clears it, so loaders only append.
	 */
	List<Map<String, Object>> contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_service);
		titleView = (TextView) findViewById(R.id.title);
		arg = getIntent().getStringExtra("arg");
		parent = getIntent().getStringExtra("parent");
		// The application object supplies the id constants that both tasks compare against id.
		appData = (AppData) getApplication();
		db = new DBHelper(this);
		// The default -1 sends the personal task to the "url" extra instead of a fixed endpoint.
		id = getIntent().getIntExtra("id", -1);
		heads = new ArrayList<Map<String, Object>>();
		contents = new ArrayList<Map<String, Object>>();

		// equals is called on the extra itself, so the launching intent has to supply "parent";
		// "people" starts the personal task, any other value the unit task.
		if (parent.equals("people"))// 如果是个人查询
			peopleLoadBody();
		else// 否则是单位查询
			companyLoadBody();

		// Reading these after execute() still works: onPostExecute is posted to the main thread
		// and cannot run until onCreate returns, so titleLv2 is set before any render method reads
		// it.
		titleLv1 = getIntent().getStringExtra("titleLv1");
		titleLv2 = getIntent().getStringExtra("titleLv2");
		titleView.setText(titleLv1);
	}

	/**
	 * Runs the personal query in the background while a blocking progress dialog is shown, then
	 * dispatches the result to a loader.
	 */
	void peopleLoadBody() {
		AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>() {

			ProgressDialog wait;
			// Filled during the fetch; onPostExecute reads an Integer under "result", where 0
			// leads to rendering and any other value shows the String under "msg".
			Map<String, Object> outArgs;
			AlertDialog alert;

			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(DetailServiceActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在加载...");
				// The button calls cancel(true), which interrupts the background work; AsyncTask
				// then skips onPostExecute, so no alert or page follows a cancel.
				wait.setButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
				// The back key cannot dismiss the dialog, so the button or completion are the only
				// ways it closes.
				wait.setCancelable(false);
				wait.show();

			}

			@Override
			protected JSONArray doInBackground(Void... arg0) {
				try {
					String url = null;
					// Each branch down to MOVING_PROGRESS_IN_PROVINCE follows one pattern: a fixed
					// endpoint plus the optional arg suffix, then the shared call after the chain.
					if (id == appData.BASE_INFO_ID) {
						url = "http://socialsecurity.example/DataService/BaseInfoSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.PENSION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLaoCurrentMoneyInfo.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.ANNUAL_RETIREMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLaoPersonNSSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.PENSION_HISTORY_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLaoHistorySearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.RETIREMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/AllDYSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.DEATH_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLaoDeathSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.ONCE_MALNUTRITION_PAY_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoOnceJFSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.VILLAGE_MALNUTRITION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoVillageMoneySearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.ANNUAL_MALNUTRITION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoPersonNSSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.MALNUTRITION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoAccountsSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.DISEASE_MALNUTRITION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoTBSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.MALNUTRITION_SETTLEMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoJieSuanSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.UNEMPLOYMENT_REGIST_INFO_ID) {
						url = "http://socialsecurity.example/DataService/SyeDJSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.UNEMPLOYMENT_TREATMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/SyeQDSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.ONCE_INDUSTRIAL_INJURY_TREATMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsOnceDYSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.SURVIVORS_BENEFIT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsSurvDYSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.DISABLED_PERSON_PENSION_UPDATE_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsYlaoDYSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.INDUSTRIAL_INJURY_TREATMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsJtDYSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.INDUSTRIAL_INJURY_TREATMENT_QUALIFICATION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsStatusSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.BEAR_REIMBURSEMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/SyuPaySearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.BEAR_REIMBURSEMENT_TREATMENT_QUALIFICATION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/SyuStatusSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.MOVING_PROGRESS_IN_PROVINCE) {
						url = "http://socialsecurity.example/DataService/SIRelationSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == ServiceActivity.peopleAskingHistoryId) {
						url = "http://socialsecurity.example/DataService/WSZXInfoSearch.aspx?Id=" + arg;
						outArgs = new HashMap<String, Object>();
						return getJsonArray(url, true, outArgs);
					} else if (id == ServiceActivity.peopleSMSHistoryId) {
						url = "http://socialsecurity.example/DataService/MsgOrderInfoSearch.aspx";
						outArgs = new HashMap<String, Object>();
						return getJsonArray(url, true, outArgs);
					} else if (id == -1) {
						String intentUrl = getIntent().getExtras().getString("url");// 获取intent数据
						outArgs = new HashMap<String, Object>();
						return getJsonArray(intentUrl, heads, true, outArgs);
					} else {
						// Remaining ids use the combined search, with the id choosing the type
						// token; ids other than the five listed leave type null.
						String type = null;
						if (id == 48) {
							type = "ylao";
						} else if (id == 51) {
							type = "yliao";
						} else if (id == 57) {
							type = "sye";
						} else if (id == 59) {
							type = "gs";
						} else if (id == 61) {
							type = "syu";
						}
						// Without arg the query starts with "?type="; with arg the text is joined
						// directly before "type=", so an arg of "?a=1&" with id 48 gives
						// "JFCombineSearch.aspx?a=1&type=ylao".
						if (arg == null) {
							url = "http://socialsecurity.example/DataService/JFCombineSearch.aspx?type="
									+ type;
						} else {
							url = "http://socialsecurity.example/DataService/JFCombineSearch.aspx" + arg
									+ "type=" + type;
						}
					}

					// Shared call for the fixed-endpoint and combined branches; outArgs is created
					// right before it so onPostExecute has a map to read.
					outArgs = new HashMap<String, Object>();
					return getJsonArray(url, heads, true, outArgs);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				// Closed first so the alert or the rendered page is not left behind the dialog.
				wait.dismiss();
				// Both checks are needed: an empty outArgs or a null array means the fetch gave
				// nothing usable, and unboxing a missing "result" entry would throw.
				if (outArgs.size() != 0 && result != null) {
					int state = (Integer) outArgs.get("result");
					String msg = (String) outArgs.get("msg");

					Log.e("最终结果显示", result.toString());
					// A non-zero state shows the server's message and renders nothing.
					if (state != 0) {
						alert = new AlertDialog.Builder(DetailServiceActivity.this)
						.setTitle("操作提示").setMessage(msg)
						.setPositiveButton("确定", null).show();
					} else {
						// Dedicated loaders replace heads with fixed columns; every other id goes
						// to loadOtherInfo, which renders with whatever heads holds after the
						// fetch.
						if (id == appData.BASE_INFO_ID) {
							loadBaseInfo(result);
						} else if (id == appData.UNIT_INFO_ID) {
							loadUnitInfo(result);
						} else if (id == appData.INDUSTRIAL_INJURY_TREATMENT_QUALIFICATION_INFO_ID || id == appData.BEAR_REIMBURSEMENT_TREATMENT_QUALIFICATION_INFO_ID) {
							loadTreatmentQualificationInfo(result);
						} else if (id == ServiceActivity.peopleAskingHistoryId) {
							loadAskingInfo(result);
						} else if (id == ServiceActivity.peopleSMSHistoryId) {
							loadSMSInfo(result);
						} else {
							loadOtherInfo(result);
						}
					}
				} else {
					alert = new AlertDialog.Builder(DetailServiceActivity.this)
							.setTitle("操作提示").setMessage("系统繁忙，请稍后再尝试……")
							.setPositiveButton("确定", null).show();
				}

			}
		};
		// Called on the main thread; onPreExecute runs inside this call, before onCreate
		// continues.
		task.execute();
	}

	/**
	 * Same task lifecycle as the personal query, with a smaller set of endpoints and only two
	 * possible loaders.
	 */
	void companyLoadBody() {
		AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>() {

			ProgressDialog wait;
			Map<String, Object> outArgs;
			AlertDialog alert;

			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(DetailServiceActivity.this);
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
			protected JSONArray doInBackground(Void... arg0) {
				try {
					String url = null;
					if (id == appData.ANNUAL_UNIT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/UnitNSSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.ANNUAL_UNIT_RETIREMENT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLaoUnitNSSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.UNIT_MALNUTRITION_INFO_ID) {
						url = "http://socialsecurity.example/DataService/YLiaoUnitAccSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.UNIT_INDUSTRIAL_INJURY_INFO_ID) {
						url = "http://socialsecurity.example/DataService/GsFloatSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else if (id == appData.UNIT_DETAIL_ACCOUNT_INFO_ID) {
						url = "http://socialsecurity.example/DataService/UnitJFAllSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					} else {
						url = "http://socialsecurity.example/DataService/UnitInfoSearch.aspx";
						if (arg != null) {
							url += arg;
						}
					}
					outArgs = new HashMap<String, Object>();
					// heads is passed because loadOtherInfo adds no columns of its own and renders
					// from what heads holds afterwards.
					return getJsonArray(url, heads, false, outArgs);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				wait.dismiss();

				// Same guard as the personal task: an empty outArgs or a null array gives the busy
				// alert instead of an unboxing failure.
				if (outArgs.size() != 0 && result != null) {
					int state = (Integer) outArgs.get("result");
					String msg = (String) outArgs.get("msg");
					if (state != 0) {
						alert = new AlertDialog.Builder(DetailServiceActivity.this)
						.setTitle("操作提示").setMessage(msg)
						.setPositiveButton("确定", null).show();
					} else {
						if (id == appData.UNIT_INFO_ID) {
							loadUnitInfo(result);
						} else {
							loadOtherInfo(result);
						}
					}
				} else {
					alert = new AlertDialog.Builder(DetailServiceActivity.this)
							.setTitle("操作提示").setMessage("系统繁忙，请稍后再尝试……")
							.setPositiveButton("确定", null).show();
				}

			}
		};
		task.execute();
	}

	
	void loadUnitInfo(JSONArray result) {
		// Clearing drops any columns left by the fetch; the order in which entries are added below
		// is the display order of the 22 unit fields.
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "UTCODE");
		map.put("title", "单位参保号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTNAME");
		map.put("title", "单位名称");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTADDR");
		map.put("title", "单位地址");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "POSTCODE");
		map.put("title", "邮政编码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTPHONE");
		map.put("title", "联系电话");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTORGCODE");
		map.put("title", "组织机构代码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTTYPENAME");
		map.put("title", "单位性质");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "ECONTYPENAME");
		map.put("title", "经济类型");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "POPECODE");
		map.put("title", "所属辖区");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CARDCODE");
		map.put("title", "执照号码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CARDKINDNAME");
		map.put("title", "执照种类");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CARDPUTDATE");
		map.put("title", "发照日期");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "GRANTDEPT");
		map.put("title", "批准单位");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "GRANTCODE");
		map.put("title", "批准文号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CORPIDCD");
		map.put("title", "法人身份证号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CORPPHONE");
		map.put("title", "法人电话");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CLERKNAME");
		map.put("title", "劳资员姓名");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "CLERKPHONE");
		map.put("title", "劳资员电话");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "TAXNO");
		map.put("title", "纳税人编码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "REVENUECODE");
		map.put("title", "税所编号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTREGCODE");
		map.put("title", "登记证号码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTREGDATE");
		map.put("title", "登记证发证日期");
		heads.add(map);
		
		// Only element 0 is read. getString throws for a missing field, and body is added only
		// after the loop, so one missing field, or an empty array, drops the whole record and the
		// page shows the no-records row.
		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				body.put(key, obj.getString(key));
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rendering runs even when parsing failed, so the page always replaces the loading state.
		showBodyByList();
	}
	
	/**
	 * Fixed five-field layout for one consultation record, read from element 0 like the other
	 * single-record loaders.
	 */
	void loadAskingInfo(JSONArray result) {
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "Title");
		map.put("title", "标题");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "createTM");
		map.put("title", "来件时间");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "ReplayTM");
		map.put("title", "完成时间");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "Content");
		map.put("title", "来件内容");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "ReplayContent");
		map.put("title", "回复内容");
		heads.add(map);
		
		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				body.put(key, obj.getString(key));
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByList();
	}
	
	/**
	 * Fixed layout of the mobile number plus six notification flags for one subscription record.
	 */
	void loadSMSInfo(JSONArray result) {
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "Mobile");
		map.put("title", "手机号码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "JfFlag");
		map.put("title", "五险缴费通知");
		heads.add(map);
				map = new HashMap<String, Object>();
		map.put("key", "YBFlag");
		map.put("title", "医疗划账通知");
		heads.add(map);
				map = new HashMap<String, Object>();
		map.put("key", "YLJFlag");
		map.put("title", "养老金到账通知");
		heads.add(map);
				map = new HashMap<String, Object>();
		map.put("key", "SYJFlag");
		map.put("title", "失业金发放通知");
		heads.add(map);
				map = new HashMap<String, Object>();
		map.put("key", "ZYBXFlag");
		map.put("title", "住院报销通知");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "NewsFlag");
		map.put("title", "新闻更新通知");
		heads.add(map);
		
		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				// Every flag is turned into text: "0" gives the not-subscribed label, any other
				// value gives the subscribed label, so "1" shows 已经预定; Mobile is copied as is.
				if (!key.equals("Mobile")) {
					body.put(key,obj.getString(key).equals("0") ? "没有预订":"已经预定");
				}else {
					body.put(key, obj.getString(key));
				}
				
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByList();
	}

	/**
	 * Fixed 14-field layout of a person's basic record, taken from element 0 of the result.
	 */
	void loadBaseInfo(JSONArray result) {
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "PSCODE");
		map.put("title", "人员参保号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "Name");
		map.put("title", "姓名");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSIDCD");
		map.put("title", "身份证");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "ICCODE");
		map.put("title", "卡号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTCODE");
		map.put("title", "单位参保号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "BIRTHDAY");
		map.put("title", "出生日期");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSADDR");
		map.put("title", "通讯地址");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "POSTCODE");
		map.put("title", "邮政编码");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSSEX");
		map.put("title", "性别");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTNAME");
		map.put("title", "单位名称");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSPHONE");
		map.put("title", "联系电话");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSMKINNAME");
		map.put("title", "医疗人员类别");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSSTATUSNAME");
		map.put("title", "人员状态");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "RESIDENTTYPENAME");
		map.put("title", "户口类别");
		heads.add(map);

		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				body.put(key, obj.getString(key));
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByList();
	}

	/**
	 * Fixed 13-field pension layout, read from element 0 and shown as a vertical list like the
	 * other single-record loaders.
	 */
	void loadPensionInfo(JSONArray result) {
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "SICODE");
		map.put("title", "社保机构");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSCODE");
		map.put("title", "个人参保号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSNAME");
		map.put("title", "姓名");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSIDCD");
		map.put("title", "身份证");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "PSSEX");
		map.put("title", "性别");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "UTCODE");
		map.put("title", "单位参保号");
		heads.add(map); 
		map = new HashMap<String, Object>();
		map.put("key", "BIRTHDAY");
		map.put("title", "出生日期");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "RETIREDATE");
		map.put("title", "退休日期");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "DYBZ");
		map.put("title", "待遇标准");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "FIRSTPAYYM");
		map.put("title", "待遇享受开始年月");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "RETIRETYPENAME");
		map.put("title", "退休类型");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "TOTALAMT");
		map.put("title", "月发养老金");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "TOTALMONS");
		map.put("title", "累计缴费月数");
		heads.add(map);

		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				body.put(key, obj.getString(key));
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByList();
	}

	/**
	 * Three-field layout shared by both treatment-qualification ids.
	 */
	void loadTreatmentQualificationInfo(JSONArray result) {
		heads.clear();
		Map<String, Object> map = null;
		map = new HashMap<String, Object>();
		map.put("key", "PSCODE");
		map.put("title", "人员参保号");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "Months");
		map.put("title", "参保月数");
		heads.add(map);
		map = new HashMap<String, Object>();
		map.put("key", "Status");
		map.put("title", "待遇资格");
		heads.add(map);

		try {
			JSONObject obj = result.getJSONObject(0);
			Map<String, Object> body = new HashMap<String, Object>();
			for (int i = 0; i < heads.size(); i++) {
				map = heads.get(i);
				String key = (String) map.get("key");
				body.put(key, obj.getString(key));
			}
			contents.add(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByList();
	}

	/**
	 * Builds one row per entry of the "dataLv2" array inside element 0, using heads as it stands,
	 * then renders them as a column table.
	 */
	void loadOtherInfo(JSONArray result) {

		try {
			JSONObject obj = result.getJSONObject(0);
			JSONArray dataLv2 = obj.getJSONArray("dataLv2");
			// Starting at 1 means element 0 of dataLv2 is never shown: a length of 4 gives 3 rows,
			// and a length of 1 gives none, which leads to the no-records row.
			for (int i = 1; i < dataLv2.length(); i++) {
				JSONObject dat = dataLv2.getJSONObject(i);
				Map<String, Object> body = new HashMap<String, Object>();
				// A row missing any key throws, which ends the loop while keeping the rows already
				// added to contents.
				for (int j = 0; j < heads.size(); j++) {
					Map<String, Object> map = heads.get(j);
					String key = (String) map.get("key");
					body.put(key, dat.getString(key));
				}
				contents.add(body);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBodyByTable();
	}

	/**
	 * Builds a vertical label/value page: every record becomes one row per heads entry, placed
	 * between the two raw HTML fragments.
	 */
	void showBodyByList() {
		String stateStart = null;
		String stateEnd = null;
		try {
			// The start and end fragments wrap the generated markup, which is made only of table
			// rows.
			InputStream in = getResources().openRawResource(R.raw.info_start);
			stateStart = new String(HttpUtil.readStream(in));

			InputStream end = getResources().openRawResource(R.raw.info_end);
			stateEnd = new String(HttpUtil.readStream(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(stateStart);

		if (titleLv2 != null) {// 添加标题行
			sb.append("<tr height=25>");
			// colSpan 2 matches the two cells of each record row, the label and the value.
			sb.append("<TD style=\"BACKGROUND-COLOR: #e7faff; PADDING-LEFT: 20px; COLOR: #003295; FONT-WEIGHT: bold\" colSpan=2>");
			sb.append(TextUtils.htmlEncode(titleLv2));
			sb.append("</td>");
			sb.append("</tr>");
		}

		// Placeholder row, shown when no loader managed to add a record.
		if (contents.size() == 0) {//没有结果
			sb.append("<tr height=25>");
			sb.append("<td align=center>");
			sb.append(TextUtils.htmlEncode("没有记录！"));
			sb.append("</td>");
			sb.append("</tr>");
		}

		// One record with 22 heads produces 22 rows, each holding the title and the encoded value.
		for (int i = 0; i < contents.size(); i++) {
			Map<String, Object> body = contents.get(i);

			for (int j = 0; j < heads.size(); j++) {
				sb.append("<tr height=25>");
				Map<String, Object> head = heads.get(j);
				String title = (String) head.get("title");
				sb.append("<th align=right>");
				sb.append(TextUtils.htmlEncode(title) + "&nbsp;&nbsp;&nbsp;&nbsp;");// 名称部分
				sb.append("</th>");
				sb.append("<td align=left>");
				String key = (String) head.get("key");
				// Values are HTML-encoded so field text is shown as text and not parsed as markup.
				sb.append(TextUtils.htmlEncode((String) body.get(key)));// 内容部分
				sb.append("</td>");
				sb.append("</tr>");
			}
		}
		sb.append(stateEnd);

		WebView webView = (WebView) findViewById(R.id.serviceContentWeb);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setClickable(false);
		// Loaded with an empty base URL, as UTF-8 HTML.
		webView.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
	}

	/**
	 * Builds a column table: one header row of titles, then one row per record with cells in heads
	 * order.
	 */
	void showBodyByTable() {
		String stateStart = null;
		String stateEnd = null;
		try {
			InputStream in = getResources().openRawResource(R.raw.info_start);
			stateStart = new String(HttpUtil.readStream(in));

			InputStream end = getResources().openRawResource(R.raw.info_end);
			stateEnd = new String(HttpUtil.readStream(end));
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(stateStart);

		if (titleLv2 != null) {// 添加标题行
			sb.append("<tr height=25>");
			// Spans every column, so 5 heads give colSpan=5.
			sb.append("<TD style=\"BACKGROUND-COLOR: #e7faff; PADDING-LEFT: 20px; COLOR: #003295; FONT-WEIGHT: bold\" colSpan="
					+ heads.size() + ">");
			sb.append(TextUtils.htmlEncode(titleLv2));
			sb.append("</td>");
			sb.append("</tr>");
		}

		if (contents.size() == 0) {//没有结果
			sb.append("<tr height=25>");
			sb.append("<td align=center>");
			sb.append(TextUtils.htmlEncode("没有记录！"));
			sb.append("</td>");
			sb.append("</tr>");
		}

		// The header row is always written, even when the no-records row was added above it.
		sb.append("<tr>");

		// 添加表头
		for (int j = 0; j < heads.size(); j++) {
			Map<String, Object> head = heads.get(j);
			String title = (String) head.get("title");
			sb.append("<th style=\"white-space: nowrap\">");
			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;" + TextUtils.htmlEncode(title)
					+ "&nbsp;&nbsp;&nbsp;&nbsp;");// 名称部分
			sb.append("</th>");
		}

		sb.append("</tr>");

		// 逐个添加内容
		for (int i = 0; i < contents.size(); i++) {
			// Each record becomes one row, with its cells in the same order as the header.
			sb.append("<tr>");
			Map<String, Object> body = contents.get(i);

			for (int j = 0; j < heads.size(); j++) {
				sb.append("<td>");
				Map<String, Object> head = heads.get(j);
				String key = (String) head.get("key");
				sb.append(TextUtils.htmlEncode((String) body.get(key)));// 内容部分
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append(stateEnd);
		WebView webView = (WebView) findViewById(R.id.serviceContentWeb);
		webView.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setClickable(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and returns true so the event is consumed; other keys
		// go to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// This local id shadows the query id field and holds the clicked view's id; only the back
		// button is handled.
		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			finish();
			break;
		}

	}

}
