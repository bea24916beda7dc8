/*
 * Downloads one server file in the background and returns it either as a local file or as text.
 * onPreExecute caches the current user and creates a thumbnail folder, and doInBackground parses
 * five string parameters and passes them to downDocument. downDocument builds the URL from the
 * user's remote id, signs and sends a GET, then branches on the response Content-Type. An
 * octet-stream body overwrites the local file, and any other body is read as text, optionally
 * URL-decoded and decompressed, and returned. Exceptions return null, and the finally block closes
 * the streams and disconnects.
 */
package com.lanvolia.android.zhiku.threads;

import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.GzUtils;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;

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

/**
 * 文件下载
 */
public class DownloadTextTask extends AsyncTask<String, String, String> {
	/**
	 * Filled in onPreExecute and read by downDocument while building the URL, so downDocument must
	 * run after onPreExecute.
	 */
	private UserBean userBean = null;
	@Override
	protected void onPreExecute() {
		AppContextData.getInstance();
		userBean = AppContextData.getInstance().getUserBeanInstance();
		FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO);
		super.onPreExecute();
	}
	
	/**
	 * 执行后台任务,下载文件
	 * 
	 * @param params 参数
	 * @return 任务结果
	 */
	@Override
	protected String doInBackground(String... params) {
		// Expected order is file id, download type, circle id, file size, local path; type and
		// size must parse as integers or Integer.valueOf throws NumberFormatException.
		String fileId = params[0];
		int downloadType = Integer.valueOf(params[1]);
		String circleId = params[2];
		int fileSize = Integer.valueOf(params[3]);
		String fileLoaclPath = params[4];
		return downDocument(fileId, downloadType, circleId, fileSize, fileLoaclPath);
	}
	
	/**
	 * 
	 * 后台任务结束后,执行返回结果
	 * 
	 * @param result 返回结果
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	/**
	 * 文件下载
	 * @param fileId
	 * @param downloadType 
	 * @param circleId
	 * @param fileSize
	 * @param fileLoaclPath
	 * @return 服务器返回的文本内容;下载为文件或出错时返回null
	 */
	public String downDocument(String fileId,int downloadType,String circleId,int fileSize,String fileLoaclPath) {
		HttpURLConnection conn = null;
		InputStream ins = null;
		BufferedInputStream bis = null;
		BufferedReader br = null;
		RandomAccessFile raFile = null;
		String readContext = null;
		// 把网络访问的代码放在这里
		String mUrl = ConstData.GENERAL_URL +userBean.getRemoteId()+"/fcommon"+"/"+fileId+"/download?"+"type="+downloadType+"&circle_id="+circleId;
		try {
			URL url = new URL(mUrl);
			AndroidHttpUtil aHttp = new AndroidHttpUtil();
			conn = aHttp.getHttpURLConnection(url);
			// 设置http请求头
			String CHARSET = "UTF-8";
			String contentType = "application/octet-stream; charset=" + CHARSET;

			UserBean mUserBean = AppContextData.getInstance().getUserBeanInstance();
			// Signing and all request properties are applied before connect, because
			// HttpURLConnection rejects request properties once connected.
			mUserBean.setSign(conn);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", contentType);
			// Requests bytes 0 through fileSize inclusive, so a fileSize of 1024 sends
			// bytes=0-1024.
			conn.setRequestProperty("RANGE", "bytes=0-" + fileSize);
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			ins = conn.getInputStream();
			String contentTypeback = conn.getHeaderField("Content-Type");
			// Only an exact octet-stream value after trimming counts as file data; a value with a
			// charset suffix or any other type goes to the text branch.
			if (contentTypeback != null && "application/octet-stream".equals(contentTypeback.trim())) {
                bis = new BufferedInputStream(ins);
                File file = new File(fileLoaclPath);
                if(!file.exists()){
                    file.createNewFile();
				}
                raFile = new RandomAccessFile(fileLoaclPath, "rw");
                // The file is emptied first and writing starts at offset 0.
                raFile.setLength(0);
                raFile.seek(0);
                //减小raFile.write()方法的调用频率
                //使用1K的缓存来写file
                byte[] byteData = new byte[1024];
                int len = 0;
                // The last read can return fewer than 1024 bytes, so only len bytes are written
                // each pass until read returns -1.
                while ((len = bis.read(byteData, 0, byteData.length)) != -1) {
                    raFile.write(byteData, 0, len);
                }
			}else {
				br = new BufferedReader(new InputStreamReader(ins));
				// 判断返回正确
				if (conn.getResponseCode() == 200) {
				} else {
					conn.disconnect();
				}
				String temp = "";
				if (br != null) {
					StringBuffer countTaskStr = new StringBuffer();
					// Read in blocks of characters so that line breaks are kept.
					char[] charBuf = new char[1024];
					int charLen = 0;
					while ((charLen = br.read(charBuf, 0, charBuf.length)) != -1) {
						countTaskStr = countTaskStr.append(charBuf, 0, charLen);
					}
					br.close();
					// Turns the collected text into bytes with the platform default charset and
					// decodes those bytes as UTF-8.
					readContext = new String(countTaskStr.toString().getBytes(), "UTF-8");
					// When the OPENGZIP header is true, the text is URL-decoded first and the
					// decoded text is then passed to GzUtils.deCompress.
					if (conn.getHeaderField("OPENGZIP") != null && conn.getHeaderField("OPENGZIP").equals("true")) {
						readContext = URLDecoderUtil.decode(readContext);
						readContext = GzUtils.deCompress(readContext);
					}
				}
				conn.disconnect();
			}
		} catch (SocketException e) {
			// Socket, I/O and any other failure all print the trace and return null.
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			try {
				if (raFile != null) {
					raFile.close();
				}
				if (bis != null) { // 关闭流
					bis.close();
				}
				if (ins != null) {
					ins.close();
				}
				conn.disconnect();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		// Holds text only when the text branch ran; after a file write it is still null, the same
		// value a failure returns.
		return readContext;
	}
}
