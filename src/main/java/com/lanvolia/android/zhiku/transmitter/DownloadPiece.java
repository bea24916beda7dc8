/*
 * Downloads one byte range of a task's URL on a new thread and writes it at the same offset in the
 * task's local file. start marks the piece running and launches DownloadThread. The thread calls
 * download up to five times, pausing three seconds after each attempt. It stops early when the
 * task leaves the running state, the network is missing, or the piece ends done or failed.
 * download sends a signed GET with a Range header and reads a response that is not octet-stream as
 * a JSON error. Otherwise it streams the body to disk and adds the bytes to both the piece and the
 * task counts. Results are reported through mStatus and the task's status and failed message.
 */
package com.lanvolia.android.zhiku.transmitter;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.GzUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public class DownloadPiece extends BaseTaskPiece {

	private boolean mIsLastPiece = false;
	CommonUtils mCommonUtils = new CommonUtils();
	/**
	 * isLastPiece makes the Range header open-ended, so the server sends everything from startPos
	 * to the end of the file.
	 */
	public DownloadPiece(BaseTask task, int pieceId, long startPos, long endPos,boolean isLastPiece) {
        super(task);
        mPieceId = pieceId;
        mStartPos = startPos;
        mEndPos = endPos;
        mIsLastPiece = isLastPiece;
	}
	
	/**
	 * 启动下载
	 */
	public void start(){
		CommonUtils.log("i", "启动片"+mPieceId, "go=="+mStartPos+"=="+ mEndPos);
		// Set before the thread starts, so anyone checking right after start already sees the
		// piece running.
		mStatus = PIECE_RUNNING;
		new DownloadThread().start();
	}
	
	class DownloadThread extends Thread{
		private static final int CONN_RETRY_TIMES = 5;

		public void run() {
			// Each attempt first checks the task status, so pausing or deleting the task stops
			// further retries.
			for (int i = 0; i < CONN_RETRY_TIMES; i++) {
				if (mTaskInfo.getStatus() != BaseTask.TASK_RUNNING)
					break;
				// 检测有无有网络
				if (!ListenNetState.haveInternet()) {
					mTaskInfo.setStatus(BaseTask.TASK_FAILED);
					mTaskInfo.setFailedStr("网络连接失败，请检查网络设置");
					mStatus = PIECE_FAILED;
					break;
				}
				download();
				// PIECE_FAILED is final: the whole task is marked failed and no more attempts are
				// made.
				if (mStatus == PIECE_FAILED) {
					mTaskInfo.setStatus(BaseTask.TASK_FAILED);
					break;
				}
				if (BaseTaskPiece.PIECE_DONE == mStatus) {
					break;
				} else if (i < CONN_RETRY_TIMES - 1) {
					mStatus = BaseTaskPiece.PIECE_RUNNING;
				}
				// 暂停一会儿再试
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
	    
			// Once retries are used up, a leftover temporary failure becomes permanent and the
			// user is asked to download again.
			if (mStatus == PIECE_TEMP_FAILED) {
				mTaskInfo.setStatus(BaseTask.TASK_FAILED);
				mTaskInfo.setFailedStr("下载失败,请重新下载");
				mStatus = PIECE_FAILED;
			}
			super.run();
		}
	}
	
	/**
	 * 下载当前分片，结果记录在mStatus中
	 */
	private void download() {
		HttpURLConnection conn = null;
		InputStream ins = null;
		RandomAccessFile raFile = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(mTaskInfo.getUrl());
			AndroidHttpUtil androidHttpUtil = new AndroidHttpUtil();
			conn = androidHttpUtil.getHttpURLConnection(url);
			String contentType = "application/octet-stream; charset=UTF-8";
			//挂签名
			UserBean mUserBean = AppContextData.getInstance().getUserBeanInstance();
			mUserBean.setSign(conn);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type",contentType);
			long startPos = mStartPos;
			// E.g. start 1000 and end 1999 send "bytes=1000-1999", while a last piece sends
			// "bytes=1000-".
			if (mIsLastPiece)
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-");
			else 
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-" + mEndPos);
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			ins = conn.getInputStream();
			String contentTypeback = conn.getHeaderField("Content-Type");
			// 返回的不是文件流，按JSON错误信息处理
			if (contentTypeback == null || !"application/octet-stream".equals(contentTypeback.trim())){
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(ins));
				int code = conn.getResponseCode();
				// A non-200 error reply counts as temporary, so the thread will retry it.
				if(code !=HttpURLConnection.HTTP_OK){
					conn.disconnect();
					mStatus = PIECE_TEMP_FAILED;
					return;
				}
				String restultStr = "";
				if (reader != null) {
					StringBuffer countTaskStr = new StringBuffer();
					String readStr = null;
					while ((readStr = reader.readLine()) != null) {
						countTaskStr.append(readStr);
					}
					// 关闭流
					reader.close();
					// 支持中文解码
					restultStr = new String(countTaskStr.toString().getBytes(),"UTF-8");
					
					// When the server sets OPENGZIP to "true", the body is URL-decoded and then
					// decompressed before it is parsed as JSON.
					String isGzip = conn.getHeaderField("OPENGZIP");
					//判断是否做了Gzip编码压缩
					if(isGzip != null && isGzip.equals("true"))
					{
						restultStr = GzUtils.deCompress(URLDecoder.decode(restultStr, "UTF-8"));
					}
					
				}
				//断开连接
				conn.disconnect();
				JSONObject jsonObject = new JSONObject(restultStr);
				String msg = jsonObject.optString("message");
				// One specific server message is replaced by a different user-facing text and any
				// other message is passed through; either way a JSON reply fails the piece
				// permanently.
				if(msg!=null && msg.equals("帐号不存在或密码错误"))
					mTaskInfo.setFailedStr("帐号被冻结，下载失败");
				else 
					mTaskInfo.setFailedStr(msg);  //别的出错原因
				mStatus = PIECE_FAILED;
				return;
			}
			//如果没有挂载
			if(!mCommonUtils.sdCardExist()){
				mTaskInfo.setFailedStr("sdCard加载异常");
				mStatus = PIECE_FAILED;
				return;
			}
			bis = new BufferedInputStream(ins);
			String localPath = mTaskInfo.getFileBean().getLocalPath();
            File file = new File(localPath);
            if(!file.exists()){
            	file.createNewFile();
            }
			// Mode "rw" opens the existing file without truncating it, so pieces writing at
			// different offsets share one file.
			raFile = new RandomAccessFile(mTaskInfo.getFileBean().getLocalPath(),"rw");
			// 从指定位置开始
			raFile.seek(startPos);
			byte[] buff = new byte[1024];
			int len;
			// The task status is checked before every read, so a pause stops the transfer within
			// one 1024-byte buffer.
			while (mTaskInfo.getStatus() == BaseTask.TASK_RUNNING
					&& (len = bis.read(buff, 0, buff.length)) != -1) {
				raFile.write(buff, 0, len);
				mFinishSize += len;
				// Locks the task so pieces running on other threads do not lose each other's
				// updates to the shared total.
				synchronized (mTaskInfo) {
					mTaskInfo.setFinishSize(mTaskInfo.getFinishSize() + len);
				}
			}
			// The piece counts as done if the stream ended while the task was still running, or if
			// the bytes written equal the range length. Otherwise it is left waiting to be
			// restarted. E.g. range 0 to 99 stopped after exactly 100 bytes is still done.
			if (mTaskInfo.getStatus() == BaseTask.TASK_RUNNING
					|| mFinishSize == this.getPieceLen()) {
				mTaskInfo.getAllPieces().put(mPieceId, 1);
				mStatus = PIECE_DONE;
				
			} else {
				mStatus = PIECE_WAITING;
			}
		} catch (SocketException e) {          //网络问题
			e.printStackTrace();
			mTaskInfo.setFailedStr("网络连接超时,请重试");
			mStatus = PIECE_FAILED;
		}catch (IOException e) {    //本地文件出现问题，无法写入
			e.printStackTrace();
			// Keeps a failure message that was set earlier and only fills in a default when none
			// exists.
			if(mTaskInfo.getFailedStr()==null || mTaskInfo.getFailedStr().equals(""))
			   mTaskInfo.setFailedStr("数据写入sdCard异常");
			mStatus = PIECE_FAILED;
		}catch (Exception e) {          //未知问题，可重连之
			e.printStackTrace();
			mTaskInfo.setFailedStr("下载文件失败,请重试");
			mStatus = PIECE_TEMP_FAILED;
		}finally {
			try {
				// Each resource is closed only if it was opened; the connection is disconnected
				// last.
				if (raFile != null)
					raFile.close();

				if (bis != null)
					bis.close();

				if (ins != null)
					ins.close();

				conn.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
