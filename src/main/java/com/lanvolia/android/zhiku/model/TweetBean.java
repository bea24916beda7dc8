/*
 * Holds one feed post for both showing and sending. It carries author and circle details, the
 * text, an attached resource, the files and upload tasks of a post being sent with their status
 * and failure cause, likes, and the @-mentioned users. Each instance gets a local id as soon as it
 * is built. Two derived texts come from mContent and mAtUserList: getDisplayContent_150 and
 * getDisplayContent. Both write their working copy into mDisContent. getAppUrlFromContent pulls
 * the URL out of a login anchor in the content.
 */
package com.lanvolia.android.zhiku.model;

import android.text.Html;

import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetUploadTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 发动态实体
 */
public class TweetBean {

    /**
     * Untyped slot that only getObj and setObj touch; nothing else in this class reads it.
     */
    private Object mObj = null;
    /**
     * Client-side id, filled in by the constructor from the clock plus a random offset. A value of
     * zero means it has not been assigned yet.
     */
    private long mLocalId;
    private String mRemoteId;
    private String mCollectId;
    private int mTweetType;
    /**
     * Upload type 2 and parent folder "-1" stay in effect unless their setters are called.
     */
    private int mUploadType = 2;
    private String mUploadParentFolderId = "-1";
    private int mListIndex = 0;// 在list中的位置

    /**
     * 发布者信息
     */
    private int mFromUserId;
    private String mFromUserAccount;
    private String mFromUserName;
    private String mFromUserSign;
    private boolean mFromUserIsFriend;// 发布者是否为好友

    /**
     * 微圈信息
     */
    private String mCircleId;// 微圈id
    private String mCircleName;// 微圈名称
    private int mFromCircleId;// 来自微圈id
    private String mFromCircleName;// 来自微圈名称
    private int mFromCircleGrade;// 来自微圈的筛选
    private int mClientType;
    private String mFromPlatform = null;// 操作平台
    // 转发
    private TweetBean mSourceTweetBean = null;

    private String mContent;// 内容
    /**
     * Scratch result of the display methods. Each call to getDisplayContent or
     * getDisplayContent_150 first resets it to mContent, so it reflects only the latest call.
     */
    private String mDisContent = "";// 显示的内容
    private int mAccCount;// 回复的数量
    private String mTime;

    private String mResFilePaasId;
    private String mResFileName;
    private String mResFolderName;
    private String mResFolderId;
    private long mResFileSize;
    private String mResFileId;
    private String mResFileExt;

    /**
     * 文件
     */
    private PhotoBean mPhotoBean = new PhotoBean();
    /**
     * Files queued for sending; getAllUploadCount caches the size of this list.
     */
    private List<FileBean> mUploadFiles = new ArrayList<FileBean>();
    private String mMyBoxFileIds = null;
    private String mMyBoxFolderIds = null;
    private String mFileIds = null;
    private String mFolderIds = null;
    /**
     * Cached number of upload files; 0 means it has not been computed yet.
     */
    private int mAllCount = 0;

    /**
     * 发送本次动态的状态 0 任务正在执行 1 任务失败，需要重试 2 任务取消 ，不需要重试了
     */
    private int mStatus = 0;
    /**
     * Upload tasks belonging to this post. The list is replaced as a whole by setUploadTasks
     * rather than copied.
     */
    private List<TweetUploadTask> mUploadTasks = new ArrayList<TweetUploadTask>();
    private String mFaileCause = "";
    private boolean mRunning = false;// 单这个下是否在执行

    /**
     * Values for mStatus; besides the three listed above, APP_TASK_FAILED (3) is also defined.
     */
    public static final int TASK_RUNNING = 0;// 任务正在运行
    public static final int TASK_FAILED = 1;// 任务失败
    public static final int TWEET_CANCEL = 2;// 任务取消
    public static final int APP_TASK_FAILED = 3;// 任务失败

    /**
     * 是否收藏
     */
    private boolean isFavorite;
    private boolean isPraised;
    private boolean isDelete;// 动态是否被删除

    private int mRestoreNum;

    /**
     * 发布转发时，是否有@人员
     */
    private List<UserBean> mAtUserList = new ArrayList<UserBean>();

    /*
     * 显示点赞数量的数据对象
     */
    private int mPraiseNum;
    private List<UserBean> mPraiseUsers = new ArrayList<UserBean>();

    /**
     * Starts as null, unlike the list fields, so getAllBoxTmpHm returns null until setAllBoxTmpHm
     * is called.
     */
    private Map<String, BaseMyBoxBean> mAllBoxTmpHm = null;

