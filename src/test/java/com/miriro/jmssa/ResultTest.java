/*
 * Opens ResultActivity directly with its four extras and reads the rows of its list. The tests
 * check paging by ten with a more row, filtering by the extras and keyword, and the alert shown
 * when nothing matches.
 */
package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The three-catalogue search results, paged 10 at a time. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * Idles after setup so the loaded rows are in the adapter before the test reads them.
	 */
	static ResultActivity open(int mdctype, int zxtype, int yptype, String kw) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra("mdctype", mdctype).putExtra("zxtype", zxtype).putExtra("yptype", yptype).putExtra("kw", kw);
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		Host.idle();
		return result;
	}

	/**
	 * Builds a fresh row view with a null parent and returns its name text.
	 */
	static String name(ListAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void matchesAreListedTenAtATimeWithTheMoreRow() {
		ResultActivity result = open(0, 0, 0, "");
		ListView list = (ListView) result.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		// Ten matches, plus the more row at position 10.
		assertEquals(11, adapter.getCount());
		assertEquals("阿莫西林胶囊", name(adapter, 0));
		adapter.getView(10, null, list).performClick();
		Host.idle();
		// The second page adds four matches, and position 13 holds a match, so no more row
		// follows.
		assertEquals(14, adapter.getCount());
		assertEquals("救护车费", name(adapter, 13));
	}

	@Test
	public void theExtrasFilterAndNoMatchCloses() {
		ResultActivity result = open(2, 1, 1, "阿莫西林");
		ListAdapter adapter = ((ListView) result.findViewById(R.id.listView1)).getAdapter();
		assertEquals(1, adapter.getCount());
		TextView scope = (TextView) adapter.getView(0, null, null).findViewById(R.id.scope);
		assertEquals("居民医保", scope.getText().toString());

		result = open(0, 0, 0, "不存在的药");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有数据！", shadowOf(alert).getMessage().toString());
		// The screen closes through the OK button of the alert.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(result.isFinishing());
	}
}
