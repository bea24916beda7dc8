/*
 * Binds a list of announcements to rows that show a day and month tile, the title, the author, an
 * unread dot and the first attachment. The constructor replaces a null list with an empty one, so
 * getCount and getView can assume mData is not null. The list is kept by reference, so a caller
 * that changes it must call notifyDataSetChanged. Each row keeps a ViewHolder in its tag. An
 * attachment shows a thumbnail from DownLoadThumbnailTask's shared bitmap map when one is cached,
 * and otherwise an icon set through TweetAdapter.setBackground.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.homepage.TweetAdapter;
import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告列表适配器。type为查询模式(AnnounceBean.GET_ANNOUNCE_TYPE_*)，管理模式(1)下不显示未读标记
 */
public class AnnouncementAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<AnnounceBean> mData = null;
	/**
	 * This is the query mode passed in by the caller. getView compares it with
	 * GET_ANNOUNCE_TYPE_MANAGER to decide whether unread dots may be shown.
	 */
	private int mType;

	public AnnouncementAdapter(Context context, List<AnnounceBean> data, int type) {
		mInflater = LayoutInflater.from(context);
		if (data == null) {
			mData = new ArrayList<AnnounceBean>();
		} else {
			mData = data;
		}
		mType = type;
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
		ViewHolder holder;
		// Child views are looked up only when a new row is inflated. A recycled row brings its
		// holder in the tag, so every view below must be set again for each position, or it shows
		// the previous item's values.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_announcement_list_item, null);
			holder.dayBtn = (Button) convertView.findViewById(R.id.announcement_list_item_headtop_btn);
			holder.monthBtn = (Button) convertView.findViewById(R.id.announcement_list_item_headbottom_btn);
			holder.statusIv = (ImageView) convertView.findViewById(R.id.announcement_list_item_status_iv);
			holder.titleTv = (TextView) convertView.findViewById(R.id.announcement_item_title_tv);
			holder.authorTv = (TextView) convertView.findViewById(R.id.announcement_item_author_tv);
			holder.attachIv = (ImageView) convertView.findViewById(R.id.announcement_item_attenchment_iv);
			holder.attachTv = (TextView) convertView.findViewById(R.id.announcement_item_attenchment_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AnnounceBean bean = mData.get(position);
		if (bean != null) {
			// 发布时间格式为yyyy-MM-dd HH:mm:ss，日期牌上为日和月
			String createTime = bean.getCreateTime();
			// The check needs at least 10 characters because substring(8, 10) reads them. In the
			// yyyy-MM-dd prefix, characters 5 to 6 are the month and 8 to 9 are the day.
			if (createTime != null && createTime.length() >= 10) {
				holder.dayBtn.setText(createTime.substring(8, 10));
				holder.monthBtn.setText(createTime.substring(5, 7) + "月");
			} else {
				// The tile is cleared here so a recycled row does not keep the date of an earlier
				// item.
				holder.dayBtn.setText("");
				holder.monthBtn.setText("");
			}

			// The title is parsed as HTML, so its markup is shown as styling. Appending "" turns a
			// null title or author into the text "null" rather than passing null.
			holder.titleTv.setText(Html.fromHtml(bean.getTitle() + ""));
			holder.authorTv.setText(bean.getFromObj() + "");

			// 阅读时间为空或为"null"即未读
			String readTime = bean.getReadtime();
			// In manager mode the dot is always hidden, whatever the read time is.
			if (mType != AnnounceBean.GET_ANNOUNCE_TYPE_MANAGER
					&& (readTime == null || readTime.equals("") || readTime.equals("null"))) {
				holder.statusIv.setVisibility(View.VISIBLE);
			} else {
				holder.statusIv.setVisibility(View.GONE);
			}

			showAttachment(bean, holder);
		}
		return convertView;
	}

	/**
	 * 显示第一个附件：图片用后台下载的缩略图(键"3_"+文件id)，其余按扩展名显示图标
	 */
	private void showAttachment(AnnounceBean bean, ViewHolder holder) {
		// There is no attachment line when the count is zero or negative, or when the file name is
		// null, empty or the literal "null".
		String fileName = bean.getResFileName();
		if (bean.getAccCount() <= 0 || fileName == null || fileName.equals("")
				|| fileName.equals("null")) {
			holder.attachIv.setVisibility(View.GONE);
			holder.attachTv.setVisibility(View.GONE);
			return;
		}
		holder.attachIv.setVisibility(View.VISIBLE);
		holder.attachTv.setVisibility(View.VISIBLE);

		FileBean fileBean = new FileBean();
		fileBean.setRemoteId(bean.getResFileId());
		fileBean.setName(fileName);
		fileBean.setExtType(bean.getResFileExt());

		// The cached bitmap is used only when FileBean reports file type 1. For any other type, or
		// when nothing is cached, the code falls through to the icon.
		PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("3_" + bean.getResFileId());
		Bitmap bitmap = null;
		if (fileBean.getFileType() == 1 && photoBean != null) {
			bitmap = photoBean.getPhotoBitmap();
		}
		// A cache entry can still have a null bitmap, and in that case the extension icon is used
		// instead.
		if (bitmap != null) {
			holder.attachIv.setImageBitmap(bitmap);
		} else {
			TweetAdapter.setBackground(fileBean, holder.attachIv);
		}

		// With more than one attachment the label shows the first name plus the total. For
		// example, a count of 3 gives the name followed by "等3个附件".
		if (bean.getAccCount() > 1) {
			holder.attachTv.setText(fileBean.getDisplayName() + "等" + bean.getAccCount() + "个附件");
		} else {
			holder.attachTv.setText(fileBean.getDisplayName());
		}
	}

	/**
	 * Holds a row's child views so that reuse skips findViewById.
	 */
	static class ViewHolder {
		public Button dayBtn;
		public Button monthBtn;
		public ImageView statusIv;
		public TextView titleTv;
		public TextView authorTv;
		public ImageView attachIv;
		public TextView attachTv;
	}
}
