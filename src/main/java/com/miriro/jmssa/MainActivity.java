/*
 * Main news screen. On start it reads the menu list from the DBHelper on a background task, then
 * loads the first page of news for the selected menu entry into one of two tabs: an image-news
 * list whose first row holds a gallery, or a plain news list. Pulling down reloads the first page
 * and pulling up appends the next page. The paging cursor is the last NewsId, stored back into
 * that menu entry's map. Both tasks mutate the shared item lists in place, and the selected menu
 * index lives in AppData.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.miriro.jmssa.adapter.GalleryAdapter;
import com.miriro.jmssa.adapter.ImageNewsAdapter;
import com.miriro.jmssa.adapter.MenuAdapter;
import com.miriro.jmssa.adapter.NewsAdapter;
import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;
import com.miriro.jmssa.eq_code.activity.CaptureActivity;
import com.miriro.jmssa.listview_pulltorefresh.PullToRefreshBase;
import com.miriro.jmssa.listview_pulltorefresh.PullToRefreshListView;
import com.miriro.jmssa.util.HorizontalMenu;
import com.miriro.jmssa.util.HttpUtil;
import com.miriro.jmssa.util.LoadingDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NewsUI {
	TabHost tabHost;
	
	HorizontalMenu menuListView;
	/**
	 * Each map is read for "id" (which news module to query) and "NewsId" (paging cursor), and
	 * loadBody writes "NewsId" back into it after every load.
	 */
	List<Map<String, Object>> menuItems;

	Button refreshButton;
	
	PullToRefreshListView imageNewsPullToRefreshListView;
	ListView imageNewsListView;
	/**
	 * Not inflated here but borrowed from the image-news adapter's first row, so it only exists
	 * after that adapter is built.
	 */
	Gallery imageNewsGallery;
	
	PullToRefreshListView newsPullToRefreshListView;
	ListView newsListView;
	
	/**
	 * These three lists are the same instances handed to the adapters, so they are never
	 * reassigned, only cleared and refilled, followed by notifyDataSetChanged.
	 */
	List<Map<String, Object>> galleryItems;
	List<Map<String, Object>> imageNewsItems;
	List<Map<String, Object>> newsItems;
	
	AppData appData;
	
	ImageButton homeButton;
	ImageButton serviceButton;
	ImageButton searchButton;
	ImageButton moreButton;
	Button btn_scan;
	
	/**
	 * Used both as tab tags and to decide which pull-to-refresh list is visible when the tab
	 * changes or loadBody switches tabs.
	 */
	public static final String TAG_IMAGE_NEWS_MODULE = "imageNewsModule";
	public static final String TAG_NEWS_MODULE = "newsModule";
	
	DBHelper db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or Android throws when the window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
		menuListView = (HorizontalMenu) findViewById(R.id.menuListView);
		refreshButton = (Button) findViewById(R.id.refreshButton);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		btn_scan = (Button)findViewById(R.id.btn_scan);
		serviceButton = (ImageButton) findViewById(R.id.serviceButton);
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		moreButton = (ImageButton) findViewById(R.id.moreButton);
		
		appData = (AppData) getApplication();
		
		db = new DBHelper(this);
		
		// Required before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec(TAG_IMAGE_NEWS_MODULE)
				.setIndicator("图片资讯模块").setContent(R.id.imageNewsModule));
		tabHost.addTab(tabHost.newTabSpec(TAG_NEWS_MODULE)
				.setIndicator("一般新闻模块")
				.setContent(R.id.newsListView));
		
		imageNewsPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.imageNewsPullToRefreshListView);
		imageNewsListView = imageNewsPullToRefreshListView.getRefreshableView();
		
		//设置下拉刷新监听器
		imageNewsPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				setLastUpdateTime(imageNewsPullToRefreshListView);
				// Pull-down reuses the refresh button's logic: reload page one if the menu is
				// loaded, otherwise load the menu first.
				refreshButton_OnClick.onClick(refreshView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up appends the next page, using the NewsId cursor kept in the selected menu
				// map.
				loadBody(false);
			}
		});
		
		newsPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.newsPullToRefreshListView);
		newsListView = newsPullToRefreshListView.getRefreshableView();
		
		//设置下拉刷新监听器
		newsPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				setLastUpdateTime(newsPullToRefreshListView);
				refreshButton_OnClick.onClick(refreshView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadBody(false);
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				
				// Only one pull-to-refresh list is shown at a time, matching the selected tab.
				if(tabId.equals(TAG_IMAGE_NEWS_MODULE)){
					imageNewsPullToRefreshListView.setVisibility(View.VISIBLE);
					newsPullToRefreshListView.setVisibility(View.GONE);
				}else{
					imageNewsPullToRefreshListView.setVisibility(View.GONE);
					newsPullToRefreshListView.setVisibility(View.VISIBLE);
				}
			}
		});

		menuItems = new ArrayList<Map<String, Object>>();
		menuListView.setAdapter(new MenuAdapter(this, menuItems));
		menuListView.setOnItemClickListener(menuListView_OnItemClick);

		imageNewsItems = new ArrayList<Map<String, Object>>();
		galleryItems = new ArrayList<Map<String, Object>>();
		imageNewsListView.setAdapter(new ImageNewsAdapter(this, imageNewsItems, galleryItems));
		imageNewsListView.setOnItemClickListener(imageNewsListView_OnItemClick);
		
		imageNewsGallery = ((ImageNewsAdapter)imageNewsListView.getAdapter()).firstRow.imageNewsGallery;

		newsItems = new ArrayList<Map<String, Object>>();
		
		newsListView.setAdapter(new NewsAdapter(this, newsItems));
		newsListView.setOnItemClickListener(newsListView_OnItemClick);

		btn_scan.setOnClickListener(home_scanClick);
		refreshButton.setOnClickListener(refreshButton_OnClick);
		
		homeButton.setOnClickListener(homeButton_OnClick);
		serviceButton.setOnClickListener(serviceButton_OnClick);
		searchButton.setOnClickListener(searchButton_OnClick);
		moreButton.setOnClickListener(moreButton_OnClick);
		
		// Starts the chain menu load, then loadBody(true); no news is requested until the menu has
		// at least one entry.
		loadMenuData();
		
		new DBHelper(this);
	}

	AdapterView.OnItemClickListener menuListView_OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppData application = (AppData)getApplication();
			
			// Tapping the already selected entry does nothing, so its current page and cursor are
			// kept.
			if(application.getSelectedNewsMenuIndex() == position)return;
			
			application.setSelectedNewsMenuIndex(position);
			
			((MenuAdapter)menuListView.getAdapter()).notifyDataSetChanged();
			// true clears both lists and recycles their bitmaps before fetching page one of the
			// newly chosen entry.
			loadBody(true);
		}

	};

	AdapterView.OnItemClickListener imageNewsListView_OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Row 0 is the gallery row and row size+1 is the trailing row after the items, so
			// neither maps to a news item. With 3 items, rows 1 to 3 map to indices 0 to 2, and
			// row 4 is ignored.
			if(position == 0)return;
			if(position == imageNewsItems.size() + 1)return;
			
			showSelected(imageNewsItems, position - 1, (BaseAdapter)imageNewsListView.getAdapter());
			
			int newsId = (Integer)imageNewsItems.get(position - 1).get("NewsId");
			
			Intent intent = new Intent(MainActivity.this, DetailNewsActivity.class);
			intent.putExtra("newsid", newsId);
			
			startActivity(intent);
		}

	};

	AdapterView.OnItemClickListener newsListView_OnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This list has no leading row, so positions map directly to indices. The row at
			// position size is the trailing row and is ignored.
			if(position == newsItems.size())return;
			
			showSelected(newsItems, position, (BaseAdapter)newsListView.getAdapter());
			
			int newsId = (Integer)newsItems.get(position).get("NewsId");
			
			Intent intent = new Intent(MainActivity.this, DetailNewsActivity.class);
			intent.putExtra("newsid", newsId);
			
			startActivity(intent);
		}

	};

	View.OnClickListener refreshButton_OnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If the menu never loaded (empty DB result), a refresh retries the menu instead of
			// indexing into an empty list.
			if(menuItems.size() > 0)loadBody(true);
			else loadMenuData();
		}
	};
	
	
	View.OnClickListener home_scanClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// Scanning requires a session string. Without one the user is sent to ServiceActivity
        	// and this screen is closed.
        	if(!TextUtils.isEmpty(appData.getPeopleSessionStr()))
        	{
	    		Intent intent = new Intent();
	            intent.setClass(MainActivity.this, CaptureActivity.class);
	            // Request code 505 is the one onActivityResult checks for.
	            startActivityForResult(intent, 505);    
        	}
        	else
        	{
        		Intent intent = new Intent(MainActivity.this, ServiceActivity.class);
        		startActivity(intent);
        		
        		MainActivity.this.finish();
         	}
        }
    };
    //CaptureActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 505)
        {
	        switch (resultCode)
	        {
	        case RESULT_OK:           
	            // Assumes a non-null result Intent carrying a "result" string whenever the scan
	            // returns RESULT_OK.
	            Bundle extras = data.getExtras();
	            String result = extras.getString("result");
	            // Only this exact text, case ignored, triggers the permission check. Any other
	            // scan result only shows a toast.
	            if(result.equalsIgnoreCase("PSTreatmentQualificationCertification"))
	            {
	            	VerificationAuthority();
	            }
	            else
	            {
	            	Toast.makeText(MainActivity.this, "所扫描的结果不符合标准!", Toast.LENGTH_SHORT).show();
	            }
	   
	            break;

	        default:
	            break;
	        }
        }
    }
    
    View.OnClickListener homeButton_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each bottom navigation button starts its target and finishes this activity, so Back
			// does not return here.
			Intent intent = new Intent(MainActivity.this, HomeActivity.class);

			startActivity(intent);
			
			MainActivity.this.finish();
		}
	};
    
	View.OnClickListener serviceButton_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, ServiceActivity.class);

			startActivity(intent);
			
			MainActivity.this.finish();
		}
	};
	
	View.OnClickListener searchButton_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, SearchActivity.class);

			startActivity(intent);
			
			MainActivity.this.finish();
		}
	};
	
	View.OnClickListener moreButton_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, MoreActivity.class);

			startActivity(intent);
			
			MainActivity.this.finish();
		}
	};
	
	void VerificationAuthority()
	{
		// The loading dialog opened here is closed at the start of onPostExecute, whatever the
		// outcome.
		LoadingDialog.showDialog(MainActivity.this, "请稍后...", false);
		new AsyncTask<Void, Void, String>(){
	
			@Override
			protected String doInBackground(Void... params) {
				// The session string is attached to the request by AppData before it is fetched.
				String url = appData.getUrlWithSessionStr(true, appData.ROOT_URL3 +"new/Apply/DataService.aspx?method=CheckPower&htmlType=6");
				byte[] bytes = null;
				try {
					bytes = HttpUtil.getData(new URL(url));
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				// A malformed URL or a fetch that yields no bytes ends as null, which
				// onPostExecute reports with the "not yet available" toast.
				if(bytes == null)return null;
				
				try {
					// Parsed only for logging; a parse failure still returns the raw text, which
					// then fails again in onPostExecute and shows the toast.
					JSONObject jo=new JSONObject(new String(bytes));
					Log.e("json文件", jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return new String(bytes);
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result != null)Log.e("校验权限结果", result);
				LoadingDialog.closeDialog();
				try{
					if(result!=null)
					{
						JSONObject jo=new JSONObject(result);
						
						String msg = "";
						// A result of -1 shows the server's msg; any other value opens
						// IdentifyVerifyActivity. A missing "result" key throws JSONException and
						// falls into the catch toast.
						if(jo.getInt("result")==-1)
						{
							msg = jo.getString("msg");
							Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Intent intent = new Intent(MainActivity.this, IdentifyVerifyActivity.class);
							startActivity(intent);
						}
					}
					else
					{
						Toast.makeText(MainActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
				}
			}}.execute();
					
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver field is inherited from NewsUI and is nulled after unregistering, so it is
		// unregistered at most once.
		if(downloadReceiver != null){
			this.unregisterReceiver(downloadReceiver);
			
			downloadReceiver = null;
		}
		
		db.close();
		
		// Bitmaps of still-held items are recycled so their memory is freed when the screen goes
		// away.
		for(int i = 0; i < imageNewsItems.size(); i++){
			Bitmap bitmap = (Bitmap)imageNewsItems.get(i).get("icon");
			if(bitmap != null)bitmap.recycle();
		}
		
		for(int i = 0; i < newsItems.size(); i++){
			Bitmap bitmap = (Bitmap)newsItems.get(i).get("icon");
			if(bitmap != null)bitmap.recycle();
		}
		
		System.gc();
		
	}
	
	void loadMenuData()
	{
		new AsyncTask<Void, Void, Void>(){
			ProgressDialog wait;
			AlertDialog alert;
			
			List<Map<String, Object>> temp;
			
			@Override
			protected void onPreExecute() {
				
				// Shows the refresh header without a user pull, unless a pull is already in
				// progress, so a user-started refresh is not restarted.
				if(!imageNewsPullToRefreshListView.isPullRefreshing()){
					setLastUpdateTime(imageNewsPullToRefreshListView);
					imageNewsPullToRefreshListView.doPullRefreshing(true, 1000);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The DB query runs off the UI thread. temp is only read later in onPostExecute,
				// on the UI thread.
				temp = db.getMenuList();

				return null;
			 
			}

			@Override
			protected void onPostExecute(Void result) {
				// With no menu rows, loadBody is never called and the spinner started in
				// onPreExecute is stopped here.
				if(temp.size() > 0){
					menuItems.clear();
	
					menuItems.addAll(temp);
					
					menuListView.getAdapter().notifyDataSetChanged();

					AppData application = (AppData)getApplication();
					
					if(menuItems.size() > 0){
						// A "position" extra from the launching Intent overrides the saved
						// selection. Without the extra, the index in AppData is kept.
						Bundle extras = getIntent().getExtras();
						
						if(extras != null){
							application.setSelectedNewsMenuIndex(extras.getInt("position"));
							((MenuAdapter)menuListView.getAdapter()).notifyDataSetChanged();
						}
						
						// For an index above 3 the strip is scrolled to the end. It is posted so
						// getWidth runs after layout has measured the view.
						if(application.getSelectedNewsMenuIndex() > 3){
							menuListView.post(new Runnable() {
								
								@Override
								public void run() {
									menuListView.scrollTo(menuListView.getWidth(), 0);
								}
							});
						}
						
						loadBody(true);
					}
				}else{
					imageNewsPullToRefreshListView.onPullDownRefreshComplete();
				}
			}
			
		}.execute();
	}

	@Override
	public void loadBody(final boolean first) {
		new AsyncTask<Void, Void, Void>(){
			ProgressDialog wait;
			AlertDialog alert;
			
			Map<String, Object> menuMap;
			Integer itemid;
			Integer endNewsid;

			ImageNewsAdapter imageNewsAdapter;
			NewsAdapter newsAdapter;
			
			List<Map<String, Object>> temp;
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread and captures the selected map. A first load sends -1 as
				// the cursor; otherwise it resumes from the NewsId saved by the previous load of
				// this entry.
				menuMap = menuItems.get(appData.getSelectedNewsMenuIndex());
				itemid = (Integer)menuMap.get("id");
				endNewsid = first ? -1 : (Integer)menuMap.get("NewsId");
						
				imageNewsAdapter = ((ImageNewsAdapter)imageNewsListView.getAdapter());
				newsAdapter = ((NewsAdapter)newsListView.getAdapter());
				
				// On a first load the old bitmaps are recycled before the lists are cleared,
				// because the map entries that hold them are dropped with the lists.
				if(first){
					galleryItems.clear();
					((GalleryAdapter)imageNewsGallery.getAdapter()).notifyDataSetChanged();
					
					for(int i = 0; i < imageNewsItems.size(); i++){
						Bitmap bitmap = (Bitmap)imageNewsItems.get(i).get("icon");
						if(bitmap != null)bitmap.recycle();
					}
					
					imageNewsItems.clear();
					
					for(int i = 0; i < newsItems.size(); i++){
						Bitmap bitmap = (Bitmap)newsItems.get(i).get("icon");
						if(bitmap != null)bitmap.recycle();
					}
					
					newsItems.clear();
					
				}
				
				// The entry's id picks the module. The image-news id uses the image tab; every
				// other id uses the plain news tab.
				if(itemid == appData.IMG_NEWS_ID){
					
					tabHost.setCurrentTabByTag(TAG_IMAGE_NEWS_MODULE);
					
					if(first){
						// Hides the load-more row while page one is loading; onPostExecute sets it
						// again from the page size.
						imageNewsAdapter.setShowMoreButton(false);
						imageNewsAdapter.notifyDataSetChanged();
					}
					
				}else{
					tabHost.setCurrentTabByTag(TAG_NEWS_MODULE);
					
					if(first){
						newsAdapter.setShowMoreButton(false);
						newsAdapter.notifyDataSetChanged();
					}
				}
				
			}

			@Override
			protected Void doInBackground(Void... params) {
				
					// The cursor, id and first flag fully define the page. For example, first=true
					// with -1 asks for the newest page of that module.
					temp = db.getNewsList(itemid, endNewsid, first);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(itemid == appData.IMG_NEWS_ID){
					
					ImageNewsAdapter adapter = (ImageNewsAdapter)imageNewsListView.getAdapter();
					// a full page means more items may follow
					adapter.setShowMoreButton(temp.size() == 20);
					if(temp.size() > 0)imageNewsItems.addAll(temp);
					// The cursor becomes the NewsId of the last loaded item. If the list ends with
					// NewsId 512, the next pull-up passes 512. An empty list leaves the cursor
					// unchanged.
					if(imageNewsItems.size() > 0)endNewsid = (Integer)imageNewsItems.get(imageNewsItems.size() - 1).get("NewsId");

					adapter.notifyDataSetChanged();
					
					// The gallery is rebuilt from the whole list after every page, so new items
					// with icons can enter it while it still has fewer than 4.
					updateGalleryItems();
					
					((GalleryAdapter)imageNewsGallery.getAdapter()).notifyDataSetChanged();
					
					// Closes whichever indicator started this load: the pull-down header for
					// refreshes or the pull-up footer for appends.
					if(imageNewsPullToRefreshListView.isPullRefreshing()){
						imageNewsPullToRefreshListView.onPullDownRefreshComplete();
					}else if(imageNewsPullToRefreshListView.isPullLoading()){
						imageNewsPullToRefreshListView.onPullUpRefreshComplete();
					}
					
				}else{
					
					NewsAdapter adapter = (NewsAdapter)newsListView.getAdapter();
					adapter.setShowMoreButton(temp.size() == 20);
					if(temp.size() > 0)newsItems.addAll(temp);
					if(newsItems.size() > 0)endNewsid = (Integer)newsItems.get(newsItems.size() - 1).get("NewsId");

					adapter.notifyDataSetChanged();
					
					if(newsPullToRefreshListView.isPullRefreshing()){
						newsPullToRefreshListView.onPullDownRefreshComplete();
					}else if(newsPullToRefreshListView.isPullLoading()){
						newsPullToRefreshListView.onPullUpRefreshComplete();
					}
				}
				
				// Saving the cursor in the entry's own map lets each menu entry page
				// independently. Switching back later with first=false continues where that entry
				// stopped.
				menuMap.put("NewsId", endNewsid);
			}
			
		}.execute();
		
	}

	void updateGalleryItems(){
		// Rebuilt from scratch each time, so removed or recycled items never linger in the
		// gallery.
		galleryItems.clear();
		
		// the gallery shows at most 4 items that have an icon
		for(int i = 0, j = 0; i < imageNewsItems.size() && j < 4; i++){
			
			Map<String, Object> map = imageNewsItems.get(i);
			
			Bitmap bitmap = (Bitmap)map.get("icon");
			
			if(bitmap != null){
				galleryItems.add(map);
				j++;
			}
		}
	}
	

	/**
	 * 设置最后更新时间
	 * @param listView
	 */
	private void setLastUpdateTime(PullToRefreshListView listView){
		// The label is the current device time as year-month-day hours:minutes:seconds, set just
		// before a refresh starts.
		listView.setLastUpdatedLabel(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}


}
