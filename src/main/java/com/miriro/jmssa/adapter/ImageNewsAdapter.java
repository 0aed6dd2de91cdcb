/*
 * Feeds the main news list with a Gallery header row, one row per image-news item, and optionally
 * a trailing row with a load-more button. The header and the button row are each built once in the
 * constructor and returned for their fixed positions. Item rows are inflated and recycled through
 * a tag-held ViewWrapper. The load-more button and clicks on gallery items call back into
 * MainActivity. setShowMoreButton only flips the flag, and the list sees the new row count the
 * next time it asks getCount.
 */
package com.miriro.jmssa.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miriro.jmssa.DetailNewsActivity;
import com.miriro.jmssa.MainActivity;
import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class ImageNewsAdapter extends BaseAdapter {
	MainActivity ui;
	List<Map<String, Object>> imageNewsItems;
	View moreButtonRow;
	/**
	 * While false, the button row is left out of the count, so its position is never requested.
	 */
	boolean showMoreButton = false;
	public GalleryRow firstRow;
	List<Map<String, Object>> galleryItems;

	public ImageNewsAdapter(MainActivity ui,
			List<Map<String, Object>> imageNewsItems,
			List<Map<String, Object>> galleryItems) {
		super();
		this.ui = ui;
		this.imageNewsItems = imageNewsItems;
		this.galleryItems = galleryItems;

		moreButtonRow = ui.getLayoutInflater().inflate(R.layout.news_more_button, null);
		Button moreButton = (Button) moreButtonRow.findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageNewsAdapter.this.ui.loadBody(false);
			}
			
		});
		
		// Built after the field assignments because GalleryRow.initView reads galleryItems and ui.
		firstRow = new GalleryRow(ui);
	}

	public boolean isShowMoreButton() {
		return showMoreButton;
	}

	public void setShowMoreButton(boolean showMoreButton) {
		this.showMoreButton = showMoreButton;
	}

	@Override
	public int getCount() {
		// One extra slot holds the gallery header and another the button when it is shown.
		// Example: 3 items with the button gives 5 rows: 0 is the gallery, 1 to 3 are items, and 4
		// is the button.
		return imageNewsItems.size() + (showMoreButton ? 2 : 1);
	}

	@Override
	public Object getItem(int position) {
		return imageNewsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0){
			return firstRow;
		}else if(position == imageNewsItems.size() + 1){
			return moreButtonRow;
		}else if(convertView == moreButtonRow){
			convertView = null;
		}else if(convertView == firstRow){
			convertView = null;
		}
		
		ViewWrapper viewWrapper;
		if(convertView == null){
			LayoutInflater inflater = ui.getLayoutInflater();
			convertView = inflater.inflate(R.layout.image_news_item, null);
			viewWrapper = new ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		// Item rows are shifted by one because position 0 is the gallery, so row 1 shows item 0.
		Map<String, Object> item = imageNewsItems.get(position - 1);
		
		viewWrapper.title.setText((String) item.get("Title"));
		viewWrapper.date.setText((String) item.get("CreateTm"));
		viewWrapper.date.setVisibility(View.VISIBLE);
		
		// A missing "selected" entry counts as not selected. Selected rows get an orange
		// background and the rest light grey, and both branches set it because a recycled row
		// keeps its previous colour.
		boolean selected = false;
		if(item.get("selected") != null){
			selected = (Boolean) item.get("selected");
		}
		if(selected){
			convertView.setBackgroundColor(
					Color.rgb(255, 200, 90)
					);
		}else{
			convertView.setBackgroundColor(
					Color.rgb(230, 230, 230)
					);
		}
		
		Bitmap bitmap = (Bitmap)item.get("icon");
		// Rows without an icon hide the image so the text can take its space. Visibility is set
		// both ways because recycled rows keep whatever the last item left.
		if(bitmap == null){
			viewWrapper.imageView1.setVisibility(View.GONE);
		}else{
			viewWrapper.imageView1.setVisibility(View.VISIBLE);
			viewWrapper.imageView1.setImageBitmap(bitmap);
		}
		
		return convertView;
	}

	class ViewWrapper {
		public ImageView imageView1;
		public TextView title, date;
		
		ViewWrapper(View view){
			imageView1 = (ImageView)view.findViewById(R.id.imageView1);
			title = (TextView)view.findViewById(R.id.title);
			date = (TextView)view.findViewById(R.id.date);
		}
	}

	public class GalleryRow extends LinearLayout {
		public Gallery imageNewsGallery;

		public GalleryRow(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public GalleryRow(Context context) {
			super(context);
			initView(context);
		}

		void initView(Context context) {
			// Screen metrics give the gallery the full display width and the density that turns
			// 150 dp into pixels, for example 300 px at density 2.0.
			DisplayMetrics metrics = new DisplayMetrics();
			ui.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// a fling moves only one item, like a D-pad press
			imageNewsGallery = new Gallery(ui){

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					// A swipe whose end point lies right of its start steps to the previous item,
					// otherwise to the next. Returning true consumes the fling.
					if (e2.getX() > e1.getX()) {
						onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					} else {
						onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}

					return true;
				}
				
			};
			imageNewsGallery.setLayoutParams(
					new LinearLayout.LayoutParams(
							metrics.widthPixels,
							(int) (150 * metrics.density ))
					);
			// The adapter is handed this gallery so it can size each image to it.
			imageNewsGallery.setAdapter(new GalleryAdapter(ui, galleryItems,
					imageNewsGallery));
			imageNewsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// "NewsId" must hold an Integer; it is passed to the detail screen as the
					// "newsid" extra.
					int newsId = (Integer) galleryItems.get(position).get(
							"NewsId");

					Intent i = new Intent(ui, DetailNewsActivity.class);
					i.putExtra("newsid", newsId);
					ui.startActivity(i);
				}

			});
			addView(imageNewsGallery);
		}

	}
}
