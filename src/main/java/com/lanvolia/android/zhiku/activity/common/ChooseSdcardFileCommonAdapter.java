/*
 * Renders the file picker's rows from the list and selection map that
 * ChooseSdcardFileCommonActivity owns and passes in. Folders show a folder bitmap with no size and
 * no checkbox. Other entries are cast to FileBean and get a type icon, size, name and a checkbox
 * whose state mirrors whether their local path is a key in the map. Ticking or unticking that
 * checkbox writes straight into the shared map, so the activity's submit sees the change.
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
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseSdcardFileCommonAdapter extends BaseAdapter {

	
	private List<BaseMyBoxBean> mFilesList = new ArrayList<BaseMyBoxBean>();
	private Context mContext = null;
	private Bitmap mFolderBitmap = null;
	private Map<String, FileBean> mSelectedFiles = null;
	/**
	 * Both collections are kept by reference. The folder bitmap is fetched once here and used for
	 * every folder row.
	 */
	public ChooseSdcardFileCommonAdapter(Context context, List<BaseMyBoxBean> fileBeanList, Map<String, FileBean> selectedFiles){
		this.mContext = context;
		this.mFilesList = fileBeanList;
		mFolderBitmap = AppContextData.getInstance().getFolderBitmapInstance();
		mSelectedFiles = selectedFiles;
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
		return position;
	}

	/**
	 * A shared field, reset on each getView call to the holder of the new or recycled row.
	 */
	ViewHolder holder = null;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BaseMyBoxBean baseBean = mFilesList.get(position);
		if(convertView == null){
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_choosefile_list_item,
					null);
			holder.fileIconIv = (ImageView) convertView.findViewById(R.id.choosefile_item_header_iv);
			holder.fileNameTv = (TextView) convertView.findViewById(R.id.choosefile_item_name_tv);
			holder.fileSizeTv = (TextView) convertView.findViewById(R.id.choosefile_item_size_tv);
			holder.selectCb = (CheckBox) convertView.findViewById(R.id.choosefile_item_choose_cb);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// A new listener is attached on every bind, before setChecked below, so a recycled row
		// never keeps the previous bean's listener. If setChecked then changes the state, this
		// listener fires with the value just read from the map, which puts or removes the same key
		// again and leaves the map unchanged.
		holder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// Folder rows hide their checkbox, and this type test keeps the FileBean cast
					// off them.
					if(!"folder".equals(baseBean.getType())){
						FileBean fb = (FileBean) baseBean;
						mSelectedFiles.put(fb.getLocalPath(), fb);
					}
				}else{
					if(!"folder".equals(baseBean.getType())){
						FileBean fb = (FileBean) baseBean;
						mSelectedFiles.remove(fb.getLocalPath());
					}
				}
			}
		});
		if("folder".equals(baseBean.getType())){
			holder.fileSizeTv.setVisibility(View.GONE);
			holder.fileIconIv.setImageBitmap(mFolderBitmap);
			holder.fileNameTv.setText(baseBean.getName());
			holder.selectCb.setVisibility(View.GONE);
		}else{
			FileBean fb = (FileBean) baseBean;
			holder.fileSizeTv.setVisibility(View.VISIBLE);
			holder.fileSizeTv.setText(FileUtil.calculateFileSize(fb.getSize()));
			holder.fileIconIv.setBackgroundResource(R.drawable.alpha_bg);
			holder.fileIconIv.setImageBitmap(DownLoadThumbnailTask.getFileBitmap(fb.getFileType(), fb.getExtType()));
			holder.fileNameTv.setText(fb.getDisplayName());
			holder.selectCb.setVisibility(View.VISIBLE);
			//选择/取消 选择
			if(mSelectedFiles.containsKey(fb.getLocalPath())){
				holder.selectCb.setChecked(true);
			}else{
				holder.selectCb.setChecked(false);
			}
		}
		return convertView;
	}
	
	
	private static class ViewHolder {
		public ImageView fileIconIv;
		public TextView fileNameTv;
		public TextView fileSizeTv;
		public CheckBox selectCb;
	}

}
