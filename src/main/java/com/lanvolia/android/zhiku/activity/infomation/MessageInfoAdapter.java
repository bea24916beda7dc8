package com.lanvolia.android.zhiku.activity.infomation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageInfoAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater = null;

	private List<MessageBean> mData;
	
	MessageInfoActivity mAct;
	private HashMap<String, MessageBean> mFailHm = null;
	
	private UserBean mUserBean;

	/**
	 * A null list is replaced by an empty one, so getCount never sees null.
	 */
	public MessageInfoAdapter(Context context, Activity act, List<MessageBean> data) {
		mContext = context;
		mAct = (MessageInfoActivity)act;
		mInflater = LayoutInflater.from(context);
		if (data != null) {
			mData = data;
		}
		else {
			mData = new ArrayList<MessageBean>();
		}
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
	}
	
	public void setFailMsgsHm(HashMap<String, MessageBean> failHm) {
		this.mFailHm = failHm;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_main_messageinfo_list_item, null);
			holder.headerImg = (ImageView) convertView.findViewById(R.id.main_messageinfo_item_header_iv);
			holder.optionDelImg = (Button) convertView.findViewById(R.id.main_messageinfo_item_status_iv);
			holder.itemTitleTv = (EmoticonTextView) convertView.findViewById(R.id.main_messageinfo_item_title_tv);
			holder.itemTimeTv = (EmoticonTextView) convertView.findViewById(R.id.main_messageinfo_item_time_tv);
			holder.itemAuthorTv = (TextView) convertView.findViewById(R.id.main_messageinfo_item_author_tv);
			holder.itemRl = (RelativeLayout) convertView.findViewById(R.id.main_messageinfo_list_item_rl);
			holder.itemUnreadNumIv = (ImageView) convertView.findViewById(R.id.main_messageinfo_item_unreadnum_iv);
			holder.itemUnreadNumTv = (TextView) convertView.findViewById(R.id.main_messageinfo_item_unreadnum_tv);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MessageBean message = mData.get(position);
		String fromName = "";
		String msgTime = message.getMsgTime();
		
		if (message != null) {
			
			if (mUserBean.getRemoteId() == message.getSenderId()) {
				fromName = message.getFromName();
				// Content is HTML-encoded before "\r\n" becomes "<br/>". Encoding afterwards would
				// escape the inserted line breaks too.
				holder.itemTitleTv.setText(Html.fromHtml("发给" + htmlEncodeOrEmpty(fromName) + ":" + (TextUtils.htmlEncode(message.getMsgContent()).replaceAll("\\r\\n", "<br/>"))));
			}
			else {
				holder.itemTitleTv.setText(Html.fromHtml(htmlEncodeOrEmpty(message.getFromName()) + ":" + (TextUtils.htmlEncode(message.getMsgContent()).replaceAll("\\r\\n", "<br/>"))));
			}
			// Every branch sets visibility and colour, because convertView is recycled and would
			// otherwise keep the previous row's state.
			if (message.getMsgTime() != null && !message.getMsgTime().equals("")) {
				holder.itemTimeTv.setVisibility(View.VISIBLE);
				// setFailMsgsHm must be called before any row with a non-empty time is drawn,
				// since mFailHm is read without a null check. Entries are keyed "fail_" plus the
				// sender id.
				if (mFailHm.containsKey("fail_" + message.getFromId())) {
					String status = "";
					MessageBean failMsg = mFailHm.get("fail_" + message.getFromId());
					msgTime = failMsg.getMsgTime();
					status = "/发送中发送中";
					// Sending status 2 shows red; any other status in the map shows green.
					if (failMsg.getSendingStatus() == 2) {
						status = "/失败发送失败";
						holder.itemTimeTv.setTextColor(Color.parseColor("#FF0000"));
					}
					else {
						holder.itemTimeTv.setTextColor(Color.parseColor("#239F01"));
					}
					holder.itemTimeTv.setText(status);
				}
				else {
					holder.itemTimeTv.setTextColor(Color.parseColor("#898989"));
					holder.itemTimeTv.setText(msgTime);
				}
			}
			else {
				holder.itemTimeTv.setVisibility(View.GONE);
			}
			holder.itemAuthorTv.setVisibility(View.GONE);
			
			if (message.getNewMsgNum() != 0) {
				holder.itemUnreadNumIv.setVisibility(View.VISIBLE);
				holder.itemUnreadNumTv.setVisibility(View.VISIBLE);
				// Counts above 99 collapse to "N": 150 shows "N", 42 shows "42".
				if (message.getNewMsgNum() > 99) {
					holder.itemUnreadNumTv.setText("N");
				}
				else {
					holder.itemUnreadNumTv.setText(message.getNewMsgNum() + "");
				}
			}
			else {
				holder.itemUnreadNumIv.setVisibility(View.GONE);
				holder.itemUnreadNumTv.setVisibility(View.GONE);
			}
			
			// fromId 0 always gets the default header. Other ids fall back to it whenever the
			// cache under "1_" plus id has no bitmap.
			if (message.getFromId() == 0) {
				holder.headerImg.setImageResource(R.drawable.default_header);
			}
			else {
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + message.getFromId());
				if(photoBean != null) {
					Bitmap bitmap = photoBean.getPhotoBitmap();
					if (bitmap == null) {
						holder.headerImg.setImageResource(R.drawable.default_header);
					}
					else {
						holder.headerImg.setImageBitmap(bitmap);
					}
				}
				else {
					holder.headerImg.setImageResource(R.drawable.default_header);
				}
			}
			
			// option del
			holder.optionDelImg.setTag(message);
			holder.optionDelImg.setVisibility(View.VISIBLE);
			// The tag and listener are reset on every bind, so a recycled button deletes this
			// row's message at this position.
			holder.optionDelImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAct.delMsgOption((MessageBean)v.getTag(), position);
				}
			});
		}
		return convertView;
	}

	/**
	 * A null name becomes the text "null", not an empty string.
	 */
	private static String htmlEncodeOrEmpty(String text) {
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	static class ViewHolder {
		public ImageView headerImg;
		public Button optionDelImg;
		
		public EmoticonTextView itemTitleTv;
		public EmoticonTextView itemTimeTv;
		public TextView itemAuthorTv;
		
		public RelativeLayout itemRl;
		
		public ImageView itemUnreadNumIv;
		public TextView itemUnreadNumTv;
		
	}
}
