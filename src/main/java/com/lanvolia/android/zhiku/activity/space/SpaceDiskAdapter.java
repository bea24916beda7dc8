/*
 * Shows a list of files and folders, building a new row for each item with an icon, name, size and
 * owner line. A row's More button appears only when the item carries permission entries. Tapping
 * More toggles a single expanded position and calls notifyDataSetChanged. On the redraw, that
 * row's option panel is shown and handed to the owning SpaceDiskActivity through optionLLShow.
 * initCurrentPosition lets the activity collapse the open panel.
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
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SpaceDiskAdapter extends BaseAdapter{
	/**
	 * Holds the caller's list by reference when one is given, so the caller's later changes show
	 * up after notifyDataSetChanged; a null argument yields an empty list and getCount returns 0.
	 */
	private List<BaseMyBoxBean> mData4Show=null;
	private LayoutInflater mInflater=null;
	CommonUtils mCommonUtils=new CommonUtils();
	TaskManager mTaskManager=null;
	
	/**
	 * Index of the row whose option panel is open, or -1 for none; because it is a single int, at
	 * most one panel is open at a time.
	 */
	private int currentPosition=-1;
	private Context  mContext;
	private SpaceDiskActivity mDiskAct;
	
	public SpaceDiskAdapter(Context context,Activity act,List<BaseMyBoxBean> data) {
		mContext=context;
		// The activity passed in must be a SpaceDiskActivity, otherwise this cast throws
		// ClassCastException.
		mDiskAct=(SpaceDiskActivity) act;
		mInflater=LayoutInflater.from(mContext);
		
		if(data==null){
			mData4Show=new ArrayList<BaseMyBoxBean>();
		}else{
			mData4Show=data;
		}
		mTaskManager=AppContextData.getInstance().getTaskManagerInstance();
	}
	
	/**
	 * Collapses any open option panel, but only on the next redraw, since no notifyDataSetChanged
	 * is made here.
	 */
	public void initCurrentPosition(){
		currentPosition=-1;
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
		// The id equals the position, so an item's id changes whenever it moves in the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so every view is set
		// from the bean below rather than carried over from a recycled row.
		View view=mInflater.inflate(R.layout.act_box_list_item, null);
		ViewHolder viewHolder=new ViewHolder();
		viewHolder.itemIconIv=(ImageView) view.findViewById(R.id.act_mybox_list_item_icon);
		viewHolder.itemStatusIv=(ImageView) view.findViewById(R.id.act_mybox_list_item_status_icon);
		viewHolder.itemNameTv=(TextView) view.findViewById(R.id.act_mybox_list_item_name);
		viewHolder.itemSizeTv=(TextView) view.findViewById(R.id.act_mybox_list_item_size_tv);
		viewHolder.itemMoreIb=(ImageButton) view.findViewById(R.id.act_mybox_list_item_more);
		viewHolder.itemTimeTv=(TextView) view.findViewById(R.id.act_mybox_list_item_time);
		view.setTag(viewHolder);
		
		BaseMyBoxBean bean=mData4Show.get(position);
		if(bean!=null){
			Bitmap itemIcon=null;
			String itemName="";
			
			// An item whose type is neither "file" nor "folder" keeps a null icon and an empty
			// name.
			if(bean.getType().equals("file")){
				FileBean fileBean=(FileBean) bean;
				itemName=fileBean.getDisplayName();
				
				if(fileBean.getFileType()==1){
					// Looks up the thumbnail cache under "2_" plus the remote id; if there is no
					// entry, or the entry's bitmap is null, the icon from getFileBitmap for the
					// file type and extension is used instead.
					PhotoBean photoBean=DownLoadThumbnailTask.mFileBitmap.get("2_"+fileBean.getRemoteId());
					if (photoBean!=null) {
						itemIcon=photoBean.getPhotoBitmap();
						if (itemIcon == null) {
							itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),
									fileBean.getExtType());	
						}
					}else{
						itemIcon=DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
					}
					
				}else{
					itemIcon=DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());					
				}
				
				String itemSize=fileBean.getDisPlaySize();
				String objInfo=fileBean.getOwnerName();
				viewHolder.itemSizeTv.setVisibility(View.VISIBLE);
				viewHolder.itemSizeTv.setText(itemSize);
				
				// The owner line is shown only for a non-empty owner name; a null or "" name hides
				// the view.
				if(objInfo!=null&&!objInfo.equals("")){
					viewHolder.itemTimeTv.setVisibility(View.VISIBLE);
					viewHolder.itemTimeTv.setText("来自："+objInfo);
				}else{
					viewHolder.itemTimeTv.setVisibility(View.GONE);
				}
				
			}else if(bean.getType().equals("folder")){
				FolderBean folderBean=(FolderBean) bean;
				itemName=folderBean.getName();
				itemIcon=AppContextData.getInstance().getFolderBitmapInstance();
				viewHolder.itemTimeTv.setVisibility(View.GONE);
			}
			
			viewHolder.itemIconIv.setImageBitmap(itemIcon);
			// Appending "" turns a null display name into the text "null".
			viewHolder.itemNameTv.setText(itemName+"");
			
			viewHolder.itemStatusIv.setVisibility(View.GONE);
			//有权限时才显示更多按钮；
			List<PermissionBean> permissionBeans=bean.getPermissionBeanList();
			if(permissionBeans!=null&&permissionBeans.size()>0){
				viewHolder.itemMoreIb.setVisibility(View.VISIBLE);
			}else{
				viewHolder.itemMoreIb.setVisibility(View.GONE);
			}
			
			viewHolder.itemOptionLL=(LinearLayout) view.findViewById(R.id.act_mybox_list_item_option_ll);
			viewHolder.itemOptionLL.setTag(bean.getRemoteId());
			// Example: with nothing open, tapping More on row 3 sets currentPosition to 3 and
			// tapping it again sets -1; tapping row 5 while row 3 is open moves it to 5.
			// notifyDataSetChanged then redraws the visible rows, so the old panel hides.
			viewHolder.itemMoreIb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentPosition ==position) {  
		                currentPosition =-1;  
		            } else {  
		            	currentPosition =position;  
		            } 
					notifyDataSetChanged();
				}
			});
			
			if(position==currentPosition){
				viewHolder.itemOptionLL.setVisibility(View.VISIBLE);
				// The activity is given the panel, bean and position every time this row is drawn
				// while expanded, not only when it first opens.
				mDiskAct.optionLLShow(viewHolder.itemOptionLL,bean,position);
			}else{
				viewHolder.itemOptionLL.setVisibility(View.GONE);
			}
		
		}
		return view;
	}
	
	static class ViewHolder{
		ImageView itemIconIv;
		ImageView itemStatusIv;
		TextView itemNameTv;
		TextView itemSizeTv;
		ImageButton itemMoreIb;
		LinearLayout itemOptionLL;
		TextView itemTimeTv;
	}
}
