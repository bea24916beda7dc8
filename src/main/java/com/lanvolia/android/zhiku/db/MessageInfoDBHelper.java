/*
 * Keeps the home-screen reminder list for the logged-in user in a SQLite file and rebuilds the
 * shared index list from it. Most public methods open the file at mDBFileName directly with
 * openOrCreateDatabase and call initTableData first, so the table is made on demand rather than
 * through the helper's onCreate. Reads go through initAllItemsByUserId, which refills the list
 * held by AppContextData. Writes go through updateItemsCommon or updateOneItemCommon, which look
 * for an existing row and then route to updateOneItemDB or addOneItemDB. Rows are stamped and
 * filtered with the user ID read when the helper is built, plus the item type and, for some types,
 * a sender or discussion ID.
 */
package com.lanvolia.android.zhiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.List;

public class MessageInfoDBHelper extends SQLiteOpenHelper {
	public static final int VERSION = 1;
	public static final String DATABASE_NAME = "message_info.db";
	public static final String TABLE_NAME = "MESSAGE_INFO_TABLE";

	/**
	 * Read once in the constructor. Every query, insert, update and delete filters or stamps rows
	 * with its getRemoteId(), so a change of user after construction is not seen by this instance.
	 */
	private UserBean mUserBean = null;// ------当前登录用户信息
	/**
	 * The file the data methods open. It uses the same DATABASE_NAME the helper passes to super,
	 * but sits under ConstData.ZHIKU_TASK_TRANSFER_DB_PATH.
	 */
	private File mDBFileName = new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH
			+ "/" + DATABASE_NAME);
	private CommonUtils mCommonUtil = new CommonUtils();

	private static final String TAG = "MessageInfoDBHelper";

	public MessageInfoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the same schema as initTableData. The two strings must change together: a file
		// created by one path must have every column the read and write methods name.
		String strSQL = "";

		// 创建项目类型表
		strSQL = "create table "
				+ TABLE_NAME
				+ "(_ID integer primary key autoincrement,"

				+ "USER_ID integer,"// --------//登录用户ID
				+ "ITEM_TYPE integer,"// ─────//项目类型
				+ "TITLE text,"// ----------------//显示在首页列表上的标题
				+ "CONTENT text,"// -----------//显示在首页列表上的内容
				+ "CREATE_TIME text,"// --------//显示在首页列表上的时间
				+ "NEW_COUNT integer,"// ────//显示在首页列表上的提醒数量
				+ "LAST_TWEET_ID text," + " TWEET_LOCAL_ID real," + ""// ───//详细json中的最新微吧ID

				// ------微吧属性
				+ "FROM_USER_ID integer," + "FROM_USER_PHOTO text,"
				+ "FROM_USER_NAME text,"

				// ------讲座属性（目前是讨论上拟讲座）
				+ "DIS_REMOTE_ID text," + "DIS_SUBJECT text,"
				+ "DIS_OWNER_ID integer," + "DIS_OWNER_NAME text,"
				+ "DIS_TYPE integer," + "DIS_CIRCLE_ID text)";
		db.execSQL(strSQL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs. No migration runs, so raising VERSION would not alter an existing table.
		Log.e("task_transfer.db", "onUpgrade");
	}

	/**
	 * 创建数据表结构
	 */
	private void initTableData(SQLiteDatabase sQLiteDb) {
		// The sqlite_master check makes the create statement run at most once per file. A failure
		// here is printed and swallowed, and the caller carries on regardless.
		if (!tabIsExist(sQLiteDb)) {
			try {
				CommonUtils.log("i", TAG, "onCreate=>initTableData");

				// 创建消息提醒主表
				String strSQL = "";
				strSQL = "create table "
						+ TABLE_NAME
						+ "(_ID integer primary key autoincrement,"

						+ "USER_ID integer,"// --------//登录用户ID
						+ "ITEM_TYPE integer,"// ─────//项目类型
						+ "TITLE text,"// ----------------//显示在首页列表上的标题
						+ "CONTENT text,"// -----------//显示在首页列表上的内容
						+ "CREATE_TIME text,"// --------//显示在首页列表上的时间
						+ "NEW_COUNT integer,"// ────//显示在首页列表上的提醒数量
						+ "LAST_TWEET_ID text,"
						+ " TWEET_LOCAL_ID real,"
						+ "" // ───//详细json中的最新微吧ID

						// ------微吧属性
						+ "FROM_USER_ID integer," + "FROM_USER_PHOTO text,"
						+ "FROM_USER_NAME text,"

						// ------讲座属性（目前是讨论上拟讲座）
						+ "DIS_REMOTE_ID text,"
						+ "DIS_SUBJECT text,"
						+ "DIS_OWNER_ID integer,"
						+ "DIS_OWNER_NAME text,"
						+ "DIS_TYPE integer," + "DIS_CIRCLE_ID text)";
				sQLiteDb.execSQL(strSQL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据UserId查询所要的数据,并初始化主页面中数据
	 */
	public void initAllItemsByUserId() {
		// Without an SD card nothing happens, and the shared list keeps whatever it held before.
		boolean isExistSDCard = mCommonUtil.sdCardExist();
		if (isExistSDCard) {
			List<IndexItemBean> itemList = AppContextData.getInstance()
					.getIndexDataInstance();
			// The shared list is cleared before the database is opened. An exception further down
			// therefore leaves it empty or only partly refilled, not stale.
			itemList.clear();

			CommonUtils.log("i", TAG,
					"onCreate=>getAllItemsByUserId=============");

			SQLiteDatabase sQLiteDb = null;
			Cursor cursor = null;

			try {

				sQLiteDb = SQLiteDatabase.openOrCreateDatabase(mDBFileName,
						null);
				initTableData(sQLiteDb);

				String sqlSelections = "USER_ID=?";
				// The numeric remote ID is turned into a string because query selection arguments
				// are bound as strings.
				String[] selectionArgs = { mUserBean.getRemoteId() + "" };

				cursor = sQLiteDb.query(TABLE_NAME, null, sqlSelections,
						selectionArgs, null, null, null);

				// Column indexes are looked up once per call, then reused for every row in the
				// loop below.
				if (cursor != null && cursor.getCount() > 0) {

					// 主表
					int intItemTypeIdx = cursor.getColumnIndex("ITEM_TYPE");
					int intTitleIdx = cursor.getColumnIndex("TITLE");
					int intContentIdx = cursor.getColumnIndex("CONTENT");
					int intCreateTimeIdx = cursor.getColumnIndex("CREATE_TIME");
					int intNewCountIdx = cursor.getColumnIndex("NEW_COUNT");
					int intLastTweetIdIdx = cursor
							.getColumnIndex("LAST_TWEET_ID");
					int intTweetLocalIdIdx = cursor
							.getColumnIndex("TWEET_LOCAL_ID");

					// 微吧
					int intFromUserIdIdx = cursor.getColumnIndex("FROM_USER_ID");
					int intFromUserPhotoIdx = cursor
							.getColumnIndex("FROM_USER_PHOTO");
					int intFromUserNameIdx = cursor
							.getColumnIndex("FROM_USER_NAME");

					// 讲座
					int intDisRemoteIdIdx = cursor
							.getColumnIndex("DIS_REMOTE_ID");
					int intDisSubjectIdx = cursor.getColumnIndex("DIS_SUBJECT");
					int intDisOwnerIdIdx = cursor.getColumnIndex("DIS_OWNER_ID");
					int intDisOwnerNameIdx = cursor
							.getColumnIndex("DIS_OWNER_NAME");
					int intDisTypeIdx = cursor.getColumnIndex("DIS_TYPE");
					int intDisCircleIdIdx = cursor
							.getColumnIndex("DIS_CIRCLE_ID");

					int nItemType = 0;
					String strTitle = "";
					String strContent = "";
					String strCreateTime = "";
					int nNewCount = 0;
					String strLastTweetId = "";
					long localTweetId;

					int intFromUserId = 0;
					String strFromUserPhoto = "";
					String strFromUserName = "";

					String strDisRemoteId = "";
					String strDisSubject = "";
					int intDisOwnerId = 0;
					String strDisOwnerName = "";
					int intDisType = 0;
					String strDisCircleId = "";
					
					IndexItemBean itemBean;

					// logo,title,content,createtime,count
					while (cursor.moveToNext()) {
						
						nItemType = cursor.getInt(intItemTypeIdx);
						strTitle = cursor.getString(intTitleIdx);
						strContent = cursor.getString(intContentIdx);
						strCreateTime = cursor.getString(intCreateTimeIdx);
						nNewCount = cursor.getInt(intNewCountIdx);
						strLastTweetId = cursor.getString(intLastTweetIdIdx);
						// The column is declared real but is read back as a long for the bean's
						// tweet local ID.
						localTweetId = cursor.getLong(intTweetLocalIdIdx);
						
						intFromUserId = cursor.getInt(intFromUserIdIdx);
						strFromUserPhoto = cursor.getString(intFromUserPhotoIdx);
						strFromUserName = cursor.getString(intFromUserNameIdx);
						
						strDisRemoteId = cursor.getString(intDisRemoteIdIdx);
						strDisSubject = cursor.getString(intDisSubjectIdx);
						intDisOwnerId = cursor.getInt(intDisOwnerIdIdx);
						strDisOwnerName = cursor.getString(intDisOwnerNameIdx);
						intDisType = cursor.getInt(intDisTypeIdx);
						strDisCircleId = cursor.getString(intDisCircleIdIdx);

						//封装公共项目数据
						itemBean = new IndexItemBean();
						itemBean.setItemType(nItemType);
						itemBean.setTitle(strTitle);
						itemBean.setContent(strContent);
						itemBean.setCreateTime(strCreateTime);
						itemBean.setNewCount(nNewCount);

						//根据不同项目类型，封装项目特殊数据
						switch(nItemType){
							case ConstData.TYPE_INDEX_WEIBO:
								itemBean.setTweetId(strLastTweetId);
								itemBean.setTweetLocalId(localTweetId);
								itemBean.setFromUserName(strFromUserName);
								break;
							case ConstData.TYPE_INDEX_ANNOUNCE:
								CustomInfoBean customBean = AppContextData.getInstance().getCustomInfoBeanInstance();
								if(customBean.isModuleClosed(2)){
									// This continue applies to the while loop, not the switch.
									// When isModuleClosed(2) is true, the announcement row is
									// skipped and never reaches itemList.
									continue;
								}
								break;
							case ConstData.TYPE_INDEX_LETTER:
								itemBean.setFromUserId(intFromUserId);
								itemBean.setFromUserPhoto(strFromUserPhoto);			
								break;						
							
							case ConstData.TYPE_INDEX_TALK:
								itemBean.setFromUserId(intFromUserId);
								itemBean.setFromUserPhoto(strFromUserPhoto);
								itemBean.setFromUserName(strFromUserName);
								
								DiscussionBean talkBean = new DiscussionBean();
								talkBean.setCircleId(strDisCircleId);
								talkBean.setOwnerId(intDisOwnerId);
								talkBean.setOwnerName(strDisOwnerName);
								talkBean.setRemoteId(strDisRemoteId);
								talkBean.setSubject(strDisSubject);
								talkBean.setType(intDisType);
								
								itemBean.setTalkBean(talkBean);
								break;						
						}

						// 加入list，用于首页显示
						itemList.add(itemBean);
					}
					CommonUtils.log("i", TAG,
							"onCreate=>getAllItemsByUserId+=>"
									+ itemList.size());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed before the database, and both are closed on every exit path
				// because each call opens its own handle.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (sQLiteDb != null && sQLiteDb.isOpen()) {
					sQLiteDb.close();
				}
			}
		}
	}

	/**
	 * 更新所有项目的公共属性
	 */
	public void updateItemsCommon(List<IndexItemBean> items) {
		// A null or empty list opens no database.
		if (items != null && items.size() != 0) {
			CommonUtils
					.log("i", TAG, "updateItemsCommon+=>begin=>");

			SQLiteDatabase sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
					mDBFileName, null);
			initTableData(sQLiteDb);
			
			// One handle is shared across all items and closed once at the end. Because it is
			// non-null, updateOneItemCommon uses it and does not open its own.
			for (int i = 0; i < items.size(); i++) {
				updateOneItemCommon(items.get(i), sQLiteDb);
			}
			sQLiteDb.close();
		}
	}

	/**
	 * 更新一条项目的公共属性
	 */
	public void updateOneItemCommon(IndexItemBean item,
			SQLiteDatabase sQLiteDb) {
		if (item != null) {

			// Callers may pass null to make this method open the file and ensure the table itself.
			if (sQLiteDb == null) {
				sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
						mDBFileName, null);
				initTableData(sQLiteDb);
			}

			String sqlSelections = "";
			String[] selectionArgs = null;
			Cursor cursor = null;

			try {

				// 根据不同项目，构建sql语句
				switch (item.getItemType()) {
				case ConstData.TYPE_INDEX_WEIBO:
				case ConstData.TYPE_INDEX_ANNOUNCE:
				case ConstData.TYPE_INDEX_NOTICE:
					sqlSelections = "USER_ID=? and ITEM_TYPE=?";
					selectionArgs = new String[] {
							mUserBean.getRemoteId() + "", item.getItemType() + "" };
					break;

				case ConstData.TYPE_INDEX_LETTER:
					sqlSelections = "USER_ID=? and ITEM_TYPE=? and FROM_USER_ID=?";

					selectionArgs = new String[] { mUserBean.getRemoteId() + "", item.getItemType() + "",
							item.getFromUserId() + "" };
					break;
				case ConstData.TYPE_INDEX_TALK:
					if (item.getTalkBean() == null) {
						// A talk item without its discussion bean has no key and is dropped. The
						// finally block still runs, with a null cursor.
						return;
					} else {
						sqlSelections = "USER_ID=? and ITEM_TYPE=? and DIS_REMOTE_ID=?";

						selectionArgs = new String[] {
								mUserBean.getRemoteId() + "",
								item.getItemType() + "", item.getTalkBean().getRemoteId() + "" };
					}
					break;
				// For any other type the selection stays empty and the args stay null, so the
				// lookup is not narrowed by user or type.
				default:
					break;
				}

				// 查询是否已存在
				cursor = sQLiteDb.query(TABLE_NAME, null, sqlSelections,
						selectionArgs, null, null, null);

				// Any matching row sends the item to the update path; otherwise a new row is
				// inserted. For example, a letter from sender 42 updates only this user's row with
				// FROM_USER_ID 42.
				if (cursor != null && cursor.getCount() > 0) {
					CommonUtils.log("i",TAG, "updateOneItemDB+=>11111111111111111111111");
					updateOneItemDB(item, sQLiteDb);
				} else {
					CommonUtils.log("i",TAG, "addOneItemDB+=>11111111111111111111111111");
					addOneItemDB(item, sQLiteDb);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * 向数据库中插入一条项目属性
	 */
	private void addOneItemDB(IndexItemBean itemBean,
			SQLiteDatabase sQLiteDb) {
		// 如果登录用户ID为“0”，代表没有下载数据信息
		if (mUserBean.getRemoteId() != 0) {
			CommonUtils.log("i", TAG, "addOneItemDB+=>begin to add itemBean");

			// Lets the method run on its own when no open handle is passed in.
			if (sQLiteDb == null) {
				sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
						mDBFileName, null);
				initTableData(sQLiteDb);
			}
			// 封装传递参数
			try {
				ContentValues cv = new ContentValues();

				// 主表
				cv.put("USER_ID", mUserBean.getRemoteId());
				cv.put("ITEM_TYPE", itemBean.getItemType());
				cv.put("TITLE", itemBean.getTitle());
				cv.put("CONTENT", itemBean.getContent());
				cv.put("CREATE_TIME", itemBean.getCreateTime());
				cv.put("NEW_COUNT", itemBean.getNewCount());
				
				//不同项目
				switch(itemBean.getItemType()){
					case ConstData.TYPE_INDEX_WEIBO:
						cv.put("LAST_TWEET_ID", itemBean.getTweetId());
						cv.put("TWEET_LOCAL_ID", itemBean.getTweetLocalId());
						cv.put("FROM_USER_NAME", itemBean.getFromUserName());
						break;
					case ConstData.TYPE_INDEX_LETTER:
						cv.put("FROM_USER_ID", itemBean.getFromUserId());
						cv.put("FROM_USER_PHOTO", itemBean.getFromUserPhoto());
						break;
					case ConstData.TYPE_INDEX_TALK:
						cv.put("FROM_USER_ID", itemBean.getFromUserId());
						cv.put("FROM_USER_PHOTO", itemBean.getFromUserPhoto());
						cv.put("FROM_USER_NAME", itemBean.getFromUserName());
						
						DiscussionBean talkBean = itemBean.getTalkBean();
						if(talkBean!=null){
							cv.put("DIS_REMOTE_ID", talkBean.getRemoteId());
							cv.put("DIS_SUBJECT", talkBean.getSubject());
							cv.put("DIS_OWNER_ID", talkBean.getOwnerId());
							cv.put("DIS_OWNER_NAME", talkBean.getOwnerName());
							cv.put("DIS_TYPE", talkBean.getType());
							cv.put("DIS_CIRCLE_ID", talkBean.getCircleId());
						}else{
							// A talk item without a discussion bean is not inserted. The return
							// also skips the closing log line below.
							return;
						}
						break;
				}

				sQLiteDb.insert(TABLE_NAME, null, cv);

			} catch (Exception e) {
				e.printStackTrace();
			}

			CommonUtils.log("i", TAG, "addTaskDB+=>end to add task");
		}
	}

	/**
	 * 更新数据库中一条项目属性
	 */
	private void updateOneItemDB(IndexItemBean itemBean,
			SQLiteDatabase sQLiteDb) {
		if (itemBean != null) {
			if (sQLiteDb == null) {
				sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
						mDBFileName, null);
				initTableData(sQLiteDb);
			}

			String sql = "update " + TABLE_NAME;
			String sqlItems = "";
			String sqlSelections = "";

			//不同项目
			switch (itemBean.getItemType()) {
			case ConstData.TYPE_INDEX_WEIBO:
				sqlItems = " SET TITLE=?,CONTENT=?,CREATE_TIME=?,NEW_COUNT=?,LAST_TWEET_ID=?,TWEET_LOCAL_ID=? ";
				sqlSelections = "where ITEM_TYPE=" + itemBean.getItemType() + " and USER_ID=" + mUserBean.getRemoteId();
				break;
			case ConstData.TYPE_INDEX_ANNOUNCE:
			case ConstData.TYPE_INDEX_NOTICE:
				sqlItems = " SET TITLE=?,CONTENT=?,CREATE_TIME=?,NEW_COUNT=? ";
				sqlSelections = "where ITEM_TYPE=" + itemBean.getItemType() + " and USER_ID=" + mUserBean.getRemoteId();
				break;
			case ConstData.TYPE_INDEX_LETTER:
				sqlItems = " SET TITLE=?,CONTENT=?,CREATE_TIME=?,NEW_COUNT=?,FROM_USER_PHOTO=? ";
				sqlSelections = "where ITEM_TYPE=" + itemBean.getItemType() + " and FROM_USER_ID=" + itemBean.getFromUserId() + " and USER_ID=" + mUserBean.getRemoteId();
				break;
			case ConstData.TYPE_INDEX_TALK:
				DiscussionBean talkBean = itemBean.getTalkBean();
				if(talkBean!=null){
					sqlItems = " SET TITLE=?,CONTENT=?,CREATE_TIME=?,NEW_COUNT=?,DIS_SUBJECT=?, DIS_OWNER_ID=?,DIS_OWNER_NAME=?  ";
					// This DIS_REMOTE_ID=? comes after the seven placeholders in the SET list,
					// which makes it index 8 in the binding below.
					sqlSelections = "where ITEM_TYPE=" + itemBean.getItemType() + " and DIS_REMOTE_ID=? and USER_ID=" + mUserBean.getRemoteId();
				}else{
					return;
				}
				break;
			default:
				break;
			}

			sql += sqlItems + sqlSelections;
			SQLiteStatement sqlListStatment = null;

			try {

				sqlListStatment = sQLiteDb.compileStatement(sql);
				// The reference taken here is released right after execute. The statement itself
				// is closed in the finally block.
				sqlListStatment.acquireReference();

				// 绑定主表数据
				sqlListStatment.bindString(1, itemBean.getTitle());
				sqlListStatment.bindString(2, itemBean.getContent());
				sqlListStatment.bindString(3, itemBean.getCreateTime());
				sqlListStatment.bindLong(4, itemBean.getNewCount());
				
				//不同项目
				switch (itemBean.getItemType()) {
				case ConstData.TYPE_INDEX_WEIBO:
					sqlListStatment.bindString(5, itemBean.getTweetId());
					sqlListStatment.bindLong(6, itemBean.getTweetLocalId());
					break;
				case ConstData.TYPE_INDEX_ANNOUNCE:
				case ConstData.TYPE_INDEX_NOTICE:
					break;
				case ConstData.TYPE_INDEX_LETTER:
					sqlListStatment.bindString(5, itemBean.getFromUserPhoto());
					break;
				case ConstData.TYPE_INDEX_TALK:
					DiscussionBean talkBean = itemBean.getTalkBean();
					if(talkBean==null){
						return;
					}else{
						sqlListStatment.bindString(5, talkBean.getSubject());
						sqlListStatment.bindLong(6, talkBean.getOwnerId());
						sqlListStatment.bindString(7, talkBean.getOwnerName());
						// 绑定where条件中的讲座ID
						if (talkBean.getRemoteId() != null) {
							sqlListStatment.bindString(8, talkBean.getRemoteId());
						} else {
							// In SQL, DIS_REMOTE_ID=NULL never evaluates true, so a null remote ID
							// updates no row.
							sqlListStatment.bindNull(8);
						}
					}
					break;
				default:
					break;
				}

				sqlListStatment.execute();
				sqlListStatment.releaseReference();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sqlListStatment != null) {
					try {
						sqlListStatment.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 清空当前登录用户下的所有提醒
	 */
	public void deleteAllItems() {
		// 如果登录用户ID为空,代表没有下载数据信息
		if (mUserBean.getRemoteId() != 0) {
			SQLiteDatabase sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
					mDBFileName, null);
			initTableData(sQLiteDb);

			// The user ID is concatenated as a number, so this statement has no placeholders to
			// bind.
			StringBuffer sql = new StringBuffer();
			sql.append("delete from " + TABLE_NAME + " where USER_ID="
					+ mUserBean.getRemoteId());

			try {
				SQLiteStatement sqlListStatment = sQLiteDb
						.compileStatement(sql + "");
				sqlListStatment.acquireReference();
				// Removes every reminder row for this user, whatever its type.
				sqlListStatment.execute();
				sqlListStatment.releaseReference();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 删除一条提醒项目
	 */
	public void deleteOneItem(IndexItemBean itemBean) {
		if (itemBean != null) {
			SQLiteDatabase sQLiteDb = SQLiteDatabase.openOrCreateDatabase(
					mDBFileName, null);
			initTableData(sQLiteDb);

			StringBuffer sql = new StringBuffer();
			// Matches on the current user and item type plus, for type 4, the sender and, for
			// type 5, the discussion ID.
			sql.append("delete from " + TABLE_NAME + " where USER_ID=? and ITEM_TYPE="
					+ itemBean.getItemType());
			// Stays null unless the item is a talk with a discussion bean. It feeds placeholder 2.
			String disRemoteId = null;
			
			//不同项目
			switch(itemBean.getItemType()){
				case ConstData.TYPE_INDEX_LETTER:
					sql.append(" and FROM_USER_ID=" + itemBean.getFromUserId());
					break;
				case ConstData.TYPE_INDEX_TALK:
					DiscussionBean talkBean = itemBean.getTalkBean();
					if(talkBean!=null) {
						disRemoteId = talkBean.getRemoteId();
						sql.append(" and DIS_REMOTE_ID=?");
					}
					else {
						// A talk item without its discussion bean deletes nothing. The database is
						// closed here because this return comes before the try whose finally would
						// close it.
						sQLiteDb.close();
						return;
					}
					break;
			}

			try {
				SQLiteStatement sqlListStatment = sQLiteDb
						.compileStatement(sql + "");
				sqlListStatment.acquireReference();
				// Placeholder 1 is the current user's ID for every type. Only talk items add a
				// second placeholder.
				sqlListStatment.bindLong(1, mUserBean.getRemoteId());
				// 讲座项目需绑定讲座ID
				if (itemBean.getItemType() == ConstData.TYPE_INDEX_TALK) {
					if (disRemoteId != null) {
						sqlListStatment.bindString(2, disRemoteId);
					} else {
						// A NULL comparison matches no row, so a talk without a remote ID deletes
						// nothing.
						sqlListStatment.bindNull(2);
					}
				}
				sqlListStatment.execute();
				sqlListStatment.releaseReference();
				sqlListStatment.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after success or failure, so each call's own handle is released.
				sQLiteDb.close();
			}
		}
	}

	/**
	 * 判断表是否存在
	 */
	private boolean tabIsExist(SQLiteDatabase db) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// Counts the rows in sqlite_master whose type is table and whose name is TABLE_NAME.
			// The result is one column, read as index 0 below.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
					+ TABLE_NAME.trim() + "' ";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				// A count above zero means the table exists. An empty result leaves result false.
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Also returns false when the query throws, so initTableData would then try to create the
		// table.
		return result;
	}

}
