/*
 * Lists album buckets, one row each, showing the bucket name with its image count and a cover
 * thumbnail loaded through AlbumHelper. Row views are inflated only for new rows and cached in a
 * ViewHolder tag for reuse.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

import java.util.List;

/**
 * 
 * @功能描述:相册列表适配器
 */
public class PhotoAlbumAdapter extends BaseAdapter {
	private List<ImageBucket> mBuckets;
	private LayoutInflater mInflater = null;
	private AlbumHelper mHelper = AlbumHelper.getHelper();

	public PhotoAlbumAdapter(Activity act, List<ImageBucket> list) {
		mInflater = LayoutInflater.from(act);
		mBuckets = list;
	}

	@Override
	public int getCount() {
		return mBuckets.size();
	}

	@Override
	public Object getItem(int position) {
		return mBuckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_image_album, null);
			holder = new ViewHolder();
			holder.imageIv = (ImageView) convertView.findViewById(R.id.image);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: a bucket named Camera with count 12 shows "Camera(12)". The count field is
		// shown as stored, not recounted from imageList.
		ImageBucket bucket = mBuckets.get(position);
		// 相册名后显示图片数，封面取第一张
		holder.nameTv.setText(bucket.bucketName + "(" + bucket.count + ")");
		// The cover is read at index 0 with no check, so every bucket must hold at least one
		// image.
		mHelper.displayThumbnail(holder.imageIv, bucket.imageList.get(0));

		return convertView;
	}

	static class ViewHolder {
		public ImageView imageIv;
		public TextView nameTv;
	}
}
