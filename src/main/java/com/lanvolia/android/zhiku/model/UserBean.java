/*
 * A person record built on ContactsBean, holding profile, role, storage and company fields. Some
 * of its getters also normalise their values. It signs HTTP requests: setSign takes one GMT+8
 * timestamp and the request path and passes them to the private getSignature. That method
 * DES-encrypts a JSON bundle of account, password, company id and a SHA1 digest under a key
 * derived from the path and timestamp. The result goes into the AUTH header and the timestamp into
 * DATE. Account, password and CompanyBean must therefore be set before setSign is called.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.utils.DESUtil;
import com.lanvolia.android.zhiku.utils.Sha1Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 人员实体类
 */
public class UserBean extends ContactsBean {
    private String mAccount; // 用户登录名
    private String mPassWord;// 用户密码

    private int mDepartmentId;
    private boolean mIsFriend;
    private String mCellPhone;// 手机

    private String mMobilePhone;// 设备号
    private String mEmail;
    private boolean mSex;
    private String mTitle;

    private String mWorkId;
    private String mAddress;
    private String mDepartment;
    private List<UserInfoOtherBean> mUserInfoOtherBeans;

    private int mLockStatus;

    private String mNote;
    private String mFavorite;
    private CompanyBean mCompanyBean;
    private String mBirthday;
    private String mSignature;// 签名


    private boolean hasUnreadNum;//是否有未读消息
    private boolean isAnnounceRole;//是否广播角色
    private boolean isSuperRole;//是否超级用户角色

    public boolean isHasUnreadNum() {
        return hasUnreadNum;
    }

    public void setHasUnreadNum(boolean hasUnreadNum) {
        this.hasUnreadNum = hasUnreadNum;
    }

    public boolean isAnnounceRole() {
        return isAnnounceRole;
    }

    public void setAnnounceRole(boolean announceRole) {
        isAnnounceRole = announceRole;
    }

    public boolean isSuperRole() {
        return isSuperRole;
    }

    public void setSuperRole(boolean superRole) {
        isSuperRole = superRole;
    }

    public int getLockStatus() {
        return mLockStatus;
    }

    public void setLockStatus(int mlockStatus) {
        this.mLockStatus = mlockStatus;
    }

    public CompanyBean getCompanyBean() {
        return mCompanyBean;
    }

    public void setCompanyBean(CompanyBean mcompanyBean) {
        this.mCompanyBean = mcompanyBean;
    }

    @Override
    public String getSignature() {
        return mSignature;
    }

    @Override
    public void setSignature(String msignature) {
        this.mSignature = msignature;
    }

    /**
     * 生日，只保留前10个字符，无效日期返回空串
     */
    public String getBirthday() {
        // Normalises in place, so later reads see the cleaned value; null and "" are returned as
        // they are. A longer value shaped yyyy-MM-dd HH:mm:ss keeps only its first 10 characters,
        // yyyy-MM-dd.
        if (mBirthday != null && !mBirthday.equals("")) {
            if (mBirthday.length() > 10)
                mBirthday = mBirthday.substring(0, 10);
            // Any value containing "0000" or "null" becomes "", so an all-zero placeholder shows
            // as blank.
            if (mBirthday.contains("0000") || mBirthday.contains("null")) {
                mBirthday = "";
            }
        }
        return mBirthday;
    }

    public void setBirthday(String mbirthday) {
        this.mBirthday = mbirthday;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String mnote) {
        this.mNote = mnote;
    }

    public String getFavorite() {
        return mFavorite;
    }

    public void setFavorite(String mfavorite) {
        this.mFavorite = mfavorite;
    }

    public UserBean() {
        // mType is inherited from ContactsBean, and every UserBean starts with it set to 1.
        mType = 1;
    }

    public int getDepartmentId() {
        return mDepartmentId;
    }

    public void setDepartmentId(int mdepartmentId) {
        this.mDepartmentId = mdepartmentId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String mAccount) {
        this.mAccount = mAccount;
    }

