/*
 * Keeps the in-memory upload and download task queues and schedules them. The constructor starts
 * one polling thread per direction plus a save timer. Each thread wakes every second to count
 * running tasks, report new failures, drop deleted or finished tasks and start waiting tasks until
 * two run per direction. The public pause, delete, continue and restart methods only change a
 * task's status code, so the actual start and removal happen on the next scan. Each queue has its
 * own mutex, and the static mSavingTask flag is checked and set around every
 * SAVE_TASKINFO_RECEIVER broadcast.
 */
package com.lanvolia.android.zhiku.transmitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.model.FileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *传输任务管理
 *
 * 任务状态：0 等待，1 运行，2 暂停，3 失败，4 删除
 */
public class TaskManager {

	/**
	 * Return codes of addDownloadTask and addUploadTask; addUploadTask only ever returns
	 * TASK_ADD_SUCCESS.
	 */
	public static final  int TASK_IS_EXISTS = 1;
	public static final  int TASK_ADD_SUCCESS = 2;
	
	/**
	 * Broadcast action sent by the upload scan for a finished upload, with task_id and the remote
	 * id as file_id.
	 */
	public static final String TASK_FINISH = "TASK_FINISH";
	
	/**
	 * 同时最多运行传输任务数目
	 */
	private static final int MAX_RUNNING_TASK = 2;
	
	/**
	 * 上传队列操作锁
	 */
	private Object mUploadMutex = new Object();
	
	/**
	 * 下载队列操作锁
	 */
	private Object mDownloadMutex = new Object();

	/**
	 * 正在上传传即上传暂停的任务队列
	 */
	private List<UploadTask> mUploadList = new ArrayList<UploadTask>();
	
	/**
	 * 正在下载即下载暂停的任务队列
	 */
	private List<DownloadTask> mDownloadList = new ArrayList<DownloadTask>();
	
	/**
	 * 所有任务队列
	 */
	private List<BaseTask> mAllTaskList = new ArrayList<BaseTask>();
	
	/**
	 * 任务管理线程是否正在运行
	 */
	private volatile boolean mIsRunning = false;
	
	/**
	 * Created by dbTimer, which the constructor always calls, and cancelled by stopTaskManager.
	 */
	private Timer mTimer;
	
	/**
	 * 是否正在写任务到数据库
	 */
	public static boolean mSavingTask = false;
	
	/**
	 * Both scheduler threads set this to the application base context when they start; the scans
	 * send transfer_refrush and TASK_FINISH through it.
	 */
	private Context mContext = null;
	
	/**
	 * 通知管理集合
	 */
	private HashMap<Long, BaseTask> notifHm = new HashMap<Long, BaseTask>();
	/**构造函数**/
	public TaskManager(){
		// mIsRunning is an instance field that starts false, so this branch runs on every
		// construction and each TaskManager gets its own two threads and timer.
		if(!mIsRunning){
		//设置运行状态为true
		mIsRunning = true;
		//启动上传下载重新调度线程
		uploadThread.start();
		downloadThread.start();
		dbTimer();
		}
	}
	/**退出任务时 暂停所有任务 并设置状态为不运行状态**/
	public void stopTaskManager(){
		// Pausing first gives every queued task status 2, so later scans find no status 0 task to
		// start before the loops see mIsRunning false.
		puasedAllTasks();
		mIsRunning = false;
		mTimer.cancel();
	}
	
	/**
	 * Records a failed task the first time a scan sees it, so TR_FAILURE is sent once per failure;
	 * returns false when the id is already recorded. The continue and restart methods remove the
	 * id, so a later failure is reported again.
	 */
	private boolean markFailureNotified(long taskId, BaseTask task){
		synchronized(notifHm){
			if(notifHm.containsKey(taskId)){
				return false;
			}
			notifHm.put(taskId, task);
			return true;
		}
	}
	
