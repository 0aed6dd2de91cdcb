/*
 * Starts the home screen as Android does and checks that four of its shortcuts name the right
 * target screen. The same home screen is clicked each time, because each started intent is taken
 * off its queue before the next press.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.cloud.SpeechUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it, and the home screen's shortcuts are wired. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void homeScreenStartsAndItsShortcutsOpenTheirScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The speech utility has to exist once the home screen's setup has run.
		assertNotNull(SpeechUtility.getUtility());
		int[] buttons = { R.id.serviceButton, R.id.moreButton, R.id.searchButton, R.id.btn_about };
		Class<?>[] targets = { ServiceActivity.class, MoreActivity.class, SearchActivity.class, AboutActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Taking the intent off the queue here means the next press is checked against its own
			// target, not an earlier one.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
		}
	}
}
