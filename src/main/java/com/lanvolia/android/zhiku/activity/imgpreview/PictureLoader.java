/*
 * This loader turns a list of photo beans into their path strings on a background thread. It keeps
 * the result in mPaths, so a restart delivers the stored paths again without reloading until
 * onReset clears them.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lanvolia.android.zhiku.model.PhotoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 在后台取出要浏览的图片路径
 */
public class PictureLoader extends AsyncTaskLoader<List<String>> {

	private List<PhotoBean> mPhotos;
	private List<String> mPaths;

	public PictureLoader(Context context, List<PhotoBean> photos) {
		super(context);
		mPhotos = photos;
	}

	@Override
	public List<String> loadInBackground() {
		List<String> paths = new ArrayList<String>();
		for (PhotoBean photo : mPhotos) {
			paths.add(photo.getPath());
		}
		return paths;
	}

	@Override
	public void deliverResult(List<String> data) {
		// The result is stored even while the loader is stopped, so the next onStartLoading can
		// deliver it without another load.
		mPaths = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mPaths != null) {
			deliverResult(mPaths);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mPaths = null;
	}
}
