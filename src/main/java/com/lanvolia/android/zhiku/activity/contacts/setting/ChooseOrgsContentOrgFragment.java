/*
 * Lets the user browse an organization tree one level at a time inside ChooseOrgsSettingActivity.
 * On first creation an AsyncTask fetches the full contact list into the cache list that the
 * activity owns. Every navigation step then refilters that cache into mData4Show by the current
 * parent id and notifies the shared adapter. Tapping a row descends into that org, and the
 * activity's top-bar back button climbs one level, or finishes the activity at the root. The
 * walked path is kept in mCurrentParentIdStr and must change in step with mCurrentParentId.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseOrgsContentOrgFragment extends Fragment implements XListView.IXListViewListener {

	public static final String DEFAULT_PARENT_ID = "0";
	public static final String DEFAULT_ORDER_ID = "-1";
	
	/**
	 * Joins the ids in mCurrentParentIdStr and the titles in mCurrentParentTitle; an id or title
	 * containing it would split into extra segments.
	 */
	private static final String SEPARATOR = "------";
	
	private Context mContext;

	private UserBean mUserBean;
	
	
	private RelativeLayout mSearchEaraRl;
	
	/**
	 * Set after the first fetch, so a recreated view reuses mData4Show and the activity cache
	 * instead of downloading again.
	 */
	private Boolean mHaveLoaded = false;
	
	private XListView mUserItemLv;
	private ChooseOrgsListAdapter mUserListAdapter;
	
	/**
	 * Rows on screen: the cache entries whose parent id equals mCurrentParentId. The adapter holds
	 * this same list, so it is cleared and refilled in place, never replaced.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	private Map<Integer, ContactsBean> mSelectedUsers = null;
	private List<ContactsBean> mData4Cache = null;
	
	private Button mParentBackBtn;
	private TextView mParentTitleTv;
	/**
	 * 0 is the root level; only there does the back button finish the activity.
	 */
	private int mCurrentParentId = 0;
	/**
	 * Ids from the root joined by SEPARATOR, e.g. "0------5------9" after entering org 5 and then
	 * org 9.
	 */
	private String mCurrentParentIdStr = DEFAULT_PARENT_ID;
	private String mCurrentParentTitle = "选择组织";
	
	//用于回调
	ChooseOrgsSettingActivity mAct;
	
	private ContactApi mContactApi = new ContactApi();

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
		
		// The selection map and the cache come from the activity, so this fragment, the
		// selected-items fragment and both adapters work on the same objects.
		mAct = (ChooseOrgsSettingActivity) getActivity();
		mSelectedUsers = mAct.getSelectedUsers();
		mData4Cache = mAct.getDataCache();
		
		// The title and back button belong to the activity's top bar, not to this fragment's
		// layout.
		mParentTitleTv = (TextView) mAct.findViewById(R.id.act_topbar_title_tv);
		
		mParentTitleTv.setText(mCurrentParentTitle);
		
		mParentBackBtn = (Button) mAct.findViewById(R.id.act_topbar_back_btn);
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		mUserListAdapter = new ChooseOrgsListAdapter(mAct, mContext, mData4Show,mData4Cache,mSelectedUsers,0);
		mUserItemLv.setAdapter(mUserListAdapter);
		// The back listener is attached only together with the first fetch; later recreations keep
		// the listener already set on the activity's button.
		if (!mHaveLoaded) {
			mParentBackBtn.setOnClickListener(onClick);
			new GetOrgnizeListAsyncTask().execute();
			mHaveLoaded = true;
		} else {// for org
			refreshListView();
		}

		return layout;
	}
	
	/**
	 * 返回按钮事件
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(mCurrentParentId != 0){
				// Pops the last id from the path and returns the new last one: "0------5------9"
				// yields 5 and leaves "0------5".
				mCurrentParentId = generateCurrentParentId();
				refreshUIView();
			}else{
				getActivity().finish();
			}
		}
		
	};

	/**
	 * listitem点击进入下级组织事件
	 * */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
			// Position 0 is the XListView header, so list position n maps to mData4Show index n-1.
			ContactsBean contactsBean = mData4Show.get(arg2-1);//去掉headview
			
			if (contactsBean != null) {
				int parentId = contactsBean.getRemoteId(); 
				// The path is extended before mCurrentParentId changes, so both agree when
				// refreshUIView filters.
				mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR + parentId;
				mCurrentParentId = parentId;
				refreshUIView();
			}
			
			
			mUserListAdapter.notifyDataSetChanged();
		}
	};
	
	
	 
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Stops the list's refresh and load-more indicators and stamps the time; pull actions are
	 * disabled, so only the fetch calls this.
	 */
	private void onLoad() {
		mUserItemLv.stopRefresh();
		mUserItemLv.stopLoadMore();
		mUserItemLv.setRefreshTime(DateUtil.getCurrentDate());

	}

	private class GetOrgnizeListAsyncTask extends AsyncTask<String, String, String> {

		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// The whole list is fetched once; moving between levels afterwards filters locally
			// without network calls.
			return mContactApi.getContacts(0, 2);
		}

		@Override
		protected void onPostExecute(String result) {
			
			dlg.closeDlg();
			
			onLoad();
			
			// Any result other than "success" goes with the API response code to the main tab
			// activity's handler, and both lists are left as they were.
			if (result.equals("success")) {
				
				List<ContactsBean> contactsBeans = mContactApi.getContactsBean();
				
				if(mData4Show.size()>0){
					mData4Show.clear();
				}
				
				// Cleared and refilled in place because the activity and the adapters hold
				// references to this list.
				if(mData4Cache.size()>0){
					mData4Cache.clear();
				}
				
				if (contactsBeans.size() > 0) {
					for(int i=0;i<contactsBeans.size();i++){
						mData4Cache.add(contactsBeans.get(i));
					}
				}
				
				//数据根据父ID过滤显示
				refreshUIView();

			} else {

				TabMainActivity.mInstance.handleResultInfo(mContext,
						result, mContactApi.getResponseCode());
			}
			super.onPostExecute(result);

		}

		
	}
	
	/**
	 * 更新界面ListView数据
	 */
	private void refreshUIView(){
		filterDataByParentId(mCurrentParentId);
		refreshListView();
	}

	/**
	 * 更新ListView数据
	 */
	private void refreshListView(){
		if(mUserListAdapter != null){
			mUserListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 根据父ID来过滤数据源
	 * @param oldParentId
	 */
	private void filterDataByParentId(int oldParentId){
		
		// Rows are kept when their parent id equals mCurrentParentId; null entries in the cache
		// are skipped.
		if(mData4Show != null && mData4Show.size()>0){
			mData4Show.clear();
		}
		
		if(mData4Cache.size() != 0){
			for(int i=0;i<mData4Cache.size();i++){
				ContactsBean obj = mData4Cache.get(i);
				if(obj!=null){//避免空指针
					if(obj.getParentId()==mCurrentParentId){
						mData4Show.add(obj);
					}
				}
			}
		}
	}
	
	/**
	 * 生成父Title
	 * @return
	 */
	private String generateTitleName(){
		// Same pop logic as generateCurrentParentId applied to mCurrentParentTitle:
		// "选择组织------A------B" returns "A" and leaves "选择组织------A"; with a single segment it
		// returns "选择组织" and changes nothing.
		String[] arrTemp = mCurrentParentTitle.split(SEPARATOR);
		String parentTitle = "选择组织";
		if(arrTemp.length>1){
			parentTitle = arrTemp[arrTemp.length -2];
			if(arrTemp.length == 2){
				mCurrentParentTitle = "选择组织";
			}else if(arrTemp.length > 2){
				String tempTitle = "选择组织";
				for(int i=1;i<arrTemp.length-1;i++){
					tempTitle+=SEPARATOR + arrTemp[i];
				}
				mCurrentParentTitle = tempTitle;
			}
		}
		return parentTitle;
	}
	
	/**
	 * 生成父ID
	 * @return
	 */
	private int generateCurrentParentId(){
		// With "0------5" the split has two parts, so the path resets to "0" and 0 is returned;
		// with only "0" nothing changes and 0 is returned.
		int parentId = 0;
		String[] arrTemp = mCurrentParentIdStr.split(SEPARATOR);
		if(arrTemp.length >1){
			parentId = Integer.valueOf(arrTemp[arrTemp.length - 2]);
			if(arrTemp.length == 2){
				mCurrentParentId = 0;
				mCurrentParentIdStr = DEFAULT_PARENT_ID;
			}else if(arrTemp.length > 2){
				String tempTitle = DEFAULT_PARENT_ID;
				for(int i=1; i<arrTemp.length-1;i++){
					tempTitle+=SEPARATOR+arrTemp[i];
				}
				mCurrentParentIdStr = tempTitle;
			}
		}
		return parentId;
	}

	public void resetView() {

		// Hides the soft keyboard using the title view's window token, then reattaches the row
		// listener and redraws so check boxes reflect selections changed elsewhere.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mParentTitleTv
				.getWindowToken(), 0);
		

		mUserItemLv.setOnItemClickListener(onItemClick);

		refreshListView();

		
	}
	
	@Override
	public void onDestroy() {
		// This also empties the activity's cache, since both fields refer to the same list.
		mData4Show.clear();
		mData4Cache.clear();

		super.onDestroy();		
	}
}
