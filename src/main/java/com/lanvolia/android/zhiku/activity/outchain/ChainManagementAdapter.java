/*
 * Draws each ChainBean as a row with its title and creation time. It keeps the list object it is
 * given, or an empty list when given null, so changes the activity makes to that list appear after
 * notifyDataSetChanged. Item ids are simply the positions.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ChainBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 外链adapter
 * 
 *
 */
public class ChainManagementAdapter extends BaseAdapter {

	private List<ChainBean> mData4Show = null;
	private LayoutInflater mInflater = null;

	static class ViewHolder {
		TextView itemNameTv;
		TextView itemTimeTv;
	}

	/**
	 * Stores the caller's list object itself, so the activity and this adapter read the same
	 * items.
	 */
	public ChainManagementAdapter(Context context, List<ChainBean> data) {
		mInflater = LayoutInflater.from(context);
		if (data == null) {
			this.mData4Show = new ArrayList<ChainBean>();
		} else {
			mData4Show = data;
		}
	}

	@Override
	public int getCount() {
		return mData4Show.size();
	}

	@Override
	public Object getItem(int position) {
		return mData4Show.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row from act_chain_list_item, whatever convertView holds, and
		// then attaches a new holder to it as its tag.
		convertView = mInflater.inflate(R.layout.act_chain_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.itemNameTv = (TextView) convertView.findViewById(R.id.act_chain_list_item_name);
		holder.itemTimeTv = (TextView) convertView.findViewById(R.id.act_chain_list_item_time);
		convertView.setTag(holder);
		ChainBean item = mData4Show.get(position);
		// For a null entry, the row keeps the text the layout was inflated with.
		if (item != null) {
			// Appending "" turns the title and the time into Strings before they are passed to
			// setText.
			holder.itemNameTv.setText(item.getTitle()+"");
			holder.itemTimeTv.setVisibility(View.VISIBLE);
			holder.itemTimeTv.setText(item.getCreateTime()+"");
		}
		return convertView;
	}
}
