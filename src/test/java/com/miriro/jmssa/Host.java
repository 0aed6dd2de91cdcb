package com.miriro.jmssa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import dataservice.DataService;

/**
 * The host's part for the tests and the start: the data service's replacement
 * (which the JVM's proxy setting points the app at), AsyncTasks run in line so
 * that a step ends when its reply is in, and the main looper caught up.
 */
public final class Host {
	private static DataService service;

	private Host() {
	}

	public static synchronized DataService service() {
		if (service == null) {
			service = DataService.start();
		}
		return service;
	}

	/** Called before each test or run: the replacement back at its seed. */
	public static DataService prepare() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the app's crash handler ends the process; keep it out of the test JVM
		BaseActivty.needGlobalCatcher = false;
		DataService data = service();
		data.reset();
		return data;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field as a user does: focus, then text. */
	public static void type(android.app.Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	/** A person's log-in on the service screen's form, as a user fills it in. */
	public static void loginPerson(ServiceActivity service, String idcard, String pwd, String sbcard) {
		type(service, R.id.personalSixNumberField, sbcard);
		type(service, R.id.personalPwdField, pwd);
		type(service, R.id.personalIdField, idcard);
		service.findViewById(R.id.peopleLoginButton).performClick();
		idle();
	}

	/** A company's log-in on the service screen's form. */
	public static void loginCompany(ServiceActivity service, String sbcode, String pwd, String djno) {
		service.findViewById(R.id.companyLoginTab).performClick();
		type(service, R.id.companyRegistNumberField, djno);
		type(service, R.id.companyPwdField, pwd);
		type(service, R.id.companyIdField, sbcode);
		service.findViewById(R.id.companyLoginButton).performClick();
		idle();
	}
}
