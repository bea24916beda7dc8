/*
 * Shuts the app down in two steps. The background step stops the shared task manager and frees the
 * bitmaps cached by the thumbnail and photo download tasks. onPostExecute then calls exitApp on
 * the UI thread. recycleBitmap empties each static cache the same way and sends a broadcast after
 * each one.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.PhotoBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 退出任务
 */
public class ExitTask extends AsyncTask<String, String, String> {
	
	/**
	 * 执行后台任务,停止任务管理并回收图片
	 * @param params 参数
	 * @return 任务结果
	 */
	@Override
	protected String doInBackground(String... params) {
		AppContextData.getInstance().getTaskManagerInstance().stopTaskManager();
		recycleBitmap();
		return "";
	}
	
	/**
	 * 后台任务结束后,退出应用
	 * @param result 返回结果
	 */
	@Override
	protected void onPostExecute(String result) {
		AppContextData.getInstance().exitApp();
		super.onPostExecute(result);
	}
	
	/**
	 * 回收内存
	 */
	private void recycleBitmap(){
		HashMap<String,PhotoBean> hm1 = new HashMap<String, PhotoBean>();
    	// The static map is copied and cleared at once, so the loop walks the copy while the
    	// shared map is already empty.
    	hm1.putAll(DownLoadThumbnailTask.mFileBitmap);
    	DownLoadThumbnailTask.mFileBitmap.clear();
		Set<String> s1 = hm1.keySet();
		Iterator<String> it1 = s1.iterator();
		String key1 = "";
		PhotoBean value1 = null;
		while (it1.hasNext())  {    
			key1 = it1.next();
			value1 = hm1.get(key1);
			if(value1!=null){
				Bitmap bitmap = value1.getPhotoBitmap();
				// Detaches the bitmap from its bean, and the isRecycled check skips bitmaps that
				// are already freed.
				value1.setPhotoBitmap(null,null);
				
				if(bitmap!=null&&!bitmap.isRecycled())
				{
					bitmap.recycle();
				}	
			}
		}
		
		hm1.clear();
		Intent intent = new Intent("THUMBNAIL_FINISH");
    	// Sent after the thumbnail cache is emptied; the second loop repeats these steps for the
    	// photo cache and sends its own action.
    	AppContextData.getInstance().sendBroadcast(intent);
		
		
		HashMap<String,PhotoBean> hm2 = new HashMap<String, PhotoBean>();
    	hm2.putAll(ZKDownLoadPhotoTask.mPhotoHm);
    	ZKDownLoadPhotoTask.mPhotoHm.clear();
		Set<String> s2 = hm2.keySet();
		Iterator<String> it2 = s2.iterator();
		String key2 = "";
		PhotoBean value2 = null;
		while (it2.hasNext())  {    
			key2 = it2.next();
			value2 = hm2.get(key2);
			if(value2!=null){
				Bitmap bitmap = value2.getPhotoBitmap();
				value2.setPhotoBitmap(null,null);
				
				if(bitmap!=null&&!bitmap.isRecycled())
				{
					bitmap.recycle();
				}	
			}
		}
		
		hm2.clear();
    	Intent intent2 = new Intent("PHOTO_REFURBISH_VIEW");
		AppContextData.getInstance().sendBroadcast(intent2);
	}
}
