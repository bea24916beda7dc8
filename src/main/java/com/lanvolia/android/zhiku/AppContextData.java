/*
 * Application subclass that registers itself as the process-wide singleton in onCreate, installs
 * the crash handler and creates the SD-card folder that holds the databases. Other code reaches it
 * through getInstance(), which returns null until onCreate has run. Most getters are synchronized
 * on this object and create their value on first use, then return the same cached object: three
 * icon bitmaps, the shared box, index, contact, unread and shortcut collections, the three
 * database helpers and the user utility. The manager getters only forward to ZhiKuService. exitApp
 * recycles the bitmaps held in two static photo caches, finishes the main activity and then kills
 * the process.
 */
package com.lanvolia.android.zhiku;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.backup.DiscussionSendManager;
import com.lanvolia.android.zhiku.activity.backup.InfoTaskManager;
import com.lanvolia.android.zhiku.activity.backup.MessageSendManager;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.db.ChatDBHelper;
import com.lanvolia.android.zhiku.db.MessageInfoDBHelper;
import com.lanvolia.android.zhiku.db.TaskDBHelper;
import com.lanvolia.android.zhiku.exception.CrashHandler;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppContextData extends Application {
	//全局单例
    private static AppContextData mInstance = null;
    /**APP context*/
    private Context mContext = null;
    
    /**zhiku host*/
    public static String mMqttHost = "";
    /**zhiku host*/
    private String mAppHost = "";
    
    /**文件夹图标*/
    private Bitmap mFolderBitmap = null;
    /**同步文件夹图标*/
    private Bitmap mSyncFolderBitmap = null;
    /**头像图标*/
    private Bitmap mHeaderBitmap = null;
    /**我的盒子缓存数据*/
    List<BaseMyBoxBean> mData4MyBox = new ArrayList<BaseMyBoxBean>();
    /**联系人临时数据*/
    private Map<Integer, Object> mContactTempUsers = new HashMap<Integer, Object>();
    /**快捷菜单ids*/
    private Map<String, BaseMyBoxBean> mShortcutIdsTmpHm = new HashMap<String, BaseMyBoxBean>();
    /**对讲未读ids*/
    private Map<String, String> mUnreadDisIdsTmpHm = new HashMap<String, String>();
    /**首页索引缓存数据*/
    private List<IndexItemBean> mIndexData4Cache = new ArrayList<IndexItemBean>();
    /**客户自定义信息*/
    private CustomInfoBean mCustomInfoBean = null;
    
    //数据库
    /**task数据库*/
    private TaskDBHelper mTaskDBHelper = null;
    /**对讲数据库*/
    private ChatDBHelper mChatDBHelper = null;
    /**信息数据库*/
    private MessageInfoDBHelper mMessageInfoDBHelper = null;
    /*
     * 用户数据
     */
    /**UserBean*/
    private UserBean mUserBean = new UserBean();
    /**
     * Created by getUserUtilInstance on first call and reused after that;
     * getCustomInfoBeanInstance and both host getters depend on it.
     */
    private UserUtil mUserUtil = null;
    
	@Override
    public void onCreate(){
        super.onCreate();
        // Must be set before anything calls getInstance(); the crash handler and later code rely
        // on it being non-null from this point on.
        mInstance = this;
        // 获取系统全局异常处理类，并用当前自定义的处理器类替代它
     	CrashHandler crashHandler = CrashHandler.getInstance();
     	// 注册crashHandler
     	crashHandler.init(getApplicationContext());
     	// 各数据库（任务、消息、对讲）都存放在SD卡的此目录下
     	FolderUtil.createSdcardFolder(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH);
    }
    
	//获取单例
	public static AppContextData getInstance(){
		// Returns null if called before onCreate, for example from a static initializer that runs
		// before the Application is created.
		return mInstance;
	}
	
	/**
     * 推出APP，清理内存
     */
    public void exitApp(){
    	//清除图片缓存
		Iterator<Map.Entry<String, PhotoBean>> iter = ZKDownLoadPhotoTask.mPhotoHm.entrySet().iterator();
		
		// Each entry's bitmap is detached from its PhotoBean before being recycled, so no bean is
		// left holding a recycled bitmap; the isRecycled check stops the same bitmap from being
		// recycled twice.
		while (iter.hasNext()) {
			Map.Entry<String, PhotoBean> entry = iter.next();
			PhotoBean photo = entry.getValue();
			Bitmap bitmap = photo.getPhotoBitmap();
			photo.setPhotoBitmap(null, null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
    		
    	// Reuses the same iterator variable because this thumbnail cache also maps String to
    	// PhotoBean; it is cleared the same way.
    	iter = DownLoadThumbnailTask.mFileBitmap.entrySet().iterator();
    	while (iter.hasNext()) {
			Map.Entry<String, PhotoBean> entry = iter.next();
			PhotoBean photo = entry.getValue();
			Bitmap bitmap = photo.getPhotoBitmap();
			photo.setPhotoBitmap(null, null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	
		// Relies on TabMainActivity.mInstance having been set; System.exit(0) ends the process, so
		// nothing after it runs and the cached icon bitmaps are not recycled here.
		TabMainActivity.mInstance.finishActs();
		TabMainActivity.mInstance.finish();
    	System.exit(0);
    }
    
    /**
     * 获取UserBean备份
     * @return
     */
    public synchronized UserBean getUserBeanInstance(){
    	// The lock on this object stops two threads from loading the user info into the shared
    	// bean at the same time.
    	return getUserBean();
    }
    
    /**
     * 获取上下文
     * @return
     */
    public Context getContext(){
    	if(mContext == null){
    		// Caches the base context on the first call and returns that same Context on later
    		// calls.
    		mContext = getBaseContext();
    	}
    	return mContext;
    }

    /*
     * 获取Task管理单例
     */
    public synchronized TaskManager getTaskManagerInstance(){
    	// The synchronized keyword only serializes callers that go through this object; the
    	// instance itself comes from ZhiKuService's static accessor.
    	return ZhiKuService.getTaskManagerInstance();
    }
    
    /**
     * 获取Task管理单例
     * @return
     */
    public synchronized InfoTaskManager getInfoTaskManagerInstance(){
    	return ZhiKuService.getInfoTaskManagerInstance();
    }
    
    /**
     * 发贴线程单例
     * @return
     */
    public synchronized TweetPublishManager getTweetQueueTaskInstance(){
    	return ZhiKuService.getTweetQueueTaskInstance();
    }
    
    /**
     * 发送消息单例
     */
    public synchronized MessageSendManager getMessageSendManagerInstance(){
    	return ZhiKuService.getMessageSendManagerInstance();
    }
    
    /**
     * 发送对讲单例
     */
    public synchronized DiscussionSendManager getDiscussionSendManagerInstance(){
    	return ZhiKuService.getDiscussionSendManagerInstance();
    }
    
    /**
     * 获取文件夹图标
     * @return
     */
    public synchronized Bitmap getFolderBitmapInstance(){
    	if(mFolderBitmap == null){
    		// Decoded once from the drawable resource and kept for the life of the process; every
    		// caller gets the same Bitmap object, so callers must not recycle it.
    		mFolderBitmap = BitmapFactory.decodeResource(getInstance().getBaseContext().getResources(), R.drawable.ftype_folder);
    	}
    	return mFolderBitmap;
    }
    
    /**
     * 获取同步文件夹图标
     * @return
     */
    public synchronized Bitmap getSyncFolderBitmapInstance(){
    	if(mSyncFolderBitmap == null){
    		mSyncFolderBitmap = BitmapFactory.decodeResource(getInstance().getBaseContext().getResources(), R.drawable.ftype_folder_sync);
    	}
    	return mSyncFolderBitmap;
    }
    
    /**
     * 获取默认头像
     * @return
     */
    public synchronized Bitmap getDefaultHeaderBitmapInstance(){
    	if(mHeaderBitmap == null){
    		mHeaderBitmap = BitmapFactory.decodeResource(getInstance().getBaseContext().getResources(), R.drawable.default_header);
    	}
    	return mHeaderBitmap;
    }

    /**
     * 获取 MyBox缓存数据
     * @return
     */
    public synchronized List<BaseMyBoxBean> getMyBoxDataInstance(){
    	// The field starts as an empty list, so this branch matters only if it was set to null
    	// elsewhere; callers share and change this one list.
    	if(mData4MyBox == null){
    		mData4MyBox = new ArrayList<BaseMyBoxBean>();
    	}
    	return mData4MyBox;
    }
    
    /**
     * 获取首页索引缓存数据
     * @return
     */
    public synchronized List<IndexItemBean> getIndexDataInstance(){
    	if(mIndexData4Cache == null){
    		mIndexData4Cache = new ArrayList<IndexItemBean>();
    	}
    	return mIndexData4Cache;
    }
    
    /**
     * 获取联系人临时单例
     * @return
     */
    public synchronized Map<Integer, Object> getContactUserTempInstance(){
		// Keys are Integer, values are untyped Object, so callers must cast whatever they store
		// and read.
		if(mContactTempUsers == null){
			mContactTempUsers = new HashMap<Integer, Object>();
		}
		return mContactTempUsers;
	}

    public synchronized Map<String, String> getUnreadDisIdsTempInstance(){
    	if(mUnreadDisIdsTmpHm == null){
    		mUnreadDisIdsTmpHm = new HashMap<String, String>();
    	}
    	return mUnreadDisIdsTmpHm;
	}
    
    /**
     * 获取快捷信息ids
     * @return
     */
    public synchronized Map<String, BaseMyBoxBean> getShortcutIdsTempInstance(){
    	if(mShortcutIdsTmpHm == null){
    		mShortcutIdsTmpHm = new HashMap<String, BaseMyBoxBean>();
    	}
    	return mShortcutIdsTmpHm;
	}
    
    /**
     * 客户自定义信息
     * @return
     */
    public synchronized CustomInfoBean getCustomInfoBeanInstance(){
    	if(mCustomInfoBean == null){
    		// Loaded once from UserUtil; if that returns null the field stays null and the next
    		// call tries the load again.
    		mCustomInfoBean = this.getUserUtilInstance().getCustomInfoTmp();
    	}
    	return mCustomInfoBean;
    }
    
    /**
     * 获取taskDataHelper
     * @return
     */
    public synchronized TaskDBHelper getTaskDBHelperInstance(){
    	if(mTaskDBHelper == null){
    		// Built with the application context so the helper does not hold a reference to any
    		// single activity.
    		mTaskDBHelper = new TaskDBHelper(getApplicationContext());
    	}
		return mTaskDBHelper;
	}
    
    /**
     * 获取对讲DBHelper
     * @return
     */
    public synchronized ChatDBHelper getChatDBHelperInstance(){
    	if(mChatDBHelper == null){
    		mChatDBHelper = new ChatDBHelper(getApplicationContext());
    	}
		return mChatDBHelper;
	}
    
    /**
     * 获取消息DBHelper
     * @return
     */
    public synchronized MessageInfoDBHelper getMessageInfoDBHelperInstance(){
    	if(mMessageInfoDBHelper == null){
    		mMessageInfoDBHelper = new MessageInfoDBHelper(getApplicationContext());
    	}
		return mMessageInfoDBHelper;
	}
    
    /**
     * 操作用户数据工具类
     * @return
     */
    public synchronized UserUtil getUserUtilInstance(){
    	if(mUserUtil == null){
    		mUserUtil = new UserUtil();
    	}
		return mUserUtil;
	}

    /*
     * 获取用户UserBean对象
     */
    private UserBean getUserBean(){
    	// Only reached through getUserBeanInstance, so it runs under that method's lock.
    	if(mUserBean == null){
    		mUserBean = new UserBean();
    	}
    	// A null or empty account triggers a fresh load into the existing bean through a new
    	// UserUtil instead of the cached one; while the account stays empty, every call repeats
    	// the load.
    	if(mUserBean.getAccount() == null || mUserBean.getAccount().equals("")){
    		UserUtil userUtil = new UserUtil();
    		userUtil.getUserInfo(mUserBean);
    	}
    	return mUserBean;
    }

	public String getPrivateAppHost() {
		// Reads from UserUtil on every call; the field only keeps the most recent value and is
		// never used as a cache.
		mAppHost = getUserUtilInstance().getPrivateAppHostTmp();
		return mAppHost;
	}

	public String getPrivateMqttHost(){
		// Also overwrites the public static mMqttHost, so code that reads that field sees whatever
		// value was fetched most recently.
		mMqttHost = getUserUtilInstance().getPrivateMqttHostTmp();
		return mMqttHost;
	}
}
