/*
 * Shows the content of one news item as list rows. onCreate reads the "newsid" extra and binds a
 * DetailNewsAdapter to the shared list. It then calls loadBody, which reads the rows from DBHelper
 * on a background thread behind a progress dialog that cannot be dismissed by tapping outside it.
 * The rows are appended and the adapter is refreshed on the UI thread. finish frees the bitmaps of
 * image rows before the screen closes.
 */
package com.miriro.jmssa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.miriro.jmssa.adapter.DetailNewsAdapter;
import com.miriro.jmssa.data.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailNewsActivity extends BaseActivty implements View.OnClickListener {
	int newsid;

	DBHelper db;
	ListView newsContentListView;
	List<Map<String, Object>> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_news);

		db = new DBHelper(this);

		// -1 marks a missing extra; loadBody then skips the database and leaves the list empty.
		newsid = getIntent().getIntExtra("newsid", -1);

		newsContentListView = (ListView) findViewById(R.id.newsContentListView);
		// The adapter reads this same list, so it is changed only on the UI thread and followed by
		// notifyDataSetChanged.
		list = new ArrayList<Map<String, Object>>();
		DetailNewsAdapter adapter = new DetailNewsAdapter(this, list);
		newsContentListView.setAdapter(adapter);

		loadBody();
	}

	public void loadBody() {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog wait;
			DetailNewsAdapter adapter;
			List<Map<String, Object>> temp;

			@Override
			protected void onPreExecute() {
				wait = new ProgressDialog(DetailNewsActivity.this);
				wait.setTitle("网络连接");
				wait.setMessage("正在读取数据...");
				wait.setCancelable(false);
				wait.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						cancel(true);
					}
				});
				wait.show();

				// Clearing first keeps a repeated loadBody from stacking duplicate rows; the
				// notify redraws the emptied list at once.
				list.clear();

				adapter = (DetailNewsAdapter) newsContentListView.getAdapter();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (newsid != -1) {
					// Runs off the UI thread, so the rows go into temp and are merged only in
					// onPostExecute.
					temp = db.getDetailNews(newsid);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null or empty result leaves the list empty, but the adapter is still refreshed
				// and the dialog dismissed.
				if (temp != null && temp.size() > 0) {
					list.addAll(temp);
				}
				adapter.notifyDataSetChanged();
				wait.dismiss();
			}
		}.execute();

	}

	@Override
	public void finish() {
		// Recycles the bitmap of every row whose Type is "image" so its memory is released; rows
		// without a Type are skipped.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> temp = list.get(i);
			String type = (String) temp.get("Type");
			if (type != null) {
				if (type.equals("image")) {
					Bitmap bmp = (Bitmap) temp.get("bmp");
					bmp.recycle();
				}
			}
		}
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through finish so the bitmap recycling also runs on that path.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			finish();
			break;
		}
	}

}
