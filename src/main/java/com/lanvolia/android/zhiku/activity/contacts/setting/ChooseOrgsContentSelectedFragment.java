/*
 * Shows only the entries currently selected in ChooseOrgsSettingActivity and lets the user toggle
 * them off or back on. The rows are rebuilt from the activity's shared selection map whenever
 * onCreateView or reload() runs. A tap updates that same map in place, so the org tab and the
 * activity's count see the change. Photos for rows of type 1 are requested through
 * ZKDownLoadPhotoTask, and a receiver registered in reload() redraws the list when a
 * "PHOTO_REFURBISH_VIEW" broadcast arrives.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseOrgsContentSelectedFragment extends Fragment implements XListView.IXListViewListener{
	private Context mContext;
	
	private RelativeLayout mSearchEaraRl;
	
	private XListView mUserItemLv;
	private ChooseOrgsListAdapter mUserListAdapter;
	/**
	 * A snapshot of the map's values: until getData4ShowList runs again, a deselected row stays
	 * visible with its box unchecked and can be selected again.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	private Map<Integer, ContactsBean> mSelectedUsers = null;
	private List<ContactsBean> mData4Cache = null;	
	
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	//用于回调
	private ChooseOrgsSettingActivity mAct = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.act_chooseuser_content, container, false);
		
		mContext = container.getContext();
		
		mSearchEaraRl = (RelativeLayout) layout
				.findViewById(R.id.act_searchfriends_topbar_rl);
		mSearchEaraRl.setVisibility(View.GONE);
		
		mUserItemLv = (XListView) layout.findViewById(R.id.userlist_mlv);
		
		mUserItemLv.setOnItemClickListener(onItemClick);
		mUserItemLv.setPullLoadEnable(false);
		mUserItemLv.setPullRefreshEnable(false);
		mUserItemLv.setXListViewListener(this);
		
		mAct = (ChooseOrgsSettingActivity) getActivity();
		mSelectedUsers = mAct.getSelectedUsers();
		// Pushes the current count to the activity as soon as the view exists.
		mAct.refreshSelectedNum(mSelectedUsers.size());
		
		mData4Cache = mAct.getDataCache();
		
		getData4ShowList();
		
		// Item position 1 marks this as the selected list, so checking a box here does not cascade
		// to child orgs.
		mUserListAdapter = new ChooseOrgsListAdapter(mAct, mContext, mData4Show,mData4Cache,mSelectedUsers,1);
		mUserItemLv.setAdapter(mUserListAdapter);
		
		CommonUtils.log("i", "ChooseUserContentSelectedFragment", "onStart");
		
		return layout;
	}

	/**
	 * listitem点击切换选中状态事件
	 * */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
			// The size check keeps a tap on an empty list from indexing; position 0 is the header,
			// hence arg2-1.
			if(mData4Show.size()>0){
				ContactsBean contactsBean = mData4Show.get(arg2-1);//去掉headview
				if (contactsBean != null) {
					// Keyed by remote id, so each tap adds or removes exactly that entry, and the
					// activity's count is refreshed from the map size.
					if(mSelectedUsers.containsKey(contactsBean.getRemoteId())){
						mSelectedUsers.remove(contactsBean.getRemoteId());
					}else{
						mSelectedUsers.put(contactsBean.getRemoteId(),contactsBean);
					}
					
					mAct.refreshSelectedNum(mSelectedUsers.size());
				}
				mUserListAdapter.notifyDataSetChanged();
			}
			
		}
	};
	
	
	 
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoad() {
		mUserItemLv.stopRefresh();
		mUserItemLv.stopLoadMore();
		mUserItemLv.setRefreshTime(DateUtil.getCurrentDate());

	}

	/**
	 * 重新生成被选中的列表
	 */
	private void getData4ShowList(){
		if(mData4Show.size()>0){
			 mData4Show.clear();
		}
		
		// Row order follows the iteration order of whatever map type the activity supplies.
		Iterator<Map.Entry<Integer, ContactsBean>> iter = mSelectedUsers.entrySet().iterator(); 
		
		while (iter.hasNext()) { 
		    Map.Entry<Integer, ContactsBean> entry = iter.next(); 
		    entry.getKey(); 
		    ContactsBean val = entry.getValue();
		    mData4Show.add(val);
		}
		
		loadPhoto(mData4Show);
	}
	
	/**
	 * 通过数据拼装图片
	 * @param datas
	 */
	private void loadPhoto(List<ContactsBean> datas)
    {
    	if (datas != null)
    	{
    		int size = datas.size();
    		
    		List<PhotoBean> pList = new ArrayList<PhotoBean>();
    		PhotoBean photoBean;
    		for(int i = 0; i < size; i++)
    		{
    			ContactsBean temp = datas.get(i);
    			int level = temp.getType();
    			// Only type 1 entries get a photo request, keyed by the remote id as text with
    			// photo type 1; remote id 42 gives key "42".
    			if(level == 1){
	    			String id = "" + temp.getRemoteId();
	    			photoBean = new PhotoBean();
	    			photoBean.setKey(id);
	    			photoBean.setPhotoType(1);
	    			photoBean.setPhotoId(temp.getPhotoId());
	    			pList.add(photoBean);
    			}
    		}
    		// No download task is started when no entry has type 1.
    		if(pList.size()>0){
    			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(pList);
    		}
    	}
    }
	
	@Override
	public void onDestroy() {
		mData4Show.clear();
		// The receiver exists only after reload() has run, hence the null check before
		// unregistering.
		if(mPhotoRefreshRecevier != null){
	        getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		
		super.onDestroy();		
	}
	
	//图片下载完成广播
    public class PhotoRefreshRecevier extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {	
			if(mUserListAdapter!=null){
				mUserListAdapter.notifyDataSetChanged();
			}
		}
	}

	public void reload() {
		getData4ShowList();
		
		// The adapter is given the freshly refilled list before redrawing.
		mUserListAdapter.setUsers(mData4Show);
		if(mUserListAdapter!=null){
			mUserListAdapter.notifyDataSetChanged();
		}
		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEaraRl
				.getWindowToken(), 0);

		mUserItemLv.setOnItemClickListener(onItemClick);
		
		// Registered once on the fragment's context; later reload() calls reuse the same receiver.
		if(mPhotoRefreshRecevier == null){
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
	}
}
