/*
 * Drives the service screen through Robolectric. Each test logs in a person, a company or both
 * with fixed sample credentials, picks a menu group and child, and reads the HTML the started
 * screen puts in its web view. Range screens are filled through search, and the detail screen's
 * arg field holds the query string built from the fields. The DataService from Host.prepare keeps
 * a log of request paths, so tests check what is shown and also the order of requests after
 * sessions expire.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dataservice.DataService;

/** The personal and company queries of the service menu. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
	DataService data;

	@Before
	public void setUp() {
		data = Host.prepare();
	}

	/**
	 * Logs in the person first and then the company; with both flags false only the service screen
	 * is opened.
	 */
	static ServiceActivity login(boolean people, boolean company) {
		ServiceActivity service = Host.openFromHome(R.id.serviceButton);
		if (people) {
			Host.loginPerson(service, "440701195501011234", "111111", "600001");
		}
		if (company) {
			Host.loginCompany(service, "44070010", "333333", "440700000001");
		}
		shadowOf(service).clearNextStartedActivities(); // the person's pending notice
		// The queue of started activities is emptied here, so the next Host.next in a test reaches
		// the query screen and not the notice.
		return service;
	}

	/**
	 * Picks child under group in the person menu when people is true, else in the company menu,
	 * and returns the serviceContentWeb HTML of the screen that pick started.
	 */
	static String query(ServiceActivity service, boolean people, String group, String child) {
		Host.pick(service, people, group, child);
		return Host.html(Host.next(service), R.id.serviceContentWeb);
	}

	/** Types the search fields of an Express screen (id, text pairs), searches, and opens the result. */
	static DetailServiceActivity search(Activity express, Object... fields) {
		// Walks fields two at a time, an Integer view id and then its String text; an odd count
		// throws ArrayIndexOutOfBoundsException and a swapped pair throws ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			Host.type(express, (Integer) fields[i], (String) fields[i + 1]);
		}
		express.findViewById(R.id.searchButton).performClick();
		return Host.next(express);
	}

	/**
	 * The table fragment the query pages use for one labelled value: the label cell ends after
	 * four non-breaking spaces, and the value sits in a left-aligned cell.
	 */
	static String pair(String label, String value) {
		return label + "&nbsp;&nbsp;&nbsp;&nbsp;</th><td align=left>" + value + "</td>";
	}

	@Test
	public void personalQueriesShowRecordsTablesRangesAndCombinations() {
		ServiceActivity service = login(true, false);
		String html = query(service, true, "个人信息", "基本资料信息");
		assertTrue(html, html.contains(pair("姓名", "张三")) && html.contains(pair("通讯地址", "江门市蓬江区建设路1号")));

		html = query(service, true, "养老保险", "养老保险信息");
		assertTrue(html, html.contains("&nbsp;&nbsp;&nbsp;&nbsp;月发养老金&nbsp;&nbsp;&nbsp;&nbsp;</th>"));
		assertTrue(html, html.contains("<tr><td>202610</td><td>1800.00</td><td>1100.00</td><td>2900.00</td></tr>"));

		Host.pick(service, true, "医疗保险", "医疗个人账户明细");
		DetailServiceActivity range = search(Host.next(service), R.id.stYearField, "2026", R.id.stMonthField, "9",
				R.id.etYearField, "2026", R.id.etMonthField, "11");
		// Start year 2026 and month 9 give st=202609, and end 2026 and 11 give et=202611, with the
		// month padded to two digits.
		assertEquals("?st=202609&et=202611&pagesize=99999", range.arg);
		html = Host.html(range, R.id.serviceContentWeb);
		assertTrue(html, html.contains("<td>202609</td>") && html.contains("<td>202611</td><td>210.00</td><td>0.00</td><td>5145.00</td>"));
		// Months just outside the range must be absent, so the range is applied to the rows and is
		// not only shown.
		assertFalse(html, html.contains("<td>202612</td>") || html.contains("<td>202608</td>"));

		html = query(service, true, "缴费信息", "养老保险缴费");
		assertTrue(html, html.contains("缴费基数") && html.contains("<tr><td>201512</td><td>4200</td><td>336.00</td><td>588.00</td><td>已到账</td></tr>"));

		html = query(service, true, "养老保险", "死亡信息");
		assertTrue(html, html.contains("没有记录！") && html.contains("丧葬补助金"));
	}

	@Test
	public void companyQueriesShowUnitInfoAndTablesByYearAndMonth() {
		ServiceActivity service = login(false, true);
		String html = query(service, false, "单位信息", "单位基本信息");
		assertTrue(html, html.contains(pair("单位名称", "江门市示例科技有限公司")) && html.contains(pair("劳资员姓名", "王五")));

		html = query(service, false, "单位信息", "单位年金信息");
		assertTrue(html, html.contains("<tr><td>2025</td><td>52</td><td>通过</td></tr>"));

		Host.pick(service, false, "单位缴费", "单位年金个人账户");
		DetailServiceActivity year = search(Host.next(service), R.id.yearField, "2025");
		assertEquals("?year=2025&pagesize=99999", year.arg);
		html = Host.html(year, R.id.serviceContentWeb);
		assertTrue(html, html.contains("<td>2025</td><td>王五</td>") && !html.contains("<td>2026</td>"));

		Host.pick(service, false, "单位缴费", "单位医疗账户划账");
		DetailServiceActivity month = search(Host.next(service), R.id.yearField, "2026", R.id.monthField, "11");
		html = Host.html(month, R.id.serviceContentWeb);
		assertTrue(html, html.contains("<tr><td>202611</td><td>57</td><td>10260.00</td></tr>") && !html.contains("202612"));

		Host.pick(service, false, "单位明细帐户", "单位明细查询");
		html = Host.html(search(Host.next(service), R.id.yearField, "2026", R.id.monthField, "1"), R.id.serviceContentWeb);
		assertTrue(html, html.contains("单位缴费") && html.contains("没有记录！"));
	}

	@Test
	public void queryArgumentsAreClampedAndPadded() {
		ServiceActivity service = login(true, true);
		Host.pick(service, true, "工伤保险", "抚恤金信息");
		// Each part is clamped: year 1700 becomes 1753, month 0 becomes 01, year 12000 becomes
		// 9999 and month 13 becomes 12.
		assertEquals("?st=175301&et=999912&pagesize=99999", search(Host.next(service), R.id.stYearField, "1700",
				R.id.stMonthField, "0", R.id.etYearField, "12000", R.id.etMonthField, "13").arg);
		Host.pick(service, false, "单位缴费", "单位医疗账户划账");
		// Year 10000 clamps to 9999 and month 0 to 01, joined into the single value month=999901.
		assertEquals("?month=999901&pagesize=99999", search(Host.next(service), R.id.yearField, "10000", R.id.monthField, "0").arg);
		Host.pick(service, false, "单位缴费", "单位年金个人账户");
		assertEquals("?year=1753&pagesize=99999", search(Host.next(service), R.id.yearField, "1700").arg);
	}

	/** Clears a field of an Express screen and searches: the message shown, nothing opened. */
	static String cleared(Activity express, int field) {
		Host.type(express, field, "");
		express.findViewById(R.id.searchButton).performClick();
		// Nothing is started, so the empty field stops the search before a result screen opens.
		assertNull(shadowOf(express).getNextStartedActivity());
		return Host.message();
	}

	@Test
	public void aClearedYearOrMonthIsReportedNotSearched() {
		ServiceActivity service = login(true, true);
		Host.pick(service, true, "工伤保险", "抚恤金信息");
		assertEquals("请输入正确的年份和月份！", cleared(Host.next(service), R.id.etMonthField));
		Host.pick(service, false, "单位缴费", "单位医疗账户划账");
		assertEquals("请输入正确的年份和月份！", cleared(Host.next(service), R.id.yearField));
		Host.pick(service, false, "单位缴费", "单位年金个人账户");
		// Screens with month fields give the year-and-month message even when only the year is
		// empty; the year-only screen has its own message.
		assertEquals("请输入正确的年份！", cleared(Host.next(service), R.id.yearField));
	}

	/**
	 * Returns the log from index from onward, each entry cut to its page name: the regex drops
	 * everything up to the last slash and everything from .aspx, so
	 * /DataService/BaseInfoSearch.aspx?x=1 becomes BaseInfoSearch.
	 */
	static List<String> pathsSince(DataService data, int from) {
		List<String> paths = new ArrayList<>();
		for (String request : data.requests().subList(from, data.requests().size())) {
			paths.add(request.replaceAll(".*/|\\.aspx.*", ""));
		}
		return paths;
	}

	@Test
	public void anExpiredSessionLogsInAgainWithTheSavedCredentialsAndRetries() throws Exception {
		ServiceActivity service = login(true, true);
		data.expireSessions();
		// Each check reads the requests from this index on: the query, a log-in with the saved
		// credentials, then the same query again.
		int from = data.requests().size();
		assertTrue(query(service, true, "个人信息", "基本资料信息").contains(pair("姓名", "张三")));
		assertEquals(List.of("BaseInfoSearch", "PersonLog", "BaseInfoSearch"), pathsSince(data, from));

		// No new expiry here: the earlier call left the company session expired, and the person
		// log-in did not renew it, so UnitLog runs.
		from = data.requests().size();
		assertTrue(query(service, false, "单位信息", "单位基本信息").contains(pair("单位参保号", "44070010")));
		assertEquals(List.of("UnitInfoSearch", "UnitLog", "UnitInfoSearch"), pathsSince(data, from));

		data.expireSessions();
		from = data.requests().size();
		assertTrue(query(service, true, "短信通知", "预订结果查询").contains(pair("手机号码", "13800000001")));
		assertEquals(List.of("MsgOrderInfoSearch", "PersonLog", "MsgOrderInfoSearch"), pathsSince(data, from));

		data.expireSessions();
		from = data.requests().size();
		Host.pick(service, true, "网上预约", "办理网上预约");
		assertEquals(List.of("IsAllowPsDeal", "PersonLog", "IsAllowPsDeal"), pathsSince(data, from));
		assertEquals(BookingActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

		// the sample data of the test switch stays expired after the log-in again: no retry without end
		from = data.requests().size();
		FutureTask<JSONArray> sample = new FutureTask<>(() -> service.getJsonArray_test(
				"{result:2,msg:'登录已超时，请重新登录！'}", new ArrayList<>(), true, new HashMap<>()));
		// Runs on its own thread with a bounded get, so a retry that never ends fails by timeout
		// and does not hang the test; the daemon flag keeps a stuck worker from holding the JVM
		// open.
		Thread worker = new Thread(sample);
		worker.setDaemon(true);
		worker.start();
		// A null result and a single PersonLog show that the call stopped after one log-in.
		assertNull(sample.get(20, TimeUnit.SECONDS));
		assertEquals(List.of("PersonLog"), pathsSince(data, from));
	}
}
