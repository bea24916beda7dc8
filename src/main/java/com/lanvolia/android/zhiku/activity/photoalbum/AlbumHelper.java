/*
 * Process-wide singleton that queries MediaStore for external images, groups them into ImageBucket
 * objects by bucket id, and keeps that grouping until a refresh is requested. It also decodes
 * thumbnails off the UI thread into a 4 MB LRU cache keyed by file path. init must be called with
 * a Context before the first getImagesBucketList, because the query uses the resolver that init
 * stores.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 * @功能描述:读取系统相册，按目录分组
 */
public class AlbumHelper {
	private static final int THUMB_SIZE = 200;

	private static AlbumHelper mInstance = null;
	private ContentResolver mResolver = null;
	/**
	 * LinkedHashMap keeps buckets in the order they are first seen, and the rows arrive newest
	 * first, so albums are ordered by their most recent image.
	 */
	private LinkedHashMap<String, ImageBucket> mBucketMap = new LinkedHashMap<String, ImageBucket>();
	private boolean isBuilt = false;
	private CommonUtils mCommonUtils = new CommonUtils();

	/**
	 * The budget is counted in bytes because sizeOf returns each bitmap's byte count; for example,
	 * a 200x200 ARGB_8888 bitmap would use 160000 bytes.
	 */
	private LruCache<String, Bitmap> mThumbCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (mInstance == null) {
			mInstance = new AlbumHelper();
		}
		return mInstance;
	}

	public void init(Context context) {
		// Only the first Context's resolver is kept, and later calls change nothing.
		if (mResolver == null) {
			mResolver = context.getContentResolver();
		}
	}

	/**
	 * 获取相册列表
	 * 
	 * @param refresh true——重新读取系统相册
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !isBuilt) {
			buildImagesBucketList();
		}
		// A new list is returned, so callers can reorder it without changing the map, but the
		// ImageBucket objects in it are shared.
		return new ArrayList<ImageBucket>(mBucketMap.values());
	}

	private void buildImagesBucketList() {
		mBucketMap.clear();
		// The getString and getInt calls below use positions in this array: 0 is the id, 1 the
		// bucket id, 2 the bucket name, 3 the file path and 4 the size. Reordering the array would
		// break them.
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE };
		// 最新的图片排在前面
		Cursor cur = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// A null cursor leaves the map empty and isBuilt unchanged, so the next call queries
		// again.
		if (cur == null) {
			return;
		}
		while (cur.moveToNext()) {
			// 没有文件路径的图片无法上传，不列出
			if (cur.getString(3) == null) {
				continue;
			}
			String bucketId = cur.getString(1);
			ImageBucket bucket = mBucketMap.get(bucketId);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = cur.getString(2);
				bucket.imageList = new ArrayList<ImageItem>();
				mBucketMap.put(bucketId, bucket);
			}
			ImageItem item = new ImageItem();
			item.imageId = cur.getString(0);
			item.imagePath = cur.getString(3);
			item.imageSize = cur.getInt(4);
			bucket.imageList.add(item);
			// count is increased once per added item, so it always equals the size of imageList.
			bucket.count++;
		}
		cur.close();
		isBuilt = true;
	}

	/**
	 * 在后台解码缩略图并显示，视图被复用时以tag判断是否仍是同一张图片
	 */
	public void displayThumbnail(final ImageView iv, final ImageItem item) {
		final String path = item.imagePath;
		// The tag is set before any early return, so a task still running for an earlier path will
		// see a different tag.
		iv.setTag(path);
		Bitmap bitmap = mThumbCache.get(path);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		// The view is cleared so that a recycled view does not show its previous image while this
		// one decodes.
		iv.setImageDrawable(null);
		// The task runs on THREAD_POOL_EXECUTOR, so several thumbnails decode in parallel instead
		// of one at a time on the default serial executor.
		new AsyncTask<String, String, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				// Passes the path, 200 as the target width and height, and the recorded file size
				// to CommonUtils.initBitmap.
				return mCommonUtils.initBitmap(path, THUMB_SIZE, THUMB_SIZE, item.imageSize);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null) {
					return;
				}
				// The bitmap is cached even if the view has moved on, so a later request for this
				// path skips decoding.
				mThumbCache.put(path, result);
				// The bitmap is set only if the view's tag still names this path.
				if (path.equals(iv.getTag())) {
					iv.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
