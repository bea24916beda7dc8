/*
 * Watches one directory through Android's FileObserver; when a file in it is deleted, any transfer
 * task whose local file is that file is marked failed, and create events are only logged. The
 * tasks come from the TaskManager held by AppContextData, so the status change lands on task
 * objects that the rest of the app reads.
 */
package com.lanvolia.android.zhiku.listener;

import android.os.FileObserver;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.List;

public class SDCardListener extends FileObserver {
	/**
	 * Kept because FileObserver reports paths relative to the watched directory, and the absolute
	 * path has to be rebuilt to compare against each task's local path.
	 */
	private final String mWatchedPath;

	public SDCardListener(String path) {
		super(path);
		mWatchedPath = path;
	}

	@Override
	public void onEvent(int event, String path) {

		switch (event) {
		// 有文件删除
		case FileObserver.DELETE:
			CommonUtils.log("i", "SDCardListener======>delete1", "path:" + path);
			TaskManager taskManager = AppContextData.getInstance().getTaskManagerInstance();
			List<BaseTask> lists = taskManager.getAllTask();
			// A null or empty task list means no task can be affected, so the event is dropped.
			if (lists == null || lists.size() == 0) {
				return;
			}
			for (int i = 0; i < lists.size(); i++) {
				BaseTask task = lists.get(i);
				if (task != null) {
					// Example: watching /sdcard/zhiku with event path a.txt builds
					// /sdcard/zhiku/a.txt. File.equals compares the path names as written, so only
					// a task whose local path is spelled that way matches.
					FileBean fileBean = task.getFileBean();
					// A task counts as affected when its local path is the deleted file.
					// The event path is relative to the watched directory.
					if (fileBean != null && fileBean.getLocalPath() != null && path != null
							&& new File(fileBean.getLocalPath()).equals(new File(mWatchedPath, path))) {
						CommonUtils.log("i", "SDCardListener======>delete2", "fileBean.getLocalPath():" + fileBean.getLocalPath());
						// 未成功完成的任务标记为失败
						if (task.getStatus() != 4) {
							// Status 4 is left untouched; any other status becomes 3 with a
							// failure text. The task is changed in place, with no copy.
							task.setStatus(3);
							task.setFailedStr("文件已被删除");
						}
					}
				}
			}
			break;
		case FileObserver.CREATE:
			CommonUtils.log("i", "SDCardListener======>create", "path:" + path);
			break;

		default:
			break;
		}

	}
}
