/*
 * Keeps an in-memory queue of upload tasks and drives it from a background thread started in the
 * constructor. Each second the thread, holding mUploadMutex, counts running tasks (status 1),
 * broadcasts a failure once per failed task (status 3), broadcasts completion for finished tasks,
 * removes finished and deleted (status 4) tasks from the upload list, and then starts waiting
 * tasks (status 0) until at most two are running. The public methods mostly change a task's status
 * or the lists, and the worker acts on that on its next pass. mAllTaskList mirrors the upload list
 * but is pruned only by getEndTask and removeFinishTask.
 */
package com.lanvolia.android.zhiku.activity.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @category   任务管理类,用于管理上传、下载任务
 * 
 */
public class InfoTaskManager {
	/**
	 * 上传的和下载的mutex
	 */
	private Object mUploadMutex = new Object(); // 上传任务list的数据互斥信号量
	private Object mDownloadMutex = new Object(); // 下载任务list的数据互斥信号量
	private List<UploadTask> mUploadList = new ArrayList<UploadTask>(); // 上传任务列表
	private List<BaseTask> mAllTaskList = new ArrayList<BaseTask>(); // 所有任务列表(包括上传和下载)
	/**
	 * 最大支持的进程数量
	 */
	private static final int MAX_RUNNING_TASK = 2;
	private volatile boolean mIsRunning = false; // 当前是否正在运行
	private Context mContext = null;
	/**
	 * Holds the ids of tasks whose failure has already been broadcast, so a task that stays in
	 * status 3 sends INFO_TASK_FAILURE only once; retry and restart remove the id so a later
	 * failure is reported again.
	 */
	private HashMap<Long, BaseTask> notifHm = new HashMap<Long, BaseTask>();
	public static final String INFO_TASK_FINISH = "INFO_TASK_FINISH";
	public static final String INFO_TASK_FAILURE = "INFO_TASK_FAILURE";

	public static final int TASK_IS_EXISTS = 1; // 任务已经存在
	public static final int TASK_ADD_SUCCESS = 2; // 任务添加成功

	/**
	 * Field initializers run before this body, so uploadThread already exists; mIsRunning is a
	 * fresh instance field, so the check always passes and each new manager starts its own worker.
	 */
	public InfoTaskManager() {
		if (!mIsRunning) {
			mIsRunning = true;
			uploadThread.start();
		}
	}

