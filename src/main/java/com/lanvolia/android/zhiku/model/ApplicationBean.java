/*
 * Describes one app entry: store metadata, per-platform ids, photo ids, button label texts and two
 * flags. Two methods derive values rather than returning fields. getLocalPath builds the APK path
 * under the current user's folder. isPushTopFlag decides pinning from the current user's
 * pinned-app list. Both read global singletons from AppContextData, so a user must already be
 * loaded before either is called.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationBean {
	/**
	 * These are the keys used in mPlatformInfo; this class only ever reads the android entry.
	 */
	public static final String PLATFORM_ANDROID = "android";
	public static final String PLATFORM_IOS = "ios";
	public static final String PLATFORM_IPAD = "ipad";
	public static final String PLATFORM_PC = "pc";
	public static final String PLATFORM_WEB = "web";

	/**
	 * 1000*60*60*24*3 is 259,200,000 ms, which is three days. The product fits in an int before it
	 * is widened to long, so it does not overflow.
	 */
	public static final long THREE_DAY_NEW = 1000 * 60 * 60 * 24 * 3;

	/**
	 * Label texts for app buttons. They are not read anywhere in this class.
	 */
	public static final String INSTALL_STR = "安装";
	public static final String RELOAD_STR = "重新下载";
	public static final String UPGRADE_STR = "升级";
	public static final String KEEPON_STR = "继续";
	public static final String DOWNLOAD_STR = "下载";
	public static final String START_USE_STR = "启用";
	public static final String JOIN_STR = "进入";
	public static final String I_WANT_STR = "我想要";
	public static final String NO_VERSION_STR = "无此版本";

	private String mAppDescription;
	private String mPackageName;
	private String mName;
	private long mSize;
	private String mTypeStr;
	private int mStatus;
	private String mApkName;

	private String mPhotoId;

	private String mRemoteId;
	/**
	 * 平台信息
	 */
	private Map<String, String> mPlatformInfo = new HashMap<String, String>();
	/**
	 * The platform map and the photo list start empty and have no setters. Callers fill them
	 * through getPlatformInfo and getPhotoIdList, which return the live objects.
	 */
	private List<String> mPhotoIdList = new ArrayList<String>();
	private String mVersionDescription;
	/**
	 * web应用路径
	 */
	private String mWebUrl;
	/**
	 * 版本信息
	 */
	private String mVersionInfo;

	private String mLocalPath;
	private String mOrderId;

	private String mClientId;

	/**
	 * 是否是新应用标记
	 */
	private boolean isNewAppFlag;
	/**
	 * 是否是系统应用 false:不是系统应用，true：是系统应用
	 */
	private boolean isShortcutSys = false;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getApkName() {
		return mApkName;
	}

	public void setApkName(String apkName) {
		this.mApkName = apkName;
	}

	public String getTypeStr() {
		return mTypeStr;
	}

	public void setTypeStr(String typeStr) {
		this.mTypeStr = typeStr;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public void setPhotoId(String photoId) {
		this.mPhotoId = photoId;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public Map<String, String> getPlatformInfo() {
		return mPlatformInfo;
	}

	public List<String> getPhotoIdList() {
		return mPhotoIdList;
	}

	public String getAppDescription() {
		return mAppDescription;
	}

	public void setAppDescription(String appDescription) {
		this.mAppDescription = appDescription;
	}

	public String getVersionDescription() {
		return mVersionDescription;
	}

	public void setVersionDescription(String versionDescription) {
		this.mVersionDescription = versionDescription;
	}

	public String getWebUrl() {
		return mWebUrl;
	}

	public void setWebUrl(String webUrl) {
		this.mWebUrl = webUrl;
	}

	public String getVersionInfo() {
		return mVersionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.mVersionInfo = versionInfo;
	}

	public boolean isShortcutSys() {
		return isShortcutSys;
	}

	public void setShortcutSys(boolean isShortcutSys) {
		this.isShortcutSys = isShortcutSys;
	}

	public boolean isNewAppFlag() {
		return isNewAppFlag;
	}

	public void setNewAppFlag(boolean isNewAppFlag) {
		this.isNewAppFlag = isNewAppFlag;
	}

	public String getLocalPath() {
		// Rebuilt on every call, so a value stored through setLocalPath is overwritten and never
		// returned. Example: user remote id 42 and APK name app.apk give GENERAL_ZHIKU_PATH +
		// "42/files/app.apk". If there is no android entry, getAPKName returns null and
		// StringBuilder appends the text "null".
		mLocalPath = new StringBuilder(FolderUtil.GENERAL_ZHIKU_PATH).append(
				AppContextData.getInstance().getUserBeanInstance().getRemoteId())
				.append("/files/").append(getAPKName()).toString();
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}

	/**
	 * 获取安卓客户端APK文件名
	 * 
	 * @return
	 */
	public String getAPKName() {
		// Returns mApkName only when an android key exists; the map value is not used here, unlike
		// in getAPKId.
		if (mPlatformInfo == null) {
			return null;
		}
		if (mPlatformInfo.containsKey(PLATFORM_ANDROID)) {
			return getApkName();
		} else {
			return null;
		}
	}

	/**
	 * 获取APKid
	 * 
	 * @return
	 */
	public String getAPKId() {
		// Gives "" instead of null when there is no android entry. It can still return null if the
		// key is mapped to null, which HashMap allows.
		if (mPlatformInfo == null) {
			return "";
		}
		if (mPlatformInfo.containsKey(PLATFORM_ANDROID)) {
			return mPlatformInfo.get(PLATFORM_ANDROID);
		} else {
			return "";
		}
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getClientId() {
		return mClientId;
	}

	public void setClientId(String clientId) {
		this.mClientId = clientId;
	}

	public boolean isPushTopFlag() {
		// 系统应用始终置顶
		boolean flag = true;
		// Only non-system apps are looked up; a system app keeps the initial true.
		if (!isShortcutSys()) {
			UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
			List<ApplicationBean> appHm = userUtil.getPushTopAppHm();
			if (appHm != null && appHm.size() > 0) {
				flag = isContainsObj(appHm);
			} else {
				// A null or empty pinned list means nothing else is pinned.
				flag = false;
			}
		}
		return flag;
	}

	private boolean isContainsObj(List<ApplicationBean> appHm) {
		for (int i = 0; i < appHm.size(); i++) {
			ApplicationBean bean = appHm.get(i);
			// Matches by remote id and returns on the first hit. Each list entry's remote id must
			// be non-null, since equals is called on it.
			if (bean != null && bean.getRemoteId().equals(mRemoteId)) {
				return true;
			}
		}
		return false;
	}

}
