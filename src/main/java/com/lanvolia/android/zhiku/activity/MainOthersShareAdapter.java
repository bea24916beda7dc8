/*
 * List adapter for the friends-share screen, with two modes set at construction. With
 * isUserFolderFlag, each row is a friend with a cached header photo and a "的分享" title. Otherwise
 * each row is a file or folder with a thumbnail or type icon and a more button. currentPosition
 * records the single row whose option bar is expanded. Tapping more toggles it and redraws the
 * list, and for that row the owning MainOthersShareActivity is asked to fill the option bar.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友的分享
 */
public class MainOthersShareAdapter extends BaseAdapter {

	/**
	 * A null list from the caller becomes an empty list, and otherwise the caller's list is used
	 * directly, so the caller's changes show after notifyDataSetChanged.
	 */
	private List<BaseMyBoxBean> mData4Show = null;
	private LayoutInflater mInflater = null;
	CommonUtils mCommonUtils = new CommonUtils();
	private boolean isUserFolderFlag = true;// 是否是好友文件夹的标示
	/**
	 * -1 means no row is expanded, and any other value is the position whose option bar is shown.
	 */
	private int currentPosition = -1;
	private Context mContext;
	private MainOthersShareActivity mOthersAct;

	public MainOthersShareAdapter(Context context, Activity act, List<BaseMyBoxBean> data, boolean isUserFolderFlag) {
		mContext = context;
		this.isUserFolderFlag = isUserFolderFlag;
		// The cast needs act to be a MainOthersShareActivity, or construction throws
		// ClassCastException.
		mOthersAct = (MainOthersShareActivity) act;
		mInflater = LayoutInflater.from(context);
		if (data == null) {
			mData4Show = new ArrayList<BaseMyBoxBean>();
		} else {
			mData4Show = data;
		}
	}

	public void initCurrentPosition() {
		// Collapses any open option bar on the next redraw. The caller runs it when the rows
		// change so a stale position is not opened.
		currentPosition = -1;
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
		// Each call inflates a fresh row and ignores convertView, so the holder is only filled for
		// this call and not reused.
		View view = mInflater.inflate(R.layout.main_space_list_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.headerImg = (ImageView) view.findViewById(R.id.main_space_item_header_iv);
		viewHolder.spaceNameTv = (TextView) view.findViewById(R.id.main_space_item_name_tv);
		viewHolder.spaceInfoTv = (TextView) view.findViewById(R.id.main_space_item_info_tv);
		viewHolder.moreBtn = (Button) view.findViewById(R.id.main_space_item_more_btn);
		viewHolder.spaceArrowIv = (ImageView) view.findViewById(R.id.main_space_item_arrow_iv);
		view.setTag(viewHolder);

		BaseMyBoxBean bean = mData4Show.get(position);
		if (bean != null) {
			String itemName = bean.getName();
			if (isUserFolderFlag) {
				// Header photos are looked up in ZKDownLoadPhotoTask's shared cache under "1_"
				// plus the remote id. A missing entry or bitmap falls back to default_header.
				PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + bean.getRemoteId());
				if (photo != null) {
					Bitmap bitmap = photo.getPhotoBitmap();
					if (bitmap != null) {
						viewHolder.headerImg.setImageBitmap(bitmap);
					} else {
						viewHolder.headerImg.setImageResource(R.drawable.default_header);
					}
				} else {
					viewHolder.headerImg.setImageResource(R.drawable.default_header);
				}
			} else {
				if (bean.getType().equals("file")) {
					FileBean fileBean = (FileBean) bean;
					itemName = fileBean.getDisplayName();
					// Only file type 1 checks the thumbnail cache. A cache miss, or any other
					// type, gets a generic bitmap chosen by file type and extension.
					if (fileBean.getFileType() == 1) {// 文件类型为1时先从缩略图缓存中查找
						PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("1_" + fileBean.getRemoteId());
						if (photoBean != null) {
							Bitmap bitmap = photoBean.getPhotoBitmap();
							if (bitmap != null) {
								viewHolder.headerImg.setImageBitmap(bitmap);
							} else {
								viewHolder.headerImg.setImageBitmap((DownLoadThumbnailTask.getFileBitmap(fileBean
										.getFileType(), fileBean.getExtType())));
							}
						} else {
							viewHolder.headerImg.setImageBitmap((DownLoadThumbnailTask.getFileBitmap(fileBean
									.getFileType(), fileBean.getExtType())));
						}
					} else {
						viewHolder.headerImg.setImageBitmap((DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),
								fileBean.getExtType())));
					}

					// An empty or null extension replaces whatever image was set above with the
					// null-thumbnail bitmap.
					if (fileBean.getExtType() == null || fileBean.getExtType().equals("")) {
						viewHolder.headerImg.setImageBitmap((DownLoadThumbnailTask.getFileThumbNullBitmap()));
					}
				} else {
					viewHolder.headerImg.setImageResource(R.drawable.ftype_folder);
				}
			}
			viewHolder.spaceInfoTv.setVisibility(View.GONE);
			if (isUserFolderFlag) {
				viewHolder.spaceNameTv.setText(itemName + "的分享");
				viewHolder.spaceArrowIv.setVisibility(View.VISIBLE);
				viewHolder.moreBtn.setVisibility(View.GONE);
			} else {
				viewHolder.spaceNameTv.setText(itemName);
				viewHolder.spaceArrowIv.setVisibility(View.GONE);
				viewHolder.moreBtn.setVisibility(View.VISIBLE);
			}

			viewHolder.itemOptionLL = (LinearLayout) view.findViewById(R.id.main_space_item_info_option_ll);
			viewHolder.itemOptionLL.setTag(bean.getRemoteId());
			viewHolder.moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the open row again collapses it. Tapping another row moves the
					// single expanded slot there, for example going from 2 to 5 closes row 2 and
					// opens row 5.
					if (currentPosition == position) {// 判定为再次点击
						currentPosition = -1;
					} else {
						currentPosition = position;
					}
					notifyDataSetChanged();
				}
			});

			if (position == currentPosition) {
				viewHolder.itemOptionLL.setVisibility(View.VISIBLE);
				// Only the expanded row asks the activity to fill its option bar, passing the bar,
				// whose tag is the bean's remote id, plus the bean and its position.
				mOthersAct.initActionShow2(viewHolder.itemOptionLL, bean, position);
			} else {
				viewHolder.itemOptionLL.setVisibility(View.GONE);
			}
		}
		return view;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
		public TextView spaceInfoTv;
		LinearLayout itemOptionLL;
		public Button moreBtn;
		public ImageView spaceArrowIv;
	}
}
