/*
 * Adapter for search results that mix file and folder beans, drawn with the same row layout as the
 * cloud file list. Each row gets its icon, name, time, size and share mark from the bean's type.
 * The "more" button sets which single row has its action bar open, recorded as a position in
 * currentPosition, and redraws the list. Only that row is handed to
 * SearchFilesActivity.initActionShow2 to fill its buttons. Because the open row is tracked by
 * position, callers reset it with initCurrentPosition when the data change.
 */
package com.lanvolia.android.zhiku.activity.search;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果列表，行与我的云盘相同。同一时间最多展开一行的操作栏，currentPosition记录展开的行
 */
public class SearchFilesAdapter extends BaseAdapter {

	/**
	 * Builds the action buttons for the open row.
	 */
	private SearchFilesActivity mSearchAct;
	private List<BaseMyBoxBean> mData4Show = null;
	private LayoutInflater mInflater = null;

	/**
	 * -1表示没有展开的行
	 */
	private int currentPosition = -1;

	public SearchFilesAdapter(Context context, SearchFilesActivity act,
			List<BaseMyBoxBean> data) {
		mSearchAct = act;
		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount and getItem never see null.
		if (data == null) {
			mData4Show = new ArrayList<BaseMyBoxBean>();
		} else {
			mData4Show = data;
		}
	}

	/**
	 * 收起所有行。列表内容变化后位置会错开，所以要先复位
	 */
	public void initCurrentPosition() {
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
		// A new row is inflated on every call and convertView is ignored, so each row starts from
		// the layout's default visibility.
		View view = mInflater.inflate(R.layout.act_box_list_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.itemIconIv = (ImageView) view.findViewById(R.id.act_mybox_list_item_icon);
		viewHolder.itemSharedIv = (ImageView) view.findViewById(R.id.act_mybox_list_item_share_icon);
		viewHolder.itemStatusIv = (ImageView) view.findViewById(R.id.act_mybox_list_item_status_icon);
		viewHolder.itemNameTv = (TextView) view.findViewById(R.id.act_mybox_list_item_name);
		viewHolder.itemSizeTv = (TextView) view.findViewById(R.id.act_mybox_list_item_size_tv);
		viewHolder.itemMoreIb = (ImageButton) view.findViewById(R.id.act_mybox_list_item_more);
		viewHolder.itemTimeTv = (TextView) view.findViewById(R.id.act_mybox_list_item_time);
		viewHolder.itemOptionLL = (LinearLayout) view.findViewById(R.id.act_mybox_list_item_option_ll);
		view.setTag(viewHolder);

		final BaseMyBoxBean bean = mData4Show.get(position);
		// A null entry leaves a bare inflated row with no data and no listeners.
		if (bean != null) {
			String itemName = "";
			Bitmap itemIcon = null;
			String itemTime = "";
			String itemNum = "";
			boolean isShare = false;
			// Set back to visible first because only sync folders hide it below.
			viewHolder.itemMoreIb.setVisibility(View.VISIBLE);
			// A type other than "file" or "folder" leaves the icon null and the time empty, which
			// hides both time and size below.
			if (bean.getType().equals("file")) {
				FileBean fileBean = (FileBean) bean;
				itemName = fileBean.getDisplayName();
				itemTime = fileBean.getUpdateTime();
				itemNum = fileBean.getDisPlaySize();
				isShare = fileBean.isShared();
				// 图片优先用已下载的缩略图(键"1_"+文件id)
				if (fileBean.getFileType() == 1) {
					// Example: a file with remote id 42 looks up the cached key "1_42".
					PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("1_" + fileBean.getRemoteId());
					if (photoBean != null) {
						itemIcon = photoBean.getPhotoBitmap();
					}
				}
				// With no downloaded thumbnail, a generic icon is chosen from file type and
				// extension.
				if (itemIcon == null) {
					itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(), fileBean.getExtType());
				}
				// A missing or empty extension replaces any icon chosen above, including a
				// downloaded thumbnail.
				if (fileBean.getExtType() == null || fileBean.getExtType().equals("")) {
					itemIcon = DownLoadThumbnailTask.getFileThumbNullBitmap();
				}
			} else if (bean.getType().equals("folder")) {
				FolderBean folderBean = (FolderBean) bean;
				itemName = folderBean.getName();
				itemTime = folderBean.getUpdateTime();
				isShare = folderBean.isShared();
				// 同步文件夹不能展开操作栏
				if ("1".equals(folderBean.isSyncFolder())) {
					itemIcon = AppContextData.getInstance().getSyncFolderBitmapInstance();
					viewHolder.itemMoreIb.setVisibility(View.GONE);
				} else {
					itemIcon = AppContextData.getInstance().getFolderBitmapInstance();
				}
			}

			viewHolder.itemIconIv.setImageBitmap(itemIcon);
			viewHolder.itemNameTv.setText("" + itemName);
			// Folders set no size, so itemNum stays empty. A missing time hides both the time and
			// the size.
			if (itemTime == null || itemTime.equals("")) {
				viewHolder.itemTimeTv.setVisibility(View.GONE);
				viewHolder.itemSizeTv.setVisibility(View.GONE);
			} else {
				viewHolder.itemTimeTv.setVisibility(View.VISIBLE);
				viewHolder.itemSizeTv.setVisibility(View.VISIBLE);
				viewHolder.itemTimeTv.setText("" + itemTime);
				viewHolder.itemSizeTv.setText("" + itemNum);
			}
			if (isShare) {
				viewHolder.itemSharedIv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.itemSharedIv.setVisibility(View.GONE);
			}
			viewHolder.itemStatusIv.setVisibility(View.GONE);

			// Tags the action bar with the bean's remote id.
			viewHolder.itemOptionLL.setTag(bean.getRemoteId());
			// 点击展开的行则收起，点击其它行则展开那一行
			viewHolder.itemMoreIb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: row 3 open, tap row 3 sets -1 and closes it. Tap row 5 instead and
					// row 5 opens, and row 3's bar hides on the redraw.
					if (currentPosition == position) {
						currentPosition = -1;
					} else {
						currentPosition = position;
					}
					notifyDataSetChanged();
				}
			});

			// 只为展开的行建立操作按钮
			if (position == currentPosition) {
				viewHolder.itemOptionLL.setVisibility(View.VISIBLE);
				// Runs again on every redraw of the open row and is given that row's position.
				mSearchAct.initActionShow2(viewHolder.itemOptionLL, bean, position);
			} else {
				viewHolder.itemOptionLL.setVisibility(View.GONE);
			}
		}
		return view;
	}

	static class ViewHolder {
		ImageView itemIconIv;
		TextView itemNameTv;
		TextView itemSizeTv;
		TextView itemTimeTv;
		ImageView itemStatusIv;
		ImageButton itemMoreIb;
		ImageView itemSharedIv;

		LinearLayout itemOptionLL;
	}
}
