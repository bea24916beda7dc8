/*
 * Holds app-wide constants: the server host strings, broadcast action names, numeric type codes
 * for modules, push, index, file sources and screen entries, and size limits. Almost all values
 * are compile-time constants. ZHIKU_TASK_TRANSFER_DB_PATH and GENERAL_URL are computed once when
 * the class is initialized, and GENERAL_URL and mDb are mutable statics.
 */
package com.lanvolia.android.zhiku;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public class ConstData {
	
	public static final boolean PRIVATE_MODE = false;
	/**
	 * Returns the bare host with no scheme or path; GENERAL_URL adds the scheme and the "/pda/"
	 * suffix.
	 */
	public static String getAppHost(){
		String zkHost = "cloudapp.example";
		return zkHost;
	}
	public static String getMqttHost(){
		String zkMqttHost = "push.cloudapp.example:1883";
		return "tcp://"+zkMqttHost;
	}
	
	public static final boolean DEBUG_MODE = false;
	
	public static final String MESSAGE_CHAT_USER_FREEZE_BROADCAST = "MESSAGE_CHAT_USER_FREEZE_BROADCAST";
	/**
	 * Pipe-separated list of all five index module codes, TYPE_INDEX_WEIBO (1) through
	 * TYPE_INDEX_TALK (5). The push codes below give letter 3 and notice 4, while the index codes
	 * give notice 3 and letter 4, so the two sets cannot be converted into each other by value.
	 */
	public static final String TYPE_INDEX_ALL = "1|2|3|4|5";
	//**联系人添加/删除广播**//
	public static final String BROADCAST_CONTACTS_FRIEND_ADD = "BROADCAST_CONTACTS_FRIEND_ADD";
	public static final String BROADCAST_CONTACTS_FRIEND_DELETE = "BROADCAST_CONTACTS_FRIEND_DELETE";
	//**刷新模式**//
	public static final int REFRESH_NORMAL = 0;//正常加载（空，没有数据）
	public static final int REFRESH_LOADMORE = 1;//加载更多
	public static final int REFRESH_PULLDOWN = 2;//刷新
	
	//**审批**//
	/**接受审批人通知*/
	public static final String ACCEPT_ALARM_RECEIVER = "ACCEPT_ALARM_RECEIVER";
	
	//**对讲**//
	/**对讲定时刷新*/
	public static final String TALKINFO_RELOAD_RESULT = "TALKINFO_RELOAD_RESULT";
	/**自动刷新*/
	public static final String TALKINFO_REFRESH_RESULT = "TALKINFO_REFRESH_RESULT";
	/**刷新未读*/
	public static final String TALKINFO_REFRESH_UNREAD_RESULT = "TALKINFO_REFRESH_UNREAD_RESULT";
	public static final String TALK_RESEND_BROADCAST = "TALK_RESEND_BROADCAST";
	/**类型讨论组(临时讨论组)*/
	public static final int TYPE_DISCUSSION_TMP = 0;
	/**类型讨论组（固定讨论组）*/
	public static final int TYPE_DISCUSSION_FIXED = 1;
	/**类型公式*/
	public static final int TYPE_DISCUSSION_FORM = 2;
	/**类型公告*/
	public static final int TYPE_DISCUSSION_ALL = 3;
	/**类型公告*/
	public static final int TYPE_DISCUSSION_ALL_PAGE = 4;
	public static final int TYPE_DISCUSSION_GROUP = 10;
	public static final int TYPE_DISCUSSION_ORG = 11;
	
	//**发贴**//
	/**发送发贴成功广播**/
	public static final String SEND_TWEET_SUCCESS = "SEND_TWEET_SUCCESS";
	
	//**消息**//
	public static final String MESSAGE_RESEND_BROADCAST = "MESSAGE_RESEND_BROADCAST";
	
	//**索引**//
	/**索引刷新结果*/
	public static final String BROADCAST_INDEX_REFRESH_RESULT = "BROADCAST_INDEX_REFRESH_RESULT";
	/**索引刷新失败*/
	public static final String BROADCAST_INDEX_FAILURE_RESULT = "BROADCAST_INDEX_FAILURE_RESULT";
	/**未读消息*/
	public static final String BROADCAST_UNREAD_INFO = "BROADCAST_UNREAD_INFO";
	/**添加索引*/
	public static final String BROADCAST_INDEX_ADD_RESULT = "BROADCAST_INDEX_ADD_RESULT";
	/**删除索引*/
	public static final String BROADCAST_INDEX_DELETE_RESULT = "BROADCAST_INDEX_DELETE_RESULT";
	/**索引菜单cfg更改结果*/
	public static final String BROADCAST_CUSTOM_REFRESH_RESULT = "BROADCAST_CUSTOM_REFRESH_RESULT";
	/**模块类型：首页微博*/
	public static final int TYPE_INDEX_WEIBO = 1;
	/**模块类型：首页公告*/
	public static final int TYPE_INDEX_ANNOUNCE = 2;
	/**模块类型：首页系统*/
	public static final int TYPE_INDEX_NOTICE = 3;
	/**模块类型：首页信件*/
	public static final int TYPE_INDEX_LETTER = 4;
	/**模块类型：首页对讲*/
	public static final int TYPE_INDEX_TALK = 5;

	//**推送**//
	public static final String BROADCAST_PUSH_GET_MESSAGE = "BROADCAST_PUSH_GET_MESSAGE";
	/**模块类型：推送动态*/
	public static final int TYPE_PUSH_WEIBO = 1;
	/**模块类型：推送公告*/
	public static final int TYPE_PUSH_ANNOUNCE = 2;
	/**模块类型：推送信件*/
	public static final int TYPE_PUSH_LETTER = 3;
	/**模块类型：推送系统*/
	public static final int TYPE_PUSH_NOTICE = 4;
	/**模块类型：推送对讲*/
	public static final int TYPE_PUSH_TALK = 5;
	
	//**我的盒子**//
	/**同步盒子结果*/
	public static final String BROADCAST_SYNC_BOX_RESULT = "BROADCAST_SYNC_BOX_RESULT";
	/**添加快捷方式结果*/
	public static final String BROADCAST_SHORTCUT_ADD_RESULT = "BROADCAST_SHORTCUT_ADD_RESULT";
	/**删除快捷方式结果*/
	public static final String BROADCAST_SHORTCUT_DEL_RESULT = "BROADCAST_SHORTCUT_DEL_RESULT";
	/**添加模块结果*/
	public static final String BROADCAST_CHAIN_ADD_RESULT = "BROADCAST_CHAIN_ADD_RESULT";
	/**删除模块结果*/
	public static final String BROADCAST_CHAIN_DEL_RESULT = "BROADCAST_CHAIN_DEL_RESULT";
	/**自定义应用删除结果*/
	public static final String BROADCAST_CUSTOM_APP_DEL_RESULT = "BROADCAST_CUSTOM_APP_DEL_RESULT";
	
	//**任务**//
	public final static String ZHIKU_TASK_TRANSFER_DB_PATH = Environment.getExternalStorageDirectory() + "/zhiku/database";
	/**数据库*/
	public static SQLiteDatabase mDb = null;
	
	//**发帖**//
	public static final double FILE_MAX_SIZE = 1024d * 1024 * 5000;//5G
	/**
	 * 1024 × 256 = 262144 bytes (256 KiB). It is computed as an int and widened to long.
	 */
	public static final long PIECE_LENGTH = 1024 * 256; //262144
	public static final String UPGRADE_APK_PLATFORM = "android";
	/**
	 * 1024 × 1024 = 1048576 bytes.
	 */
	public static final int FILE_IMAGE_M_SIZE = 1024 * 1024; //1M
	
	/**
	 * Space type codes: organization 0 and project 1, with TYPE_ALL_SPACE 2 covering both.
	 */
	public static final int TYPE_ORGNIZE_SPACE = 0;
	
	public static final int TYPE_PROJECT_SPACE = 1;
	public static final int TYPE_ALL_SPACE = 2;

	/**
	 * 空间模块类型：动态区
	 */
	public static final int MODULE_TYPE_DYNAMIC = 0;
	/**
	 * 空间模块类型：动态发帖
	 */
	public static final int MODULE_TYPE_TWEET = 1;
	/**
	 * 空间模块类型：首页公告
	 */
	public static final int MODULE_TYPE_ANNOUNCE = 2;
	/**
	 * 空间模块类型：首页系统
	 */
	public static final int MODULE_TYPE_SYSNOTICE = 3;
	/**
	 * 空间模块类型：文件区
	 */
	public static final int MODULE_TYPE_DISK = 4;
	/**
	 * 空间模块类型：信件
	 */
	public static final int MODULE_TYPE_LETTER = 5;
	/**
	 * 空间模块类型：对讲
	 */
	public static final int MODULE_TYPE_TALK = 6;
	/**
	 * 空间模块类型：联系人
	 */
	public static final int MODULE_TYPE_CONTACTS = 7;
	/**
	 * 空间模块类型：公式
	 */
	public static final int MODULE_TYPE_FORM = 8;
	/**
	 * 空间模块类型：应用
	 */
	public static final int MODULE_TYPE_APPCENTER = 9;
	/**我的网盘*/
	public static final int FILE_SRC_TYPE_MINE_DISK = 1;
	/**企业网盘*/
	public static final int FILE_SRC_TYPE_ORG_DISK = 2;
	
	/**公告栏*/
	public static final int FILE_SRC_TYPEANNOUNCE_DISK = 3;
	/**公式*/
	public static final int FILE_SRC_TYPEFORM_DISK = 4;
	
	/**上传我的网盘*/
	public static final int FILE_UPLOAD_TYPE_MINE_DISK = 1;
	/**上传企业网盘*/
	public static final int FILE_UPLOAD_TYPE_ORG_DISK = 2;
	/**文件名最大值*/
	public static final int NAME_MAX_LENTH = 200;
	
	//**选择用户方式**//
	public static final int TYPE_CHOOSE_USER_SIGNAL = 1;
	public static final int TYPE_CHOOSE_USER_MULTI = 2;
	public static final int TYPE_CHOOSE_USER_MULTI_NOSELF = 3;
	
	//**转存类型**//
	public static final String TYPE_RESAVE_FILE_ANNOUNCE = "announce_file";
	/**
	 * Each resave type pairs a source with a file or folder suffix; the space variants use the
	 * "circle" prefix instead of "space".
	 */
	public static final String TYPE_RESAVE_FILE_FORM = "form_file";
	public static final String TYPE_RESAVE_FILE_SHARE = "share_file";
	public static final String TYPE_RESAVE_FILE_SPACE = "circle_file";
	public static final String TYPE_RESAVE_FOLDER_ANNOUNCE = "announce_folder";
	public static final String TYPE_RESAVE_FOLDER_SHARE = "share_folder";
	public static final String TYPE_RESAVE_FOLDER_SPACE = "circle_folder";
	
	/**网络连接地址*/
	public static final boolean IS_HTTPS = false;
	public static String GENERAL_URL = (IS_HTTPS ? "https://" : "http://") + ConstData.getAppHost() + "/pda/";
	
	//**APP广场入口**//
	public static final int LOCK_SCREEN_ACT_DISK_ORG = 0 ;				// 企业网盘
	public static final int LOCK_SCREEN_ACT_DISK_MINE = 1 ; 			// 我的网盘
	public static final int LOCK_SCREEN_ACT_TWEET = 2 ; 				// 微博
	public static final int LOCK_SCREEN_ACT_ANNOUNCE = 3 ; 				// 公告
	public static final int LOCK_SCREEN_ACT_DYNAMIC = 4 ; 				// 动态
	public static final int LOCK_SCREEN_ACT_NOTICE = 5 ; 				// 通知
	/**
	 * The value 6 is not assigned: the codes jump from notice (5) to message (7).
	 */
	public static final int LOCK_SCREEN_ACT_MESSAGE = 7 ; 				// 私信
	public static final int LOCK_SCREEN_ACT_TALK = 8 ; 					// 讨论
	public static final int LOCK_SCREEN_ACT_APPCENTER = 9 ; 			// 应用广场
	public static final int LOCK_SCREEN_ACT_FLOW = 10 ; 				// 任务流
	public static final int LOCK_SCREEN_ACT_TRANS_UPLOAD = 11 ; 		// 上传中心
	public static final int LOCK_SCREEN_ACT_TRANS_DOWNLOAD = 12 ; 		// 下载中心
	public static final int LOCK_SCREEN_ACT_SETTING = 13 ; 				// 设置
	
}
