/*
 * Collects device, storage, preference, validation, intent and file helpers on instances that hold
 * no mutable state of their own. Most preference methods open the private ZK_TEMP_CACHE file
 * through the application context from AppContextData, and many build their keys from the current
 * UserBean's account and remote id, so values are kept apart per user. setRevision first calls
 * saveResetDB, and getRevision returns a stored value only after that flag exists. The file,
 * bitmap and package helpers catch their own exceptions and report failure through return values
 * such as false, "" or "-1".
 */
package com.lanvolia.android.zhiku.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Instance methods keep no mutable state, so callers may create a new CommonUtils for each use.
 */
public class CommonUtils {

	/***************************** start 文件大小 常量起始 *****************************/
	private final long SIZE_BT = 1024;// 1KB == 1024B
	/**
	 * Each size constant is 1024 times the one before, so the values run one unit ahead of their
	 * names: SIZE_BT is 1 KB, and SIZE_KB through SIZE_TB are 1 MB through 1 PB.
	 */
	private final long SIZE_KB = SIZE_BT * 1024;// 1MB == 1048576B
	private final long SIZE_MB = SIZE_KB * 1024; // 1GB == 1073741824B
	private final long SIZE_GB = SIZE_MB * 1024; // 1TB == 1099511627776B
	private final long SIZE_TB = SIZE_GB * 1024; // 1PB == 1125899906842624B
	private final int SACLE = 2;// 小数点保留2位
	/***************************** start 文件大小 常量结束 *****************************/

	private static final String ZK_APP_INTRO_INFO = "ZK_APP_INTRO_INFO";
	/**
	 * A separate preference file from ZK_TEMP_CACHE, used only by the app token methods below.
	 */
	private final String ZK_APP_CODE = "ZHIKU_APP_CODE";
	private final String ZK_TEMP_CACHE = "ZK_TEMP_CACHE";

	/**
	 * 日志输出已关闭
	 */
	public static void log(String logType, String tagTitle, String tagMsg) {
	}

	/**
	 * sdCard  是否存在
	 * @return
	 */
	public boolean sdCardExist() {
		// Returns true only when the external storage state is exactly MEDIA_MOUNTED; a read-only
		// mount counts as absent.
		Boolean result = false;

		String sdCardStatus = Environment.getExternalStorageState();
		result = (sdCardStatus.equals(Environment.MEDIA_MOUNTED));

		return result;
	}

	/**
	 * 计算剩余空间
	 * @param sizeB
	 */
	public boolean isAvaiableSpace(float sizeB) {
		// Stays false when external storage is not mounted, so the result also tells whether a
		// write can happen at all.
		boolean ishasSpace = false;

		String sdcard = Environment.getExternalStorageState();
		if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
			String sdcard_path = Environment.getExternalStorageDirectory().getPath();
			StatFs sf = new StatFs(sdcard_path);
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getAvailableBlocks();
			// Free bytes are available blocks times block size, for example 1000 blocks of 4096
			// bytes give 4096000. Both are longs, so the product does not overflow the way an int
			// product could.
			long availCount = blockCount * blockSize;
			// The comparison is strict, so a request exactly equal to the free space is reported
			// as not fitting.
			if (availCount > sizeB) {
				ishasSpace = true;
			}
		}

