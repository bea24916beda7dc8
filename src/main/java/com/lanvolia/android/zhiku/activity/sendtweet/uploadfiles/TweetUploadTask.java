/*
 * Uploads one local file in server-defined blocks, resuming from what the server says is already
 * stored. process checks the network and that the file exists, then startUpload moves a waiting
 * task to running. init GETs mUrl and parseUploadResult builds one TweetUploadPiece per block.
 * uploadPieces then sends the unfinished pieces in order. Every network loop runs only while
 * mTaskStatus is TASK_RUNNING, so changing the status from outside stops the work at its next
 * check.
 */
package com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles;

import com.lanvolia.android.zhiku.json.BaseJson;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetUploadTask {

	// 定义对文件上传的各种状态
	public static final int TASK_WAITING = 0;
	public static final int TASK_RUNNING = 1;
	public static final int TASK_PUASED = 2;
	public static final int TASK_FAILED = 3;
	public static final int TASK_DELETED = 4;

	/**
	 * Only startUpload moves WAITING to RUNNING; init, checkFinished and uploadPieces keep working
	 * only while the status stays RUNNING.
	 */
	private int mTaskStatus = TASK_WAITING; // 上传状态
	private String mLocalFilePath = null; // 上传的文件的本地存储路径
	private String mFileName = null; // 上传文件的名称
	private long mFileSize = 0; // 上传文件的大小
	private String mUrl = null; // 上传文件时获取的URL
	protected String mUploadUrl = ""; // POST上传的时候的网址
	private String mFileId = null; // 在知库中的文件ID

	/**
	 * Set true only by a successful init; initTask clears it so the next startUpload requests the
	 * block layout again.
	 */
	private boolean mIsInit = false; // 是否需要请求server，生成上传信息的标记,默认false
	private boolean mIsTaskFinish = false; // 任务是否完成
	/**
	 * Summed from each block's uploaded value in parseUploadResult, which adds onto the current
	 * value rather than resetting it; setTaskCompleteSize overwrites it.
	 */
	protected long mCompleteSize = 0; // 如果初始化完成，该字段会有值，代表已上传
										// 的数据大小

	protected List<TweetUploadPiece> mAllPieceList = new ArrayList<TweetUploadPiece>(); // 所有分块任务

	/**
	 * Maps each block number n to its is_full flag as read from the server; a later parse with the
	 * same numbers overwrites entries.
	 */
	Map<Integer, Integer> picesHm = new HashMap<Integer, Integer>();

	private int mPiceSize = 0; // 设置选取分块的大小
	String mFaileCause = null;// 失败原因

	public TweetUploadTask() {
	}

	/**
	 * If url contains the segment /-1/, the first layout response replaces it with the returned
	 * file id.
	 */
	public TweetUploadTask(long fileSize, String fileId, String fileName,
			String url, String localPath,String mTempId) {
		mFileSize = fileSize;
		mFileId = fileId;
		mUrl = url;
		mLocalFilePath = localPath;
		mFileName = fileName;
		tempId=mTempId;
	}

	/**
	 * 初始化
	 */
	public void initTask() {
		mIsInit = false;
	}

	public List<TweetUploadPiece> getAllPieceList() {
		return mAllPieceList;
	}

	private String tempId;

	public String getTempId() {
		return tempId;
	}

	public void setTempId(String tempId) {
		this.tempId = tempId;
	}

	/**
	 * 进行请求server，生成具体的分块上传信息。若初始化完成则会有已上传的数据大小
	 * 
	 * @return 初始化是否成功
	 */
	private boolean init() {
		boolean isSuccess = false;
		CommonUtils.log("i", "开始拿分片", mUrl);
		AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();
		// Up to five GETs of mUrl. Only a null result or a non-200 status leads to another try,
		// since any 200 response ends the loop whether or not it parses. On a parse failure, the
		// server's result message becomes mFaileCause for startUpload to return.
		for (int i = 0; i < 5 && mTaskStatus == TASK_RUNNING; i++) {
			String[] result = mAndroidHttpUitl.httpConnection("GET", mUrl, null);
			if (result != null && result[0].equals("200")) {
				if (parseUploadResult(result[1], false)) {
					isSuccess = true;
					mIsInit = isSuccess;
				} else {
					BaseJson baseJson = new BaseJson();
					mFaileCause = baseJson.parseResultMessage(result[1]);
				}
				break;
			}
		}
		return isSuccess;
	}

	/**
	 * 所有分块上传完成后，请求server，确认是否真的上传完成
	 * 
	 * @return true-完成，false-没有完成
	 */
	public boolean checkFinished() {
		boolean isFinished = false;
		CommonUtils.log("i", "--------------------------->>>>>上传完成，知库确认0 filesize="
				+ mFileSize, mUrl + "");
		AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();
		// Same retry rule as init; the result is the parse with isCheckFinished true, so only
		// is_uploaded equal to 1 counts as finished.
		for (int i = 0; i < 5 && mTaskStatus == TASK_RUNNING; i++) {
			String[] result = mAndroidHttpUitl.httpConnection("GET", mUrl, null);
			CommonUtils.log("i", "--------------------------->>>>>上传完成，知库确认1 filesize="
					+ mFileSize, mUrl);
			if (result != null && result[0].equals("200")) {
				CommonUtils.log("i", "--------------------------->>>>>上传完成，知库确认2 filesize="
						+ mFileSize, mUrl);
				isFinished = parseUploadResult(result[1], true);
				break;
			}
		}
		return isFinished;
	}

	/**
	 * 处理请求server后的到的结果
	 * 
	 * @param dataStr server返回的JSON内容
	 * @param isCheckFinished 是否为上传完成后的确认请求
	 * @return 解析是否成功
	 */
	public boolean parseUploadResult(String dataStr, boolean isCheckFinished) {
		boolean isSuccess = false;
		if (dataStr == null || dataStr.equals("")) {
			return isSuccess;
		}

		if (isCheckFinished) {
			CommonUtils.log("i", "--------------------------->>>>>上传完成，知库确认3,解析返回信息",
					dataStr + "");
		} else {
			CommonUtils.log("i", "--------------------------->>>>>开始拿分片,解析分片信息",
					dataStr + "");
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(dataStr);

			if (jsonObject == null || jsonObject.equals("")) {
				return isSuccess;
			}

			// The piece list is rebuilt from each response; a completion check also empties it,
			// because the clear happens before is_uploaded is read.
			mAllPieceList.clear();

			// 文件是否全部上传完成
			// 1-上传完成
			boolean isAllUploaded = false;
			if (jsonObject.optInt("is_uploaded") == 1) {
				isAllUploaded = true;
			}

			if (isAllUploaded) {
				// 所有的内容都已经上传完成，那么就可以认为上传结束了
				mTaskStatus = TASK_RUNNING;
				// Status is left RUNNING on a finished upload, so callers tell completion apart
				// through isTaskFinish.
				mIsTaskFinish = true;
				isSuccess = true;
				if (isCheckFinished) {
					CommonUtils.log(
							"i",
							"--------------------------->>>>>上传完成，知库确认3 mIsFinish=",
							mIsTaskFinish + "");
				} else {
					CommonUtils.log(
							"i",
							"--------------------------->>>>>开始拿分片,解析分片信息, 服务器返回上传完成状态，上传结束",
							"");
				}
			} else {
				if (isCheckFinished) {
					// 确认请求时服务器没有返回上传完成的状态
					CommonUtils.log("i",
							"--------------------------->>>>>上传完成，知库确认3-1",
							"服务器返回错误的完成状态");
					isSuccess = false;
				} else {
					mFileId = jsonObject.optString("file_id"); // 知库文件ID
					// Example: a url a/-1/b with file id 88 becomes a/88/b, so later requests,
					// including checkFinished, address the created file; a match at index 0 is not
					// replaced.
					if (mUrl.indexOf("/-1/") > 0) {
						mUrl = mUrl.replace("/-1/", "/" + mFileId + "/");
					}

					mUploadUrl = jsonObject.optString("post_url"); // POST上传的URL
					JSONArray jArr = jsonObject.optJSONArray("blocks");
					if (jArr == null) {
						return isSuccess;
					}
					int len = jArr.length();
					// A missing or empty blocks array makes the parse fail, so init reports
					// failure.
					if (len == 0) {
						return isSuccess;
					}
					// 判断是否全部分块都已经上传完成了
					boolean isAllBlockFull = true;
					for (int i = 0; i < len; i++) {
						JSONObject jobject = jArr.optJSONObject(i);
						long completeSize = jobject.optLong("uploaded"); // 已上传的大小

						mCompleteSize += completeSize;

						long start = jobject.optLong("start");
						// With start 100 and uploaded 50 the piece starts at 150. A block with
						// nothing uploaded keeps its start.
						if (completeSize != 0L) {
							start = start + completeSize;
						}

						long end = jobject.optLong("end");
						int piece_num = jobject.optInt("n");
						TweetUploadPiece taskPiece = new TweetUploadPiece(
								this, piece_num, start, end, completeSize);

						// Full blocks are marked done so uploadPieces skips them; the others
						// resume from the shifted start.
						if (jobject.optInt("is_full") == 1) {
							// 此任务分块已经是完成状态
							taskPiece.setPieceStatus(TweetUploadPiece.PIECE_DONE);
						} else {
							isAllBlockFull = false;
						}

						taskPiece.setFinishSize(completeSize);
						mAllPieceList.add(taskPiece);
						picesHm.put(jobject.optInt("n"),
								jobject.optInt("is_full"));

					}

					// When every block is already full, the result is whatever the completion
					// check returns, which issues a second GET and clears the pieces again.
					if (isAllBlockFull) {
						CommonUtils.log("i",
								"--------------------------->>>>>所有分块上传完成，开始知库确认",
								"upload task");
						return checkFinished();
					}
					isSuccess = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 开始不同类型的上传任务
	 */
	public String process() {
		// Returns a message to show on failure, or null when startUpload produced none; both early
		// failures here set TASK_FAILED. An exception from the file check is swallowed and the
		// upload goes ahead.
		if (ListenNetState.haveInternet()) {
			CommonUtils
					.log("i", "--------------------------->>>>>启动上传任务", "开始");
			try {
				File localFile = new File(mLocalFilePath);
				if (!localFile.exists()) {
					mTaskStatus = TASK_FAILED;

					return "原文件可能已被删除，如果要继续发布，请点击";
				}
			} catch (Exception e) {

			}
			return startUpload();
		} else {
			CommonUtils
					.log("i", "--------------------------->>>>>启动上传任务", "失败");
			mTaskStatus = TASK_FAILED;
			return "网络连接失败，请检查网络设置";
		}
	}

	/**
	 * 开始上传任务
	 */
	private String startUpload() {
		String result = null;
		// Only a waiting task starts; any other status returns null without a request.
		if (mTaskStatus == TASK_WAITING) {
			mTaskStatus = TASK_RUNNING; // 任务状态置为运行中
			if (!mIsInit) { // 是否需要请求server，生成上传信息的标记
				init();
			}
			if (mIsInit) {
				result = uploadPieces();
			} else {
				mTaskStatus = TASK_FAILED;
				if (mFaileCause != null) {
					result = mFaileCause;
				} else {
					result = "初始化失败,请重试";
				}
			}
		}
		return result;
	}

	/** 上传所有的分块任务 */
	private String uploadPieces() {
		int size = mAllPieceList.size();
		// Pieces upload one after another in list order. A status change away from RUNNING makes
		// the remaining iterations do nothing and return null. The first piece that does not end
		// as PIECE_DONE fails the whole task, and its message is returned.
		for (int i = 0; i < size; i++) {
			if (mTaskStatus == TASK_RUNNING) {
				TweetUploadPiece taskPiece = mAllPieceList.get(i);
				if (taskPiece.getPieceStatus() != TweetUploadPiece.PIECE_DONE) {
					String errorMessage = taskPiece.startUploadPiece();
					if (taskPiece.getPieceStatus() == TweetUploadPiece.PIECE_DONE) {
						continue;
					} else {
						mTaskStatus = TASK_FAILED;
						return errorMessage;
					}
				}
			}
		}
		return null;
	}

	// 检查全部上传是否完毕
	@SuppressWarnings("unused")
	private void isFinishTask() {
		int finishSize = 0;
		for (TweetUploadPiece iterator : mAllPieceList) {
			if (iterator.isFinishAllPiece()) {
				// 如果全部分块都已传完，则立即退出本函数。
				mIsTaskFinish = true;
				break;
			}

			if (iterator.getPieceStatus() == TweetUploadPiece.PIECE_DONE) {
				++finishSize;
			}
		}
		// 当完成的分块等于总分块数的时候，认为全部上传完毕。
		if (finishSize >= mAllPieceList.size()) {
			mIsTaskFinish = true;
		}
	}

	public int getTaskStatus() {
		return mTaskStatus;
	}

	public void setTaskStatus(int mTaskStatus) {
		this.mTaskStatus = mTaskStatus;
	}

	public String getTaskUrl() {
		return mUrl;
	}
	
	public String getTaskUploadUrl() {
		return mUploadUrl;
	}

	public void setTaskUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public long getTaskFileSize() {
		return mFileSize;
	}

	public String getTaskLocalPath() {
		return mLocalFilePath;
	}

	public void setTaskCompleteSize(long taskCompleteSize) {
		this.mCompleteSize = taskCompleteSize;
	}

	public boolean isTaskFinish() {
		return mIsTaskFinish;
	}

	public String getFileId() {
		return mFileId;
	}
}
