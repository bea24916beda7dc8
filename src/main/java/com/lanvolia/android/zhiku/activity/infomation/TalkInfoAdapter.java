/*
 * Adapter for a discussion-group list. For each DiscussionBean it shows the fixed group icon and
 * the HTML-escaped subject. It also shows either the group's time or a send status taken from
 * TabMainInfoActivity.mFailHm, plus an unread badge. The author view is hidden on every row.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组列表适配器
 */
public class TalkInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	private List<DiscussionBean> mData;

	public TalkInfoAdapter(Context context, List<DiscussionBean> data) {
		mInflater = LayoutInflater.from(context);
		// A null list is replaced by an empty one, so getCount and getView need no null check. A
		// non-null list is kept by reference, so the caller's changes appear after
		// notifyDataSetChanged.
		if (data != null) {
			mData = data;
		}
		else {
			mData = new ArrayList<DiscussionBean>();
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DiscussionBean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// A row is inflated without a parent, and its child views are looked up only once for
			// each new row.
			convertView = mInflater.inflate(R.layout.act_main_talkinfo_list_item, null);
			holder.headerImg = (ImageView) convertView.findViewById(R.id.main_talkinfo_item_header_iv);
			holder.itemTitleTv = (EmoticonTextView) convertView.findViewById(R.id.main_talkinfo_item_title_tv);
			holder.itemTimeTv = (EmoticonTextView) convertView.findViewById(R.id.main_talkinfo_item_time_tv);
			holder.itemAuthorTv = (TextView) convertView.findViewById(R.id.main_talkinfo_item_author_tv);
			holder.itemUnreadNumIv = (ImageView) convertView.findViewById(R.id.main_talkinfo_item_unreadnum_iv);
			holder.itemUnreadNumTv = (TextView) convertView.findViewById(R.id.main_talkinfo_item_unreadnum_tv);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		DiscussionBean discussion = mData.get(position);
		if (discussion != null) {
			holder.headerImg.setImageResource(R.drawable.default_talk_icon);
			// The subject is turned into a string, HTML-escaped, and each CRLF pair becomes <br/>,
			// so line breaks are the only markup rendered.
			holder.itemTitleTv.setText(Html.fromHtml(TextUtils.htmlEncode(discussion.getSubject() + "").replaceAll("\\r\\n", "<br/>")));
			holder.itemAuthorTv.setVisibility(View.GONE);

			// 本地有未发出的消息时显示发送状态，2为发送失败，其余为发送中
			TalkBean failTalk = TabMainInfoActivity.mFailHm.get("fail_" + discussion.getRemoteId());
			if (failTalk != null) {
				if (failTalk.getSendingStatus() == 2) {
					holder.itemTimeTv.setText("/失败发送失败");
					holder.itemTimeTv.setTextColor(Color.parseColor("#FF0000"));
				}
				else {
					holder.itemTimeTv.setText("/发送中发送中");
					holder.itemTimeTv.setTextColor(Color.parseColor("#239F01"));
				}
			}
			else {
				// The grey must be set again here because a recycled row may still have the
				// failure or sending colour.
				holder.itemTimeTv.setTextColor(Color.parseColor("#898989"));
				holder.itemTimeTv.setText(discussion.getTime() == null ? "" : discussion.getTime());
			}

			// The badge icon and its count are shown or hidden together. For example, 100 shows
			// "N", 42 shows "42", and 0 hides both.
			if (discussion.getUnReadCount() > 0) {
				holder.itemUnreadNumIv.setVisibility(View.VISIBLE);
				holder.itemUnreadNumTv.setVisibility(View.VISIBLE);
				// 超过99条显示N
				if (discussion.getUnReadCount() > 99) {
					holder.itemUnreadNumTv.setText("N");
				}
				else {
					holder.itemUnreadNumTv.setText(discussion.getUnReadCount() + "");
				}
			}
			else {
				holder.itemUnreadNumIv.setVisibility(View.GONE);
				holder.itemUnreadNumTv.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Holds one row's child views and is stored as the row's tag.
	 */
	static class ViewHolder {
		public ImageView headerImg;

		public EmoticonTextView itemTitleTv;
		public EmoticonTextView itemTimeTv;
		public TextView itemAuthorTv;

		public ImageView itemUnreadNumIv;
		public TextView itemUnreadNumTv;
	}
}
