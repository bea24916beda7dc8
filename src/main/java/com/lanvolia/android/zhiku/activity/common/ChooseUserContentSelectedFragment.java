/*
 * Selected tab of the user picker: it hides the search bar and lists the contacts in the selection
 * map taken from ChooseUserActivity. Nothing is listed until reload runs while the activity
 * reports tab 3. reload refills mData4Show from the map, requests avatars, builds a new adapter,
 * hides the keyboard, registers the photo receiver once and binds the activity's back button to
 * finish. Clicking a row toggles that contact in the map and updates the activity's selected
 * count; the row stays listed until the next reload, because only the map changes.
 */
package com.lanvolia.android.zhiku.activity.common;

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
import android.widget.Button;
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

public class ChooseUserContentSelectedFragment extends Fragment implements
		XListView.IXListViewListener {

	/**
	 * 数据列表
	 */
	private XListView mUserItemLv;

	/**
	 * 数据适配器
	 */
	private ChooseUserListAdapter mUserListAdapter;

	
	/**
	 * 搜索区域
	 */
	private RelativeLayout mSearchEaraRl;

	/**
	 * 返回上层按钮
	 */
	private Button mParentBackBtn;
	
	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * 数据源
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	
	/**
	 * Map of remote id to contact handed out by ChooseUserActivity; it is the only source for the
	 * rows shown here.
	 */
	private Map<Integer, ContactsBean> mSelectedUsers = null;

	/**
	 * Created in reload rather than onCreateView, so onDestroy unregisters it only if reload has
	 * run.
	 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ChooseUserActivity mAct = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		if (container == null) {
			return null;
		}
		v = (LinearLayout) inflater.inflate(R.layout.act_chooseuser_content,
				container, false);
		mContext = container.getContext();
		mAct = (ChooseUserActivity)this.getActivity();
		mSearchEaraRl = (RelativeLayout) v.findViewById(R.id.act_searchfriends_topbar_rl);
		mSearchEaraRl.setVisibility(View.GONE);
		mUserItemLv = (XListView)v.findViewById(R.id.userlist_mlv);
		mParentBackBtn = (Button)mAct.findViewById(R.id.act_topbar_back_btn);
		mUserItemLv.setOnItemClickListener(onItemClick);
		mUserItemLv.setPullLoadEnable(false);
		mUserItemLv.setPullRefreshEnable(false);
		mUserItemLv.setXListViewListener(this);
		mSelectedUsers = mAct.getSelectedUsers();
		// Syncs the activity's counter with the map size as soon as this view is created.
		mAct.refreshSelectedNum(mSelectedUsers.size());
		CommonUtils.log("i", "ChooseUserContentSelectedFragment", "onStart");
		return v;
	}
	
	/**
	 * 停止刷新，加载更多，刷新时间
	 */
	private void onLoad() {
		mUserItemLv.stopRefresh();
		mUserItemLv.stopLoadMore();
		mUserItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * Does nothing; both pull gestures are disabled in onCreateView, and the list changes only
	 * through reload.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	/**
	 * 用已选用户填充显示列表
	 */
	private void getData4ShowList() {

		if (mData4Show.size() > 0) {
			mData4Show.clear();
		}
		// Rows follow the map's iteration order; only the contact values are added, and the keys
		// are not used.
		Iterator<Map.Entry<Integer, ContactsBean>> it = mSelectedUsers.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, ContactsBean> entry = it.next();
			Integer key = entry.getKey();
			ContactsBean value = entry.getValue();
			mData4Show.add(value);
		}
		loadPhoto(mData4Show);
	}
	
	/**
	 * 选择用户事件绑定
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The position minus one indexes mData4Show, so position 1 is the first listed
			// contact.
			ContactsBean bean = mData4Show.get(arg2 - 1);
			if (bean != null) {
				// Unlike the search tab, there is no self check or single-choice return here, and
				// no animation on re-adding.
				if(mSelectedUsers.containsKey(bean.getRemoteId())) {
					mSelectedUsers.remove(bean.getRemoteId());
				} else {
					mSelectedUsers.put(bean.getRemoteId(), bean);
				}
				mAct.refreshSelectedNum(mSelectedUsers.size());
			}
			mUserListAdapter.notifyDataSetChanged();
		}
	};

	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mAct.finish();
		}
	};
	
	/**
	 * Same filter as the search tab: only contacts of type 1 produce a download request keyed by
	 * remote id.
	 */
	private void loadPhoto(List<ContactsBean> beans) {

		if (beans != null) {

			int size = beans.size();

			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				ContactsBean bean = beans.get(i);
				int type = bean.getType();
				if (type == 1) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(bean.getRemoteId() + "");
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(bean.getPhotoId());
					photos.add(photoBean);
				}
			}
			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}
	

	/**
	 * 离开activity
	 */
	@Override
	public void onDestroy() {
		mData4Show.clear();
		if (mPhotoRefreshRecevier != null) {
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		super.onDestroy();
	}
	
	/**
	 * 重新获取内容,重新显示列表
	 */
	public void reload() {
		if(mAct.getCurrentTab() == 3) {
			getData4ShowList();
			
			//重新创建Adapter
			mUserListAdapter = new ChooseUserListAdapter(mAct, mContext, mData4Show, mSelectedUsers);
			mUserItemLv.setAdapter(mUserListAdapter);
			
			// setUsers receives the same list the adapter was just built with.
			mUserListAdapter.setUsers(mData4Show);
			if(null != mUserListAdapter) {
				mUserListAdapter.notifyDataSetChanged();
			}
			
			//隐藏键盘
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the hidden search area's window token to close the soft keyboard for this
			// window.
			imm.hideSoftInputFromWindow(mSearchEaraRl.getWindowToken(), 0);
			
			//重新设置ListView点击事件响应接口
			mUserItemLv.setOnItemClickListener(onItemClick);
			
			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter(
						"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			
			//重新设置父Activity返回按钮事件响应接口
			mParentBackBtn.setOnClickListener(onClick);
		}
	}
	
	/**
	 * Redraws the list when a PHOTO_REFURBISH_VIEW broadcast arrives, so downloaded avatars show.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != mUserListAdapter) {
				mUserListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
}
