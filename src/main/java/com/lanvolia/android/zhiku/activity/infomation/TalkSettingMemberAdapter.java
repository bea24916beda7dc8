/*
 * Adapter for the member grid in group settings. Each ContactsBean becomes a cell with an avatar
 * and a name, and the avatars are taken from the shared photo cache in ZKDownLoadPhotoTask. A
 * contact whose remote id is 0 is drawn as the add-member icon with no name.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员头像网格。remoteId为0的是添加成员的占位项，点击由调用者的OnItemClickListener处理
 */
public class TalkSettingMemberAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<ContactsBean> mData;

	public TalkSettingMemberAdapter(Context context, List<ContactsBean> data) {
		mInflater = LayoutInflater.from(context);
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		if (data != null) {
			mData = data;
		} else {
			mData = new ArrayList<ContactsBean>();
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per new cell and read from the tag when a cell is
		// recycled.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_talksetting_member_item, null);
			holder.headerImg = (ImageView) convertView.findViewById(R.id.act_talksetting_grid_item_iv);
			holder.itemNameTv = (TextView) convertView.findViewById(R.id.act_talksetting_grid_item_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactsBean contact = mData.get(position);
		if (contact != null) {
			if (contact.getRemoteId() == 0) {
				holder.headerImg.setImageResource(R.drawable.talk_setting_add);
				// The name is cleared because a recycled cell may still show a previous member's
				// name.
				holder.itemNameTv.setText("");
			} else {
				// The cache key is "1_" plus the remote id. A missing entry or bitmap shows the
				// default header.
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + contact.getRemoteId());
				Bitmap bitmap = photoBean == null ? null : photoBean.getPhotoBitmap();
				if (bitmap != null) {
					holder.headerImg.setImageBitmap(bitmap);
				} else {
					holder.headerImg.setImageResource(R.drawable.default_header);
				}
				holder.itemNameTv.setText("" + contact.getName());
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg; // 头像
		public TextView itemNameTv;// 名称
	}
}
