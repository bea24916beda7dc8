/*
 * Installs itself as the process-wide default uncaught-exception handler, writes each crash to its
 * own log file, and then passes the exception to the handler that was installed before.
 * getInstance returns the single shared object. init must run for the handler to be installed at
 * all, and it also stores the Context that is read when writing the version line.
 */
package com.lanvolia.android.zhiku.exception;

import android.content.Context;

import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 全局异常处理：把崩溃信息写入 GENERAL_ZHIKU_PATH + "crash/"，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler mInstance = null;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		// 再次init时默认处理器已是自己，保留原来的，避免循环调用
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (handler != this) {
			mDefaultHandler = handler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The log is written first, because the handler called next may end the process.
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		String folder = FolderUtil.GENERAL_ZHIKU_PATH + "crash/";
		FolderUtil.createSdcardFolder(folder);
		PrintWriter writer = null;
		try {
			// The current time in milliseconds gives each crash file its own name, for example
			// crash_<millis>.log.
			writer = new PrintWriter(new FileWriter(folder + "crash_"
					+ System.currentTimeMillis() + ".log"));
			writer.println(DateUtil.getCurrentDate());
			writer.println("version: " + new CommonUtils().getVersionName(mContext));
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
