/*
 * Builds the rows of the more menu screen from maps holding a "text" label and an "img" drawable
 * resource id. Inflated rows are recycled through a tag-held ViewWrapper, and a row turns orange
 * when its "selected" entry is true.
 */
package com.miriro.jmssa.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miriro.jmssa.MoreActivity;
import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class MoreAdapter extends BaseAdapter {
	MoreActivity ui;
	List<Map<String, Object>> moreItems;
	
	public MoreAdapter(MoreActivity ui,
			List<Map<String, Object>> moreItems) {
		super();
		this.ui = ui;
		this.moreItems = moreItems;
	}

	@Override
	public int getCount() {
		return moreItems.size();
	}

	@Override
	public Object getItem(int position) {
		return moreItems.get(position);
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
			convertView = inflater.inflate(R.layout.more_item, null);
			viewWrapper = new ViewWrapper(convertView);
			// Storing the wrapper in the tag lets a recycled row skip both findViewById lookups.
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (ViewWrapper) convertView.getTag();
		}
		
		Map<String, Object> item = moreItems.get(position);
		
		viewWrapper.textView1.setText((String) item.get("text"));
		// The "img" entry is an Integer resource id, not a Bitmap, so the icon is loaded from app
		// resources.
		viewWrapper.imageView1.setImageResource((Integer) item.get("img"));
		
		// The background is set on every bind, both ways, because a recycled row keeps the colour
		// of the item it last showed. A missing "selected" entry counts as not selected.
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
		
		return convertView;
	}

	class ViewWrapper {
		public TextView textView1;
		public ImageView imageView1;
		
		ViewWrapper(View view){
			textView1 = (TextView)view.findViewById(R.id.textView1);
			imageView1 = (ImageView)view.findViewById(R.id.imageView1);
		}
	}

}
