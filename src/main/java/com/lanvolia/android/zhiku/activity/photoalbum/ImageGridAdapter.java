/*
 * Grid adapter for picking images from a list of ImageItem. Each cell shows a thumbnail through
 * AlbumHelper and a check box drawn from the item's isSelected flag. Tapping the box toggles that
 * flag and keeps the public map, keyed by image path, in step with it. The grid is then redrawn
 * and the optional TextCallback gets the new count and map. Once nine are chosen, a further pick
 * changes nothing and sends an empty message 0 to the caller's handler instead.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @功能描述:图片选择适配器
 */
public class ImageGridAdapter extends BaseAdapter {
	/**
	 * Upper bound on map size, so a tenth pick is refused.
	 */
	private static final int MAX_COUNT = 9;

	private List<ImageItem> mDataList;
	private LayoutInflater mInflater = null;
	/**
	 * Receives what = 0 when a pick is refused at the limit; what happens next is up to the
	 * caller.
	 */
	private Handler mHandler;
	private TextCallback mTextCallback = null;
	private AlbumHelper mHelper = AlbumHelper.getHelper();
	/**
	 * 已选图片，以图片路径为键
	 */
	public Map<String, ImageItem> map = new HashMap<String, ImageItem>();

	/**
	 * Called after each accepted toggle, never after a refused one.
	 */
	public interface TextCallback {
		public void onListen(int count, Map<String, ImageItem> selectedMap);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler handler) {
		mInflater = LayoutInflater.from(act);
		mDataList = list;
		mHandler = handler;
	}

	public void setTextCallback(TextCallback callback) {
		mTextCallback = callback;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled cell keeps its inflated views in the ViewHolder tag, so only a new cell is
		// inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_image_grid, null);
			holder = new ViewHolder();
			holder.imageIv = (ImageView) convertView.findViewById(R.id.image);
			holder.selectedIv = (ImageView) convertView.findViewById(R.id.isselected);
			holder.maskTv = (TextView) convertView.findViewById(R.id.item_image_grid_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ImageItem item = mDataList.get(position);
		mHelper.displayThumbnail(holder.imageIv, item);
		if (item.isSelected) {
			holder.selectedIv.setImageResource(R.drawable.photoalbum_choose);
			holder.maskTv.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIv.setImageResource(R.drawable.photoalbum_unchoose);
			holder.maskTv.setVisibility(View.GONE);
		}

		// 点选勾选框选中或取消，点图片本身由界面打开预览
		holder.selectedIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (item.isSelected) {
					item.isSelected = false;
					// Entries are keyed by path, so two items with the same path share one map
					// entry.
					map.remove(item.imagePath);
				} else if (map.size() >= MAX_COUNT) {
					mHandler.sendEmptyMessage(0);
					return;
				} else {
					item.isSelected = true;
					map.put(item.imagePath, item);
				}
				// Redraws every cell so each tick and mask follows its item's flag.
				notifyDataSetChanged();
				if (mTextCallback != null) {
					mTextCallback.onListen(map.size(), map);
				}
			}
		});

		return convertView;
	}

	static class ViewHolder {
		public ImageView imageIv;
		public ImageView selectedIv;
		public TextView maskTv;
	}
}
