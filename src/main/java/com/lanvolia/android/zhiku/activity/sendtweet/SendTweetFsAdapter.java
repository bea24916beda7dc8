/*
 * Shows the files and folders picked for a new tweet as list rows. getView inflates a row once,
 * keeps its two views in a ViewHolder stored as the row's tag, and reuses that holder when the row
 * is recycled. It fills the name text and stores the bean as the delete icon's tag.
 */
package com.lanvolia.android.zhiku.activity.sendtweet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;

import java.util.List;

/**
 * 发布动态时已选中的文件和文件夹列表
 */
public class SendTweetFsAdapter extends BaseAdapter {

	/** LayoutInflater 实例 */
	private LayoutInflater mInflater = null;
	/** 上下文对象 */
	private Context mContext;
	/**已选中的文件夹和文件*/
	private List<BaseMyBoxBean> mBoxs;

	/**
	 * SendTweetFsAdapter - 构造函数
	 * 
	 * @param context
	 * @param boxs
	 */
	public SendTweetFsAdapter(Context context,  List<BaseMyBoxBean> boxs) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mBoxs = boxs;
	}

	@Override
	public int getCount() {
		return mBoxs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index, not the bean, so a caller needing the bean must index the
		// list passed to the constructor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BaseMyBoxBean box = mBoxs.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_tweet_send_list_item, null);

			viewHolder.fNameTv = (TextView) convertView.findViewById(R.id.act_tweet_send_list_item_tv);
			viewHolder.fDelIv = (ImageView) convertView.findViewById(R.id.act_tweet_send_del_list_item_iv);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Items of type "file" are cast to FileBean and shown with their extension, e.g. name
		// "report" and ext "pdf" give "report.pdf". Any other type shows the plain name.
		if(box.getType().equals("file")) {
			FileBean fileBean = (FileBean)box;
			viewHolder.fNameTv.setText(fileBean.getName() + "." + fileBean.getExtType());
		} else {
			viewHolder.fNameTv.setText(box.getName());
		}

		// The tag is set on every bind, recycled rows included, so the icon always carries the
		// bean for this position.
		viewHolder.fDelIv.setTag(box);

		return convertView;
	}

	private static class ViewHolder {
		public TextView fNameTv;
		public ImageView fDelIv;
	}
}
