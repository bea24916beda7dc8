/*
 * Draws each BaseMyBoxBean of the activity's list as a row with icon, name, time, size and shared
 * marker. Image files use a thumbnail from DownLoadThumbnailTask's static map when one is there,
 * other files a type icon from that class, and folders the sync or plain folder bitmap from
 * AppContextData. The list handed to the constructor is kept by reference, so the activity's
 * changes appear after notifyDataSetChanged or when a new adapter is set.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/********** MyBox适配器 **********/
public class ResaveSpaceDataAdapter extends BaseAdapter {
	/**
	 * Same object as the activity's mData4Show, not a copy.
	 */
	private List<BaseMyBoxBean> mData4Show = null; // ListView需要显示的数据
	private LayoutInflater mInflater = null;
	private Context mContext;
	private ResaveSpaceDataActivity mMineAct;
	CommonUtils mCommonUtils = new CommonUtils();
	private boolean isMineFlag = true; // 是否是Mine

	static class ViewHolder {
		ImageView itemIconIv;
		ImageView itemSharedIv;
		TextView itemNameTv;
		TextView itemTimeTv;
		TextView itemSizeTv;
		ImageButton itemMoreIb;
		LinearLayout itemLL;
	}

	public ResaveSpaceDataAdapter(Context context, Activity act,
			List<BaseMyBoxBean> data) {
		mContext = context;
		// Any other Activity type throws ClassCastException here.
		mMineAct = (ResaveSpaceDataActivity) act;
		mInflater = LayoutInflater.from(context);

		// A null list becomes an empty one, so getCount returns 0.
		if (data == null) {
			mData4Show = new ArrayList<BaseMyBoxBean>();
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
		ViewHolder holder = null;
		// A new row is inflated on every call and convertView is ignored, so the holder is only
		// attached as a tag.
		View view = mInflater.inflate(R.layout.act_box_list_item, null);
		holder = new ViewHolder();
		holder.itemIconIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_icon);
		holder.itemSharedIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_share_icon);
		holder.itemNameTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_name);
		holder.itemSizeTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_size_tv);
		holder.itemMoreIb = (ImageButton) view
				.findViewById(R.id.act_mybox_list_item_more);
		holder.itemTimeTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_time);
		holder.itemLL = (LinearLayout) view
				.findViewById(R.id.act_mybox_list_item_ll); // 整个item
		view.setTag(holder);

		// A null entry leaves the row as inflated, with layout defaults.
		BaseMyBoxBean bean = (BaseMyBoxBean) mData4Show.get(position);
		if (bean != null) {
			holder.itemLL.setTag(bean);
			// 设置内容
			String itemName = "";
			Bitmap itemIcon = null;
			String itemTime = "";
			String itemNum = "";
			boolean isShare = false;
			if (bean.getType().equals("file")) {
				FileBean fileBean = (FileBean) bean;
				itemName = fileBean.getDisplayName();
				itemTime = fileBean.getUpdateTime();
				itemNum = fileBean.getDisPlaySize();
				isShare = fileBean.isShared();
				// 文件为图片
				if (fileBean.getFileType() == 1) {
					// Looked up by "1_" plus the remote id; with no entry, or an entry without a
					// bitmap yet, the type icon is used.
					PhotoBean photoBean = ((DownLoadThumbnailTask.mFileBitmap
							.get("1_" + fileBean.getRemoteId())));
					// 如果缩略图为空，则按文件类型取图标显示
					if (photoBean != null) {
						itemIcon = photoBean.getPhotoBitmap();
						if (itemIcon == null) {
							itemIcon = DownLoadThumbnailTask.getFileBitmap(
									fileBean.getFileType(),
									fileBean.getExtType());
						}
					} else {
						itemIcon = DownLoadThumbnailTask.getFileBitmap(
								fileBean.getFileType(), fileBean.getExtType());
					}

				} else {
					itemIcon = DownLoadThumbnailTask.getFileBitmap(
							fileBean.getFileType(), fileBean.getExtType());
				}
			} else if (bean.getType().equals("folder")) {
				FolderBean folderBean = (FolderBean) bean;
				itemName = folderBean.getName();
				itemTime = folderBean.getUpdateTime();
				// Checked for null first, so a folder without this flag gets the plain icon.
				if (folderBean.isSyncFolder() != null
						&& "1".equals(folderBean.isSyncFolder())) {
					itemIcon = AppContextData.getInstance()
							.getSyncFolderBitmapInstance();
				} else {
					itemIcon = AppContextData.getInstance()
							.getFolderBitmapInstance();
				}
				isShare = folderBean.isShared();

			}

			// The more button is always hidden in this list.
			holder.itemMoreIb.setVisibility(View.GONE);
			holder.itemIconIv.setImageBitmap(itemIcon);
			// The "" + prefix turns a null name into the text "null".
			holder.itemNameTv.setText("" + itemName);
			// 没有时间则隐藏时间和大小
			if (itemTime == null || itemTime.equals("")) {
				// No update time hides both time and size, so the size is not shown either.
				holder.itemTimeTv.setVisibility(View.GONE);
				holder.itemSizeTv.setVisibility(View.GONE);
			} else {
				holder.itemTimeTv.setText("" + itemTime);
				holder.itemSizeTv.setText("" + itemNum);
			}
			if (isShare) {
				holder.itemSharedIv.setVisibility(View.VISIBLE);
			} else {
				holder.itemSharedIv.setVisibility(View.GONE);
			}

		}
		return view;
	}

}
