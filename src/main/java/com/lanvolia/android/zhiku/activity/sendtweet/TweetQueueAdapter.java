/*
 * Builds one list row per TweetBean in a list shared with TweetQueueActivity, which refills it and
 * calls notifyDataSetChanged. Rows are recycled through a ViewHolder; each bind sets the content
 * text, background, secondary line and state icon, then tags the icon view with the bean so the
 * activity's long-press handler can find it.
 */
package com.lanvolia.android.zhiku.activity.sendtweet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.List;

public class TweetQueueAdapter extends BaseAdapter{

	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private List<TweetBean> mTweets = null;// 说说的数据集合
	
	public TweetQueueAdapter(Context context, List<TweetBean> tweets) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mTweets = tweets;
	}

	@Override
	public int getCount() {
		return mTweets.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the TweetBean; the activity reads the bean from the icon tag
		// instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A position past the end of the list yields a null view.
		if (getCount() > position) {
			ViewHolder holder;
			TweetBean tweetBean = mTweets.get(position);
			// Inflates and looks up child views once; recycled rows reuse the holder stored in
			// their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.act_tweet_queue_item, null);
				holder.fIconIv = (TextView) convertView.findViewById(R.id.act_tweet_queue_item_ficon_tv);
				holder.fContentTv = (EmoticonTextView) convertView.findViewById(R.id.act_tweet_queue_item_content_tv);
				holder.fCountTv = (TextView) convertView.findViewById(R.id.act_tweet_queue_item_filecount_tv);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fContentTv.setText(tweetBean.getContent());
			// Example: 2 attachments, status 0, not running gives a grey row, "附件:2个" and the
			// waiting icon; the same entry with 0 attachments hides the count line.
			int allUploadCount = tweetBean.getAllUploadCount();
			if(allUploadCount > 0){
				holder.fCountTv.setVisibility(View.VISIBLE);
				// Status 1 or 3 draws the failure style and icon, showing the bean's failure cause
				// or a default message when it is null or empty.
				if (tweetBean.getStatus() == 1
						|| tweetBean.getStatus() == 3) {
					convertView.setBackgroundColor(Color.parseColor("#f0e7db"));
					holder.fCountTv.setTextColor(Color.parseColor("#ff6232"));
					String faileCause = tweetBean.getFaileCause();
					if(faileCause == null||faileCause.equals("")){
						faileCause = "发布失败,请重新发布";
					}
					holder.fCountTv.setText(faileCause);
					holder.fIconIv.setBackgroundResource(R.drawable.tweet_fail);
				}else{
					convertView.setBackgroundColor(Color.parseColor("#f1f2f2"));
					holder.fCountTv.setTextColor(Color.parseColor("#7d7d7d"));
					holder.fCountTv.setText("附件:" + allUploadCount + "个");
					if(tweetBean.isRunning()){
						holder.fIconIv.setBackgroundResource(R.drawable.tweet_running);
					}else{
						holder.fIconIv.setBackgroundResource(R.drawable.tweet_wait);
					}
				}
			}else{
				if (tweetBean.getStatus() == 1
						|| tweetBean.getStatus() == 3) {
					// Set explicitly because a recycled row may have had this line hidden by the
					// branch below.
					holder.fCountTv.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(Color.parseColor("#f0e7db"));
					holder.fCountTv.setTextColor(Color.parseColor("#ff6232"));
					String faileCause = tweetBean.getFaileCause();
					if(faileCause == null||faileCause.equals("")){
						faileCause = "发布失败,请重新发布";
					}
					holder.fCountTv.setText(faileCause);
					holder.fIconIv.setBackgroundResource(R.drawable.tweet_fail);
				}else{
					convertView.setBackgroundColor(Color.parseColor("#f1f2f2"));
					holder.fCountTv.setTextColor(Color.parseColor("#7d7d7d"));
					holder.fCountTv.setVisibility(View.GONE);
					if(tweetBean.isRunning()){
						holder.fIconIv.setBackgroundResource(R.drawable.tweet_running);
					}else{
						holder.fIconIv.setBackgroundResource(R.drawable.tweet_wait);
					}
				}
			}
			// Set on every bind so a recycled row never carries the previous bean.
			holder.fIconIv.setTag(tweetBean);
			view = convertView;
		}
		return view;
	}
	
	private static class ViewHolder {
		public TextView  fIconIv;
		public EmoticonTextView fContentTv;
		public TextView fCountTv;
	}
}