    /**
     * Gives the default PhotoBean type 1 and extension "png", then fixes the local id.
     */
    public TweetBean() {
        mPhotoBean.setPhotoType(1);
        mPhotoBean.setExtType("png");

        // Calling getLocalId here fixes the id at construction, so every later getLocalId call
        // returns the same value.
        mLocalId = getLocalId();
    }

    public long getLocalId() {
        // The id is generated only once: epoch milliseconds plus 0–999 from random(). For example,
        // a clock of T ms gives an id from T to T+999.
        if (mLocalId == 0) {
            mLocalId = new Date().getTime() + random();
        }
        return mLocalId;
    }

    private long random() {
        // Math.random() lies in [0,1), so scaling by 1000 and casting gives 0 to 999.
        return (long) (Math.random() * 1000);

    }

    public Object getObj() {
        return mObj;
    }

    public void setObj(Object mobj) {
        this.mObj = mobj;
    }

    public int getUploadType() {
        return mUploadType;
    }

    public void setUploadType(int muploadType) {
        this.mUploadType = muploadType;
    }

    public String getUploadParentFolderId() {
        return mUploadParentFolderId;
    }

    public void setUploadParentFolderId(String mparentFolderId) {
        this.mUploadParentFolderId = mparentFolderId;
    }

    public boolean isFromUserIsFriend() {
        return mFromUserIsFriend;
    }

    public void setFromUserIsFriend(boolean misFromUserIsFriend) {
        this.mFromUserIsFriend = misFromUserIsFriend;
    }

    private String mNote;

    public String getNote() {
        return mNote;
    }

    public void setNote(String mnote) {
        this.mNote = mnote;
    }

    public int getClientType() {
        return mClientType;
    }

    public void setClientType(int mclientType) {
        this.mClientType = mclientType;
    }

    public int getFromUserId() {
        return mFromUserId;
    }

    public void setFromUserId(int mfromUserId) {
        // The photo key follows the author: user id 42 becomes key "42". It is set on whichever
        // PhotoBean is current, so a PhotoBean passed to setPhotoBean later does not carry this
        // key unless setFromUserId is called again.
        mPhotoBean.setKey("" + mfromUserId);
        this.mFromUserId = mfromUserId;
    }

    public void setFromUserAccount(String mfromUserAccount) {
        this.mFromUserAccount = mfromUserAccount;
    }

    public String getFromUserAccount() {
        return mFromUserAccount;
    }

    public String getResFilePaasId() {
        return mResFilePaasId;
    }

    public void setResFilePaasId(String mresFilePaasId) {
        this.mResFilePaasId = mresFilePaasId;
    }

    public String getFromUserName() {
        return mFromUserName;
    }

    public void setFromUserName(String mfromUserName) {
        this.mFromUserName = mfromUserName;
    }

    public int getTweetType() {
        return mTweetType;
    }

    public void setTweetType(int mtweetType) {
        this.mTweetType = mtweetType;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String mremoteId) {
        this.mRemoteId = mremoteId;
    }

    public String getCollectId() {
        return mCollectId;
    }

    public void setCollectId(String mcollectId) {
        this.mCollectId = mcollectId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mcontent) {
        this.mContent = mcontent;
    }

    public String getCircleId() {
        return mCircleId;
    }

    public void setCircleId(String mcircleId) {
        this.mCircleId = mcircleId;
    }

    public String getCircleName() {
        return mCircleName;
    }

    public void setCircleName(String mcircleName) {
        this.mCircleName = mcircleName;
    }

    public String getFromPlatform() {
        return mFromPlatform;
    }

    public void setFromPlatform(String mfromPlatform) {
        this.mFromPlatform = mfromPlatform;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mtime) {
        this.mTime = mtime;
    }

    public TweetBean getSourceTweetBean() {
        return mSourceTweetBean;
    }

    public void setSourceTweetBean(TweetBean msourceTweetBean) {
        this.mSourceTweetBean = msourceTweetBean;
    }

    public int getFromCircleId() {
        return mFromCircleId;
    }

    public void setFromCircleId(int mfromCircleId) {
        this.mFromCircleId = mfromCircleId;
    }

    public String getFromCircleName() {
        return mFromCircleName;
    }

    public void setFromCircleName(String mfromCircleName) {
        this.mFromCircleName = mfromCircleName;
    }

    public String getResFileName() {
        return mResFileName;
    }

    public void setResFileName(String mresFileName) {
        this.mResFileName = mresFileName;
    }

    public String getResFolderName() {
        return mResFolderName;
    }

    public void setResFolderName(String mresFolderName) {
        this.mResFolderName = mresFolderName;
    }

