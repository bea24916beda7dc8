/*
 * Loads thumbnail bitmaps for a list of PhotoBean objects on a background thread. It tries the
 * process-wide cache mPhotoHm first, then PNG files on the SD card, and finally the server, saving
 * each download back to the card. getUserPhoto sorts beans into "check the card" and "download"
 * lists. Each time a key is settled, publishProgress has onProgressUpdate send a
 * PHOTO_REFURBISH_VIEW broadcast on the UI thread. The static maps are shared by every instance,
 * and setPhotoType and setmTempOwner must be called before execute because file paths, the URL and
 * each broadcast read them.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.model.CompanyBean;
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

public class ZKDownLoadPhotoTask extends AsyncTask<Object, String, String> {
	/** 广播标签 */
	public static final String PHOTO_REFURBISH_VIEW = "PHOTO_REFURBISH_VIEW";

	/**
	 * Last photo id seen for each objKey across all runs. A later run compares against it to tell
	 * whether the picture changed, and a key missing here sends the bean to initDownloadPhotos.
	 */
	public static HashMap<String, String> mPhotoUrlHm = new HashMap<String, String>();
	/**
	 * Beans holding decoded bitmaps, keyed by objKey; a file is decoded again only when the key is
	 * absent or its cached bean has no bitmap.
	 */
	public static HashMap<String, PhotoBean> mPhotoHm = new HashMap<String, PhotoBean>();

	/** 头像保存标识符 */
	public static final String PHOTO_EXT_TYPE = "_zk";

	/** 联系人头像保存Id */
	private final String ZK_PHOTO_IDS = "ZK_PHOTO_IDS";

	/** 照片类型参阅PhotoBean.java */
	private int mPhotoType = 1;

	private Context mContext = null;

	private AndroidHttpUtil mHttpUtil = new AndroidHttpUtil();

	private WifiController mWifiController = new WifiController();

	private CommonUtils mCommonUtils = new CommonUtils();

	private String mTempOwner = "";

	public int getPhotoType() {
		return mPhotoType;
	}

	public void setPhotoType(int mPhotoType) {
		this.mPhotoType = mPhotoType;
	}

	public void setmTempOwner(String tempAuthor) {
		this.mTempOwner = tempAuthor;
	}

	@Override
	protected void onPreExecute() {
		// onPreExecute runs on the UI thread before doInBackground, so mContext is set before any
		// onProgressUpdate uses it.
		mContext = AppContextData.getInstance().getContext();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Intent intent = new Intent(PHOTO_REFURBISH_VIEW);
		Bundle bundle = new Bundle();
		// Receivers get the settled objKey plus this task's type and owner to decide whether the
		// update concerns them. The action string equals the one in ZKDownloadAppIconOrPicTask, so
		// receivers hear both tasks.
		bundle.putString("obj_key", values[0]);
		bundle.putInt("photo_type", mPhotoType);
		bundle.putString("owner", mTempOwner);
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(Object... params) {
		@SuppressWarnings("unchecked")
		List<PhotoBean> allPhotos = (List<PhotoBean>) params[0];
		getUserPhoto(allPhotos);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	private void getUserPhoto(List<PhotoBean> allPhotos) {

		HashMap<String, PhotoBean> uniteUsersHm = new HashMap<String, PhotoBean>();
		List<PhotoBean> usersCheck = new ArrayList<PhotoBean>();
		List<PhotoBean> downPhotos = new ArrayList<PhotoBean>();
		List<PhotoBean> checkDbCheck = new ArrayList<PhotoBean>();
		// Beans whose id is null, "null" or empty are skipped, and only the first bean per objKey
		// is kept. It is queued for download when the cached id differs (cached "a", now "b"), or
		// sent to the card check when the key was never seen; the new id is then recorded for the
		// next run.
		for (PhotoBean photo : allPhotos) {
			String photoId = photo.getPhotoId();
			if (photoId != null && !photoId.equals("null") && !photoId.equals("")) {
				String objKey = photo.getObjKey();
				if (!uniteUsersHm.containsKey(objKey)) {
					if (mPhotoUrlHm.containsKey(objKey)) {
						String photoUrl = mPhotoUrlHm.get(objKey);
						if (!photoUrl.equals(photoId)) {
							downPhotos.add(photo);
						}
					} else {
						checkDbCheck.add(photo);
					}
					usersCheck.add(photo);
					mPhotoUrlHm.put(objKey, photo.getPhotoId());
					uniteUsersHm.put(objKey, photo);
				}
			} else {
				if (photoId != null && photoId.equals("-1")) {
					downPhotos.add(photo);
				}
			}
		}

		// 初始化有效联系人
		initDownloadPhotos(checkDbCheck, downPhotos);

		// 1.从SD卡获取照片且将没有的放入downPhotos里面
		for (PhotoBean photo : usersCheck) {
			// 如果改用户正在执行下载则跳过
			if (!photo.isDownning()) {
				// The flag makes another pass over the same bean object skip it while it is being
				// checked.
				photo.setDownning(true);
				String objKey = photo.getObjKey();
				String photoId = photo.getPhotoId();
				// 将'|'替换为'-'
				if (photoId != null && photoId.contains("|")) {
					photoId = photoId.replace("|", "-");
				}
				// Example: type 1 and id "12|7" give GENERAL_ZHIKU_THUMBNAIL_PHOTO +
				// "1_12-7.png_zk". initDownloadPhotos and the download loop build the same
				// pattern, so all three must stay in step or saved files will not be found.
				String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + photoId + ".png"
						+ PHOTO_EXT_TYPE;
				// Beans already queued, including those initDownloadPhotos found missing, are
				// skipped, which is why that call comes first. Others decode an existing file
				// unless a bitmap is cached, or queue a download when the file is missing,
				// getKey() is not "0" and the id is non-empty.
				if (!downPhotos.contains(photo)) {
					File file = new File(path);
					if (file.exists()) {
						if (mPhotoHm.containsKey(objKey)) {
							if (mPhotoHm.get(objKey).getPhotoBitmap() == null) {
								Bitmap bmp = BitmapFactory.decodeFile(path);
								photo.setPhotoBitmap(bmp, path);
								mPhotoHm.put(objKey, photo);
							}
						} else {
							Bitmap bmp = BitmapFactory.decodeFile(path);
							photo.setPhotoBitmap(bmp, path);
							mPhotoHm.put(objKey, photo);
						}
					} else {
						// 如果头像不存在则判断是否系统联系人..
						if (!photo.getKey().equals("0")) {
							if (photo.getPhotoId() != null && !photo.getPhotoId().equals("")) {
								downPhotos.add(photo);
							}
						}
					}
					// Sent for every checked key, even when no file was found.
					this.publishProgress(objKey);
					photo.setDownning(false);
				}
			}
		}

		// 2.在线下载
		if (!ListenNetState.haveInternet() || mWifiController.isCanDownThumbnailOrPhoto()) {
			// 没网or不允许下载直接GG、现在没网，保证本地显示，不再加载网络图!!!
		} else {
			// Reached only with a network connection and when isCanDownThumbnailOrPhoto returns
			// false. Each bean is cached and broadcast with the fetched bitmap, which is null on
			// failure, then written to the card.
			for (PhotoBean photo : downPhotos) {
				String objKey = photo.getObjKey();
				// Only getKey() and mPhotoType shape the request URL.
				Bitmap bmp = getBitmap(photo.getKey(), objKey, ".png" + PHOTO_EXT_TYPE);
				String photoId = photo.getPhotoId();
				// 将'|'替换为'-'
				if (photoId != null && photoId.contains("|")) {
					photoId = photoId.replace("|", "-");
				}
				String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + photoId + ".png"
						+ PHOTO_EXT_TYPE;
				photo.setPhotoBitmap(bmp, path);
				mPhotoHm.put(objKey, photo);
				this.publishProgress(objKey);
				// 存本地图片
				saveBitmap(path, bmp, photo);
			}
		}
	}

	/**
	 * 初始化有效资源
	 * 
	 * @param photos
	 * @param downPhotos
	 */
	private void initDownloadPhotos(List<PhotoBean> photos, List<PhotoBean> downPhotos) {
		// Handles keys this process has not seen yet. It decodes an existing file unless a bitmap
		// is already cached, or queues the bean when no file exists.
		for (PhotoBean photoBean : photos) {
			String photoId = photoBean.getPhotoId();
			String objKey = photoBean.getObjKey();
			if (photoId != null && photoId.contains("|")) {
				photoId = photoId.replace("|", "-");
			}
			String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + photoId + ".png"
					+ PHOTO_EXT_TYPE;
			File file = new File(path);
			if (file.exists()) {
				if (!mPhotoHm.containsKey(objKey)) {
					Bitmap bmp = BitmapFactory.decodeFile(path);
					photoBean.setPhotoBitmap(bmp, path);
					mPhotoHm.put(objKey, photoBean);
				} else {
					if (mPhotoHm.get(objKey).getPhotoBitmap() == null) {
						Bitmap bmp = BitmapFactory.decodeFile(path);
						photoBean.setPhotoBitmap(bmp, path);
						mPhotoHm.put(objKey, photoBean);
					}
				}
			} else {
				downPhotos.add(photoBean);
			}
		}
	}

	/**
	 * 
	 * @param photos
	 * @param downPhotos
	 */
	@SuppressWarnings("unused")
	private void checkPhotos(List<PhotoBean> photos, List<PhotoBean> downPhotos) {
		// Queues a bean and stores its new id when SharedPreferences holds no id for the key or a
		// different one.
		for (PhotoBean photoBean : photos) {
			String objKey = photoBean.getObjKey();
			String newPhotoId = photoBean.getPhotoId();
			String oldPhotoId = getPhotoId(objKey);
			if (oldPhotoId == null) {
				downPhotos.add(photoBean);
				this.savePhotoId(objKey, newPhotoId);
			} else if (!oldPhotoId.equals(newPhotoId)) {
				downPhotos.add(photoBean);
				this.savePhotoId(objKey, newPhotoId);
			}

		}
	}

	/**
	 * 保存PhotoId
	 * 
	 * @param key
	 * @param id
	 */
	public void savePhotoId(String key, String id) {
		Context mContext = AppContextData.getInstance().getContext();
		// Same preferences name as ZKDownloadAppIconOrPicTask, so both classes share one key
		// space; commit writes synchronously.
		SharedPreferences sp = mContext.getSharedPreferences(ZK_PHOTO_IDS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, id);
		editor.commit();
	}

	/**
	 * 获取PhotoId
	 * 
	 * @param key
	 */
	public String getPhotoId(String key) {
		Context mContext = AppContextData.getInstance().getContext();
		SharedPreferences sp = mContext.getSharedPreferences(ZK_PHOTO_IDS, Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	public Bitmap getBitmap(String key, String objId, String ext) {
		Bitmap bitmap = null;
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO);
		HttpURLConnection httpURLConnection = null;
		try {
			String uri = null;
			/** 判断是否是公司Banner请求，若是走不一样的URL */
			if (mPhotoType == 3) {
				uri = ConstData.GENERAL_URL + userBean.getRemoteId() + "/photo/download?" + "type=" + mPhotoType
						+ "&obj_id=" + key;
			} else {
				uri = ConstData.GENERAL_URL + userBean.getRemoteId() + "/photo/download?" + "type=" + mPhotoType
						+ "&obj_id=" + key + "&size=80x80";
			}
			CommonUtils.log("i", "ZKDownLoadPhotoTask", "URI=" + uri);
			// 下载照片
			URL imageUrl = new URL(uri);
			httpURLConnection = mHttpUtil.getHttpURLConnection(imageUrl);
			UserBean mUserBean = AppContextData.getInstance().getUserBeanInstance();
			mUserBean.setSign(httpURLConnection);
			InputStream inputStream = httpURLConnection.getInputStream();
			// An unknown content length (-1) returns null without decoding; any exception also
			// returns null after the connection is released.
			if (httpURLConnection.getContentLength() == -1) {
				inputStream.close();
				httpURLConnection.disconnect();
			} else {
				bitmap = BitmapFactory.decodeStream(inputStream);
				httpURLConnection.disconnect();
			}
		} catch (final Exception e) {
			bitmap = null;
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			e.printStackTrace();
		}
		return bitmap;
	}

	private void saveBitmap(String path, Bitmap bitmap, PhotoBean photo) {
		// Nothing is written for a null bitmap or when no SD card is present.
		if (bitmap != null) {

			if (mCommonUtils == null) {
				mCommonUtils = new CommonUtils();
			}
			if (mCommonUtils.sdCardExist()) {

				try {
					// 往SD卡写入文件
					CommonUtils.log("i", "======================>loadBinnerImage", "## saveBannerId=.path" + path);
					File myCaptureFile = new File(path);
					if (!myCaptureFile.exists()) {
						myCaptureFile.createNewFile();
					}
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
					try {
						// PNG ignores the quality value; finally closes the stream even if
						// compress throws.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
					} finally {
						bos.close();
					}
					/** 直接获取Banner */
					if (photo.getPhotoType() == 3) {
						AppContextData instance = AppContextData.getInstance();
						CompanyBean bean = instance.getUserBeanInstance().getCompanyBean();
						if (bean != null) {
							mCommonUtils.saveBannerId(bean.getRemoteId(), bean.getBannerId());
							CommonUtils.log("i", "======================>loadBinnerImage", "## saveBannerId" + photo.getPhotoId());
						}
					}
				} catch (FileNotFoundException e) {
					// Failures are only logged, and the bitmap already set on the bean stays in
					// memory.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
