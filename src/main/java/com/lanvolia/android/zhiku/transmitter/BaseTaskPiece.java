/*
 * Describes one piece of a task: an inclusive byte range, the bytes finished in that range, a
 * status code and a back reference to the owning task. Subclasses such as DownloadPiece set the
 * range and then update the status and finished size as they transfer.
 */
package com.lanvolia.android.zhiku.transmitter;

public class BaseTaskPiece {
	
	/**
	 * PIECE_TEMP_FAILED lets DownloadPiece try again, while PIECE_FAILED ends the piece at once.
	 */
	public static final int PIECE_WAITING = 0;
	public static final int PIECE_RUNNING = 1;
	public static final int PIECE_DONE = 2;
	public static final int PIECE_TEMP_FAILED = 3;    //连接出现问题（可重新下载）
	public static final int PIECE_FAILED = 4;    //下载失败(不可重新下载)

	protected int mPieceId;
	protected long mStartPos = 0;
	protected long mEndPos = 0;
	protected long mTmpStartPos = 0;
	protected long mTmpEndPos = 0;
	protected long mFinishSize = 0;
	protected int mStatus = PIECE_WAITING;
	/**
	 * The owning task, whose status and finished total the pieces read and update.
	 */
	protected BaseTask mTaskInfo = null;

	public BaseTaskPiece(BaseTask task) {
        mTaskInfo = task;
	}
	
    /**
     * 设置分片Id
     */
	public void setId(int id){
		mPieceId = id;
	}
	
	public int getId(){
		return mPieceId;
	}
	
	/**
	 * 分片开始位置
	 * @return
	 */
	public long getStartPosition(){
		return mStartPos;
	}
	
	/**
	 * 分片结束位置
	 * @return
	 */
	public long getEndPosition(){
		return mEndPos;
	}
	
	/**
	 * 设置分片口径范围
	 * @param startPos
	 * @param endPos
	 */
	public void setPieceRange(long startPos, long endPos) {
		mStartPos = startPos;
		mEndPos = endPos;
	}
	
	/**
	 * 当前分片所属的主任务
	 * @return
	 */
	public BaseTask getTask(){
		return this.mTaskInfo;
	}
	
	/**
	 * 获得已完成的分片量
	 * @return
	 */
	public long getFinishSize(){
		return mFinishSize;
	}
	
	public void setFinishSize(long len){
	    mFinishSize = len;
	}

	/**
	 * 获得当前分片状态
	 * @return
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * 设置当前分片状态
	 * @param status
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * 获得当前分片长度,BaseTaskPiece 等于下载长度
	 * @return
	 */
	public long getPieceLen(){
		// Both ends are inclusive, so start 0 and end 99 give 100 bytes.
		return mEndPos - mStartPos + 1;
	}
}
