/*
 * Drives the scan and certification screens through Robolectric, stepping each started activity by
 * hand. Each step reads the next started intent, builds that activity, feeds it camera frames, and
 * passes result codes and intents back up the chain with receiveResult. Helpers log a person in,
 * grant or withhold camera permissions, make NV21 frames with or without a QR code, and run the
 * chain from identity verification to face recognition. The tests cover a full certification that
 * is refused on a repeat, a scanned code that is not the certification code, the login and
 * permission checks before scanning, and a person refused from the service menu.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.eq_code.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The QR scan and the pension qualification certification. */
@RunWith(RobolectricTestRunner.class)
public class CertificationTest {
	static final String CODE = "PSTreatmentQualificationCertification";
	/**
	 * Permissions granted together in the tests and passed to onRequestPermissionsResult; the
	 * denial arrays are sized to match this list.
	 */
	static final String[] CAMERA = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };

	@Before
	public void setUp() {
		Host.prepare();
	}

	/** Logs in on the service screen reached from home, then goes back home by the bottom bar. */
	static ServiceActivity login(String idcard, String pwd, String sbcard) {
		ServiceActivity service = Host.openFromHome(R.id.serviceButton);
		Host.loginPerson(service, idcard, pwd, sbcard);
		// Discards the intents that login started, so later getNextStartedActivity calls see only
		// what the test itself triggers.
		drain(service);
		return service;
	}

	/**
	 * granted decides whether camera permissions are given before returning home; the permission
	 * test passes false.
	 */
	static HomeActivity loggedInHome(boolean granted) {
		ServiceActivity service = login("440701195501011234", "111111", "600001");
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		}
		service.findViewById(R.id.homeButton).performClick();
		return Host.next(service);
	}

	static void drain(Activity activity) {
		// Empties the started-activity queue. The loop body is empty because each call removes one
		// intent.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/** The camera's preview frame (NV21): the QR code of text on white, or white only when text is null. */
	static byte[] qrFrame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds width×height luminance bytes followed by half as many chroma bytes, so
		// 640×480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Centers the 300×300 code; in a 640×480 preview, left is 170 and top is 90.
		int left = (size.width - code.getWidth()) / 2;
		int top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int cx = x - left;
				int cy = y - top;
				// With a null text every pixel is white, which gives a frame with no readable
				// code.
				boolean dark = text != null && cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	/** Runs the capture screen the caller started on a frame of text and hands its result back. */
	static CaptureActivity scan(Activity caller, String text) throws Exception {
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// A blank frame must not finish the scanner, which shows that frames without a code are
		// skipped.
		shadowOf(camera).invokePreviewCallback(qrFrame(camera, null));
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(qrFrame(camera, text));
		// Hands the scanner's result back to the caller the way the platform would, so the
		// caller's onActivityResult runs.
		shadowOf(caller).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		Host.idle();
		return capture;
	}

	/** Identity verification, face confirmation and face recognition on one front camera frame. */
	static int faceCheck(Activity caller, byte[] frame) {
		Intent identifyIntent = shadowOf(caller).getNextStartedActivity();
		assertEquals(IdentifyVerifyActivity.class.getName(), identifyIntent.getComponent().getClassName());
		IdentifyVerifyActivity identify = Robolectric.buildActivity(IdentifyVerifyActivity.class, identifyIntent).setup().get();
		identify.findViewById(R.id.btnNext).performClick();
		Intent confirmIntent = shadowOf(identify).getNextStartedActivity();
		// Checks that the SaveAuth URL carries a session string before the face screens run.
		assertTrue(confirmIntent.getStringExtra("backUrl").startsWith(
				"http://portal.example/AxJmSbjWx/new/Apply/DataService.aspx?method=SaveAuth&htmlType=6&sessionStr="));
		ConfirmFaceRecognizeActivity confirm = Robolectric.buildActivity(ConfirmFaceRecognizeActivity.class, confirmIntent).setup().get();
		confirm.findViewById(R.id.btnStartShoot).performClick();
		Intent faceIntent = shadowOf(confirm).getNextStartedActivity();
		FaceRecognizeActivity face = Robolectric.buildActivity(FaceRecognizeActivity.class, faceIntent).setup().get();
		// In the first test camera 1 is the front one, so this shows that FaceRecognizeActivity
		// looked up the front facing.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The frame goes to the face screen's one-shot callback, which starts verification.
		shadowOf((Camera) ReflectionHelpers.getField(face, "camera")).invokePreviewCallback(frame);
		Host.idle();
		// Every outcome, pass or refusal, must finish the face screen.
		assertTrue(face.isFinishing());
		// Results travel up in reverse order of launch: face to confirm, confirm to identify,
		// identify to caller.
		shadowOf(confirm).receiveResult(faceIntent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
		shadowOf(identify).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		shadowOf(caller).receiveResult(identifyIntent, shadowOf(identify).getResultCode(), shadowOf(identify).getResultIntent());
		Host.idle();
		// Returns the code that identify handed its caller, which is whatever came back from the
		// confirm screen.
		return shadowOf(identify).getResultCode();
	}

	@Test
	public void scannedCodeThroughFaceRecognitionRecordsTheCertificationOnce() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.clearCameraInfo();
		// With the back camera at index 0 and the front at 1, the face check can tell which facing
		// was opened.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		HomeActivity home = loggedInHome(true);

		// an empty frame is refused by the face verifier: its message comes back to the home screen
		home.findViewById(R.id.btn_scan).performClick();
		scan(home, CODE);
		assertEquals(Activity.RESULT_CANCELED, faceCheck(home, new byte[0]));
		assertEquals("未获取到人脸图像", Host.message());

		home.findViewById(R.id.btn_scan).performClick();
		scan(home, CODE);
		// A zero-filled frame of the 640×480 NV21 size passes verification, and the SaveAuth
		// request records it.
		assertEquals(Activity.RESULT_OK, faceCheck(home, new byte[640 * 480 * 3 / 2]));

		// recorded: a second try is refused by CheckPower
		home.findViewById(R.id.btn_scan).performClick();
		scan(home, CODE);
		// No identity screen is started this time, and the message says certification is already
		// complete.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(Host.message().contains("已完成待遇资格认证"));
	}

	@Test
	public void captureDecodesTheFirstCodeReadAndOthersAreRejected() throws Exception {
		HomeActivity home = loggedInHome(true);
		home.findViewById(R.id.btn_scan).performClick();
		// The scanner accepts any code and returns its text; the home screen then rejects it.
		CaptureActivity capture = scan(home, "http://example.org/other");
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("http://example.org/other", shadowOf(capture).getResultIntent().getStringExtra("result"));
		// The home screen's toast for a code other than the certification code.
		assertEquals("所扫描的结果不符合标准!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void scanNeedsLogInAndCameraPermission() {
		// A fresh home with no login: scanning must send the user to the service screen instead.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle();
		home.findViewById(R.id.btn_scan).performClick();
		assertEquals(ServiceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home = loggedInHome(false);
		home.findViewById(R.id.btn_scan).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		drain(home);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		int[] denied = new int[CAMERA.length];
		Arrays.fill(denied, -1);
		// Each entry of -1 is PackageManager.PERMISSION_DENIED.
		home.onRequestPermissionsResult(1, CAMERA, denied);
		// With the rationale flag set, a denial shows the failure toast and starts nothing.
		assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// the service screen's own scan button: granted at its request, the scanner opens
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		ServiceActivity service = login("440701195501011234", "111111", "600001");
		service.findViewById(R.id.btn_scan).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(service).getLastRequestedPermission().requestedPermissions[0]);
		drain(service);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		// An int array of zeros means every permission is granted, since PERMISSION_GRANTED is 0.
		service.onRequestPermissionsResult(shadowOf(service).getLastRequestedPermission().requestCode, CAMERA, new int[CAMERA.length]);
		assertEquals(CaptureActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void personNotAllowedIsRefusedFromTheMenuThenSeesTheHistory() {
		ServiceActivity service = login("440703198505052345", "222222", "600002");
		AppData appData = (AppData) service.getApplication();
		int group = 0;
		// Finds the group whose id is the certification entry in the people service list.
		while ((Integer) appData.peopleServiceList.get(group).get("id") != ServiceActivity.peopleTreatmentQualificationCertification) {
			group++;
		}
		ExpandableListView menu = (ExpandableListView) service.findViewById(R.id.peopleServiceListView);
		menu.performItemClick(null, group, group);
		Host.idle();
		assertNull(shadowOf(service).getNextStartedActivity());
		assertEquals("您不是养老保险待遇领取人员，无需进行待遇资格认证！", Host.message());
		// The negative button of the refusal dialog opens the application history in a
		// WebActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		WebActivity history = Host.next(service);
		String url = shadowOf((WebView) history.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url.contains("/AxJmSbjWx/new/Apply/ApplyHistory.html?htmlType=6&sessionStr="));
	}
}
