/*
 * Lists local files and folders and lets the user queue a single file for upload by tapping the
 * upload icon on its row. getView draws folders with the shared folder bitmap and no size or
 * upload icon, and draws files with a size text and a type-based icon. The click handler checks
 * connectivity and a size cap, then calls FcommonApi.uploadFile with the destination folder and,
 * for an upload type other than 1, the circle id. Every outcome is reported with a HyCloudToast.
 */
package com.lanvolia.android.zhiku.adapter;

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
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseFileUploadAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Destination folder on the server; "-1" is sent to the upload call as an empty parent id.
     */
    private String mFolderRemoteId;
    /**
     * Assigned directly from the constructor argument, so a null list makes getCount throw.
     */
    private List<BaseMyBoxBean> mFilesList = new ArrayList<BaseMyBoxBean>();
    private FileManager mFileManager;
    private CommonUtils mCommonUtils;
    private Bitmap mFolderBitmap;
    /**
     * 1 sends uploads with no circle id; any other value sends mCircleId along with them.
     */
    private int mUploadType = 1;
    String mCircleId = "";
    /**
     * Holder kept as an instance field and reassigned on every getView call, so it only describes
     * the row currently being bound.
     */
    ViewHolder holder = null;

    public ChooseFileUploadAdapter(Context context, String remoteId,
            List<BaseMyBoxBean> fileList, int type, String circleId) {
        mContext = context;
        mFolderRemoteId = remoteId;
        mFilesList = fileList;
        mCircleId = circleId;
        mUploadType = type;
        mFileManager = new FileManager();
        mCommonUtils = new CommonUtils();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BaseMyBoxBean baseBean = mFilesList.get(position);

        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.act_choose_file_list_item, null);
            holder.fileIconIv = (ImageView) convertView
                    .findViewById(R.id.act_choose_file_icon_iv);
            holder.fileNameTv = (TextView) convertView
                    .findViewById(R.id.act_choose_file_name_tv);
            holder.fileSizeTv = (TextView) convertView
                    .findViewById(R.id.act_choose_file_size);
            holder.fileImgv = (ImageView) convertView
                    .findViewById(R.id.act_choose_file_imgv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The previous bitmap is cleared first so a recycled row never shows the icon of the item
        // it held before.
        holder.fileIconIv.setImageBitmap(null);
        // Any type other than "folder" is treated as a FileBean, so every non-folder item in the
        // list must actually be one.
        if ("folder".equals(baseBean.getType())) {
            // Folders hide the size and the upload icon, which also means the upload click handler
            // below can only be reached from file rows.
            holder.fileSizeTv.setVisibility(View.GONE);
            holder.fileImgv.setVisibility(View.GONE);
            holder.fileIconIv.setImageBitmap(mFolderBitmap);
            holder.fileNameTv.setText(baseBean.getName());
        } else {
            FileBean fb = (FileBean) baseBean;
            holder.fileImgv.setVisibility(View.VISIBLE);
            holder.fileSizeTv.setVisibility(View.VISIBLE);
            // The raw size from the bean is turned into display text by
            // FileUtil.calculateFileSize.
            holder.fileSizeTv.setText(FileUtil.calculateFileSize(fb.getSize()));
            holder.fileIconIv.setBackgroundResource(R.drawable.alpha_bg);
            // The icon is chosen from the file type and extension, not from a thumbnail of the
            // file.
            holder.fileIconIv.setImageBitmap(DownLoadThumbnailTask
                    .getFileBitmap(fb.getFileType(), fb.getExtType()));
            holder.fileNameTv.setText(fb.getDisplayName());
        }

        // The bean is stored on the upload icon and also captured by the listener, which is the
        // copy the handler actually uses.
        holder.fileImgv.setTag(baseBean);
        holder.fileImgv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Casting is safe here only because the icon is hidden on folder rows.
                FileBean fb = (FileBean) baseBean;
                // The network check runs before the size check, so an offline user gets the
                // network toast even for an oversized file.
                if (ListenNetState.haveInternet()) {
                    // The limit is 5.24288E08 bytes, which is 500 × 1,048,576. At or below it,
                    // the file is queued.
                    if (fb.getSize() > 5.24288E08) {
                        new HyCloudToast().show("文件大小超过500MB，不能为您上传");
                    } else { // 上传
                        // The destination folder is recorded on the bean before it is queued.
                        fb.setParentFolderRemoteId(mFolderRemoteId);
                        // 加入上传队列
                        if (mUploadType == 1) {
                            FcommonApi fCommonApi = new FcommonApi();
                            // A folder id of "-1" is passed as an empty parent id; any other id is
                            // passed as the parent. The first argument is "-1" in all four calls.
                            if (mFolderRemoteId.equals("-1")) {
                                fCommonApi.uploadFile(
                                        "-1",
                                        fb.getDisplayName(),
                                        "",
                                        mUploadType,
                                        null,
                                        fb.getLocalPath(),
                                        "");
                            } else {
                                fCommonApi.uploadFile(
                                        "-1",
                                        fb.getDisplayName(),
                                        mFolderRemoteId,// 文件父目录城区远程id
                                        mUploadType,
                                        null,
                                        fb.getLocalPath(), "");
                            }
                            // The toast is shown right after the call returns; nothing in this
                            // handler checks whether queuing worked.
                            new HyCloudToast().show("文件已添加到传输管理");
                        } else {
                            FcommonApi fCommonApi = new FcommonApi();
                            if (mFolderRemoteId.equals("-1")) {
                                fCommonApi.uploadFile(
                                        "-1",
                                        fb.getDisplayName(),
                                        "",
                                        mUploadType,
                                        mCircleId,
                                        fb.getLocalPath(),
                                        "");
                            } else {
                                fCommonApi.uploadFile(
                                        "-1",
                                        fb.getDisplayName(),
                                        mFolderRemoteId,// 文件父目录城区远程id
                                        mUploadType,
                                        mCircleId,
                                        fb.getLocalPath(), "");
                            }
                            new HyCloudToast().show("文件已添加到传输管理");
                        }
                    }
                } else {
                    new HyCloudToast().show("网络连接失败，请检查网络设置");
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public ImageView fileImgv;
        public ImageView fileIconIv;
        public TextView fileNameTv;
        public TextView fileSizeTv;
    }

}