    @Override
    public boolean isFriend() {
        return mIsFriend;
    }

    @Override
    public void setFriend(boolean isFriend) {
        this.mIsFriend = isFriend;

    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getWorkId() {
        return mWorkId;
    }

    public void setWorkId(String mWorkId) {
        this.mWorkId = mWorkId;
    }

    public boolean getSex() {
        return mSex;
    }

    public void setSex(boolean mSex) {
        this.mSex = mSex;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public void setCellPhone(String mCellPhone) {
        this.mCellPhone = mCellPhone;
    }

    public String getMobilePhone() {
        return mMobilePhone;
    }

    public void setMobilePhone(String mMobilePhone) {
        this.mMobilePhone = mMobilePhone;
    }

    public String getPassWord() {
        return mPassWord;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String mDepartment) {
        this.mDepartment = mDepartment;
    }

    public void setPassWord(String password) {
        this.mPassWord = password;
    }

    public List<UserInfoOtherBean> getUserInfoOtherBeans() {
        return mUserInfoOtherBeans;
    }

    public void setUserInfoOtherBeans(List<UserInfoOtherBean> mUserInfoOtherBeans) {
        this.mUserInfoOtherBeans = mUserInfoOtherBeans;
    }

    private float spaceTotalSize;// 空间总容量大小
    private float spaceUsedSize;// 空间已使用大小

    public float getSpaceTotalSize() {
        return spaceTotalSize;
    }

    public void setSpaceTotalSize(float spaceTotalSize) {
        this.spaceTotalSize = spaceTotalSize;
    }

    public float getSpaceUsedSize() {
        return spaceUsedSize;
    }

    public void setSpaceUsedSize(float spaceUsedSize) {
        this.spaceUsedSize = spaceUsedSize;
    }

    /**
     * 生成请求签名：登录信息转为JSON，以uri和日期的SHA1作为DES密钥加密后URL编码
     */
    private String getSignature(String date, String uri) {

        // Stays null if any step throws; the exception is only printed, so setSign receives null.
        String signature = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("username", getAccount());
            obj.put("password", getPassWord());
            // The company id is 0 when no CompanyBean has been set.
            int companyId = 0;
            if (mCompanyBean != null) {
                companyId = mCompanyBean.getRemoteId();
            }
            obj.put("company_id", companyId);
            // Inner digest of account, password and date joined without separators.
            obj.put("signature",
                    Sha1Util.SHA1Encode(getAccount() + getPassWord() + date));
            // The DES key depends on the request path and this exact date string, so the receiver
            // needs both to rebuild it. This private overload is separate from the getSignature()
            // override above.
            String key = Sha1Util.SHA1Encode(uri + date);
            DESUtil des = new DESUtil(key);
            String shiArgu = des.encrypt(obj.toString());
            signature = URLEncoder.encode(shiArgu, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Uses the URL path without its query string. A single timestamp feeds both the signature and
     * the DATE header, so the two always match. It must run before the connection is opened,
     * because request properties cannot be set after connecting.
     */
    public HttpURLConnection setSign(HttpURLConnection conn) {
        URL url = conn.getURL();
        String uri = url.getPath();
        String date = getGMT8();
        String sign = getSignature(date, uri);
        conn.setRequestProperty("AUTH", sign);
        conn.setRequestProperty("DATE", date);
        // Fixes the JSON content type and client user agent, then returns the same connection for
        // chaining.
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "zhiku-client/Android");
        return conn;
    }

    /**
     * Formats the current time in the fixed GMT+8 zone, whatever the device zone, as 19 characters
     * in the form yyyy-MM-dd HH:mm:ss. A new SimpleDateFormat per call avoids sharing that
     * non-thread-safe class.
     */
    public static String getGMT8() {
        TimeZone time = TimeZone.getTimeZone("GMT+8");
        SimpleDateFormat myfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        myfmt.setTimeZone(time);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String ss = myfmt.format(date);
        return ss;
    }

}
