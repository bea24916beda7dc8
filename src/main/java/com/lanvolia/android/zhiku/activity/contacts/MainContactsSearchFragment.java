/*
 * Runs a contact search screen inside TabMainContactsActivity. The submit button starts
 * SearchfriendsAsyncTask, whose onPostExecute replaces or extends mData4Show, refreshes the shared
 * MainContactsAdapter, queues avatar downloads and switches paging from the API's next-page flag.
 * resetView wires the listeners, builds the adapter once and adjusts the parent activity's top
 * bar, so the buttons and list do nothing until it runs while tab 2 is current. Paging uses the
 * remoteId of the last shown contact as the cursor. Which row is expanded lives in the activity's
 * mLastPosRemoteId, which searches, clicks and refreshOptionMenu reset or toggle.
 */
package com.lanvolia.android.zhiku.activity.contacts;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainContactsSearchFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Set in both onCreate and onCreateView; every handler casts the host to
	 * TabMainContactsActivity and uses it without a null check.
	 */
	TabMainContactsActivity mAct;
	private EditText mInputEt;
	private ImageButton mBackIb;
	private Button mSubmitBtn;
	private Button mClearBtn;
	
	private Button mParentRefreshBtn;
	private Button mParentBackBtn;
	private TextView mParentTitleTv;
	private View mDividerView;
	
	/**
	 * Handed to the adapter in resetView, then cleared and refilled in place so the adapter keeps
	 * seeing the same list object.
	 */
	private List<ContactsBean> mData4Show;
	
	/**
	 * Guards adapter creation in resetView; reset in onDestroyView so a recreated view gets a new
	 * adapter bound to its new list view.
	 */
	private Boolean mHaveLoaded = false;
	
	private MainContactsAdapter mAdapter;
	
	private XListView mSearchResultLv;
	
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	
	/** 选中的联系人 **/
	private Map<Integer, Object> mSelectedUsers = null; 
	
	/**联系人总界面的标题**/
	private static String mCurrentParentTitle = "联系人";
	
	/**
	 * Created and registered at most once per fragment instance, and unregistered in onDestroy.
	 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/**
	 * Order id sent for a fresh search, as opposed to the last shown remoteId sent when loading
	 * more.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";

	/**
	 * 启动个人名片页面时传递获取返回时需要的值
	 */
	public static final int CONTACTS_FRIEND_RESULT = 4;
	
	/**
	 * 操作的位置
	 */
	private int mItemPos = 0;
	
	/**
	 * 输入的查询字符串
	 */
	private String mInputStr = "";
	
	public MainContactsSearchFragment(){
		mData4Show = new ArrayList<ContactsBean>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container nothing is inflated, looked up or registered.
		if (container == null) {
            return null;
        }
        mAct = (TabMainContactsActivity)getActivity();
        // The selection map is owned by the activity and shared with the adapter built in
        // resetView.
        mSelectedUsers = mAct.getSelectedUsers();
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.act_searchfriends, container, false);
        findAndSetView(view);
        if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mAct.registerReceiver(mPhotoRefreshRecevier, filter);
		}
        return view;
    }
	
	   
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        mAct = (TabMainContactsActivity)getActivity();
    }  
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHaveLoaded = false;
	}
	
	private void findAndSetView(View view){
		mInputEt = (EditText)view.findViewById(R.id.act_searchfriends_topbar_input_et);
		mBackIb = (ImageButton)view.findViewById(R.id.act_searchfriends_topbar_back_ib);
		mSubmitBtn = (Button)view.findViewById(R.id.act_searchfriends_topbar_submit_btn);
		mClearBtn = (Button)view.findViewById(R.id.act_searchfriends_topbar_clear_btn);
		mEmptyContentLL = (RelativeLayout)view.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView)view.findViewById(R.id.act_fragment_content_tv);
		// These four views belong to the hosting activity's top bar, not to this fragment's
		// layout; resetView changes them.
		mDividerView = getActivity().findViewById(R.id.act_topbar_line_view);
		mParentRefreshBtn = (Button)getActivity().findViewById(R.id.act_topbar_refresh_btn);
		mParentTitleTv = (TextView)getActivity().findViewById(R.id.act_topbar_title_tv);
		mParentBackBtn = (Button)getActivity().findViewById(R.id.act_topbar_back_btn);
		mSearchResultLv = (XListView)view.findViewById(R.id.act_searchfriends_result_mlv);
	}
	
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_searchfriends_topbar_submit_btn:
				if (mAdapter != null) {
	        		// Collapses any expanded row before searching so stale options do not show on
	        		// the new results.
	        		mAdapter.initCurrentPosition();
	        		mAdapter.notifyDataSetChanged();
	        	}
				/**搜索内容时，刷新内容项清空上一个展开的内容**/
	        	mAct.mLastPosRemoteId = -1;
	        	mInputStr = mInputEt.getText().toString();
	        	// Blank or whitespace-only input shows a toast and starts no task; otherwise the
	        	// trimmed text is searched from the first page with type "0".
	        	if (mInputStr == null || mInputStr.trim().equals("")) {
					Toast.makeText(mAct, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				}else {
					new SearchfriendsAsyncTask().execute(mInputStr.trim(), DEFAULT_ORDER_ID, "0");
				}
				break;
			case R.id.act_searchfriends_topbar_clear_btn:
				// Only empties the field; the shown results stay until the next search.
				mInputEt.setText("");
				mInputEt.setHint("请输入搜索内容");
				break;
			default:
				break;
			}
		}
	};
	
	
	private AdapterView.OnItemClickListener onItemLvClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if (mAdapter != null) {
        		mAdapter.initCurrentPosition();
        		mAdapter.notifyDataSetChanged();
        	}
        	mAct.mLastPosRemoteId = -1;
        	/**由于在效果上加入了空白行，所以实际位置应该再减去1**/
        	mItemPos = arg2 - 1;
        	// Position 3 in the list view maps to index 2 of mData4Show because of the header row;
        	// mItemPos keeps that index for onActivityResult.
        	ContactsBean bean = mData4Show.get(arg2 - 1);
            skip2PersonalCardActivity(bean.getRemoteId(), bean.isFriend());
		}
	};

	private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
	};
	
	/**
	 * Params are the search text, an order id cursor and a refresh type as text; the result string
	 * "success" marks a good response.
	 */
	private class SearchfriendsAsyncTask extends AsyncTask<String, String, String> {
       ContactApi contactApi = null;
       WaitingDialog dlg = null;
       /**
        * Parsed from params[2] on the background thread and read in onPostExecute: 0 and 2 replace
        * the results, 1 appends a page.
        */
       int refreshType = 0;
       @Override
       protected void onPreExecute() {
        super.onPreExecute();
        contactApi = new ContactApi();
        dlg = new WaitingDialog(getActivity(),"正在加载");
        dlg.showDlg();
       }

       @Override
       protected String doInBackground(String... params) {
        String inputText = params[0];
        String orderId = params[1];
        refreshType = Integer.valueOf(params[2]);
        return contactApi.searchContacts(inputText, orderId); 
       }

       @Override
       protected void onPostExecute(String result) {
        if (dlg != null) {
         dlg.closeDlg();
        }
        // Stops both pull indicators and stamps the refresh time, also when the request failed.
        onLoad();
        if (result.equals("success")) {
            List<ContactsBean> beans = contactApi.getContactsBean();
            switch (refreshType) {
            case 0:/** 开始搜索或是刷新都要清空上一次搜索的结果且清空分栏栏状态 **/
            case 2:
            	if (mData4Show.size() > 0) {
             		  /** 清空ListView所对应的ArrayList对象 **/
             		  mData4Show.clear();
             	}
            	// An empty result shows the empty-state panel with a no-results message; any
            	// result hides it.
            	if (beans.size() > 0) {
             		   mEmptyContentLL.setVisibility(View.GONE);
                }
                else {
             		   mEmptyContentLL.setVisibility(View.VISIBLE);
             		   mEmptyContentTv.setText("没有搜索到符合查询条件的内容");
                }
	            if (beans.size() > 0) {
	            	for (int i = 0; i < beans.size(); i++) {
	         	    	ContactsBean bean = beans.get(i);
	         	    	if (bean != null) {
	         	    		mData4Show.add(bean);
	         	    	}
	         	    }
	            }
	            refreshListView();
            	break;
            // Appending a page: if the last contact returned has the same remoteId as the last one
            // shown, e.g. both 57, the page is taken as already loaded and dropped.
            case 1:
            	if (beans.size() > 0) {
            		ContactsBean beanNew = beans.get(beans.size() - 1);
         	    	ContactsBean beanOld = mData4Show.get(mData4Show.size() - 1);
         	    	if (beanNew != null && beanOld != null && beanNew.getRemoteId() == beanOld.getRemoteId()) {
         	    		break;
         	    	}
         	    	for (int i = 0; i < beans.size(); i++) {
         	    		if (beans.get(i) != null) {
         	    			mData4Show.add(beans.get(i));
         	    		}
         	    	}
         	    	mAdapter.notifyDataSetChanged();  
             	}
            	break;
            }
            
            // Passes the whole shown list, so after an append the earlier contacts are queued
            // again too.
            loadPhoto(mData4Show);
            // Load-more is on exactly when the API reports a next page, so the last page switches
            // it off.
            if (contactApi.hasNextPage()) {
             mSearchResultLv.setPullLoadEnable(true);
            } else {
             mSearchResultLv.setPullLoadEnable(false);
            }
        } else {
         // Any other result is handed to the main tab activity together with the API's response
         // code.
         TabMainActivity.mInstance.handleResultInfo(mAct, result, contactApi.getResponseCode());
        }
        super.onPostExecute(result);
       }
      }
	
	/**
	 * Reruns the last submitted text, not what is typed now, from the first page.
	 */
	@Override
	public void onRefresh() {
		refreshOptionView();
		if (mInputStr == null || mInputStr.trim().equals("")) {
			Toast.makeText(mAct, "输入内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			new SearchfriendsAsyncTask().execute(mInputStr.trim(), DEFAULT_ORDER_ID, "0");
		}
	}


	/**
	 * Sends the last shown contact's remoteId as the cursor; with last remoteId 57 the task gets
	 * the text, "57" and "1".
	 */
	@Override
	public void onLoadMore() {
		refreshOptionView();
		if (mInputStr == null || mInputStr.trim().equals("")) {
			Toast.makeText(mAct, "输入内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			new SearchfriendsAsyncTask().execute(mInputStr.trim(), 
					mData4Show.get(mData4Show.size() - 1).getRemoteId() + "", "1");
		}
	}
	
	private void onLoad() {
		mSearchResultLv.stopRefresh();
		mSearchResultLv.stopLoadMore();
		mSearchResultLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	
	private void refreshOptionView(){
		if (mAdapter != null) {
    		mAdapter.initCurrentPosition();
    		mAdapter.notifyDataSetChanged();
    	}
    	/**搜索内容时，刷新内容项清空上一个展开的内容**/
    	mAct.mLastPosRemoteId = -1;
	}
	
	/**
	 * Search results may not be friends, so remoteId serves as the friend id along with the
	 * current friend flag; the answer returns to onActivityResult with request code 4.
	 */
	private void skip2PersonalCardActivity(int friendId, boolean isFriend) {
		Intent intent = new Intent(mAct, PersonalCardActivity.class);
		/**此处所有查询到的都不一定是好友，使用remoteId作为该人员的id**/
		intent.putExtra("friendId", friendId);
		intent.putExtra("isFriend", isFriend);
		startActivityForResult(intent, CONTACTS_FRIEND_RESULT); // 启动好友个人名片展示Activity
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Only a RESULT_OK return is handled; 4 equals CONTACTS_FRIEND_RESULT.
        if ( resultCode == Activity.RESULT_OK ) {
        	switch ( requestCode ) {
             case 4:
	             boolean isFriendFlag = data.getExtras().getBoolean("isFriendFlag", false);
	             // Writes the returned friend flag, defaulting to false, into the contact at the
	             // index saved on click, then resets that index to 0.
	             mData4Show.get(mItemPos).setFriend(isFriendFlag);
	             if (mAdapter != null) {
	            	 mAdapter.notifyDataSetChanged();
	             }
	             mItemPos = 0;
	             break;
            default:
            	break;
        	}
        }
	}
	
	private void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }
	
	
	/**
	 * Builds one download request per contact whose type is 1, keyed by its remoteId as text with
	 * photo type 1; no task starts when none qualify.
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
	
	@Override
	public void onDestroy() {
		if (mData4Show != null) {
            mData4Show.clear();
        }
		if (mPhotoRefreshRecevier != null) {
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * 重设界面
	 */
	public void resetView(){
		// Does nothing unless the activity's current tab is 2.
		if (mAct.getCurrentTab() == 2) {
			if (!mHaveLoaded)
			{
				// Built once per view; later calls reuse it and only redo the top bar and listener
				// setup.
				mAdapter = new MainContactsAdapter(mAct, getActivity(), mData4Show, 2, mSelectedUsers);
				mSearchResultLv.setAdapter(mAdapter);
				mHaveLoaded = true;
			}
			mParentBackBtn.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
			mParentTitleTv.setText(mCurrentParentTitle);
			// Load-more starts off and is turned on by onPostExecute when a next page exists; pull
			// refresh stays off.
			mSearchResultLv.setPullLoadEnable(false);
			mSearchResultLv.setOnItemClickListener(onItemLvClick);
			mSearchResultLv.setOnScrollListener(onScrollEvent);
			mSearchResultLv.setPullRefreshEnable(false);
			mSearchResultLv.setXListViewListener(this);
			mBackIb.setVisibility(View.GONE);
			mSubmitBtn.setOnClickListener(onItemClick);
			mClearBtn.setOnClickListener(onItemClick);
			mParentRefreshBtn.setVisibility(View.INVISIBLE);
			mInputEt.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mInputEt, 0);
		}
	}
	
	public class PhotoRefreshRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any photo-refresh broadcast redraws the visible rows.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 刷新选择菜单
	 * @param remoteId
	 */
	public void refreshOptionMenu(int remoteId){
		// Clicking a different contact records it as expanded; clicking the same one twice
		// collapses it by storing -1 and resetting the adapter position.
		if (mAct.mLastPosRemoteId != remoteId) {//点击的不是前一个
			mAct.mLastPosRemoteId = remoteId;
		}else {//两次点击都是同一个
			mAct.mLastPosRemoteId=-1;
			if (mAdapter != null) {
        		mAdapter.initCurrentPosition();
        		mAdapter.notifyDataSetChanged();
        	}
		}
	}
}
