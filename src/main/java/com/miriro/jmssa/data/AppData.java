/*
 * Holds process-wide app state and constants: the server address strings and business query ids
 * used for requests, the key names for the JSON and map data passed between screens, and the
 * separate individual and company login statuses and session tokens. The fields are public or
 * reached through plain getters and setters, and they are not synchronized. getUrlWithSessionStr
 * reads the session strings, so the matching setter must run before that method produces a usable
 * URL. onCreate starts the speech SDK when the process starts.
 */
package com.miriro.jmssa.data;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.miriro.jmssa.R;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declared as the Application subclass, so Android makes one instance per process, and every field
 * here lives as long as the process does. Lists such as activityList and the service lists are
 * shared by every screen that reaches this object.
 */
public class AppData extends Application {
	// 接口信息
	public final String ROOT_URL = "http://portal.example";
    public final String ROOT_URL2 = "http://portal.example/AxJmSbjWx/new/BusinessSearch.html";
    public final String ROOT_URL3 = "http://portal.example/AxJmSbjWx/";
    /**
     * Built from ROOT_URL when the instance is initialized, so changing ROOT_URL also changes the
     * version-check address.
     */
    public final String UPDATE_URL = ROOT_URL + "/Api/ajax.aspx?method=getver&type=android";
    public final String UPLOAD_FILE_URL4 = "http://portal.example/AxJmSbjWx/";
	public final String ip = "http://socialsecurity.example"; // 服务大厅数据地址
	public final String resource = "http://news-data.example"; // 新闻数据地址

	// 业务所对应的id
	public final int IMG_NEWS_ID = 39; // 图片新闻列表id

	public final int BASE_INFO_ID = 74; // 基本资料信息id

	public final int BASE_INFO_MODIFY_ID = 75; //基本资料变更

	public final int ANNUAL_RETIREMENT_INFO_ID = 49; // 待遇领取人员年金信息id

	public final int PENSION_INFO_ID = 89; // 养老保险信息查询信息id
	public final int PENSION_HISTORY_INFO_ID = 90; // 养老保险历史明细查询信息id

	public final int RETIREMENT_INFO_ID = 177; // 机关事业单位养老保险信息id

	public final int SOCIAL_ENQUIRIES_ID = 1008; // 社保查询信息id

	public final int DEATH_INFO_ID = 91; // 死亡信息查询信息id

	public final int ONCE_MALNUTRITION_PAY_INFO_ID = 147; // 一次性困难补贴信息支付查询信息id
	public final int VILLAGE_MALNUTRITION_INFO_ID = 18; // 农村居民困难补贴信息支付查询信息id
	public final int DISEASE_MALNUTRITION_INFO_ID = 175; // 特殊病困难职工补贴信息支付查询信息id
	public final int ANNUAL_MALNUTRITION_INFO_ID = 149; // 年度困难补贴信息支付查询信息id
	public final int MALNUTRITION_INFO_ID = 53; // 困难补贴信息支付查询信息id
	public final int MALNUTRITION_SETTLEMENT_INFO_ID = 104; //困难补助结算信息支付查询信息id
	
	public final int MOVING_PROGRESS_IN_PROVINCE = 176;//广东省内转移进度查询id

	public final int UNEMPLOYMENT_REGIST_INFO_ID = 58; // 失业登记信息查询信息id
	public final int UNEMPLOYMENT_TREATMENT_INFO_ID = 80; // 失业待遇支付信息查询信息id

	public final int ONCE_INDUSTRIAL_INJURY_TREATMENT_INFO_ID = 60; // 工伤一次性待遇信息查询信息id

	public final int SURVIVORS_BENEFIT_INFO_ID = 92; // 抚恤金信息查询信息id
	public final int DISABLED_PERSON_PENSION_UPDATE_INFO_ID = 93; // 残疾人生活补贴和护理补贴年审信息查询信息id

	public final int INDUSTRIAL_INJURY_TREATMENT_INFO_ID = 94; // 工伤待遇支付信息查询信息id
	public final int INDUSTRIAL_INJURY_TREATMENT_QUALIFICATION_INFO_ID = 95; // 工伤待遇享受资格信息查询信息id