		return ishasSpace;
	}

	/**
	 * 获得软件版本名称
	 * @param context
	 * @return
	 */
	public String getVersionName(Context context) {
		// 获得软件的版本信息
		String localVersionName = "";

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info != null) {
				localVersionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Returns "" when the package lookup fails or the info is null.
		return localVersionName;
	}

	/**
	 * 空间使用率 
	 */
	public void setSpace(String revision) {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Keyed by remote id alone, unlike the revision keys, which also prefix the account.
		editor.putString(userBean.getRemoteId() + "_space", revision);
		editor.commit();
	}

	public String getSpace() {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE, Context.MODE_PRIVATE);

		// "0/0" is returned until setSpace has run for this user.
		return sp.getString(userBean.getRemoteId() + "_space", "0/0");
	}

	/**
	 * 设置版本号
	 */
	public void setRevision(Context context, int revision) {
		// Marking the reset flag first means getRevision reads the stored revision from this point
		// on.
		saveResetDB(context);
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The key concatenates account, remote id and "_revision" with no separator.
		editor.putInt(userBean.getAccount() + userBean.getRemoteId() + "_revision", revision);
		editor.commit();
	}

	public int getRevision() {
		int revision = 0;

		// Until saveResetDB has stored 1 for this user, the stored revision is ignored and 0 is
		// returned.
		if (isResetDB() != 0) {
			UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
			SharedPreferences sp = AppContextData.getInstance().getContext()
					.getSharedPreferences(ZK_TEMP_CACHE, Context.MODE_PRIVATE);
			revision = sp.getInt(userBean.getAccount() + userBean.getRemoteId() + "_revision", 0);
		}

		return revision;
	}

	/**
	 * 标记数据库重建
	 */
	public void saveResetDB(Context context) {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Only ever stores 1; no method here writes 0 back, so the flag stays set once saved.
		editor.putInt(userBean.getAccount() + userBean.getRemoteId() + "_reset_db", 1);//1:重建过数据库，0:没有建过数据库
		editor.commit();
	}

	public int isResetDB() {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		return sp.getInt(userBean.getAccount() + userBean.getRemoteId() + "_reset_db", 0);
	}

	public String getBannerIdStr(int companyId) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// Keyed by company id with no user part, so each user on the device shares these values;
		// null means nothing is saved.
		return sp.getString(companyId + "bannerId", null);
	}

	public void saveBannerId(int companyId, String bannerId) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(companyId + "bannerId", bannerId);
		editor.commit();
	}

	public String getDynamicStr() {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// Returns null until saveDynamicInfo has run for the current remote id.
		return sp.getString(AppContextData.getInstance().getUserBeanInstance().getRemoteId() + "_DYNAMIC", null);
	}

	public void saveDynamicInfo(String dynamicInfo) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance().getRemoteId() + "_DYNAMIC", dynamicInfo);
		editor.commit();
	}

	/**
	 * 获取key对应的值
	 */
	public String getValueByKey(String key) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// Reads raw keys from the shared cache file, so a key chosen here can collide with the
		// generated keys used by the other methods.
		return sp.getString(key, "");
	}

	public void saveValue(String key, String value) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getAppTokenCodeByKey(String appCientId) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_APP_CODE, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
		return sp.getString(appCientId, "");
	}

	public void saveAppTokenCode(String appCientId, String tokenCode) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_APP_CODE, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(appCientId, tokenCode);
		editor.commit();
	}

	public boolean isShowAppIntro() {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// Defaults to true, so the intro shows until saveShowAppIntro stores false.
		return sp.getBoolean(ZK_APP_INTRO_INFO, true);
	}

	public void saveShowAppIntro() {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(ZK_APP_INTRO_INFO, false);
		editor.commit();
	}

	/**
	 * 保存浮动框距离手机屏幕的x、y
	 */
	public void savePhoneAlertXY(int x, int y) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Both coordinates are written in one commit; getPhoneAlert reads them back under the keys
		// "phone_x" and "phone_y".
		editor.putInt("phone_x", x);
		editor.putInt("phone_y", y);
		editor.commit();
	}

	/**
	 * 取浮动框距离手机屏幕的x、y
	 */
	public int getPhoneAlert(String key, int defalut) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// The caller supplies the default, which is returned when the position has never been
		// saved.
		return sp.getInt(key, defalut);
	}

	public void saveApkInfo(String remoteId, String packageName) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The remote id itself is the key in the shared cache file, with no suffix.
		editor.putString(remoteId, packageName);
		editor.commit();
	}

	public String getApkPackageNameInfo(String remoteId) {
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		return sp.getString(remoteId, null);
	}

	/**
	 * 检测号码合法性
	 */
	public boolean isCellPhoneNumLegal(String phoneNum) {
		boolean result = false;

		// null and "" give false without reaching the regex.
		if (phoneNum != null && !phoneNum.equals("")) {
			// Spaces are removed first, so an input made only of spaces is rejected.
			phoneNum = phoneNum.replaceAll(" ", "");
			if (phoneNum.equals("")) {
				result = false;
			} else {
				// Accepts digits, '*', '#' and the characters in the range '+' to '/', which also
				// admits ',', '-', '.' and '/'. The '*' quantifier only matters for an empty
				// string, which the earlier checks have already ruled out.
				String patternPhone = "^[0-9/*/+-/#]*$";
				Pattern pattern = Pattern.compile(patternPhone);
				result = pattern.matcher(phoneNum).matches();
			}
		}

		return result;
	}

	/**
	 * 检测手机号码合法性
	 */
	public boolean isMobilePhoneLegal(String phoneNum) {
		boolean result = false;

		if (phoneNum != null && !phoneNum.equals("")) {
			// After trimming, the input must be exactly 11 digits starting with 1; "12345678901"
			// passes and "02345678901" fails.
			String patternPhone = "^1[0-9]{10}$";
			Pattern pattern = Pattern.compile(patternPhone);
			result = pattern.matcher(phoneNum.trim()).matches();
		}

		return result;
	}

	/**
	 * 检测Email合法性
	 */
	public boolean isEmailLegal(String emali) {
		boolean result = false;

		if (emali != null && !emali.equals("")) {
			// Requires a local part that starts with a letter or digit, an '@', a domain, then a
			// final 2 to 10 letter suffix with an optional second 2 to 5 letter suffix; the class
			// "[-_//.]" matches '-', '_', '/' or '.'.
			String patternPhone = "^[a-zA-Z0-9]([a-zA-Z0-9]*[-_//.]?[a-zA-Z0-9]+)*@([a-zA-Z0-9]*[-_.]?[a-zA-Z0-9]+)+[//.][a-zA-Z]{2,10}([//.][a-zA-Z]{2,5})?$";
			Pattern pattern = Pattern.compile(patternPhone);
			result = pattern.matcher(emali.trim()).matches();
		}

		return result;
	}

	/**
	 * 检测是否为数字串
	 */
	public boolean isNumic(String phoneNumber) {
		// Because of '*', an empty or all-space string also matches; a null argument throws
		// NullPointerException on trim.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(phoneNumber.trim()).matches();
	}

	/**
	 * 发送短信
	 */
	public void sendSMS(Context context, String phoneNum) {
		try {
			Uri smsToUri = Uri.parse("smsto:" + phoneNum);
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			// An empty "sms_body" extra opens the SMS editor with no text already filled in.
			intent.putExtra("sms_body", "");
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拨打电话
	 */
	public void dialPhoneNum(Context context, String phoneNum) {
		try {
			if (phoneNum != null && !phoneNum.equals("")) {
				// Only dashes are removed, so "010-1234" is dialled as "0101234"; spaces and other
				// characters pass through unchanged.
				if (phoneNum.contains("-")) {
					phoneNum = phoneNum.replaceAll("-", "");
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phoneNum));
				// Any exception from startActivity is printed and swallowed, so a call that fails
				// to start leaves no trace for the caller.
				context.startActivity(intent);
			} else {
				Toast.makeText(context, "电话格式不对", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送邮件
	 */
	public void sendEmail(Context context, String emailStr) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailStr });
		// No try block here, so an exception thrown by startActivity reaches the caller.
		context.startActivity(Intent.createChooser(emailIntent, "请选择邮件发送软件"));
	}

	/**
	 * 添加联系人到通讯录
	 */
	public boolean add2Contactsbook(Context context, UserBean bean) {
		boolean result;
		try {
			// 插入一条空的原始联系人，取得其id
			ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
			ContentValues values = new ContentValues();
			// Inserting an empty raw contact yields its row id, which links the three data rows
			// below; parseId throws if insert returns null, and the catch then turns that into
			// false.
			long contact_id = ContentUris.parseId(resolver.insert(uri, values));

			uri = Uri.parse("content://com.android.contacts/data");

			//插入姓名    
			values.put("raw_contact_id", contact_id);
			// In the name row, data2 is the structured name's given name column, so the whole name
			// is stored there.
			values.put("data2", bean.getName());
			values.put("mimetype", "vnd.android.cursor.item/name");
			resolver.insert(uri, values);
			// values is cleared between rows so that columns from one row do not carry into the
			// next insert.
			values.clear();

			//插入手机号码    
			values.put("raw_contact_id", contact_id);
			values.put("data1", bean.getMobilePhone());
			// Phone type 2 is the mobile type in the contacts provider.
			values.put("data2", "2");//手机    
			values.put("mimetype", "vnd.android.cursor.item/phone_v2");
			resolver.insert(uri, values);
			values.clear();

			//插入邮箱地址  
			values.put("raw_contact_id", contact_id);
			values.put("data1", bean.getEmail() + "");
			// Email type 1 is the home type in the contacts provider.
			values.put("data2", "1");
			values.put("mimetype", "vnd.android.cursor.item/email_v2");
			resolver.insert(uri, values);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * 计算文件大小
	 */
	public String calculateFileSize(float fileLength) throws RuntimeException {
		String size = "";
		float length = 0;

		// Negative lengths give "0B". Each branch below multiplies by 10, rounds and divides by
		// 10, keeping one decimal place.
		if (fileLength < 0) {
			size = "0B";
		} else if (fileLength < SIZE_BT) {
			// For example, 500.26 becomes round(5002.6) = 5003, which gives "500.3B".
			length = Math.round(fileLength * 10.0f);
			size = length / 10.0f + "B";
		} else if (fileLength >= SIZE_BT && fileLength < SIZE_KB) {
			// Dividing by 1024: 1536 bytes give round(15360/1024) = 15, which is "1.5KB".
			length = Math.round(fileLength * 10.0f / (float) SIZE_BT);
			size = length / 10.0f + "KB";
		} else if (fileLength >= SIZE_KB && fileLength < SIZE_MB) {
			// Dividing by SIZE_KB, which is 1048576: 3145728 bytes give round(30.0) = 30, which is
			// "3.0MB".
			length = Math.round(fileLength * 10.0f / (float) SIZE_KB);
			size = length / 10.0f + "MB";
		} else if (fileLength >= SIZE_MB && fileLength < SIZE_GB) {
			// Above the MB range, BigDecimal division to 2 places (HALF_UP) is done first, then
			// the shared one-decimal rounding; 1610612736 / 1073741824 = 1.50, which becomes
			// "1.5GB".
			BigDecimal fileLengths = new BigDecimal(Double.valueOf(fileLength + "").toString());
			BigDecimal sizeMB = new BigDecimal(Double.valueOf(SIZE_MB + "").toString());
			String result = fileLengths.divide(sizeMB, 2, BigDecimal.ROUND_HALF_UP).toString();
			float resu = Float.parseFloat(result);
			length = (Math.round(resu * 10.0f));
			size = length / 10.0f + "GB";
		} else {
			// Anything at or above SIZE_GB (1 TB) lands here and is divided by 1 TB, so even
			// petabyte-scale values are shown in "TB".
			BigDecimal fileLengths = new BigDecimal(Double.valueOf(fileLength + "").toString());
			BigDecimal sizeGB = new BigDecimal(Double.valueOf(SIZE_GB + "").toString());
			String result = fileLengths.divide(sizeGB, 2, BigDecimal.ROUND_HALF_UP).toString();
			float resu = Float.parseFloat(result);
			length = (Math.round(resu * 10.0f));
			size = length / 10.0f + "TB";
		}

		return size;
	}

	/**
	 * 显示键盘
	 */
	public void showKeyBoard(Activity act, boolean showFlag) {
		if (act == null) {
			CommonUtils.log("i", "contacts==>show keyboard", "act == null");
			return;
		}

		CommonUtils.log("i", "contacts==>show keyboard", "showFlag == " + showFlag);
		// params is the window's current attributes object; its softInputMode is set alongside
		// setSoftInputMode.
		WindowManager.LayoutParams params = act.getWindow().getAttributes();
		if (!showFlag) {
			act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		} else {
			act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		}
	}

	/**
	 * 复制文件到sd卡
	 */
	public String resaveFile2Sdcard(String fromFile, String toFile) {
		// Returns "success", or "-1" if opening, reading or writing throws.
		String status = "success";
		InputStream fosfrom = null;
		OutputStream fosto = null;

		try {
			//复制文件到sd卡
			fosfrom = new FileInputStream(fromFile);
			fosto = new FileOutputStream(toFile);

			byte bt[] = new byte[1024];
			int c;
			// Copies in 1024-byte chunks until read returns 0 or -1.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c); //将内容写到新文件当中
			}

			if (fosfrom != null) {
				fosfrom.close();
			}

			if (fosto != null) {
				fosto.close();
			}
		} catch (Exception ex) {
			status = "-1";
		} finally {
			// closeQuietly runs again after the normal close so that both streams are also closed
			// when an exception happens mid-copy.
			closeQuietly(fosfrom);
			closeQuietly(fosto);
		}

		return status;
	}

	/**
	 * Swallows close failures so that one stream failing to close does not stop the other from
	 * being closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * BitmapFactory的initBitmap方法，返回Bitmap对象。 * @param picPath String * @param dWidth int * @param dHeight int * @return Bitmap
	 */
	public Bitmap initBitmap(String picPath, int dWidth, int dHeight, long fileSize) {
		Bitmap bitmap;

		BitmapFactory.Options opts = new BitmapFactory.Options();

		Log.i("filesize", fileSize + "");

		// 文件路径不能为空  
		if (picPath != null && !picPath.equals("")) {
			// First pass reads only the bounds; the decoder fills outWidth and outHeight without
			// allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);

			// 获得图片真实宽高，并计算出合适的比例  
			float bitMapWidth = opts.outWidth;
			float bitMapHeight = opts.outHeight;

			// 计算图片的比例  
			float wSampleSize = bitMapWidth / dWidth;
			float hSampleSize = bitMapHeight / dHeight;

			// 取比例大的进行处理  
			opts.inJustDecodeBounds = false;
			if (wSampleSize >= hSampleSize) {
				opts.inSampleSize = (int) Math.floor(wSampleSize);
			} else {
				opts.inSampleSize = (int) Math.floor(hSampleSize);
			}

			// 按照比例获得可以显示的图片  
			float rand = bitMapHeight / bitMapWidth;
			// Such images under 5242880 bytes are first decoded at full size. If that throws,
			// including OutOfMemoryError caught as Throwable, the decode is retried with the
			// sample size.
			if ((rand > 5 || rand < 0.2) && fileSize < 5 * 1024 * 1024) {
				try {
					bitmap = BitmapFactory.decodeFile(picPath);
				} catch (Throwable ex) {
					bitmap = BitmapFactory.decodeFile(picPath, opts);
				}
			} else {
				bitmap = BitmapFactory.decodeFile(picPath, opts);
			}
		} else {
			// A null or empty path gives null without touching the decoder.
			bitmap = null;
		}

		return bitmap;
	}

	public void checkLocalFolderStatus(String filePath) {
		// Everything before the last '/' is kept: "/sdcard/a/b.png" splits into "", "sdcard", "a",
		// "b.png" and yields "/sdcard/a/". That directory path is passed to
		// FolderUtil.createSdcardFolder.
		String[] arr = filePath.split("/");
		String folderPath = "";

		for (int i = 0; i < arr.length - 1; i++) {
			folderPath += (arr[i] + "/");
		}

		FolderUtil.createSdcardFolder(folderPath);
	}

	/**
	 * 保存图片到本地sdcard中
	 */
	public void saveBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			// A null bitmap returns before any file is created or truncated.
			return;
		}

		log("i", "==========>saveBitmap", "path=" + path);

		File myCaptureFile = new File(path);

		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
				// PNG is lossless, so the quality value 80 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);

				bos.flush();
			} finally {
				// Closing in finally means the file handle is released even if compress or flush
				// throws.
				bos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以追加方式在后面写文件
	 */
	public static void save(String fileName, String content) {
		try {
			// true opens in append mode, and the writer encodes in GB2312. Any failure is only
			// logged, and the content is lost.
			FileOutputStream outStream = new FileOutputStream(fileName, true);
			OutputStreamWriter writer = new OutputStreamWriter(outStream, "gb2312");

			writer.write(content);
			writer.flush();
			writer.close();
			outStream.close();
		} catch (Exception ex) {
			Log.e("m", "file write error");
		}
	}

	/**
	 * 安装程序
	 * @param path
	 */
	public boolean installApk(String path) {
		boolean result = false;

		// Requires mounted external storage, a non-empty path and an existing file; otherwise
		// false is returned and no intent is sent.
		if (sdCardExist() && (path != null && !path.equals(""))) {
			File file = new File(path);
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application object rather than from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				AppContextData.getInstance().startActivity(intent);

				// true only means the installer intent was sent, not that installation finished.
				result = true;
			}
		}

		return result;
	}

	/**
	 * 卸载程序
	 * @param context
	 * @param packageName
	 */
	public void uninstallApk(Context context, String packageName) {
		if (packageName != null && !packageName.equals("")) {
			// Skips the uninstall request when the package is not installed, so no dialog appears
			// for an unknown package.
			if (isApkInstalled(packageName)) {
				//调用系统卸载方法  
				Uri packageURI = Uri.parse("package:" + packageName);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 打开应用
	 * @param packageName
	 * @return
	 */
	public boolean startApp(String packageName) {
		boolean result = false;

		if (packageName != null && !packageName.equals("")) {
			if (isApkInstalled(packageName)) {
				try {
					PackageManager pm = AppContextData.getInstance().getPackageManager();
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					// Lists every activity that answers ACTION_MAIN and sorts them by display
					// name, so the first match in label order is the one launched.
					List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
					Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

					for (int i = 0; i < apps.size(); i++) {
						ResolveInfo info = apps.get(i);

						if (info.activityInfo.applicationInfo.packageName.equals(packageName)) {
							Log.i("==============", info.activityInfo.applicationInfo.packageName + "");
							Intent intent = new Intent();
							// The component is set explicitly, so the ACTION_VIEW action set below
							// does not change which activity is resolved.
							intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
									info.activityInfo.name));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							intent.setAction(Intent.ACTION_VIEW);
							AppContextData.getInstance().startActivity(intent);

							result = true;
							// Stops after the first matching activity. result stays false if the
							// package has no ACTION_MAIN activity or the launch throws.
							break;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * 获取已安装apk的版本号
	 * @param packageName
	 * @return*/
	public String getAPKVersionCodeInfo(String packageName) {
		// 获得软件的版本信息
		int versionCode = -1;
		try {
			// Returns the version code as a decimal string, or "" when the package is not found.
			PackageInfo info = AppContextData.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			if (info != null) {
				versionCode = info.versionCode;

				return versionCode + "";
			}

		} catch (PackageManager.NameNotFoundException e) {
		}

		return "";
	}

	/**
	 * 检测apk是否安装
	 * @param packageName
	 * @return
	 */
	public boolean isApkInstalled(String packageName) {
		boolean result = false;

		if (packageName != null && !packageName.equals("")) {
			try {
				PackageManager pm = AppContextData.getInstance().getPackageManager();
				// The returned info is not used; the lookup only matters for whether it throws
				// NameNotFoundException.
				pm.getPackageInfo(packageName, 0);

				result = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return result;
	}

	/**
	 * 检测文件是否完整的或存在的
	 * @param filePath
	 * @param fileSize
	 * @return
	 */
	public boolean checkLockFileExist(String filePath, long fileSize) {
		boolean result = false;

		if (filePath != null && !filePath.equals("")) {
			File file = new File(filePath);
			// An existing file counts as complete once its length reaches fileSize, so a fileSize
			// of 0 accepts any existing file.
			if (file.exists() && file.length() >= fileSize) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 获取并保存电话的提醒标记
	 */
	public boolean getCallPhoneAlert() {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		// Defaults to true until setCallPhoneAlert stores a value for this account and remote id.
		return sp.getBoolean(userBean.getAccount() + userBean.getRemoteId() + "_call_phone_alert", true);
	}

	public void setCallPhoneAlert(boolean alert) {
		UserBean userBean = AppContextData.getInstance().getUserBeanInstance();
		SharedPreferences sp = AppContextData.getInstance().getContext().getSharedPreferences(ZK_TEMP_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(userBean.getAccount() + userBean.getRemoteId() + "_call_phone_alert", alert);
		editor.commit();
	}

	/**
	 * 复制单个文件  
	 * @param oldPath String  原文件路径
	 * @param newPath String  复制后路径
	 */
	public static void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source file is skipped silently; the destination is neither created nor
			// touched.
			if (oldfile.exists()) { //文件存在时    
				InputStream inStream = new FileInputStream(oldPath); //读入原文件    
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(newPath);
					// Copies in 1444-byte chunks and prints the running byte total after each
					// chunk.
					byte[] buffer = new byte[1444];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; //字节数 文件大小    
						System.out.println(bytesum);
						fs.write(buffer, 0, byteread);
					}
					inStream.close();
				} finally {
					// The finally block closes both streams whether the loop ends normally or
					// throws; the catch then only prints the error.
					closeQuietly(fs);
					closeQuietly(inStream);
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		}

	}

	/**
	 * 读取文件的内容。
	 * @param fileFullPath
	 * @return
	 */
	public String readFileContent(String fileFullPath) {
		File file = new File(fileFullPath);
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count = 0;
			// Reads in 512-byte chunks into memory until read returns 0 or -1, then decodes all
			// the bytes as UTF-8.
			while ((count = fis.read(buffer)) > 0) {
				baos.write(buffer, 0, count);
			}

			//默认读取utf8编码的文件。
			String content = new String(baos.toByteArray(), "UTF8");

			return content;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Each failure, including a missing file, returns "", so callers cannot tell an empty
			// file from an error.
			return "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 生成随机字母串
	 * @param count 需要获取的随机字母个数
	 * @return
	 */
	public static String randomCharGet(int count) {
		// A count of 0 or less returns "". Otherwise each character is drawn from the 26 lowercase
		// letters, so a count of 3 gives three letters.
		String randomString = "";
		String alpha = "abcdefghijklmnopqrstuvwxyz";

		char[] rands = alpha.toCharArray();

		// A new Random is created on each call and the string is built by repeated concatenation.
		Random rand = new Random();

		for (int i = 0; i < count; i++) {
			randomString += rands[rand.nextInt(rands.length)];
		}

		return randomString;
	}
}
