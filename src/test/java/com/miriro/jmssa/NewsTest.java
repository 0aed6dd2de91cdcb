package com.miriro.jmssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import dataservice.DataService;

/** The news screen, the news detail and the news search, and the news cache rules. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Set fresh in setUp; count() and stored() read the requests and the database it prepared.
	 */
	DataService service;

	@Before
	public void setUp() {
		service = Host.prepare();
		// the device's external storage, where the app keeps its pictures
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 新闻资讯 on the home screen; menu from the service, image news with its gallery, a full page with more, rows open their detail. */
	@Test
	public void newsScreenShowsMenuListsPagesAndOpensDetails() {
		MainActivity main = open();
		ViewGroup bar = (ViewGroup) main.menuListView.getChildAt(0);
		assertEquals(4, bar.getChildCount());
		assertEquals("工作动态", ((TextView) bar.getChildAt(1)).getText().toString());
		// The menu is fetched once when the screen opens.
		assertEquals(1, count("/DataService/News.aspx?Type=getItemList"));

		assertEquals(MainActivity.TAG_IMAGE_NEWS_MODULE, main.tabHost.getCurrentTabTag());
		assertEquals(5, main.imageNewsItems.size());
		assertEquals(4, main.imageNewsGallery.getAdapter().getCount());
		// 5 image news are below the 20-row page, so no more row: 1 gallery row + 5 = 6.
		assertEquals("gallery row and five rows, no more row", 6, main.imageNewsListView.getAdapter().getCount());
		assertEquals(2, tapRow(main, main.imageNewsListView, 2).getIntExtra("newsid", -1));

		click(bar.getChildAt(1));
		assertEquals(MainActivity.TAG_NEWS_MODULE, main.tabHost.getCurrentTabTag());
		ListView list = main.newsListView;
		// 20 + 1 = 21 rows.
		assertEquals("a full page and the more row", 21, list.getAdapter().getCount());
		click(row(list, 20).findViewById(R.id.moreButton));
		// 20 + 3 older = 23; the more row is gone, so the list also counts 23.
		assertEquals(23, main.newsItems.size());
		assertEquals(23, list.getAdapter().getCount());
		assertEquals("社保知识竞赛举行", main.newsItems.get(20).get("Title"));
		click(bar.getChildAt(1));
		assertEquals("the selected item tapped again keeps its list", 23, main.newsItems.size());
		// Only the first page and the more request; tapping the selected item again asked for
		// nothing.
		assertEquals(2, count("ItemId=40"));

		click(bar.getChildAt(2));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(202, tapRow(main, list, 1).getIntExtra("newsid", -1));
	}

	/**
	 * Refresh (button or pull down) with news cached asks only for what is newer than the newest
	 * cached (mode 2); more (pull up or the more row) asks for what is older than the last shown
	 * (mode 1); no item is stored twice.
	 */
	@Test
	public void refreshAsksForNewerAndMoreForOlderAndNothingIsStoredTwice() {
		// a full page of image news shows the more row under the gallery row too
		for (int i = 0; i < 16; i++) {
			service.publishNews(39, "图片新闻" + i);
		}
		MainActivity main = open();
		// 16 published + 5 = 21 image news; 1 gallery row + a 20-row page + the more row = 22.
		assertEquals(22, main.imageNewsListView.getAdapter().getCount());
		// Index 19 is the oldest shown, and the more request must name it.
		int last = (Integer) main.imageNewsItems.get(19).get("NewsId");
		click(row(main.imageNewsListView, 21).findViewById(R.id.moreButton));
		assertEquals(1, count("NewsList.aspx?ItemId=39&newsid=" + last + "&mode=1&PageSize=20"));
		// 20 + the one left = 21; stored(39) shows none was stored twice.
		assertEquals(21, main.imageNewsItems.size());
		assertEquals(21, stored(39));

		click(((ViewGroup) main.menuListView.getChildAt(0)).getChildAt(1));
		assertEquals(MainActivity.TAG_NEWS_MODULE, main.tabHost.getCurrentTabTag());
		assertEquals(1, count("NewsList.aspx?ItemId=40&mode=1&PageSize=20"));
		ListView list = main.newsListView;
		// The list must sit at its last row for a pull up to count as more.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.idle();
		// A negative dy pulls up.
		pull(main.newsPullToRefreshListView, -300);
		// 120 is the last row shown of the first page, so mode 1 asks for what is older.
		assertEquals(1, count("NewsList.aspx?ItemId=40&newsid=120&mode=1&PageSize=20"));
		assertEquals(23, main.newsItems.size());

		int fresh = service.publishNews(40, "社保业务快讯");
		click(main.refreshButton);
		// 101 is the newest news cached for item 40, so mode 2 asks only for newer.
		assertEquals(1, count("NewsList.aspx?ItemId=40&newsid=101&mode=2&PageSize=20"));
		assertEquals(fresh, main.newsItems.get(0).get("NewsId"));
		// A page of 20 and the more row: 21.
		assertEquals(21, list.getAdapter().getCount());
		// At the top, a pull down counts as refresh.
		list.setSelection(0);
		Host.idle();
		pull(main.newsPullToRefreshListView, 300);
		// The fresh item is now the newest cached, so it becomes the newsid of mode 2.
		assertEquals(1, count("NewsList.aspx?ItemId=40&newsid=" + fresh + "&mode=2&PageSize=20"));
		// The pull's refreshing state ends even when nothing newer came.
		assertFalse(main.newsPullToRefreshListView.isPullRefreshing());
		// 23 + the fresh one = 24, each stored once.
		assertEquals(24, stored(40));
	}

	/** A cached icon or picture is read from storage, not downloaded again; the menu comes from SQLite. */
	@Test
	public void picturesAreDownloadedOnceAndMenuAndDetailAreKept() {
		MainActivity main = open();
		File storage = Environment.getExternalStorageDirectory();
		// Icons are kept under jmssa/icon2, named by NewsId.
		assertTrue(new File(storage, "jmssa/icon2/1").isFile());
		openDetail(main, 1).finish();
		assertTrue(new File(storage, "jmssa/image2/1_1").isFile());
		assertEquals(2, count("/UploadFile/news/1.png"));
		assertEquals(5, count(".png"));
		// left by the bottom bar: the rows keep their icons while the screen is still shown
		Bitmap icon = (Bitmap) main.imageNewsItems.get(0).get("icon");
		main.findViewById(R.id.homeButton).performClick();
		assertTrue(main.isFinishing());
		// The screen is finishing but its rows still hold this bitmap, so it must not be recycled
		// yet.
		assertFalse(icon.isRecycled());

		// The request log starts again at zero, so the counts below cover only the second open.
		service.reset();
		main = open();
		assertEquals(4, main.galleryItems.size());
		assertNotNull(main.imageNewsItems.get(0).get("icon"));
		DetailNewsActivity detail = openDetail(main, 1);
		assertNotNull(detail.list.get(2).get("bmp"));
		assertEquals(0, count(".png"));
		assertEquals(0, count("getItemList"));
		assertEquals(0, count("getNewsInfo"));
		// With news cached, opening asks only for newer than the newest cached (newsid=1).
		assertEquals(1, count("NewsList.aspx?ItemId=39&newsid=1&mode=2"));
	}

	/** Title, date, paragraphs, the picture kept in jmssa/image2, the table notice; back closes. */
	@Test
	public void newsDetailShowsItsPartsAndBackCloses() throws Exception {
		MainActivity main = open();
		DetailNewsActivity detail = openDetail(main, 1);
		ListView content = detail.newsContentListView;
		// Head, paragraph, picture, paragraph.
		assertEquals(4, content.getAdapter().getCount());
		View head = row(content, 0);
		assertEquals("市社保局开展社保服务进社区活动", text(head, R.id.title));
		assertEquals("日期　2026-12-08 10:00:00", text(head, R.id.date));
		assertEquals("　　12月8日，市社保局组织业务骨干走进社区，为居民现场办理社保业务。", text(row(content, 1), R.id.textView1));
		assertNotNull(((ImageView) row(content, 2).findViewById(R.id.imageView1)).getDrawable());
		// the downloaded PNG was shrunk and kept as JPEG on external storage
		byte[] kept = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "jmssa/image2/1_1").toPath());
		// A JPEG file starts with the bytes FF D8; read low byte first they make 0xd8ff.
		assertEquals(0xd8ff, (kept[0] & 0xff) | (kept[1] & 0xff) << 8);
		assertEquals("　　活动共接待群众三百余人次。", text(row(content, 3), R.id.textView1));
		detail.findViewById(R.id.backButton).performClick();
		assertTrue(detail.isFinishing());

		click(((ViewGroup) main.menuListView.getChildAt(0)).getChildAt(1));
		// The first news of this item holds a table, shown as the notice row at position 2.
		detail = Robolectric.buildActivity(DetailNewsActivity.class, tapRow(main, main.newsListView, 0)).setup().get();
		Host.idle();
		assertEquals("<这里有一个列表无法显示！>", text(row(detail.newsContentListView, 2), R.id.textView1));
	}

	/** From the home screen; an empty keyword warns and sends nothing; a keyword lists matches that open. */
	@Test
	public void searchWarnsOnEmptyKeywordAndListsMatchesThatOpen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.searchButton).performClick();
		SearchActivity search = Host.next(home);
		// Robolectric's Activity.getCurrentFocus() reports only what its shadow is told; a device reports the
		// window's focused view, the keyword field
		shadowOf(search).setCurrentFocus(search.getWindow().getDecorView().findFocus());
		click(search.findViewById(R.id.searchButton2));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("关键字不能为空", shadowOf(alert).getMessage().toString());
		// An empty keyword sends no NewsSearch request.
		assertEquals(0, count("NewsSearch"));

		Host.type(search, R.id.editText1, "养老");
		click(search.findViewById(R.id.searchButton2));
		ListView list = search.newsListView;
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < search.newsItems.size(); i++) {
			assertTrue(((String) search.newsItems.get(i).get("Title")).contains("养老"));
		}
		assertEquals(search.newsItems.get(1).get("NewsId"), tapRow(search, list, 1).getIntExtra("newsid", -1));
	}

	/** Presses 新闻资讯 on the home screen and opens the news screen it starts. */
	MainActivity open() {
		// Idle so the menu and news requests finish before any assertion.
		MainActivity main = Host.openFromHome(R.id.newsButtion);
		Host.idle();
		return main;
	}

	/** Taps the news picture in the gallery and starts the detail it asks for. */
	DetailNewsActivity openDetail(MainActivity main, int newsId) {
		for (int i = 0; i < main.galleryItems.size(); i++) {
			if (main.galleryItems.get(i).get("NewsId").equals(newsId)) {
				// Position and id are both i; no view is passed.
				main.imageNewsGallery.performItemClick(null, i, i);
			}
		}
		return Host.next(main);
	}

	/** Taps a row of a list; returns the intent of the detail it starts. */
	static Intent tapRow(BaseActivty screen, ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailNewsActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	static void click(View view) {
		view.performClick();
		Host.idle();
	}

	static View row(ListView list, int position) {
		// A null convertView builds a new row each time; clicks on it reach the adapter's own
		// listeners.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A pull of dy pixels (down if positive) on a pull-to-refresh list, as a finger does it. */
	static void pull(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		// Starts at 50 for down and 350 for up, so a pull of 300 stays inside 50..350.
		int y = dy > 0 ? 50 : 350;
		// Down, move and up 50 ms apart, as the pull-to-refresh list sees a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + dy, 0));
		Host.idle();
	}

	int count(String part) {
		int n = 0;
		for (String request : service.requests()) {
			// A substring match: every request containing the part counts.
			if (request.contains(part)) {
				n++;
			}
		}
		return n;
	}

	/** News rows kept in SQLite for a menu item; fails if one is kept twice. */
	static int stored(int itemId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("jmssa.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// TypeId holds the menu item id.
		Cursor c = db.rawQuery("select NewsId from NewsTable where TypeId = ?", new String[] { String.valueOf(itemId) });
		Set<Integer> ids = new HashSet<Integer>();
		while (c.moveToNext()) {
			// HashSet.add returns false for an id already seen.
			assertTrue("stored twice: " + c.getInt(0), ids.add(c.getInt(0)));
		}
		c.close();
		db.close();
		return ids.size();
	}
}
