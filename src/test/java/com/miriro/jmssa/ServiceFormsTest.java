/*
 * Drives the person and company service forms through Robolectric: each test logs in one of two
 * sample people, picks a menu group and child, and works the form that opens. Pickers are answered
 * by building ExpressChooseActivity from the request intent and passing its result back. Dates go
 * through the DatePickerDialog, and each commit returns the message shown. The tests check the
 * order of the form checks, that accepted data comes back in the history HTML or the query tables,
 * and that links in those web views open detail screens.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dataservice.DataService;

/** Booking, consultation, SMS notices and the outpatient point, with the rules of their forms. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFormsTest {
	DataService data;

	@Before
	public void setUp() {
		data = Host.prepare();
	}

	/** 张三 (who may book and change his point) or 李四 (who may do neither), logged in. */
	static ServiceActivity login(boolean zhang) {
		ServiceActivity service = Host.openFromHome(R.id.serviceButton);
		if (zhang) {
			Host.loginPerson(service, "440701195501011234", "111111", "600001");
		} else {
			Host.loginPerson(service, "440703198505052345", "222222", "600002");
		}
		shadowOf(service).clearNextStartedActivities(); // the pending notice
		return service;
	}

	/**
	 * Generic so each test receives the started form as the type it declares.
	 */
	static <T extends Activity> T open(ServiceActivity service, String group, String child) {
		Host.pick(service, true, group, child);
		return Host.next(service);
	}

	/** Presses a picker button, taps a row of ExpressChooseActivity, confirms, and hands the result back. */
	static void choose(Activity form, int button, int row) {
		form.findViewById(button).performClick();
		// The picker is started for a result, so the request holds the intent that the form
		// expects to be answered.
		ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
		// Robolectric does not launch the started activity, so the chooser is built by hand from
		// the request intent.
		ExpressChooseActivity chooser = Robolectric.buildActivity(ExpressChooseActivity.class, request.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.list);
		// Taps a laid-out child, so row must be one of the rows the list has drawn.
		list.performItemClick(list.getChildAt(row), row, row);
		chooser.findViewById(R.id.okButton).performClick();
		// Hands the chooser's result code and intent to the form as the answer to that request.
		shadowOf(form).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	static void pickDate(BookingActivity booking, LocalDate day) {
		booking.findViewById(R.id.dateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from zero and LocalDate counts them from one, so March
		// (3) is set as 2.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static String commit(Activity form) {
		form.findViewById(R.id.commitButton).performClick();
		// Idles after the press so an answer from the server is shown before the message is read.
		Host.idle();
		return Host.message();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Books through 网上预约 of the person's or the company's menu, then opens the booking history. */
	static String book(ServiceActivity service, boolean people, int type, int time, LocalDate day, String phone, String detail) {
		// The same menu child books for a person or for a company, depending on people.
		Host.pick(service, people, "网上预约", "办理网上预约");
		BookingActivity booking = Host.next(service);
		choose(booking, R.id.typeButton, type);
		choose(booking, R.id.timeButton, time);
		pickDate(booking, day);
		Host.type(booking, R.id.phoneField, phone);
		Host.type(booking, R.id.detailField, detail);
		assertEquals("提交成功！", commit(booking));
		Host.pick(service, people, "网上预约", "预约历史查询");
		// The history page fills contentWeb, not the serviceContentWeb of the query screens.
		return Host.html(Host.next(service), R.id.contentWeb);
	}

	@Test
	public void bookingIsSubmittedAndListedInTheHistory() {
		ServiceActivity service = login(true);
		LocalDate day = LocalDate.now().plusDays(5);
		// Type row 3 and time row 1 come back in the history as 社会保障卡业务 and 上午 10:30-12:00.
		String html = book(service, true, 3, 1, day, "13800000001", "补办社保卡");
		assertTrue(html, html.contains("<tr><td>" + day + "</td><td>社会保障卡业务</td><td>上午 10:30-12:00</td><td>13800000001</td><td>补办社保卡</td></tr>"));
		// The history also lists an earlier booking from the sample data.
		assertTrue(html, html.contains("<td>2026-10-20</td>"));

		Host.loginCompany(service, "44070010", "333333", "440700000001");
		html = book(service, false, 0, 4, day.plusDays(1), "13700000004", "新增参保人员");
		assertTrue(html, html.contains("<tr><td>" + day.plusDays(1) + "</td><td>参保登记</td><td>下午 15:30-16:30</td><td>13700000004</td>"));
		// The company's history is separate, so the person's booking is not in it.
		assertFalse(html, html.contains("补办社保卡"));
	}

	@Test
	public void bookingRefusedByTheServerShowsItsMessage() {
		ServiceActivity service = login(false);
		Host.pick(service, true, "网上预约", "办理网上预约");
		// The refusal comes from the server when the menu child is picked, so the form never
		// opens.
		assertEquals("您所属的参保地暂未开通网上预约功能！", Host.message());
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void bookingDateRuleAndChecks() {
		BookingActivity booking = open(login(true), "网上预约", "办理网上预约");
		// The checks run in order (date, type, time, then phone), and each commit stops at the
		// first field that fails.
		assertEquals("请选择预约日期！", commit(booking));
		booking.findViewById(R.id.timeButton).performClick();
		// The time picker will not open before a type is chosen.
		assertEquals("请先选择预约类型！", Host.message());

		pickDate(booking, LocalDate.now().plusDays(2));
		// Two days ahead is too early, since three days ahead is accepted below; the button text
		// goes back to its prompt.
		assertEquals("预约日期超出允许的范围（该范围为预约操作当日2天后的2周内", Host.message());
		assertEquals("请选择预约日期", text(booking, R.id.dateButton));
		LocalDate day = LocalDate.now().plusDays(3);
		pickDate(booking, day);
		// The chosen day is shown as year-month-day without zero padding, so month 3 and day 7 end
		// in -3-7.
		assertEquals(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), text(booking, R.id.dateButton));

		assertEquals("请选择预约类型！", commit(booking));
		choose(booking, R.id.typeButton, 0);
		assertEquals("参保登记", text(booking, R.id.typeButton));
		assertEquals("办理参保登记请携带身份证原件及复印件。", text(booking, R.id.psText));
		assertEquals("请选择预约时间段！", commit(booking));
		choose(booking, R.id.timeButton, 5);
		assertEquals("下午 16:30-17:30", text(booking, R.id.timeButton));
		assertEquals("请输入手机号码！", commit(booking));
		choose(booking, R.id.typeButton, 1); // another type drops the time chosen
		assertEquals("请选择...", text(booking, R.id.timeButton));
		assertEquals("请选择预约时间段！", commit(booking));
		choose(booking, R.id.timeButton, 0);
		Host.type(booking, R.id.phoneField, "0750-123");
		// A number with a dash and too few digits fails the format check.
		assertEquals("手机号码格式不正确！", commit(booking));
	}

	/** Fills the consultation form: type row, then name, idcard, phone, title, content. */
	static void fill(AskingActivity asking, int type, String... fields) {
		if (type >= 0) {
			choose(asking, R.id.typeButton, type);
		}
		int[] ids = { R.id.nameField, R.id.idcardField, R.id.phoneField, R.id.titleField, R.id.detailField };
		for (int i = 0; i < ids.length; i++) {
			Host.type(asking, ids[i], i < fields.length ? fields[i] : "");
		}
	}

	@Test
	public void consultationIsSubmittedAndItsDetailOpensFromTheHistory() {
		ServiceActivity service = login(true);
		AskingActivity asking = open(service, "网上咨询", "办理网上咨询");
		fill(asking, 1, "张三", "440701195501011234", "13800000001", "门诊报销比例", "门诊费用报销比例是多少？");
		assertEquals("医疗保险", text(asking, R.id.typeButton));
		assertEquals("提交成功！", commit(asking));

		HistoryActivity history = open(service, "网上咨询", "咨询结果查询");
		String html = Host.html(history, R.id.contentWeb);
		// The new consultation is listed with id 2, as a link to peopleAskingHistoryId.aspx.
		assertTrue(html, html.contains("<a href=\"peopleAskingHistoryId.aspx?Id=2\">2</a></td><td>门诊报销比例</td><td>医疗保险</td>"));
		WebView web = (WebView) history.findViewById(R.id.contentWeb);
		// A true return means the web view client handles the link itself by starting the detail
		// screen with the history id.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "peopleAskingHistoryId.aspx?Id=2"));
		DetailServiceActivity detail = Host.next(history);
		assertEquals(ServiceActivity.peopleAskingHistoryId, detail.id);
		html = Host.html(detail, R.id.serviceContentWeb);
		assertTrue(html, html.contains("标题&nbsp;&nbsp;&nbsp;&nbsp;</th><td align=left>门诊报销比例</td>"));
		assertTrue(html, html.contains("来件内容&nbsp;&nbsp;&nbsp;&nbsp;</th><td align=left>门诊费用报销比例是多少？</td>"));
	}

	@Test
	public void consultationChecks() {
		AskingActivity asking = open(login(true), "网上咨询", "办理网上咨询");
		String[] full = { "张三", "440701195501011234", "13800000001", "标题", "内容" };
		String[] messages = { "请输入姓名！", "请输入身份证号码！", "请输入手机号码！", "请输入标题！", "请输入内容！" };
		fill(asking, -1, full);
		assertEquals("请选择咨询类型！", commit(asking));
		for (int i = 0; i < messages.length; i++) {
			String[] fields = full.clone();
			// Two spaces count as empty, so each field in turn gives its own message.
			fields[i] = "  ";
			fill(asking, 5, fields);
			assertEquals(messages[i], commit(asking));
		}
		fill(asking, 5, "张三", "440701195501011234", "138", "标题", "内容");
		assertEquals("手机号码格式不正确！", commit(asking));
	}

	static boolean[] flags(SMSActivity sms) {
		// Fixed order of the six notice boxes; the expected arrays in the SMS tests follow it.
		int[] ids = { R.id.checkBox_jf, R.id.checkBox_yb, R.id.checkBox_ylj, R.id.checkBox_syj, R.id.checkBox_zybx, R.id.checkBox_news };
		boolean[] checked = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			checked[i] = ((CheckBox) sms.findViewById(ids[i])).isChecked();
		}
		return checked;
	}

	@Test
	public void smsNoticesShowTheSubscriptionAndSaveIt() {
		ServiceActivity service = login(true);
		SMSActivity sms = open(service, "短信通知", "办理短信预订");
		assertEquals("13800000001", text(sms, R.id.phoneField));
		// The saved subscription is loaded into the form: the phone and the first three boxes.
		assertTrue(Arrays.equals(new boolean[] { true, true, true, false, false, false }, flags(sms)));
		sms.findViewById(R.id.checkBox_jf).performClick();
		sms.findViewById(R.id.checkBox_news).performClick();
		Host.type(sms, R.id.phoneField, "13900000009");
		// After the two clicks the first box is off and the last is on; the query page shows these
		// as 没有预订 and 已经预定.
		assertEquals("提交成功！", commit(sms));

		Host.pick(service, true, "短信通知", "预订结果查询");
		String html = Host.html(Host.next(service), R.id.serviceContentWeb);
		assertTrue(html, html.contains(QueryTest.pair("手机号码", "13900000009")));
		assertTrue(html, html.contains(QueryTest.pair("五险缴费通知", "没有预订")) && html.contains(QueryTest.pair("医疗划账通知", "已经预定")));
		assertTrue(html, html.contains(QueryTest.pair("新闻更新通知", "已经预定")) && html.contains(QueryTest.pair("失业金发放通知", "没有预订")));
	}

	@Test
	public void smsPhoneChecks() {
		ServiceActivity service = login(false);
		SMSActivity sms = open(service, "短信通知", "办理短信预订");
		assertEquals("", text(sms, R.id.phoneField));
		assertFalse(flags(sms)[0]);
		sms.findViewById(R.id.checkBox_yb).performClick();
		assertEquals("请输入手机号码！", commit(sms));
		Host.type(sms, R.id.phoneField, "1390000");
		assertEquals("手机号码格式不正确！", commit(sms));
		// the spaces are sent encoded: the server answers on the number as typed
		Host.type(sms, R.id.phoneField, "136 0000 0066");
		// This format message comes from the server's answer, and the subscription is not saved,
		// so the query still shows 医疗划账通知 as 没有预订.
		assertEquals("手机号码格式不正确！", commit(sms));
		Host.pick(service, true, "短信通知", "预订结果查询");
		String html = Host.html(Host.next(service), R.id.serviceContentWeb);
		assertTrue(html, html.contains(QueryTest.pair("医疗划账通知", "没有预订")));
	}

	static String hospitals(HospitalChooseActivity choose) {
		// Joins the names of all adapter rows, each followed by a semicolon, so two hospitals give
		// A;B;.
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < choose.adapter.getCount(); i++) {
			View row = choose.adapter.getView(i, null, null);
			names.append(((TextView) row.findViewById(R.id.name)).getText()).append(';');
		}
		return names.toString();
	}

	static void area(HospitalChooseActivity choose, int position) {
		((Spinner) choose.findViewById(R.id.hospitals)).setSelection(position);
		Host.idle();
	}

	@Test
	public void outpatientPointIsChangedAndItsHistoryOpens() {
		ServiceActivity service = login(true);
		MedicalChooseActivity medical = open(service, "医疗保险", "门诊选点");
		String html = Host.html(medical, R.id.contentWeb);
		assertTrue(html, html.contains("<tr><td>H0101</td><td>江门市中心医院</td>"));
		Button edit = (Button) medical.findViewById(R.id.editButton);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		Host.idle();
		String asked = "/DataService/IsAllowYLXD.aspx?sessionStr=" + service.appData.getPeopleSessionStr();
		// Pressing edit first asks the server, with the person's session, whether the point may be
		// changed; that is the last request sent.
		assertEquals(asked, data.requests().get(data.requests().size() - 1));
		HospitalChooseActivity choose = Host.next(medical);
		area(choose, 2);
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		// The row is tapped with a null view, so the choice comes from the position alone.
		list.performItemClick(null, 1, 1);
		choose.findViewById(R.id.saveButton).performClick();
		assertEquals("是否保存？", Host.message());
		// Saving asks for confirmation, and the success message follows the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("门诊选点成功！", Host.message());

		medical = open(service, "医疗保险", "门诊选点");
		assertTrue(Host.html(medical, R.id.contentWeb).contains("<td>H0302</td><td>新会区会城街道卫生院</td>"));
		WebView web = (WebView) medical.findViewById(R.id.contentWeb);
		// The history link is handled by the web view client, which opens the history screen
		// showing the change.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://portal.example/DataService/YLiaoDDHistorySearch.aspx?ItemId=52"));
		html = Host.html(Host.next(medical), R.id.contentWeb);
		assertTrue(html, html.contains("<td>H0302</td><td>新会区会城街道卫生院</td><td>变更</td>"));
	}

	@Test
	public void hospitalsFollowTheAreaAndTheEditButtonTheServer() {
		ServiceActivity service = login(false);
		MedicalChooseActivity refused = open(service, "医疗保险", "门诊选点");
		// For a person the server refuses, the edit button stays invisible.
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.editButton).getVisibility());

		// Logs out and in as the other person, clearing the pending notice again before opening
		// the form.
		service.findViewById(R.id.peopleLoggedOutButton).performClick();
		Host.loginPerson(service, "440701195501011234", "111111", "600001");
		shadowOf(service).clearNextStartedActivities();
		MedicalChooseActivity medical = open(service, "医疗保险", "门诊选点");
		medical.findViewById(R.id.editButton).performClick();
		Host.idle();
		HospitalChooseActivity choose = Host.next(medical);
		// Before any area is picked the list holds three hospitals; the area positions below
		// narrow it.
		assertEquals("江门市中心医院;蓬江区白沙社区卫生服务中心;江门市人民医院;", hospitals(choose));
		area(choose, 3);
		assertEquals("台山市人民医院;", hospitals(choose));
		area(choose, 1);
		assertEquals("江海区人民医院;江海区外海社区卫生服务中心;", hospitals(choose));
		choose.findViewById(R.id.saveButton).performClick();
		// Saving without a tapped hospital is refused with a message.
		assertEquals("请选择医院！", Host.message());
	}
}
