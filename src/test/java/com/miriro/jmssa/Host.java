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
	/**
	 * One replacement per JVM, started on first use and reset before each test.
	 */
	private static DataService service;

	private Host() {
	}

	/**
	 * Synchronized, so two first callers cannot start two replacements.
	 */
	public static synchronized DataService service() {
		if (service == null) {
			service = DataService.start();
		}
		return service;
	}

	/** Called before each test or run: the replacement back at its seed. */
	public static DataService prepare() {
		// doInBackground runs on the calling thread, but the result is still posted to the main
		// looper, hence idle() after each step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the app's crash handler ends the process; keep it out of the test JVM
		BaseActivty.needGlobalCatcher = false;
		DataService data = service();
		// Reset so that requests and downed paths from an earlier test don't carry into this one.
		data.reset();
		return data;
	}

	public static void idle() {
		// Runs everything posted to the main looper: task results, dialogs, screen loading.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field as a user does: focus, then text. */
	public static void type(android.app.Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// Robolectric's Activity.getCurrentFocus() reports only what its shadow is told; a device reports the focused field
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Presses a home screen button that leads to another screen and opens that screen. */
	public static <T extends android.app.Activity> T openFromHome(int button) {
		HomeActivity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		return next(home);
	}

	/** A person's log-in on the service screen's form, as a user fills it in. */
	public static void loginPerson(ServiceActivity service, String idcard, String pwd, String sbcard) {
		type(service, R.id.personalSixNumberField, sbcard);
		type(service, R.id.personalPwdField, pwd);
		type(service, R.id.personalIdField, idcard);
		service.findViewById(R.id.peopleLoginButton).performClick();
		// Lets the log-in reply land, so its dialog or menu is in place when this returns.
		idle();
	}

	/** A company's log-in on the service screen's form. */
	public static void loginCompany(ServiceActivity service, String sbcode, String pwd, String djno) {
		// The company tab first, so its form is the one shown.
		service.findViewById(R.id.companyLoginTab).performClick();
		type(service, R.id.companyRegistNumberField, djno);
		type(service, R.id.companyPwdField, pwd);
		type(service, R.id.companyIdField, sbcode);
		service.findViewById(R.id.companyLoginButton).performClick();
		idle();
	}

	/** Chooses a menu item of the logged-in service list as the list's child click does. */
	public static void pick(ServiceActivity service, boolean people, String group, String child) {
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) service
				.findViewById(people ? R.id.peopleServiceListView : R.id.companyServiceListView);
		android.widget.ExpandableListAdapter menu = list.getExpandableListAdapter();
		for (int g = 0; g < menu.getGroupCount(); g++) {
			// The inner loop runs only for the group whose "Name" matches; the other groups are
			// passed over.
			for (int c = 0; group.equals(((java.util.Map<?, ?>) menu.getGroup(g)).get("Name")) && c < menu.getChildrenCount(g); c++) {
				if (child.equals(((java.util.Map<?, ?>) menu.getChild(g, c)).get("Name"))) {
					// A child has a place in the flat list only while its group is expanded.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c)), 0);
					idle();
					return;
				}
			}
		}
		// No group and child with these names: the test fails, naming both.
		throw new AssertionError("no menu item " + group + " > " + child);
	}

	/** Opens the screen the app started last, as Android does, and lets its loading finish. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T next(android.app.Activity from) {
		// If nothing was started, the intent is null and the next line throws
		// NullPointerException.
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T opened = org.robolectric.Robolectric.buildActivity(screen, intent).setup().get();
			idle();
			return opened;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The page a WebView of the screen was given last. */
	public static String html(android.app.Activity activity, int webId) {
		// Only pages given through loadDataWithBaseURL show here; a page loaded by URL does not.
		return shadowOf((android.webkit.WebView) activity.findViewById(webId)).getLastLoadDataWithBaseURL().data;
	}

	/** The message of the dialog shown last. */
	public static String message() {
		// String.valueOf turns a null message into "null" rather than throwing.
		return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
