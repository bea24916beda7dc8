/*
 * Full-screen viewer for a user's header photo that closes on any touch. onCreate reads the user
 * id and photo id from the intent and sizes the image to a screen-wide square. It first shows the
 * cached small header from the shared photo map. It then shows a larger copy from a file named
 * after the photo id, or downloads it through LoadHeaderTask, which saves the file for later
 * views.
 */
package com.lanvolia.android.zhiku.activity.shower;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HeaderShowerActivity extends BaseActivity {

	private int mPhotoType = 1;
	private int mUId;
	private String mPhotoId;

	private CommonUtils mCommonUtils;
	private AndroidHttpUtil androidHttpUtil;

	private ImageView mHeaderIv;

	private HeaderLoadingDialog dialog;

	private int mScreenWidth;
	private String mFileFullPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: mScreenWidth must be read before findViews sizes the view, and the small
		// header is drawn first so something shows while the big one loads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_shower);

		WindowManager wm = getWindowManager();
		mScreenWidth = wm.getDefaultDisplay().getWidth();

		initData();
		findViews();
		showSmallHeader();
		showBigHeader();
	}

	private void initData() {
		mCommonUtils = new CommonUtils();
		androidHttpUtil = new AndroidHttpUtil();
		dialog = new HeaderLoadingDialog(this);
		dialog.setCanceledOnTouchOutside(false);

		mUId = getIntent().getIntExtra("u_id", 0);
		mPhotoId = getIntent().getStringExtra("photo_id");

		CommonUtils.log("i", "HeaderShowerActivity==========>mUId", ""+mUId);
		CommonUtils.log("i", "HeaderShowerActivity==========>mPhotoId", ""+mPhotoId);
	}

	private void findViews() {
		mHeaderIv = (ImageView) findViewById(R.id.header_show_iv);

		// The view becomes a square with the screen width as its side, matching the size requested
		// from the server.
		ViewGroup.LayoutParams para = mHeaderIv.getLayoutParams();
		para.height = mScreenWidth;
		para.width = mScreenWidth;
		mHeaderIv.setLayoutParams(para);
	}

	// 显示当前缓存中的小头像
	private void showSmallHeader() {
		try {
			// Cache key is the prefix 1_ plus the user id; if no entry exists nothing is drawn,
			// while an entry without a bitmap shows the default header.
			PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + mUId);
			if (photo != null) {
				Bitmap bitmap = photo.getPhotoBitmap();
				if (bitmap != null) {
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					mHeaderIv.setBackgroundDrawable(bd);
				} else {
					mHeaderIv.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.default_header));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示大头像
	private void showBigHeader() {
		if (mPhotoId == null || mPhotoId.equals("")) {
			return;
		}
		// Example: photo id a|b is stored as file a_b in the thumbnail folder.
		String paasIdStr = mPhotoId.replace("|", "_");
		mFileFullPath = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO + paasIdStr;

		File fileSrc = new File(mFileFullPath);
		if (!fileSrc.exists()) {
			CommonUtils.log("i", "HeaderShowerActivity==========>1", "local not exist");
			// Both a missing file and a decode exception fall back to downloading; a decode that
			// returns null leaves the small header in place.
			new LoadHeaderTask().execute();
		} else {
			CommonUtils.log("i", "HeaderShowerActivity==========>1", "local exist");
			try {
				Bitmap bitmap  = BitmapFactory.decodeFile(mFileFullPath);
				if (bitmap != null) {
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					mHeaderIv.setBackgroundDrawable(bd);
				}
			} catch (Exception e) {
				CommonUtils.log("i", "HeaderShowerActivity==========>1", "local exist, exception");
				new LoadHeaderTask().execute();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the activity closes the viewer.
		finish();
		return true;
	}

	/**
	 * 去服务器上下载屏幕宽度大小的头像
	 * 
	 * @return 下载到的头像，失败时为null
	 */
	public Bitmap getBitmap() {
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;

		CommonUtils.log("i", "HeaderShowerActivity==========>2", "strat download");
		
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		Bitmap bitmap = null;
		FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO);

		try {
			// Example: a screen 720 pixels wide requests size 720x720.
			String cutSize = mScreenWidth + "x" + mScreenWidth;
			String uri = ConstData.GENERAL_URL + userBean.getRemoteId()
					+ "/photo/download?type=" + mPhotoType + "&obj_id=" + mUId
					+ "&size=" + cutSize;

			httpURLConnection = androidHttpUtil
					.getHttpURLConnection(new URL(uri));
			UserBean mUserBean = AppContextData.getInstance()
					.getUserBeanInstance();
			mUserBean.setSign(httpURLConnection);

			inputStream = httpURLConnection.getInputStream();
			// An unknown content length (-1) is treated as no image and returns null without
			// decoding.
			if (httpURLConnection.getContentLength() == -1) {
				inputStream.close();
				httpURLConnection.disconnect();
				return null;
			}

			bitmap = BitmapFactory.decodeStream(inputStream);
			httpURLConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the stream and connection are closed even after the early
			// close above or an exception.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return bitmap;
	}

	private void saveBitmap(String fileFullPath, Bitmap bitmap) {
		CommonUtils.log("i", "HeaderShowerActivity==========>3", "strat save");
		if (bitmap == null) {
			return;
		}

		// Nothing is written without an SD card, so the next view downloads again.
		if (!mCommonUtils.sdCardExist()) {
			return;
		}

		try {
			File myCaptureFile = new File(fileFullPath);
			if (!myCaptureFile.exists()) {
				myCaptureFile.createNewFile();
			}

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			try {
				// The file is written as PNG, which is lossless, so the saved copy decodes to the
				// same pixels.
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

	/**
	 * onPreExecute and onPostExecute run on the UI thread around the dialog; doInBackground does
	 * the network and file work off it.
	 */
	public class LoadHeaderTask extends AsyncTask<String, String, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Saving happens before returning, so the file exists for the next view even though
			// only this call's result is displayed.
			Bitmap bitmap = getBitmap();
			saveBitmap(mFileFullPath, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			dialog.dismiss();
			// A failed download leaves the small header shown.
			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				mHeaderIv.setBackgroundDrawable(bd);
			}
		}
	}
}
