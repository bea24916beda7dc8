/*
 * Keeps a local table of users keyed by phone number and company id, so a caller can find a user's
 * name, department and photo from a number. addUser inserts a row, updateUser overwrites the rows
 * for a phone and company pair, deleteUserById removes them, and findUserBeanByPhone reads the
 * newest one back. Each method opens the database through the helper and closes it before
 * returning.
 */
package com.lanvolia.android.zhiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvolia.android.zhiku.model.UserBean;

/**
 * ClassName: PhoneCallDBHelper <br/>
 * Function: 手机记录本地存储<br/>
 */
public class PhoneCallDBHelper extends SDSQLiteOpenHelper {

	protected static final String dbName = "call_phone.db";

	protected static final String phone_users = "users_phone";

	protected static final int version = 1;

	public static final int DB_EMPTY_PARAM = -1;

	public static final int DB_FAILURE = 0;

	public static final int DB_ERROR_EX = -2;

	protected Context mContext;

	public PhoneCallDBHelper(Context context) {
		super(context, dbName, null, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no unique constraint on phone and company_id, so repeated addUser calls
		// for the same pair leave several rows; the lookup then reads the newest by _ID.
		String sql = "create table " + phone_users
				+ "(_ID integer primary key autoincrement,"
				// 电话号码
				+ "phone text,"
				// uid
				+ "uid integer,"
				// 名称
				+ "uname text,"
				// 部门
				+ "udep text,"
				// 头像地址
				+ "photo text,"
				//公司id
				+ "company_id text)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only schema version 1 exists, so any older version reaches default and the table is left
		// as it is.
		switch (oldVersion) {
		default:
			break;
		}
	}

	public UserBean findUserBeanByPhone(String phoneNum, String companyId) {
		UserBean userBean = null;
		SQLiteDatabase mdb = getReadableDatabase();
		// Ordering by _ID descending makes moveToFirst land on the most recently inserted row for
		// this phone and company.
		Cursor mCursor = mdb.query(phone_users, null, "phone=? and company_id=?",
				new String[] { phoneNum,companyId }, null, null, "_ID desc");
		if (mCursor != null && mCursor.getColumnCount() > 0) {
			if (mCursor.moveToFirst()) {
				// The returned bean gets uid, name, department, photo and the phone argument; the
				// company is not filled in. When no row matches, null is returned.
				userBean = new UserBean();
				userBean.setRemoteId(mCursor.getInt(mCursor.getColumnIndex("uid")));
				userBean.setName(mCursor.getString(mCursor.getColumnIndex("uname")));
				userBean.setDepartment(mCursor.getString(mCursor.getColumnIndex("udep")));
				userBean.setPhotoId(mCursor.getString(mCursor.getColumnIndex("photo")));
				userBean.setPhoneNum(phoneNum);
				mCursor.close();
				mdb.close();
			} else {
				mCursor.close();
				mdb.close();
			}
		} else if(mCursor != null  && !mCursor.isClosed()){
			mCursor.close();
			mdb.close();
		}
		return userBean;
	}

	public void addUser(UserBean user) {
		SQLiteDatabase mdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("phone", user.getPhoneNum());
		cv.put("uid", user.getRemoteId());
		cv.put("uname", user.getName());
		cv.put("udep", user.getDepartment());
		cv.put("photo", user.getPhotoId());
		// getCompanyBean() must be non-null here. Its id goes into the text column company_id,
		// which find, update and delete match against as a string.
		cv.put("company_id", user.getCompanyBean().getRemoteId());
		mdb.insert(phone_users, null, cv);
		mdb.close();
	}

	public void updateUser(UserBean user) {
		SQLiteDatabase mdb = getWritableDatabase();
		if (mdb.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put("phone", user.getPhoneNum());
			cv.put("uid", user.getRemoteId());
			cv.put("uname", user.getName());
			cv.put("udep", user.getDepartment());
			cv.put("photo", user.getPhotoId());
			cv.put("company_id", user.getCompanyBean().getRemoteId());
			// Matches on phone and company, so only this company's rows with this number are
			// overwritten.
			mdb.update(phone_users, cv, "phone=? and company_id=?",
					new String[] { user.getPhoneNum(),
							String.valueOf(user.getCompanyBean().getRemoteId()) });
			mdb.close();
		}
	}

	public void deleteUserById(String phoneNum, String companyId) {
		SQLiteDatabase mdb = getWritableDatabase();
		// Removes every row for this phone and company pair, including duplicates left by repeated
		// addUser calls.
		mdb.delete(phone_users, "phone=? and company_id=?", new String[] { phoneNum,companyId });
		mdb.close();
	}

}
