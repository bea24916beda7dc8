/*
 * Holds the shared state of one transfer task: status code, URL, file info, total finished bytes
 * and a map of finished pieces. Subclasses supply process and updateDb. Both constructors take the
 * app Context from the AppContextData singleton and assign an id through getTaskId. Pieces such as
 * DownloadPiece read the status to decide whether to keep transferring. They add their bytes to
 * the finished size while holding the task's lock, and they record themselves in the pieces map
 * when done.
 */
package com.lanvolia.android.zhiku.transmitter;

import android.content.Context;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.FileBean;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract public class BaseTask {
	
	/**
	 * Status codes stored in mTaskStatus; DownloadPiece keeps reading only while the status equals
	 * TASK_RUNNING.
	 */
	public static final int TASK_WAITING = 0;
	public static final int TASK_RUNNING = 1;
	public static final int TASK_PUASED = 2;
	public static final int TASK_FAILED = 3;
	public static final int TASK_DELETED = 4;

	protected Context mContext;
	/*
	 * 是否是重新启动任务
	 */
	protected boolean mIsReStart = false;
	protected long mTaskId = 0;
	protected long mMaxRunningThread = 1;
	
	FileBean mFileBean = null;
	protected String mUrl = "";
	protected String mUploadUrl = "";
	protected int mTaskStatus = TASK_WAITING;
	protected boolean mIsDownloadTask = true;
	protected long mFinishSize = 0;
	protected boolean mIsFinish = false;
	// 任务平均下载速度
	protected long mSpeed = 0;
	protected boolean mIsInit = false;
	protected String mAllPiecesStr = "";
	protected String mFailedStr = null;
	protected int mType = 0;
	/**
	 * Maps piece id to a done marker; DownloadPiece puts the value 1 for each piece it finishes.
	 */
	protected HashMap<Integer, Integer> mAllPieces = new HashMap<Integer, Integer>();
	
	public BaseTask(){
		mContext = AppContextData.getInstance().getContext();
		// mTaskId is still 0 here, so getTaskId generates a fresh id.
		mTaskId = getTaskId();
	}
	
	public BaseTask(FileBean fileBean, String url, boolean isDownload) {
		mFileBean = fileBean;
		mUrl = url;
		mIsDownloadTask = isDownload;
		mContext = AppContextData.getInstance().getContext();
		mTaskId = getTaskId();
	}
	
	public boolean isReStart(){
		return mIsReStart;
	}
	
	public void setIsReStart(boolean flag){
		mIsReStart = flag;
	}
	
	public boolean isInit(){
		return mIsInit;
	}
	
	public void setType(int type){
		mType = type;
	}
	
	public int getType(){
		return mType;
	}

	/*
	 * 是否需重新加载任务
	 */
	public void setInit(boolean isAbsent){
		mIsInit = isAbsent;
	}
	
	/**
	 * 获得已完成的下载量
	 * @return
	 */
	public long getFinishSize(){
		// Clamps the count to the file size and writes the clamped value back; e.g. size 1000 with
		// 1024 counted returns 1000. This needs mFileBean to be set.
		if(mFinishSize>=mFileBean.getSize()){
			mFinishSize=mFileBean.getSize();
		}
		return mFinishSize;
	}
	
	public void setFinishSize(long len){
	    mFinishSize = len;
	}
	
	/**
	 * 当前是否是下载任务
	 * @return
	 */
	public boolean isDownloadTask() {
		return mIsDownloadTask;
	}

	public long getSpeed() {
		return mSpeed;
	}

	/**
	 * 获得下载文件的URL
	 * @return
	 */
	public String getUrl() {
		// A null URL is replaced by an empty string, so callers never receive null.
		if(mUrl == null)
			mUrl = "";
		return mUrl;
	}

	/**
	 * 获得下载的文件信息
	 * @return
	 */
    public FileBean getFileBean(){
    	// Lazily creates an empty FileBean so this getter never returns null.
    	if(mFileBean == null)
    		mFileBean = new FileBean();
    	return mFileBean;
    }
    
    public void setFileBean(FileBean bean){
    	mFileBean = bean;
    }

	/**
	 * 获得当前任务状态
	 * @return
	 */
	public int getStatus() {
		return mTaskStatus;
	}

	/**
	 * 设置当前任务状态
	 * @param status
	 */
	public void setStatus(int status) {
		// For a download task, setting TASK_DELETED also removes the local file at the bean's
		// path; upload tasks keep their file.
		this.mTaskStatus = status;
		//删除下载任务时删除本地文件
		if(status == TASK_DELETED && isDownloadTask()){
			File file = new File(mFileBean.getLocalPath());
			if(file.exists())
				file.delete();
		}
	}


	/**
	 * 设置下载任务的URL
	 * 
	 * @param uri
	 */
	public void setUrl(String uri) {
		mUrl = uri;
	}

	/**
	 * 判断是否已下载完成
	 * @return
	 */
	public boolean isFinish() {
		return mIsFinish;
	}

	abstract protected void updateDb();

	/**
	 * 开始下载过程
	 */
	abstract public void process();

	public HashMap<Integer, Integer> getAllPieces() {
		return mAllPieces;
	}
	
	public String getAllPiecesStr(){
		// Joins the map values with commas in HashMap iteration order; e.g. two finished pieces
		// give "1,1", and an empty map gives "".
		Iterator<Map.Entry<Integer, Integer>> iter = mAllPieces.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry) iter.next();
			Integer val = (Integer) entry.getValue();
			sb.append(","+entry.getValue());
		}
		
		// substring(1) drops the leading comma added before the first value.
		return sb.length()>0 ? sb.substring(1) : "";
	}

	public void setAllPiecesStr(String str){
		mAllPiecesStr = str;
	}
	
	/**
	 * 获得任务的Id,如果mTaskId是0，则重新生成一个
	 * @return
	 */
	public long getTaskId() {
		// The id is the current epoch milliseconds plus 0 to 999; e.g. time 1700 plus random 42
		// gives 1742. Calling setTaskId(0) makes the next call regenerate it.
		if(mTaskId==0){
			mTaskId = new Date().getTime() + random();
		}
		return this.mTaskId;
	}

	public void setTaskId(long taskId){
		mTaskId = taskId;
	}
	
	public String getFailedStr() {
		return mFailedStr;
	}

	public void setFailedStr(String failedStr) {
		this.mFailedStr = failedStr;
	}

	private long random(){
		// Math.random() is in [0,1), so the truncated product is 0 to 999.
		return (long)(Math.random()*1000);
	}
}
