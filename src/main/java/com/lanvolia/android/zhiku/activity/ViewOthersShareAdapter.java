/*
 * Adapter that lists another user's shared files and folders. Folders get the shared folder
 * bitmap. Files get a cached thumbnail when they are images, or else an icon chosen by file type
 * and extension. Two int fields hold the row state: currentPosition is the row whose option panel
 * is open, and selectedPosition is the highlighted row, with -1 meaning none. Each getView redraw
 * applies that state and passes the open panel to the owning activity's optionLLShow so it can
 * fill it.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewOthersShareAdapter extends BaseAdapter {

	/**
	 * This is the caller's own list, kept as is (the constructor only swaps null for a new empty
	 * list), so changes the caller makes appear after notifyDataSetChanged.
	 */
	private List<BaseMyBoxBean> mData4Show = null;
	private LayoutInflater mInflater = null;

	CommonUtils mCommonUtils = new CommonUtils();

	private Context mContext;

	private ViewOthersShareFileActivity mOthersAct;

	private int currentPosition = -1;

	private int selectedPosition = -1;

	public ViewOthersShareAdapter(Context context, Activity act,
			List<BaseMyBoxBean> data) {
		mContext = context;
		// The cast throws ClassCastException unless the activity passed in is a
		// ViewOthersShareFileActivity.
		mOthersAct = (ViewOthersShareFileActivity) act;
		mInflater = LayoutInflater.from(context);

		if (data == null) {
			mData4Show = new ArrayList<BaseMyBoxBean>();
		} else {
			mData4Show = data;
		}
	}

	/**
	 * 收起已展开的选项
	 */
	public void initCurrentPosition() {
		// Does not trigger a redraw; the panel closes on the next getView pass.
		currentPosition = -1;
	}

	/**
	 * 选中
	 * 
	 * @param pos
	 */
	public void setSelectedPos(int pos) {
		// Like initCurrentPosition, this only shows after the list redraws.
		selectedPosition = pos;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a new row is inflated on every call, so the holder tag set
		// below is never reused.
		convertView = mInflater.inflate(R.layout.main_space_list_item, null);
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.headerImg = (ImageView) convertView
				.findViewById(R.id.main_space_item_header_iv);
		viewHolder.itemLL = (RelativeLayout) convertView
				.findViewById(R.id.main_space_list_item_rl);
		viewHolder.spaceNameTv = (TextView) convertView
				.findViewById(R.id.main_space_item_name_tv);
		viewHolder.spaceInfoTv = (TextView) convertView
				.findViewById(R.id.main_space_item_info_tv);
		viewHolder.moreBtn = (Button) convertView
				.findViewById(R.id.main_space_item_more_btn);
		viewHolder.spaceArrowIv = (ImageView) convertView
				.findViewById(R.id.main_space_item_arrow_iv);
		convertView.setTag(viewHolder);

		BaseMyBoxBean bean = mData4Show.get(position);

		if (bean != null) {
			String itemName = bean.getName();

			Bitmap itemIcon;
			// A type of "file" means the bean is treated as a FileBean; any other type is drawn as
			// a folder.
			if (bean.getType().equals("file")) {
				FileBean fileBean = (FileBean) bean;
				itemName = fileBean.getDisplayName();

				// 文件类型 1 为图片
				if (fileBean.getFileType() == 1) {
					// 获取对应缩略图缓存对象
					PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
							.get("1_" + ((FileBean) bean).getRemoteId());
					if (photoBean != null) {
						itemIcon = photoBean.getPhotoBitmap();
						if (itemIcon == null) {
							itemIcon = DownLoadThumbnailTask.getFileBitmap(
									((FileBean) bean).getFileType(),
									((FileBean) bean).getExtType());
						}
					} else {
						itemIcon = DownLoadThumbnailTask.getFileBitmap(
								((FileBean) bean).getFileType(),
								((FileBean) bean).getExtType());
					}
				} else {
					itemIcon = DownLoadThumbnailTask.getFileBitmap(
							((FileBean) bean).getFileType(),
							((FileBean) bean).getExtType());
				}

				// A missing or empty extension replaces whatever icon was chosen above, even a
				// cached thumbnail.
				if (((FileBean) bean).getExtType() == null
						|| ((FileBean) bean).getExtType().equals("")) {
					itemIcon = DownLoadThumbnailTask.getFileThumbNullBitmap();
				}

			} else {
				itemIcon = AppContextData.getInstance()
						.getFolderBitmapInstance();
			}

			viewHolder.headerImg.setImageBitmap(itemIcon);
			viewHolder.spaceNameTv.setText(itemName + "");
			viewHolder.spaceInfoTv.setVisibility(View.GONE);
			viewHolder.spaceArrowIv.setVisibility(View.GONE);
			viewHolder.moreBtn.setVisibility(View.VISIBLE);

			viewHolder.itemOptionLL = (LinearLayout) convertView
					.findViewById(R.id.main_space_item_info_option_ll);

			// Tags the option panel with the item's remote id.
			viewHolder.itemOptionLL.setTag(bean.getRemoteId());
			final ViewHolder vH = viewHolder;

			viewHolder.moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the panel and clears the highlight. With row 2 open, tapping row 2
					// sets -1 and tapping row 5 moves it to 5, so at most one panel is ever open.
					selectedPosition = -1;
					if (currentPosition == position) {
						currentPosition = -1;
					} else {
						currentPosition = position;
					}

					ViewOthersShareAdapter.this.notifyDataSetChanged();
				}
			});

			// Only the open row shows its panel, and the activity fills that panel again on each
			// redraw.
			if (position == currentPosition) {
				vH.itemOptionLL.setVisibility(View.VISIBLE);
				mOthersAct.optionLLShow(vH.itemOptionLL, bean, position);

			} else {
				vH.itemOptionLL.setVisibility(View.GONE);
			}

		}

		// The highlight is applied even when the bean at this position is null.
		if (selectedPosition == position) {
			viewHolder.itemLL.setBackgroundColor(Color.parseColor("#3abcff"));
		} else {
			viewHolder.itemLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
		}

		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
		public TextView spaceInfoTv;
		public ImageView spaceArrowIv;
		public Button moreBtn;

		LinearLayout itemOptionLL;

		RelativeLayout itemLL;
	}
}
