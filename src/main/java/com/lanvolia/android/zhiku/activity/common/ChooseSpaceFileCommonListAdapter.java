/*
 * Draws each item of a list owned by the caller as a row with an icon, a name and a checkbox.
 * Checkbox changes are written into a selection map that is also owned by the caller and keyed by
 * remote id. Image files use a downloaded thumbnail when DownLoadThumbnailTask holds one and fall
 * back to a generic icon by file type and extension. The two flags choose the thumbnail key prefix
 * and whether folders get a visible checkbox.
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

/**
 * 圈子选择文件公共Adapter
 *
 */
public class ChooseSpaceFileCommonListAdapter extends BaseAdapter {
	
	/**
	 * The caller's list is kept as the same object, so changes the caller makes show on the next
	 * notifyDataSetChanged; null becomes an empty list.
	 */
	private List<BaseMyBoxBean> mBoxs;
	private Map<String,BaseMyBoxBean> mSelectedData = null; // 选中的文件
    
    private LayoutInflater mInflater = null;
    
    /**
     * isMineFlag picks the thumbnail key prefix, "1_" when true and "2_" when false.
     * isChooseFileFlag hides the checkbox on every folder.
     */
    private boolean isMineFlag = false;
    private boolean isChooseFileFlag = false;
    
    public ChooseSpaceFileCommonListAdapter(Context context, List<BaseMyBoxBean> box, 
    		Map<String,BaseMyBoxBean> selectedData, boolean isMine, boolean isChooseFile) {
        mInflater = LayoutInflater.from(context);
        if (box == null) mBoxs = new ArrayList<BaseMyBoxBean>();
        else			 mBoxs = box;
        mSelectedData = selectedData;
        isMineFlag = isMine;
        isChooseFileFlag = isChooseFile;
    }

    @Override
    public int getCount() {
        return mBoxs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the bean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflated rows keep their views in a ViewHolder tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.act_chooseuser_list_item, null);
            holder.headerImg = (ImageView)convertView.findViewById(R.id.chooseuser_item_header_iv);
            holder.spaceNameTv = (TextView)convertView.findViewById(R.id.chooseuser_item_name_tv);
            holder.selectCb = (CheckBox)convertView.findViewById(R.id.chooseuser_item_choose_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final BaseMyBoxBean bean = mBoxs.get(position);
        if (bean != null) {
        	holder.selectCb.setVisibility(View.VISIBLE);
        	// The listener is rebound to this row's bean before setChecked runs at the end. On a
        	// recycled row, setChecked then only re-puts or re-removes the current bean, matching
        	// its existing state, instead of changing the previous bean's selection.
        	holder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					if (isChecked) {
						mSelectedData.put(bean.getRemoteId(), bean);
					} else {
						mSelectedData.remove(bean.getRemoteId());
					}
				}
			});
        	
        	String itemName = "";
        	Bitmap itemIcon = null;
            if (bean.getType().equals("file")) {
            	FileBean fileBean = (FileBean)bean;
            	itemName = fileBean.getDisplayName();
            	
            	// For images, a stored bitmap is used when present; a missing entry or a null
            	// bitmap both fall back to the generic file icon.
            	if (fileBean.getFileType() == 1) { //图片
            		PhotoBean photoBean = null;
            		if (isMineFlag) {
            			photoBean = DownLoadThumbnailTask.mFileBitmap.get("1_" +  fileBean.getRemoteId());
            		} else {
            			photoBean = DownLoadThumbnailTask.mFileBitmap.get("2_" +  fileBean.getRemoteId());
            		}
            		
            		if(photoBean != null) {
                    	itemIcon = photoBean.getPhotoBitmap();
                    	if (itemIcon == null) {
                    		itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
                    	}
                	} else {
                		itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
                	}
            	} else {
            		itemIcon = DownLoadThumbnailTask.getFileBitmap(fileBean.getFileType(),fileBean.getExtType());
            	}
            } else if (bean.getType().equals("folder")) {
            	FolderBean folderBean = (FolderBean)bean;
            	itemName = folderBean.getName();
            	// Folders with isSyncFolder "1" get the sync icon, and any other value, including
            	// null, gets the plain folder icon.
            	if (folderBean.isSyncFolder() != null && "1".equals(folderBean.isSyncFolder())) {
            		itemIcon = AppContextData.getInstance().getSyncFolderBitmapInstance();
            	} else {
            		itemIcon = AppContextData.getInstance().getFolderBitmapInstance();
            	}
            	
            	// A folder's checkbox is visible only when isChooseFileFlag is false and the
            	// folder is not a sync folder; file checkboxes stay visible from the reset above.
            	if (!isChooseFileFlag) {
            		if (folderBean.isSyncFolder() == null
                    		|| !folderBean.isSyncFolder().equals("1")) {
                    	holder.selectCb.setVisibility(View.VISIBLE);
                    } else {
                    	holder.selectCb.setVisibility(View.INVISIBLE);
                    }
            	} else {
            		holder.selectCb.setVisibility(View.INVISIBLE);
            	}
            }
            holder.spaceNameTv.setText(itemName+"");
            holder.headerImg.setImageBitmap(itemIcon);
            
            //初始化数据选则状态
            if (mSelectedData.containsKey(bean.getRemoteId())) {
            	// The checkbox is set from the shared map on every bind, so ticks made from the
            	// activity's row clicks appear after a redraw.
            	holder.selectCb.setChecked(true);
            } else {
            	holder.selectCb.setChecked(false);
            }
        }
        return convertView;
    }
     
    static class ViewHolder {
    	public ImageView headerImg;
    	public TextView spaceNameTv;
        public CheckBox selectCb;
    }
}
