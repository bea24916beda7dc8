/*
 * Builds the rows of the outside-link detail list from a list it shares with
 * ChainDetailBoxActivity. Each getView call inflates a fresh act_box_list_item row and fills its
 * icon and text by bean type. Image files use a cached thumbnail from
 * DownLoadThumbnailTask.mFileBitmap when one exists, other files a generic bitmap chosen by file
 * type and extension, and folders a shared folder bitmap. A remote id of "-1" overrides both icon
 * and name. The status icon and more button are hidden on every populated row.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ChainDetailBoxAdapter extends BaseAdapter {
	/**
	 * Same instance as the activity's list, so changes there show up after notifyDataSetChanged. A
	 * null list is replaced with an empty one, making getCount return 0.
	 */
	private List<BaseMyBoxBean> mData4Show = null;	

	private LayoutInflater mInflater = null;

	CommonUtils mCommonUtils = new CommonUtils();

	static class ViewHolder {
		ImageView itemIconIv;

		RelativeLayout itemLL;
		
		ImageView itemStatusIv;

		TextView itemNameTv;

		TextView itemSizeTv;

		ImageButton itemMoreIb;

		TextView itemTimeTv;
		
		LinearLayout itemOptionLL;		
	}

	public ChainDetailBoxAdapter(Context context, List<BaseMyBoxBean> data) {
		mInflater = LayoutInflater.from(context);
		if(data == null)
		{
			mData4Show = new ArrayList<BaseMyBoxBean>();
		}else{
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
		// The position is used as the id, so an id only identifies an item while the list is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		// convertView is not consulted, so every call inflates the layout and looks up its views
		// anew.
		view = mInflater.inflate(R.layout.act_box_list_item, null);
		// initialize the view holder
		viewHolder = new ViewHolder();
		viewHolder.itemIconIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_icon);		
		viewHolder.itemLL = (RelativeLayout) view
				.findViewById(R.id.act_mybox_list_item_rl);			
		viewHolder.itemStatusIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_status_icon);
		viewHolder.itemNameTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_name);
		viewHolder.itemSizeTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_size_tv);
		viewHolder.itemMoreIb = (ImageButton) view
				.findViewById(R.id.act_mybox_list_item_more);
		viewHolder.itemTimeTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_time);

		view.setTag(viewHolder);
		BaseMyBoxBean bean = mData4Show.get(position);
		// A null entry leaves the freshly inflated row with its layout defaults.
		if (bean != null) {
			Bitmap itemIcon = null;
			String itemName = "";
			if(bean.getType().equals("file"))
			{				
				FileBean fileBean = (FileBean)bean;
				itemName= fileBean.getDisplayName();
				if(fileBean.getFileType()== 1)
				{
					// The key is "1_" plus the remote id, e.g. remote id "abc" gives "1_abc". If
					// there is no entry yet, or the entry has no bitmap, the row falls back to the
					// generic icon for the file type.
					PhotoBean pbean = DownLoadThumbnailTask.mFileBitmap.get("1"+"_"+fileBean.getRemoteId());
					if(pbean!=null)
					{
						itemIcon = pbean.getPhotoBitmap();
						if(itemIcon == null)
						{
							itemIcon =  DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
						}
					}else{
						itemIcon =  DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
					}
					
				}else{
					itemIcon =  DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
				}
				String itemSize = fileBean.getDisPlaySize();			
				
				// The owner name goes into the time field. A null or empty name hides that field
				// instead of showing an empty label.
				String objInfo = fileBean.getOwnerName();
				
				CommonUtils.log("i", "===>fileBeanOwnerName", objInfo);
				
				viewHolder.itemSizeTv
				.setVisibility(View.VISIBLE);
		        viewHolder.itemSizeTv
				.setText(itemSize);
				
				if(objInfo==null||objInfo.equals(""))
				{
					viewHolder.itemTimeTv.setVisibility(View.GONE);
				}else{
					viewHolder.itemTimeTv.setVisibility(View.VISIBLE);
					viewHolder.itemTimeTv.setText("来自："+objInfo);
				}					
				
			}else if(bean.getType().equals("folder"))
			{
				FolderBean folderBean = (FolderBean)bean;
				itemName = folderBean.getName();
				itemIcon = AppContextData.getInstance().getFolderBitmapInstance();		
				viewHolder.itemTimeTv.setVisibility(View.GONE);
			}
			// This check comes after both type branches so that it overrides the icon and name for
			// files and folders alike, using the type-5 generic bitmap with an empty extension.
			if(bean.getRemoteId().equals("-1"))
			{
				itemIcon =  DownLoadThumbnailTask.getFileBitmap(5,"");
				itemName = "文件不存在或已被删除";		
			}			
			viewHolder.itemIconIv.setImageBitmap(itemIcon);
			
			// Concatenating with the empty string means a null name is shown as the text "null"
			// rather than throwing.
			viewHolder.itemNameTv.setText(""+itemName);											
			viewHolder.itemStatusIv.setVisibility(View.GONE);
			viewHolder.itemMoreIb.setVisibility(View.GONE);				
		}
		return view;
	}
}
