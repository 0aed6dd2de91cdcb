/*
 * Drives the app's update checks against the service returned by Host.service(): each test
 * publishes a version, starts HomeActivity, then finds the shown AlertDialogs by their message and
 * clicks them. The first test follows a newer version from the offer, through the DownloadManager
 * request, to the completion broadcast, where a file that is not this app's package is refused. It
 * then checks that the offer is not repeated within the same run. The second test checks that an
 * equal version offers nothing.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The update checks of the first screen and of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() {
		Host.prepare();
		// The update file is placed under the external storage directory, which reports itself as
		// mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the showing AlertDialog whose message is exactly the given text, or null when there
	 * is none, so a test can also assert that an offer was not shown.
	 */
	static AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void newerVersionIsDownloadedAndAForeignPackageRefused() throws Exception {
		Host.service().setPublishedVersion("1.0.10", 2);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle();

		// HomeActivity.checkVersion: 立即更新 opens the url
		dialog("检测到新版程序，是否更新？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Reading the started intent also removes it, so the null check after the broadcast sees
		// only activities started later.
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://portal.example/download/jmssa.apk", view.getDataString());

		// BaseActivty: the download goes to jmssa/update.apk
		dialog("下载 1.0.10版").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(home.enqueue);
		assertEquals("http://portal.example/download/jmssa.apk", shadowOf(request).getUri().toString());
		File apk = new File(Environment.getExternalStorageDirectory(), "jmssa/update.apk");
		assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

		// Writes plain text where the download lands, so the completed file is not a package of
		// this app.
		FileOutputStream out = new FileOutputStream(apk);
		out.write("not a package of this app".getBytes());
		out.close();
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, home.enqueue));
		Host.idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		// The refusal is visible only as a log message under the tag BaseActivty, so the test
		// scans every entry of that tag.
		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivty")) {
			refused |= item.msg.equals("update package signature mismatch");
		}
		assertTrue(refused);

		// the home screen's offer comes once per run
		ShadowDialog.reset();
		Robolectric.buildActivity(HomeActivity.class).setup();
		Host.idle();
		assertNull(dialog("检测到新版程序，是否更新？"));
	}

	@Test
	public void sameVersionOffersNothing() {
		// published with two parts: the same as the app's 1.0.0
		Host.service().setPublishedVersion("1.0", 1);
		Robolectric.buildActivity(HomeActivity.class).setup();
		Host.idle();
		// requests() lists each request as path?query, so these two checks find both the
		// MobileVersion page and the ajax call with method=getver.
		assertTrue(Host.service().requests().toString().contains("MobileVersion"));
		assertTrue(Host.service().requests().toString().contains("getver"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
