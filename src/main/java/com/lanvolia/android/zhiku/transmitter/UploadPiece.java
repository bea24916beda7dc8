/*
 * Uploads one byte range of a local file by POSTing it in windows of 262144 bytes. start() runs
 * UploadThread, which calls upload() up to five times while the task status is 1. upload() streams
 * the current window and passes the decoded server reply to parseUploadResult(). That method
 * records progress on the task's piece list, then either moves to the next window and calls
 * upload() again, or, when the reply has is_full 1, marks this piece 1 in the task's piece map and
 * calls checkFinished() once no entry there is 0. mStatus is shared state: upload and parse set
 * it, and the thread reads it to choose retry or stop.
 */
package com.lanvolia.android.zhiku.transmitter;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传分片
 * 
 */
public class UploadPiece extends BaseTaskPiece {

	/**
	 * Becomes true only in parseUploadResult, when the task's piece map holds no value 0 after
	 * this piece is marked 1.
	 */
	private boolean mIsFinishAllPiece = false;

	CommonUtils mCommonUtils = new CommonUtils();

	UploadTask mTask = null;

	/**
	 * 上传任务，分片构造函数
	 * 
	 * @param task
	 * @param block
	 *            分片序号
	 * @param startPos
	 *            开始位置
	 * @param endPos
	 *            结束位置
	 * @param finish
	 *            已完成的大小
	 */
	public UploadPiece(UploadTask task, int block, long startPos, long endPos,
			long finish) {
		super(task);
		mPieceId = block;
		mStartPos = startPos;
		mEndPos = endPos;
		mTmpStartPos = mStartPos;
		// The first window is at most 262144 bytes, clamped to the piece end; for example,
		// startPos 0 and endPos 600000 give 0..262144.
		mTmpEndPos = mTmpStartPos + 262144L;
		if (mTmpEndPos >= mEndPos) {
			mTmpEndPos = mEndPos;
		}
	}

	public boolean isFinishAllPiece() {
		return mIsFinishAllPiece;
	}

	public void start() {
		CommonUtils.log("i",
				"------------------->>>>>>>>分片上传0", "准备 分片启动");

		mStatus = 1;
		new UploadThread().start();
	}

	class UploadThread extends Thread {
		private static final int CONN_RETRY_TIMES = 5;