	// 任务状态: 0 等待, 1 运行, 2 暂停, 3 失败, 4 删除
	Thread uploadThread = new Thread() {
		@Override
		public void run() {
			// Finish broadcasts use this base context, while failure broadcasts use getContext().
			mContext = AppContextData.getInstance().getBaseContext();
			List<UploadTask> tempList = new ArrayList<UploadTask>();

			while (mIsRunning) {
				tempList.clear();
				// The size is read outside the lock; an empty list skips straight to the sleep.
				if (mUploadList.size() > 0) {
					int running_num = 0;
					synchronized (mUploadMutex) {
						// 收集已经完成或已删除的任务，
						// 统计当前网络上正在执行的任务数
						for (UploadTask baseTask : mUploadList) {
							if (baseTask.getStatus() == 1)
								running_num++;
							else if (baseTask.getStatus() == 4)
								tempList.add(baseTask);
							else if (baseTask.getStatus() == 3) {
								long tempId = baseTask.getTaskId();
								if (!notifHm.containsKey(tempId)) {
									notifHm.put(tempId, baseTask);
									// 发送上传失败广播
									Intent intent = new Intent(INFO_TASK_FAILURE);
									Bundle b = new Bundle();
									b.putInt("index", 0);
									b.putLong("task_id", baseTask.getTaskId());
									intent.putExtras(b);
									AppContextData.getInstance().getContext()
											.sendBroadcast(intent);
								}

							}
							// This check is separate from the status checks, so a finished task is
							// queued for removal whatever its status; contains() avoids adding a
							// task twice when it was also in status 4.
							if (baseTask.isFinish()) {
								if (!tempList.contains(baseTask))
									tempList.add(baseTask);
								// 文件上传完成,发送广播
								Intent intent = new Intent(INFO_TASK_FINISH);
								intent.putExtra("task_id", baseTask.getTaskId());
								intent.putExtra("file_id", baseTask.getFileBean()
										.getRemoteId());
								mContext.sendBroadcast(intent);
							}
						}
					}
					// 从任务队列中移除已完成或已删除的任务
					synchronized (mUploadMutex) {
						for (UploadTask baseTask : tempList) {
							mUploadList.remove(baseTask);

							// Only deleted tasks trigger a server-side delete, and only when a
							// non-empty remote id is set; the network call runs while the lock is
							// held.
							if (baseTask.getStatus() == 4) {
								FileBean fileBean = baseTask.getFileBean();
								String needRemoveRemoteId = fileBean.getRemoteId();
								if (needRemoveRemoteId != null
										&& !needRemoveRemoteId.equals("")) {
									// 删除已备份到远程服务器上的文件
									FileApi api = new FileApi();
									api.deleteFile(needRemoveRemoteId);
								}
							}
						}
					}
					tempList.clear();
					// Example: with one task in status 1, one slot is left, so only the first
					// waiting task in list order is started.
					int left_running_thread = MAX_RUNNING_TASK - running_num;
					// 如果正在运行的任务数量小于
					// 最大支持的运行数，从列表中的未运行单元开始启动
					if (left_running_thread > 0) {
						synchronized (mUploadMutex) {
							for (UploadTask baseTask : mUploadList) {
								if (baseTask.getStatus() != 0) {
									continue;
								}
								baseTask.process();
								left_running_thread--;
								if (left_running_thread <= 0)
									break;
							}
						}
					}
				}
				try {
					// This one-second sleep sets how quickly status changes from the public
					// methods take effect.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 功能：暂停所有的任务,然后停止管理
	 * 
	 */
	public void stopTaskManager() {
		// Tasks are paused under the lock before the flag is cleared; the loop ends after its
		// current sleep, and the same Thread cannot be started again.
		puasedAllTasks();
		mIsRunning = false;
	}

	/**
	 * 功能：将本地数据库中 保存的任务 加入到任务管理的list数据结构中， 此管理
	 * 动态启动一定数量的任务
	 * 
	 * @param list
	 *            拷贝的列表(允许列表为空)
	 */
	public void initTask(List<BaseTask> list) {
		// A null list leaves both lists as they are, while an empty list clears them; every
		// element must be an UploadTask or the cast below throws ClassCastException.
		if (null == list) {
			return;
		}
		synchronized (mUploadMutex) {
			mAllTaskList.clear();
			mAllTaskList.addAll(list);
			mUploadList.clear();
			for (BaseTask b : mAllTaskList) {
				mUploadList.add((UploadTask) b);
			}
		}
	}

	/**
	 * 功能：添加上传任务到上传列表中
	 * 
	 * @param uploadTask
	 *            目标任务
	 * @return 添加成功，返回TASK_ADD_SUCCESS
	 */
	public int addUploadTask(UploadTask uploadTask) {
		synchronized (mUploadMutex) {
			// Nothing checks for an existing entry, so the result is always TASK_ADD_SUCCESS and
			// TASK_IS_EXISTS is never returned.
			mUploadList.add(uploadTask);
			mAllTaskList.add(uploadTask);
		}
		return TASK_ADD_SUCCESS;
	}

	/**
	 * 功能：暂停一个上传任务
	 * 
	 * @param baseTask
	 *            目标任务
	 */
	public void pausedUploadTask(UploadTask baseTask) {
		// Only the status changes; a paused task is no longer counted as running, so the worker
		// can start another task in its slot.
		baseTask.setStatus(2);

	}

	/**
	 * 功能：删除一个上传任务
	 * 
	 * @param baseTask
	 *            目标任务
	 */
	public void deleteUploadTask(UploadTask baseTask) {
		// The worker then drops the task from the upload list and deletes its remote file if it
		// has a remote id.
		baseTask.setStatus(4);
	}

	/**
	 * 功能：获得所有的暂停和上传失败的任务
	 * 
	 * @return 返回List
	 */
	public List<BaseTask> getPauseAndFailedTask() {
		List<BaseTask> list = new ArrayList<BaseTask>();
		synchronized (mUploadMutex) {
			for (BaseTask baseTask : mUploadList) {

				if (baseTask.getStatus() == 2 || baseTask.getStatus() == 3) {
					list.add(baseTask);
				}
			}
		}
		return list;
	}

	/**
	 * 功能：获得所有的等待任务
	 * 
	 * @return 返回List
	 */
	public List<BaseTask> getWaitingTask() {
		List<BaseTask> list = new ArrayList<BaseTask>();
		synchronized (mUploadMutex) {
			for (BaseTask baseTask : mUploadList) {
				if (baseTask.getStatus() == 0) {
					list.add(baseTask);
				}
			}
		}
		return list;
	}

	/**
	 * 功能：继续或者重试上传一个任务
	 * 
	 * @param baseTask
	 *            目标任务
	 */
	public void continueOrRetryUploadTask(UploadTask baseTask) {
		// The failure text and notification record are cleared before the status returns to 0, so
		// the worker restarts the task when a slot is free and reports any new failure.
		baseTask.setFailedStr(null);
		synchronized (mUploadMutex) {
			notifHm.remove(baseTask.getTaskId());
		}
		baseTask.setStatus(0);
	}

	/**
	 * 功能：重新开始上传一个任务，此函数只是重置任务， 任务的过程将由管理自动管理，不用手动开始任务
	 */
	public void restartUploadTask(UploadTask mUploadTaskList) {
		synchronized (mUploadMutex) {
			notifHm.remove(mUploadTaskList.getTaskId());
		}
		// The task stays marked paused (2) until the reset below completes, so an exception leaves
		// it failed rather than waiting.
		mUploadTaskList.setStatus(2);
		mUploadTaskList.getFileBean().setRemoteId("-1");
		mUploadTaskList.setFinishSize(0);
		try {
			String url = mUploadTaskList.getUrl();
			// split takes a regex, so "/upload?" matches "/uploa" with an optional "d". For
			// ".../x/upload?name=a", u[1] is "?name=a", and the rebuilt URL is GENERAL_URL + user
			// id + "/fcommon/-1/upload?name=a"; with no match, u[1] throws and the catch marks the
			// task failed.
			String[] u = url.split("/upload?");
			StringBuilder uploadUrl = new StringBuilder();
			uploadUrl.append(ConstData.GENERAL_URL);
			uploadUrl.append(AppContextData.getInstance().getUserBeanInstance()
					.getRemoteId());
			uploadUrl.append("/");
			uploadUrl.append("fcommon");
			uploadUrl.append("/");
			uploadUrl.append("-1");
			uploadUrl.append("/");
			uploadUrl.append("upload");
			uploadUrl.append(u[1]);
			mUploadTaskList.setUrl(uploadUrl.toString());
			// Both piece lists are emptied and init is set to false, so the task is treated as
			// uninitialised when it runs again.
			mUploadTaskList.getAllPieceList().clear();
			mUploadTaskList.getRunningPieceList().clear();
			mUploadTaskList.setInit(false);
			mUploadTaskList.setFailedStr(null);
			mUploadTaskList.setStatus(0);
		} catch (Exception e) {
			e.printStackTrace();
			mUploadTaskList.setFailedStr("上传失败,请重新上传");
			mUploadTaskList.setStatus(3);
		}
	}

	/**
	 * 功能：通过文件ID 中获取该任务
	 * 
	 * @param fileId
	 *            要获取文件引用
	 */
	public UploadTask getUploadTaskById(String fileId) {
		synchronized (mUploadMutex) {
			for (UploadTask baseTask : mUploadList) {
				// equals is called on each task's remote id, so every listed task needs a non-null
				// one; the first match is returned, or null if none matches.
				if (baseTask.getFileBean().getRemoteId().equals(fileId)) {
					return baseTask;
				}

			}
		}
		return null;

	}

	public List<BaseTask> getRunTask() {

		List<BaseTask> list = new ArrayList<BaseTask>();
		synchronized (mUploadMutex) {
			for (UploadTask baseTask : mUploadList) {
				if (baseTask.getStatus() == 1) {
					list.add(baseTask);
				}
			}
		}
		return list;
	}

	/**
	 * 暂停所有的任务
	 */
	public void puasedAllTasks() {
		synchronized (mUploadMutex) {

			for (UploadTask baseTask : mUploadList) {
				// Every task gets status 2, finished or failed ones included, so the worker starts
				// none of them until they are set back to 0.
				baseTask.setStatus(2);
			}
		}

	}

	/**
	 * 获得所有的任务列表
	 * 
	 * @return 返回任务列表
	 */
	public List<BaseTask> getAllTask() {
		// This is the live list, not a copy, so callers see later additions and removals.
		return mAllTaskList;
	}

	/**
	 * 获得所有已完成或已删除的任务，并将它们从任务列表中移除
	 * 
	 * @return 已完成或已删除的任务列表
	 */
	public List<BaseTask> getEndTask() {
		List<BaseTask> lst = new ArrayList<BaseTask>();
		// Matches are collected first and removed in a second loop, so the list is not changed
		// while it is iterated.
		for (BaseTask b : mAllTaskList) {
			if (b.isFinish() || b.getStatus() == 4) {
				lst.add(b);
			}
		}

		for (BaseTask b : lst) {
			mAllTaskList.remove(b);
		}
		return lst;
	}

	public void removeFinishTask(BaseTask baseTask) {
		synchronized (mUploadMutex) {
			// Both locks are taken, upload first; only finished tasks leave mAllTaskList, and
			// mUploadList is left unchanged.
			synchronized (mDownloadMutex) {
				if (baseTask.isFinish()) {
					mAllTaskList.remove(baseTask);
				}
			}
		}
	}

	/**
	 * 通过文件id获取备份任务
	 * 
	 * @param fileId
	 */
	public BaseTask getTaskById(String fileId) {

		return getUploadTaskById(fileId);
	}

	/**
	 * 删除资料备份任务通过任务id
	 * 
	 * @param taskId
	 */
	public void deleteUploadTaskByTaskId(long taskId) {

		synchronized (mUploadMutex) {
			for (UploadTask baseTask : mUploadList) {
				// The loop does not break, so every task with this id is marked deleted.
				if (baseTask.getTaskId() == taskId) {
					deleteUploadTask(baseTask);
				}

			}
		}

	}

	public void deleteAllTask() {
		synchronized (mUploadMutex) {
			for (UploadTask uploadTask : mUploadList) {
				deleteUploadTask(uploadTask);
			}
		}
	}

	/**
	 * 通过文件id删除任务
	 * 
	 * @param fileId
	 */
	public void removeTaskById(String fileId) {
		// The lookup uses the remote file id, not the task id; if nothing matches, nothing
		// changes.
		BaseTask baseTask = getTaskById(fileId);
		if (baseTask != null) {
			baseTask.setStatus(4);
		}

	}

	public List<UploadTask> getUploadList() {
		// This is the same list the worker thread reads and changes under mUploadMutex.
		return mUploadList;
	}

}
