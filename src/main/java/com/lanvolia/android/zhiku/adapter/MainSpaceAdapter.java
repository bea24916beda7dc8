/*
 * Binds a list of CircleBean entries to rows of main_space_list_item, reusing inflated rows
 * through a ViewHolder stored as the row's tag. A flag fixed at construction picks the row style.
 * In search mode non-members get an apply button and no arrow; on the main page the button is
 * hidden and the arrow shown. Header images come from the shared ZKDownLoadPhotoTask.mPhotoHm map,
 * keyed by "2_" plus the circle's remote id, with a default icon when no bitmap is there. The
 * apply button opens ApplyJoinSpaceActivity carrying the circle id.
 */
package com.lanvolia.android.zhiku.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.ApplyJoinSpaceActivity;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.List;

/**
 * 主页面，我的空间列表adapter
 */
public class MainSpaceAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext;
	/**
	 * Held by reference to the caller's list, so changes the caller makes show up after
	 * notifyDataSetChanged.
	 */
	private List<CircleBean> mData;
	/**
	 * Set once in the constructor; getView reads it to choose between search rows and main-page
	 * rows.
	 */
	private boolean isSearchFlag = false;

	public MainSpaceAdapter(Context context, List<CircleBean> data,
			boolean isSearch) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		isSearchFlag = isSearch;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index itself, not the CircleBean, so callers must read the bean
		// from their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CircleBean circle = mData.get(position);
		if (circle == null) {
			return null;
		}

		ViewHolder holder = null;

		// Inflates and looks up the child views only when there is no recycled row; a recycled row
		// reuses the holder from its tag and skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater
					.inflate(R.layout.main_space_list_item, null);
			holder.headerImg = (ImageView) convertView
					.findViewById(R.id.main_space_item_header_iv);
			holder.spaceNameTv = (TextView) convertView
					.findViewById(R.id.main_space_item_name_tv);
			holder.spaceInfoTv = (TextView) convertView
					.findViewById(R.id.main_space_item_info_tv);
			holder.applyBtn = (Button) convertView
					.findViewById(R.id.main_space_item_apply_btn);
			holder.spaceArrowIv = (ImageView) convertView
					.findViewById(R.id.main_space_item_arrow_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 搜索和主页面做区别
		if (isSearchFlag) {
			// Both visibilities are set in every branch because a recycled row may still hold the
			// state of another circle.
			if (circle.isMember()) {
				holder.applyBtn.setVisibility(View.GONE);
			} else {
				holder.applyBtn.setVisibility(View.VISIBLE);
			}
			holder.spaceArrowIv.setVisibility(View.GONE);
		} else {//主页面，隐藏申请按钮
			holder.applyBtn.setVisibility(View.GONE);
			holder.spaceArrowIv.setVisibility(View.VISIBLE);
		}

		//头像显示
		if (isSearchFlag) {
			// The key is "2_" plus the remote id, so a circle with remote id 15 is looked up as
			// "2_15".
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("2_"
					+ circle.getRemoteId());
			if (photoBean != null) {
				Bitmap bitmap = photoBean.getPhotoBitmap();
				if (bitmap != null) {
					holder.headerImg.setImageBitmap(bitmap);
					holder.headerImg.setBackgroundResource(R.drawable.alpha_bg);
				} else {
					// The default icon is also set when the entry has no bitmap yet, so a recycled
					// row does not keep the previous circle's picture.
					holder.headerImg.setImageResource(R.drawable.default_space_icon);
				}

			} else {
				holder.headerImg.setImageResource(R.drawable.default_space_icon);
			}
		} else {//主页面
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("2_"
					+ circle.getRemoteId());
			if (photoBean != null) {
				Bitmap bitmap = photoBean.getPhotoBitmap();
				if (bitmap != null) {
					holder.headerImg.setImageBitmap(bitmap);
					holder.headerImg.setBackgroundResource(R.drawable.alpha_bg);
				} else {
					if (circle.getType() == 0) {
						holder.headerImg.setImageResource(R.drawable.default_space_icon);
					} else {
						holder.headerImg.setImageResource(R.drawable.default_space_icon);
					}
				}
			} else {
				if (circle.getType() == 0) {
					holder.headerImg.setImageResource(R.drawable.default_space_icon);
				} else {
					holder.headerImg.setImageResource(R.drawable.default_space_icon);
				}
			}
		}

		// 简介
		if (circle.getNote() != null) {
			// A null note hides the info line rather than leaving it empty, so the row loses that
			// line's height.
			holder.spaceInfoTv.setText(circle.getNote() + "");
			holder.spaceInfoTv.setVisibility(View.VISIBLE);
		} else {
			holder.spaceInfoTv.setVisibility(View.GONE);
		}

		// 空间名称
		holder.spaceNameTv.setText(circle.getName() + "");

		// 申请按钮
		holder.applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ApplyJoinSpaceActivity.class);
				// The target activity reads the circle's remote id under the extra key
				// "mCircleIdBundle".
				intent.putExtra("mCircleIdBundle", circle.getRemoteId());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
		public TextView spaceInfoTv;
		public Button applyBtn;
		public ImageView spaceArrowIv;
	}

}