		@Override
		public void run() {

			// an exception from upload() ends the retries without the error check below
			boolean aborted = false;
			// A finished (2) or failed (4) piece breaks out of the loop. Any other outcome (3, -1
			// or 0) sleeps 3 seconds and tries again. mStatus is reset to 1 on every attempt
			// except the last, so a 3 left by the fifth try reaches the check after the loop.
			for (int i = 0; i < CONN_RETRY_TIMES
					&& mTaskInfo.getStatus() == 1; ++i) {
				try {
					if (ListenNetState.haveInternet()) {
						upload();

						// A piece failure is passed up by setting the task status to 3.
						if (mStatus == 4) {
							mTaskInfo.setStatus(3);
						} else if (2 != mStatus) {
							if (i + 1 < CONN_RETRY_TIMES) {
								mStatus = 1;
							}
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} else {
						// Without network the piece fails at once, and the break below ends the
						// loop with no retry.
						mStatus = 4;
						mTaskInfo.setFailedStr("网络连接失败，请检查网络设置");
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					aborted = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					aborted = true;
				}
				// This is reached after a finished or failed upload, after no network, or after an
				// exception.
				break;
			}

			// Only a 3 that survives all attempts becomes a failure with a message.
			if (!aborted && mStatus == 3) {

				mTaskInfo.setFailedStr("上传失败,请重新上传");
				mStatus = 4;
			}

			super.run();
		}

	}

	private void upload() throws MalformedURLException, FileNotFoundException {

		assert (mTaskInfo.mUploadUrl != null);
		// The piece id is appended to the upload URL, so piece 3 posts to the base URL followed by
		// 3. A MalformedURLException here is outside the try and goes to the caller.
		URL url = new URL(mTaskInfo.mUploadUrl + mPieceId);
		CommonUtils.log("i",
				"------------------->>>>>>>>分片上传1", 
				"启动任务==" + (mTaskInfo.mUploadUrl + mPieceId));

		try {
			AndroidHttpUtil mAndroidHttpUitl = new AndroidHttpUtil();
			HttpURLConnection httpURLConnection = mAndroidHttpUitl
					.getHttpURLConnection(url);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");

			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setReadTimeout(60 * 1000);
			httpURLConnection.setConnectTimeout(60 * 1000);
			String contentType = "application/octet-stream";

			UserBean mUserBean = AppContextData.getInstance()
					.getUserBeanInstance();
			mUserBean.setSign(httpURLConnection);

			httpURLConnection.setRequestProperty("Content-Type", contentType);
			CommonUtils.log("i",
					"------------------->>>>>>>>分片上传2",
					mTmpStartPos + "<==start pos==end pos==>" + mTmpEndPos
							+ "==fileSize==>" + mTaskInfo.getFileBean().getSize());

			// This sends the window and the file size, for example "bytes 0-262144/1000000".
			httpURLConnection.setRequestProperty("Content-Ranges", "bytes "
					+ mTmpStartPos + "-" + mTmpEndPos + "/"
					+ mTaskInfo.getFileBean().getSize());
			OutputStream outStream = httpURLConnection.getOutputStream();

			if (mCommonUtils.sdCardExist()) {

				DataOutputStream dos = new DataOutputStream(outStream);
				FileInputStream fis = new FileInputStream(mTaskInfo
						.getFileBean().getLocalPath());
				try {
				// Seeks to the window start, then sends exactly the window length in chunks of at
				// most 8192 bytes. A 262144-byte window takes 32 reads. Sending also stops at end
				// of file or when the task status leaves 1.
				fis.skip(mTmpStartPos);
				int length = (int) (mTmpEndPos - mTmpStartPos);
				if (length < 0) {
					length = 0;
				}
				int bufferSize = Math.min(length, 8192);
				byte[] buffer = new byte[bufferSize];
				int byteread = 0;

				int finishedSize = 0;
				while (mTaskInfo.getStatus() == 1) {
					int len = fis.read(buffer, 0, bufferSize);
					if (len != -1) {
						byteread = len;
					} else {
						break;
					}
					dos.write(buffer, 0, byteread);
					dos.flush();
					finishedSize += byteread;
					if (finishedSize >= length) {
						break;
					}
				}
				} finally {
					fis.close();
					dos.close();
					outStream.close();
				}
				// If the task was stopped during sending, the piece ends with 0 and the response
				// is not read.
				if (mTaskInfo.getStatus() != 1) {
					mStatus = 0;
					return;
				}
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String result = "";
				String line = "";
				while ((line = br.readLine()) != null) {
					result += line;
				}
				is.close();

				// The response body is URL-decoded before it is parsed as JSON.
				result = URLDecoder.decode(result, "UTF-8");
				parseUploadResult(result);
			} else {
				mTaskInfo.setFailedStr("sdCard加载异常");
				mStatus = 4;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mStatus = 4;
			mTaskInfo.setFailedStr("上传失败,原文件不存在");
		} catch (Exception e) {
			e.printStackTrace();
			mStatus = 3;
		}
	}

	public void parseUploadResult(String result) {
		// An empty reply sets -1, which the thread retries like a 3.
		if (null == result || result.equals("")) {
			mStatus = -1;
		} else {
			CommonUtils.log("i",
					"------------------->>>>>>>>分片上传结果1",
					"分片信息=block num==" + getId() + "result=" + result);
			try {
				JSONObject json = new JSONObject(result);
				int code = json.optInt("result");
				// Any result other than 200 fails the piece. The server message is shown, except
				// that one account message is replaced.
				if (code != 200) {
					String message = json.optString("message");
					if (null != message
							&& message.equals("帐号不存在或密码错误")) {
						mTaskInfo.setFailedStr("帐号被冻结，上传失败");
					} else {
						mTaskInfo.setFailedStr(message);
					}
					mStatus = 4;
				} else {
					UploadTask uploadTask = (UploadTask) mTaskInfo;
					int isFull = json.optInt("is_full");
					long uploaded = json.optLong("uploaded");
					// With an empty piece list, mStatus keeps the value it had before parsing.
					if (uploadTask.getAllPieceList().size() == 0) {
						return;
					}
					long allFinishedSize = 0;

					// Each piece with this id gets the server's uploaded count, and the task's
					// finished size is recomputed as the sum over all pieces. The update lands
					// before that piece is added to the sum.
					for (int i = 0; i < uploadTask.getAllPieceList().size(); ++i) {
						UploadPiece piece = uploadTask
								.getAllPieceList().get(i);
						if (piece.getId() == mPieceId
								&& mPieceId == piece.getId()) {
							uploadTask.getAllPieceList().get(i)
									.setFinishSize(uploaded);
							if (isFull == 1) {
								uploadTask.getAllPieceList()
										.get(i)
										.setStatus(2);
							}
						}
						allFinishedSize += piece.getFinishSize();
					}

					mTaskInfo.setFinishSize(allFinishedSize);

					CommonUtils.log("i",
							"------------------->>>>>>>>分片上传结果2",
							"完成分片" + getId() + "==allFinishedSize=="
									+ allFinishedSize);
					if (isFull == 1) {
						mStatus = 2;
						mTaskInfo.getAllPieces().put(mPieceId, 1);

						mIsFinishAllPiece = true;
						for (Map.Entry<Integer, Integer> entry : mTaskInfo
								.getAllPieces().entrySet()) {
							if (entry.getValue() == 0) {
								mIsFinishAllPiece = false;
								break;
							}

						}
						CommonUtils.log("i",
								"------------------->>>>>>>>分片上传结果2-1",
								"块num任务完成，块num==" + getId() + "==全部任务上传状态mIsFinishAllPiece="
										+ mIsFinishAllPiece);
						if (mIsFinishAllPiece) {
							CommonUtils.log(
									"i",
									"--------------------------->>>>>所有分块上传完成，开始知库确认",
									"upload piece");
							uploadTask.checkFinished();
						}
						
					} else {
						// This advances to the next window and clamps it to the piece end. With
						// endPos 600000, the window 262144..524288 becomes 524288..600000. If the
						// start then passes the end, the check below fails the piece.
						mTmpStartPos = mTmpStartPos + 262144L;

						mTmpEndPos = mTmpStartPos + 262144L;

						if (mTmpEndPos >= mEndPos) {
							mTmpEndPos = mEndPos;
						}
						
						CommonUtils.log(
								"i",
								"------------------->>>>>>>>分片上传结果2-2",
								"继续上传其他分片，块num==" + getId()
										+ "==全部任务上传状态mIsFinishAllPiece="
										+ mIsFinishAllPiece);
						try {
							if (mStartPos < mEndPos
									&& mTmpStartPos < mTmpEndPos) {
								// This recursive call keeps sending successive windows on the same
								// thread until a reply ends the chain. Exceptions from it are only
								// printed, so mStatus keeps what that call set.
								upload();
							} else {
								mTaskInfo.setFailedStr("分片信息错误，上传失败");
								mStatus = 4;
							}

						} catch (MalformedURLException e) {

							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// An unparseable reply sets 3, so the thread retries it.
				mStatus = 3;
			}

		}

	}

}
