/*
 * Adapts the plain news list of a NewsUI screen. Each news map becomes one row showing its "Title"
 * and "CreateTm", and an optional load-more row can follow the items. The button row is inflated
 * once and returned for the position just past the last item. Item rows are recycled through a
 * ViewWrapper kept in the view tag. Pressing the button asks the NewsUI to load the next part of
 * the body.
 */
package com.miriro.jmssa.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miriro.jmssa.NewsUI;
import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class NewsAdapter extends BaseAdapter {
	NewsUI ui;
	List<Map<String, Object>> newsItems;
	View moreButtonRow;
	/**
	 * Read only by getCount, so toggling it changes the row count the next time the list asks for
	 * it.
	 */
	boolean showMoreButton = false;
	
	public NewsAdapter(NewsUI ui,
			List<Map<String, Object>> newsItems) {
		super();
		this.ui = ui;
		this.newsItems = newsItems;
		
		moreButtonRow = ui.getLayoutInflater().inflate(R.layout.news_more_button, null);
		Button moreButton = (Button) moreButtonRow.findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NewsAdapter.this.ui.loadBody(false);
			}
			
		});
	}

	public boolean isShowMoreButton() {
		return showMoreButton;
	}

	public void setShowMoreButton(boolean showMoreButton) {
		this.showMoreButton = showMoreButton;
	}

	@Override
	public int getCount() {
		// Example: 10 items with the button shown gives 11 rows, with the button at position 10.
		return showMoreButton ? newsItems.size() + 1 : newsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return newsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position newsItems.size() is only inside the count while the button is shown.
		if(position == newsItems.size()){
			return moreButtonRow;
		}else if(convertView == moreButtonRow){
			convertView = null;
		}

		ViewWrapper viewWrapper;
		if(convertView == null){
			LayoutInflater inflater = ui.getLayoutInflater();
			convertView = inflater.inflate(R.layout.news_item, null);
			viewWrapper = new ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		Map<String, Object> item = newsItems.get(position);
		
		viewWrapper.title.setText((String)item.get("Title"));
		viewWrapper.date.setText((String) item.get("CreateTm"));
		
		// A missing "selected" entry counts as false; the colour is set both ways since rows are
		// reused across items.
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
		public ImageView imageView1;
		public TextView title, date;
		
		ViewWrapper(View view){
			title = (TextView)view.findViewById(R.id.title);
			date = (TextView)view.findViewById(R.id.date);
		}
	}


}
