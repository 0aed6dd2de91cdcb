/*
 * Adapts a list of content maps for a news detail screen into list rows. Position 0 always shows
 * the single Head view, filled from that map's "Title" and "CreateTm". Later positions choose a
 * row class by the map's "Type" string: "text", "image" or "table". Each row class is a
 * LinearLayout that inflates its own layout in initView. getView reuses a convertView only when it
 * is already an instance of the class it needs, so rows of one kind are never rebound as another.
 */
package com.miriro.jmssa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miriro.jmssa.DetailNewsActivity;
import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class DetailNewsAdapter extends BaseAdapter {
	DetailNewsActivity ui;
	List<Map<String, Object>> detailNewsContent;
	/**
	 * One header view is built in the constructor and returned on every position-0 request, so its
	 * two text views are overwritten on each call.
	 */
	Head head;
	
	public DetailNewsAdapter(DetailNewsActivity ui, List<Map<String, Object>> detailNewsContent) {
		this.ui = ui;
		this.detailNewsContent = detailNewsContent;
		head = new Head(ui);
	}

	@Override
	public int getCount() {
		return detailNewsContent.size();
	}

	@Override
	public Object getItem(int position) {
		return detailNewsContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		
		Map<String, Object> map = detailNewsContent.get(position);
		String type = (String)map.get("Type");

		// Position 0 is treated as the header whatever its "Type" entry says, so the first map's
		// body content is never drawn as a row.
		if(position == 0){
			head.title.setText((String)map.get("Title"));
			// The date is shown after a fixed label and an ideographic space.
			head.date.setText("日期　" + map.get("CreateTm"));
			
			v = head;
		}else if(type.equals("text")){
			String value = (String)map.get("Value");
			
			TextRow row;
			// The instanceof test also rejects a recycled Head or a row of another kind, which
			// then falls through to a freshly built TextRow.
			if(convertView instanceof TextRow){
				row = (TextRow)convertView;
			}else{
				row = new TextRow(ui);
			}
			// The two leading ideographic spaces indent the paragraph's first line.
			row.textView1.setText("　　" + value);
			
			v = row;
		}else if(type.equals("image")){
			// The "bmp" entry must already hold a decoded Bitmap; this adapter loads nothing
			// itself.
			Bitmap bitmap = (Bitmap)map.get("bmp");
			
			ImageRow row;
			if(convertView instanceof ImageRow){
				row = (ImageRow)convertView;
			}else{
				row = new ImageRow(ui);
			}
			row.imageView1.setImageBitmap(bitmap);

			v = row;
		}else if(type.equals("table")){
			// Table content from the map is not used; the row only shows the fixed red notice that
			// its initView sets.
			TableRow row;
			if(convertView instanceof TableRow){
				row = (TableRow)convertView;
			}else{
				row = new TableRow(ui);
			}
			
			v = row;
		}

		return v;
	}

	class Head extends LinearLayout{
		public TextView title, date;

		public Head(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public Head(Context context) {
			super(context);
			initView(context);
		}

		void initView(Context context) {
			// AbsListView.LayoutParams are used because these views are returned directly from
			// getView as children of the list.
			setLayoutParams(
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT,
							AbsListView.LayoutParams.WRAP_CONTENT
							)
					);
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflating with a null root drops the layout file's root layout params; the inflated
			// view is then wrapped by addView.
			View view = inflater.inflate(R.layout.detail_news_head_item, null);
			title = (TextView) view.findViewById(R.id.title);
			date = (TextView) view.findViewById(R.id.date);
			addView(view);
		}

	}
	
	class TextRow extends LinearLayout{
		public TextView textView1;

		public TextRow(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public TextRow(Context context) {
			super(context);
			initView(context);
		}

		void initView(Context context) {
			setLayoutParams(
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT,
							AbsListView.LayoutParams.WRAP_CONTENT
							)
					);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.detail_news_body_text_item, null);
			textView1 = (TextView) view.findViewById(R.id.textView1);
			addView(view);
		}

	}
	
	class ImageRow extends LinearLayout {
		public ImageView imageView1;

		public ImageRow(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public ImageRow(Context context) {
			super(context);
			initView(context);
		}

		void initView(Context context) {
			setLayoutParams(
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT,
							AbsListView.LayoutParams.WRAP_CONTENT
							)
					);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.detail_news_body_image_item, null);
			imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			addView(view);
		}

	}
	
	class TableRow extends LinearLayout{
		public TextView textView1;

		public TableRow(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public TableRow(Context context) {
			super(context);
			initView(context);
		}

		void initView(Context context) {
			setLayoutParams(
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT,
							AbsListView.LayoutParams.WRAP_CONTENT
							)
					);
			LayoutInflater inflater = LayoutInflater.from(context);
			// Reuses the text row layout, so the table placeholder looks like a body paragraph
			// apart from its colour.
			View view = inflater.inflate(R.layout.detail_news_body_text_item, null);
			textView1 = (TextView) view.findViewById(R.id.textView1);
			// Text and colour are set once at construction, and getView never changes them, so
			// every table row shows the same notice.
			textView1.setText("<这里有一个列表无法显示！>");
			textView1.setTextColor(Color.RED);
			addView(view);
		}

	}

}
