/*
 * Keeps unsent or in-progress chat messages and discussion posts as JSON in a SQLite file on
 * external storage. There is one table for each kind, and each row is keyed by the logged-in
 * user's remote id and a per-item send tag. The data methods open the file directly, usually after
 * initTableData has made sure both tables exist, and close it before returning, so no connection
 * is kept between calls. The list readers and updateMsg/updateDisMsg work together: when a row's
 * stored STATE is neither 0 nor 2 and its tag is missing from the matching send manager's queue,
 * the row is reset to status 2 and written back. updateMsg and updateDisMsg insert a new row or
 * update the existing one, depending on whether a row with the same tag exists for the current
 * user.
 */
package com.lanvolia.android.zhiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.alibaba.fastjson.JSON;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.backup.DiscussionSendManager;
import com.lanvolia.android.zhiku.activity.backup.MessageSendManager;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
* 消息和讨论区数据库帮助类
*/

public class ChatDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "ChatDBHelper";

    /**
     * Passed to SQLiteOpenHelper and also used as the file name inside mDBFileName.
     */
    public static final String DATABASE_NAME = "chat_info.db";

    public static final int VERSION = 1; //数据库版本号
    public static final String MESSAGE_TABLE_NAME = "MESSAGE_CHAT_INFO_TABLE";
    public static final String DISCUSS_TABLE_NAME = "DISCUSS_CHAT_INFO_TABLE";

    private CommonUtils mCommonUtil;

    /**
     * Read once in the constructor; the queries, inserts and updates below use this user's remote
     * id, while the two delete methods do not.
     */
    private UserBean mUserBean = null; //当前登录用户

    /**
     * The path every data method opens with openOrCreateDatabase, instead of going through the
     * helper's getReadableDatabase or getWritableDatabase.
     */
    private File mDBFileName;

    public ChatDBHelper(Context context) {

        // onCreate runs only when getReadableDatabase or getWritableDatabase is called on this
        // helper; the methods here never call them and rely on initTableData instead.
        super(context, DATABASE_NAME, null, VERSION);

        mUserBean = AppContextData.getInstance().getUserBeanInstance();

        // The file lies under ConstData.ZHIKU_TASK_TRANSFER_DB_PATH rather than the context's
        // default database directory that SQLiteOpenHelper would use.
        mDBFileName = new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH + "/" + DATABASE_NAME);
        mCommonUtil = new CommonUtils();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 新建表
        initTableData(db);
    }

    /**
     * Creates each of the two tables only when tabIsExist reports it missing, so calling it before
     * each operation leaves existing tables and rows untouched.
     */
    public void initTableData(SQLiteDatabase db) {
        // A null db makes this method open mDBFileName itself.
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
        }
        //判断表是否已存在
        boolean isExit = tabIsExist(db, MESSAGE_TABLE_NAME);
        // If creating the table throws, the exception is printed and the second table is still
        // tried; a later query on the missing table then fails inside the caller's own catch
        // block.
        if (!isExit) {
            try {
                // STATE mirrors the bean's sending status: the readers skip rows with 0, skip the
                // queue check for 2, and updateMsg never writes a bean whose status is 4.
                String CREATE_MESSAGE_TABLE = "create table " + MESSAGE_TABLE_NAME
                        + "(_ID integer primary key autoincrement,"
                        + "USER_ID integer,"
                        + "TO_USER_ID real," //消息接受方id
                        + "SEND_TAG text," //发送标签
                        + "MESSAGE_JSON text,"
                        + "STATE real," //发送状态
                        + "MODIFIRD_TIME long" + ")";
                db.execSQL(CREATE_MESSAGE_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //判断表是否已存在
        boolean isExit2 = tabIsExist(db, DISCUSS_TABLE_NAME);
        if (!isExit2) {
            try {
                String CREATE_DISCUSS_TABLE = "create table " + DISCUSS_TABLE_NAME
                        + "(_ID integer primary key autoincrement,"
                        + "USER_ID integer,"
                        + "DISSCUSS_ID text," //讨论区id
                        + "SEND_TAG text," //发送标签
                        + "DISSCUSS_JSON text,"
                        + "STATE real," //发送状态
                        + "MODIFIRD_TIME long" + ")";
                db.execSQL(CREATE_DISCUSS_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No migration runs here, so raising VERSION would reach this method and leave the existing
     * tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*
     * 获取当前用户发给toUid且状态不为0的消息列表
     */
    public List<MessageBean> getAllMsgsByToUid(int toUid) {
        List<MessageBean> list = null;
        // Returns null, not an empty list, when sdCardExist reports no card, so callers see null
        // in that case and an empty list when no rows match.
        if (!mCommonUtil.sdCardExist()) {
            return list;
        }
        list = new ArrayList<MessageBean>();
        CommonUtils.log("i", TAG, "onCreate=>getAllMsgsByUserId=============");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            // Run on this connection so the query below finds its table even though onCreate may
            // never have run.
            initTableData(db);
            // Both ids are passed as strings, and STATE!=0 drops rows whose stored status is 0.
            cursor = db.query(MESSAGE_TABLE_NAME, null, "USER_ID=? and TO_USER_ID=? and STATE!=0",
                    new String[]{mUserBean.getRemoteId() + "",toUid+""}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                MessageBean task = null;
                int SEND_TAG = cursor.getColumnIndex("SEND_TAG");
                int MESSAGE_JSON = cursor.getColumnIndex("MESSAGE_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                while (cursor.moveToNext()) {
                    String uniqueTag = cursor.getString(SEND_TAG);
                    String tagJson = cursor.getString(MESSAGE_JSON);
                    // The decision below uses the stored STATE column, not the status inside the
                    // JSON.
                    int state = cursor.getInt(STATE);
                    task = JSON.parseObject(tagJson, MessageBean.class);
                    // Example: a row with STATE 1 whose tag is no longer in the MessageSendManager
                    // queue gets status 2 on the bean, and updateMsg rewrites its JSON and STATE
                    // to 2. The next read then skips the queue lookup for that row.
                    if(state != 2){

                        //是否已经存在于队列中
                        MessageSendManager msManager = AppContextData.getInstance().getMessageSendManagerInstance();
                        MessageBean messageBean1 =  msManager.getTweetByFormId(uniqueTag );
                        if(messageBean1 ==null){
                            //不在队列中则重置状态
                            task.setSendingStatus(2);
                            // updateMsg opens its own connections to the same file while this
                            // cursor and connection are still open.
                            updateMsg(task);
                        }
                    }
                    // The bean is added whether or not it was reset, so the list holds each
                    // matching row in the order the cursor returns them.
                    list.add(task);
                }
                CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId+=>"
                        + list.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // An exception inside the loop is printed and the list keeps the rows read before it.
        return list;
    }

    /*
     * 获取当前用户状态不为0的消息列表
     */
    public List<MessageBean> getAllMsgs() {
        // Same flow as getAllMsgsByToUid without the recipient filter, so it covers all of the
        // current user's rows whose STATE is not 0.
        List<MessageBean> list = null;
        if (!mCommonUtil.sdCardExist()) {
            return list;
        }
        list = new ArrayList<MessageBean>();
        CommonUtils.log("i", TAG, "onCreate=>getAllMsgsByUserId=============");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            cursor = db.query(MESSAGE_TABLE_NAME, null, "USER_ID=? and STATE!=0",
                    new String[]{mUserBean.getRemoteId() + ""}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                MessageBean task = null;
                int SEND_TAG = cursor.getColumnIndex("SEND_TAG");
                int MESSAGE_JSON = cursor.getColumnIndex("MESSAGE_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                while (cursor.moveToNext()) {
                    String uniqueTag = cursor.getString(SEND_TAG);
                    String tagJson = cursor.getString(MESSAGE_JSON);
                    int state = cursor.getInt(STATE);
                    task = JSON.parseObject(tagJson, MessageBean.class);
                    // Rows in state 2 are returned as stored; other states are reset and rewritten
                    // only when the queue lookup by tag returns null.
                    if(state != 2){

                        //是否已经存在于队列中
                        MessageSendManager msManager = AppContextData.getInstance().getMessageSendManagerInstance();
                        MessageBean messageBean1 =  msManager.getTweetByFormId(uniqueTag );
                        if(messageBean1 ==null){
                            //不在队列中则重置状态
                            task.setSendingStatus(2);
                            updateMsg(task);
                        }
                    }
                    list.add(task);
                }
                CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId+=>"
                        + list.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return list;
    }

    /*
     * 根据sendTag查询消息
     */
    public MessageBean getMessageBeanBySendTag(String sendTag) {
        // There is no sdCardExist check here; if opening or querying fails, the exception is
        // printed and null is returned.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            // When several rows share this tag for the user, only the first one the cursor yields
            // is read.
            cursor = db.query(MESSAGE_TABLE_NAME, null, "USER_ID=? and SEND_TAG=?",
                    new String[]{mUserBean.getRemoteId() + "", sendTag}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                MessageBean task = null;
                cursor.moveToFirst();
                int MESSAGE_JSON = cursor.getColumnIndex("MESSAGE_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                String tagJson = cursor.getString(MESSAGE_JSON);
                task = JSON.parseObject(tagJson, MessageBean.class);
                int state = cursor.getInt(STATE);
                // Here the reset to 2 changes only the returned bean; unlike the list readers,
                // this method does not rewrite the stored row.
                if(state != 2){
                    //是否已经存在于队列中
                    MessageSendManager msManager = AppContextData.getInstance().getMessageSendManagerInstance();
                    MessageBean messageBean1 =  msManager.getTweetByFormId(sendTag);
                    if(messageBean1 ==null){
                        //不在队列中则重置状态
                        task.setSendingStatus(2);
                    }
                }
                return task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // Null means either no row for this user and tag or a caught failure, and updateMsg takes
        // both as a reason to insert.
        return null;
    }

    /*
     * 更新指定消息,sendTag
     */
    public void updateMsg(MessageBean messageBean) {
        // Unlike the single-row lookup, this method does nothing when no SD card is reported.
        if (!mCommonUtil.sdCardExist()) {
            return;
        }
        // A bean with status 4 is neither inserted nor updated, so an existing row keeps its
        // earlier JSON and STATE.
        if (messageBean.getSendingStatus() == 4) {
            //状态为4时不保存到数据库
            return;
        }
        //要先查询一下是否存在
        try {
            // The lookup opens and closes its own connection before the write below opens another
            // one.
            MessageBean messageBean1 = getMessageBeanBySendTag(messageBean.getSendTag());
            if (messageBean1 == null) {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
                // Only the insert path calls initTableData; on the update path the lookup has
                // already run it on its own connection.
                initTableData(db);
                try {
                    addMsgDB(messageBean,db);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                }
            } else {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
                try {
                    updateMsgDB(messageBean,db);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加一条消息到数据库
     *
     * @param messageBean
     */
    private void addMsgDB(MessageBean messageBean, SQLiteDatabase db) {
        // The caller owns db and closes it, so this method only inserts. USER_ID comes from the
        // helper's user, not from the bean.
        CommonUtils.log("i", TAG, "addMsgDB+=>begin to add chat_msg");
        try {
            ContentValues cv = new ContentValues();
            cv.put("USER_ID", mUserBean.getRemoteId());
            cv.put("TO_USER_ID", messageBean.getToUid());
            cv.put("SEND_TAG", messageBean.getSendTag());
            cv.put("MESSAGE_JSON", JSON.toJSONString(messageBean));
            cv.put("STATE", messageBean.getSendingStatus());
            // Milliseconds since the epoch; updateMsgDB refreshes it on each update.
            cv.put("MODIFIRD_TIME", new Date().getTime());
            // insert reports failure by returning -1, which is ignored here, so a failed insert
            // ends silently.
            db.insert(MESSAGE_TABLE_NAME, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils.log("i", TAG, "addMsgDB+=>end to add chat_msg");
    }

    /**
     * 更新数据
     *
     * @param db
     */
    private void updateMsgDB(MessageBean messageBean, SQLiteDatabase db) {
        // The status and user id are concatenated into the SQL text, while the JSON, the timestamp
        // and the tag are bound as parameters 1, 2 and 3 in that order.
        String updateMsgSql = "update " + MESSAGE_TABLE_NAME + " " +
                "SET MESSAGE_JSON=?," +
                "STATE=" + messageBean.getSendingStatus() + "," +
                "MODIFIRD_TIME=?" +
                " where SEND_TAG=? and USER_ID=" + mUserBean.getRemoteId();
        SQLiteStatement stat = null;
        try {
            if (messageBean != null) {
                stat = db.compileStatement(updateMsgSql);
                // acquireReference and releaseReference wrap execute, and the close in finally
                // runs whether or not execute throws.
                stat.acquireReference();
                String tagJson = JSON.toJSONString(messageBean);
                stat.bindString(1, tagJson);
                stat.bindLong(2, new Date().getTime());
                stat.bindString(3, messageBean.getSendTag());
                // Updates every row with this tag for the current user; no match leaves the table
                // unchanged and is not reported.
                stat.execute();
                stat.releaseReference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /*
     * 删除指定消息
     */
    public void deleteMsg(String sendTag) {
        // openOrCreateDatabase and initTableData run before the try, so an exception thrown there
        // reaches the caller. There is no sdCardExist check.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
        initTableData(db);
        // Matches on SEND_TAG alone, so rows with this tag are removed whatever their USER_ID.
        String updateMsgSql = "delete from " + MESSAGE_TABLE_NAME + " " +
                "where SEND_TAG=?";
        SQLiteStatement stat = null;
        try {
            stat = db.compileStatement(updateMsgSql);
            stat.acquireReference();
            stat.bindString(1, sendTag);
            stat.execute();
            stat.releaseReference();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

    }

    /*
    * 获取当前用户在指定讨论区中状态不为0的讨论区消息列表
    */
    public List<TalkBean> getAllDisMsgByToDid(String did) {
        // Discussion counterpart of getAllMsgsByToUid: rows are filtered by DISSCUSS_ID, checked
        // against the DiscussionSendManager queue and rewritten through updateDisMsg.
        List<TalkBean> list = null;
        if (!mCommonUtil.sdCardExist()) {
            return list;
        }
        list = new ArrayList<TalkBean>();
        CommonUtils.log("i", TAG, "onCreate=>getAllDisMsgsByUserId=============");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            cursor = db.query(DISCUSS_TABLE_NAME, null, "USER_ID=? and DISSCUSS_ID=? and STATE!=0",
                    new String[]{mUserBean.getRemoteId() + "", did}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                TalkBean task = null;
                int SEND_TAG = cursor.getColumnIndex("SEND_TAG");
                int DISSCUSS_JSON = cursor.getColumnIndex("DISSCUSS_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                while (cursor.moveToNext()) {
                    String uniqueTag = cursor.getString(SEND_TAG);
                    String tagJson = cursor.getString(DISSCUSS_JSON);
                    int state = cursor.getInt(STATE);
                    task = JSON.parseObject(tagJson, TalkBean.class);
                    if(state != 2){
                        //是否已经存在于队列中
                        DiscussionSendManager msManager = AppContextData.getInstance().getDiscussionSendManagerInstance();
                        // updateDisMsg skips the write when the bean's discussion id is null,
                        // empty or -1, so such a bean is reset only in the returned list.
                        if(msManager.getTweetByFormId(uniqueTag ) ==null){
                            //不在队列中则重置状态
                            task.setSendingStatus(2);
                            updateDisMsg(task);
                        }
                    }
                    list.add(task);
                }
                CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId+=>"
                        + list.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return list;
    }

    /*
    * 获取当前用户状态不为0的讨论区消息列表
    */
    public List<TalkBean> getAllDisMsgs() {
        // Covers all of the current user's discussion rows whose STATE is not 0, using the same
        // queue reset as getAllDisMsgByToDid.
        List<TalkBean> list = null;
        if (!mCommonUtil.sdCardExist()) {
            return list;
        }
        list = new ArrayList<TalkBean>();
        CommonUtils.log("i", TAG, "onCreate=>getAllMsgsByUserId=============");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            cursor = db.query(DISCUSS_TABLE_NAME, null, "USER_ID=? and STATE!=0",
                    new String[]{mUserBean.getRemoteId() + ""}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                TalkBean task = null;
                int SEND_TAG = cursor.getColumnIndex("SEND_TAG");
                int DISSCUSS_JSON = cursor.getColumnIndex("DISSCUSS_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                while (cursor.moveToNext()) {
                    String uniqueTag = cursor.getString(SEND_TAG);
                    String tagJson = cursor.getString(DISSCUSS_JSON);
                    int state = cursor.getInt(STATE);
                    task = JSON.parseObject(tagJson, TalkBean.class);
                    if(state != 2){
                        //是否已经存在于队列中
                        DiscussionSendManager msManager = AppContextData.getInstance().getDiscussionSendManagerInstance();
                        if(msManager.getTweetByFormId(uniqueTag ) ==null){
                            //不在队列中则重置状态
                            task.setSendingStatus(2);
                            updateDisMsg(task);
                        }
                    }
                    list.add(task);
                }
                CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId+=>"
                        + list.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return list;
    }

    /*
     * 根据sendTag查询讨论区消息
     */
    public TalkBean getTalkBeanBySendTag(String sendTag) {
        // Returns the first row for this user and tag, or null when none exists or a failure is
        // caught; there is no sdCardExist check.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            cursor = db.query(DISCUSS_TABLE_NAME, null, "USER_ID=? and SEND_TAG=?",
                    new String[]{mUserBean.getRemoteId() + "", sendTag}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                TalkBean task = null;
                cursor.moveToFirst();
                int DISSCUSS_JSON = cursor.getColumnIndex("DISSCUSS_JSON");
                int STATE = cursor.getColumnIndex("STATE");
                String tagJson = cursor.getString(DISSCUSS_JSON);
                task = JSON.parseObject(tagJson, TalkBean.class);
                int state = cursor.getInt(STATE);
                if(state != 2){
                    //是否已经存在于队列中
                    DiscussionSendManager msManager = AppContextData.getInstance().getDiscussionSendManagerInstance();
                    // The reset to 2 is applied only to the returned bean. The stored row keeps
                    // its old STATE and JSON.
                    if(msManager.getTweetByFormId(sendTag) ==null){
                        //不在队列中则重置状态
                        task.setSendingStatus(2);
                    }
                }
                return task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return null;
    }

    /*
     * 更新指定讨论区消息,sendTag
     */
    public void updateDisMsg(TalkBean talkBean) {
        String did = talkBean.getToDiscussionId();
        // A discussion id of null, empty or -1 ends the call before any lookup, so such beans are
        // never stored.
        if (!mCommonUtil.sdCardExist() || did == null || did.equals("") || did.equals("-1")) {
            return;
        }
        // As in updateMsg, a status of 4 is never written, so any existing row keeps its earlier
        // values.
        if (talkBean.getSendingStatus() == 4) {
            //状态为4时不保存到数据库
            return;
        }
        //要先查询一下是否存在
        TalkBean messageBean1 = getTalkBeanBySendTag(talkBean.getSendTag());
        // There is no outer try here: getTalkBeanBySendTag catches its own errors, but
        // openOrCreateDatabase below can still throw to the caller.
        if (messageBean1 == null) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            initTableData(db);
            try {
                addDisDB(talkBean,db);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        } else {
            // The update path does not call initTableData itself; the table check inside
            // updateDisDB decides whether the update runs.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
            try {
                updateDisDB(talkBean,db);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }

    }

    /**
     * 添加一条讨论区消息到数据库
     *
     * @param talkBean
     */
    private void addDisDB(TalkBean talkBean, SQLiteDatabase db) {
        CommonUtils.log("i", TAG, "addMsgDB+=>begin to add chat_msg");
        // Checks the table again on the caller's connection; when it is missing nothing is
        // inserted and the end log line is skipped.
        boolean isExit = tabIsExist(db, DISCUSS_TABLE_NAME);
        if (isExit) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("USER_ID", mUserBean.getRemoteId());
                cv.put("DISSCUSS_ID", talkBean.getToDiscussionId());
                cv.put("SEND_TAG", talkBean.getSendTag());
                cv.put("DISSCUSS_JSON", JSON.toJSONString(talkBean));
                cv.put("STATE", talkBean.getSendingStatus());
                cv.put("MODIFIRD_TIME", new Date().getTime());
                // A failed insert returns -1, which is ignored, so the caller cannot tell it apart
                // from success.
                db.insert(DISCUSS_TABLE_NAME, null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CommonUtils.log("i", TAG, "addMsgDB+=>end to add chat_msg");
        }
    }

    /**
     * 更新数据
     *
     * @param db
     */
    private void updateDisDB(TalkBean talkBean, SQLiteDatabase db) {
        // Same parameter layout as updateMsgDB: the status and user id go into the text, and the
        // JSON, time and tag are bound as 1 to 3.
        String updateMsgSql = "update " + DISCUSS_TABLE_NAME + " " +
                "SET DISSCUSS_JSON=?," +
                "STATE=" + talkBean.getSendingStatus() + "," +
                "MODIFIRD_TIME=?" +
                " where SEND_TAG=? and USER_ID=" + mUserBean.getRemoteId();
        SQLiteStatement stat = null;

        // When the table is missing, the update is skipped without any statement being compiled.
        boolean isExit = tabIsExist(db, DISCUSS_TABLE_NAME);
        if (isExit) {
            try {
                if (talkBean != null) {
                    stat = db.compileStatement(updateMsgSql);
                    stat.acquireReference();
                    String tagJson = JSON.toJSONString(talkBean);
                    stat.bindString(1, tagJson);
                    stat.bindLong(2, new Date().getTime());
                    stat.bindString(3, talkBean.getSendTag());
                    stat.execute();
                    stat.releaseReference();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /*
     * 删除指定讨论区消息
     */
    public void deleteDis(String sendTag) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
        // Like deleteMsg, this matches on SEND_TAG alone, so the tag is removed for any USER_ID.
        String updateMsgSql = "delete from " + DISCUSS_TABLE_NAME + " " +
                "where SEND_TAG=?";
        // Must run before compileStatement, because compiling against a missing table throws;
        // building the SQL string earlier does not matter.
        initTableData(db);
        SQLiteStatement stat = null;
        try {
            stat = db.compileStatement(updateMsgSql);
            stat.acquireReference();
            stat.bindString(1, sendTag);
            stat.execute();
            stat.releaseReference();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

    }

    /**
     * 判断表是否存在
     *
     * @param db
     * @param tableName
     * @return
     */
    private boolean tabIsExist(SQLiteDatabase db, String tableName) {
        // Counts sqlite_master entries of type table with the trimmed name, and a count above zero
        // means the table is present.
        boolean result = false;
        Cursor c = null;
        try {
            // The name is placed inside a quoted literal; the callers here pass only the two
            // table-name constants.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + tableName.trim() + "' ";
            c = db.rawQuery(sql, null);
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unusable connection, leaves result false, which makes
            // initTableData try to create the table.
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return result;
    }

}
