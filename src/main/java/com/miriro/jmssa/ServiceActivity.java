/*
 * Hosts the service screen, which has two sides, individual ("people") and company. Each side has
 * a login form and an expandable service menu, and all four panes sit in one TabHost. A login
 * click checks the fields and then runs peopleLogin or companyLogin; each fetches a session and a
 * flat menu list, builds group and child maps, and on success refills the lists kept in appData
 * that the adapters show. A menu click goes through selectItem to
 * startActivity(boolean,int,Bundle), which picks a target by id: another activity, a web page
 * built from ROOT_URL, or a server check (CheckAllowBookingTask, VerificationAuthority). onResume
 * refills the forms, may auto-login and picks the visible tab; autoSelect replays a selection
 * passed in the launching intent.
 */
package com.miriro.jmssa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.miriro.jmssa.adapter.ServiceAdapter;
import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;
import com.miriro.jmssa.eq_code.activity.CaptureActivity;
import com.miriro.jmssa.util.HttpUtil;
import com.miriro.jmssa.util.LoadingDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation processor reads this annotation and generates
 * ServiceActivityPermissionsDispatcher, which qrcode_OnClick and onRequestPermissionsResult call
 * into.
 */
@RuntimePermissions
public class ServiceActivity extends BaseActivty {
	
	/**
	 * These tags name the four panes added in onCreate. The tab click handlers, the logout
	 * buttons, the login tasks and onResume all switch panes by these exact strings.
	 */
	public static final String TAG_PEOPLE_LOGIN_MODULE = "peopleLoginModule";
	public static final String TAG_COMPANY_LOGIN_MODULE = "companyLoginModule";
	public static final String TAG_PEOPLE_SERVICE_MODULE = "peopleServiceModule";
	public static final String TAG_COMPANY_SERVICE_MODULE = "companyServiceModule";

	/**
	 * Ids for menu entries that peopleLogin and companyLogin add on the client side.
	 * startActivity(boolean,int,Bundle) tests these before the server-side ids in appData, so a
	 * server item that shares one of these values would be sent to the local target.
	 */
	public static final int medicalChooseId = 16781313;
	public static final int peopleBookingId = 16781314;
	public static final int peopleBookingRequestId = 16781315;
	public static final int peopleBookingHistoryId = 16781316;
	public static final int peopleAskingId = 16781317;
	public static final int peopleAskingRequestId = 16781318;
	public static final int peopleAskingHistoryId = 16781319;
	public static final int peopleSMSId = 16781320;
	public static final int peopleSMSRequestId = 16781321;
	public static final int peopleSMSHistoryId = 16781322;
	public static final int companyBookingId = 16781323;
	public static final int companyBookingRequestId = 16781325;
	public static final int companyBookingHistoryId = 16781326;
	/**
	 * 社保业务查询
	 */
	public static final int peopleSocialEnquiries = 1008;
	/**
	 * 异地就医备案
	 */
	public static final int peopleRecordMedicalTreatment = 1009;
	/**
	 * 社保关系转移
	 */
	public static final int peopleSocialSecurityRelations = 1010;
	/**
	 * 生育津贴申请
	 */
	public static final int peopleMaternityAllowance = 1011;
	/**
	 * 失业保险待遇
	 */
	public static final int peopleUnemploymentInsuranceBenefits = 1012;
	/**
	 * 待遇资格认证
	 */
	public static final int peopleTreatmentQualificationCertification = 1013;
	/**
	 * 市内就医备案
	 */
	public static final int peopleSocialDoctorReday = 1014;
	/**
	 * 业务网上受理
	 */
	public static final int peopleBusinessOnline = 1015;
	
	
	
	/**
	 * The Application object, cast. It holds the login statuses, the session strings, the selected
	 * side index and the shared service lists, so all of these outlive this activity.
	 */
	AppData appData;
	DBHelper db;
	
	/**
	 * Exactly one of the four panes shows at a time: the login pane or the service pane of the
	 * selected side.
	 */
	TabHost tabHost;
	
	/**
	 * The list is the same object as appData.peopleServiceList. A successful login changes it in
	 * place with clear and addAll and then notifies the adapter, so the adapter stays bound to it.
	 */
	ServiceAdapter peopleServiceAdapter;
	List<Map<String, Object>> peopleServiceList;
	ExpandableListView peopleServiceListView;
	
	/**
	 * The company counterpart of the people list fields: it shares appData.companyServiceList and
	 * is refilled in place by companyLogin.
	 */
	ServiceAdapter companyServiceAdapter;
	List<Map<String, Object>> companyServiceList;
	ExpandableListView companyServiceListView;
	
	Button peopleLoginTab;
	Button companyLoginTab;
	Button peopleLoginButton;
	Button companyLoginButton;
	Button peopleLoggedOutButton;
	Button companyLoggedOutButton;
	Button btn_scan;

	/**
	 * After initPeopleLoginInfo this field may hold the masked saved id, with only the first four
	 * and last four characters shown. The login handler detects the asterisks and puts the real
	 * saved id back.
	 */
	EditText personalIdField;
	EditText personalPwdField;
	EditText personalSixNumberField;
	CheckBox peopleSavePwdCheckBox;
	EditText companyIdField;
	EditText companyPwdField;
	EditText companyRegistNumberField;
	CheckBox companySavePwdCheckBox;

	ImageButton homeButton;
	ImageButton newsButtion;
	ImageButton searchButton;
	ImageButton moreButton;
	
	/**
	 * Extras of the launching intent, or null. autoSelect reads parent, subUrl, isWeb, title,
	 * groupPosition and childPosition from it, and sets it to null once a position-based selection
	 * has run.
	 */
	Bundle selectionArg;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 505 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String codes = bundle.getString("result");
			// Only this exact text, compared case-insensitively, starts the verification check.
			// Any other scanned text only shows a toast.
			if (codes.equalsIgnoreCase("PSTreatmentQualificationCertification")) {
				//待遇资格认证
				VerificationAuthority();

			} else {
				Toast.makeText(ServiceActivity.this, "所扫描的结果不符合标准!", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 0 && resultCode == RESULT_CANCELED && data != null) {
			// A cancelled verification that returns an Intent shows that Intent's "msg" extra in a
			// plain dialog.
			openDialog(data.getStringExtra("msg"));
		}
	}

