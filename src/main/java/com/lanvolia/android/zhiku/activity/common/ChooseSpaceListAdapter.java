/*
 * Supplies rows for a list that shows either circles or disk entries, chosen once by isCircle in
 * the constructor. The count, the items and the row binding all read the chosen list. Circle rows
 * use a loaded avatar from ZKDownLoadPhotoTask's shared photo map, or else a default icon. Box
 * rows get a sync-folder or plain-folder bitmap from AppContextData.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.List;

public class ChooseSpaceListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<CircleBean> mCircleData;
	private List<BaseMyBoxBean> mBoxData;
	/**
	 * Decides which of the two lists every method reads; the other list may be unused.
	 */
	private boolean isCircleFlag = false;

	public ChooseSpaceListAdapter(Context context, List<CircleBean> circleData,
								  List<BaseMyBoxBean> boxData, boolean isCircle) {
		mInflater = LayoutInflater.from(context);
		this.isCircleFlag = isCircle;
		this.mCircleData = circleData;
		this.mBoxData = boxData;
	}

	@Override
	public int getCount() {
		if (isCircleFlag)
			return mCircleData.size();
		else
			return mBoxData.size();
	}

	@Override
	public Object getItem(int position) {
		if (isCircleFlag)
			return mCircleData.get(position);
		else
			return mBoxData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflated rows are reused, and their ImageView and TextView are cached in a ViewHolder
		// stored as the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_choosespace_list_item,
					null);
			holder.headerImg = (ImageView) convertView
					.findViewById(R.id.choosespace_item_header_iv);
			holder.spaceNameTv = (TextView) convertView
					.findViewById(R.id.choosespace_item_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (isCircleFlag) {// 我的空间
			CircleBean circle = mCircleData.get(position);
			// A null entry leaves a reused row showing whatever it was last bound to.
			if (circle != null) {
				// Looks up the avatar by the key "2_" followed by the circle's remote id.
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm
						.get("2_" + circle.getRemoteId());
				if (photoBean != null) {
					Bitmap bitmap = photoBean.getPhotoBitmap();
					if (bitmap != null) {
						holder.headerImg.setImageBitmap(bitmap);
						holder.headerImg
								.setBackgroundResource(R.drawable.alpha_bg);
					} else {

						// Both branches set the same default icon, so the circle type does not
						// change the fallback image.
						if (circle.getType() == 0) {
							holder.headerImg
									.setImageResource(R.drawable.default_space_icon);
						} else {
							// 单个空间头像更改为系统默认头像
							holder.headerImg
									.setImageResource(R.drawable.default_space_icon);
						}
					}
				} else {
					if (circle.getType() == 0) {
						holder.headerImg
								.setImageResource(R.drawable.default_space_icon);
					} else {
						// 单个空间头像更改为系统默认头像
						holder.headerImg
								.setImageResource(R.drawable.default_space_icon);
					}
				}
				// String.valueOf turns a null name into the text "null" instead of throwing.
				holder.spaceNameTv.setText(new StringBuilder(String.valueOf(circle.getName()))
						.toString());
			}

		} else {
			BaseMyBoxBean box = mBoxData.get(position);
			if (box != null) {
				// 同步文件夹使用同步文件夹图标
				Bitmap itemIcon = null;
				// Only folders flagged "1" get the sync icon; every other entry, files included,
				// gets the plain folder bitmap.
				if ("folder".equals(box.getType())
						&& box.isSyncFolder() != null && "1".equals(box.isSyncFolder())) {
					itemIcon = AppContextData.getInstance()
							.getSyncFolderBitmapInstance();
				} else {
					itemIcon = AppContextData.getInstance()
							.getFolderBitmapInstance();
				}
				holder.headerImg.setImageBitmap(itemIcon);
				holder.spaceNameTv.setText(new StringBuilder(String.valueOf(box.getName()))
						.toString());
			}
		}
		return convertView;
	}

	static class ViewHolder {
		/** 同盟列表的头像 */
		public ImageView headerImg;
		/** 同盟列表的空间名称 */
		public TextView spaceNameTv;
	}
}
