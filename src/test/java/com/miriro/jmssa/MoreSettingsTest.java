/*
 * Covers the More screen's list and bottom bar, the settings screen, the exit question and the
 * crash handler's error log. `setUp` builds one home screen; `more` presses its More button and
 * builds the screen it starts. `pick` clicks a list row and returns the intent started, or null
 * when the row only shows a dialog. `trapExit` and `assertLeft` let the tests watch the app leave:
 * an exit with status 0 after bringing the launcher's home to the front.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The More screen, the settings, the exit question and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
	/**
	 * Shared by `more` and `assertLeft`: the home intent on leaving is read from this screen.
	 */
	HomeActivity home;

	@Before
	public void setUp() {
		Host.prepare();
		// Makes the external storage directory count as available; the crash test writes its log
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle();
	}

	MoreActivity more() {
		home.findViewById(R.id.moreButton).performClick();
		return Robolectric.buildActivity(MoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/**
	 * Rows by position, as the tests use them: 0 settings, 1 clear cache, 2 about, 3 share, 4
	 * exit.
	 */
	static Intent pick(MoreActivity more, int position) {
		ListView list = (ListView) more.findViewById(R.id.moreListView);
		list.performItemClick(null, position, position);
		return shadowOf(more).getNextStartedActivity();
	}

	static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void moreItemsOpenTheirScreensShareAndAsk() throws Exception {
		MoreActivity more = more();
		assertEquals(SetupActivity.class.getName(), started(pick(more, 0)));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, pick(more, 2)).setup().get();
		assertEquals("版本：1.0.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

		Intent share = pick(more, 3);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with a CRLF and then the portal address.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\r\nhttp://portal.example"));
		// The attachment is the app's own installed package file.
		assertEquals(more.getApplicationInfo().sourceDir, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Exit only shows a dialog; nothing is started.
		pick(more, 4);
		assertEquals("确定退出系统吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		int[] bar = { R.id.newsButtion, R.id.searchButton, R.id.serviceButton, R.id.homeButton };
		Class<?>[] screens = { WebActivity.class, SearchActivity.class, ServiceActivity.class, HomeActivity.class };
		for (int i = 0; i < bar.length; i++) {
			// A fresh More screen for each button, because three of them finish the screen they
			// are on.
			more = more();
			more.findViewById(bar[i]).performClick();
			assertEquals(screens[i].getName(), started(shadowOf(more).getNextStartedActivity()));
			// Only the first button, news, leaves More open; the other three finish it.
			assertEquals(i > 0, more.isFinishing());
		}
	}

	@Test
	public void clearCacheAsksThenDeletesBothCacheFolders() throws Exception {
		AppData appData = (AppData) home.getApplication();
		File icons = new File(appData.getDataPath("icon2"));
		File images = new File(appData.getDataPath("image2"));
		// The icon folder holds a subfolder and the image folder a file, so the deletion has to
		// remove folders that are not empty.
		new File(icons, "a").mkdirs();
		images.mkdirs();
		Files.write(new File(images, "b.jpg").toPath(), new byte[] { 1 });

		pick(more(), 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要清除缓存吗？", shadowOf(ask).getMessage().toString());
		// Nothing is deleted before the question is answered.
		assertTrue(icons.exists() && images.exists());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets any work queued by the answer finish before the folders are checked.
		Host.idle();
		assertFalse(icons.exists());
		assertFalse(images.exists());
	}

	@Test
	public void settingsShowSaveResetAndBack() {
		MoreActivity more = more();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, pick(more, 0)).setup().get();
		CheckBox box = (CheckBox) setup.findViewById(R.id.chbAutoLogin);
		// Auto-login is on by default.
		assertTrue(box.isChecked());
		box.performClick();
		setup.findViewById(R.id.saveButton).performClick();
		assertTrue(setup.isFinishing());
		// Save stores the setting at once, as the string "false", and closes the screen.
		assertEquals("false", new DBHelper(more).getSettingInfo().get("autoLogin"));

		setup = Robolectric.buildActivity(SetupActivity.class, pick(more, 0)).setup().get();
		box = (CheckBox) setup.findViewById(R.id.chbAutoLogin);
		assertFalse(box.isChecked());
		// Reset only puts the box back; it stores nothing, so the saved value is still "false".
		setup.findViewById(R.id.resetButton).performClick();
		assertTrue(box.isChecked());
		assertEquals("false", new DBHelper(more).getSettingInfo().get("autoLogin"));
		// This button closes the screen without saving, so the reset is lost, as the third screen
		// shows.
		setup.findViewById(R.id.button1).performClick();
		assertTrue(setup.isFinishing());

		setup = Robolectric.buildActivity(SetupActivity.class, pick(more, 0)).setup().get();
		assertFalse(((CheckBox) setup.findViewById(R.id.chbAutoLogin)).isChecked());
	}

	/** Keeps System.exit from ending the test JVM while the action runs; returns the status the app exited with. */
	@SuppressWarnings("removal")
	static Integer trapExit(Runnable action) {
		// An array so the anonymous manager can write the status.
		final Integer[] status = new Integer[1];
		// Allows every permission check except exit, which it records and then turns into an
		// exception, so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// The exception is swallowed only when an exit was recorded; any other failure still
			// fails the test.
			if (status[0] == null) {
				throw e;
			}
		} finally {
			// Removed in all cases, so later tests run without it.
			System.setSecurityManager(null);
		}
		// Null if the action never tried to exit.
		return status[0];
	}

	/** The app's way out: the home screen in front, then the process ends. */
	void assertLeft(Integer status) {
		// A normal exit has status 0.
		assertEquals(Integer.valueOf(0), status);
		Intent front = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, front.getAction());
		assertTrue(front.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void backKeyAsksBeforeLeavingCancelStaysAndOkLeaves() {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出系统吗？", shadowOf(ask).getMessage().toString());
		// Cancel closes the dialog and leaves the screen running, with nothing started.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// A second back press shows a new dialog; its OK has to end in a trapped exit.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertLeft(trapExit(() -> {
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
		}));
	}

	/** The handler that a screen installs writes each crash with its stack to the error log, appended, then leaves. */
	@Test
	public void crashIsAppendedToTheErrorLogWithItsStackAndTheAppLeaves() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "jmssa/JMSSA_ErrorLog.txt");
		// The folder is absent at first, so the handler has to create it.
		assertFalse(log.getParentFile().exists());
		// Kept so the default handler can be put back whatever the outcome.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Set before the screen is built, so its setup installs the catcher as the default
		// handler.
		BaseActivty.needGlobalCatcher = true;
		try {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			Thread.UncaughtExceptionHandler catcher = Thread.getDefaultUncaughtExceptionHandler();
			// Two crashes go through the same handler; each has to leave the app, and both have to
			// end up in one file.
			for (RuntimeException crash : new RuntimeException[] { new IllegalStateException("first"), new NullPointerException("second") }) {
				assertLeft(trapExit(() -> catcher.uncaughtException(Thread.currentThread(), crash)));
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
			BaseActivty.needGlobalCatcher = false;
		}
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Each entry has a bracketed timestamp with milliseconds, then the exception and its
		// message, then CRLF. Next come stack frames indented by four spaces. The first frame is
		// this test method, because the exceptions are created here. `(?s)` lets the trailing `.*`
		// match across lines.
		assertTrue(text, text.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] java.lang.IllegalStateException: first\r\n"
				+ "    com.miriro.jmssa.MoreSettingsTest.crashIsAppendedToTheErrorLogWithItsStackAndTheAppLeaves\\(MoreSettingsTest.java:\\d+\\)\r\n.*"));
		// The first crash is written before the second, so the second is appended and does not
		// overwrite the file.
		assertTrue(text.indexOf("first") < text.indexOf("java.lang.NullPointerException: second"));
	}
}
