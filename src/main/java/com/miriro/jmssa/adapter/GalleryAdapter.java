/*
 * Binds gallery entries, each a map with an "icon" Bitmap and a "Title", to cells of the Gallery
 * passed in. Cells are recycled through a ViewWrapper stored in the view's tag. The wrapper sizes
 * each image to the gallery's own dimensions, so one picture fills the visible area.
 */
package com.miriro.jmssa.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miriro.jmssa.MainActivity;
import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter {
	MainActivity ui;
	Gallery imageNewsGallery;
	List<Map<String, Object>> galleryItems;

	public GalleryAdapter(MainActivity ui, List<Map<String, Object>> galleryItems, Gallery imageNewsGallery) {
		super();
		this.ui = ui;
		this.galleryItems = galleryItems;
		this.imageNewsGallery = imageNewsGallery;
	}

	@Override
	public int getCount() {
		return galleryItems.size();
	}

	@Override
	public Object getItem(int position) {
		return galleryItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper viewWrapper;
		if(convertView == null){
			LayoutInflater inflater = ui.getLayoutInflater();
			convertView = inflater.inflate(R.layout.image_news_gallery_item, null);
			viewWrapper = new ViewWrapper(convertView);
			// The tag keeps the wrapper, so a recycled cell skips the findViewById lookups on
			// later binds.
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		Map<String, Object> item = galleryItems.get(position);
		viewWrapper.imageView1.setImageBitmap((Bitmap) item.get("icon"));
		viewWrapper.textView1.setText((String) item.get("Title"));
		
		return convertView;
	}

	class ViewWrapper {
		public ImageView imageView1;
		public TextView textView1;
		
		ViewWrapper(View view){
			imageView1 = (ImageView)view.findViewById(R.id.imageView1);
			textView1 = (TextView)view.findViewById(R.id.textView1);

			// Takes the gallery's width and height at the moment this wrapper is created; a cell
			// keeps that size for as long as it is recycled.
			imageView1.setLayoutParams(
					new RelativeLayout.LayoutParams(
							imageNewsGallery.getWidth(),
							imageNewsGallery.getHeight()
							)
					);
			// Alpha 0xaf is 175 of 255, about 69% opaque black behind the title.
			textView1.setBackgroundColor(Color.argb(0xaf, 0, 0, 0));
		}
	}

}