	public final int BEAR_REIMBURSEMENT_INFO_ID = 81; // 生育保健费用报销信息查询信息id
	public final int BEAR_REIMBURSEMENT_TREATMENT_QUALIFICATION_INFO_ID = 82; // 生育待遇享受资格信息查询信息id

	public final int UNIT_INFO_ID = 78; // 单位缴费信息查询信息id
	public final int ANNUAL_UNIT_INFO_ID = 110; // 单位年金信息id
	public final int ANNUAL_UNIT_RETIREMENT_INFO_ID = 88; // 单位年金个人账户信息id
	public final int UNIT_MALNUTRITION_INFO_ID = 98; // 单位困难补贴信息支付查询信息id
	public final int UNIT_INDUSTRIAL_INJURY_INFO_ID = 27; // 单位工伤费缴纳信息查询信息id
	public final int UNIT_DETAIL_ACCOUNT_INFO_ID = 109; // 单位明细帐户信息id

	/**
	 * The page size, 20, applies to each request for a service hall list page.
	 */
	public final int PAGE_SIZE = 20; // 服务大厅列表页面大小

	// 是否执行版本检查
	public boolean isShowUpdateDialog = true;

	/**
	 * Starts at 0, so the first news menu entry is selected until a setter changes it.
	 */
	private int selectedNewsMenuIndex = 0;

	// 以下存储登录后自选信息
	public final static String PEOPLE_SIX_NUM = "peopleSixNum";
	public final static String PEOPLE_ID = "peopleId";
	public final static String PEOPLE_PWD = "peoplePwd";
	public final static String COMPANY_REGIST_NUM = "companyRegistNum";
	public final static String COMPANY_ID = "companyId";
	public final static String COMPANY_PWD = "companyPwd";

	/**
	 * These are the keys for flags that record whether the individual or company password should
	 * be kept.
	 */
	public final static String PEOPLE_SAVE_PWD = "peopleSavePwd";
	public final static String COMPANY_SAVE_PWD = "companySavePwd";

	/**
	 * Individual and company logins each hold their own value, so one can be logged in while the
	 * other is logging in or logged out.
	 */
	public enum LoginStatus {
		PEOPLE_LOGGING_IN, PEOPLE_LOGGED_IN, COMPANY_LOGGING_IN, COMPANY_LOGGED_IN, LOGGED_OUT
	}

	/**
	 * Both statuses start as LOGGED_OUT, and nothing in this class changes them except the
	 * setters.
	 */
	private LoginStatus peopleLoginStatus = LoginStatus.LOGGED_OUT;
	private LoginStatus companyLoginStatus = LoginStatus.LOGGED_OUT;

	// 如果是个人登陆，则是sessionStr；如果是单位登陆，则是 UTSession
	private String peopleSessionStr;
	/**
	 * This stays null until setCompanySessionStr runs, and getUrlWithSessionStr concatenates it as
	 * is, so a missing session appears in the URL as the text null.
	 */
	private String companySessionStr;

	// 在服务大厅选择个人/法人时，个人/法人的某项选项的index
	private int selectedServiceMenuIndex = 0;

	public int getSelectedServiceMenuIndex() {
		return selectedServiceMenuIndex;
	}

	public void setSelectedServiceMenuIndex(int selectedServiceMenuIndex) {
		this.selectedServiceMenuIndex = selectedServiceMenuIndex;
	}

	public LoginStatus getCompanyLoginStatus() {
		return companyLoginStatus;
	}

	public void setCompanyLoginStatus(LoginStatus companyLoginStatus) {
		this.companyLoginStatus = companyLoginStatus;
	}

	public LoginStatus getPeopleLoginStatus() {
		return peopleLoginStatus;
	}

	public void setPeopleLoginStatus(LoginStatus peopleLoginStatus) {
		this.peopleLoginStatus = peopleLoginStatus;
	}

	/**
	 * The result depends on storage state. If external storage is not mounted, the path is the
	 * package's data directory plus dirName. Otherwise it is the storage root, then jmssa, then
	 * dirName; for example, "img" with root /storage/emulated/0 gives
	 * /storage/emulated/0/jmssa/img. No directory is created here.
	 */
	public String getDataPath(String dirName) {

		String myPath = "";
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			myPath = "data/data/com.miriro.jmssa/" + dirName;
		} else {
			myPath = Environment.getExternalStorageDirectory().toString()
					+ File.separator + "jmssa" + File.separator + dirName;
		}

