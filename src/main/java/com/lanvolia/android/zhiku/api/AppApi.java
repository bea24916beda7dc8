/*
 * Checks for app updates and downloads the update package. upgradeInfo sends a GET to the software
 * endpoint and returns the parsed SoftwareInfoBean, or null when there is no response or the
 * status is not "200". downApk blocks the calling thread while it streams the file at the given
 * url into the zhiku cache folder under apkName. It reports the total and finished byte counts
 * through the DownStatus passed in, and prints any exception instead of throwing it.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.AppJson;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.model.SoftwareInfoBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查版本更新
 */
public class AppApi extends BaseApi {
	private final String mController = "software";/*软件管理*/
	
	/**
	 * 检查版本号
	 * 
	 * @return
	 */
	public SoftwareInfoBean upgradeInfo(){
		// Remains null unless the request gets a "200" status.
		SoftwareInfoBean softwareInfoBean = null;
		
		String url = ConstData.GENERAL_URL + mController;
		String[] responseResult = mAndroidHttp.httpConnection("GET", url,null);
		if (responseResult != null) {
			if(responseResult[0].equals("200")){// http请求获取正常
				AppJson json=new AppJson();
				softwareInfoBean = json.getSoftwareInfo(responseResult[1]);
			}
		}
		return softwareInfoBean;
	}
	
	/**
	 * 下载
	 * @param downStatus
	 * @param apkName
	 * @param url
	 */
	public void downApk(DownStatus downStatus,String apkName, String url)
	{
		 boolean have = ListenNetState.haveInternet();
	     try {    
	         if(have){
	        	 	// 存储卡目录
	        	    FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_CACHE);

	        	 	AndroidHttpUtil android = new AndroidHttpUtil();
	        	    HttpURLConnection conn;
	                
	        	    // Any url containing "https" anywhere gets the HTTPS connection; all others
	        	    // use the plain HTTP one.
	        	    if(url.indexOf("https")>-1) {// https访问
	        	    	URL uri = new URL(url);
		                conn = android.getHttpsURLConnection(uri);
	        	    } else {
	        	    	URL uri = new URL(url);
		                conn = android.getHttpURLConnection(uri);
	        	    }
	        	 	
	          
	        	    conn.connect();
	                conn.setReadTimeout(100000);
	                InputStream is = conn.getInputStream();    

	                
	                // getContentLength gives -1 when the server sends no length; the method then
	                // stops before any file is created and without setting the total size.
	                int fileSize = conn.getContentLength();//根据响应获取文件大小    
	                if (fileSize == -1) {    
	                    is.close();
	                    conn.disconnect();
	                    return;   
	                }    
	                // The total is set before reading starts, so the caller can work out progress
	                // as finished divided by total.
	                downStatus.setTotalSize(fileSize);
	                BufferedInputStream bis = new BufferedInputStream(is);    
	                BufferedOutputStream bos = null;
	                try {
	    
	                File file = new File(FolderUtil.GENERAL_ZHIKU_CACHE + apkName);//建立一个新的文件    
	                FileOutputStream  fos = new FileOutputStream(file);    
	                bos = new BufferedOutputStream(fos);
	                // Each read of up to 2048 bytes is added to the existing finished size. A
	                // fresh download therefore needs a DownStatus whose finished size starts at 0.
	                byte[] buffer = new byte[2048];//缓冲数组2kB    
	                int size = 0;
	                size = bis.read(buffer);    
	                downStatus.setFinishSize(downStatus.getFinishSize()+size);
	                	                	                	    
	                while (size != -1) {    
	                    bos.write(buffer, 0, size);    
	                    size = bis.read(buffer);    
	                    bos.flush();
	                    downStatus.setFinishSize(downStatus.getFinishSize() + size);
	                }    
	                } finally {
	                    // The nested finally blocks close the output, then the input, then
	                    // disconnect, and each step still runs if an earlier close throws.
	                    try {
	                        if (bos != null) bos.close();
	                    } finally {
	                        try {
	                            bis.close();
	                        } finally {
	                            conn.disconnect();
	                        }
	                    }
	                }
	                return;
	         }
	     } catch (Exception e) {
	            e.printStackTrace();
	     }
	}
}
