/*
 * Drives a person's and a company's log-in through the service screen against the replacement data
 * service. It checks the form's messages, the saved account, the menus that are built, and the
 * notice page. It also covers log-out, the remembered password and auto-login as the settings
 * switch it. Each test gets a reset service in `setUp`. `count` reads that service's request log,
 * which shows whether a log-in request was really sent. `names` reads the menu adapter's entries
 * by their "Name" key. Log-in state lives in the shared `AppData`, so a new service screen sees
 * what the last one left.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListAdapter;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dataservice.DataService;

/** Personal and company log-in, their menus, log-out, remembered password, auto-login, web items. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * This person has a pending notice, so a notice page opens after log-in.
	 */
	static final String ID = "440701195501011234", PWD = "111111", CARD = "600001";
	/**
	 * This person has none: after log-in nothing is started.
	 */
	static final String ID2 = "440703198505052345", PWD2 = "222222", CARD2 = "600002";
	/**
	 * The service that `Host.prepare` returns; it records each request path and can have parts
	 * taken down.
	 */
	DataService data;

	@Before
	public void setUp() {
		data = Host.prepare();
	}

	static ServiceActivity openService() {
		return Host.openFromHome(R.id.serviceButton);
	}

	/**
	 * With a negative group it returns the group names; otherwise it returns the child names of
	 * that group. For example, `names(menu, -1)` lists the groups, and `names(menu, 0)` lists the
	 * first group's items, in adapter order.
	 */
	static List<String> names(ExpandableListAdapter menu, int group) {
		List<String> names = new ArrayList<>();
		int n = group < 0 ? menu.getGroupCount() : menu.getChildrenCount(group);
		for (int i = 0; i < n; i++) {
			names.add((String) ((Map<?, ?>) (group < 0 ? menu.getGroup(i) : menu.getChild(group, i))).get("Name"));
		}
		return names;
	}

	/**
	 * Matches by prefix, so log-in requests with any query string are counted.
	 */
	int count(String path) {
		int n = 0;
		for (String r : data.requests()) {
			n += r.startsWith(path) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void personLogInChecksItsFieldsAndShowsTheServersMessage() {
		ServiceActivity service = openService();
		Host.loginPerson(service, "", PWD, CARD);
		assertEquals("身份证号码不能为空！", Host.message());
		Host.loginPerson(service, ID, "", CARD);
		assertEquals("密码不能为空！", Host.message());
		// No request was sent for the two empty fields, so those checks happen on the form before
		// anything reaches the server.
		assertEquals(0, count("/DataService/PersonLog.aspx"));
		// A wrong password reaches the server, and its message is shown.
		Host.loginPerson(service, ID, "999999", CARD);
		assertEquals("密码错误！", Host.message());
		// A valid person with the other person's card number is refused.
		Host.loginPerson(service, ID2, PWD2, "600001");
		assertEquals("社保卡号不正确！", Host.message());
		assertEquals(ServiceActivity.TAG_PEOPLE_LOGIN_MODULE, service.tabHost.getCurrentTabTag());
		assertEquals(AppData.LoginStatus.LOGGED_OUT, service.appData.getPeopleLoginStatus());
	}

	@Test
	public void personLogInSavesTheAccountBuildsTheMenuAndOpensThePendingNotice() {
		ServiceActivity service = openService();
		Host.loginPerson(service, ID, PWD, CARD);
		assertEquals(ServiceActivity.TAG_PEOPLE_SERVICE_MODULE, service.tabHost.getCurrentTabTag());
		Map<String, Object> saved = new DBHelper(service).getPeopleLoginInfo();
		assertEquals(ID, saved.get("peopleId"));
		assertEquals(PWD, saved.get("peoplePwd"));
		assertEquals(CARD, saved.get("peopleSixNum"));
		ExpandableListAdapter menu = service.peopleServiceListView.getExpandableListAdapter();
		List<String> groups = names(menu, -1);
		// Only presence is checked for these groups; the child lists below are checked in order.
		for (String g : new String[] { "个人信息", "缴费信息", "医疗保险", "养老保险", "网上预约", "网上咨询", "短信通知", "社保业务查询" }) {
			assertTrue(g, groups.contains(g));
		}
		assertEquals("[基本资料信息, 修改联系方式]", names(menu, groups.indexOf("个人信息")).toString());
		// Only the first entry of this group is fixed.
		assertEquals("门诊选点", names(menu, groups.indexOf("医疗保险")).get(0));
		assertEquals("[办理网上预约, 预约历史查询]", names(menu, groups.indexOf("网上预约")).toString());
		assertEquals("[办理网上咨询, 咨询结果查询]", names(menu, groups.indexOf("网上咨询")).toString());
		assertEquals("[办理短信预订, 预订结果查询]", names(menu, groups.indexOf("短信通知")).toString());

		Intent notice = shadowOf(service).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("最新通知", notice.getStringExtra("title"));
		WebActivity page = Robolectric.buildActivity(WebActivity.class, notice).setup().get();
		// Only the page's start is compared, because the loaded address adds a query.
		assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("http://portal.example/AxJmSbjWx/new/Notice.html"));

		// a person without a pending notice: no page opens
		service.peopleLoggedOutButton.performClick();
		Host.loginPerson(service, ID2, PWD2, CARD2);
		assertEquals(ServiceActivity.TAG_PEOPLE_SERVICE_MODULE, service.tabHost.getCurrentTabTag());
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void theSavedIdComesBackMaskedAndLogsInAsTheSavedOne() {
		ServiceActivity service = openService();
		Host.loginPerson(service, ID, PWD, CARD);
		service.peopleLoggedOutButton.performClick();
		ServiceActivity again = openService();
		EditText idField = (EditText) again.findViewById(R.id.personalIdField);
		// The saved ID comes back with only its first four and last four characters shown: 4 + 10
		// stars + 4 = 18, the ID's length.
		assertEquals("4407**********1234", idField.getText().toString());
		assertEquals(CARD, ((EditText) again.findViewById(R.id.personalSixNumberField)).getText().toString());

		// The same mask with different last digits does not stand for the saved ID and is refused.
		Host.loginPerson(again, "4407**********9999", PWD, CARD);
		assertEquals("身份证号码不正确！", Host.message());
		Host.loginPerson(again, "4407**********1234", PWD, CARD);
		assertEquals(ServiceActivity.TAG_PEOPLE_SERVICE_MODULE, again.tabHost.getCurrentTabTag());
		List<String> requests = data.requests();
		// The request carries the saved full ID, not the masked text typed into the form.
		assertTrue(requests.toString(), requests.contains("/DataService/PersonLog.aspx?idcard=" + ID + "&pwd=" + PWD + "&sbcard=" + CARD));
	}

	@Test
	public void companyLogInChecksItsFieldsAndBuildsItsMenu() {
		ServiceActivity service = openService();
		// The arguments are in `loginCompany`'s order: code, password, registration number; here
		// the code is empty.
		Host.loginCompany(service, "", "333333", "440700000001");
		assertEquals("单位参保号码不能为空！", Host.message());
		Host.loginCompany(service, "44070010", "", "440700000001");
		assertEquals("密码不能为空！", Host.message());
		// A wrong registration number with otherwise valid values is refused.
		Host.loginCompany(service, "44070010", "333333", "440700000009");
		assertEquals("登记证号码不正确！", Host.message());
		assertEquals(ServiceActivity.TAG_COMPANY_LOGIN_MODULE, service.tabHost.getCurrentTabTag());

		Host.loginCompany(service, "44070010", "333333", "440700000001");
		assertEquals(ServiceActivity.TAG_COMPANY_SERVICE_MODULE, service.tabHost.getCurrentTabTag());
		assertEquals("44070010", new DBHelper(service).getCompanyLoginInfo().get("companyId"));
		ExpandableListAdapter menu = service.companyServiceListView.getExpandableListAdapter();
		List<String> groups = names(menu, -1);
		// The company menu is compared in full and in order.
		assertEquals("[单位信息, 单位缴费, 单位明细帐户, 网上预约]", groups.toString());
		assertEquals("[单位基本信息, 单位年金信息]", names(menu, 0).toString());
		assertEquals("[单位明细查询]", names(menu, 2).toString());
		assertEquals("[办理网上预约, 预约历史查询]", names(menu, 3).toString());
		// the person's side is still logged out
		service.peopleLoginTab.performClick();
		assertEquals(ServiceActivity.TAG_PEOPLE_LOGIN_MODULE, service.tabHost.getCurrentTabTag());
	}

	@Test
	public void aMenuThatDoesNotLoadFailsTheLogInWithAMessage() {
		// With the menu part down, a log-in whose credentials are right still fails, and the state
		// stays logged out.
		data.down("LeftItem");
		ServiceActivity service = openService();
		Host.loginPerson(service, ID, PWD, CARD);
		assertEquals("网络连接失败！", Host.message());
		assertEquals(ServiceActivity.TAG_PEOPLE_LOGIN_MODULE, service.tabHost.getCurrentTabTag());
		assertEquals(AppData.LoginStatus.LOGGED_OUT, service.appData.getPeopleLoginStatus());
		Host.loginCompany(service, "44070010", "333333", "440700000001");
		assertEquals("网络连接失败！", Host.message());
		assertEquals(ServiceActivity.TAG_COMPANY_LOGIN_MODULE, service.tabHost.getCurrentTabTag());
		assertEquals(AppData.LoginStatus.LOGGED_OUT, service.appData.getCompanyLoginStatus());
	}

	@Test
	public void logOutForgetsTheRememberedPasswordAndAutoLoginFollowsTheSetting() {
		ServiceActivity service = openService();
		((CheckBox) service.findViewById(R.id.peopleSavePwdCheckBox)).setChecked(true);
		Host.loginPerson(service, ID2, PWD2, CARD2);
		AppData app = service.appData;

		// the app starts again (logged out) with the password remembered and auto-login on: it logs in by itself
		app.setPeopleLoginStatus(AppData.LoginStatus.LOGGED_OUT);
		// The count before the restart, so exactly one new request shows the automatic log-in.
		int logins = count("/DataService/PersonLog.aspx");
		ServiceActivity again = openService();
		assertEquals(logins + 1, count("/DataService/PersonLog.aspx"));
		assertEquals(ServiceActivity.TAG_PEOPLE_SERVICE_MODULE, again.tabHost.getCurrentTabTag());
		assertEquals(AppData.LoginStatus.PEOPLE_LOGGED_IN, app.getPeopleLoginStatus());

		// auto-login turned off in the settings: the form comes back filled in, and nothing is sent
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Auto-login starts checked (see MoreSettingsTest), so one click turns it off.
		setup.chbAutoLogin.performClick();
		setup.saveButton.performClick();
		app.setPeopleLoginStatus(AppData.LoginStatus.LOGGED_OUT);
		ServiceActivity third = openService();
		// No new request: with auto-login off, opening the screen only fills the form.
		assertEquals(logins + 1, count("/DataService/PersonLog.aspx"));
		assertEquals(ServiceActivity.TAG_PEOPLE_LOGIN_MODULE, third.tabHost.getCurrentTabTag());
		assertEquals(PWD2, ((EditText) third.findViewById(R.id.personalPwdField)).getText().toString());
		assertTrue(((CheckBox) third.findViewById(R.id.peopleSavePwdCheckBox)).isChecked());

		// log in by hand (a tap into the filled-in password field, then the button), then log out: the password is forgotten
		Host.type(third, R.id.personalPwdField, PWD2);
		third.peopleLoginButton.performClick();
		Host.idle();
		assertEquals(ServiceActivity.TAG_PEOPLE_SERVICE_MODULE, third.tabHost.getCurrentTabTag());
		third.peopleLoggedOutButton.performClick();
		assertEquals(ServiceActivity.TAG_PEOPLE_LOGIN_MODULE, third.tabHost.getCurrentTabTag());
		assertFalse(((CheckBox) third.findViewById(R.id.peopleSavePwdCheckBox)).isChecked());
		// The setting is stored as the string "false".
		assertEquals("false", new DBHelper(third).getPeopleLoginInfo().get("peopleSavePwd"));
		ServiceActivity fourth = openService();
		// After log-out the password field stays empty and no auto-login happens.
		assertEquals("", ((EditText) fourth.findViewById(R.id.personalPwdField)).getText().toString());
		assertEquals(AppData.LoginStatus.LOGGED_OUT, app.getPeopleLoginStatus());
	}

	@Test
	public void webItemsOpenTheirPagesWithTheSession() {
		ServiceActivity service = openService();
		Host.loginPerson(service, ID2, PWD2, CARD2);
		String session = service.appData.getPeopleSessionStr();
		ExpandableListView list = service.peopleServiceListView;
		List<String> groups = names(list.getExpandableListAdapter(), -1);
		// Titles and page addresses pair by index; each one is a top-level group that opens its
		// page when clicked.
		String[] titles = { "社保业务查询", "异地就医备案", "业务网上受理", "市内就医备案", "社保关系转移", "生育津贴申请", "网上失业申领" };
		String[] pages = { "BusinessSearch.html", "Apply/YdjybaApply.html", "Apply/WsywslApply.html", "Apply/SnjybaApply.html",
				"Apply/SbgxzyApply.html", "Apply/SyjtsqApply.html", "Apply/SybxdyApply.html" };
		for (int i = 0; i < titles.length; i++) {
			// While no group is expanded, a group's flat position equals its index, so the group
			// index can be passed as the position.
			list.performItemClick(null, groups.indexOf(titles[i]), 0);
			Intent page = shadowOf(service).getNextStartedActivity();
			assertEquals(titles[i], page.getStringExtra("title"));
			assertEquals("http://portal.example/AxJmSbjWx/new/" + pages[i] + "?sessionStr=" + session, page.getStringExtra("url"));
		}
		// This item is a child, so `pick` expands its group and clicks it by its flat position.
		Host.pick(service, true, "个人信息", "修改联系方式");
		Intent page = shadowOf(service).getNextStartedActivity();
		assertEquals("修改联系方式", page.getStringExtra("title"));
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		assertEquals("http://portal.example/DataService/BaseInfoRepair.aspx?sessionStr=" + session, shadowOf(web.webView).getLastLoadedUrl());
	}
}
