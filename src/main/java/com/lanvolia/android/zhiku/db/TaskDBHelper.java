/*
 * Persists the current user's file transfer tasks in an SQLite table so they can be rebuilt later.
 * updateAllTasks takes the task lists from TaskManager and upserts the running, paused/failed and,
 * optionally, waiting tasks through updateTasksCommon, which picks addTaskDB or updateTaskDB. It
 * also deletes the ended tasks. getAllTasksByUserId reads the rows back into DownloadTask and
 * UploadTask objects. Both paths open the database file under the ConstData task path directly,
 * call initTableData to create the table if it is missing, and close the file when done. Every row
 * is tied to the user read from AppContextData in the constructor.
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
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskDBHelper extends SQLiteOpenHelper {
	private final static String	TAG						= "TaskDBHelper";
	public final static String	DATABASE_NAME			= "task_transfer.db";
	public final static String	TABLE_NAME				= "TASK_TRANSFER_TABLE";
	public final static int		VERSION					= 1;
	private UserBean mUserBean = null;
	/**
	 * The read and save paths use this file, opened directly with openOrCreateDatabase.
	 * SQLiteOpenHelper never manages it, so onCreate does not run for it and initTableData creates
	 * the table instead.
	 */
	private File mDBFileName = new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH + "/" + DATABASE_NAME);
	private CommonUtils mCommonUtil = new CommonUtils();
	private TaskManager mTaskManager = null;
	
	/**
	 * The user and the task manager are captured once here, so every USER_ID filter and insert
	 * uses the user current at construction time.
	 */
	public TaskDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// This schema matches the one in initTableData, and the two must stay in sync.
		// TASK_DOWNLOAD_OR_UPLOAD holds 0 for a download and 1 for an upload. TASK_IS_FAILURE
		// holds 1 when the task status was 3.
		String strSQL = "create table TASK_TRANSFER_TABLE(_ID integer primary key autoincrement,"
				+ "USER_ID integer," + "TASK_ID real," + "TASK_FILE_ID text,"
				+ "TASK_FILE_NAME text," + "TASK_FILE_SIZE real,"
				+ "TASK_FINISHED_SIZE real," + "TASK_PIECE_COMPLETE_STATE text,"
				+ "TASK_DOWNLOAD_OR_UPLOAD integer,"
				+ "TASK_UPLOAD_PATH text," + "TASK_MODIFIRD_TIME text,"
				+ "TASK_IS_FAILURE integer," + "TASK_URL text)";

		db.execSQL(strSQL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(DATABASE_NAME, "onUpgrade");
		
	}
	
	
	/**
	 * 
	 * 初始化数据表
	 * 如果表不存在，新建一张表
	 * @param sQLiteDb
	 */
	public void initTableData(SQLiteDatabase sQLiteDb){
		// Runs after each openOrCreateDatabase on the external file. A failed create is only
		// printed; the query that follows then throws into the caller's catch.
		if(!tabIsExist(sQLiteDb)){
			try {
				CommonUtils.log("i", TAG, "onCreate=>initTableData");
				String strSQL = "create table TASK_TRANSFER_TABLE(_ID integer primary key autoincrement,"
						+ "USER_ID integer," + "TASK_ID real," + "TASK_FILE_ID text,"
						+ "TASK_FILE_NAME text," + "TASK_FILE_SIZE real,"
						+ "TASK_FINISHED_SIZE real," + "TASK_PIECE_COMPLETE_STATE text,"
						+ "TASK_DOWNLOAD_OR_UPLOAD integer,"
						+ "TASK_UPLOAD_PATH text," + "TASK_MODIFIRD_TIME text,"
						+ "TASK_IS_FAILURE integer," + "TASK_URL text)";
				sQLiteDb.execSQL(strSQL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 获取当前用户传输中的数据列表
	 * 
	 * @return
	 */
	public List<BaseTask> getAllTasksByUserId() {
		List<BaseTask> taskList = null;
		// Returns null when no SD card is present. Returns an empty list when the user has no rows
		// or the read fails before any row is built.
		if (!mCommonUtil.sdCardExist()) {
			return taskList;
		}
		
		taskList = new ArrayList<BaseTask>();
		CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId=============");
	
		SQLiteDatabase sQLiteDb = null;
		Cursor cursor = null;
		try {
			sQLiteDb = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
			initTableData(sQLiteDb);
			cursor = sQLiteDb.query(TABLE_NAME, null,
					"USER_ID=?",
					new String[] { mUserBean.getRemoteId()+"" }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				int taskIdIndex = cursor.getColumnIndex("TASK_ID");
				int taskFileIdIndex = cursor.getColumnIndex("TASK_FILE_ID");
				int taskFileNameIndex = cursor.getColumnIndex("TASK_FILE_NAME");
				int taskFileSizeIndex = cursor.getColumnIndex("TASK_FILE_SIZE");
				int taskFinishedSizeIndex = cursor.getColumnIndex("TASK_FINISHED_SIZE");
				int taskPieceStateIndex = cursor.getColumnIndex("TASK_PIECE_COMPLETE_STATE");
				
				int taskLoadStateIndex = cursor.getColumnIndex("TASK_DOWNLOAD_OR_UPLOAD");
				int taskUploadPathIndex = cursor.getColumnIndex("TASK_UPLOAD_PATH");
				int taskModifiedIndex = cursor.getColumnIndex("TASK_MODIFIRD_TIME");
				int taskIsFailureIndex = cursor.getColumnIndex("TASK_IS_FAILURE");
				int taskUrlIndex = cursor.getColumnIndex("TASK_URL");
				// Any exception inside this loop, such as a null file name, ends the read. The
				// catch then falls through and the tasks built so far are returned.
				while (cursor.moveToNext()) {
					/**
					 * 保存到列表中
					 */
					long taskId = cursor.getLong(taskIdIndex);
					String taskFileId = cursor.getString(taskFileIdIndex);
					String taskFileName = cursor.getString(taskFileNameIndex);
					
					long taskFileSize = cursor.getLong(taskFileSizeIndex);
					long taskFinishedSize = cursor.getLong(taskFinishedSizeIndex);
					String taskPieceState = cursor.getString(taskPieceStateIndex);
					
					int taskLoadState = cursor.getInt(taskLoadStateIndex);
					String taskUploadPath = cursor.getString(taskUploadPathIndex);
					long taskModifiedTime = cursor.getLong(taskModifiedIndex);
					
					int taskIsFailureState = cursor.getInt(taskIsFailureIndex);
					String taskUrl = cursor.getString(taskUrlIndex);
					// Rows of type 0 whose TASK_ID is not yet in the list become DownloadTasks;
					// all other rows take the upload branch.
					if (taskLoadState == 0
							&& !isExistTask(taskList, taskId)) {
						/**
						 * 下载
						 * 判断是否已经存在该任务
						 */
						FileBean fileBean = new FileBean();
						fileBean.setRemoteId(taskFileId);
						
						// Splits at the last dot: "report.v2.pdf" gives the name "report.v2" and
						// the extension "pdf". A name with no dot, or with its only dot at index 0
						// such as ".cfg", is kept whole as the name and gets no extension.
						int index = taskFileName.lastIndexOf(".");
						if (index > 0) {
							String extType = taskFileName.substring(index + 1,
									taskFileName.length());
							String disName = taskFileName.substring(0, index);
							fileBean.setName(disName);
							fileBean.setExtType(extType);
						} else {
							fileBean.setName(taskFileName);
						}
						fileBean.setSize(taskFileSize);
						fileBean.setLocalPath(taskUploadPath);
						fileBean.setLastModified(taskModifiedTime);
						
						DownloadTask downloadTask = new DownloadTask(
								fileBean, taskUrl, taskUploadPath);
						downloadTask.setTaskId(taskId);
						// A failure flag of 1 restores status 3, matching how addTaskDB and
						// updateTaskDB write it; any other value gives status 2.
						if(taskIsFailureState == 0){
							downloadTask.setStatus(2);
						}else{
							downloadTask.setStatus(3);
						}
						
						// 分片状态不为空时视为已初始化
						if (taskPieceState != null && !taskPieceState.equals("")) {
							downloadTask.setInit(true);
							
						} else {
							downloadTask.setInit(false);
						}
						downloadTask.setAllPiecesStr(taskPieceState);
						downloadTask.setFinishSize(taskFinishedSize);
						
						taskList.add(downloadTask);
						CommonUtils.log("i", "DownloadTask", "111");
					} else {
						// 上传
						FileBean fileBean = new FileBean();
						fileBean.setRemoteId(taskFileId);
						
						int index = taskFileName.lastIndexOf(".");
						if (index > 0) {
							String extType = taskFileName.substring(index + 1,
									taskFileName.length());
							String disName = taskFileName.substring(0, index);
							fileBean.setName(disName);
							fileBean.setExtType(extType);
						} else {
							fileBean.setName(taskFileName);
						}
						fileBean.setSize(taskFileSize);
						fileBean.setLocalPath(taskUploadPath);
						fileBean.setLastModified(taskModifiedTime);
						
						UploadTask uploadTask = new UploadTask(
								fileBean, taskUrl);
						uploadTask.setTaskId(taskId);
						if(taskIsFailureState == 0){
							uploadTask.setStatus(2);
						}else{
							uploadTask.setStatus(3);
						}
						uploadTask.setAllPiecesStr(taskPieceState);
						uploadTask.setFinishSize(taskFinishedSize);
						// Upload tasks are always loaded as not initialized, whatever piece state
						// was saved.
						uploadTask.setInit(false);
						taskList.add(uploadTask);
						CommonUtils.log("i", "UploadTask", "222");
					}
				}
				CommonUtils.log("i", TAG, "onCreate=>getAllTasksByUserId+=>"+taskList.size());
				return taskList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if( cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			if(sQLiteDb != null && sQLiteDb.isOpen()){
				sQLiteDb.close();
			}
		}
		return taskList;
	}
	
	

	private boolean isExistTask(List<BaseTask> taskList, long taskId) {
		if (taskList == null || taskList.size() == 0) {
			return false;
		}

		for (int i = 0; i < taskList.size(); i++) {
			BaseTask bt = taskList.get(i);
			if (bt == null) {
				continue;
			}

			if (bt.getTaskId() == taskId) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * 保存任务
	 * true：保存进行中和暂停、失败的任务
	 * false：另外保存等待中的任务
	 */
	public void updateAllTasks(boolean isUpdatePause) {
		// Nothing is written, and isSavingTaskDB is not touched, when there is no SD card or the
		// task manager holds no tasks.
		if (!mCommonUtil.sdCardExist()) {
			return;
		}
		
		List<BaseTask> allTaskList = mTaskManager.getAllTask();
		if(allTaskList == null || allTaskList.size() == 0){
			return;
		}
		
		// The flag stays true for the whole save and is reset in finally even if the database work
		// throws.
		ZhiKuService.isSavingTaskDB = true;
		CommonUtils.log("i", TAG, "updateAllTasks+=>begin=>tasksize=" + mTaskManager.getRunTask().size());

		List<BaseTask> taskList = null;
		SQLiteDatabase sQLiteDb = null;
		try {
			sQLiteDb = SQLiteDatabase.openOrCreateDatabase(mDBFileName, null);
			initTableData(sQLiteDb);
			// Running and paused/failed tasks are inserted or updated first, then ended tasks are
			// deleted by TASK_ID. Waiting tasks are saved only when isUpdatePause is false.
			taskList = mTaskManager.getRunTask();
			updateTasksCommon(taskList,sQLiteDb);

			taskList = mTaskManager.getPauseAndFailedTask();
			updateTasksCommon(taskList,sQLiteDb);
			
			taskList = mTaskManager.getEndTask();
			deleteTasksDB(taskList,sQLiteDb);
			
			if(!isUpdatePause){
				taskList = mTaskManager.getWaitingTask();
				updateTasksCommon(taskList,sQLiteDb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(sQLiteDb != null && sQLiteDb.isOpen()){
				sQLiteDb.close();
			}
			ZhiKuService.isSavingTaskDB = false;
			CommonUtils.log("i", TAG, "updateAllTasks+=>end");
		}
	}
	
	
	private void updateTasksCommon(List<BaseTask> taskList,SQLiteDatabase sQLiteDb){
		if( taskList == null || taskList.size() <= 0){
			return;
		}
		
		Cursor cursor = null;
		for (int i = 0; i < taskList.size(); i++) {
			BaseTask bt = taskList.get(i);
			if(bt == null ){
				continue;
			}
			
			try {
				// An existing row for this user and TASK_ID is rewritten by updateTaskDB;
				// otherwise addTaskDB inserts one. The cursor is closed per task in finally, and
				// an error on one task does not stop the rest.
				cursor = sQLiteDb.query(TABLE_NAME,
						null,
						"USER_ID=? and TASK_ID=?",
						new String[] { mUserBean.getRemoteId() + "",
								bt.getTaskId()+"" }, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					// 更新
					CommonUtils.log("i", TAG, "updateTaskDB+=>11111111111111111111111");
					updateTaskDB(bt,sQLiteDb);
				} else {
					// 新增
					CommonUtils.log("i", TAG, "addTaskDB+=>11111111111111111111111111");
					addTaskDB(bt,sQLiteDb);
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
	
	private void addTaskDB(BaseTask task, SQLiteDatabase sQLiteDb){
		CommonUtils.log("i", TAG, "addTaskDB+=>begin to add task");
		try {
			ContentValues cv = new ContentValues();

			FileBean fileBean = task.getFileBean();
			cv.put("TASK_ID", task.getTaskId());

			// 任务唯一id，分享或则文件id
			cv.put("TASK_FILE_ID", fileBean.getRemoteId() == null ? "-1" : fileBean.getRemoteId());
			cv.put("TASK_FILE_NAME", fileBean.getDisplayName());
			cv.put("TASK_FILE_SIZE", fileBean.getSize());
			cv.put("TASK_FINISHED_SIZE", task.getFinishSize());
			cv.put("TASK_PIECE_COMPLETE_STATE", task.getAllPiecesStr());
			
			// getAllTasksByUserId reads 0 back as a DownloadTask.
			if(task.isDownloadTask()){
				cv.put("TASK_DOWNLOAD_OR_UPLOAD", 0);
			}else{
				cv.put("TASK_DOWNLOAD_OR_UPLOAD", 1);
			}
			
			cv.put("TASK_UPLOAD_PATH", fileBean.getLocalPath());
			cv.put("TASK_MODIFIRD_TIME", fileBean.getLastModified());
			
			// Only status 3 is stored as a failure; on load, 1 maps back to status 3 and
			// everything else to 2.
			if(task.getStatus() == 3){
				cv.put("TASK_IS_FAILURE", 1);
			}else{
				cv.put("TASK_IS_FAILURE", 0);
			}
			
			cv.put("USER_ID", mUserBean.getRemoteId());
			cv.put("TASK_URL", task.getUrl());
			// Insert errors are printed and swallowed, so updateTasksCommon moves on to the next
			// task.
			sQLiteDb.insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		CommonUtils.log("i", TAG, "addTaskDB+=>end to add task");
	}
	
	
	private void updateTaskDB(BaseTask task, SQLiteDatabase sQLiteDb){
		String sql = null;
		if(task == null){
			return;
		}
		
		// USER_ID is concatenated from the captured user's id. The other values are bound to the
		// eleven placeholders in order, with TASK_ID last at index 11.
		sql = "update " + TABLE_NAME
				+ " SET TASK_FILE_ID=?,TASK_FILE_NAME=?,TASK_FILE_SIZE=?,TASK_FINISHED_SIZE=?,TASK_PIECE_COMPLETE_STATE=?,"
				+ "TASK_DOWNLOAD_OR_UPLOAD=?,TASK_UPLOAD_PATH=?,TASK_MODIFIRD_TIME=?,TASK_IS_FAILURE=?,TASK_URL=? "
				+ "where TASK_ID=? and USER_ID="+ mUserBean.getRemoteId();
		SQLiteStatement sqlListStatment = null;
		try {
			FileBean fileBean = task.getFileBean();
			// A task without a FileBean is skipped and its row is left unchanged.
			if(fileBean != null){
				sqlListStatment = sQLiteDb.compileStatement(sql);
				sqlListStatment.acquireReference();
				sqlListStatment.bindString(1, fileBean.getRemoteId() == null ?"-1" : fileBean.getRemoteId());
				sqlListStatment.bindString(2, fileBean.getDisplayName());
				sqlListStatment.bindLong(3, fileBean.getSize());
				sqlListStatment.bindLong(4, task.getFinishSize());
				bindStringOrNull(sqlListStatment, 5, task.getAllPiecesStr());
				
				if(task.isDownloadTask()){
					sqlListStatment.bindString(6, "0");
				}else{
					sqlListStatment.bindString(6, "1");
				}
				
				bindStringOrNull(sqlListStatment, 7, fileBean.getLocalPath());
				sqlListStatment.bindLong(8, fileBean.getLastModified());
				if(task.getStatus() == 3){
					sqlListStatment.bindString(9, "1");
				}else{
					sqlListStatment.bindString(9, "0");
				}
				bindStringOrNull(sqlListStatment, 10, task.getUrl());
				sqlListStatment.bindLong(11, task.getTaskId());
				sqlListStatment.execute();
				sqlListStatment.releaseReference();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Closing in finally frees the compiled statement even when a bind or execute throws.
			if (sqlListStatment != null) {
				try {
					sqlListStatment.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Binds SQL NULL for a null value, since SQLiteStatement.bindString does not accept null.
	 */
	private void bindStringOrNull(SQLiteStatement statement, int index, String value){
		if(value == null){
			statement.bindNull(index);
		}else{
			statement.bindString(index, value);
		}
	}
	
	
	private void deleteTasksDB(List<BaseTask> taskList, SQLiteDatabase sQLiteDb){
		if(taskList == null || taskList.size() <= 0){
			return;
		}
		
		StringBuffer sql = new StringBuffer();
		// Builds a single IN list of quoted task ids; for example, ids 5 and 9 give delete from
		// TASK_TRANSFER_TABLE where TASK_ID in('5','9'). The match is on TASK_ID alone, without
		// USER_ID.
		sql.append("delete from " + TABLE_NAME + " where TASK_ID in(");
		 
		int size = taskList.size();
		int last =  size- 1;
		for(int i=0;i<size;i++){
			BaseTask bt = taskList.get(i);
			if(bt == null ){
				continue;
			}
			long taskId = bt.getTaskId();
			// The last index writes the closing parenthesis; earlier indexes write a trailing
			// comma.
			if(i == last){
				sql.append("'"+ taskId +"')");
			}else{
				sql.append("'"+ taskId +"',");
			}
		}
		
		SQLiteStatement sqlListStatment = null;
		try {
			sqlListStatment = sQLiteDb.compileStatement(""+sql);
			sqlListStatment.acquireReference();
			// The inner finally releases the reference taken above even when execute throws, and
			// the outer finally then closes the statement.
			try {
				sqlListStatment.execute();
			} finally {
				sqlListStatment.releaseReference();
			}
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
	
	
	public boolean tabIsExist(SQLiteDatabase db){
        boolean result = false;
        Cursor mCursor = null;
        try {
			// Counts the sqlite_master entries of type table with this name; a count above zero
			// means the table exists. Any error yields false, which makes initTableData try to
			// create the table.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + TABLE_NAME.trim() + "' ";
			mCursor = db.rawQuery(sql, null);
			if(mCursor.moveToNext()){
			    int count = mCursor.getInt(0);
			    if(count>0){
			      result = true;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if( mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
        
        return result;
    }
	

}
