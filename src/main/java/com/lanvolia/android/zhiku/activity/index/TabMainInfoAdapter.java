/*
 * Adapter for the home message list. Each row is built from an IndexItemBean and shows the title,
 * the HTML-escaped content, an unread badge, a formatted time and an icon chosen by item type. For
 * private letters and discussion groups it also checks static maps on TabMainInfoActivity for an
 * unsent message, and if one exists it replaces the time with a send status. Clicks on the
 * right-hand delete area are passed to the listener with the row's position.
 */
package com.lanvolia.android.zhiku.activity.index;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.ShowTime;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.List;

/**
 * 信息首页列表适配器。每行左边是内容，右边是滑动后露出的删除按钮，宽度由SwipeListView给出
 * 类型：1 分享(微博) 2 公告 3 系统通知 4 私信 5 讨论组
 */
public class TabMainInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<IndexItemBean> mData;
	/**
	 * Width in pixels applied to every row's right-hand area in getView.
	 */
	private int mRightWidth = 0;
	private ShowTime mShowTime = new ShowTime();

	/**
	 * This listener is optional, and clicks on the right-hand area do nothing while it is null.
	 */
	private onRightItemClickListener mListener = null;

	public TabMainInfoAdapter(Context context, List<IndexItemBean> data, int rightWidth) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		mRightWidth = rightWidth;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once per newly inflated row and are read from the tag when the list
		// recycles that row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.tab_maininfo_list_item, parent, false);
			holder.itemLeft = convertView.findViewById(R.id.item_left);
			holder.itemRight = convertView.findViewById(R.id.item_right);
			holder.iconIv = (ImageView) convertView.findViewById(R.id.item_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.item_name_tv);
			holder.numTv = (TextView) convertView.findViewById(R.id.item_num_tv);
			holder.infoTv = (EmoticonTextView) convertView.findViewById(R.id.info_tv);
			holder.timeTv = (EmoticonTextView) convertView.findViewById(R.id.time_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 左边占满一行，右边的删除按钮在屏幕外，滑动后才露出
		holder.itemLeft.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		holder.itemRight.setLayoutParams(new LinearLayout.LayoutParams(
				mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		// The listener is recreated on each bind because a recycled row must report the position
		// it shows now, not the one it was inflated for.
		holder.itemRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		IndexItemBean item = mData.get(position);
		if (item != null) {
			holder.nameTv.setText(item.getTitle() + "");
			String content = item.getContent() == null ? "" : item.getContent();
			// Content is HTML-escaped first, and then each CRLF pair becomes <br/>, so fromHtml
			// shows line breaks but no markup from the text. For example, "a<b\r\nc" becomes
			// "a&lt;b<br/>c".
			holder.infoTv.setText(Html.fromHtml(TextUtils.htmlEncode(content).replaceAll("\\r\\n", "<br/>")));

			if (item.getNewCount() > 0) {
				holder.numTv.setVisibility(View.VISIBLE);
				// 超过99条显示N
				if (item.getNewCount() > 99) {
					holder.numTv.setText("N");
				} else {
					holder.numTv.setText(item.getNewCount() + "");
				}
			} else {
				holder.numTv.setVisibility(View.GONE);
			}

			// The grey is reset on every bind because showSendStatus may have recoloured this
			// recycled row's time view.
			holder.timeTv.setTextColor(Color.parseColor("#898989"));
			// A null or empty create time leaves the time blank.
			if (item.getCreateTime() != null && !item.getCreateTime().equals("")) {
				holder.timeTv.setText(mShowTime.showTime(item.getCreateTime()));
			} else {
				holder.timeTv.setText("");
			}

			switch (item.getItemType()) {
			case ConstData.TYPE_INDEX_WEIBO:
				holder.iconIv.setImageResource(R.drawable.main_tweet_msg);
				break;
			case ConstData.TYPE_INDEX_ANNOUNCE:
				holder.iconIv.setImageResource(R.drawable.main_tweet_notice);
				break;
			case ConstData.TYPE_INDEX_NOTICE:
				holder.iconIv.setImageResource(R.drawable.main_system_info);
				break;
			case ConstData.TYPE_INDEX_LETTER:
				// The avatar comes from the shared photo cache in ZKDownLoadPhotoTask under the
				// key "1_" plus the sender id. A missing entry or a missing bitmap falls back to
				// the default header.
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + item.getFromUserId());
				Bitmap bitmap = photoBean == null ? null : photoBean.getPhotoBitmap();
				if (bitmap != null) {
					holder.iconIv.setImageBitmap(bitmap);
				} else {
					holder.iconIv.setImageResource(R.drawable.default_header);
				}
				// An unsent letter is looked up in TabMainInfoActivity.failHm by "fail_" plus the
				// sender id. When one is found, its status overwrites the time text set above, so
				// the time must be set first.
				MessageBean failMsg = TabMainInfoActivity.failHm.get("fail_" + item.getFromUserId());
				if (failMsg != null) {
					showSendStatus(failMsg.getSendingStatus(), holder.timeTv);
				}
				break;
			case ConstData.TYPE_INDEX_TALK:
				holder.iconIv.setImageResource(R.drawable.default_talk_icon);
				if (item.getTalkBean() != null) {
					// Discussion groups use a different map, mFailHm, keyed by "fail_" plus the
					// talk's remote id. No lookup happens when the item has no talk bean.
					TalkBean failTalk = TabMainInfoActivity.mFailHm.get("fail_" + item.getTalkBean().getRemoteId());
					if (failTalk != null) {
						showSendStatus(failTalk.getSendingStatus(), holder.timeTv);
					}
				}
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * 本地有未发出的消息时，时间处显示发送状态：2为发送失败，其余为发送中
	 */
	private void showSendStatus(int status, TextView timeTv) {
		// Both branches set the text and the colour together, so the grey set in getView never
		// stays next to a status text.
		if (status == 2) {
			timeTv.setText("/失败发送失败");
			timeTv.setTextColor(Color.parseColor("#FF0000"));
		} else {
			timeTv.setText("/发送中发送中");
			timeTv.setTextColor(Color.parseColor("#239F01"));
		}
	}

	/**
	 * Holds the child views of one inflated row and is stored as that row's tag.
	 */
	static class ViewHolder {
		public View itemLeft;
		public View itemRight;
		public ImageView iconIv;
		public TextView nameTv;
		public TextView numTv;
		public EmoticonTextView infoTv;
		public EmoticonTextView timeTv;
	}
}
