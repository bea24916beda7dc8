/*
 * Binds a list of transfer tasks (uploads and downloads) to list rows, each showing the file name,
 * a status icon, byte progress, speed and one action button. The button's label and its click
 * action both depend on the task's status code: 0 waiting, 1 transferring, 2 paused, 3 failed. The
 * shared click listener gets the task back from the button's tag and hands it to the app-wide
 * TaskManager. Nothing in the adapter refreshes rows itself; the owner of the list must refill it
 * and call notifyDataSetChanged, as UploadQueueActivity does every second.
 */
package com.lanvolia.android.zhiku.activity.transmite.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.homepage.TweetAdapter;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传 下载 结合 adapter
 */
public class UploadAndDownloadQueueAdapter extends BaseAdapter {

    private List<BaseTask> mData;
    private LayoutInflater mInflater = null;
    private Context mContext;
    private FileUtil mFileUtil;
    private TaskManager mTaskManager;
    private Drawable mDrawable = null;
    

    public UploadAndDownloadQueueAdapter(Context context, List<BaseTask> data) {
        mContext = context;
        // 得到一个LayoutInfalter对象用来导入布局
        mInflater = LayoutInflater.from(mContext);

        // 如果传进来的数据data不为空则用传进来的数据
        if (null != data) {
            // The caller's list is kept by reference rather than copied, so when the owner edits
            // it and calls notifyDataSetChanged, the rows redraw.
            mData = data;
        }
        else {
            mData = new ArrayList<BaseTask>();
        }

        mFileUtil = new FileUtil();
        // This is the same TaskManager instance the rest of the app uses, so the pause, continue
        // and delete calls made from the button act on the live tasks.
        mTaskManager = AppContextData.getInstance().getTaskManagerInstance();

        // Loaded once per adapter so that rows do not each fetch it from resources.
        mDrawable = mContext.getResources().getDrawable(R.drawable.dialog_style_xml_icon_fail);
    }
    

