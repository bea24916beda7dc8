/*
 * Renders one row per ContactsBean in an announcement's member list, showing the member's name, an
 * HTML-rendered signature, and either a read time or an unread marker. Each getView looks up the
 * avatar in ZKDownLoadPhotoTask's shared mPhotoHm cache under "1_" plus the member's remote id.
 * The list passed in is kept by reference, so whoever owns it can change its contents and then
 * call notifyDataSetChanged to redraw.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

public class MembersAdapter extends BaseAdapter {
 
	private LayoutInflater mInflater = null;
	private List<ContactsBean> mUsers = null;

	private UserBean mUserBean = null;
	
	/**
	 * A null list is replaced by an empty one, so getCount and getView never dereference null.
	 */
	public MembersAdapter(Context context, List<ContactsBean> userList){
		mInflater = LayoutInflater.from(context);
		if(userList == null){
			mUsers = new ArrayList<ContactsBean>();
		}else{
			mUsers = userList;
		}
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
	}
	

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int id) {
		// Returns the position itself, not the ContactsBean, so callers that need the bean index
		// the backing list directly, as the fragment's click listener does.
		return id;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder = new ViewHolder();
		// convertView is not reused, so each call inflates and binds a fresh row.
		View view = mInflater.inflate(R.layout.act_announce_member_list_item,
				null);
		holder.headerImg = (ImageView)view.findViewById(R.id.members_item_header_iv);
		holder.unreadImg = (ImageView)view.findViewById(R.id.members_item_unread_iv);
		
		holder.nameTv = (TextView)view.findViewById(R.id.members_item_name_tv);
		holder.timeTv = (TextView)view.findViewById(R.id.members_item_time_tv);
		holder.signatureTv = (TextView)view.findViewById(R.id.members_item_signature_tv);
		
		view.setTag(holder);
		
		//初始化数据
		ContactsBean bean = mUsers.get(position);
		if(bean != null){
			holder.nameTv.setText(bean.getName());
			
			// A null or empty signature clears the field; otherwise the text is parsed as HTML
			// before display.
			if(bean.getSignature() != null && !bean.getSignature().equals("")){
				holder.signatureTv.setText(Html.fromHtml(bean.getSignature()));
			}else{
				holder.signatureTv.setText("");
			}
			
			// A non-empty read time means the member has read the announcement: the time is shown
			// and the unread icon is hidden; with no read time the time is hidden and the icon
			// shown.
			if(bean.getReadTime() != null && !bean.getReadTime().equals("")){
				holder.timeTv.setVisibility(View.VISIBLE);
				holder.timeTv.setText(bean.getReadTime());
				
				holder.unreadImg.setVisibility(View.GONE);
			}else{
				holder.timeTv.setVisibility(View.GONE);
				
				holder.unreadImg.setVisibility(View.VISIBLE);
			}
			
			// 头像缓存键：用户头像类型(1)_用户ID
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"+bean.getRemoteId());
			
			// A missing cache entry and an entry whose bitmap is still null both fall back to
			// default_header; a later notifyDataSetChanged picks up the bitmap once it is cached.
			if (photoBean != null) {
				Bitmap photoBitmap = photoBean.getPhotoBitmap();
				if(photoBitmap != null){
					holder.headerImg.setImageBitmap(photoBitmap);
				}else{
					holder.headerImg.setImageResource(R.drawable.default_header);
				}
			}else{
				holder.headerImg.setImageResource(R.drawable.default_header);
			}
		}
		
		return view;
	}
	
	/**
	 * Holds the child views of one inflated row.
	 */
	static class ViewHolder{
		public ImageView headerImg;
		public ImageView unreadImg;
		
		public TextView nameTv;
		public TextView timeTv;
		public TextView signatureTv;
	}
}