		return myPath;
	}

	public String getPeopleSessionStr() {
		return peopleSessionStr;
	}

	public void setPeopleSessionStr(String peopleSessionStr) {
		this.peopleSessionStr = peopleSessionStr;
	}

	public String getCompanySessionStr() {
		return companySessionStr;
	}

	public void setCompanySessionStr(String companySessionStr) {
		this.companySessionStr = companySessionStr;
	}

	/**
	 * 添加sessionStr串在url后
	 */
	public String getUrlWithSessionStr(boolean isPeopleLogin, String url) {

		// An existing sessionStr parameter is cut off together with the character before it and
		// everything after it. For example, "a.aspx?x=1&sessionStr=old&y=2" becomes "a.aspx?x=1",
		// then the new token is added with &, and y=2 is dropped. A match at index 0 is not
		// stripped.
		if (isPeopleLogin) {
			int len = url.indexOf("sessionStr=");
			if (len > 0) {
				String tmp = url.substring(0, len - 1);
				url = tmp;
			}

			// The separator is picked after stripping. "a.aspx?sessionStr=old" shrinks to
			// "a.aspx", has no ?, and so gets "?sessionStr=" plus the current token.
			if (url.indexOf("?") < 0) {
				url += "?sessionStr=" + getPeopleSessionStr();
			} else {
				url += "&sessionStr=" + getPeopleSessionStr();
			}
		} else {

			// The company branch follows the same strip-then-append steps, using the UTSession
			// parameter and companySessionStr.
			int len = url.indexOf("UTSession=");
			if (len > 0) {
				String tmp = url.substring(0, len - 1);
				url = tmp;
			}

			if (url.indexOf("?") < 0) {
				url += "?UTSession=" + getCompanySessionStr();
			} else {
				url += "&UTSession=" + getCompanySessionStr();
			}
		}

		return url;
	}

	public int getSelectedNewsMenuIndex() {
		return selectedNewsMenuIndex;
	}

	public void setSelectedNewsMenuIndex(int selectedNewsMenuIndex) {
		this.selectedNewsMenuIndex = selectedNewsMenuIndex;
	}

	// 个人业务列表
	public List<Map<String, Object>> peopleServiceList = new ArrayList<Map<String, Object>>();
	// 法人业务列表
	public List<Map<String, Object>> companyServiceList = new ArrayList<Map<String, Object>>();

	// /////////////////////////////////////////////////////////////
	// activity列表
	public List<Activity> activityList = new ArrayList<Activity>();

	// /////////////////////////////////////////////////////////////
	// 四大类的请求参数名
	public static class PathKey {

		// types
		public final static String NEWS = "news";
		public final static String MENU = "menu";

		// others
		public final static String IMAGE = "image2";
		/**
		 * The icon request name, icon2, is different from NewsMapKey.ICON, icon, which is a map
		 * key and not a request name.
		 */
		public final static String ICON = "icon2";
	}

	// 存储设置key值
	public static class SettingMapKey {
		public final static String AUTO_LOGIN = "autoLogin";
	}

	// 服务大厅各个选项的title，key，type
	public static class ServiceMapKey {
		public final static String TITLE = "title";
		public final static String KEY = "key";
		public final static String TYPE = "type";
	}

	/**
	 * These are keys read from service hall responses; result and msg appear here and in every
	 * other *JsonKey group.
	 */
	public static class ServiceJsonKey {
		public final static String RESULT = "result";
		public final static String MSG = "msg";
		public final static String DATA = "data";
		public final static String DATA_LV2 = "dataLv2";
		public final static String SHOW_BUTTON = "showbutton";
	}

	// 用户登录，保存key，id
	public static class LoginMapKey {
		public final static String NAME = "Name";
		public final static String ID = "id";
		public final static String CHILDREN = "Children";
		public final static String PARENT_ID = "ParentId";
	}

	// 用户登录接口返回key，保存id/name/parentId
	public static class LoginJsonKey {
		public final static String RESULT = "result";
		public final static String MSG = "msg";
		public final static String DATA = "data";
		public final static String NAME = "Name";
		public final static String ID = "id";
		public final static String PARENT_ID = "ParentId";
		/**
		 * The response key is capitalised SessionStr, while getUrlWithSessionStr appends the
		 * lowercase query name sessionStr; UTSession has the same spelling in both places.
		 */
		public final static String SESSION_STR = "SessionStr";
		public final static String UTSESSION_STR = "UTSession";
	}

	// 图片新闻返回json的key
	public static class DetailNewsMapKey {
		public final static String NEWS_ID = "NewsId";
		public final static String INFO = "Info";
		public final static String IMAGE = "image";
		public final static String VALUE = "Value";
		public final static String TYPE = "Type";
		public final static String TEXT = "text";
		public final static String TABLE = "table";
		public final static String CREATE_TM = "CreateTm";
		public final static String TITLE = "Title";
		// 用于map取图片的key
		public final static String ROW_ID = "rowid";
		/**
		 * rowid and bmp are keys used only in maps, where bmp holds the decoded image for a row.
		 * They have no counterpart in DetailNewsJsonKey.
		 */
		public final static String BMP = "bmp";
	}

	/**
	 * These hold the same key strings as DetailNewsMapKey, plus result and msg, so a value can be
	 * copied from the JSON to the map under an unchanged name.
	 */
	public static class DetailNewsJsonKey {
		public final static String RESULT = "result";
		public final static String MSG = "msg";
		public final static String NEWS_ID = "NewsId";
		public final static String INFO = "Info";
		public final static String IMAGE = "image";
		public final static String VALUE = "Value";
		public final static String TYPE = "Type";
		public final static String TEXT = "text";
		public final static String TABLE = "table";
		public final static String CREATE_TM = "CreateTm";
		public final static String TITLE = "Title";
	}

	// 图片新闻返回json的key
	public static class NewsMapKey {
		/**
		 * The map form adds TypeId and icon, which NewsJsonKey lacks. The JSON form has result,
		 * msg and data, which the map form lacks.
		 */
		public final static String TITLE = "Title";
		public final static String PIC_URL = "PicUrl";
		public final static String ITEM_ID = "ItemId";
		public final static String NEWS_ID = "NewsId";
		public final static String TYPE_ID = "TypeId";
		public final static String CREATE_TM = "CreateTm";
		public final static String ICON = "icon";
	}

	public static class NewsJsonKey {
		public final static String RESULT = "result";
		public final static String MSG = "msg";
		public final static String DATA = "data";
		public final static String TITLE = "Title";
		public final static String PIC_URL = "PicUrl";
		public final static String NEWS_ID = "NewsId";
		public final static String CREATE_TM = "CreateTm";
		public final static String ITEM_ID = "ItemId";
	}

	// 服务大厅/积金异动查询返回json的key
	public static class MenuJsonKey {
		public final static String RESULT = "result";
		public final static String MSG = "msg";
		public final static String DATA = "data";
		public final static String ID = "id";
		public final static String NAME = "Name";
	}

	/**
	 * Besides id and Name from MenuJsonKey, menu maps can also carry NewsId and OrderId.
	 */
	public static class MenuMapKey {
		public final static String ID = "id";
		public final static String NAME = "Name";
		public final static String NEWS_ID = "NewsId";
		public final static String ORDER_ID = "OrderId";
	}

	// 是否允许动态添加人员短信通知业务
	public static final Boolean ALLOW_ADD_PEOPLE_SMS_NOTE = true;

	// 是否允许动态添加社保查询业务
	public static final Boolean ALLOW_ADD_Social_SECURITY_ENQUIRIES = true;

	@Override
	public void onCreate() {

		// The SDK is created before super.onCreate, using the app id read from the string
		// resources and passed as an appid= parameter.
		SpeechUtility.createUtility(AppData.this,"appid=" + getString(R.string.app_id));
		// This logs true at error level when getUtility still returns null after creation, and
		// false otherwise.
		Log.e("SpeechUtility是否为空", String.valueOf(SpeechUtility.getUtility()==null));
		super.onCreate();
	}

}
