/*
 * Search tab of the user picker. The submit button stores the trimmed query in mInputStr and
 * starts SearchfriendsAsyncTask, which calls ContactApi.searchContacts off the UI thread. Back on
 * the UI thread, the task replaces or appends to mData4Show, rebuilds or notifies the adapter,
 * requests avatar downloads and decides whether pull-to-load-more is enabled. A row click either
 * returns one chosen contact as ChooseUserActivity's result or toggles it in the selection map
 * taken from that activity. A receiver redraws the list on each PHOTO_REFURBISH_VIEW broadcast,
 * and resetView must run when this tab is shown again to restore focus, listeners and the adapter.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseUserContentSearchFragment extends Fragment implements
		XListView.IXListViewListener {
	/**
	 * Cursor sent to searchContacts when a search starts from the top instead of after the last
	 * shown contact.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";

	/**
	 * 数据列表
	 */
	private XListView mUserItemLv;

	/**
	 * 数据适配器
	 */
	private ChooseUserListAdapter mUserListAdapter;

	/**
	 * 数据源
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();

	/**
	 * 搜索区域
	 */
	private RelativeLayout mSearchEaraRl;

	/**
	 * 返回上层按钮
	 */
	private Button mParentBackBtn;

	/**
	 * 输入框
	 */
	private EditText mInputEt;

	/**
	 * 搜索按钮
	 */
	private Button mSearchBtn;

	/**
	 * 清空按钮
	 */
	private Button mClearBtn;
	
	/**
	 * 上下文
	 */
	private Context mContext;
	
	/**
	 * 用户信息
	 */
	private UserBean mUserBean;
	
	/**
	 * Selection keyed by contact remote id, taken from ChooseUserActivity in onCreateView; row
	 * clicks add or remove entries here, and the adapter receives it to draw selection marks.
	 */
	private Map<Integer, ContactsBean> mSelectedUsers = null;

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	ChooseUserActivity mAct;
	
	/**
	 * Last submitted query, already trimmed; refresh and load-more reuse it rather than the
	 * current text in mInputEt.
	 */
	private String mInputStr = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		if (container == null) {
			return null;
		}
		mAct = (ChooseUserActivity)this.getActivity();
		v = (LinearLayout) inflater.inflate(R.layout.act_chooseuser_content,
				container, false);
		mContext = container.getContext();
		mInputEt = (EditText) v.findViewById(R.id.act_searchfriends_topbar_input_et);
		mInputEt.setHint("请输入搜索内容");
		mSearchBtn = (Button) v.findViewById(R.id.act_searchfriends_topbar_submit_btn);
		mSearchBtn.setOnClickListener(onClick);
		mClearBtn = (Button) v.findViewById(R.id.act_searchfriends_topbar_clear_btn);
		mClearBtn.setOnClickListener(onClick);
		mSearchEaraRl = (RelativeLayout) v.findViewById(R.id.act_searchfriends_topbar_rl);
		mSearchEaraRl.setVisibility(View.VISIBLE);
		mUserItemLv = (XListView)v.findViewById(R.id.userlist_mlv);
		mUserItemLv.setOnItemClickListener(onItemClick);
		mUserItemLv.setPullLoadEnable(false);
		mUserItemLv.setPullRefreshEnable(false);
		mUserItemLv.setXListViewListener(this);
		// This button belongs to the activity's top bar, so its listener is bound later in
		// resetView, not here.
		mParentBackBtn = (Button)mAct.findViewById(R.id.act_topbar_back_btn);
		mSelectedUsers = mAct.getSelectedUsers();
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		// The null guard stops a second onCreateView on the same fragment from registering another
		// receiver; onDestroy unregisters it.
		if(mPhotoRefreshRecevier == null) {
			//监听头像下载完成的广播
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		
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
	 * 按当前输入内容重新搜索
	 */
	@Override
	public void onRefresh() {
		
		if (mInputStr == null || mInputStr.trim().equals("")) {
			Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Starts over from the top with refresh type 0, so onPostExecute clears mData4Show before
		// adding results.
		new SearchfriendsAsyncTask().execute(new String[] {mInputStr.trim(), DEFAULT_ORDER_ID, "0"});
	}

	@Override
	public void onLoadMore() {
		if (mInputStr == null || mInputStr.trim().equals("")) {
			Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Continues after the last shown contact by passing its remote id as the cursor with type
		// 1; mData4Show must be non-empty, or get(size - 1) throws.
		new SearchfriendsAsyncTask().execute(new String[] {mInputStr.trim(), mData4Show.get(mData4Show.size() - 1).getRemoteId() + "" , "1"});
	}


	/**
	 * 异步任务提交搜索
	 */
	private class SearchfriendsAsyncTask extends
			AsyncTask<String, String, String> {
		// 等待框
		WaitingDialog dlg = null;
		/**
		 * Set in doInBackground and read in onPostExecute to choose between replacing and
		 * appending results.
		 */
		int refreshType = 0;
		ContactApi contactApi = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			contactApi = new ContactApi();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread because doInBackground triggers it through publishProgress,
			// and only for types 0 and 2, so load-more shows no dialog.
			dlg = new WaitingDialog(ChooseUserContentSearchFragment.this.getActivity(), "正在加载");
			dlg.showDlg();
		}

		/**
		 * @Param 参数： val[0]:搜索内容, val[1]:最后一个用户id, val[2]:刷新类型
		 */
		@Override
		protected String doInBackground(String... params) {
			// 搜索内容
			String inputText = params[0];
			// 当前列表最后一个用户id(默认为-1，表示从头开始查询)
			String orderId = params[1];
			// 0:刷新，1:加载更多
			refreshType = Integer.valueOf(params[2]);
			if(refreshType == 0 || refreshType == 2) {
				publishProgress();
			}
			return contactApi.searchContacts(inputText, orderId);
		}

		/**
		 * type(0:new data, 1:load more data, 2 search new data) 成功后的回调
		 * key= "success"表示成功
		 */
		@Override
		protected void onPostExecute(String result) {
			// dlg stays null for load-more, because onProgressUpdate is never triggered for type
			// 1.
			if(dlg != null) {
				dlg.closeDlg();
			}
			ChooseUserContentSearchFragment.this.onLoad();
			// Any result other than "success" is shown to the user as the toast text.
			if (result.equals("success")) {
				// 获得最新数据
				List<ContactsBean> beans = contactApi.getContactsBean();
				switch (refreshType) {
				/***
				 * 刷新最新数据(0:new data, 2 search new data), 清空已有数据，获取最新数据
				 */
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					} else {
						Toast.makeText(mContext, "未找到匹配用户",
								Toast.LENGTH_SHORT).show();
					}
					// 更新list显示
					refreshListView(0);
					break;
				/**
				 * 上拉加载更多(1:load more data)
				 */
				case 1:
					if (beans.size() > 0) {
						// 最后一条与已有数据相同时，表示没有更多数据
						ContactsBean beanNew = beans.get(beans.size() - 1);
						ContactsBean beanOld = mData4Show.get(mData4Show.size() - 1);
						// If the last returned contact has the same remote id as the last shown
						// one, the page counts as already loaded: nothing is appended and
						// load-more is turned off.
						if(beanNew != null && beanOld != null && beanNew.getRemoteId() == beanOld.getRemoteId()) {
							mUserItemLv.setPullLoadEnable(false);
						} else {
							// 将新数据插入到旧的数据后面
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
							refreshListView(1);
						}
					} else {
						mUserItemLv.setPullLoadEnable(false);
					}
					break;
				}
				// 下载图片
				loadPhoto(mData4Show);

				// This runs after refreshListView, so the API's next-page flag overrides both the
				// size rule there and the duplicate check above; e.g. 12 results with no next page
				// first enable load-more (12 >= 10), then this disables it.
				if(contactApi.hasNextPage()) {
					mUserItemLv.setPullLoadEnable(true);
				} else {
					mUserItemLv.setPullLoadEnable(false);
				}
				
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_searchfriends_topbar_submit_btn:
				// Only the submit button updates mInputStr, so typing without submitting leaves
				// refresh and load-more on the previous query.
				mInputStr = mInputEt.getText().toString();
				if (mInputStr == null || mInputStr.trim().equals("")) {
					Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				mInputStr = mInputStr.trim();
				new SearchfriendsAsyncTask().execute(new String[] {mInputStr.trim(), DEFAULT_ORDER_ID, "0"});
				break;
			case R.id.act_searchfriends_topbar_clear_btn:
				// Clearing only empties the input field; mInputStr and the shown results stay as
				// they were.
				mInputEt.setText("");
				mInputEt.setHint("请输入搜索内容");
				break;
			// Reached only after resetView binds this listener to the activity's back button.
			case R.id.act_topbar_back_btn:
				mAct.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 选择用户事件绑定
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The clicked position is shifted down by one to index mData4Show, so position 1 maps
			// to the first contact.
			ContactsBean bean = mData4Show.get(arg2 - 1);
			if (bean != null) {
				// For other users, choose type 1 returns this one contact to the caller; any other
				// type toggles it in the selection map and plays the activity's animation only
				// when adding.
				if(bean.getRemoteId() != mUserBean.getRemoteId()) {
					if(mAct.getChooseUserType() == 1) {
						Intent intent=mAct.getIntent();
						// The activity's own launching intent is reused as the result data
						// carrying the chosen id and name.
						intent.putExtra("ChooseUserId", bean.getRemoteId());
						intent.putExtra("ChooseUserName", bean.getName());
						mAct.setResult(mAct.RESULT_OK, intent);
						mAct.finish();
					} else {
						if(mSelectedUsers.containsKey(bean.getRemoteId())) {
							mSelectedUsers.remove(bean.getRemoteId());
						} else {
							mSelectedUsers.put(bean.getRemoteId(), bean);
							mAct.loadAnmination(arg1, bean);
						}
						mAct.refreshSelectedNum(mSelectedUsers.size());
					}
				} else {
					// The current user can be picked only under choose type 2; other types reject
					// it with a toast.
					if(mAct.getChooseUserType() == 2) {
						if(mSelectedUsers.containsKey(bean.getRemoteId())) {
							mSelectedUsers.remove(bean.getRemoteId());
						} else {
							mSelectedUsers.put(bean.getRemoteId(), bean);
							mAct.loadAnmination(arg1, bean);
						}
						mAct.refreshSelectedNum(mSelectedUsers.size());
					} else {
						Toast.makeText(mContext, "不能选择自己", Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Redraws the rows so selection marks follow the updated map.
			mUserListAdapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * Builds a download request for each contact of type 1, keyed by its remote id as a string,
	 * and starts one ZKDownLoadPhotoTask for the batch; if no contact qualifies, nothing starts.
	 * It is called with the whole of mData4Show, so after load-more the earlier rows are requested
	 * again.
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
	 * 刷新listview
	 * 
	 * @param refreshType
	 *            (0:new data, 1:load more data)
	 */
	private void refreshListView(int refreshType) {
		if (refreshType == 0) {
			// A new search gets a fresh adapter over the same list; fewer than 10 results leave
			// load-more off, and 10 or more turn it on.
			mUserListAdapter = new ChooseUserListAdapter(mAct, mContext, mData4Show, mSelectedUsers);
			mUserItemLv.setAdapter(mUserListAdapter);
			if (mData4Show.size() < 10) {
				mUserItemLv.setPullLoadEnable(false);
			} else {
				mUserItemLv.setPullLoadEnable(true);
			}
		} else {
			// Load-more appended to the list the adapter already holds, so a notify is enough.
			mUserListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 重新获取焦点，重新显示列表
	 */
	public void resetView() {
		// Acts only while the activity reports tab 2 as current.
		if(mAct.getCurrentTab() == 2) {
			//重新获取焦点，重新显示键盘
			mInputEt.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mInputEt, 0);
			
			//重新设置ListView点击事件响应接口
			mUserItemLv.setOnItemClickListener(onItemClick);
			
			//重新设置父Activity返回按钮事件响应接口
			mParentBackBtn.setOnClickListener(onClick);
			
			//重新创建Adapter
			mUserListAdapter = new ChooseUserListAdapter(mAct, mContext, mData4Show, mSelectedUsers);
			// Rebuilt so rows are drawn from the current contents of mData4Show and the selection
			// map.
			mUserItemLv.setAdapter(mUserListAdapter);
			
			if (mData4Show.size() < 10) {
				mUserItemLv.setPullLoadEnable(false);
			} else {
				mUserItemLv.setPullLoadEnable(true);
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
			// Unregisters the receiver registered in onCreateView.
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		super.onDestroy();
	}
	
	/**
	 * Every PHOTO_REFURBISH_VIEW broadcast makes the adapter redraw so downloaded avatars appear;
	 * before the first search there is no adapter, and it does nothing.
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
