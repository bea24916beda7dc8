/*
 * Turns each NoticeBean in the activity's shared list into one row showing the notice text as
 * HTML, an unread marker, the creation time and an avatar. Circle notices show the bitmap that
 * ZKDownLoadPhotoTask has cached for their circle, or a default icon until it arrives, and notices
 * without a circle id show the system notice icon.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.NoticeBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

public class NoticeInfoAdapter extends BaseAdapter {

	static class ViewHolder {
		public ImageView headerImg;
		public ImageView statusImg;
		public TextView itemTitleTv;
		public TextView itemAuthorTv;
		public TextView itemCreateTimeTv;
		public RelativeLayout itemRl;
	}

	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<NoticeBean> mData;

	/**
	 * Keeps the caller's list itself, so changes the activity makes appear after
	 * notifyDataSetChanged; a null list is replaced by an empty one.
	 */
	public NoticeInfoAdapter(Context context, List<NoticeBean> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		if (data != null) {
			mData = data;
		} else {
			mData = new ArrayList<NoticeBean>();
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row gets its
		// own fresh holder.
		final ViewHolder holder = new ViewHolder();
		View v = mInflater.inflate(R.layout.act_noticeinfo_list_item, null);

		holder.headerImg = (ImageView) v.findViewById(R.id.main_noticeinfo_item_header_iv);
		holder.statusImg = (ImageView) v.findViewById(R.id.main_noticeinfo_item_status_iv);		
		holder.itemTitleTv = (TextView) v.findViewById(R.id.main_noticeinfo_item_title_tv);
		holder.itemAuthorTv = (TextView) v.findViewById(R.id.main_noticeinfo_item_author_tv);
		holder.itemCreateTimeTv = (TextView) v.findViewById(R.id.main_noticeinfo_item_time_tv);
		holder.itemRl = (RelativeLayout) v.findViewById(R.id.main_noticeinfo_list_item_rl);
		v.setTag(holder);

		// set data
		NoticeBean notice = mData.get(position);
		if (notice != null) {
			// Html.fromHtml parses the content, so markup in a notice renders as formatting in the
			// title.
			holder.itemTitleTv.setText(Html.fromHtml(""+notice.getNoticeContent()));

			// The status marker shows only for unread notices.
			if (notice.IsRead()) {
				holder.statusImg.setVisibility(View.GONE);
			} else {
				holder.statusImg.setVisibility(View.VISIBLE);
			}

			// The time line is shown only when the creation time is non-empty; otherwise it is
			// hidden.
			if (notice.getCreateTime() != null && !notice.getCreateTime().equals("")) {
				holder.itemCreateTimeTv.setVisibility(View.VISIBLE);
				holder.itemCreateTimeTv.setText(notice.getCreateTime());
			}else {
				holder.itemCreateTimeTv.setVisibility(View.GONE);
			}
			// The author line is hidden for every notice.
			holder.itemAuthorTv.setVisibility(View.GONE);

			if (notice.getCircleId() != null && !notice.getCircleId().equals("")) {
				// The cache key is the photo type 2 used by the activity's loadPhoto plus the
				// circle id; a missing entry or a null bitmap falls back to the default icon for
				// either circle type.
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("2_" + notice.getCircleId());
				if (photoBean != null) {
					Bitmap bitmap = photoBean.getPhotoBitmap();
					if (bitmap != null) {
						holder.headerImg.setImageBitmap(bitmap);
						// Once a downloaded bitmap is shown, the background is set to a
						// transparent drawable.
						holder.headerImg.setBackgroundResource(R.drawable.alpha_bg);
					} else {
						if (notice.getCircleType().equals("0")) {
							holder.headerImg.setImageResource(R.drawable.default_space_icon);
						} else {
							holder.headerImg.setImageResource(R.drawable.default_space_icon);
						}
					}
				} else {
					if (notice.getCircleType().equals("0")) {
						holder.headerImg.setImageResource(R.drawable.default_space_icon);
					} else {
						holder.headerImg.setImageResource(R.drawable.default_space_icon);
					}
				}

			} else {
				// Notices without a circle id get the system notice icon, and no cache lookup is
				// made.
				holder.headerImg.setImageResource(R.drawable.notice_icon_system);
			}
		}

		return v;
	}

}
