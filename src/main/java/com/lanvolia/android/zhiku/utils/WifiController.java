/*
 * Keeps two per-account settings in the "NO_WIFI_NET_CONFIG" SharedPreferences file: a download
 * alert threshold and an on/off switch for downloading images. The constructor derives both keys
 * from the current user's remote id, with the company remote id appended when the user has a
 * company, so each account keeps its own values. alertNetDown and isCanDownThumbnailOrPhoto read
 * these values only while ListenNetState.NOW_NET differs from 1; otherwise they return false.
 */
package com.lanvolia.android.zhiku.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

/**
 * wifi网络控制
 *
 */
public class WifiController {
    /** 没有wifi网络的配置类(0=全部提示，-1=不提示) */
    private final String NO_WIFI_NET_CONFIG = "NO_WIFI_NET_CONFIG";
    /**
     * Opened in the constructor; every read and write goes through the two keys built there.
     */
    private SharedPreferences mSettings = null;
    /** 用户对象 */
    private UserBean mUserBean = null;
    /** SharedPreferences的key值 */
    private String mAlertKey = null;
    /** SharedPreferences的key值 */
    private String mLockKey = null;
    /** 不提示 */
    public final static long ALERT_NON = -1;
    /** 全部提示(0K,0M..) */
    public final static long ALERT_ALL = 0;
    /** 5M内的文件不提示 */
    public final static long ALERT_5 = 5 * 1024 * 1024;
    /** 10M内的文件不提示 */
    public final static long ALERT_10 = 10 * 1024 * 1024;

    public WifiController() {
        AppContextData appContextData = AppContextData.getInstance();
        mSettings = appContextData.getContext().getSharedPreferences(
                NO_WIFI_NET_CONFIG, Context.MODE_PRIVATE);
        // The user bean must be non-null, as getCompanyBean is called on it straight away.
        mUserBean = appContextData.getUserBeanInstance();
        CompanyBean companyBean = mUserBean.getCompanyBean();
        // 获取提示key值
        if (companyBean == null) {
            // 个人用户
            mAlertKey = mUserBean.getRemoteId() + "_alert";
            // The ids are joined directly with no separator, then the suffix is added.
            mLockKey = mUserBean.getRemoteId() + "_lock";
        } else {
            // 公司用户
            mAlertKey = mUserBean.getRemoteId() + companyBean.getRemoteId()
                    + "_alert";
            mLockKey = mUserBean.getRemoteId() + companyBean.getRemoteId()
                    + "_lock";
        }
    }

    /**
     * 是否非wifi网络并提示的情况
     *
     * @param size 下载文件大小
     * @return true = 需要提示，false = 不需要提示
     */
    public boolean alertNetDown(long size) {
        boolean isAlert = false;
        if (ListenNetState.NOW_NET != 1) {
            long alertSize = getAlertSize();
            if (alertSize != ALERT_NON) {
                // A stored ALERT_ALL alerts for any size. Any other value except ALERT_NON alerts
                // once size reaches it: with ALERT_5 (5242880), a size of 5242880 alerts and
                // 5242879 does not.
                if (alertSize == ALERT_ALL) {
                    isAlert = true;
                } else {
                    // 大于或等于时提示
                    if (size >= alertSize) {
                        isAlert = true;
                    }
                }
            }
        }
        return isAlert;
    }

    /**
     * 获取提示标准
     *
     * @return -1=不提示,0=全部提示,大于0则下载量大于或等于时提示
     */
    public long getAlertSize() {
        // An unset key reads as ALERT_NON, so an account gets no alerts until setAlertSize stores
        // a value.
        return mSettings.getLong(mAlertKey, ALERT_NON);
    }

    /**
     * 设置提示方式
     *
     * @param alertSize -1=不提示,0=全部提示,大于0则下载量大于或等于时提示
     */
    public void setAlertSize(long alertSize) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(mAlertKey, alertSize);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    /**
     * 是否可以下载整合信息的缩略图和正图
     */
    public boolean isCanDownThumbnailOrPhoto() {
        boolean isCanDownPhoto = false;
        if (ListenNetState.NOW_NET != 1) {
            // Defaults to false, so the switch stays off until setLock(true) is stored. When
            // NOW_NET is 1 the stored value is not read and false is returned.
            isCanDownPhoto = mSettings.getBoolean(mLockKey, false);
        }
        return isCanDownPhoto;
    }

    /**
     * 设置非wifi网络下载缩略图或大图的开关
     *
     * @param open false关闭,true开启
     */
    public void setLock(boolean open) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(mLockKey, open);
        editor.commit();
    }

    /**
     * 获取非wifi网络下载缩略图或大图的开关
     *
     * @return 开关 false关闭,true开启
     */
    public boolean getLock() {
        return mSettings.getBoolean(mLockKey, false);
    }
}
