/*
 * Shows one folder's beans for ChooseSignalSpaceFileActivity as rows with an icon, a name, a size
 * and a checkbox. The list and the selection map are the activity's own objects, held by
 * reference. Ticking a box therefore updates the activity's selection directly, and
 * notifyDataSetChanged shows changes made on either side.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import java.util.Map;

public class ChooseSignalSpaceFileAdapter extends BaseAdapter {

	private List<BaseMyBoxBean> mData4Show = null;
	private LayoutInflater mInflater = null;
	private Context mContext;
	private Map <String, BaseMyBoxBean> mSelectedFiles = null;
	
	/**
	 * A null list becomes an empty one. Otherwise the caller's list is kept rather than copied, so
	 * items added to it appear after notifyDataSetChanged.
	 */
	public ChooseSignalSpaceFileAdapter(Context context, List<BaseMyBoxBean> data, Map <String, BaseMyBoxBean> selectedFiles) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		if (data == null) {
			mData4Show = new ArrayList<BaseMyBoxBean>();
		} else {
			mData4Show = data;
		}
		mSelectedFiles = selectedFiles;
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
		// Each row and its holder are built fresh on every call, so no checkbox listener or icon
		// from a previous bean carries into this row.
		View view = mInflater.inflate(R.layout.act_choosefile_list_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.itemIconIv = (ImageView)view.findViewById(R.id.choosefile_item_header_iv);
		viewHolder.itemNameTv = (TextView)view.findViewById(R.id.choosefile_item_name_tv);
		viewHolder.itemSizeTv = (TextView)view.findViewById(R.id.choosefile_item_size_tv);
		viewHolder.selectCb = (CheckBox)view.findViewById(R.id.choosefile_item_choose_cb);
		view.setTag(viewHolder);

		final BaseMyBoxBean bean = mData4Show.get(position);
		if(bean != null){
			// The listener is attached before setChecked below, so restoring the state fires it,
			// but it only re-adds or removes what the map already says. Any bean type, folders
			// included, can be added to the selection this way.
			viewHolder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						mSelectedFiles.put(bean.getRemoteId(), bean);
					}else{
						mSelectedFiles.remove(bean.getRemoteId());
					}
				}
			});
			Bitmap itemIcon = null;
			String itemName = "";
			if(bean.getType().equals("file")){
				FileBean fileBean = (FileBean)bean;
				itemName = fileBean.getDisplayName();
				// For image files (type 1), the cached thumbnail under "2_" plus the remote id is
				// used when it exists and holds a bitmap. Otherwise, and for all other files, a
				// generic icon is chosen by file type and extension.
				if(fileBean.getFileType() == 1){
					PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("2_"+fileBean.getRemoteId());
					if(photoBean != null){
						itemIcon = photoBean.getPhotoBitmap();
						if(itemIcon == null){
							itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(), fileBean.getExtType());
						}
					}else{
						itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(), fileBean.getExtType());
					}
				}else{
					itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(), fileBean.getExtType());
				}
				String itemSize = fileBean.getDisPlaySize();
				viewHolder.itemSizeTv.setVisibility(View.VISIBLE);
				viewHolder.itemSizeTv.setText(itemSize);
			}else if(bean.getType().equals("folder")){
				FolderBean folderBean = (FolderBean)bean;
				itemName = folderBean.getName();
				// Folders share one folder bitmap, and their size view is left as the layout
				// defines it.
				itemIcon = AppContextData.getInstance().getFolderBitmapInstance();
			}
			if(mSelectedFiles.containsKey(bean.getRemoteId())){
				viewHolder.selectCb.setChecked(true);
			}else{
				viewHolder.selectCb.setChecked(false);
			}
			
			viewHolder.itemIconIv.setImageBitmap(itemIcon);
			// Appending "" turns a null name into the text "null".
			viewHolder.itemNameTv.setText(itemName + "");
		}
		return view;
	}

	static class ViewHolder {
		ImageView itemIconIv;
		TextView itemNameTv;
		TextView itemSizeTv;
		CheckBox selectCb;
	}

}