    public String getResFolderId() {
        return mResFolderId;
    }

    public void setResFolderId(String mresFolderId) {
        this.mResFolderId = mresFolderId;
    }

    public long getResFileSize() {
        return mResFileSize;
    }

    public void setResFileSize(long mresFileSize) {
        this.mResFileSize = mresFileSize;
    }

    public String getResFileId() {
        return mResFileId;
    }

    public void setResFileId(String mresFileId) {
        this.mResFileId = mresFileId;
    }

    public String getResFileExt() {
        return mResFileExt;
    }

    public void setResFileExt(String mresFileExt) {
        this.mResFileExt = mresFileExt;
    }

    public int getAccCount() {
        return mAccCount;
    }

    public void setAccCount(int maccCount) {
        this.mAccCount = maccCount;
    }

    public int getFromCircleGrade() {
        return mFromCircleGrade;
    }

    public void setFromCircleGrade(int mfromCircleGrade) {
        this.mFromCircleGrade = mfromCircleGrade;
    }

    public PhotoBean getPhotoBean() {
        return mPhotoBean;
    }

    public void setPhotoBean(PhotoBean mphotoBean) {
        this.mPhotoBean = mphotoBean;
    }

    public List<FileBean> getUploadFiles() {
        return mUploadFiles;
    }

    public void setUploadFiles(List<FileBean> muploadFiles) {
        this.mUploadFiles = muploadFiles;
    }

    public String getFileIds() {
        return mFileIds;
    }

    public void setFileIds(String mfileIds) {
        this.mFileIds = mfileIds;
    }

    public String getFolderIds() {
        return mFolderIds;
    }

    public void setFolderIds(String mfolderIds) {
        this.mFolderIds = mfolderIds;
    }

    public String getMyBoxFileIds() {
        return mMyBoxFileIds;
    }

    public void setMyBoxFileIds(String mmyBoxFileIds) {
        this.mMyBoxFileIds = mmyBoxFileIds;
    }

    public String getMyBoxFolderIds() {
        return mMyBoxFolderIds;
    }

    public void setMyBoxFolderIds(String mmyBoxFolderIds) {
        this.mMyBoxFolderIds = mmyBoxFolderIds;
    }

