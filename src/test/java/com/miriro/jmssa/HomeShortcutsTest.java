/*
 * Checks that the home screen's section shortcuts lead through the service screen's log-in to a
 * chosen item or page. `click` builds a fresh home screen for each press and returns the intent it
 * started without opening it. `Host` supplies the rest of the path: it opens screens from home,
 * fills in the log-in form, and waits for replies. Each test first logs a person in on a service
 * screen. The log-in is kept in the shared `AppData`, so every later shortcut opens its item at
 * once on a new screen, with no second log-in.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's shortcuts into the service hall and its pages (service, more, search, about: LaunchTest). */
@RunWith(RobolectricTestRunner.class)
public class HomeShortcutsTest {
	/**
	 * This account has no pending notice (LoginTest's second person), so the first screen started
	 * after log-in is the shortcut's item and not the notice page.
	 */
	static final String ID = "440703198505052345", PWD = "222222", CARD = "600002";

	@Before
	public void setUp() {
		// Runs AsyncTasks in line, keeps the crash handler out and resets the replacement data
		// service, so each test starts from the same seed.
		Host.prepare();
	}

	/**
	 * Returns null if the press starts nothing; the screen it started is not built, so only the
	 * intent's extras can be checked.
	 */
	static Intent click(int button) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** 个人信息查询 (0,0), 缴费历史 (1,0), 门诊选点 (2,0): the service screen, then the item named once logged in. */
	@Test
	public void sectionShortcutsSelectTheirItemOnceLoggedIn() {
		ServiceActivity service = Host.openFromHome(R.id.personalInformationSearch);
		// Before log-in the shortcut only shows the service screen; nothing else is started until
		// the form is sent.
		assertNull(shadowOf(service).getNextStartedActivity());
		Host.loginPerson(service, ID, PWD, CARD);
		Intent item = shadowOf(service).getNextStartedActivity();
		assertEquals(DetailServiceActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("个人信息", item.getStringExtra("titleLv1"));
		assertEquals("基本资料信息", item.getStringExtra("titleLv2"));
		// The item is picked by its numeric id as well as by its two title levels.
		assertEquals(74, item.getIntExtra("id", 0));

		// already logged in: the item opens at once
		item = shadowOf(Host.<ServiceActivity>openFromHome(R.id.payHistorySearch)).getNextStartedActivity();
		assertEquals(DetailServiceActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("缴费信息", item.getStringExtra("titleLv1"));
		assertEquals("养老保险缴费", item.getStringExtra("titleLv2"));
		item = shadowOf(Host.<ServiceActivity>openFromHome(R.id.medicalChoose)).getNextStartedActivity();
		// Unlike the other two section shortcuts, this one opens its own screen instead of the
		// detail screen.
		assertEquals(MedicalChooseActivity.class.getName(), item.getComponent().getClassName());
	}

	/** 待遇到账查询 shows its results; 住院报销测算 opens its page with the session. */
	@Test
	public void queryAndPageShortcutsOpenAfterLogIn() {
		ServiceActivity service = Host.openFromHome(R.id.be_hospitalized);
		Host.loginPerson(service, ID, PWD, CARD);
		// Read after log-in, because the expected page address carries this session string as its
		// query.
		String session = service.appData.getPeopleSessionStr();
		Intent page = shadowOf(service).getNextStartedActivity();
		assertEquals("住院报销测算", page.getStringExtra("title"));
		// Building the screen with the intent is what makes it load the address it was given.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		assertEquals("http://portal.example/DataService/ZYBXCount.aspx?sessionStr=" + session, shadowOf(web.webView).getLastLoadedUrl());

		Intent query = shadowOf(Host.<ServiceActivity>openFromHome(R.id.listSearch)).getNextStartedActivity();
		assertEquals(DetailServiceActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("http://portal.example/DataService/AllDYSearch.aspx", query.getStringExtra("url"));
		// Idling after setup lets the detail screen's query finish, so its title and page are
		// filled in.
		DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, query).setup().get();
		Host.idle();
		assertEquals("待遇到账查询", detail.titleView.getText().toString());
		// The result is loaded as data with a base URL, so the assertion reads that data and
		// prints it if the check fails.
		String shown = Host.html(detail, R.id.serviceContentWeb);
		assertTrue(shown, shown.contains("到账金额"));
	}

	/** 生育津贴申请 and 异地就医备案 carry the session; 互动交流 is a public page. */
	@Test
	public void webButtonsOpenTheirPages() {
		// Opened only to log in; the buttons below are pressed on fresh home screens.
		ServiceActivity service = Host.openFromHome(R.id.serviceButton);
		Host.loginPerson(service, ID, PWD, CARD);
		String session = service.appData.getPeopleSessionStr();
		// The three arrays line up by index: button, expected title, expected address.
		int[] buttons = { R.id.policySearch, R.id.workGaid, R.id.threeDirectories };
		String[] titles = { "生育津贴申请", "异地就医备案", "互动交流" };
		// The first two addresses end with the session string; the third is public and has none.
		String[] urls = { "http://wssb.jiangmen.cn/AxJmSbjWx/new/Apply/SyjtsqApply.html?sessionStr=" + session,
				"http://wssb.jiangmen.cn/AxJmSbjWx/new/Apply/YdjybaApply.html?sessionStr=" + session,
				"http://www.jiangmen.gov.cn/hdjlpt" };
		for (int i = 0; i < buttons.length; i++) {
			Intent page = click(buttons[i]);
			assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(titles[i], page.getStringExtra("title"));
			assertEquals(urls[i], page.getStringExtra("url"));
		}
	}
}
