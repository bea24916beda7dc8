/*
 * Supplies an ExpandableListView with string group titles and child rows that are already-built
 * Views, and handles group clicks itself. Each group's expanded state is kept in mGroupStatus and
 * flipped on every click, and the list is expanded or collapsed to match. FormCommonListView
 * writes to the same record when its pinned header is tapped. bindGroupView fills both normal
 * group rows and the pinned header with the title and an expanded or collapsed icon.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

import java.util.List;

/**
 * 表单分组列表适配器：组为分组标题，子项为预先生成的View
 */
public class FormCommonListAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnGroupClickListener {

	private List<String> mGroups;
	private List<List<View>> mChilds;
	private LayoutInflater mInflater;
	// 各组的展开状态：1展开，0收起
	private SparseIntArray mGroupStatus = new SparseIntArray();

	/**
	 * The adapter registers itself as the list's group click listener, so creating it changes how
	 * that list handles group clicks.
	 */
	public FormCommonListAdapter(Context context, FormCommonListView listView,
			List<String> groups, List<List<View>> childs) {
		mGroups = groups;
		mChilds = childs;
		mInflater = LayoutInflater.from(context);
		listView.setOnGroupClickListener(this);
	}

	public void setGroupClickStatus(int group, int status) {
		mGroupStatus.put(group, status);
	}

	// 点击组标题：按记录的状态展开或收起
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// A group that was never clicked reads as 0, so the first click expands it. Returning true
		// consumes the click, so the list's own toggle does not run as well.
		if (mGroupStatus.get(groupPosition, 0) == 0) {
			setGroupClickStatus(groupPosition, 1);
			parent.expandGroup(groupPosition);
		} else {
			setGroupClickStatus(groupPosition, 0);
			parent.collapseGroup(groupPosition);
		}
		return true;
	}

	// 填充顶部固定的组标题，只有展开的组才显示
	public void configureHeader(View header, int groupPosition) {
		// Always drawn with the expanded icon, because the header is shown only for an expanded
		// group.
		bindGroupView(header, groupPosition, true);
	}

	private void bindGroupView(View view, int groupPosition, boolean isExpanded) {
		((TextView) view.findViewById(R.id.groupto)).setText(mGroups.get(groupPosition));
		((ImageView) view.findViewById(R.id.groupIcon)).setImageResource(isExpanded
				? R.drawable.form_common_group_expand : R.drawable.form_common_group_normal);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// mChilds needs one list for each group, and that list's size is the child count.
		return mChilds.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChilds.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so they are not stable across data changes, which hasStableIds
		// reports.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Group rows are recycled; only the title and the icon change for each position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.form_common_group, parent, false);
		}
		bindGroupView(convertView, groupPosition, isExpanded);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Children are never recycled. convertView is ignored and the stored View for this
		// position is returned every time.
		View view = mChilds.get(groupPosition).get(childPosition);
		// 子项View是预先生成的，重新创建列表后它可能还挂在原来的列表上
		if (view.getParent() instanceof ViewGroup && view.getParent() != parent) {
			((ViewGroup) view.getParent()).removeViewInLayout(view);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