    public int getAllUploadCount() {
        // The size is cached on the first call that sees a non-empty list. An empty list leaves 0,
        // and the list is counted again next time. Files added after caching are not counted: with
        // 3 files cached and a fourth added, the result is still 3.
        if (mAllCount == 0) {
            mAllCount = mUploadFiles.size();
        }
        return mAllCount;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * No check is made that the value is one of TASK_RUNNING, TASK_FAILED, TWEET_CANCEL or
     * APP_TASK_FAILED.
     */
    public void setStatus(int mtatus) {
        this.mStatus = mtatus;
    }

    public List<TweetUploadTask> getUploadTasks() {
        return mUploadTasks;
    }

    public void setUploadTasks(List<TweetUploadTask> muploadTasks) {
        this.mUploadTasks = muploadTasks;
    }

    public String getFromUserSign() {
        return mFromUserSign;
    }

    public void setFromUserSign(String mfromUserSign) {
        this.mFromUserSign = mfromUserSign;
    }

    public String getFaileCause() {
        return mFaileCause;
    }

    public void setFaileCause(String mfaileCause) {
        this.mFaileCause = mfaileCause;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setRunning(boolean mrunning) {
        this.mRunning = mrunning;
    }

    public int getListIndex() {
        return mListIndex;
    }

    public void setListIndex(int mlistIndex) {
        this.mListIndex = mlistIndex;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public int getRestoreNum() {
        return mRestoreNum;
    }

    public void setRestoreNum(int mrestoreNum) {
        this.mRestoreNum = mrestoreNum;
    }

    public List<UserBean> getAtUserList() {
        return mAtUserList;
    }

    public void setAtUserList(List<UserBean> matUserList) {
        this.mAtUserList = matUserList;
    }

    public int getPraiseNum() {
        return mPraiseNum;
    }

    public void setPraiseNum(int mpraiseNum) {
        this.mPraiseNum = mpraiseNum;
    }

    public List<UserBean> getPraiseUsers() {
        return mPraiseUsers;
    }

    public void setPraiseUsers(List<UserBean> mpraiseUsers) {
        this.mPraiseUsers = mpraiseUsers;
    }

    public Map<String, BaseMyBoxBean> getAllBoxTmpHm() {
        return mAllBoxTmpHm;
    }

    public void setAllBoxTmpHm(Map<String, BaseMyBoxBean> mallBoxTmpHm) {
        this.mAllBoxTmpHm = mallBoxTmpHm;
    }

    /**
     * 显示内容：无@人员时截取前150个字符，有@人员时去掉账号部分
     */
    public String getDisplayContent_150() {
        // Starts from the raw content; with no @ users the text is only HTML-stripped and cut,
        // otherwise "(account)" parts are removed.
        this.mDisContent = this.mContent;
        if (mAtUserList == null || mAtUserList.size() == 0) {
            try {
                String tmpContent = Html.fromHtml(mContent).toString();
                // Only text over 150 characters after stripping is shortened: 200 characters give
                // the first 150 plus "...", 153 in total. Shorter text falls through, and the raw
                // mContent is returned with its markup.
                if (tmpContent != null && tmpContent.length() > 150)
                    return tmpContent.substring(0, 150) + "...";
            } catch (Exception e) {
                // If HTML parsing throws, the raw content is returned unchanged.
                return this.mDisContent;
            }
            return this.mDisContent;
        }
        // The @ branch does no HTML stripping and no 150-character cut. Content that is null or
        // has no '@' is returned unchanged.
        if (this.mDisContent != null && this.mDisContent.contains("@")) {
            try {
                for (int i = 0; i < mAtUserList.size(); i++) {
                    UserBean tmpBean = mAtUserList.get(i);
                    String account = tmpBean.getAccount();
                    if (account == null || account.equals(""))
                        continue;
                    // Only the first occurrence of each account is examined, and pos > 0
                    // guarantees there is a character before it to test.
                    int pos = this.mDisContent.indexOf(account);
                    if (pos > 0) {
                        // Removes the account together with its surrounding brackets. For
                        // "@Name(acc) hi" with account "acc", pos is 6, and '(' sits at 5 and ')'
                        // at 9. Keeping [0,5) and [10,end) gives "@Name hi".
                        if (this.mDisContent.charAt(pos - 1) == '(' && this.mDisContent.charAt(pos + account.length()) == ')') {
                            this.mDisContent = this.mDisContent.substring(0, pos - 1) + this.mDisContent.substring(pos + 1 + account.length());
                        }
                    }
                }
                // Every space is removed from the result, so "@Name hi" becomes "@Namehi".
                return this.mDisContent.replaceAll(" ", "");

            } catch (Exception e) {
                // Reached when charAt runs past the end, for example when the account ends the
                // text. The text stripped so far is returned, with its spaces kept.
                return this.mDisContent;
            }
        }

        return this.mDisContent;
    }

    public String getDisplayContent() {
        // Same steps as getDisplayContent_150 but without the 150-character cut. The HTML-stripped
        // text is stored in mDisContent and returned whatever its length.
        this.mDisContent = this.mContent;
        if (mAtUserList == null || mAtUserList.size() == 0) {
            try {
                this.mDisContent = Html.fromHtml(mContent).toString();
            } catch (Exception e) {
                return this.mDisContent;
            }

            return this.mDisContent;
        }
        // Repeats the @ handling of getDisplayContent_150: each "(account)" is removed, then all
        // spaces.
        if (this.mDisContent != null && this.mDisContent.contains("@")) {
            try {
                for (int i = 0; i < mAtUserList.size(); i++) {
                    UserBean tmpBean = mAtUserList.get(i);
                    String account = tmpBean.getAccount();
                    if (account == null || account.equals(""))
                        continue;
                    int pos = this.mDisContent.indexOf(account);
                    if (pos > 0) {
                        if (this.mDisContent.charAt(pos - 1) == '(' && this.mDisContent.charAt(pos + account.length()) == ')') {
                            this.mDisContent = this.mDisContent.substring(0, pos - 1) + this.mDisContent.substring(pos + 1 + account.length());
                        }
                    }
                }
                return this.mDisContent.replaceAll(" ", "");

            } catch (Exception e) {
                return this.mDisContent;
            }
        }

        return this.mDisContent;
    }

    public String getAppUrlFromContent() {
        String tmpContent = "";
        // Returns "" unless the content holds both an anchor tag and the "/users/login" path.
        if (!mContent.contains("<a href=") || !mContent.contains("/users/login"))
            return tmpContent;
        int index = mContent.indexOf("http://");
        if (index > 0) {
            tmpContent = mContent.substring(index);
        } else {
            return "";
        }
        index = tmpContent.indexOf(">");
        if (index > 0) {
            // The result ends one character before the first '>', which for a quoted href drops
            // the closing quote.
            return tmpContent.substring(0, index - 1);
        } else
            return "";
    }

    public boolean isPraised() {
        return isPraised;
    }

    public void setPraised(boolean isPraised) {
        this.isPraised = isPraised;
    }
}
