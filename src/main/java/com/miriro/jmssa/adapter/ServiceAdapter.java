/*
 * Drives a two-level expandable service menu. Each group is a map with a "Name" and an optional
 * "Children" list of child maps, and each child has its own "Name" and an optional "selected"
 * flag. Group and child rows are inflated from separate layouts, get a fixed height of 70 dp, and
 * are recycled through tag-held wrappers. getChild and getChildrenCount both reach the children
 * list through getGroup.
 */
package com.miriro.jmssa.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.miriro.jmssa.R;

import java.util.List;
import java.util.Map;

public class ServiceAdapter extends BaseExpandableListAdapter {
	Activity ui;
	List<Map<String, Object>> serviceList;

	public ServiceAdapter(Activity ui, List<Map<String, Object>> serviceList) {
		this.ui = ui;
		this.serviceList = serviceList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// These casts are unchecked, so the group map must hold a List of maps under "Children".
		Map<String, Object> group = (Map<String, Object>) getGroup(groupPosition);
		List<Map<String, Object>> children = (List<Map<String, Object>>) group.get("Children");
		return children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is just the child's position, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Lv2ViewWrapper viewWrapper;
		if(convertView == null){
			LayoutInflater inflater = ui.getLayoutInflater();
			convertView = inflater.inflate(R.layout.service_lv2_item, null);

			// The 70 dp row height is converted to pixels, for example 105 px at density 1.5. The
			// params are set only when a row is first inflated, and recycled rows keep them.
			DisplayMetrics metrics = new DisplayMetrics();
			ui.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) (70 * metrics.density)));
			
			viewWrapper = new Lv2ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (Lv2ViewWrapper) convertView.getTag();
		}
		Map<String, Object> lv2Item = (Map<String, Object>) getChild(groupPosition, childPosition);

		// 设置背景
		boolean selected = false;
		// A missing entry counts as not selected. Child rows use a slightly lighter grey than the
		// other lists when unselected.
		if(lv2Item.get("selected") != null){
			selected = (Boolean) lv2Item.get("selected");
		}

		if(selected){
			convertView.setBackgroundColor(
					Color.rgb(255, 200, 90)
					);
		}else{
			convertView.setBackgroundColor(
					Color.rgb(238, 238, 238)
					);
		}
		
		viewWrapper.lv2text.setText((String) lv2Item.get("Name"));
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Map<String, Object> group = (Map<String, Object>) getGroup(groupPosition);
		List<Map<String, Object>> children = (List<Map<String, Object>>) group.get("Children");
		// A group without a "Children" entry reports zero rows, so expanding it shows nothing.
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return serviceList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return serviceList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the group's position, so it shifts when serviceList is reordered.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Lv1ViewWrapper viewWrapper;
		if(convertView == null){
			LayoutInflater inflater = ui.getLayoutInflater();
			convertView = inflater.inflate(R.layout.service_lv1_item, null);

			DisplayMetrics metrics = new DisplayMetrics();
			ui.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) (70 * metrics.density)));

			viewWrapper = new Lv1ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		}else{
			viewWrapper = (Lv1ViewWrapper) convertView.getTag();
		}

		Map<String, Object> lv1Item = (Map<String, Object>) getGroup(groupPosition);
		viewWrapper.lv1text.setText((String) lv1Item.get("Name"));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which move whenever serviceList changes, so they are reported as not
		// stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so the list delivers clicks on all second-level rows.
		return true;
	}
	
	// 1级菜单持有者
	class Lv1ViewWrapper {
		public TextView lv1text;
		
		public Lv1ViewWrapper(View view){
			lv1text =  (TextView) view.findViewById(R.id.lv1text);
		}
	}

	// 2级菜单持有者
	class Lv2ViewWrapper {
		public TextView lv2text;
		
		public Lv2ViewWrapper(View view){
			lv2text =  (TextView) view.findViewById(R.id.lv2text);
		}
	}

}
