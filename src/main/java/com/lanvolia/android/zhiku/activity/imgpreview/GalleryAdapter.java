/*
 * Supplies the image views for a Gallery of PhotoBean items. getView builds a fresh MyImageView on
 * each call, stores it in a map keyed by photo path, records the position as the current choice
 * and starts LoadBitmap. That task collects the paths of the chosen position and its direct
 * neighbours, and initImageView then sets the bitmap on each stored view for those paths. getCount
 * reports zero until setData supplies a list, and getItem and getView index that list directly.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.utils.PictureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private List<PhotoBean> mItems;
	/**
	 * Set by setData and overwritten by every getView with the position just built; LoadBitmap
	 * reads it when its background step runs, so the refresh window follows the last view built
	 * before that.
	 */
	private int choosePos = 0;
	PictureUtil pu = new PictureUtil();

	private Context context;

	public GalleryAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<PhotoBean> data, int choosePos) {
		mItems = data;
		this.choosePos = choosePos;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps a photo path to the last view built for it; items sharing a path share one entry, so
	 * only the later view is refreshed by initImageView.
	 */
	private HashMap<String, MyImageView> vHm = new HashMap<String, MyImageView>();
	
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoBean item = mItems.get(position);
		MyImageView v = vHm.get(item.getPath());
		v = new MyImageView(context);
		v.setLayoutParams(new Gallery.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		vHm.put(item.getPath(), v);
		choosePos = position;
		new LoadBitmap().execute();
		v.setImageBitmap(item.getPhotoBitmap());
		return v;
	}

	/**
	 * Picks the paths to refresh: the chosen position plus the next and previous positions where
	 * they exist. With 5 items, position 0 gives paths 0 and 1, position 2 gives 2, 3 and 1, and
	 * position 4 gives 4 and 3.
	 */
	private class LoadBitmap extends AsyncTask<String, String, List<String>> {

		@Override
		protected List<String> doInBackground(String... arg0) {
			int choosePos = GalleryAdapter.this.choosePos;
			int len = mItems.size();
			List<String> list = new ArrayList<String>();
			if (mItems.size() > 0) {
				PhotoBean o = mItems.get(choosePos);
				list.add(o.getPath());
				if (choosePos == 0 && len > 1) {
					PhotoBean o2 = mItems.get(choosePos + 1);
					list.add(o2.getPath());
				} else if (choosePos > 0 && len > choosePos + 1) {
					PhotoBean o2 = mItems.get(choosePos + 1);
					list.add(o2.getPath());
					if (choosePos - 1 >= 0) {
						PhotoBean o3 = mItems.get(choosePos - 1);
						list.add(o3.getPath());
					}
				} else if (choosePos > 0 && len == choosePos + 1) {
					PhotoBean o3 = mItems.get(choosePos - 1);
					list.add(o3.getPath());
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if(mItems.size() > 0){
				initImageView(result);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Walks the whole item list so each matching view gets the bitmap of its own PhotoBean; paths
	 * with no stored view are skipped.
	 */
	private void initImageView(List<String> list) {
		for(PhotoBean pb : mItems){
			String key = pb.getPath();
			if(list.contains(key)){
				MyImageView v = vHm.get(key);
				if(v != null){
					Bitmap bitmap = pb.getPhotoBitmap();
					v.setImageBitmap(bitmap);
				}
				
			}
		}
	}

}
