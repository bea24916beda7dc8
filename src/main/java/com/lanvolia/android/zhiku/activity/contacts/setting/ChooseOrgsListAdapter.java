/*
 * Backs both choose-orgs lists, drawing one row per ContactsBean with a checkbox bound to the
 * activity's shared selection map, which is keyed by remote id. Each checkbox change updates the
 * map, starts the activity's animation when an entry is selected, and refreshes the selected
 * count. In the org list (itemPos 0), unless the activity's form flag is set, the change also
 * cascades to every descendant found in the cache.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseOrgsListAdapter extends BaseAdapter {

	private List<ContactsBean> mUsers;
	private Map<Integer, ContactsBean> mSelectedUsers = null;
	private List<ContactsBean> mUsersCache;
	
	private LayoutInflater mInflater = null;
	ChooseOrgsSettingActivity	mAct;
	
	/**
	 * 0 from the org-tree fragment and 1 from the selected-items fragment; only 0 enables the
	 * cascade.
	 */
	private int mItemPos = 0;
	
	private UserBean mUserBean;
	
	public ChooseOrgsListAdapter(Activity activity, Context c,
			List<ContactsBean> datas,List<ContactsBean> dataCache,Map<Integer, ContactsBean> selectedUsers,int itemPos) {
		mInflater = LayoutInflater.from(c);
		if (datas == null) {
			mUsers = new ArrayList<ContactsBean>();
		} else {
			mUsers = datas;
		}
		mAct = (ChooseOrgsSettingActivity) activity;
		mSelectedUsers = selectedUsers;
		mUsersCache = dataCache;
		mItemPos = itemPos;
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
	}
	
	public void setUsers(List<ContactsBean> users)
	{
		mUsers = users;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the bean; callers look up rows in their own
		// lists.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is ignored, so no listener from an
		// earlier contact can remain on the checkbox.
		ViewHolder viewHolder = new ViewHolder();
		View view = mInflater.inflate(R.layout.act_chooseuser_list_item, null);
		viewHolder.headerImg = (ImageView) view
				.findViewById(R.id.chooseuser_item_header_iv);
		viewHolder.spaceNameTv = (TextView) view
				.findViewById(R.id.chooseuser_item_name_tv);

		viewHolder.selectCb = (CheckBox) view
				.findViewById(R.id.chooseuser_item_choose_cb);

		view.setTag(viewHolder);
		
		final ContactsBean contact = mUsers.get(position);
		
		if (contact != null) {
			
			// The checked state is set before the listener is attached, so restoring it does not
			// touch the selection map.
			if(mSelectedUsers.containsKey(contact.getRemoteId())){
				viewHolder.selectCb.setChecked(true);
			}else{
				viewHolder.selectCb.setChecked(false);
			}
			
			viewHolder.spaceNameTv.setText(contact.getName());
			
			viewHolder.selectCb
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if(isChecked){
	    				mSelectedUsers.put(contact.getRemoteId(), contact);
	    				mAct.loadAnmination(buttonView,contact);
					}else{
	    				mSelectedUsers.remove(contact.getRemoteId());
	    			}
					
					// Cascades only from the org list and only when the activity's form flag is
					// off.
					if(!mAct.isFormFlag() && mItemPos == 0){
						resetSelectedData(contact, isChecked);
	    			}
					
					mAct.refreshSelectedNum(mSelectedUsers.size());
					
				}

			});
			
			viewHolder.headerImg.setImageResource(R.drawable.default_space_icon);
			
			viewHolder.selectCb.setVisibility(View.VISIBLE);

		}

		return view;

	}
	
	/**
	 * Depth-first walk of the cache: each entry whose parent id equals the given contact's remote
	 * id is added or removed, then its own children are visited. Checking org 5, whose children
	 * are 7 and 8 with 12 under 8, selects 7, 8 and 12. The walk ends only if the parent links in
	 * the cache contain no cycle.
	 */
	private void resetSelectedData(ContactsBean contact,boolean check){
		int parentId = contact.getRemoteId();
		
		CommonUtils.log("i", "resetSelectedData=>", "parentId==" + parentId);
		
		if(mUsersCache.size() != 0){
			for(int i=0;i<mUsersCache.size();i++){
				ContactsBean obj = mUsersCache.get(i);
				if(obj.getParentId()==parentId){
					
					if(check){
						mSelectedUsers.put(obj.getRemoteId(), obj);
					}else{
						mSelectedUsers.remove(obj.getRemoteId());
					}

					resetSelectedData(obj,check);
				}
			}
		}
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
		public CheckBox selectCb;
	}

}
