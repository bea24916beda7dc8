/*
 * Binds FormBean entries to rows showing the app and form name, a time, the creator, a colored
 * status label, an unread mark and the creator's photo. mType selects the mode: 0 shows the
 * modified time, while 1 shows the create time and always hides the unread mark. Photos come from
 * ZKDownLoadPhotoTask.mPhotoHm, with default_header shown until one is cached. Tapping a photo
 * opens PersonalCardActivity for that owner when the network is up.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.ShowTime;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description:待办已办列表适配器
 */
public class MainFormListAdapter extends BaseAdapter {
	private List<FormBean> mForms;
	private LayoutInflater mInflater = null;
	private Context mContext;
	private ShowTime mShowTime = new ShowTime();
	/**
	 * Any value other than 0 shows the create time, and only 1 hides the unread mark, so a 2 would
	 * show both the create time and the mark.
	 */
	private int mType = 0;
	
	public MainFormListAdapter(Context context, List<FormBean> forms,int type) {

		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount and getView never dereference null.
		if (forms == null) {
			mForms = new ArrayList<FormBean>();
		} else {
			mForms = forms;
		}
		mType = type;
		mContext = context;
	}

	@Override
	public int getCount() {

		return mForms.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position, not the bean, so callers index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and each call inflates a new row, so the holder tag is never
		// reused.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.act_mainform_list_item, null);
		holder.headerIv = (ImageView) convertView
				.findViewById(R.id.form_item_header_iv);
		holder.nameTv = (TextView) convertView
				.findViewById(R.id.form_item_name_tv);
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.form_item_time_tv);
		holder.ownerNameTv = (TextView) convertView
				.findViewById(R.id.form_item_owner_tv);
		holder.statusTv = (TextView) convertView
				.findViewById(R.id.form_item_status_tv);
		holder.unreadIv = (ImageView) convertView
				.findViewById(R.id.form_item_status_iv);
		convertView.setTag(holder);
		final FormBean formBean = mForms.get(position);
		if (formBean != null) {
			// App name "A" and form "B" give the text 【A】  B.
			holder.nameTv.setText("【"+formBean.getFlowAppName() + "】  " + formBean.getFormName());
			if(mType == 0){  //待办界面显示修改时间 
				holder.timeTv.setText(mShowTime.showTime((formBean.getModifiedTime())));
			}else{  //已办界面显示创建时间
				holder.timeTv.setText(mShowTime.showTime((formBean.getCreateTime())));
			}
			holder.ownerNameTv.setText("创建人:"+formBean.getOwnerName());
			holder.statusTv.setText(formBean.getStatusInfo()+"");

			// Codes 0 to 8 each get a fixed color. 1 and 5 share yellow, 6 and 7 share light gray,
			// and any other code falls back to the same red as 0.
			switch (formBean.getStatus()) {   //根据状态显示颜色
			case 0:
				holder.statusTv.setBackgroundColor(Color.parseColor("#dc4848")); //红色
				break;
			case 1:
				holder.statusTv.setBackgroundColor(Color.parseColor("#eabd1a"));  //黄色
				break;
			case 2:
				holder.statusTv.setBackgroundColor(Color.parseColor("#3d9eeb")); //蓝色
				break;
			case 3:
				holder.statusTv.setBackgroundColor(Color.parseColor("#f86110")); //橙色
				break;
			case 4:
				holder.statusTv.setBackgroundColor(Color.parseColor("#37b23e")); // 绿色
				break;
			case 5:
				holder.statusTv.setBackgroundColor(Color.parseColor("#eabd1a")); //黄色
				break;
			case 6:
				holder.statusTv.setBackgroundColor(Color.parseColor("#b1b1b1")); //浅灰
				break;
			case 7:
				holder.statusTv.setBackgroundColor(Color.parseColor("#b1b1b1")); //浅灰
				break;
			case 8:
				holder.statusTv.setBackgroundColor(Color.parseColor("#ababab")); //灰色
				break;
			default:   // 默认
				holder.statusTv.setBackgroundColor(Color.parseColor("#dc4848")); // 红色
				break;
			}
			//标记已读未读
            if(!formBean.isRead() && mType != 1){
            	holder.unreadIv.setVisibility(View.VISIBLE);
            }else{
            	holder.unreadIv.setVisibility(View.GONE);
            }
            // 从哈希表中获取
			PhotoBean attChatPb  = ZKDownLoadPhotoTask.mPhotoHm.get("1_"+formBean.getOwnerId());
			// The key is "1_" plus the owner id, so owner 7 gives "1_7". A missing entry and a
			// null bitmap both show default_header.
			if(attChatPb != null){
				Bitmap bm = attChatPb.getPhotoBitmap();
				if (bm != null) {
					holder.headerIv.setImageBitmap(bm);
				} else {
					holder.headerIv.setImageResource(R.drawable.default_header);
				}
			}else{
				holder.headerIv.setImageResource(R.drawable.default_header);
			}
			//绑定点击事件，点击头像进入名片界面
            holder.headerIv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// formBean is final, so each listener keeps its own row's form. Without a
					// network only a toast is shown.
					if (ListenNetState.haveInternet()) {
						Intent intent = new Intent(mContext,PersonalCardActivity.class);
						intent.putExtra("friendId", formBean.getOwnerId());
						mContext.startActivity(intent);
					} else {
						Toast.makeText(mContext, "网络连接失败，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					}		
				}});
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerIv;
		public TextView nameTv;  //表单名字
		public TextView timeTv; //表单时间
		public TextView ownerNameTv; //创建人
		public TextView statusTv; //表单状态
		public ImageView unreadIv; //是否已读
	}
}
