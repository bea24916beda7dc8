package com.lanvolia.android.zhiku.api;

import android.content.Context;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;

/**
 * Root class of all api classes
 */
public class BaseApi {

	/**
	 * PAGE SIZE 1
	 */
	public static final int PAGE_SIZE = 10;
	/**
	 * PAGE SIZE 2
	 */
	public static final int PAGE_SIZE_20 = 20;
	/**
	 * One HTTP helper per API instance.
	 */
	protected AndroidHttpUtil mAndroidHttp = new AndroidHttpUtil();
	protected Context mContext;
	protected UserBean mUserBean = null;
	/**
	 * HTTP CONNECT ERROR MESSAGE
	 */
	protected static final String HTTP_CONNECT_EXCEPTION = "连接服务器失败";
	
	/**
	 * NETWORK ERROR MESSAGE
	 */
	public static final String NETWORK_ERROR = "网络连接失败，请检查网络设置";
	/**
	 * The user is captured once here, so an instance keeps the user that was current when it was
	 * created.
	 */
	protected BaseApi() {
		mUserBean = AppContextData
				.getInstance().getUserBeanInstance();
	}
}
