/*
 * Uploads a local file to a server in pieces and tracks the progress. A worker thread
 * (UploadTasks) first runs init, which adds the file digest and extra id to the URL and fetches
 * the block layout. parseUploadResult then turns the server's JSON into UploadPiece entries.
 * uploadPieces polls every 500 ms: it starts unfinished pieces up to mMaxRunningThread, drops
 * finished ones and updates the speed. When every block is reported full, checkFinished queries
 * the same URL again to confirm completion, while status and counters live in BaseTask fields.
 */
package com.lanvolia.android.zhiku.transmitter;

import android.content.Intent;
import android.util.Log;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.MD5Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends BaseTask {

	/**
	 * Every piece from the last parsed block list; cleared and rebuilt on each successful parse.
	 */
	protected List<UploadPiece> mAllPieceList = new ArrayList<UploadPiece>();
	/**
	 * Pieces currently started, a subset of mAllPieceList capped at mMaxRunningThread and emptied
	 * when the upload loop ends.
	 */
	protected List<UploadPiece> mRunningPieceList = new ArrayList<UploadPiece>();

	/**
	 * Only touched by getPiceSize and setPiceSize.
	 */
	private int mPiceSize = 0;
	
	private String mParentId;

	public UploadTask() {
		super();
		mIsDownloadTask = false;
	}

	public UploadTask(FileBean fileBean, String url) {
		super(fileBean, url, false);
		mIsDownloadTask = false;
	}

	public List<UploadPiece> getAllPieceList() {
		return mAllPieceList;
	}

	public List<UploadPiece> getRunningPieceList() {
		return mRunningPieceList;
	}

	/**
	 * Builds the query URL once and asks the server for the block layout. file_md5 is added only
	 * if absent; if hashing throws IOException or OutOfMemoryError, the request goes on without
	 * it. The extra_id check keeps repeated calls from appending it twice. On the first 200 reply
	 * that parses, mIsInit is set and the method returns true.
	 */
	public boolean init() {
		String url = mUrl;
		if (!mUrl.contains("&file_md5=")) {

			try {
				mUrl = mUrl + "&file_md5="
						+ MD5Util.md5File(mFileBean.getLocalPath());
				url = mUrl;
			} catch (OutOfMemoryError error) {
				url = mUrl;
				error.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				url = mUrl;
			}
		}
		if (!mUrl.contains("&extra_id=")) {
			mUrl = mUrl.concat("&extra_id=").concat(
					URLEncoder.encode(mFileBean.getPaasId() + ""));
			url = mUrl;
		}
		final long _fileSize = mFileBean.getSize();

		CommonUtils.log("i",
				"--------------------------->>>>>初始化，开始拿分片0 filesize="
						+ _fileSize, url + "");
		AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();
		// Up to 5 attempts while the task is still running
		for (int i = 0; i < 5 && getStatus() == 1; i++) {
			String[] result = mAndroidHttpUitl.httpConnection("GET", mUrl,
					null);
			CommonUtils.log("i",
					"--------------------------->>>>>初始化，开始拿分片1 filesize="
							+ _fileSize, url);
			// result[0] is the status code and result[1] the body; a failed or unparseable reply
			// only uses up one attempt, with no pause between tries.
			if (result != null && result[0].equals("200")
					&& parseUploadResult(result[1], false)) {
				mIsInit = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * With isCheck false this reads the initial block layout; with isCheck true it confirms
	 * completion. It returns true if is_uploaded is 1, or if blocks were read and some remain
	 * unfilled. If all blocks are full, it returns whatever checkFinished returns. A non-200
	 * result field or a JSON error stores a message, sets status 3 and returns false.
	 */
	public boolean parseUploadResult(String result, boolean isCheck) {
		boolean isUpload = false;
		if (result != null && !result.equals("")) {
			if (isCheck) {
				CommonUtils.log("i",
						"--------------------------->>>>>上传完成，知库确认3,解析返回信息", result);
			} else {
				CommonUtils.log("i",
						"--------------------------->>>>>开始拿分片,解析分片信息", result);
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject != null && !jObject.equals("")) {
					int uploadResult = jObject.optInt("result");
					if (uploadResult == 200) {
						// Cleared up front so pieces from an earlier parse never mix with the new
						// layout.
						mAllPieceList.clear();
						boolean isUploaded = jObject.optInt("is_uploaded") == 1 ? true
								: false;
						if (isUploaded) {
							mFinishSize = mFileBean.getSize();
							mTaskStatus = 1;
							mIsFinish = true;
							if (isCheck) {
								CommonUtils
										.log("i",
												"--------------------------->>>>>上传完成，知库确认3 mIsFinish=",
												mIsFinish + "");
							} else {
								CommonUtils
										.log("i",
												"--------------------------->>>>>开始拿分片,解析分片信息, 服务器返回上传完成状态，上传结束",
												"");
							}
							return true;
						} else {
							// In confirmation mode a not-uploaded reply is a failure, and
							// returning here keeps checkFinished from recursing again.
							if (isCheck) {
								CommonUtils.log("i",
										"--------------------------->>>>>上传完成，知库确认3-1 ",
										"服务器返回错误的完成状态");
								return false;
							}

							mFileBean.setRemoteId(jObject.optString("file_id"));
							mFileBean.setPaasId(jObject.optString("paas_id"));
							// A "/-1/" segment is replaced by the returned file_id, e.g.
							// ".../-1/..." with file_id 42 becomes ".../42/...".
							if(mUrl.indexOf("/-1/")>0)
							{
								mUrl = mUrl.replace("/-1/", "/"
										+ mFileBean.getRemoteId() + "/");
							}
							// Cuts off the old extra_id and everything after it, then appends the
							// new paas_id; i > 0 skips the cut when the parameter is absent.
							int i = mUrl.lastIndexOf("&extra_id=");
							if (i > 0) {
								mUrl = mUrl.substring(0, i);
							}
							mUrl = mUrl.concat("&extra_id=").concat(
									URLEncoder.encode(mFileBean.getPaasId()
											+ ""));
							CommonUtils.log("i",
									"--------------------------->>>>>mUrl ",
									mUrl + "");
							mUploadUrl = jObject.optString("post_url");
							JSONArray jsonArr = jObject.optJSONArray("blocks");
							if (jsonArr == null) {
								return false;
							}
							int jsonLength = jsonArr.length();
							// isUpload starts true and any block whose is_full is not 1 clears it.
							// Blocks with is_full 1, 0, 1 therefore leave it false, and the method
							// returns true so that uploading continues.
							if (jsonLength != 0) {
								isUpload = true;
								mFinishSize = 0;
								for (int j = 0; j < jsonLength; j++) {
									JSONObject jsonobject = jsonArr
											.optJSONObject(j);
									long uploaded = jsonobject
											.optLong("uploaded");
									// Sums the uploaded bytes of all blocks reported by the
									// server; the total is reset before the blocks are read.
									mFinishSize += uploaded;
									long start = jsonobject.optLong("start");
									if (uploaded != 0) {
										// A partly sent block resumes at start + uploaded; for
										// example, start 0 with 100 bytes uploaded gives 100. When
										// nothing has been uploaded, start is used as given.
										start += uploaded;
									}
									long end = jsonobject.optLong("end");
									int n = jsonobject.optInt("n");
									UploadPiece piece = new UploadPiece(this,
											n, start, end, uploaded);
									if (jsonobject.optInt("is_full") == 1) {
										piece.setStatus(2);
									} else {
										isUpload = false;
									}
									piece.setFinishSize(uploaded);
									mAllPieceList.add(piece);
									// Records each block number n with its is_full flag in the
									// inherited map.
									mAllPieces.put(jsonobject.optInt("n"),
											jsonobject.optInt("is_full"));
								}
								if (isUpload) {
									CommonUtils
											.log("i",
													"--------------------------->>>>>所有分块上传完成，开始知库确认",
													"upload task");
									return  checkFinished();
								} else {
									return true;
								}
							} else {
								return false;
							}
						}
					} else {
						// One specific server message is replaced by a different failure text; any
						// other message is stored as is.
						String message = jObject.optString("message");
						if (message != null
								&& message.equals("帐号不存在或密码错误")) {
							setFailedStr("帐号被冻结，上传失败");
						} else {
							setFailedStr(message);
						}
						setStatus(3);
					}
				} else {
					setFailedStr("分片信息获取失败");
					setStatus(3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setFailedStr("分片信息获取失败");
				setStatus(3);
			}
		}
		return isUpload;
	}

	/**
	 * Sends mUrl again and parses the reply in confirmation mode. Unlike init, the loop stops at
	 * the first 200 reply even if parsing fails. Only non-200 replies are retried, up to 5 times
	 * while status is 1.
	 */
	public boolean checkFinished() {
		boolean isFinished = false;
		CommonUtils.log("i",
				"--------------------------->>>>>上传完成，知库确认0 filesize="
						+ mFileBean.getSize(), mUrl + "");
		AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();
		for (int i = 0; i < 5 && getStatus() == 1; i++) {
			String[] ret = mAndroidHttpUitl.httpConnection("GET", mUrl,null);
			CommonUtils.log("i",
					"--------------------------->>>>>上传完成，知库确认1 filesize="
							+ mFileBean.getSize(), mUrl);
			if (ret != null && ret[0].equals("200")) {
				CommonUtils.log("i",
						"--------------------------->>>>>上传完成，知库确认2 filesize="
								+ mFileBean.getSize(), mUrl);
				isFinished = parseUploadResult(ret[1], true);
				break;
			}
		}
		return isFinished;
	}

	public int getPiceSize() {
		return mPiceSize;
	}

	public void setPiceSize(int piceSize) {
		this.mPiceSize = piceSize;
	}

	@Override
	protected void updateDb() {

	}

	@Override
	public void process() {
		if (ListenNetState.haveInternet()) {
			CommonUtils.log("i", "--------------------------->>>>>启动上传任务",
					"开始");
			UploadTasks uploadThread = new UploadTasks();
			uploadThread.start();
		} else {
			CommonUtils.log("i", "--------------------------->>>>>启动上传任务",
					"失败");
			setFailedStr("网络连接失败，请检查网络设置");
			mTaskStatus = 3;
		}
	}

	/**
	 * Runs on the worker thread until status leaves 1, a running piece reports status 4, or
	 * isFinishTask holds. lastSize carries the previous total into each getSpeeds call.
	 */
	private void uploadPieces() {
		long lastSize = getFinishSize();
		while (mTaskStatus == 1) {
			addPiece2RunningList();
			if (!checkRunningList()) {
				mTaskStatus = 3;
				break;
			}
			// 速度
			lastSize = getSpeeds(lastSize);
			// 任务是否完成
			if (isFinishTask()) {
				break;
			}

			// 暂停500毫秒
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		CommonUtils.log("i", "mTaskStatus", mTaskStatus + "");
		// Emptied so that a later process call starts pieces again through addPiece2RunningList.
		mRunningPieceList.clear();
	}

	/**
	 * i starts at the number already running and grows with each newly started piece that is not
	 * status 2 and not already running. With a maximum of 3 and 1 running, at most 2 pieces start
	 * this round.
	 */
	private void addPiece2RunningList() {
		if (mAllPieceList.size() > 0 && mRunningPieceList.size() < mMaxRunningThread) {
			int i = mRunningPieceList.size();
			for (int j = 0, size = mAllPieceList.size(); j < size; j++) {
				UploadPiece piece = mAllPieceList.get(j);
				if (piece.getStatus() != 2 && !mRunningPieceList.contains(piece)) {
					mRunningPieceList.add(piece);
					piece.start();
					if (++i == mMaxRunningThread) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Drops pieces with status 2 and returns false at the first piece with status 4; other entries
	 * stay and hold their slots.
	 */
	private boolean checkRunningList() {
		Iterator<UploadPiece> itor = mRunningPieceList.iterator();
		while (itor.hasNext()) {
			UploadPiece piece = itor.next();
			if (piece.getStatus() == 2) {
				itor.remove();
			} else if (piece.getStatus() == 4) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Done if any piece reports isFinishAllPiece, or if the count of status-2 pieces reaches the
	 * list size. An empty list counts as done (0 >= 0), and any exception counts as not done.
	 */
	private boolean isFinishTask() {
		try {
			boolean close = false;
			int finishThreadCount = 0;
			for (UploadPiece piece : mAllPieceList) {
				if (piece.isFinishAllPiece()) {
					close = true;
					break;
				} else if (piece.getStatus() == 2) {
					finishThreadCount++;
				}
			}
			if (close) {
				Log.i("mIsFinish======>1", mIsFinish + "");
				return true;
				
			}
			if (finishThreadCount >= mAllPieceList.size()) {
				Log.i("mIsFinish======>2", "====" + mIsFinish);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Sampled every 500 ms, so the delta is doubled to get bytes per second
	private long getSpeeds(long lastSize) {
		long tmpSize = getFinishSize();
		long speeds = (tmpSize - lastSize) * 2;
		if (speeds != 0) {
			mSpeed = speeds;
		} else {
			mSpeed = mSpeed / 2;
		}
		return tmpSize;
	}

	/**
	 * Sets status 1, runs init only if not yet initialized, and broadcasts SAVE_TASKINFO_RECEIVER
	 * after a successful init. Pieces are uploaded only if init succeeded and the server did not
	 * already report the file as uploaded; a failed init sets status 3.
	 */
	private class UploadTasks extends Thread {

		@Override
		public void run() {
			mTaskStatus = 1;
			if (!mIsInit) {
				if (init()) {
					Intent intent = new Intent("SAVE_TASKINFO_RECEIVER");
					AppContextData.getInstance().getContext()
							.sendBroadcast(intent);
				}
			}
			if (mIsInit) {
				if(!mIsFinish){
					uploadPieces();
				}
			} else {
				mTaskStatus = 3;
			}
			super.run();
		}
	}

	public String getParentId() {
		return mParentId;
	}

	public void setParentId(String mParentId) {
		this.mParentId = mParentId;
	}
}