    @Override
    public int getCount() {
        // The row count follows the current size of the shared list, so it changes as soon as the
        // owner refills it.
        return mData.size();
    }


    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the task; code that needs the task reads mData or the
        // button's tag instead.
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    // "停止"／"重新开始"／"删除"点击事件监听器
    private View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View view) {

        	// The tag is the BaseTask that getView attached to this button for the row that was
        	// clicked.
        	BaseTask task = (BaseTask) view.getTag();
            Button btn = (Button) view;
            // The actions match the labels set in getView. A waiting task with 0 bytes done shows
            // "删除" and is deleted. A waiting task with bytes done is paused, and so is a running
            // one. A paused task is continued.
            switch (task.getStatus()) {
            case 0: // 等待
                if (task.getFinishSize() == 0) {
                    if (task.isDownloadTask()) {
                        mTaskManager.deleteDownloadTask((DownloadTask) task);
                    }
                    else {
                        mTaskManager.deleteUploadTask((UploadTask) task);
                    }
                }
                else {
                    if (task.isDownloadTask()) {
                    	mTaskManager.pausedDownloadTask((DownloadTask) task);
                    }
                    else {
                    	mTaskManager.pausedUploadTask((UploadTask) task);
                    }
                }

                break;
            case 1: // 传输中
                if (task.isDownloadTask()) {
                	mTaskManager.pausedDownloadTask((DownloadTask) task);
                }
                else {
                	mTaskManager.pausedUploadTask((UploadTask) task);
                }
                break;
            case 2: // 暂停
                if (task.isDownloadTask()) {
                	mTaskManager.continueOrRetryDownloadTask((DownloadTask) task);
                }
                else {
                	mTaskManager.continueOrRetryUploadTask((UploadTask) task);
                }
                break;
            // On failure a download is continued or retried from its state, while an upload goes
            // through restartUploadTask instead.
            case 3: // 失败
                if (task.isDownloadTask()) {
                	mTaskManager.continueOrRetryDownloadTask((DownloadTask) task);
                }
                else {
                	mTaskManager.restartUploadTask((UploadTask) task);
                }
                break;
            // Status values other than 0 to 3 do nothing, which matches getView leaving the button
            // text unset for them.
            default:
                break;

            }

        }
    };

    // "删除"点击事件监听器
    private View.OnClickListener deleteClick = new View.OnClickListener() {

		public void onClick(View view) {
			// Like the other two listeners below, this routes to the download or upload variant of
			// the TaskManager call based on isDownloadTask.
			BaseTask task = (BaseTask) view.getTag();
			if (task.isDownloadTask()) {
				mTaskManager.deleteDownloadTask((DownloadTask) task);
			} else {
				mTaskManager.deleteUploadTask((UploadTask) task);
			}
		}
	};

	// "停止"点击事件监听器
	private View.OnClickListener pausedClick = new View.OnClickListener() {

		public void onClick(View view) {
			BaseTask task = (BaseTask) view.getTag();
			if (task.isDownloadTask()) {
				mTaskManager.pausedDownloadTask((DownloadTask) task);
			} else {
				mTaskManager.pausedUploadTask((UploadTask) task);
			}

		}
	};

	// "重新开始"点击事件监听器
	private View.OnClickListener continueOrRetryClick = new View.OnClickListener() {

		public void onClick(View view) {
			BaseTask task = (BaseTask) view.getTag();
			if (task.isDownloadTask()) {
				mTaskManager.continueOrRetryDownloadTask((DownloadTask) task);
			} else {
				mTaskManager.continueOrRetryUploadTask((UploadTask) task);
			}

		}
	};


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row and a new holder and replaces the convertView passed in,
        // so no state from an earlier row carries over.
        ViewHolder holder = new ViewHolder();
        // 导入布局并赋值给convertview
        convertView = mInflater.inflate(R.layout.act_upload_and_download_queue_list_item, null);
        // 文件类型icon
        holder.typeImg = (ImageView) convertView.findViewById(R.id.act_upload_and_download_queue_list_type);

        // 任务状态图标
        holder.stateImg = (ImageView) convertView.findViewById(R.id.act_upload_and_download_queue_list_state);

        // 文件名称
        holder.nameTv = (TextView) convertView.findViewById(R.id.act_upload_and_download_queue_list_file_name);

        // 传输速率（失败时为空）
        holder.rateTv = (TextView) convertView.findViewById(R.id.act_upload_and_download_queue_list_transmit_rate);

        // 已完成（以 已完成大小/文件大小 的形式显示进度，失败时显示失败原因）
        holder.completeTv = (TextView) convertView.findViewById(R.id.act_upload_and_download_queue_list_complete);

        // 开始键、暂停键、删除键（根据状态显示不同的文字和功能）
        holder.actButton = (Button) convertView.findViewById(R.id.act_upload_and_download_queue_list_delete);

        // 进度条: 正常上传下载等进度条
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.act_upload_and_download_queue_list_progressbar);

        // 进度条: 文件失败进度条
        holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.act_upload_and_download_queue_list_progressbar_faile);

        convertView.setTag(holder);
        BaseTask task = mData.get(position);
        // The task goes on the button so the click listener can find it. UploadQueueActivity's
        // long-press handler also reads the task from this button's tag.
        holder.actButton.setTag(task);
        holder.actButton.setOnClickListener(click);

        // Sets the status icon and the button label. Unknown status values keep the layout's
        // defaults.
        switch (task.getStatus()) {

        case 0:
            // 等待
            holder.stateImg.setBackgroundResource(R.drawable.transfer_waiting);
            // A waiting task with no bytes sent yet is offered deletion. One that already has
            // progress shows "等待" instead, and clicking it pauses the task.
            if (task.getFinishSize() == 0) {
                holder.actButton.setText("删除");
            }
            else {
                holder.actButton.setText("等待");
            }

            break;
        case 1:
            // 传输中，区分下载和上传
            if (task.isDownloadTask()) {
                holder.stateImg.setBackgroundResource(R.drawable.transfer_download);
            }
            else {
                holder.stateImg.setBackgroundResource(R.drawable.transfer_upload);
            }
            holder.actButton.setText("暂停");
            break;
        case 2:
            holder.stateImg.setBackgroundResource(R.drawable.transfer_pause);
            holder.actButton.setText("继续");
            break;
        case 3:
            holder.stateImg.setBackgroundResource(R.drawable.transfer_failure);
            holder.actButton.setText("重试");
            break;
        default:
            break;

        }

        // The task must have a FileBean; a null one would fail at the next line.
        final FileBean fileBean = task.getFileBean();
        holder.nameTv.setText(fileBean.getDisplayName());

        // 已完成大小 文件总大小
        final long finish = task.getFinishSize();
        final long fileSize = fileBean.getSize();
        // 超过int范围时按比例缩小，保证进度条的max和progress不溢出
        final long scale = fileSize / Integer.MAX_VALUE + 1;


        // A failed row shows the failure bar and the reason in orange and blanks the speed. Every
        // other status shows the normal bar, done/total sizes in gray and the speed.
        if (task.getStatus() == 3) {
            // With no failure text stored on the task, a generic retry prompt is shown instead.
            if (task.getFailedStr() == null) {
                holder.completeTv.setText("任务失败,请重试");
            }
            else {
                holder.completeTv.setText(task.getFailedStr());
            }
            // ARGB value with full alpha.
            holder.completeTv.setTextColor(0xFFF87900);
            holder.rateTv.setText("");
            holder.progressBar1.setMax((int) (fileSize / scale));
            holder.progressBar1.setProgress((int) (finish / scale));
            holder.progressBar1.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            holder.completeTv.setText(FileUtil.calculateFileSize(finish) + "/" + FileUtil.calculateFileSize(fileSize));
            holder.completeTv.setTextColor(0xFF7D7D7D);
            // The speed is formatted with the same size formatter as the byte counts, then "/S" is
            // appended.
            holder.rateTv.setText(FileUtil.calculateFileSize(task.getSpeed()) + "/S");
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar1.setVisibility(View.INVISIBLE);
            holder.progressBar.setMax((int) (fileSize / scale));
            holder.progressBar.setProgress((int) (finish / scale));
        }

        // The name view carries the task too, so either view can lead back to it.
        holder.nameTv.setTag(task);
        
        // 给左边的文件类型图标赋值
        TweetAdapter.setBackground(fileBean, holder.typeImg);
        
        return convertView;
    }

    // 列表项控件
    class ViewHolder {

        public TextView  nameTv;
        public ImageView stateImg;
        public ImageView typeImg;
        public TextView  rateTv; // 传输速率
        public TextView  completeTv;
        public Button    actButton;
        public ProgressBar progressBar;
        /**
         * Shown only for failed tasks, in place of progressBar.
         */
        public ProgressBar progressBar1;
    }
}
