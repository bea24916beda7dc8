/*
 * Drives the main "my box" list of files and folders and manages one expandable option bar per
 * list. getView builds each row from a FileBean or FolderBean: it picks an icon from the thumbnail
 * cache, the generic type icons or the folder bitmaps, and sets the name, time, size and shared
 * badge. currentPosition holds the single row whose option bar is expanded; tapping a row's more
 * button toggles it and redraws the list. The expanded row asks MainMyBoxActivity to fill its
 * option bar through initActionShow2, so the activity passed in must be a MainMyBoxActivity or the
 * constructor's cast throws.
 */
package com.lanvolia.android.zhiku.adapter;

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
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MainMyBoxAdapter extends BaseAdapter {

    private Context mContext;
    private MainMyBoxActivity mMineAct;
    private List<BaseMyBoxBean> mData4Show = null;
    private LayoutInflater mInflater = null;
    CommonUtils mCommonUtils = new CommonUtils();

    /**
     * Obtained from the app-wide context at construction; not read by the methods shown here.
     */
    TaskManager mTaskManager = null;

    public MainMyBoxAdapter(Context context, Activity act,
            List<BaseMyBoxBean> data) {
        mContext = context;
        mMineAct = (MainMyBoxActivity) act;
        mInflater = LayoutInflater.from(context);
        if (data == null) {
            mData4Show = new ArrayList<BaseMyBoxBean>();
        } else {
            mData4Show = data;
        }
        mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
    }

    /**
     * Index of the row whose option bar is open, or -1 when none is. At most one row is open at a
     * time.
     */
    private int currentPosition = -1;

    /**
     * Collapses every option bar; the list only shows the change on its next redraw.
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

        // A fresh row is inflated on every call and convertView is ignored, so no state carries
        // over between rows or expansions.
        View view = mInflater.inflate(R.layout.act_box_list_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemIconIv = (ImageView) view
                .findViewById(R.id.act_mybox_list_item_icon);
        viewHolder.itemSharedIv = (ImageView) view
                .findViewById(R.id.act_mybox_list_item_share_icon);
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

        viewHolder.itemLL = (LinearLayout) view
                .findViewById(R.id.act_mybox_list_item_ll);

        view.setTag(viewHolder);

        final BaseMyBoxBean bean = mData4Show.get(position);
        // When the bean is null, the freshly inflated layout is returned with its default
        // contents.
        if (bean != null) {
            viewHolder.itemLL.setTag(bean);

            String itemName = "";
            Bitmap itemIcon = null;
            String itemTime = "";
            String itemNum = "";
            boolean isShare = false;
            // Only "file" and "folder" are handled; for any other type the icon stays null and the
            // name stays empty.
            if (bean.getType().equals("file")) {
                FileBean fileBean = (FileBean) bean;
                itemName = fileBean.getDisplayName();
                itemTime = fileBean.getUpdateTime();
                itemNum = fileBean.getDisPlaySize();
                isShare = fileBean.isShared();
                // File type 1 first tries the thumbnail cache under "1_" plus the remote id; a
                // missing entry or bitmap falls back to the generic icon for the type and
                // extension.
                if (fileBean.getFileType() == 1) {
                    PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("1_" + fileBean.getRemoteId());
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

                // A null or empty extension overrides every earlier choice, including a cached
                // thumbnail, with the null-thumbnail icon.
                if (fileBean.getExtType() == null
                        || fileBean.getExtType().equals("")) {
                    itemIcon = DownLoadThumbnailTask.getFileThumbNullBitmap();
                }
                viewHolder.itemMoreIb.setVisibility(View.VISIBLE);
            } else if (bean.getType().equals("folder")) {
                FolderBean folderBean = (FolderBean) bean;
                itemName = folderBean.getName();
                itemTime = folderBean.getUpdateTime();
                viewHolder.itemMoreIb.setVisibility(View.VISIBLE);
                // isSyncFolder is a string flag; only "1" marks a sync folder, which gets its own
                // icon and has its more button hidden, so it can't be expanded.
                if (folderBean.isSyncFolder() != null
                        && "1".equals(folderBean.isSyncFolder())) {
                    // 同步文件夹
                    itemIcon = AppContextData.getInstance()
                            .getSyncFolderBitmapInstance();
                    viewHolder.itemMoreIb.setVisibility(View.GONE);
                } else {
                    itemIcon = AppContextData.getInstance()
                            .getFolderBitmapInstance();
                }

                isShare = folderBean.isShared();
            }

            viewHolder.itemIconIv.setImageBitmap(itemIcon);
            viewHolder.itemNameTv.setText("" + itemName);
            // An empty or null time hides both time and size. For folders itemNum stays "", so a
            // folder with a time shows an empty size field.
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
            // The status icon is hidden on every row.
            viewHolder.itemStatusIv.setVisibility(View.GONE);

            final LinearLayout footer = (LinearLayout) view
                    .findViewById(R.id.act_mybox_list_item_option_ll);
            // The option bar is tagged with the item's remote id so the activity can tell which
            // item it belongs to.
            footer.setTag(bean.getRemoteId());

            viewHolder.itemMoreIb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMineAct.initActionShow2(footer, bean, position);
                }
            });

            viewHolder.itemOptionLL = (LinearLayout) view
                    .findViewById(R.id.act_mybox_list_item_option_ll);
            viewHolder.itemOptionLL.setTag(bean.getRemoteId());

            // Toggle example: with currentPosition 3, tapping row 3 sets it to -1 (collapse),
            // while tapping row 5 sets it to 5; notifyDataSetChanged then rebuilds all rows so
            // only the chosen one shows its bar.
            viewHolder.itemMoreIb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentPosition == position) {
                        currentPosition = -1;
                    } else {
                        currentPosition = position;
                    }
                    notifyDataSetChanged();
                }
            });

            // Visibility is decided on every bind, and the activity rebuilds the expanded bar's
            // contents each time that row is drawn.
            if (position == currentPosition) {
                viewHolder.itemOptionLL.setVisibility(View.VISIBLE);
                mMineAct.initActionShow2(viewHolder.itemOptionLL, bean,
                        position);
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
        LinearLayout itemLL;

        LinearLayout itemOptionLL;
    }
}
