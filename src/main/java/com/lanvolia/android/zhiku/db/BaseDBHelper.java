/*
 * Manages the SQLite database zhiku.db, which holds four tables (users, departments, files and
 * folders), each with a CURRENT_USER_ID column. SQLiteOpenHelper calls onCreate on a fresh
 * install, which builds the version-3 schema directly. On older installs it calls onUpgrade, which
 * applies the alter-table steps in order. Subclasses get the database through getSQLiteDatabase
 * and release it with closeSQLiteDatabase.
 */
package com.lanvolia.android.zhiku.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.UserBean;

public class BaseDBHelper extends SQLiteOpenHelper {
	protected static final String dbName = "zhiku.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, so onCreate and a new update step must
	 * both change to keep fresh and upgraded schemas equal.
	 */
	protected static final int version = 3;
	public static SQLiteDatabase mDb = null;
	static Object mMutex = new Object();

	protected static final String zkUser = "ZK_USER";
	protected static final String zkDepartment = "ZK_DEPARTMENT";
	protected static final String zkFile = "ZK_FILE";
	protected static final String zkFolder = "ZK_FOLDER";

	protected Context mContext;

	/**
	 * Read once per helper, when it is constructed, from the AppContextData singleton.
	 */
	protected UserBean mUserBean = AppContextData.getInstance()
			.getUserBeanInstance();

	public final static int DB_FAILURE = 0;

	public final static int DB_ERROR_EX = -2;
	
	public final static int DB_EMPTY_PARAM = -1;

	public BaseDBHelper(Context context) {
		super(context, dbName, null, version);
		mContext = context;
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The created tables already include ZK_FILE_NOTE, ZK_FOLDER_NOTE and ZK_FOLDER_SYNC, so a
		// fresh database never needs the update steps.
		String sql = "create table " + zkUser + "(_ID integer primary key autoincrement,"
				+ "USER_ID integer," + "USER_NAME text," + "USER_ACCOUNT text,"
				+ "CURRENT_USER_ID integer," + "DEPARTMENT_REMOTE_ID text,"
				+ "USER_IS_FRIEND text," + "USER_CELLPHONE text)";
		db.execSQL(sql);

		sql = "create table " + zkDepartment + "(_ID integer primary key autoincrement,"
				+ "DEPARTMENT_REMOTE_ID text," + "DEPARTMENT_NAME text,"
				+ "CURRENT_USER_ID integer," + "DEPARTMENT_PARENT_REMOTE_ID text,"
				+ "DEPARTMENT_CREATE_TM text," + "DEPARTMENT_UPDATE_TM text)";
		db.execSQL(sql);

		sql = "create table " + zkFile + "(_ID integer primary key autoincrement,"
				+ "ZK_FILE_REMOTE_ID text," + "CURRENT_USER_ID integer,"
				+ "ZK_FOLDER_REMOTE_ID text," + "ZK_FILE_DISPLAYNAME text,"
				+ "ZK_FILE_NAME text," + "ZK_FILE_EXT_TYPE text,"
				+ "ZK_FILE_TYPE integer," + "ZK_FILE_SIZE real,"
				+ "ZK_FILE_SHARED text," + "ZK_UPLOAD_STATE text,"
				+ "ZK_PAAS_ID text,"
				+ "ZK_FILE_UPDATE_TM text," + "ZK_FILE_CREATE_TM text,"
				+ "ZK_FILE_NOTE text)";
		db.execSQL(sql);

		sql = "create table " + zkFolder + "(_ID integer primary key autoincrement,"
				+ "ZK_FOLDER_REMOTE_ID text," + "CURRENT_USER_ID integer,"
				+ "ZK_FOLDER_PARENT_REMOTE_ID text," + "ZK_FOLDER_NAME text,"
				+ "ZK_FOLDER_SHARED text," + "ZK_FOLDER_CREATE_TM text,"
				+ "ZK_FOLDER_UPDATE_TM text," + "ZK_FOLDER_NOTE text,"
				+ "ZK_FOLDER_SYNC text)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本一升级到最新版本
		switch (oldVersion) {
		case 1:
			updateTo2(db);
			updateTo3(db);
			break;
		//2升级到3
		case 2:
			updateTo3(db);
			break;

		default:
			break;
		}
	}
	
	
	private void updateTo2(SQLiteDatabase db) {
		
		// 版本1升级到版本2
		// /修改文件，添加一条需求注记的字段
		String sql = "alter table " + zkFile + " add " + "ZK_FILE_NOTE" + " text";
		db.execSQL(sql);
		// /修改文件夹，添加一条需求注记的字段
		sql = "alter table " + zkFolder + " add " + "ZK_FOLDER_NOTE" + " text";
		db.execSQL(sql);
	}



	/**
	 * SQLite rejects ADD for an existing column, so each step must run only on a version that
	 * lacks that column.
	 */
	private void updateTo3(SQLiteDatabase db) {
		// 版本2升级到版本3，文件夹添加同步字段
		String sql = "alter table " + zkFolder + " add " + "ZK_FOLDER_SYNC" + " text";
		db.execSQL(sql);
		
	}

	protected SQLiteDatabase getSQLiteDatabase() {
		return this.getWritableDatabase();
	}
	
	/**
	 * A null or already-closed database is skipped, and any exception from close is printed rather
	 * than rethrown.
	 */
	protected void closeSQLiteDatabase(SQLiteDatabase db){
		try {
			if (db != null && db.isOpen()){
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