	/**
	 * Stores side index 0 in appData, where onResume and peopleLogin's success path read it back.
	 * It then highlights this tab and clears the other.
	 */
	View.OnClickListener peopleLoginTab_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			appData.setSelectedServiceMenuIndex(0);
			peopleLoginTab.setBackgroundResource(R.drawable.menu2);
			companyLoginTab.setBackgroundColor(Color.TRANSPARENT);
			// Panes change only when the company side is showing. Tapping the already-active
			// people side changes nothing beyond the highlight.
			if (!tabHost.getCurrentTabTag().equals(TAG_PEOPLE_LOGIN_MODULE) && !tabHost.getCurrentTabTag().equals(TAG_PEOPLE_SERVICE_MODULE)) {
				if (appData.getPeopleLoginStatus() == AppData.LoginStatus.PEOPLE_LOGGED_IN) {
					tabHost.setCurrentTabByTag(TAG_PEOPLE_SERVICE_MODULE);
				} else {
					tabHost.setCurrentTabByTag(TAG_PEOPLE_LOGIN_MODULE);
				}
			}
		}
	};
	
	/**
	 * Company counterpart of the people tab handler. It stores side index 1 and then shows the
	 * service pane if the company is logged in, otherwise the login pane.
	 */
	View.OnClickListener companyLoginTab_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			appData.setSelectedServiceMenuIndex(1);
			companyLoginTab.setBackgroundResource(R.drawable.menu2);
			peopleLoginTab.setBackgroundColor(Color.TRANSPARENT);
			if (!tabHost.getCurrentTabTag().equals(TAG_COMPANY_LOGIN_MODULE) && !tabHost.getCurrentTabTag().equals(TAG_COMPANY_SERVICE_MODULE)) {
				tabHost.setCurrentTabByTag(TAG_COMPANY_LOGIN_MODULE);
				if (appData.getCompanyLoginStatus() == AppData.LoginStatus.COMPANY_LOGGED_IN) {
					tabHost.setCurrentTabByTag(TAG_COMPANY_SERVICE_MODULE);
				} else {
					tabHost.setCurrentTabByTag(TAG_COMPANY_LOGIN_MODULE);
				}
			}
		}
	};
	
	View.OnClickListener peopleLoginButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 立即隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard first, so the alert dialogs below are not partly covered by
			// it.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			String id = personalIdField.getText().toString();
			
			// An empty id stops here with a dialog. Focus goes back to the field so the user can
			// type at once.
			if (personalIdField.getText().toString().equals("")) {
				new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage("身份证号码不能为空！").setNegativeButton("确定", null).show();
				personalIdField.requestFocus();
				return;
			}
			
			// An asterisk means the field still shows the masked id from initPeopleLoginInfo. The
			// mask is rebuilt from the saved id with the same rule and compared with the field
			// text. If they match, the real saved id is used; if not, a dialog is shown.
			if (id.indexOf("*") > -1) {
				Map<String, Object> loginInfo = db.getPeopleLoginInfo();
				String savedId = (String)loginInfo.get("peopleId");
				// When no id is saved this check is skipped, and the typed text goes to
				// peopleLogin unchanged, asterisks included.
				if (savedId.length() > 0) {
					StringBuilder modifiedId = new StringBuilder();
					for (int i = 0; i < savedId.length(); i++) {
						char chr = savedId.charAt(i);
						// Keeps positions 0–3 and the last four characters. For an 18-character id
						// "ABCD1234567890WXYZ", positions 4 to 13 are masked, giving
						// "ABCD**********WXYZ". Ids of eight characters or fewer are never masked.
						if (i >= 4 && i <= savedId.length() - 5) {
							modifiedId.append("*");
						} else {
							modifiedId.append(chr);
						}
					}
					if (id.equals(modifiedId.toString())) {
						id = savedId;
					} else {
						new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage("身份证号码不正确！").setNegativeButton("确定", null).show();
						personalIdField.requestFocus();
						return;
					}
				}
			} else {
				// The empty-password check runs only for a typed id. With a masked id the password
				// field is sent as it stands, which is usually the saved password that
				// initPeopleLoginInfo filled in.
				if (personalPwdField.getText().toString().equals("")) {
					new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage("密码不能为空！").setNegativeButton("确定", null).show();
					personalPwdField.requestFocus();
					return;
				}
			}
			// Passes only the resolved id. peopleLogin reads the password and six-digit fields
			// itself when it builds the request.
			peopleLogin(id);
		}
	};
	
	View.OnClickListener companyLoginButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 立即隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Company ids are never masked, so only the id and password are required. The
			// registration number may be empty.
			String id = companyIdField.getText().toString();
			if (id.equals("")) {
				new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage("单位参保号码不能为空！").setNegativeButton("确定", null).show();
				companyIdField.requestFocus();
				return;
			}
			if (companyPwdField.getText().toString().equals("")) {
				new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage("密码不能为空！").setNegativeButton("确定", null).show();
				companyPwdField.requestFocus();
				return;
			}
			companyLogin(id);
		}
	};

	/**
	 * Marks the people side logged out and shows its login pane. It then saves the stored id,
	 * password and six-digit number again with the save flag false, so the next
	 * initPeopleLoginInfo leaves the password field empty and skips auto-login.
	 */
	View.OnClickListener peopleLoggedOutButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			appData.setPeopleLoginStatus(AppData.LoginStatus.LOGGED_OUT);
			tabHost.setCurrentTabByTag(TAG_PEOPLE_LOGIN_MODULE);
			Map<String, Object> loginInfo = db.getPeopleLoginInfo();
			String peopleId = (String)loginInfo.get("peopleId");
			String peopleSixNum = (String)loginInfo.get("peopleSixNum");
			String peoplePwd = (String)loginInfo.get("peoplePwd");
			db.savePeopleLoginInfo(peopleId, peoplePwd, peopleSixNum, false);
			peopleSavePwdCheckBox.setChecked(false);
		}
	};
	
	/**
	 * Company counterpart of the people logout. It keeps the stored company id, password and
	 * registration number but clears the save flag.
	 */
	View.OnClickListener companyLoggedOutButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			appData.setCompanyLoginStatus(AppData.LoginStatus.LOGGED_OUT);
			tabHost.setCurrentTabByTag(TAG_COMPANY_LOGIN_MODULE);
			Map<String, Object> loginInfo = db.getCompanyLoginInfo();
			String companyId = (String)loginInfo.get("companyId");
			String companyRegistNum = (String)loginInfo.get("companyRegistNum");
			String companyPwd = (String)loginInfo.get("companyPwd");
			db.saveCompanyLoginInfo(companyId, companyPwd, companyRegistNum, false);
			companySavePwdCheckBox.setChecked(false);
		}
	};

	/**
	 * Home, search and more start their screen and finish this one, so Back does not return here.
	 */
	View.OnClickListener homeButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ServiceActivity.this, HomeActivity.class);
			startActivity(intent);
			ServiceActivity.this.finish();
		}
	};

	View.OnClickListener newsButtion_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the news page in WebActivity without finishing, so Back returns to this
			// screen.
			Intent intent = WebActivity.CreateIntent(getApplicationContext(), "新闻资讯", "http://www.jiangmen.gov.cn/bmpd/jmsshbxjjglj/");
			startActivity(intent);
		}
	};

	View.OnClickListener searchButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ServiceActivity.this, SearchActivity.class);
			startActivity(intent);
			ServiceActivity.this.finish();
		}
	};

	View.OnClickListener moreButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ServiceActivity.this, MoreActivity.class);
			startActivity(intent);
			ServiceActivity.this.finish();
		}
	};
	/**
	 * 扫描二维码
	 */
	View.OnClickListener qrcode_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Scanning is offered only when a people session string is set; otherwise the click
			// does nothing.
			String session = appData.getPeopleSessionStr();
			if (!TextUtils.isEmpty(session)) {
				// Above API 22 the generated dispatcher checks the runtime permissions and calls
				// showCamera only when they are granted. On older versions permissions are granted
				// at install time, so the scanner starts directly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					ServiceActivityPermissionsDispatcher.showCameraWithCheck(ServiceActivity.this);
				} else {
					Intent openCameraIntent = new Intent();
					openCameraIntent.setClass(ServiceActivity.this, CaptureActivity.class);
					// Request code 505 must match the check in onActivityResult, or the scan
					// result is ignored.
					startActivityForResult(openCameraIntent, 505);
				}
			}
		}
	};
	
	OnChildClickListener peopleServiceListView_OnChildClick = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Returns false so the list still handles the click in its default way after the
			// selection has started its target.
			selectItem(peopleServiceAdapter, groupPosition, childPosition);
			return false;
		}
	};
	
	OnGroupClickListener peopleServiceListView_OnGroupClick = new OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// The group map's "id" must hold an Integer, or this unboxing cast fails.
			int serviceId = (Integer)peopleServiceList.get(groupPosition).get("id");
			// These groups are treated as entries in their own right. Consuming the click stops
			// them from expanding, and -1 tells selectItem to use the group's id.
			if (serviceId == appData.MOVING_PROGRESS_IN_PROVINCE
					|| serviceId == appData.RETIREMENT_INFO_ID
					|| serviceId == peopleSocialEnquiries
					|| serviceId == peopleRecordMedicalTreatment
					|| serviceId == peopleSocialSecurityRelations
					|| serviceId == peopleMaternityAllowance
					|| serviceId == peopleUnemploymentInsuranceBenefits
					|| serviceId == peopleTreatmentQualificationCertification
					|| serviceId == peopleSocialDoctorReday
					|| serviceId == peopleBusinessOnline
			) {
				selectItem(peopleServiceAdapter, groupPosition, -1);
				return true;
			}
			// Any other group expands or collapses as usual.
			return false;
		}
	};
	
	OnChildClickListener companyServiceListView_OnChildClick = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The company list has no group click listener, so every company group only expands,
			// and only its children lead anywhere.
			selectItem(companyServiceAdapter, groupPosition, childPosition);
			return false;
		}
	};
	
	//动态请求权限
	@NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
	void showCamera () {
		// The dispatcher calls this only after every listed permission is granted. It starts the
		// scanner with the same 505 request code as the pre-API-23 path.
		Intent openCameraIntent = new Intent();
		openCameraIntent.setClass(ServiceActivity.this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, 505);
	}

	@OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
	public void showRationaleForCamera(final PermissionRequest request) {
		// Shown when the system says a rationale is needed. Allow calls proceed(), which asks
		// again; Deny calls cancel(), which leads to the denied callback.
		new AlertDialog.Builder(this)
				.setMessage("是否打开权限?")
				.setPositiveButton("允许", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 允许请求权限
						request.proceed();
					}
				})
				.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 拒绝请求权限
						request.cancel();
					}
				})
				.show();
	}

	@OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
	public void showDeniedForPhone() {
		// Runs when any of the listed permissions is refused. The scanner is not started.
		Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
	}

	@OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
	public void showNeverAskForPhone() {
		// Runs when the user has chosen not to be asked again. Only a toast is shown and the
		// scanner stays closed.
		Toast.makeText(this, "再次获取权限", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the grant results to the generated dispatcher. Without this call showCamera and
		// the denied or never-ask callbacks never run after the system dialog.
		ServiceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_service);
		
		appData = (AppData)getApplication();
		db = new DBHelper(this);
		
		Intent intent = getIntent();
		// Null when the activity is started without extras; autoSelect checks for that.
		selectionArg = intent.getExtras();
		
		btn_scan = (Button) findViewById(R.id.btn_scan);
		btn_scan.setOnClickListener(qrcode_OnClick);
		personalIdField = (EditText)findViewById(R.id.personalIdField);
		personalPwdField = (EditText)findViewById(R.id.personalPwdField);
		personalSixNumberField = (EditText)findViewById(R.id.personalSixNumberField);
		peopleSavePwdCheckBox = (CheckBox)findViewById(R.id.peopleSavePwdCheckBox);
		companyIdField = (EditText)findViewById(R.id.companyIdField);
		companyPwdField = (EditText)findViewById(R.id.companyPwdField);
		companyRegistNumberField = (EditText)findViewById(R.id.companyRegistNumberField);
		companySavePwdCheckBox = (CheckBox)findViewById(R.id.companySavePwdCheckBox);
		
		tabHost = (TabHost)findViewById(R.id.tabhost);
		
		peopleLoginTab = (Button)findViewById(R.id.peopleLoginTab);
		companyLoginTab = (Button)findViewById(R.id.companyLoginTab);
		peopleLoginButton = (Button)findViewById(R.id.peopleLoginButton);
		companyLoginButton = (Button)findViewById(R.id.companyLoginButton);
		peopleLoggedOutButton = (Button)findViewById(R.id.peopleLoggedOutButton);
		companyLoggedOutButton = (Button)findViewById(R.id.companyLoggedOutButton);
		
		homeButton = (ImageButton)findViewById(R.id.homeButton);
		newsButtion = (ImageButton)findViewById(R.id.newsButtion);
		searchButton = (ImageButton)findViewById(R.id.searchButton);
		moreButton = (ImageButton)findViewById(R.id.moreButton);
		
		// A TabHost found by id needs setup() before addTab. The tag order here has no effect,
		// because panes are always chosen by tag.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec(TAG_PEOPLE_LOGIN_MODULE).setIndicator("个人登录模块").setContent(R.id.peopleLoginModule));
		tabHost.addTab(tabHost.newTabSpec(TAG_COMPANY_LOGIN_MODULE).setIndicator("单位登录模块").setContent(R.id.companyLoginModule));
		tabHost.addTab(tabHost.newTabSpec(TAG_PEOPLE_SERVICE_MODULE).setIndicator("个人服务模块").setContent(R.id.peopleServiceModule));
		tabHost.addTab(tabHost.newTabSpec(TAG_COMPANY_SERVICE_MODULE).setIndicator("单位服务模块").setContent(R.id.companyServiceModule));
		
		peopleLoginTab.setOnClickListener(peopleLoginTab_OnClick);
		companyLoginTab.setOnClickListener(companyLoginTab_OnClick);
		peopleLoginButton.setOnClickListener(peopleLoginButton_OnClick);
		companyLoginButton.setOnClickListener(companyLoginButton_OnClick);
		peopleLoggedOutButton.setOnClickListener(peopleLoggedOutButton_OnClick);
		companyLoggedOutButton.setOnClickListener(companyLoggedOutButton_OnClick);
		
		homeButton.setOnClickListener(homeButton_OnClick);
		newsButtion.setOnClickListener(newsButtion_OnClick);
		searchButton.setOnClickListener(searchButton_OnClick);
		moreButton.setOnClickListener(moreButton_OnClick);
		
		// The adapter shows whatever appData's list holds now, so a session from an earlier visit
		// shows its menu at once.
		peopleServiceList = appData.peopleServiceList;
		peopleServiceListView = (ExpandableListView)findViewById(R.id.peopleServiceListView);
		peopleServiceAdapter = new ServiceAdapter(ServiceActivity.this, peopleServiceList);
		peopleServiceListView.setAdapter(peopleServiceAdapter);
		peopleServiceListView.setOnChildClickListener(peopleServiceListView_OnChildClick);
		peopleServiceListView.setOnGroupClickListener(peopleServiceListView_OnGroupClick);
	
		companyServiceList = appData.companyServiceList;
		companyServiceListView = (ExpandableListView)findViewById(R.id.companyServiceListView);
		companyServiceAdapter = new ServiceAdapter(ServiceActivity.this, companyServiceList);
		companyServiceListView.setAdapter(companyServiceAdapter);
		companyServiceListView.setOnChildClickListener(companyServiceListView_OnChildClick);
		// Covers a side that is already logged in. A login that completes later calls autoSelect
		// again from its onPostExecute.
		autoSelect();
	}
	
	/**
	 * Fills the people form from the saved login info. Flags are stored as strings and read with
	 * Boolean.valueOf, so only "true" in any case counts, and a missing value counts as false.
	 */
	void initPeopleLoginInfo() {
		Map<String, Object> loginInfo = db.getPeopleLoginInfo();
		String peopleId = (String)loginInfo.get("peopleId");
		String peopleSixNum = (String)loginInfo.get("peopleSixNum");
		boolean savePassword = Boolean.valueOf((String)loginInfo.get("peopleSavePwd"));
		String peoplePwd = "";
		// The saved password is put back only when the save flag is set; otherwise the field is
		// cleared.
		if (savePassword) {
			peoplePwd = (String)loginInfo.get("peoplePwd");
		}
		
		Map<String, Object> settingInfo = db.getSettingInfo();
		String autoLogin = (String)settingInfo.get("autoLogin");
		
		// Same mask rule as the login handler, which must stay identical for the masked id to be
		// accepted at login.
		StringBuilder modifiedId = new StringBuilder();
		for (int i = 0; i < peopleId.length(); i++) {
			char chr = peopleId.charAt(i);
			if (i >= 4 && i <= peopleId.length() - 5) {
				modifiedId.append("*");
			} else {
				modifiedId.append(chr);
			}
		}
		
		personalIdField.setText(modifiedId.toString());
		personalSixNumberField.setText(peopleSixNum);
		personalPwdField.setText(peoplePwd);
		peopleSavePwdCheckBox.setChecked(savePassword);
		
		// Auto-login needs both the save-password flag and the "autoLogin" setting. onResume calls
		// this on every resume, so the status check stops a second login once the first has
		// finished.
		if (savePassword && Boolean.valueOf(autoLogin)) {
			if (appData.getPeopleLoginStatus() != AppData.LoginStatus.PEOPLE_LOGGED_IN) {
				peopleLogin(peopleId);
			}
		}
	}
	
	/**
	 * Company counterpart of initPeopleLoginInfo. The company id is shown unmasked, and the
	 * "companySavePwd" flag decides whether the password is put back and auto-login may run.
	 */
	void initCompanyLoginInfo() {
		Map<String, Object> loginInfo = db.getCompanyLoginInfo();
		String companyId = (String)loginInfo.get("companyId");
		String companyRegistNum = (String)loginInfo.get("companyRegistNum");
		boolean saveAsPassed = Boolean.valueOf((String)loginInfo.get("companySavePwd"));
		String companyPwd = "";
		if (saveAsPassed) {
			companyPwd = (String)loginInfo.get("companyPwd");
		}
		Map<String, Object> settingInfo = db.getSettingInfo();
		String autoLogin = (String)settingInfo.get("autoLogin");
		companyIdField.setText(companyId);
		companyRegistNumberField.setText(companyRegistNum);
		companyPwdField.setText(companyPwd);
		companySavePwdCheckBox.setChecked(saveAsPassed);
		
		if (saveAsPassed && Boolean.valueOf(autoLogin)) {
			if (appData.getCompanyLoginStatus() != AppData.LoginStatus.COMPANY_LOGGED_IN) {
				companyLogin(companyId);
			}
		}
	}
	
	/**
	 * Builds the Bundle for a menu entry. The side is "people" or "company", chosen by adapter
	 * identity; titleLv1 is the group Name; titleLv2 is the child Name. childPosition -1 means the
	 * group itself, whose id is then used.
	 */
	void selectItem(ServiceAdapter adapter, int groupPosition, int childPosition) {
		Map<String, Object> groupData = (Map<String, Object>)adapter.getGroup(groupPosition);
		String parent = (adapter == peopleServiceAdapter ? "people" : "company");
		boolean isPeople = adapter == peopleServiceAdapter;
		Bundle args = new Bundle();
		int activityId;
		String name=(String)groupData.get("Name");
		Log.e("titleLv1", name);
		args.putString("titleLv1",name );
		if (childPosition != -1) {
			Map<String, Object> childData = (Map<String, Object>)adapter.getChild(groupPosition, childPosition);
			showSelected(groupPosition, childPosition, adapter);
			// The child's id, not the group's, decides the target, so children of one group can
			// open different screens.
			activityId = (Integer)childData.get("id");
			args.putString("titleLv2", (String)childData.get("Name"));
		} else {
			activityId = (Integer)groupData.get("id");
		}
		args.putInt("id", activityId);
		args.putString("parent", parent);
		startActivity(isPeople, activityId, args);
	}
	
	/**
	 * Chooses the target by id. Locally defined ids are tested first, then appData's ids, and any
	 * id left over opens DetailServiceActivity with args.
	 */
	void startActivity(boolean isPeople, int activityId, Bundle args) {
		Log.e("跳转id=",activityId+"");
		if (activityId == medicalChooseId) {
			Log.e("跳转", "MedicalChooseActivity");
			startActivity(null, MedicalChooseActivity.class);
		} else if (activityId == peopleBookingRequestId) {
			Log.e("跳转", "BookingActivity");
			// Booking is opened only after CheckAllowBookingTask gets server approval. Without
			// "urlArg" the task opens BookingActivity.
			new CheckAllowBookingTask(args).execute();
		} else if (activityId == peopleBookingHistoryId) {
			Log.e("跳转", "HistoryActivity");
			String peopleBookingQueryUrl = "/DataService/DealPsHisSearch.aspx";
			peopleBookingQueryUrl = appData.ROOT_URL + peopleBookingQueryUrl;
			// Putting "urlArg" makes CheckAllowBookingTask open HistoryActivity instead of
			// BookingActivity after the same approval check.
			args.putString("urlArg", peopleBookingQueryUrl);
			new CheckAllowBookingTask(args).execute();
		} else if (activityId == peopleAskingRequestId) {
			Log.e("跳转", "AskingActivity");
			startActivity(args, AskingActivity.class);
		} else if (activityId == peopleAskingHistoryId) {
			Log.e("跳转", "HistoryActivity");
			String peopleAskingQueryUrl = "/DataService/WSZXSearch.aspx";
			peopleAskingQueryUrl = appData.ROOT_URL + peopleAskingQueryUrl;
			// Asking history skips the approval check and opens HistoryActivity at once. The link
			// fields tell it how to build each row's detail link from the row's "Id".
			args.putString("urlArg", peopleAskingQueryUrl);
			args.putString("link", "peopleAskingHistoryId.aspx?Id=");
			args.putString("linkArg", "Id");
			args.putString("linkTitle", "详细内容");
			startActivity(args, HistoryActivity.class);
		} else if (activityId == peopleSMSRequestId) {
			startActivity(args, SMSActivity.class);
		} else if (activityId == companyBookingRequestId) {
			// Company booking runs the same check. The "parent" value "company" makes the task
			// query the unit endpoint.
			new CheckAllowBookingTask(args).execute();
		} else if (activityId == companyBookingHistoryId) {
			Log.e("跳转", "HistoryActivity");
			String companyBookingQueryUrl = "/DataService/DealUnitHisSearch.aspx";
			companyBookingQueryUrl= appData.ROOT_URL + companyBookingQueryUrl;
			args.putString("urlArg", companyBookingQueryUrl);
			new CheckAllowBookingTask(args).execute();
		} else if (activityId == peopleSocialEnquiries){
			/**
			 * 社保业务查询
			 */
			String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/new/BusinessSearch.html";
			// These people web entries pass true to getUrlWithSessionStr. The base-info entry
			// below passes isPeople, so there either side can reach it.
			urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "社保业务查询", urlWithSessionStr));
		}else if (activityId == peopleRecordMedicalTreatment){
			/**
			 * 异地就医备案
			 */
			String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/YdjybaApply.html";
			urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "异地就医备案", urlWithSessionStr));
		}else if (activityId == peopleSocialSecurityRelations){
			/**
			 * 社保关系转移
			 */
			String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/SbgxzyApply.html";
			urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "社保关系转移", urlWithSessionStr));
		}else if (activityId == peopleMaternityAllowance){
			/**
			 * 生育津贴申请
			 */
			String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/SyjtsqApply.html";
			urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "生育津贴申请", urlWithSessionStr));
		}else if (activityId == peopleUnemploymentInsuranceBenefits){
			/**
			 * 失业保险待遇
			 */
			String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/SybxdyApply.html";
			urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			// The page title here is 网上失业申领, matching the menu name that peopleLogin adds, not the
			// constant's comment.
			startActivity(WebActivity.CreateIntent(this, "网上失业申领", urlWithSessionStr));
		}else if (activityId == peopleSocialDoctorReday){
			/**
			 * 市内就医备案
			 */
			String urlWithSessionStr =  appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/SnjybaApply.html";
					urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "市内就医备案", urlWithSessionStr));
		}else if (activityId == peopleBusinessOnline){
			/**
			 * 业务网上受理
			 */
			String urlWithSessionStr =  appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/WsywslApply.html";
					urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
			startActivity(WebActivity.CreateIntent(this, "业务网上受理", urlWithSessionStr));
		}else if (activityId == peopleTreatmentQualificationCertification){
			/**
			 * 待遇资格认证
			 */
			//校验权限
			 VerificationAuthority();
		} else {
			// 以下 id 为服务端菜单项
			if (activityId == appData.MALNUTRITION_INFO_ID || activityId == appData.MALNUTRITION_SETTLEMENT_INFO_ID || activityId == appData.SURVIVORS_BENEFIT_INFO_ID) {
				// These three server ids share Express1Activity, which gets the same args with the
				// titles and id.
				Log.e("跳转", "Express1Activity");
				startActivity(args, Express1Activity.class);
			} else if (activityId == appData.UNIT_MALNUTRITION_INFO_ID || activityId == appData.UNIT_DETAIL_ACCOUNT_INFO_ID) {
				Log.e("跳转", "Express2Activity");
				startActivity(args, Express2Activity.class);
			} else if (activityId == appData.ANNUAL_UNIT_RETIREMENT_INFO_ID) {
				Log.e("跳转", "Express3Activity");
				startActivity(args, Express3Activity.class);
			} else if (activityId == appData.BASE_INFO_MODIFY_ID) {
				Log.e("跳转", "修改联系方式");
				String urlWithSessionStr = appData.ROOT_URL + "/DataService/BaseInfoRepair.aspx";
				// isPeople comes from the adapter that was clicked, so the same page opens with
				// the session of whichever side was clicked.
				urlWithSessionStr = appData.getUrlWithSessionStr(isPeople, urlWithSessionStr);
				startActivity(WebActivity.CreateIntent(this, "修改联系方式", urlWithSessionStr));
			} else{
				// Any server menu id not listed above falls through to the generic detail screen.
				startActivity(args, DetailServiceActivity.class);
			}
		}
	}
	
	
	private void historyRecordCheck(){
		// Reached only through openDialogThenHistory, after VerificationAuthority got result -1
		// and the user closed the message.
		String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/ApplyHistory.html?htmlType=6";
		urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
		startActivity(WebActivity.CreateIntent(this, "历史记录查询", urlWithSessionStr));
	}
	
	/***
	 * 校验权限
	 */
	void VerificationAuthority() {
		LoadingDialog.showDialog(this, "请稍后...", false);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				byte[] bytes = null;
				String urlWithSessionStr = appData.ROOT_URL + "/AxJmSbjWx/"+"new/Apply/DataService.aspx?method=CheckPower&htmlType=6";
				urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
				URL url;
				try {
					url = new URL(urlWithSessionStr);
					bytes = HttpUtil.getData(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				// A malformed URL or failed fetch leaves bytes null, which onPostExecute reports
				// with a toast.
				if (null == bytes) {
					return null;
				}
				JSONObject jsObject = null;
				try {
					// This parse only logs the JSON. A parse failure here is ignored, and the raw
					// body is still returned for onPostExecute to parse again.
					jsObject = new JSONObject(new String(bytes));
					Log.e("json文件", jsObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return new String(bytes);

			}

			@Override
			protected void onPostExecute(String result) {
				Log.e("校验权限结果", String.valueOf(result));
				LoadingDialog.closeDialog();
				try {
					if (null != result) {
						JSONObject object = new JSONObject(result);
						int resultData = object.getInt("result");
						// For example {"result":-1,"msg":"…"} shows msg and opens the history page
						// on OK, while {"result":0} starts IdentifyVerifyActivity. A missing
						// "result" key throws JSONException and ends in the toast.
						if (resultData == -1) {
							String msg = object.getString("msg");
							openDialogThenHistory(msg);
						} else {
							Intent intent = new Intent(ServiceActivity.this, IdentifyVerifyActivity.class);
							// Request code 0 ties the result to the cancelled-with-message branch
							// of onActivityResult.
							startActivityForResult(intent, 0);
						}
					} else {
						Toast.makeText(ServiceActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ServiceActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Plain message dialog whose only button just closes it.
	 */
	void openDialog(String text) {
		new AlertDialog.Builder(ServiceActivity.this).setTitle("提示").setMessage(text).setNegativeButton("确定", null).show();
	}
	void openDialogThenHistory(String text) {
		// The button's listener opens the history page, so that page appears only after the user
		// closes the message.
		new AlertDialog.Builder(ServiceActivity.this).setTitle("提示").setMessage(text).setNegativeButton("确定", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
               historyRecordCheck();  
            }  
        }).show();
	}

	
	/**
	 * The task fields tempList, tempSession and msg are filled on the background thread and read
	 * in onPostExecute. A non-null tempSession is the only sign of success; msg, when set, is the
	 * text shown on failure.
	 */
	void peopleLogin(final String id) {
		new AsyncTask<Void, Void, Void>() {
			
			ProgressDialog wait;
			AlertDialog alert;
			List<Map<String, Object>> tempList = new ArrayList<>();
			String tempSession;
			String msg;

			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(ServiceActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在登录...");
				// Cancelling marks the side logged out and cancels the task, and AsyncTask then
				// skips onPostExecute. setCancelable(false) makes this button the only way to
				// leave the dialog.
				wait.setButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						appData.setPeopleLoginStatus(AppData.LoginStatus.LOGGED_OUT);
						cancel(true);
					}
				});
				wait.setCancelable(false);
				wait.show();
				// The status is set to logging-in before the background work starts, so it is
				// never left at its old value during the request.
				appData.setPeopleLoginStatus(AppData.LoginStatus.PEOPLE_LOGGING_IN);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				byte[] bytes = null;
				try {
					// The id, the password field and the six-digit field are URL-encoded as UTF-8
					// into the query. An exception only prints its stack trace and leaves bytes
					// null.
					String urlWithSessionStr = appData.ROOT_URL + "/DataService/PersonLog.aspx?idcard=" + URLEncoder.encode(id, "UTF-8") + "&pwd=" + URLEncoder.encode(personalPwdField.getText().toString(), "UTF-8") + "&sbcard=" + URLEncoder.encode(personalSixNumberField.getText().toString(), "UTF-8");
					URL url = new URL(urlWithSessionStr);
					bytes = HttpUtil.getData(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With no response msg stays null, so onPostExecute shows the generic
				// network-failure text.
				if (null == bytes) {
					return null;
				}
				try {
					String jsonStr = new String(bytes);
					JSONObject jsObject = new JSONObject(jsonStr);
					int result = jsObject.getInt("result");
					msg = (String)jsObject.get("msg");
					// A nonzero result keeps the server's msg for the failure dialog.
					if (result != 0) {
						System.err.println(msg);
						return null;
					}
					JSONArray jsArray = jsObject.getJSONArray("data");
					if (jsArray.length() > 0) {
						JSONObject jsData = jsArray.getJSONObject(0);
						// The session comes from the first data element. msg is reset so that a
						// later failure that brings no message text shows the network-failure
						// text.
						String session = jsData.getString("SessionStr");
						msg = null;
						// The second request returns the flat menu list, one {id, Name, ParentId}
						// per item.
						String urlWithSessionStr = appData.ROOT_URL + "/DataService/"+"LeftItem.aspx?type=person";
						URL urlLeftItem = new URL(urlWithSessionStr);
						bytes = HttpUtil.getData(urlLeftItem);
						if (null == bytes) {
							return null;
						}
						jsonStr = new String(bytes);
						jsObject = new JSONObject(jsonStr);
						Log.e("json的数据表现", jsObject.toString());
						result = jsObject.getInt("result");
						msg = (String)jsObject.get("msg");
						if (result != 0) {
							System.err.println(msg);
							return null;
						}
						msg = null;
						JSONArray jsArrayLeftItem = jsObject.getJSONArray("data");
						List<Map<String, Object>> baseList = new ArrayList<>();
						for (int i = 0; i < jsArrayLeftItem.length(); i++) {
							JSONObject jsMenu = jsArrayLeftItem.getJSONObject(i);
							Map<String, Object> menu = new HashMap<String, Object>();
							menu.put("id", jsMenu.getInt("id"));
							menu.put("Name", jsMenu.getString("Name"));
							menu.put("ParentId", jsMenu.getInt("ParentId"));
							baseList.add(menu);
						}
						// 找出父级不在列表中的根节点 id
						int idOfFirstNode = -1;
						for (int i = 0; i < baseList.size(); i++) {
							idOfFirstNode = (Integer)baseList.get(i).get("ParentId");
							for (int j = 0; j < baseList.size(); j++) {
								Map<String, Object> menu = baseList.get(j);
								if (idOfFirstNode == (Integer)menu.get("id")) {
									Log.e("父级菜单", (String)menu.get("Name"));
									idOfFirstNode = -1;
									break;
								}
							}
							if (idOfFirstNode != -1) {
								break;
							}
						}
						if (idOfFirstNode == -1)
							return null;
						// Client-side groups are hung under the root: booking, asking, and SMS
						// when AppData.ALLOW_ADD_PEOPLE_SMS_NOTE is set. They become groups in the
						// first pass below.
						Map<String, Object> menu = new HashMap<String, Object>();
						menu.put("id", peopleBookingId);
						menu.put("Name", "网上预约");
						menu.put("ParentId", idOfFirstNode);
						baseList.add(menu);
						menu = new HashMap<String, Object>();
						menu.put("id", peopleAskingId);
						menu.put("Name", "网上咨询");
						menu.put("ParentId", idOfFirstNode);
						baseList.add(menu);
						if(AppData.ALLOW_ADD_PEOPLE_SMS_NOTE){
							menu = new HashMap<String, Object>();
							menu.put("id", peopleSMSId);
							menu.put("Name", "短信通知");
							menu.put("ParentId", idOfFirstNode);
							baseList.add(menu);
						}
						// Eight entries gated by the same flag use ParentId 44, not the root. The
						// second pass adds them as children of any group whose id is 44, and they
						// are not shown if no group has that id. If the root itself is 44, the
						// first pass makes them groups, and the group-click handler opens them
						// directly.
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleSocialEnquiries);
							menu1.put("Name", "社保业务查询");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleRecordMedicalTreatment);
							menu1.put("Name", "异地就医备案");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleBusinessOnline);
							menu1.put("Name", "业务网上受理");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleSocialDoctorReday);
							menu1.put("Name", "市内就医备案");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleSocialSecurityRelations);
							menu1.put("Name", "社保关系转移");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleMaternityAllowance);
							menu1.put("Name", "生育津贴申请");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleUnemploymentInsuranceBenefits);
							menu1.put("Name", "网上失业申领");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}
						if(AppData.ALLOW_ADD_Social_SECURITY_ENQUIRIES){
							Map<String, Object> menu1 = new HashMap<String, Object>();
							menu1.put("id", peopleTreatmentQualificationCertification);
							menu1.put("Name", "待遇资格认证");
							menu1.put("ParentId", 44);
							baseList.add(menu1);
						}


						Log.e("rootParentId",""+idOfFirstNode);
						// First pass: every item whose parent is the root becomes a group.
						// Booking, asking and SMS get two fixed children each, and every other
						// group starts with an empty "Children" list. The same map object is kept
						// in both baseList and tempList.
						for (int i = 0; i < baseList.size(); i++) {
							menu = baseList.get(i);
							if ((Integer)menu.get("ParentId") == idOfFirstNode){
								int id = (Integer)menu.get("id");
								String name=(String)menu.get("Name");
								Log.e("一级菜单name",name);
								if (id == peopleBookingId) {
									List<Map<String, Object>> tempChildList = new ArrayList<>();
									Map<String, Object> tempMenu;
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleBookingRequestId);
									tempMenu.put("Name", "办理网上预约");
									tempMenu.put("ParentId", peopleBookingId);
									tempChildList.add(tempMenu);
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleBookingHistoryId);
									tempMenu.put("Name", "预约历史查询");
									tempMenu.put("ParentId", peopleBookingId);
									tempChildList.add(tempMenu);
									menu.put("Children", tempChildList);
								} else if (id == peopleAskingId) {
									List<Map<String, Object>> tempChildList = new ArrayList<>();
									Map<String, Object> tempMenu;
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleAskingRequestId);
									tempMenu.put("Name", "办理网上咨询");
									tempMenu.put("ParentId", peopleAskingId);
									tempChildList.add(tempMenu);
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleAskingHistoryId);
									tempMenu.put("Name", "咨询结果查询");
									tempMenu.put("ParentId", peopleAskingId);
									tempChildList.add(tempMenu);
									menu.put("Children", tempChildList);
								} else if (id == peopleSMSId) {
									List<Map<String, Object>> tempChildList = new ArrayList<>();
									Map<String, Object> tempMenu;
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleSMSRequestId);
									tempMenu.put("Name", "办理短信预订");
									tempMenu.put("ParentId", peopleSMSId);
									tempChildList.add(tempMenu);
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", peopleSMSHistoryId);
									tempMenu.put("Name", "预订结果查询");
									tempMenu.put("ParentId", peopleSMSId);
									tempChildList.add(tempMenu);
									menu.put("Children", tempChildList);
								} else {
									Log.e("无子菜单",name);
									menu.put("Children", new ArrayList<Map<String, Object>>());
								}
								tempList.add(menu);
							}
						}
						// Second pass: each item is added to every group whose id equals its
						// ParentId, so only one level below the groups is shown. When such a group
						// has id 50 and no children yet, 门诊选点 is inserted first; for example,
						// group 50 with server items A and B gets [门诊选点, A, B].
						for (int i = 0; i < baseList.size(); i++) {
							menu = baseList.get(i);
							int parentId = (Integer)menu.get("ParentId");
							for (int j = 0; j < tempList.size(); j++) {
								Map<String, Object> groupMenu = tempList.get(j);
								if (parentId == (Integer)groupMenu.get("id")) {
									List<Map<String, Object>> tempChildList = (List<Map<String, Object>>)groupMenu.get("Children");
									if(parentId==50&&tempChildList.size()==0){
										Map<String, Object> menu1 = new HashMap<String, Object>();
										menu1.put("id",medicalChooseId);
										menu1.put("Name","门诊选点");
										menu1.put("ParentId", 50);
										tempChildList.add(menu1);
									}
									tempChildList.add(menu);
								}
							}
						}
						// Set last, so an exception anywhere above leaves it null and
						// onPostExecute takes the failure path.
						tempSession = session;
					} else {
						// A result of 0 with an empty data array gives no session. msg still holds
						// the server's message, so that text is shown.
						wait.dismiss();
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Success saves the resolved, unmasked id together with the password, six-digit
				// number and checkbox state. The list is cleared and the adapter notified before
				// the pane may switch, then refilled and notified again. The pane switches only if
				// the people side is selected; autoSelect replays any pending selection, and the
				// notice check runs last.
				if (tempSession != null) {
					String password = personalPwdField.getText().toString();
					String sixNum = personalSixNumberField.getText().toString();
					boolean savePassword = peopleSavePwdCheckBox.isChecked();
					db.savePeopleLoginInfo(id, password, sixNum, savePassword);
					appData.setPeopleSessionStr(tempSession);
					appData.peopleServiceList.clear();
					peopleServiceAdapter.notifyDataSetChanged();
					if (appData.getSelectedServiceMenuIndex() == 0)
						tabHost.setCurrentTabByTag(TAG_PEOPLE_SERVICE_MODULE);
					appData.peopleServiceList.addAll(tempList);
					appData.setPeopleLoginStatus(AppData.LoginStatus.PEOPLE_LOGGED_IN);
					peopleServiceAdapter.notifyDataSetChanged();
					autoSelect();
					getIsShowNotice(id);
					wait.dismiss();
				} else {
					wait.dismiss();
					// Falls back to the generic network-failure text when neither the server nor a
					// parse step gave a message.
					if (msg == null)
						msg = "网络连接失败！";
					alert = new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage(msg).setNegativeButton("确定", null).show();
					appData.setPeopleLoginStatus(AppData.LoginStatus.LOGGED_OUT);
				}
			}
		}.execute();
	}
	
	/**
	 * Company counterpart of peopleLogin. It sends sbcode, pwd and djno to the unit endpoint,
	 * reads the session from "UTSession", loads the "unit" menu, adds only the booking group and
	 * does not fetch a notice. The same root-finding rule applies.
	 */
	void companyLogin(final String id) {
		new AsyncTask<Void, Void, Void>() {
			
			ProgressDialog wait;
			AlertDialog alert;
			List<Map<String, Object>> tempList = new ArrayList<>();
			String tempSession;
			String msg;

			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(ServiceActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在登录...");
				wait.setButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						appData.setCompanyLoginStatus(AppData.LoginStatus.LOGGED_OUT);
						cancel(true);
					}
				});
				wait.setCancelable(false);
				wait.show();
				appData.setCompanyLoginStatus(AppData.LoginStatus.COMPANY_LOGGING_IN);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				byte[] bytes = null;
				try {
					URL url = new URL(appData.ROOT_URL + "/DataService/UnitLog.aspx?sbcode=" + URLEncoder.encode(id, "UTF-8") + "&pwd=" + URLEncoder.encode(companyPwdField.getText().toString(), "UTF-8") + "&djno=" + URLEncoder.encode(companyRegistNumberField.getText().toString(), "UTF-8"));
					bytes = HttpUtil.getData(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (null == bytes) {
					return null;
				}
				try {
					String jsonStr = new String(bytes);
					JSONObject jsObject = new JSONObject(jsonStr);
					int result = jsObject.getInt("result");
					msg = (String)jsObject.get("msg");
					if (result != 0) {
						System.err.println(msg);
						return null;
					}
					JSONArray jsArray = jsObject.getJSONArray("data");
					if (jsArray.length() > 0) {
						JSONObject jsData = jsArray.getJSONObject(0);
						String session = jsData.getString("UTSession");
						msg = null;
						URL urlLeftItem = new URL(appData.ROOT_URL + "/DataService/"+"LeftItem.aspx?type=unit");
						bytes = HttpUtil.getData(urlLeftItem);
						if (null == bytes) {
							return null;
						}
						jsonStr = new String(bytes);
						jsObject = new JSONObject(jsonStr);
						result = jsObject.getInt("result");
						msg = (String)jsObject.get("msg");
						if (result != 0) {
							System.err.println(msg);
							return null;
						}
						msg = null;
						JSONArray jsArrayLeftItem = jsObject.getJSONArray("data");
						List<Map<String, Object>> baseList = new ArrayList<>();
						for (int i = 0; i < jsArrayLeftItem.length(); i++) {
							JSONObject jsMenu = jsArrayLeftItem.getJSONObject(i);
							Map<String, Object> menu = new HashMap<String, Object>();
							menu.put("id", jsMenu.getInt("id"));
							menu.put("Name", jsMenu.getString("Name"));
							menu.put("ParentId", jsMenu.getInt("ParentId"));
							baseList.add(menu);
						}
						int idOfFirstNode = -1;
						for (int i = 0; i < baseList.size(); i++) {
							idOfFirstNode = (Integer)baseList.get(i).get("ParentId");
							for (int j = 0; j < baseList.size(); j++) {
								Map<String, Object> menu = baseList.get(j);
								if (idOfFirstNode == (Integer)menu.get("id")) {
									idOfFirstNode = -1;
									break;
								}
							}
							if (idOfFirstNode != -1) {
								break;
							}
						}
						if (idOfFirstNode == -1)
							return null;
						Map<String, Object> menu = new HashMap<String, Object>();
						menu.put("id", companyBookingId);
						menu.put("Name", "网上预约");
						menu.put("ParentId", idOfFirstNode);
						baseList.add(menu);
						for (int i = 0; i < baseList.size(); i++) {
							menu = baseList.get(i);
							int id = (Integer)menu.get("id");
							if ((Integer)menu.get("ParentId") == idOfFirstNode) {
								if (id == companyBookingId) {
									List<Map<String, Object>> tempChildList = new ArrayList<>();
									Map<String, Object> tempMenu;
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", companyBookingRequestId);
									tempMenu.put("Name", "办理网上预约");
									tempMenu.put("ParentId", companyBookingId);
									tempChildList.add(tempMenu);
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", companyBookingHistoryId);
									tempMenu.put("Name", "预约历史查询");
									tempMenu.put("ParentId", companyBookingId);
									tempChildList.add(tempMenu);
									menu.put("Children", tempChildList);
								} else if (id == appData.UNIT_DETAIL_ACCOUNT_INFO_ID) {
									List<Map<String, Object>> tempChildList = new ArrayList<>();
									Map<String, Object> tempMenu;
									tempMenu = new HashMap<String, Object>();
									tempMenu.put("id", appData.UNIT_DETAIL_ACCOUNT_INFO_ID);
									tempMenu.put("Name", "单位明细查询");
									tempMenu.put("ParentId", appData.UNIT_DETAIL_ACCOUNT_INFO_ID);
									tempChildList.add(tempMenu);
									menu.put("Children", tempChildList);
								} else {
									menu.put("Children", new ArrayList<Map<String, Object>>());
								}
								tempList.add(menu);
							}
						}
						// Same one-level attach as the people pass, without the 门诊选点 insertion.
						for (int i = 0; i < baseList.size(); i++) {
							menu = baseList.get(i);
							int parentId = (Integer)menu.get("ParentId");
							for (int j = 0; j < tempList.size(); j++) {
								Map<String, Object> groupMenu = tempList.get(j);
								if (parentId == (Integer)groupMenu.get("id")) {
									List<Map<String, Object>> tempChildList = (List<Map<String, Object>>)groupMenu.get("Children");
									tempChildList.add(menu);
								}
							}
						}
						tempSession = session;
					} else {
						wait.dismiss();
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (tempSession != null) {
					String password = companyPwdField.getText().toString();
					String registNum = companyRegistNumberField.getText().toString();
					boolean savePassword = companySavePwdCheckBox.isChecked();
					db.saveCompanyLoginInfo(id, password, registNum, savePassword);
					appData.setCompanySessionStr(tempSession);
					appData.companyServiceList.clear();
					companyServiceAdapter.notifyDataSetChanged();
					// The company service pane is shown only when the company side is the selected
					// one, so a background login on the other side does not switch panes.
					if (appData.getSelectedServiceMenuIndex() == 1)
						tabHost.setCurrentTabByTag(TAG_COMPANY_SERVICE_MODULE);
					appData.companyServiceList.addAll(tempList);
					appData.setCompanyLoginStatus(AppData.LoginStatus.COMPANY_LOGGED_IN);
					companyServiceAdapter.notifyDataSetChanged();
					autoSelect();
					wait.dismiss();
				} else {
					wait.dismiss();
					if (msg == null)
						msg = "网络连接失败！";
					alert = new AlertDialog.Builder(ServiceActivity.this).setTitle("登录失败").setMessage(msg).setNegativeButton("确定", null).show();
					appData.setCompanyLoginStatus(AppData.LoginStatus.LOGGED_OUT);
				}
			}
		}.execute();
	}
	
	/**
	 * Base64-encodes the id bytes with NO_WRAP and sends them as the Idcard parameter. A "code" of
	 * "0" opens the returned "url" in WebActivity titled 最新通知. Any other code, no response or an
	 * exception does nothing more.
	 */
	private void getIsShowNotice(String idCard){
		new AsyncTask<String, Void, Void>(){

			@Override
			protected Void doInBackground(String... params) {
				String cardNum=params[0];
				String text=Base64.encodeToString(cardNum.getBytes(), Base64.NO_WRAP);
				Log.e("cardNum",cardNum);
				Log.e("加密的num",text);
				try {//http://wssb.jiangmen.cn/Fromajax.aspx?Idcard=****&type=APP
					String urlWithSessionStr = appData.ROOT_URL + "/Fromajax.aspx?Idcard="+text+"&type=APP";
					URL url = new URL(urlWithSessionStr);
					byte[] bytes = HttpUtil.getData(url);
					if (null == bytes) {
						return null;
					}
					String jsonStr = new String(bytes);
					JSONObject jsObject = new JSONObject(jsonStr);
					Log.e("最新通知json",jsObject.toString());
					String result = jsObject.getString("code");
					if(!TextUtils.isEmpty(result)&&result.equalsIgnoreCase("0")){
						String noticeUrl = jsObject.getString("url");
						Intent noticeIntent = WebActivity.CreateIntent(ServiceActivity.this, "最新通知", noticeUrl);
						startActivity(noticeIntent);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				

				
			}
			
		}.execute(idCard);
	}
	
	/**
	 * Asks the server whether the side may use booking before opening a booking or history screen.
	 * The Bundle built by startActivity(boolean,int,Bundle) must carry "parent", and "urlArg" when
	 * history is wanted; it is passed on unchanged to the opened screen.
	 */
	class CheckAllowBookingTask extends AsyncTask<Void, Void, Map<String, Object>> {
		
		ProgressDialog wait;
		AlertDialog alert;
		Bundle data;
		
		public CheckAllowBookingTask(Bundle args) {
			data = args;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wait = new ProgressDialog(ServiceActivity.this);
			wait.setTitle("网络连接");
			wait.setMessage("正在加载...");
			wait.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling stops the task before onPostExecute, so no screen opens.
					// setCancelable(false) leaves this button as the only way out.
					cancel(true);
				}
			});
			wait.setCancelable(false);
			wait.show();
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			String parent = data.getString("parent");
			boolean isPeople = parent.equals("people");
			// "people" selects the people endpoint; any other parent selects the unit endpoint.
			String page = isPeople ? "IsAllowPsDeal.aspx" : "IsAllowUnitDeal.aspx";
			String urlWithSessionStr = appData.ROOT_URL + "/DataService/" + page;
			return baseCommit(urlWithSessionStr, isPeople);
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> data) {
			super.onPostExecute(data);
			wait.dismiss();
			// The map from baseCommit is empty when the check could not be made, and that is shown
			// as a network failure before any key is read.
			if (data.size() == 0) {
				alert = new AlertDialog.Builder(ServiceActivity.this).setTitle("操作提示").setMessage("网络连接失败！").setPositiveButton("确定", null).show();
				return;
			}
			int result = (Integer)data.get("result");
			String msg = (String)data.get("msg");
			// A result of 0 means allowed. The presence of "urlArg" then picks history over the
			// booking form; any other result shows the server's msg.
			if (result == 0) {
				if (this.data.getString("urlArg") == null) {
					startActivity(this.data, BookingActivity.class);
				} else {
					startActivity(this.data, HistoryActivity.class);
				}
			} else {
				alert = new AlertDialog.Builder(ServiceActivity.this).setTitle("操作提示").setMessage(msg).setPositiveButton("确定", null).show();
				
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the forms are refilled and auto-login may start before the pane
		// is chosen.
		initPeopleLoginInfo();
		initCompanyLoginInfo();
		// Index 0 selects the people side and any other index the company side. Each side then
		// shows its service pane only when logged in.
		if (appData.getSelectedServiceMenuIndex() == 0) {
			peopleLoginTab.setBackgroundResource(R.drawable.menu2);
			companyLoginTab.setBackgroundColor(Color.TRANSPARENT);
			if (appData.getPeopleLoginStatus() == AppData.LoginStatus.PEOPLE_LOGGED_IN) {
				tabHost.setCurrentTabByTag(TAG_PEOPLE_SERVICE_MODULE);
			} else {
				tabHost.setCurrentTabByTag(TAG_PEOPLE_LOGIN_MODULE);
			}
		} else {
			companyLoginTab.setBackgroundResource(R.drawable.menu2);
			peopleLoginTab.setBackgroundColor(Color.TRANSPARENT);
			if (appData.getCompanyLoginStatus() == AppData.LoginStatus.COMPANY_LOGGED_IN) {
				tabHost.setCurrentTabByTag(TAG_COMPANY_SERVICE_MODULE);
			} else {
				tabHost.setCurrentTabByTag(TAG_COMPANY_LOGIN_MODULE);
			}
		}
	}

	/**
	 * Replays a selection passed in the launching intent. With "subUrl" set, and once the matching
	 * side is logged in, it opens ROOT_URL plus subUrl, in WebActivity when "isWeb" is set and
	 * otherwise in DetailServiceActivity. Without subUrl it selects the given group and child
	 * positions, which default to 0 when absent.
	 */
	void autoSelect() {
		if (selectionArg != null) {
			String parent = selectionArg.getString("parent");
			String url = selectionArg.getString("subUrl");
			if (url != null) {
				boolean isWeb = selectionArg.getBoolean("isWeb");
				if (isWeb) {
					// Any parent other than "people" is treated as the company side.
					if ((appData.getPeopleLoginStatus() == AppData.LoginStatus.PEOPLE_LOGGED_IN && parent.equals("people")) || (appData.getCompanyLoginStatus() == AppData.LoginStatus.COMPANY_LOGGED_IN && !parent.equals("people"))) {
						String urlWithSessionStr = appData.ROOT_URL + url;
						urlWithSessionStr = appData.getUrlWithSessionStr(true, urlWithSessionStr);
						startActivity(WebActivity.CreateIntent(this, selectionArg.getString("title"), urlWithSessionStr));
					}
				} else {
					if ((appData.getPeopleLoginStatus() == AppData.LoginStatus.PEOPLE_LOGGED_IN && parent.equals("people")) || (appData.getCompanyLoginStatus() == AppData.LoginStatus.COMPANY_LOGGED_IN && !parent.equals("people"))) {
						url = appData.ROOT_URL + url ;
						String title = selectionArg.getString("title");
						Bundle args = new Bundle();
						args.putString("url", url);
						args.putString("titleLv1", title);
						args.putString("parent", parent);
						startActivity(args, DetailServiceActivity.class);
					}
				}
			} else {
				int groupPosition = selectionArg.getInt("groupPosition");
				int childPosition = selectionArg.getInt("childPosition");
				if (parent.equals("people")) {
					if (appData.getPeopleLoginStatus() == AppData.LoginStatus.PEOPLE_LOGGED_IN) {
						// Runs only once the requested side is logged in. It is called from
						// onCreate and again after each successful login, so a selection that
						// arrives before login is replayed then.
						selectItem(peopleServiceAdapter, groupPosition, childPosition);
						// Cleared after use, so later resumes and logins do not open the same
						// entry again.
						selectionArg = null;
					}
				} else {
					if (appData.getCompanyLoginStatus() == AppData.LoginStatus.COMPANY_LOGGED_IN) {
						selectItem(companyServiceAdapter, groupPosition, childPosition);
						selectionArg = null;
					}
				}
			}
		}
	}

}
