/*
 * Shows the files, folders and contacts chosen for a message, each as a name and a delete icon,
 * reusing rows through a ViewHolder. Entries whose type is "file" are shown as the name, then a
 * dot, then the extension. Other entries show only the name. One shared listener handles every
 * delete icon: it removes the entry stored in the icon's tag from the caller's list and then
 * redraws the list.
 */
package com.lanvolia.android.zhiku.adapter;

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
 * 信息发送界面，底部文件，文件夹，联系人列表adapter
 * 
 */
public class MessageFsAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext;
	/**
	 * The caller's own list; deletions made through the row icons change it directly.
	 */
	private List<BaseMyBoxBean> mBoxs;

	public MessageFsAdapter(Context context,List<BaseMyBoxBean> boxs ) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mBoxs = boxs;
	}

	@Override
	public int getCount() {
		return mBoxs.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		final BaseMyBoxBean box = mBoxs.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_message_fs_list_item,
					null);
			holder.fNameTv = (TextView) convertView
					.findViewById(R.id.act_message_send_list_item_tv);
			holder.fDelIv = (ImageView) convertView
					.findViewById(R.id.act_message_send_del_list_item_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only "file" entries are cast to FileBean; a name "report" with extension "pdf" shows as
		// "report.pdf".
		if (box.getType().equals("file")) {
			FileBean fileBean = (FileBean) box;
			holder.fNameTv.setText(fileBean.getName() + "."
					+ fileBean.getExtType());
		} else {
			holder.fNameTv.setText(box.getName());
		}
		// The tag is reset on every bind, so a recycled icon deletes the entry it now shows, not
		// an earlier one.
		holder.fDelIv.setTag(box);
		holder.fDelIv.setOnClickListener(delClick);

		return convertView;
	}

	private View.OnClickListener delClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			BaseMyBoxBean box = (BaseMyBoxBean) arg0.getTag();
			// List.remove(Object) drops the first element equal to the tagged bean.
			// notifyDataSetChanged then rebuilds the rows from the shortened list.
			mBoxs.remove(box);
			notifyDataSetChanged();
		}
	};

	private static class ViewHolder {
		public TextView fNameTv;
		public ImageView fDelIv;
	}
}
