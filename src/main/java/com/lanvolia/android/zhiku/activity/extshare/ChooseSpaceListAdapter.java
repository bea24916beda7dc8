/*
 * Fills a list view with either circle entries or box entries, chosen once by the flag passed to
 * the constructor; getCount, getItem and getView all read whichever list that flag selects. Rows
 * are inflated once and then recycled through a ViewHolder kept in each row's tag. Circle rows
 * take their icon from the shared photo map of ZKDownLoadPhotoTask and fall back to a default
 * drawable. Box rows use one of two folder bitmaps shared through AppContextData.
 */
package com.lanvolia.android.zhiku.activity.extshare;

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
	/**
	 * The list that isCircleFlag does not select is never read, so a caller may pass null for it.
	 */
	private List<BaseMyBoxBean> mBoxData;
	private List<CircleBean> mCircleData;
	private boolean isCircleFlag = false;

	public ChooseSpaceListAdapter(Context context,
			List<CircleBean> pList, List<BaseMyBoxBean> pBoxList, boolean pIsCircleFlag) {
		this.mInflater = LayoutInflater.from(context);
		this.isCircleFlag = pIsCircleFlag;
		this.mCircleData = pList;
		this.mBoxData = pBoxList;
	}

	@Override
	public int getCount() {
		return isCircleFlag ? mCircleData.size() : mBoxData.size();
	}

	@Override
	public Object getItem(int position) {
		return isCircleFlag ? mCircleData.get(position) : mBoxData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// is stored as the tag. A recycled row keeps whatever the previous row set, which is why
		// the branches below set the image and the name again.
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

		if(isCircleFlag){
			CircleBean lCircleBean = mCircleData.get(position);
			if(lCircleBean!=null){
				// Photos are looked up by the prefix 2_ plus the circle's remote id, so remote id
				// 57 gives the key 2_57. A missing entry, or an entry with no bitmap, falls back
				// to the default space icon.
				PhotoBean photobean = ZKDownLoadPhotoTask.mPhotoHm.get(2 + "_" + lCircleBean.getRemoteId());		
				Bitmap bmppic = null;
				if(photobean != null){
						bmppic = photobean.getPhotoBitmap();
						if (null != bmppic){
							
							holder.headerImg.setImageBitmap(bmppic);
							// The alpha_bg background is applied only when a downloaded bitmap is
							// shown.
							holder.headerImg.setBackgroundResource
							(R.drawable.alpha_bg);
						}else{
								if(lCircleBean.getType()==0){
									holder.headerImg.setImageResource(R.drawable.default_space_icon);
								}else{
									holder.headerImg.setImageResource(R.drawable.default_space_icon);
								}
						}
					}else{
						if(lCircleBean.getType()==0){
							holder.headerImg.setImageResource(R.drawable.default_space_icon);
						}else{
							holder.headerImg.setImageResource(R.drawable.default_space_icon);
						}
					}
				
				// Concatenating with "" turns a null name into the text null instead of throwing.
				holder.spaceNameTv.setText("" + lCircleBean.getName());
			}
		}else{
			BaseMyBoxBean lBoxBean = mBoxData.get(position);
			if(lBoxBean!=null){
				Bitmap lBitmap;
				// Only a folder whose isSyncFolder value is exactly "1" gets the sync-folder
				// bitmap. Any other type or value, including null, gets the plain folder bitmap.
				if ("folder".equals(lBoxBean.getType()) && lBoxBean.isSyncFolder()!=null
						&& "1".equals(lBoxBean.isSyncFolder())) {

					lBitmap = AppContextData.getInstance().getSyncFolderBitmapInstance();
				} else {
			
					lBitmap = AppContextData.getInstance().getFolderBitmapInstance();
				}
				holder.headerImg.setImageBitmap(lBitmap);
				holder.spaceNameTv.setText("" + lBoxBean.getName());
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
	}
}