	/**
	 * Both mutexes are held, upload then download, so neither scheduler sees a half-built queue
	 * while every task is sorted by isDownloadTask. A null list leaves all three lists unchanged.
	 */
	public void initTask(List<BaseTask> allTaskList){
		if(allTaskList!=null){
			synchronized(mUploadMutex){
			synchronized(mDownloadMutex){
			mAllTaskList.clear();
			mAllTaskList.addAll(allTaskList);
			mDownloadList.clear();
			mUploadList.clear();
			for(BaseTask task:mAllTaskList){
				if(task.isDownloadTask()){
					mDownloadList.add((DownloadTask)task);
				}else{
					mUploadList.add((UploadTask)task);
				}
			}
			}
			}
		}
	}
	
	/**
	 * After a 20-second delay and then every 20 seconds, broadcasts SAVE_TASKINFO_RECEIVER on the
	 * application context, unless mSavingTask is already set.
	 */
	private void dbTimer(){
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!mSavingTask){
					mSavingTask = true;
					Intent db_intent = new Intent("SAVE_TASKINFO_RECEIVER");
						AppContextData.getInstance().getContext().sendBroadcast(db_intent);
						mSavingTask = false;
					}
			}
		}, 20000, 20000);
	}
	/**
	 * 检查上传任务队列，查看是否有未完成的任务；如果没有，则不调度任务，如果有
	 * 且正在运行的任务数目少于最大传输任务，则启动
	 */
	Thread uploadThread = new Thread(){
		// Deleted and finished tasks are collected here and removed after the scan, because
		// removing from mUploadList inside the for-each would throw
		// ConcurrentModificationException.
		List<UploadTask> tempList = new ArrayList<UploadTask>();
		public void run() {
			mContext = AppContextData.getInstance().getBaseContext();
			while(mIsRunning){
				tempList.clear();
				// The size check runs outside the lock; an empty queue goes straight to the
				// one-second sleep.
				if(mUploadList.size() > 0){
					int num_runing = 0;//运行数目
					//扫描任务队列，统计正在运行的任务数目
					synchronized(mUploadMutex){
						
						for(UploadTask task : mUploadList){
							if(task.getStatus() == 1){
								++num_runing;
							}else if(task.getStatus() == 4){
									// A deleted task is queued for removal and triggers a save
									// broadcast and a transfer_refrush broadcast.
									tempList.add(task);
									if(mSavingTask==false){								
										mSavingTask = true;
										Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
										AppContextData.getInstance().getContext().sendBroadcast(i);
										Intent fresh_intent = new Intent("transfer_refrush");
										mContext.sendBroadcast(fresh_intent);
										mSavingTask = false;
									}
							}else if(task.getStatus() == 3){
								// A failed task stays in the queue; index 0 in the TR_FAILURE
								// extras marks it as an upload.
								long taskId =  task.getTaskId();
								if(markFailureNotified(taskId, task)){
									Intent intent = new Intent(TabMainInfoActivity.TR_FAILURE);
									Bundle b = new Bundle();
									b.putInt("index", 0);
									b.putLong("task_id",task.getTaskId());
									intent.putExtras(b);
									AppContextData.getInstance().getContext().sendBroadcast(intent);
								}
							}
							// Finish is checked apart from status, so a finished task still at
							// status 1 is counted in num_runing for this pass and also collected;
							// contains stops a deleted and finished task being added twice.
							if(task.isFinish()){
								if(!tempList.contains(task)) tempList.add(task);
								if(!mSavingTask){								
									mSavingTask = true;
									Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
									AppContextData.getInstance().getContext().sendBroadcast(i);
									Intent fresh_intent = new Intent("transfer_refrush");
									mContext.sendBroadcast(fresh_intent);
									
									mSavingTask = false;
								}
								//发送任务完成的广播
								Intent intent = new Intent(TASK_FINISH);
								intent.putExtra("task_id", task.getTaskId());
								intent.putExtra("file_id", task.getFileBean().getRemoteId());
								mContext.sendBroadcast(intent);
							}
						}
					}
					
					//从队列中移除已删除和已完成的任务
					synchronized(mUploadMutex){
						
						// Removal runs in a second locked pass, after iteration has ended;
						// finished uploads only leave the queue, while deleted ones may also lose
						// their remote record.
						for(UploadTask t : tempList){
							mUploadList.remove(t);
							if(t.getStatus() == 4){
								/*
								 * 删除任务时，如果在云端已经生成File文件
								 * 则删除File记录
								 */
								FileBean fb = t.getFileBean();
								String fID = fb.getRemoteId();
								if(fID != null && !fID.equals("")){
									FileApi fileApi = new FileApi();
									fileApi.deleteFile(fID);
								}
							}
						}
					}
					
					tempList.clear();
					
					// Example: with one task at status 1, num is 1 and at most one waiting task
					// starts this pass; with two running, none start.
					int num = MAX_RUNNING_TASK - num_runing;
					
					//启动等待中的任务，直到达到最大运行数目
					if(num > 0){
						synchronized(mUploadMutex){
							for(UploadTask task : mUploadList){
								// Only status 0 tasks start; paused (2) and failed (3) tasks wait
								// for a continue or restart call to set them back to 0.
								if(task.getStatus() == 0){
									//删除过期的fid
									FileBean fb = task.getFileBean();
									String fID = fb.getRemoteId();
									// A task flagged by restartUploadTask drops its old remote id
									// before it starts, so process() runs without one; ids equal
									// to "-1" are not deleted.
									if(fID != null && !fID.equals("") 
											&& !fID.equals("-1") && task.isReStart()){
										FileApi fileApi = new FileApi();
										fileApi.deleteFile(fID);
										fb.setRemoteId(null);
										task.setIsReStart(false);
									}
									task.process();
									// The predecrement counts the task just started, and the loop
									// stops once the free slots are used.
									if(--num <= 0){
										break;
									}
								}
							}
						}
					}
				}
				
				try {
					// An interrupt is only printed, and the loop goes on while mIsRunning is true.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	};
	
	/**
	 * 检查下载队列，查看是否有未完成的任务；如果没有，则不调度任务，如果有
	 * 且正在运行的任务数目少于最大传输任务，则启动
	 */
	Thread downloadThread = new Thread(){
		// Runs the same scan as the upload thread, except that TR_FAILURE carries index 1,
		// finished downloads send no TASK_FINISH and removal makes no remote call.
		List<DownloadTask> tempList = new ArrayList<DownloadTask>();
		public void run() {
			mContext = AppContextData.getInstance().getBaseContext();
			while(mIsRunning){
				tempList.clear();
				if(mDownloadList.size() > 0){
					int num_runing = 0;//运行数目
					
					//扫描任务队列，统计正在运行的任务数目
					synchronized(mDownloadMutex){
						for(DownloadTask task : mDownloadList){
							if(task.getStatus() == 1){
								++num_runing;
							}else if(task.getStatus() == 4){
								tempList.add(task);
								if(mSavingTask==false){								
									mSavingTask = true;
									Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
									AppContextData.getInstance().getContext().sendBroadcast(i);
									Intent fresh_intent = new Intent("transfer_refrush");
									mContext.sendBroadcast(fresh_intent);
									mSavingTask = false;
								}
							}else if(task.getStatus() == 3){
								long taskId =  task.getTaskId();
								if(markFailureNotified(taskId, task)){
									Intent intent = new Intent(TabMainInfoActivity.TR_FAILURE);
									Bundle b = new Bundle();
									b.putInt("index", 1);
									b.putLong("task_id",task.getTaskId());
									intent.putExtras(b);
									AppContextData.getInstance().getContext().sendBroadcast(intent);
								}
							}
							if(task.isFinish()){
								tempList.add(task);	
								// For a finished download, the save broadcast carries the file
								// extension, local path and is_app flag for its receiver.
								if(!mSavingTask){								
									mSavingTask = true;
									Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
									//传递后缀名类型
									i.putExtra("ext", task.getFileBean().getExtType());
									//传递文件存储路径
									i.putExtra("path", task.getFileBean().getLocalPath());
									Log.i("=====================", task.getFileBean().getLocalPath());
									//判断是否为应用中心应用
									i.putExtra("is_app", task.isAppCenture());
									AppContextData.getInstance().getContext().sendBroadcast(i);
									Intent fresh_intent = new Intent("transfer_refrush");
									mContext.sendBroadcast(fresh_intent);
									mSavingTask = false;
								}
							}
						}
					}
					
					//从队列中移除已删除和已完成的任务
					synchronized(mDownloadMutex){
						// Removing a task that was collected twice, as deleted and as finished,
						// drops it on the first call and does nothing on the second.
						for(DownloadTask t : tempList){
							mDownloadList.remove(t);
						}
					}
					
					tempList.clear();
					
					int num = MAX_RUNNING_TASK - num_runing;
					
					//启动等待中的任务，直到达到最大运行数目
					if(num > 0){
						synchronized(mDownloadMutex){
							for(DownloadTask task : mDownloadList){
								if(task.getStatus() == 0){
									task.process();
									if(--num <= 0){
										break;
									}
								}
							}
						}
					}

				}
				
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * No duplicate check is made for uploads. The task also goes into mAllTaskList, where it stays
	 * after the scheduler drops it from the queue.
	 */
	public int addUploadTask(UploadTask task){
		synchronized(mUploadMutex){
				mUploadList.add(task);			
				//添加任务到统计队列
				mAllTaskList.add(task);
				return TASK_ADD_SUCCESS;
		}
	}
	
	/**
	 * Status 2 keeps the scheduler from starting the task; the save broadcast is skipped when
	 * mSavingTask is already set.
	 */
	public void pausedUploadTask(UploadTask task){
		task.setStatus(2);
		if(mSavingTask==false){								
			mSavingTask = true;
			Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
			AppContextData.getInstance().getContext().sendBroadcast(i);
			mSavingTask = false;
		}
	}
	
	/**
	 * Only marks the task; the next upload scan removes it and deletes its remote file record if
	 * it has one.
	 */
	public void deleteUploadTask(UploadTask task){
		task.setStatus(4);
	}
	/**
	 * Marks every queued upload whose task id matches, so duplicate ids are all deleted.
	 */
	public void deleteUploadTaskByTaskId(long taskId){
		for(UploadTask task : mUploadList){
			if(task.getTaskId() == taskId){
				deleteUploadTask(task);
			}
		}
	}
	/**
	 * Clearing the failure record lets a later failure be broadcast again, and status 0 makes the
	 * task eligible at the next scan; paused and failed tasks both come back this way.
	 */
	public void continueOrRetryUploadTask(UploadTask task){
		task.setFailedStr(null);
		synchronized(notifHm){ notifHm.remove(task.getTaskId()); }
		task.setStatus(0);
	}
	
	public void restartUploadTask(UploadTask task){
		synchronized(notifHm){ notifHm.remove(task.getTaskId()); }
		// Status 2 keeps the scheduler from starting the task while its url and pieces are reset.
		// Status 0 is set last to queue it again. isReStart makes the next start delete the old
		// remote file.
		task.setStatus(2);
		task.setIsReStart(true);
		task.setFinishSize(0);
		try {
			// String.split takes a regex, so "/upload?" matches "/upload". Example:
			// ".../fcommon/5/upload?a=1" yields url1[1] = "?a=1", and the new URL is GENERAL_URL +
			// user id + "/fcommon/-1/upload?a=1".
			String[] url1 = task.getUrl().split("/upload?");
			String url = "";
			//分片上传，普通上传时处理
			if(url1.length > 1){
				url = ConstData.GENERAL_URL
						+ AppContextData.getInstance().getUserBeanInstance().getRemoteId()
						+"/fcommon"
						+"/"
						+"-1"
						+"/upload" 
						+url1[1];
			}else{
				// If the URL contains neither path, url1 has one element and url1[1] throws; the
				// catch then marks the task failed.
				url1 = task.getUrl().split("/get_super_file_blocks?");
				
				url = ConstData.GENERAL_URL
						+ AppContextData.getInstance().getUserBeanInstance().getRemoteId()
						+"/fcommon"
						+"/"
						+"-1"
						+"/get_super_file_blocks" 
						+url1[1];
			}
			
			task.setUrl(url);
			// The piece lists are emptied and the init flag cleared before status goes back to 0,
			// so the next start does not reuse old pieces.
			task.getAllPieceList().clear();
			task.getRunningPieceList().clear();
			task.setInit(false);
			task.setFailedStr(null);
			task.setStatus(0);
		
		} catch (Exception e) {
			e.printStackTrace();
			// Status 3 makes the next upload scan send TR_FAILURE, because the failure record was
			// cleared at the top of this method.
			task.setFailedStr("上传失败,请重新上传");
			task.setStatus(3);
		}
	}
	
	/**
	 * 根据文件id获取上传任务对象
	 * @param fileId 文件id
	 * @return 上传任务对象
	 */
	public UploadTask getUploadTaskById(String fileId){
		// Tasks without a remote id are skipped, so a null fileId never matches.
		synchronized(mUploadMutex){
			for(UploadTask task : mUploadList){
				String remoteId = task.getFileBean().getRemoteId();
				if(remoteId != null && remoteId.equals(fileId)){
					return task;
				}
			}
		}

		return null;
	}
	
	/**
	 * 添加下载任务，若已存在相同文件id的任务则不添加
	 */
	public int addDownloadTask(DownloadTask task){
		// Duplicates are matched on remote id; two tasks that both have a null remote id count as
		// the same.
		synchronized(mDownloadMutex){
			String localPath = task.getFileBean().getRemoteId();
			for(DownloadTask dataTask : mDownloadList){
				String otherId = dataTask.getFileBean().getRemoteId();
				if(localPath == null ? otherId == null : localPath.equals(otherId)){
					return TASK_IS_EXISTS;
				}				
			}
				mDownloadList.add(task);			
				//添加任务到统计队列
				mAllTaskList.add(task);
				return TASK_ADD_SUCCESS;
		}
}
	
	/**
	 * Same as pausedUploadTask, for a download.
	 */
	public void pausedDownloadTask(DownloadTask task){
		task.setStatus(2);
		if(mSavingTask==false){								
			mSavingTask = true;
			Intent i = new Intent("SAVE_TASKINFO_RECEIVER");
			AppContextData.getInstance().getContext().sendBroadcast(i);
			mSavingTask = false;
		}
	}
	
	/**
	 * Only marks the task; the next download scan removes it from the queue.
	 */
	public void deleteDownloadTask(DownloadTask task){
		task.setStatus(4);
	}
	
	public void continueOrRetryDownloadTask(DownloadTask task){
		task.setFailedStr(null);
		synchronized(notifHm){ notifHm.remove(task.getTaskId()); }
		task.setStatus(0);
	}
	
	/**
	 * Works like restartUploadTask but without rebuilding the URL or deleting a remote record:
	 * status 2 during the reset, then 0 to queue the task again.
	 */
	public void restartDownloadTask(DownloadTask task){
		synchronized(notifHm){ notifHm.remove(task.getTaskId()); }
		task.setFailedStr(null);
		task.setStatus(2);
		task.setFinishSize(0);
		task.getAllPieceList().clear();
		task.getRunningPieceList().clear();
		task.setInit(false);
		task.setStatus(0);
	}
	
	/**
	 * 根据文件id获取下载任务对象
	 * @param fileId 文件id
	 * @return 下载任务对象
	 */
	public DownloadTask getDownloadTaskById(String fileId){
		// Returns the first queued download whose remote id equals fileId.
		synchronized(mDownloadMutex){
			for(DownloadTask task : mDownloadList){
				if(task.getFileBean().getRemoteId().equals(fileId)){
					return task;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * 获取正在运行的任务
	 */
	public List<BaseTask> getRunTask(){
		// Builds a new list on each call, uploads first, from tasks at status 1.
		List<BaseTask> tkList = new ArrayList<BaseTask>();
		for(UploadTask task : mUploadList){
			if(task.getStatus() == 1){
				tkList.add(task);
			}
		}
		for(DownloadTask task : mDownloadList){
			if(task.getStatus() == 1){
				tkList.add(task);
			}
		}
		return tkList;
	}
	/**
	 * Paused (2) and failed (3) tasks together, uploads before downloads.
	 */
	public List<BaseTask> getPauseAndFailedTask(){
		List<BaseTask> tkList = new ArrayList<BaseTask>();
		for(UploadTask task : mUploadList){
			if(task.getStatus() == 3
					|| task.getStatus() == 2){
				tkList.add(task);
			}
		}
		for(DownloadTask task : mDownloadList){
			if(task.getStatus() == 3
					|| task.getStatus() == 2){
				tkList.add(task);
			}
		}
		return tkList;
	}
	/**
	 * 获取排队等待的任务
	 */
	public List<BaseTask> getWaitingTask(){
		List<BaseTask> tkList = new ArrayList<BaseTask>();
		for(UploadTask task : mUploadList){
			if(task.getStatus() == 0){
				tkList.add(task);
			}
		}
		for(DownloadTask task : mDownloadList){
			if(task.getStatus() == 0){
				tkList.add(task);
			}
		}
		return tkList;
	}
	/**
	 * 暂停所有任务
	 */
	public void puasedAllTasks(){
		// Each queue is paused under its own lock, downloads first; running tasks get status 2 as
		// well.
		synchronized(mDownloadMutex){
			for(DownloadTask task : mDownloadList){
				task.setStatus(2);
			}
		}
		
		synchronized(mUploadMutex){
			for(UploadTask task : mUploadList){
				task.setStatus(2);
			}
		}
	}
	
	/**
	 * 获取所有的任务对象
	 * @return 任务队列
	 */
	public List<BaseTask> getAllTask(){
		// Returns the live list, not a copy, so callers read and change the manager's own state.
		return mAllTaskList;
	}
	
	/**
	 * 从所有的任务队列中获取已经完成或已删除的任务，这些任务将被
	 * 这个方法从总的任务队列中删除，由调用者处理
	 */
	public List<BaseTask> getEndTask(){
		// Matching tasks are collected first and removed afterwards, because removing inside the
		// for-each would throw ConcurrentModificationException; the returned tasks are no longer
		// in mAllTaskList.
		List<BaseTask> tk = new ArrayList<BaseTask>();
		for(BaseTask task : mAllTaskList){
			if(task.isFinish() || task.getStatus() == 4){
				tk.add(task);
			}
		}
		
		for(BaseTask task : tk){
			mAllTaskList.remove(task);
		}
		return tk;
	}
	/***
	 * 从所有的任务对象中删除一个已经完成的任务
	 */
	public void removeFinishTask(BaseTask t){
		// Takes both mutexes in the same order as initTask; a task that is not finished stays in
		// the list.
		synchronized(mUploadMutex){
			synchronized(mDownloadMutex){
				if(t.isFinish()){
					mAllTaskList.remove(t);
				}
			}
		}
	}
	
	/**
	 * 根据文件id获取传输任务
	 * @param fileId 文件id
	 * @return 传输任务
	 */
	public BaseTask getTaskById(String fileId){
		// Downloads are searched first, so when both queues hold this remote id the download is
		// returned.
		BaseTask task = getDownloadTaskById(fileId);
		if(task == null){
			task = getUploadTaskById(fileId);
		}
		return task;
	}
	
	/**
	 * 根据文件id删除传输任务
	 * @param fileId 文件id
	 */
	public void removeTaskById(String fileId){
		// Only marks the task as deleted; the matching scheduler thread removes it on its next
		// scan.
		BaseTask task = getDownloadTaskById(fileId);
		if(task == null){
			task = getUploadTaskById(fileId);
		}
		if(task != null){
			task.setStatus(4);
		}
	}
	
	/**
	 * The live queue lists are returned, not copies.
	 */
	public List<UploadTask> getUploadList(){
		return this.mUploadList;
	}
	
	public List<DownloadTask> getDownloadList(){
		return this.mDownloadList;
	}

	
}
