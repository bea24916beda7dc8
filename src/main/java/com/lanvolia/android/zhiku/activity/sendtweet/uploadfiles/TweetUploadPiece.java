/*
 * Uploads one byte range of a task's local file to the server in 256 KB POST windows, retrying the
 * whole piece on temporary failure. startUploadPiece drives up to five attempts. Each attempt
 * calls upload, which sends the current window and hands the reply to parseUploadResult. While the
 * server does not report the piece full, parseUploadResult advances the window and calls upload
 * again. Progress is shared through the task's piece list, its completion map picesHm and its
 * total complete size. The last piece to finish asks the task to confirm completion.
 */
package com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TweetUploadPiece {

	// 片状态
	public static final int PIECE_WAITING = 0;
	public static final int PIECE_RUNNING = 1;
	public static final int PIECE_DONE = 2;
	/**
	 * TEMP_FAILED is only an intermediate state: startUploadPiece retries it and turns it into
	 * FAILED once its attempts run out.
	 */
	public static final int PIECE_TEMP_FAILED = 3;
	public static final int PIECE_FAILED = 4;

	private int mPieceStatus = PIECE_WAITING;

	private int mPieceId;
	/**
	 * Bytes the server reported as received for this piece; it may be set from another piece's
	 * parseUploadResult call via setFinishSize.
	 */
	protected long mFinishSize = 0;
	/**
	 * Piece bounds; the bytes sent are end minus start, so mEndPos itself is never sent.
	 */
	private long mStartPos = 0;
	private long mEndPos = 0;

	protected TweetUploadTask mTaskInfo = null;

	CommonUtils cu = new CommonUtils();

	/**
	 * Current window inside the piece; it advances only after a successful reply that is not full,
	 * so a retry resends the same window.
	 */
	long mTmpStartPos = 0;
	long mTmpEndPos = 0;

	/**
	 * Set per instance only by the piece whose reply completed the last entry of picesHm.
	 */
	private boolean mIsFinishAllPiece = false;

	/**
	 * 缺省构造方法
	 */
	public TweetUploadPiece() {
	}

	/**
	 * completeSize is not stored. Example: startPos 0 and endPos 600000 give a first window of 0
	 * to 262144.
	 */
	public TweetUploadPiece(TweetUploadTask taskInfo, int pieceId,
			long startPos, long endPos, long completeSize) {

		this.mTaskInfo = taskInfo;
		this.mPieceId = pieceId;
		this.mStartPos = startPos;
		this.mEndPos = endPos;
		this.mTmpStartPos = mStartPos;
		// 每次上传 256KB
		this.mTmpEndPos = mTmpStartPos + 256 * 1024;

		if (mTmpEndPos >= mEndPos) {
			mTmpEndPos = mEndPos;
		}

	}

	/**
	 * 判断是否完成所有分片的上传
	 * 
	 * @return
	 */
	public boolean isFinishAllPiece() {
		return this.mIsFinishAllPiece;
	}

	/**
	 * Returns null when the piece finished or was paused, otherwise a user-facing error message;
	 * mPieceStatus holds the final state.
	 */
	public String startUploadPiece() {

		mPieceStatus = PIECE_RUNNING;
		String result = null;

		// Up to five attempts, each only while the task status equals 1; any other status stops
		// the loop quietly.
		for (int i = 0; i < 5; i++) {

			if (mTaskInfo.getTaskStatus() == 1) {

				if (!ListenNetState.haveInternet()) {

					mPieceStatus = PIECE_FAILED;
					return "网络连接失败，请检查网络设置";

				}

				// 再次上传前，判断文件是否已经被删除
				File file;

				// Any exception here, not only a missing file, marks the piece FAILED with the
				// deleted-file message.
				try {
					file = new File(mTaskInfo.getTaskLocalPath());

					if (!file.exists()) {
						mPieceStatus = PIECE_FAILED;
						return "文件已被删除";
					}

					result = upload();

				} catch (Exception e) {

					mPieceStatus = PIECE_FAILED;
					return "文件已被删除";
				}

				// PIECE_TEMP_FAILED, WAITING and -1 all fall through to a 3 second pause and
				// another attempt.
				if ((mPieceStatus == PIECE_DONE)
						|| (mPieceStatus == PIECE_FAILED)) {
					break;
				} else {
					mPieceStatus = PIECE_RUNNING;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				break;
			}
		}
		// Exhausted retries become a permanent failure, so callers only see DONE, FAILED, WAITING
		// or -1.
		if (mPieceStatus == PIECE_TEMP_FAILED) {
			mPieceStatus = PIECE_FAILED;
		}

		if (result != null) {
			return result;
		} else {
			return null;
		}

	}

	/**
	 * Returns null on success or pause and a message on error. The null-URL and SD card checks
	 * mark the piece FAILED, while exceptions mark it TEMP_FAILED so it is retried.
	 */
	private String upload() {

		if (mTaskInfo.getTaskUploadUrl() == null) {

			mPieceStatus = PIECE_FAILED;
			return "获取上传地址失败,请重试";

		} else {

			if (cu.sdCardExist() == false) {
				mPieceStatus = PIECE_FAILED;
				return "sdCard加载不正常";
			}

			HttpURLConnection connection = null;
			OutputStream outStream = null;
			FileInputStream fis = null;
			InputStream is = null;

			try {

				// The piece id is appended directly to the task's upload URL.
				URL url = new URL(mTaskInfo.getTaskUploadUrl() + mPieceId);

				CommonUtils.log("i", "------------------->>>>>>>>分片上传 tweet 1",
						"启动任务==" + mTaskInfo.mUploadUrl + mPieceId);
				AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();

				connection = mAndroidHttpUitl.getHttpURLConnection(url);
				// 允许输入流
				connection.setDoInput(true);
				// 允许输出流（注意：必须设置成true,默认为false）
				connection.setDoOutput(true);
				// 不允许使用缓存（必须要设置为 false)
				connection.setUseCaches(false);
				// 设置HTTP访问的方法
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(60000);
				
				
				String CONTENT_TYPE = "application/octet-stream";
				
				UserBean mUserBean = AppContextData.getInstance()
						.getUserBeanInstance();
				
				// The current user's signature is applied to the connection before the body is
				// written.
				mUserBean.setSign(connection);
				connection.setRequestProperty("Content-Type", CONTENT_TYPE);
				
				
				
				// The Content-Ranges header carries the window and total file size, for example
				// bytes 0-262144/600000.
				CommonUtils.log("i", "------------------->>>>>>>>分片上传 tweet 2",
						mTmpStartPos+ "<==start pos==end pos==>" + mTmpEndPos
						+ "==fileSize==>" + mTaskInfo.getTaskFileSize());
				// 设置Content-Range请求头 将要传输这段内容在文件中的位置
				connection.setRequestProperty(
								"Content-Ranges",
								"bytes " + mTmpStartPos + "-" + mTmpEndPos + "/"
										+ mTaskInfo.getTaskFileSize());

				outStream = connection.getOutputStream();

				DataOutputStream dos = new DataOutputStream(outStream);

				// Skipping to mTmpStartPos means the body is read from the window start in the
				// local file.
				fis = new FileInputStream(mTaskInfo.getTaskLocalPath());
				// 跳过前面已经上传的字节
				fis.skip(mTmpStartPos);

				// Window length in bytes, at most 262144, and a negative span is clamped to an
				// empty body.
				int tmp = (int) (mTmpEndPos - mTmpStartPos);
				if (tmp < 0) {
					tmp = 0;
				}

				// 缓冲大小
				byte[] buffer = new byte[tmp];

				// 每次读取的实际长度
				int len = 0;

				// 总共读取的长度
				int count = 0;

				// 读取指定的长度
				while (mTaskInfo.getTaskStatus() == 1) {

					// A single read may return fewer bytes, so the loop keeps writing until the
					// window is filled, EOF or the task stops running.
					len = fis.read(buffer, 0, tmp);
					if (len == -1) {
						break;
					}
					dos.write(buffer, 0, len);
					dos.flush();
					count = count + len;
					if (count >= tmp) {
						break;
					}
				}

				fis.close();
				dos.close();
				outStream.close();

				// If the task was paused mid-write, the reply is not read and the piece returns to
				// WAITING.
				if (!(mTaskInfo.getTaskStatus() == 1)) {
					mPieceStatus = PIECE_WAITING;
					return null;
				}

				is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);

				String result = "";
				while (true) {
					String temp;
					if ((temp = br.readLine()) != null) {
						result = result + temp;
					} else {
						is.close();
						break;
					}
				}

				result = URLDecoderUtil.decode(result);

				// The message from parseUploadResult is dropped here; callers learn the outcome
				// only through mPieceStatus.
				parseUploadResult(result);
				return null;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				mPieceStatus = PIECE_TEMP_FAILED;
				return "上传文件失败，请重新发布";
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mPieceStatus = PIECE_TEMP_FAILED;
				return "上传文件失败，请重新发布";
			} catch (Exception e) {
				e.printStackTrace();
				mPieceStatus = PIECE_TEMP_FAILED;
				return "文件上传失败，请重新发布";
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

		}
	}

	/**
	 * Parses the server reply, updates shared task progress and either completes the piece or
	 * recursively uploads the next window. Each further window adds one nested upload call.
	 */
	public String parseUploadResult(String uploadResult) {
		String result = "";
		String result_message = "";
		JSONObject json;

		if ((uploadResult == null) || (uploadResult.equals(""))) {
			// -1 matches no status constant, so startUploadPiece treats it as retryable.
			mPieceStatus = -1;
			return "获取分片信息失败";
		}

		CommonUtils.log("i", "------------------->>>>>>>>分片上传结果1", "分片信息=block num=="
				+ getPieceId() + "result=" + uploadResult);

		try {

			json = new JSONObject(uploadResult);

			result = json.optInt("result") + "";

			// The result code is compared as text, so a missing field gives 0 and counts as
			// failure.
			if (!result.equals("200")) {
				result_message = json.optString("message");
				mPieceStatus = PIECE_FAILED;
				return result_message;

			} else {

				int isFull = json.optInt("is_full");

				long finishSize = json.optLong("uploaded");

				// With an empty piece list nothing is recorded and the status stays RUNNING, which
				// leads to a retry.
				if (mTaskInfo.getAllPieceList().size() == 0) {
					return "";
				} else {
					long allFinishedSize = 0;
					// The matching piece is updated before its size is added, so the total
					// includes this reply's uploaded value.
					for (int i = 0; i < mTaskInfo.getAllPieceList().size(); i++) {

						TweetUploadPiece tupp = mTaskInfo.getAllPieceList().get(i);
						if (tupp.getPieceId() == mPieceId) {

							mTaskInfo.getAllPieceList().get(i).setFinishSize(finishSize);

							if (isFull == 1) {
								// 表明此分片上传完毕
								mTaskInfo.getAllPieceList().get(i).setPieceStatus(PIECE_DONE);
							}
						}
						allFinishedSize += tupp.getFinishSize();

					}

					// 已完成的总大小
					mTaskInfo.setTaskCompleteSize(allFinishedSize);

					CommonUtils.log("i", "------------------->>>>>>>>分片上传结果2", "完成分片" + getPieceId()+ "==mIsFinishAllPiece=" + mIsFinishAllPiece);

					if (isFull == 1) {
						// 表明此分片上传完毕
						mPieceStatus = PIECE_DONE;

						// picesHm maps piece id to 1 when done; any entry still 0 keeps the task
						// unfinished.
						mTaskInfo.picesHm.put(mPieceId, 1);

						mIsFinishAllPiece = true;
						for (Map.Entry<Integer, Integer> entry : mTaskInfo.picesHm.entrySet()) { 
							if (entry.getValue() == 0) {
								mIsFinishAllPiece = false;
								break;
							}
						}

						CommonUtils.log("i", "------------------->>>>>>>>分片上传结果2-1", "全部任务完成，块num==" + getPieceId()+ "==mIsFinishAllPiece=" + mIsFinishAllPiece);

						if (mIsFinishAllPiece) {

							CommonUtils.log("i","--------------------------->>>>>所有分块上传完成，开始知库确认","upload piece");

							mTaskInfo.checkFinished();
						}

						return "";

					} else {

						// Example for a 0 to 600000 piece: after the window ending at 524288 the
						// next is 524288 to 600000. One more non-full reply gives start 786432 and
						// end 600000, which fails the check below.
						mTmpStartPos = mTmpStartPos + 256 * 1024;
						mTmpEndPos = mTmpStartPos + 256 * 1024;

						if (mTmpEndPos >= mEndPos) {
							mTmpEndPos = mEndPos;
						}

						CommonUtils.log("i", "------------------->>>>>>>>分片上传结果2-2", "继续上传其他分片，块num==" + getPieceId()+ "==mIsFinishAllPiece=" + mIsFinishAllPiece);

						if ((mStartPos < mEndPos) && (mTmpStartPos < mTmpEndPos)) {

							return upload();
						} else {

							mPieceStatus = PIECE_FAILED;
							return "分片信息错误，上传失败";
						}

					}
				}

			}

		} catch (JSONException e) {

			e.printStackTrace();
			result_message = "文件上传失败";
			// A malformed reply is treated as temporary, so the whole window is resent.
			mPieceStatus = PIECE_TEMP_FAILED;
		}

		return result_message;

	}

	public int getPieceStatus() {
		return mPieceStatus;
	}

	public void setPieceStatus(int pieceStatus) {
		this.mPieceStatus = pieceStatus;
	}

	public int getPieceId() {
		return mPieceId;
	}

	public void setPieceId(int pieceId) {
		this.mPieceId = pieceId;
	}

	public long getStartPos() {
		return mStartPos;
	}

	public void setStartPos(long startPos) {
		this.mStartPos = startPos;
	}

	public long getEndPos() {
		return mEndPos;
	}

	public void setEndPos(long endPos) {
		this.mEndPos = endPos;
	}

	public TweetUploadTask getTaskInfo() {
		return mTaskInfo;
	}

	public void setTaskInfo(TweetUploadTask taskInfo) {
		this.mTaskInfo = taskInfo;
	}

	public void setFinishAllPiece(boolean isFinishAllPiece) {
		this.mIsFinishAllPiece = isFinishAllPiece;
	}

	public void setFinishSize(long finishSize) {
		this.mFinishSize = finishSize;
	}

	public long getFinishSize() {
		return mFinishSize;
	}

}
