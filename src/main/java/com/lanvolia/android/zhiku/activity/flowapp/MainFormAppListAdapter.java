/*
 * Binds a list of FormAppBean entries to rows that show each entry's name and an icon. getView
 * inflates a new row on every call and fills in the name. It then looks up a cached PhotoBean in
 * ZKDownloadAppIconOrPicTask.mAppPhotoHm, keyed by DEFAULT_ATT_FLAG, an underscore and the photo
 * id. It falls back to formapp_default_icon when there is no entry or no bitmap.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.FormAppBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MainFormAppListAdapter extends BaseAdapter {
	private List<FormAppBean> mFormApps;
	private LayoutInflater mInflater = null;
	private Context mContext;

	public MainFormAppListAdapter(Context context, List<FormAppBean> forms) {

		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount and getView never dereference null.
		if (forms == null) {
			mFormApps = new ArrayList<FormAppBean>();
		} else {
			mFormApps = forms;
		}
		mContext = context;
	}

	@Override
	public int getCount() {

		return mFormApps.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position, not the bean, so callers must index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a row is inflated every time, so the holder stored as the tag
		// is never read back here.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.act_mainformapp_list_item,
				null);
		holder.headerIv = (ImageView) convertView
				.findViewById(R.id.form_item_header_iv);
		holder.nameTv = (TextView) convertView
				.findViewById(R.id.form_item_name_tv);
		convertView.setTag(holder);
		FormAppBean formappBean = mFormApps.get(position);
		if (formappBean != null) {
			// Appending "" turns a null name into the text "null" instead of failing.
			holder.nameTv.setText(formappBean.getName() + "");

			// 从哈希表中获取
			PhotoBean attChatPb = ZKDownloadAppIconOrPicTask.mAppPhotoHm
					.get(DEFAULT_ATT_FLAG + "_" + formappBean.getPhotoId());
			CommonUtils.log("i", "====>ZKDownloadAppIconOrPicTask", DEFAULT_ATT_FLAG + "_" + formappBean.getPhotoId());
			// With photo id 12 the lookup key is "4_12". A missing entry and a null bitmap both
			// show the default icon.
			if (attChatPb != null) {
				Bitmap bm = attChatPb.getPhotoBitmap();
				if (bm != null) {
					holder.headerIv.setImageBitmap(bm);
				} else {
					holder.headerIv
							.setImageResource(R.drawable.formapp_default_icon);
				}
			} else {
				holder.headerIv
						.setImageResource(R.drawable.formapp_default_icon);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerIv;
		public TextView nameTv;
	}

	/**
	 * Prefix used to build the mAppPhotoHm lookup key in getView.
	 */
	private static final String DEFAULT_ATT_FLAG = "4";
}
