/*
 * Runs the same background flow as ZKDownLoadPhotoTask for app-center icons and pictures. Beans
 * are deduplicated by objKey, then taken from the static cache mAppPhotoHm or from PNG files on
 * the SD card, and otherwise fetched from the app-center photo endpoint and saved. Each settled
 * key triggers a PHOTO_REFURBISH_VIEW broadcast that carries only obj_key. The static maps are
 * shared by every instance but separate from the other task's maps, and setPhotoType must be
 * called before execute because it picks the file name, URL type and size.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZKDownloadAppIconOrPicTask extends AsyncTask<Object, String, String> {
	/** 广播标签 */
	public static final String PHOTO_REFURBISH_VIEW = "PHOTO_REFURBISH_VIEW";

	public static HashMap<String, String> mAppPhotoUrlHm = new HashMap<String, String>();
	public static HashMap<String, PhotoBean> mAppPhotoHm = new HashMap<String, PhotoBean>();

	/** 头像保存标识符 */
	public static final String PHOTO_EXT_TYPE = "_azk";

	/** 联系人头像保存Id */
	private final String ZK_PHOTO_IDS = "ZK_PHOTO_IDS";

	/** 照片类型参阅PhotoBean.java */
	private int mPhotoType = 4;

	private Context mContext = null;

	private AndroidHttpUtil mHttpUtil = new AndroidHttpUtil();

	private WifiController mWifiController = new WifiController();

	private CommonUtils mCommonUtils = new CommonUtils();

	public int getPhotoType() {
		return mPhotoType;
	}

	public void setPhotoType(int mPhotoType) {
		this.mPhotoType = mPhotoType;
	}

	@Override
	protected void onPreExecute() {
		mContext = AppContextData.getInstance().getContext();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Intent intent = new Intent(PHOTO_REFURBISH_VIEW);
		// Unlike ZKDownLoadPhotoTask, no photo type or owner is sent, though the action string is
		// the same.
		intent.putExtra("obj_key", values[0]);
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
		for (PhotoBean photo : allPhotos) {
			String photoId = photo.getPhotoId();
			if (photoId != null && !photoId.equals("null") && !photoId.equals("")) {
				String objKey = photo.getObjKey();
				if (!uniteUsersHm.containsKey(objKey)) {
					if (mAppPhotoUrlHm.containsKey(objKey)) {
						String photoUrl = mAppPhotoUrlHm.get(objKey);
						// A changed id (cached "a", now "b") queues a download only when the
						// bean's own photo type differs from this task's type. With equal types,
						// the bean is left to the card check, which queues it when no file exists
						// for the new id.
						if (!photoUrl.equals(photoId)&& photo.getPhotoType() != mPhotoType) {
							downPhotos.add(photo);
						}
					} else {
						checkDbCheck.add(photo);
					}
					usersCheck.add(photo);
					mAppPhotoUrlHm.put(objKey, photo.getPhotoId());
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
				photo.setDownning(true);
				String objKey = photo.getObjKey();
				String photoId = photo.getPhotoId();
				// 将'|'替换为'-'
				if (photoId != null && photoId.contains("|")) {
					photoId = photoId.replace("|", "-");
				}
				// The literal 1 sits between the underscore and the id: type 4 and id "ab" give
				// GENERAL_ZHIKU_THUMBNAIL_PHOTO + "4_1ab.png_azk". initDownloadPhotos and the
				// download loop build the same pattern and must stay in step.
				String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + 1 + photoId + ".png"
						+ PHOTO_EXT_TYPE;
				// Beans already queued, such as those initDownloadPhotos found missing, are
				// skipped. Others decode an existing file unless mAppPhotoHm holds a bitmap, or
				// queue a download when the file is missing, the key is not "0" and the id is
				// non-empty.
				if (!downPhotos.contains(photo)) {
					File file = new File(path);
					if (file.exists()) {
						if (mAppPhotoHm.containsKey(objKey)) {
							if (mAppPhotoHm.get(objKey).getPhotoBitmap() == null) {
								Bitmap bmp = BitmapFactory.decodeFile(path);
								photo.setPhotoBitmap(bmp, path);
								mAppPhotoHm.put(objKey, photo);
							}
						} else {
							Bitmap bmp = BitmapFactory.decodeFile(path);
							photo.setPhotoBitmap(bmp, path);
							mAppPhotoHm.put(objKey, photo);
						}
					} else {
						// 如果头像不存在则判断是否系统联系人..
						if (!photo.getKey().equals("0")) {
							if (photo.getPhotoId() != null && !photo.getPhotoId().equals("")) {
								downPhotos.add(photo);
							}
						}
					}
					this.publishProgress(objKey);
					photo.setDownning(false);
				}
			}
		}

		// 2.在线下载
		if (!ListenNetState.haveInternet() || mWifiController.isCanDownThumbnailOrPhoto()) {
			// 没网or不允许下载直接GG、现在没网，保证本地显示，不再加载网络图!!!
		} else {
			// Runs only with a network connection and when isCanDownThumbnailOrPhoto returns
			// false. Each bean is cached and broadcast with the fetched bitmap, which is null on
			// failure, then written to the card.
			for (PhotoBean photo : downPhotos) {
				String objKey = photo.getObjKey();
				// The URL-encoded photo id becomes the request path segment; getKey() and the
				// extension do not enter the URL. The one-argument URLEncoder.encode uses the
				// platform default charset.
				Bitmap bmp = getBitmap(photo.getKey(), URLEncoder.encode(photo.getPhotoId()), ".png" + PHOTO_EXT_TYPE);
				String photoId = photo.getPhotoId();
				// 将'|'替换为'-'
				if (photoId != null && photoId.contains("|")) {
					photoId = photoId.replace("|", "-");
				}
				String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + 1 + photoId + ".png"
						+ PHOTO_EXT_TYPE;
				photo.setPhotoBitmap(bmp, path);
				mAppPhotoHm.put(objKey, photo);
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
		// For keys not seen before, decodes an existing file into mAppPhotoHm unless a bitmap is
		// cached, or queues the bean when no file exists.
		for (PhotoBean photoBean : photos) {
			String photoId = photoBean.getPhotoId();
			String objKey = photoBean.getObjKey();
			if (photoId != null && photoId.contains("|")) {
				photoId = photoId.replace("|", "-");
			}
			String path = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + mPhotoType + "_" + 1 + photoId + ".png"
					+ PHOTO_EXT_TYPE;
			File file = new File(path);
			if (file.exists()) {
				if (!mAppPhotoHm.containsKey(objKey)) {
					Bitmap bmp = BitmapFactory.decodeFile(path);
					photoBean.setPhotoBitmap(bmp, path);
					mAppPhotoHm.put(objKey, photoBean);
				} else {
					if (mAppPhotoHm.get(objKey).getPhotoBitmap() == null) {
						Bitmap bmp = BitmapFactory.decodeFile(path);
						photoBean.setPhotoBitmap(bmp, path);
						mAppPhotoHm.put(objKey, photoBean);
					}
				}
			} else {
				downPhotos.add(photoBean);
			}
		}
	}

	/**
	 * @param photos
	 * @param downPhotos
	 */
	@SuppressWarnings("unused")
	private void checkPhotos(List<PhotoBean> photos, List<PhotoBean> downPhotos) {
		// Queues beans whose id is absent from SharedPreferences or differs there, and stores the
		// new id.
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
		// Same preferences name as ZKDownLoadPhotoTask, so both classes share one key space;
		// commit writes synchronously.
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
		// Returns null when no id is stored for the key.
		return sp.getString(key, null);
	}

	public Bitmap getBitmap(String key, String objId, String ext) {
		Bitmap bitmap = null;
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO);
		try {
			String uri = null;
			// Example with type 5 and id "x": GENERAL_URL + remoteId +
			// "/app_center/photos/x?type=2&size=300x300".
			uri = ConstData.GENERAL_URL + userBean.getRemoteId() + "/app_center/photos/" + objId + "?type=";
			switch (mPhotoType) {
			case 4:
				uri += 1;
				break;
			case 5:
				uri += 2;
				uri = uri + "&size=" + 300 + "x" + 300;
				break;
			case 6:
				uri += 2;
				break;
			default:
				break;
			}
			CommonUtils.log("i", "ZKDownLoadPhotoTask", "URI=" + uri);
			// 下载照片
			URL imageUrl = new URL(uri);
			HttpURLConnection httpURLConnection = mHttpUtil.getHttpURLConnection(imageUrl);
			UserBean mUserBean = AppContextData.getInstance().getUserBeanInstance();
			// The signature is applied before getInputStream opens the connection.
			mUserBean.setSign(httpURLConnection);
			InputStream inputStream = httpURLConnection.getInputStream();
			// An unknown content length (-1) returns null without decoding; an exception also
			// returns null.
			if (httpURLConnection.getContentLength() == -1) {
				inputStream.close();
				httpURLConnection.disconnect();
			} else {
				bitmap = BitmapFactory.decodeStream(inputStream);
				httpURLConnection.disconnect();
			}
		} catch (final Exception e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}

	private void saveBitmap(String path, Bitmap bitmap, PhotoBean photo) {
		// Skips a null bitmap or a missing SD card; unlike the other task, no banner id is
		// recorded after writing.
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
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
