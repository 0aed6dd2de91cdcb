/*
 * Shows the "More" menu: five list entries drawn by MoreAdapter from moreItems, plus bottom-bar
 * buttons that switch sections. A click on an entry is dispatched by its position to open
 * settings, clear cached images after confirmation, open About, share this app's installed APK, or
 * exit.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.miriro.jmssa.adapter.MoreAdapter;
import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends BaseActivty {

	ListView lv;

	ImageButton newsButtion;
	ImageButton homeButton;
	ImageButton serviceButton;
	ImageButton searchButton;

	/**
	 * Display order equals the switch index in lv_OnItemClick, so adding or reordering entries
	 * means updating both places.
	 */
	List<Map<String, Object>> moreItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);

		lv = (ListView) findViewById(R.id.moreListView);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		newsButtion = (ImageButton) findViewById(R.id.newsButtion);
		serviceButton = (ImageButton) findViewById(R.id.serviceButton);
		searchButton = (ImageButton) findViewById(R.id.searchButton);

		moreItems = new ArrayList<Map<String, Object>>();
		addData("设置", R.drawable.setup);
		addData("清除缓存", R.drawable.remove_cache);
		addData("关于我们", R.drawable.about);
		addData("分享", R.drawable.share);
		addData("退出", R.drawable.exit);

		MoreAdapter adapter = new MoreAdapter(MoreActivity.this, moreItems);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(lv_OnItemClick);

		homeButton.setOnClickListener(homeButton_OnClick);
		newsButtion.setOnClickListener(newsButtion_OnClick);
		serviceButton.setOnClickListener(serviceButton_OnClick);
		searchButton.setOnClickListener(searchButton_OnClick);
	}

	/**
	 * Each entry holds "text" and an "img" drawable id, the two keys passed to MoreAdapter.
	 */
	void addData(String text, int img) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", text);
		map.put("img", img);
		moreItems.add(map);
	}

	AdapterView.OnItemClickListener lv_OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Inherited helper given the list, position and adapter to mark the tapped row before
			// the action runs.
			showSelected(moreItems, position, (BaseAdapter) lv.getAdapter());

			switch (position) {
			case 0: {

				Intent intent = new Intent(MoreActivity.this,
						SetupActivity.class);
				startActivity(intent);
			}
				break;
			case 1: {

				// The cache is deleted only when the user confirms.
				new AlertDialog.Builder(MoreActivity.this)
						.setTitle("清除缓存")
						.setMessage("你确定要清除缓存吗？")
						.setPositiveButton(
								"确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										AppData appData = (AppData) getApplication();
										try {
											// Deletes the "icon2" and "image2" data paths; an
											// IOException on the first skips the second.
											FileUtil.del(appData
													.getDataPath("icon2"));
											FileUtil.del(appData
													.getDataPath("image2"));
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton("取消", null).show();
			}
				break;
			case 2: {

				Intent intent = new Intent(MoreActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
				break;

			case 3: {

				AppData appData = (AppData) getApplication();

				// Scans installed packages for this app's own entry to find the APK path in
				// sourceDir, then attaches that file to the share intent.
				List<PackageInfo> pis = getAllPackages();
				for (PackageInfo pi : pis) {
					if (pi.applicationInfo.packageName
							.equals(getPackageName())) {

						File apkFile = new File(pi.applicationInfo.sourceDir);

						// 分享
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						// The wildcard type is used because the share carries both the APK file
						// stream and text.
						shareIntent.setType("*/*");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"分享《江门市社保局移动客户端》");
						shareIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										"想第一时间了解自己的社保信息吗，欢迎来到江门市社保局官方网站下载《江门市社保局移动客户端》："
												+ "\r\n"
												+ appData.ROOT_URL);
						// The APK is attached as a file URI built from sourceDir.
						shareIntent
								.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(apkFile));
						startActivity(shareIntent);
					}
				}
			}
				break;

			case 4: {

				// Inherited exit routine.
				exit();
			}
				break;

			case 5: {

				Intent intent = new Intent(MoreActivity.this,
						IdentifyVerifyActivity.class);
				startActivity(intent);
			}
				break;
			}
		}
	};

	View.OnClickListener homeButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, HomeActivity.class);
			startActivity(intent);
			// Home, service and search finish this screen after starting the target; news does
			// not, so back returns here.
			finish();
		}
	};

	View.OnClickListener newsButtion_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the news page in WebActivity with a fixed title and address, using the
			// application context.
			Intent intent = WebActivity.CreateIntent(MoreActivity.this.getApplicationContext(), "新闻资讯",
					"http://www.jiangmen.gov.cn/szdwzt/sshbxjjglj/");
			startActivity(intent);
		}
	};

	View.OnClickListener serviceButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, ServiceActivity.class);
			startActivity(intent);
			finish();
		}
	};

	View.OnClickListener searchButton_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, SearchActivity.class);
			startActivity(intent);
			finish();
		}
	};

	public List<PackageInfo> getAllPackages() {
		PackageManager pManager = getPackageManager();
		// Flag 0 asks for basic package info only, enough for packageName and applicationInfo.
		List<PackageInfo> packages = pManager.getInstalledPackages(0);
		return packages;
	}
}
