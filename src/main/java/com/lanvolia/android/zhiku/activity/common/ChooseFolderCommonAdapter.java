/*
 * Renders the directory listing for ChooseFolderCommonActivity from the list object that activity
 * passes in and refills, so each notifyDataSetChanged reflects the latest load. Folder rows show a
 * folder or sync-folder bitmap and hide the size. Other rows are cast to FileBean and show a type
 * icon, a formatted size and a display name.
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
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseFolderCommonAdapter extends BaseAdapter {

	
	private List<BaseMyBoxBean> mFilesList = new ArrayList<BaseMyBoxBean>();
	private Context mContext = null;
	private Bitmap mFolderBitmap = null;
	/**
	 * Keeps the caller's list reference, not a copy; the empty ArrayList from the field
	 * initializer is discarded.
	 */
	public ChooseFolderCommonAdapter(Context context, List<BaseMyBoxBean> fileBeanList){
		this.mContext = context;
		this.mFilesList = fileBeanList;
		mFolderBitmap = AppContextData.getInstance().getFolderBitmapInstance();
	}
	@Override
	public int getCount() {
		return mFilesList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it does not stay with an entry across reloads.
		return position;
	}

	/**
	 * A shared field rather than a local; getView reassigns it on every call, either to a new
	 * holder or to the one tagged on the recycled row.
	 */
	ViewHolder holder = null;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BaseMyBoxBean fileBean = mFilesList.get(position);
		if(convertView == null){
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_choose_file_list_item,
					null);
			holder.fileIconIv = (ImageView) convertView.findViewById(R.id.act_choose_file_icon_iv);
			holder.fileNameTv = (TextView) convertView.findViewById(R.id.act_choose_file_name_tv);
			holder.fileSizeTv = (TextView) convertView.findViewById(R.id.act_choose_file_size);
			holder.addImgv = (ImageView) convertView.findViewById(R.id.act_choose_file_imgv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The add icon is hidden on every row of this picker.
		holder.addImgv.setVisibility(View.GONE);
		if("folder".equals(fileBean.getType())){
			holder.fileSizeTv.setVisibility(View.GONE);
			// isSyncFolder is compared as a string: "1" picks the sync-folder bitmap, and any
			// other value, null included, picks the plain folder one. mFolderBitmap is overwritten
			// for each row.
			if(fileBean.isSyncFolder() != null && "1".equals(fileBean.isSyncFolder())){
				mFolderBitmap = AppContextData.getInstance().getSyncFolderBitmapInstance();
			}else{
				mFolderBitmap = AppContextData.getInstance().getFolderBitmapInstance();
			}
			holder.fileIconIv.setImageBitmap(mFolderBitmap);
			holder.fileNameTv.setText(fileBean.getName());
		}else{
			// Any entry whose type is not folder must be a FileBean, or this cast throws.
			FileBean fb = (FileBean) fileBean;
			holder.fileSizeTv.setVisibility(View.VISIBLE);
			holder.fileSizeTv.setText(FileUtil.calculateFileSize(fb.getSize()));
			holder.fileIconIv.setBackgroundResource(R.drawable.alpha_bg);
			holder.fileIconIv.setImageBitmap(DownLoadThumbnailTask.getFileBitmap(fb.getFileType(), fb.getExtType()));
			holder.fileNameTv.setText(fb.getDisplayName());
		}
		return convertView;
	}
	
	
	private static class ViewHolder {
		public ImageView fileIconIv;
		public TextView fileNameTv;
		public TextView fileSizeTv;
		public ImageView addImgv;
	}

}
