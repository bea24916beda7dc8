/*
 * Open-helper for a database file kept under ConstData.ZHIKU_TASK_TRANSFER_DB_PATH on external
 * storage. Subclasses supply onCreate and onUpgrade. getWritableDatabase creates the folder, opens
 * or creates the file and runs whichever of the two the stored version calls for inside a
 * transaction. The opened handle is cached and returned by both getters until it is closed.
 */
package com.lanvolia.android.zhiku.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;

/**
 * 与SQLiteOpenHelper用法相同，但数据库文件放在SD卡的ConstData.ZHIKU_TASK_TRANSFER_DB_PATH目录下
 */
public abstract class SDSQLiteOpenHelper {

	private final String mName;
	private final CursorFactory mFactory;
	private final int mNewVersion;

	private SQLiteDatabase mDatabase = null;

	/**
	 * The context is not kept; only the name, factory and target version are stored.
	 */
	public SDSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * 打开数据库，关闭后再次调用会重新打开；首次创建时调用onCreate，版本变化时调用onUpgrade
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		FolderUtil.createSdcardFolder(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH);
		File dbFile = new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH, mName);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, mFactory);
		int version = db.getVersion();
		// Example with target 3: stored 0 runs onCreate, then the version is set to 3. Stored 2
		// runs onUpgrade(db, 2, 3), and stored 3 does nothing. A stored version above the target
		// also goes to onUpgrade with the numbers as they are.
		if (version != mNewVersion) {
			db.beginTransaction();
			try {
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mNewVersion);
				}
				// Set inside the transaction. If onCreate or onUpgrade throws, the changes and the
				// version roll back, and the handle is not cached.
				db.setVersion(mNewVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		// Returns the same writable handle; there is no separate read-only mode.
		return getWritableDatabase();
	}
}
