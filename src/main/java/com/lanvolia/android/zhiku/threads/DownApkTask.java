/*
 * Tracks an APK download in a status-bar notification and installs the result. setContext must be
 * called before execute, because onPreExecute builds the notification from the context.
 * doInBackground polls the DownStatus passed as its first argument every 300 ms and posts its
 * total and finished sizes as progress. onProgressUpdate moves the bar and re-posts the
 * notification. When polling ends, onPostExecute removes the notification and, on completion,
 * opens the package installer for the cached file if it matches the installed app.
 */
package com.lanvolia.android.zhiku.threads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownApkTask extends AsyncTask<Object, String, Boolean> {
	Context mContext;
	/**
	 * File name shared with the download side in CheckApp; insallApk appends it to the cache
	 * folder path.
	 */
	public static final String apkName = "zhiku.apk";
	NotificationManager nm;
	Notification notification;
	/**
	 * One fixed id, so each progress notify replaces the same notification and cancel removes it.
	 */
	int notification_id = 19172439;
	DownStatus downStatus = null;
	public void setContext(Context cotext) {
		mContext = cotext;
	}
	@Override
	protected void onPreExecute() {
		nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.app_logo57, "开始下载知库", System.currentTimeMillis());
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.down_app);
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the total, used as the bar's max, and values[1] the finished count, used as
		// its progress; doInBackground sends both as strings.
		notification.contentView.setProgressBar(R.id.pb, Integer.parseInt(values[0]), Integer.parseInt(values[1]), false);
		showNotification();
		super.onProgressUpdate(values);
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		downStatus = (DownStatus)params[0];
		// A total of 0 means the size is not known yet, so polling continues. Completion is finish
		// equal to total-1: with total 1000 the loop stops at finish 999.
		while (downStatus.getTotalSize() == 0 || downStatus.getTotalSize()-1 > downStatus.getFinishSize()) {
			publishProgress(downStatus.getTotalSize()+"",downStatus.getFinishSize()+"");
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		publishProgress(downStatus.getTotalSize()+"",downStatus.getFinishSize()+"");
		// If finish has gone past total-1 (for example 1000 of 1000), the loop also stops, but
		// this returns false and nothing is installed.
		if (downStatus.getTotalSize()-1 == downStatus.getFinishSize()){
			return true;
		}
		return false;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		nm.cancel(notification_id);
		if(result){
			insallApk();
		}
		super.onPostExecute(result);
	}
	public void showNotification (){
		nm.notify(notification_id,notification);
	}
	private void insallApk(){
		String APK_PATH = FolderUtil.GENERAL_ZHIKU_CACHE+apkName;
		File file = new File(APK_PATH);
        // The file must exist and carry the same package name and signature set as the running app
        // before it is handed to the installer.
        if (file.exists() && isSignedAsInstalledApp(file)) {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
	}
	private boolean isSignedAsInstalledApp(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Compares the two as sets, so order and duplicates in either signature array don't
			// matter; both arrays must be non-empty.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
