/*
 * Loads thumbnails for a list of PhotoBean items and keeps them in a static map keyed by object
 * key. doInBackground first resolves each item from a cached thumbnail file, or by downsampling
 * the original when it is on the SD card with the expected size. It queues the rest for download
 * when the network checks allow. After this pass it broadcasts THUMBNAIL_FINISH, then downloads
 * the queued items one at a time, caching, saving and broadcasting after each; onPostExecute sends
 * a final broadcast. Static helpers map a file type and extension to a bundled icon.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.WifiController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownLoadThumbnailTask extends AsyncTask<Object, String, String> {
	
	/**
	 * Target length in pixels for the longer side when decodePicture downsamples a local original.
	 */
	public static final  int THUMBIL_SIZE = 90;//缩略图的尺寸
	//type 1 普通文件 2 资源 3 公告
	private int mDownType = 1;
	/**
	 * Static, so every task run shares it; an entry is replaced each time the same object key is
	 * loaded again.
	 */
	public static  HashMap<String, PhotoBean> mFileBitmap = new HashMap<String, PhotoBean>();
	private UserBean userBean = null;
	private Context mContext = null;
	private AndroidHttpUtil androidHttpUtil = new AndroidHttpUtil();
	public static final String THUMBNAIL_FINISH = "THUMBNAIL_FINISH";
	/**
	 * Suffix appended after the real extension in thumbnail file names, e.g. 1_abc.jpg_zk for type
	 * 1, id abc and ext jpg.
	 */
	public static final String THUMB_EXT_TYPE = "_zk";
	public static final int DOWN_FILE_THUMB = 1;
	public static final int DOWN_RES_THUMB = 2;
	public static final int DOWN_ANNOUNCE_THUMB = 3;
	/**
	 * When false (setNonSave), nothing is written to disk and the server download phase is skipped
	 * entirely, so only cached and local-original thumbnails are produced.
	 */
	private boolean mSaveThumbnail = true;
	private WifiController mWifiController = new WifiController();
	public int getDownType(){
		return mDownType;
	}
	/**
	 * The type goes into both the thumbnail file name prefix and the download URL, so set it
	 * before execute.
	 */
	public void setDownType(int downType){
		mDownType = downType;
	}
	public void setNonSave() {
		mSaveThumbnail = false;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground, which needs the user for signing requests
		// and the folder for saving files.
		AppContextData mAppContextData = AppContextData.getInstance();
		userBean = AppContextData.getInstance().getUserBeanInstance();
		mContext = mAppContextData.getContext();
		FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO);
		super.onPreExecute();
	}
	@Override
	protected void onProgressUpdate(String... values) {
		// Each progress call is only a signal to refresh; no values are sent with it.
		Intent intent = new Intent(THUMBNAIL_FINISH);
		mContext.sendBroadcast(intent);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		// Expects a List<PhotoBean> as the only argument; a different type fails the cast before
		// the try.
		@SuppressWarnings("unchecked")
		List<PhotoBean> photos = (List<PhotoBean>)params[0];
		try{
			List<PhotoBean> downPhotos = new ArrayList<PhotoBean>();
			int size = photos.size();
			for(int i = 0; i<size;i++){
				PhotoBean photoBean= photos.get(i);
				CommonUtils.log("i", "-------------------------=============>doInBackground 1", photoBean.getObjKey()+"");
				// Resolves the item from disk when possible; otherwise it may add the item to
				// downPhotos.
				getDownThumbls(photoBean,downPhotos);
			}
			// Lets the UI show the thumbnails resolved from disk before any slow download starts.
			publishProgress();
			if(downPhotos == null || downPhotos.size() <=0) return "";
			if(mSaveThumbnail == false) return "";
			for(PhotoBean photoBean : downPhotos) {
				// Items whose isDownning is true are left without a download in this pass.
				if(!photoBean.isDownning()){
					// Same path formula as getDownThumbls, so the saved file is found by the next
					// run.
					String thumbnailPath = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO
							+ mDownType  + "_"
							+ photoBean.getPhotoId() + "." 
							+ photoBean.getExtType()
							+ THUMB_EXT_TYPE;
					// May return null. The null bitmap is still set and mapped, and saveBitmap
					// then skips writing it.
					Bitmap bitmap = downBitmap(photoBean);
					photoBean.setPhotoBitmap(bitmap,thumbnailPath);
					mFileBitmap.put(photoBean.getObjKey(), photoBean);
					saveBitmap(thumbnailPath, bitmap);
					publishProgress();
				}
			}
		}catch (Exception e) {
			// Any failure ends the whole pass, and items not yet reached get no thumbnail;
			// onPostExecute still broadcasts.
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		Intent intent = new Intent(THUMBNAIL_FINISH);
		mContext.sendBroadcast(intent);
		super.onPostExecute(result);
	}
	
	private void getDownThumbls(PhotoBean photoBean,List<PhotoBean> downPhotos){
		String hmKey = photoBean.getObjKey();
		String thumbnailPath = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO +
				  mDownType + "_"
				  + photoBean.getPhotoId() + "."
				  + photoBean.getExtType()+ THUMB_EXT_TYPE;
		File thumbFile = new File(thumbnailPath);
		// A cached thumbnail file is used whenever it exists, even if the original has changed
		// since.
		if(thumbFile.exists()) {
			photoBean.setPhotoBitmap(BitmapFactory.decodeFile(thumbnailPath),thumbnailPath);
			mFileBitmap.put(hmKey,photoBean);
		}else{//缩略图文件不存在
			String loadPath = photoBean.getObj();
			File file = new File(loadPath);
			// The size check keeps a partial or different local file from being used as the
			// source.
			if(file.exists() && file.length() == photoBean.getSize()) {//sd卡中存在原文件时
				Bitmap bitmap = decodePicture(file,THUMBIL_SIZE);
				photoBean.setPhotoBitmap(bitmap,thumbnailPath);
				mFileBitmap.put(hmKey,photoBean);
				if(mSaveThumbnail) saveBitmap(thumbnailPath,bitmap);
			}else{
				//服务端去拿缩略图
				if(downPhotos != null) {
					// Queued only when online and the controller's isCanDownThumbnailOrPhoto
					// reports false, the same test downBitmap applies before requesting.
					if(ListenNetState.haveInternet() && !mWifiController.isCanDownThumbnailOrPhoto()){
						downPhotos.add(photoBean);
					}
				}
			}
		}
	}
	public Bitmap downBitmap(PhotoBean photoBean) {
		if(!ListenNetState.haveInternet() || mWifiController.isCanDownThumbnailOrPhoto()){
			return null;
		}
		String id = photoBean.getPhotoId();
		// Requests a 60x60 thumbnail of the current type for this user's item; userBean.setSign
		// adds the request signature before connect.
		String uri = ConstData.GENERAL_URL + userBean.getRemoteId() + "/fcommon" + "/" + id 
				+ "/download?type=" + mDownType 
				+ "&size=60x60";
		CommonUtils.log("i","uri",uri);
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(uri);
			httpURLConnection = androidHttpUtil.getHttpURLConnection(url);
			String contentType = "application/octet-stream; charset=UTF-8";
			userBean.setSign(httpURLConnection);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Content-Type",contentType);
			httpURLConnection.setRequestProperty("Content-Length","0");
			httpURLConnection.setRequestProperty("Length","0");
			httpURLConnection.setReadTimeout(60000);
			httpURLConnection.setConnectTimeout(60000);
			httpURLConnection.setRequestProperty("Connection","Keep-Alive");
			httpURLConnection.connect();
			inputStream = httpURLConnection.getInputStream();
			int len = httpURLConnection.getContentLength();
			// The buffer is sized from Content-Length, so a response without one is dropped rather
			// than read.
			if (len == -1) {
				inputStream.close();
				httpURLConnection.disconnect();
				return null;
			}
			byte[]imgData = new byte[len];// 创建合适文件大小的数组
			byte[]temp = new byte[512];// 缓存文件
			int destPos = 0;// 开始读取位置
			// Reads in 512-byte chunks until read returns -1 or 0, copying each chunk into imgData
			// at destPos.
			while (true) {
				int readLen = inputStream.read(temp);
				if (readLen <= 0) {
				break;
				}
				//将temp中的文件字节流放到imgData中
				System.arraycopy(temp, 0, imgData, destPos, readLen);
				destPos += readLen;// 更新读取位置
			}
				//将字节数组转换为ImageView可以加载的位图对象
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgData,0,imgData.length);
			httpURLConnection.disconnect();
			return bitmap;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and the connection on every path, including the early and normal
			// returns.
			if (inputStream != null) try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
			if (httpURLConnection != null) httpURLConnection.disconnect();
		}
		return null;
	}
		
	public Bitmap decodePicture(File file,int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Two passes: this one reads only outWidth and outHeight without allocating pixels, and
		// the second decodes at the computed sample size.
		options.inJustDecodeBounds = true; //只返回图片的属性
		// 根据上面设置的这个属性取出了图片的大小
		BitmapFactory.decodeFile(file.getPath(), options);
		// --这一步放在取图片属性之后，否则得到的不是图片大小或者为0
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		int scale;
		// Example: a 1800x1200 original with width 90 gives scale 20 from the longer side; an
		// original under 90 pixels gives 0, which decodes at full size.
		if(width_tmp > height_tmp){ 
			scale = width_tmp/width;
		}else{
			scale = height_tmp/width;
		} 
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;// 设置缩放比例
		options2.inJustDecodeBounds = false;// 取出的是真实的图片
		return BitmapFactory.decodeFile(file.getPath(), options2);// 生成了缩放后的Bitmap
	}
		
	public static Bitmap getFileBitmap(int type,String ext) {
		Resources res = AppContextData.getInstance().getBaseContext().getResources();
		Bitmap bitmap = null;
		if(bitmap == null || bitmap.isRecycled()) {
			// Type 0 is a generic file mapped by extension and 1 a picture mapped by extension; 2
			// audio and 3 video get fixed icons; any other type gets the null-extension (deleted)
			// icon.
			switch (type) {
				case 0:
					bitmap = getFileThumbBitmapByExttype(ext);
					if(bitmap == null){
						bitmap = getFileThumbBitmapByExttype(null);
					}break;
				case 1:bitmap = getPictureThumbBitmapByExttype(ext);break;//图片
				case 2:bitmap = decodeResource(res,R.drawable.ftype_music);break;//音频
				case 3:bitmap = decodeResource(res,R.drawable.ftype_movie);break;//视频
				default:bitmap = getFileThumbBitmapByExttype(null);break;
			}
		}
		return bitmap;
	}
	//图片类型种类
	private static Bitmap getPictureThumbBitmapByExttype(String exttype){
		Resources res = AppContextData.getInstance().getBaseContext().getResources();
		Bitmap bitmap;
		// A null or empty extension is treated as a deleted item and any unmatched one gets the
		// undefined icon; matching ignores case.
		if ((exttype == null) || (exttype.equals(""))) {
			//被删除
			bitmap = decodeResource(res,R.drawable.ftype_deleted);
		}else if (exttype.equalsIgnoreCase("bmp")) {//BMP格式
			bitmap = decodeResource(res,R.drawable.ftype_bmp);
		}else if (exttype.equalsIgnoreCase("png")) {//PNG格式
			bitmap = decodeResource(res,R.drawable.ftype_png);
		}else if (exttype.equalsIgnoreCase("gif")) {//GIF格式
			bitmap = decodeResource(res,R.drawable.ftype_gif);
		}else if (exttype.equalsIgnoreCase("iso")) {//iso
			bitmap = decodeResource(res,R.drawable.ftype_iso);
		}else if (exttype.equalsIgnoreCase("flac")) {//flac
			bitmap = decodeResource(res,R.drawable.ftype_music);
		}else if(exttype.equalsIgnoreCase("jpg") || exttype.equalsIgnoreCase("jpeg")){//JPG格式 
			bitmap = decodeResource(res,R.drawable.ftype_jpg);
		}else {// 未知类型
			bitmap = decodeResource(res,R.drawable.ftype_undefine);
		}
		return bitmap;
	}
	/**
	 * Returns the same icon used for unknown extensions.
	 */
	public static Bitmap getFileThumbNullBitmap(){
		Resources res = AppContextData.getInstance().getBaseContext().getResources();
		return decodeResource(res,R.drawable.ftype_undefine);
	}
	
	/**
	 *  @param exttype
	 *  @return 根据文件的判断类型
	 */
	public static Bitmap getFileThumbBitmapByExttype(String exttype) {
		// Branches are tested in order and the first match wins; a null or empty extension gives
		// the deleted icon, and matching ignores case.
		Resources res = AppContextData.getInstance().getBaseContext().getResources();
		Bitmap bitmap;
		if ((exttype == null) || (exttype.equals(""))) {
			//被删除
			bitmap = decodeResource(res,R.drawable.ftype_deleted);
		}else if (exttype.equalsIgnoreCase("msi")){//微软安装包 Msi
			bitmap = decodeResource(res,R.drawable.ftype_msi);
		}else if (exttype.equalsIgnoreCase("exe")) {//EXE文件
			bitmap = decodeResource(res,R.drawable.ftype_exe);
		}else if (exttype.equalsIgnoreCase("apk")) {//ANDROID 安装包
			bitmap = decodeResource(res,R.drawable.ftype_apk);
		}else if (exttype.equalsIgnoreCase("pdf")) {//pdf文档
			bitmap = decodeResource(res,R.drawable.ftype_pdf);
		}else if (exttype.equalsIgnoreCase("ppt") || exttype.equalsIgnoreCase("pptx")) {//ppt文档
			bitmap = decodeResource(res,R.drawable.ftype_ppt);
		}else if (exttype.equalsIgnoreCase("rar") || exttype.equalsIgnoreCase("zip") || exttype.equalsIgnoreCase("TAR") || exttype.equalsIgnoreCase("GZ")
				 || exttype.equalsIgnoreCase("UUE") || exttype.equalsIgnoreCase("BZ2")|| exttype.equalsIgnoreCase("JAR")) {//rar zip tar GZ UUE BZ2 JAR
			bitmap = decodeResource(res,R.drawable.ftype_rar);
		}else if (exttype.equalsIgnoreCase("swf") || exttype.equalsIgnoreCase("f4v") 
				|| exttype.equalsIgnoreCase("flv") || exttype.equalsIgnoreCase("hlv")) {//swf flv f4v hlv
			bitmap = decodeResource(res,R.drawable.ftype_swf);
		}else if (exttype.equalsIgnoreCase("txt") || exttype.equalsIgnoreCase("rtf") || exttype.equalsIgnoreCase("xml")
				  || exttype.equalsIgnoreCase("sql")|| exttype.equalsIgnoreCase("log")|| exttype.equalsIgnoreCase("ini")) {//txt rtf xml sql log ini
			bitmap = decodeResource(res,R.drawable.ftype_txt);
		}else if (exttype.equalsIgnoreCase("doc") || exttype.equalsIgnoreCase("docx")) {//doc docx
			bitmap = decodeResource(res,R.drawable.ftype_doc);
		}else if (exttype.equalsIgnoreCase("xls") ||exttype.equalsIgnoreCase("xlsx")) {//xlsx    excel 表格
			bitmap = decodeResource(res,R.drawable.ftype_xlsx);
		}else if (exttype.equalsIgnoreCase("ipa")) {//苹果安装IPA
			bitmap = decodeResource(res,R.drawable.ftype_ipa);
		}else if (exttype.equalsIgnoreCase("iso")) {//iso
			bitmap = decodeResource(res,R.drawable.ftype_iso);
		}else if (exttype.equalsIgnoreCase("flac")) {//flac
			bitmap = decodeResource(res,R.drawable.ftype_music);
		}else {// 未知类型
			bitmap = decodeResource(res,R.drawable.ftype_undefine);
		}
		return bitmap;
	}
	public static Bitmap decodeResource(Resources res, int drawable){
		// Decodes a new Bitmap from the resource on each call; nothing is cached.
		return BitmapFactory.decodeResource(res, drawable);
	}
	private void saveBitmap(String path,Bitmap bitmap) {
		CommonUtils commonUtils = new CommonUtils();
		// Null bitmaps from a failed download or decode are never written.
		if(commonUtils.sdCardExist() && bitmap != null){
			BufferedOutputStream bos = null;
			try {
				File myCaptureFile = new File(path);
				if(!myCaptureFile.exists()) myCaptureFile.createNewFile();
				bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
				// Always writes PNG whatever extension the name carries; PNG is lossless, so the
				// quality value 80 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bos != null) try { bos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
}
