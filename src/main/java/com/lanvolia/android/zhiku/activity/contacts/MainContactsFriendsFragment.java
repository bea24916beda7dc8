/*
 * Shows the contacts tab: at the top level a list of favourite contacts fetched through FriendApi,
 * and below it organization levels fetched through ContactApi. Tapping a type 2 row drills into
 * that organization, and tapping any other row opens PersonalCardActivity. The current path is
 * kept as two SEPARATOR-joined stacks, one of parent ids and one of titles;
 * GetOrgnizeListAsyncTask pushes onto them and back2LastDir4Act pops them. Loaded levels are also
 * kept in mContactData4Cache, so going back filters that cache instead of refetching. Nothing
 * loads until the host activity calls resetView while tab 1 is current; that call runs the first
 * fetch, registers both receivers and binds the list listeners.
 */
package com.lanvolia.android.zhiku.activity.contacts;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.FriendApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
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

/**
 * <p>
 * Title: Zhiku Project
 * </p>
 * <p>
 * Description:组织结构列表
 * </p>
 * 
 */
public class MainContactsFriendsFragment  extends Fragment implements XListView.IXListViewListener{
	/**
	 * Joins the segments of both path strings; generateTitleName and generateCurrentParentId split
	 * on it to pop one level.
	 */
	private static final String SEPARATOR = "------";
	public static final String DEFAULT_PARENT_ID = "0";
	public static final String DEFAULT_ORDER_ID = "-1";
	/**
	 * Request code for the card activity, matched again in onActivityResult.
	 */
	public static final int CONTACTS_FRIEND_RESULT = 4;
	
	/**
	 * Set by resetView as soon as the first fetch starts and cleared in onDestroyView, so a
	 * recreated view triggers a fresh fetch and rebinding on the next resetView.
	 */
	private Boolean mHaveLoaded = false;
	private XListView mOrgnizeListLv;
	private FriendApi mFriendApi = new FriendApi();
	private ContactApi mContactApi = new ContactApi();
	private Context mContext;
	/**
	 * Rows shown at the top level (mCurrentParentId 0); rebuilt from mSelectedUsers by
	 * resetData4ShowList.
	 */
	private List<ContactsBean> mFriendData4Show = new ArrayList<ContactsBean>();
	/**
	 * Rows of the organization currently open; set to null in onDestroy, which pending tasks
	 * check.
	 */
	private List<ContactsBean> mContactData4Show = new ArrayList<ContactsBean>();
	/**
	 * Every contact row loaded at any level, used by filterDataByParentId when going back;
	 * clearCacheData can leave null slots that each reader skips.
	 */
	private List<ContactsBean> mContactData4Cache = new ArrayList<ContactsBean>();
	private AppContextData mAppContextData;
	/**
	 * 0 means the top-level friend list; any other value is the remote id of the open
	 * organization.
	 */
	private int mCurrentParentId = 0;
	/**
	 * Id stack, e.g. "0------12------34" after drilling into 12 and then 34.
	 */
	private String mCurrentParentIdStr = DEFAULT_PARENT_ID;
	/**
	 * Title stack in the same shape, e.g. "联系人------A------B"; popped by generateTitleName.
	 */
	private String mCurrentParentTitleStr = "联系人";
	/**
	 * Title of this instance's current level; resetView restores the top bar from it.
	 */
	private String mFriendParentTitle = "联系人";
	private TextView mParentTitleTv;
	private Button mParentBackBtn;
	private Button mParentRefreshBtn;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;	
	private View mDividerView;
	/**
	 * Map from the activity keyed by remote id; holds the friend rows plus beans whose friend flag
	 * was changed on a card, and is the source resetData4ShowList rebuilds the friend list from.
	 */
	private Map<Integer, Object> mSelectedUsers = null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ContactsRefreshRecevier mContactsRefreshRecevier = null;
	TabMainContactsActivity mAct;
	/**
	 * Index into the shown list of the row whose card was last opened, read back when that card
	 * returns.
	 */
	private int mItemPos = 0;
	/**
	 * One field for every waiting dialog, so each task closes whichever dialog was assigned last.
	 */
	WaitingDialog dlg = null;
	MainContactsAdapter mMainOrgnizeListAdapter;
		
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	     if (container == null) {
	         // Currently in a layout without a container, so no reason to create our view.
	         return null;
	     }
	     // Only the list and empty-content views live in this layout; the top bar views come from
	     // the activity in findAndSetView.
	     LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.act_main_orgnizelist, container, false);
	     mAct = (TabMainContactsActivity)getActivity();
	     // Taken here because resetView and both tasks read and clear this map.
	     mSelectedUsers = mAct.getSelectedUsers();
	     findAndSetView(ll);	
	     return ll;
	  }
	  
	  
	  @Override
	  public void onCreate(Bundle state) {
	     super.onCreate(state);
	     mAct = (TabMainContactsActivity)getActivity();
	     mContext = mAct;
	  }
	  
	  @Override
	  public void onDestroyView() {
	        super.onDestroyView();
	        mHaveLoaded = false;
	  }
	 
	  
	/**
	 * 初始化获取控件信息
	 * 
	 * @param v
	 */
	private void findAndSetView(View v) {
		mOrgnizeListLv = (XListView) v.findViewById(R.id.act_orgnizelist_all_mlv);
		mEmptyContentLL = (RelativeLayout) v.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) v.findViewById(R.id.act_fragment_content_tv);
		// The top bar belongs to the activity's layout, so these four views are looked up through
		// getActivity() rather than the inflated view.
		mDividerView = (View) getActivity().findViewById(R.id.act_topbar_line_view);
		mParentBackBtn = (Button) getActivity().findViewById(R.id.act_topbar_back_btn);
		mParentRefreshBtn = (Button) getActivity().findViewById(R.id.act_topbar_refresh_btn);
		mParentTitleTv = (TextView)  getActivity().findViewById(R.id.act_topbar_title_tv);
	}
	
	private void onLoad() {		
		// Both tasks call this before checking the result, so a failed request still ends the pull
		// spinner.
		mOrgnizeListLv.stopRefresh();
		mOrgnizeListLv.stopLoadMore();
		mOrgnizeListLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the current level with refreshType "0" (replace) and an empty
		// name, so neither path stack grows.
		if(mCurrentParentId == 0)
			new GetFriendsAsyncTask().execute(new String[] {DEFAULT_ORDER_ID,"0"});
		else
			new GetOrgnizeListAsyncTask().execute(new String[] {mCurrentParentId+"",DEFAULT_ORDER_ID,"","0"});
	}

	@Override
	public void onLoadMore() {

	}
	

	private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
						
			// Clears any highlighted row before the list changes or a card opens.
			if(mMainOrgnizeListAdapter != null){				
				mMainOrgnizeListAdapter.initCurrentPosition();
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
			mAct.mLastPosRemoteId = -1;
			
			ContactsBean bean;
			if (mCurrentParentId == 0) {
				// List positions are one higher than indexes into the data lists, hence the
				// subtraction; the branch must match the list refreshListView bound for this
				// level.
				bean = mFriendData4Show.get(position - 1);
			} else {
				bean = mContactData4Show.get(position - 1);
			}
			
			// Type 2 rows are drilled into: the task gets the row's remote id as parent id and its
			// name, and on success pushes both onto the path stacks.
			if (bean.getType() == 2) {
				dlg = new WaitingDialog(mAct, "正在加载");
				dlg.showDlg();
				new GetOrgnizeListAsyncTask().execute(new String[] {
						bean.getRemoteId() + "", DEFAULT_ORDER_ID,
						bean.getName(), "0" }); 
			} else {			
				// Stored so onActivityResult can find this row again when the card returns.
				mItemPos = position - 1;
				skip2PersonalCardActivity(bean.getRemoteId(), bean.isFriend());
			}
		}
	};
	

	
	/**
	 * Takes params {orderId, refreshType}; refreshType 0 or 2 replaces the friend list, 1 appends
	 * a page.
	 */
	private class GetFriendsAsyncTask extends AsyncTask<String, String, String> {
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			String orderId = params[0];
			refreshType = Integer.valueOf(params[1]);
			if (refreshType == 0 || refreshType == 2) {
				publishProgress();
			}
			return mFriendApi.getFriends(orderId);
		}

		@Override
		protected void onPostExecute(String result) {		
			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			// Any result other than "success" goes to handleResultInfo with the API's response
			// code and leaves the lists untouched.
			if (result.equals("success")) {
				List<ContactsBean> beans = mFriendApi.getmUsers();
				switch (refreshType) {
				case 0:
				case 2:
					if (mFriendData4Show.size() > 0) {
						mFriendData4Show.clear();
					}
					// The map is emptied so the fresh server list becomes its content; flags set
					// earlier through cards are dropped with it.
					mSelectedUsers.clear();
					
					if (beans.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);					
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("您目前还没有常用的联系人，您可以在“TA人名片”中添加常用联系人");
					}
					
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							ContactsBean bean = beans.get(i);
							if (bean != null) {
								mFriendData4Show.add(bean);
								mSelectedUsers.put(bean.getRemoteId(), bean);
							}
						}
						// 根据mSelectedUsers重建mFriendData4Show
						resetData4ShowList();
					}				
					refreshListView();
					CommonUtils.log("i", "================>","beans.size()=" + beans.size());
					break;

				case 1:
					if (beans.size() > 0) {
						ContactsBean beanNew = beans.get(beans.size() - 1);
						// A page is appended only when its last remote id differs from the current
						// last row, so a repeated page is ignored; both map and list get the new
						// beans.
						ContactsBean beanOld = mFriendData4Show.get(mFriendData4Show.size() - 1);
						if (beanNew == null || beanOld == null
								|| beanNew.getRemoteId() != beanOld.getRemoteId()) {
							for (int i = 0; i < beans.size(); i++) {
								mFriendData4Show.add(beans.get(i));
								mSelectedUsers.put(beans.get(i).getRemoteId(),
										beans.get(i));
							}
							refreshListView();							
						}
						CommonUtils.log("i", "================>","beans.size()=" + beans.size());
					}
					break;
				default:
					break;
				}
				// 添加联系人至mSelectedUsers列表中
				addFriends2Hashmap();
				// 关闭底部加载更多
				mOrgnizeListLv.setPullLoadEnable(false);
				// Photos are requested for the whole friend list after every successful load, not
				// just new rows.
				loadPhoto(mFriendData4Show);
			} else
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mFriendApi.getResponseCode());
			super.onPostExecute(result);
		}
	}

	/**
	 * Takes params {parentId, orderId, orgName, refreshType}; an empty orgName means a reload of
	 * the current level rather than a drill-down.
	 */
	private class GetOrgnizeListAsyncTask extends
			AsyncTask<String, String, String> {
		String orgName = "";
		int parentId = 0;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			parentId = Integer.valueOf(params[0]);
			final String orderId = params[1];
			orgName = params[2];
			refreshType = Integer.valueOf(params[3]);
			// Always asks for the first page of the given parent.
			return mContactApi.getContacts(parentId, 0);
		}

		@Override
		protected void onPostExecute(String result) {	

			if (dlg != null) {
				dlg.closeDlg();
			}
			// onDestroy nulls these lists, so a task finishing after destruction returns here
			// before touching any view.
			if (mContactData4Show == null || mContactData4Cache == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				mAct.mLastPosRemoteId = -1;

				if (mMainOrgnizeListAdapter != null) {
					mMainOrgnizeListAdapter.initCurrentPosition();
					mMainOrgnizeListAdapter.notifyDataSetChanged();
				}
				// Pushes the id only when it differs from the current one, so reloading the same
				// level leaves the stack unchanged; e.g. "0------12" plus parent 34 becomes
				// "0------12------34" with mCurrentParentId 34.
				if (parentId != 0 && mCurrentParentId != parentId) {
					mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR
							+ parentId;
					mCurrentParentId = parentId;		
				}
				// The title is pushed only for a drill-down; mCurrentParentId is already updated,
				// so refreshTopUI shows the back button.
				if (!orgName.equals("")) {
					mCurrentParentTitleStr += SEPARATOR + orgName;
					refreshTopUI(orgName);
				}
				// Loading parent 0 resets both stacks and the stored title to the root.
				if (parentId == 0) {
					mCurrentParentId = 0;
					mCurrentParentIdStr = DEFAULT_PARENT_ID;
					mCurrentParentTitleStr = "联系人";
					mFriendParentTitle = "联系人";
				}
				List<ContactsBean> beans = mContactApi.getContactsBean();
				switch (refreshType) {
				case 0:
				case 2:
					if (mContactData4Show != null
							&& mContactData4Show.size() > 0) {
						mContactData4Show.clear();
					}				
					if (beans.size() > 0) {		
						for (int i = 0; i < beans.size(); i++) {
							ContactsBean bean = beans.get(i);
							if (bean != null) {
								mContactData4Show.add(bean);
							}
						}						
						// 把CacheList中的父ID为mCurrentParentId的缓存清空
						clearCacheData();
						// 添加联系人至CacheList列表中
						addContacts2CacheList(beans);
					}
					refreshListView();
					loadPhoto(mContactData4Show);
					break;
				case 1:
					if (beans.size() > 0) {
						// Same repeated-page check as the friend task, comparing the last remote
						// ids.
						ContactsBean beanNew = beans.get(beans.size() - 1);
						ContactsBean beanOld = mContactData4Show.get(mContactData4Show.size() - 1);
						if (beanNew == null || beanOld == null
								|| beanNew.getRemoteId() != beanOld.getRemoteId()) {
							for (int i = 0; i < beans.size(); i++) {
								mContactData4Show.add(beans.get(i));
							}
							// 添加联系人至CacheList列表中
							addContacts2CacheList(beans);						
							refreshListView();
							loadPhoto(mContactData4Show);
						}
					}
					break;
				default:
					break;
				}
				// Runs after every successful load, including an append that added nothing.
				if (mContactData4Show.size() > 0) {
					mEmptyContentLL.setVisibility(View.GONE);					
				} else {
					mEmptyContentLL.setVisibility(View.VISIBLE);
					mEmptyContentTv.setText("该组织下暂无联系人");
				}	
			} else
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mContactApi.getResponseCode());
			super.onPostExecute(result);
		}
	}

	// 把所有联系人添加至mSelectedUsers列表中
	private void addFriends2Hashmap() {		
		// With the map empty after a reload, this fills it with every non-null friend row.
		for (int i = 0; i < mFriendData4Show.size(); i++) {
			ContactsBean bean = mFriendData4Show.get(i);
			if (bean != null) {
				if (!mSelectedUsers.containsKey(bean.getRemoteId())) {
					mSelectedUsers.put(bean.getRemoteId(), bean);
				}				
			}
		}
	}

	/**
	 * Rebuilds the friend list from the map in two passes: person rows (type 1) flagged as friends
	 * first, then friend-flagged rows of any other type; order within each pass follows the map's
	 * iteration order.
	 */
	private void resetData4ShowList() {
		if (mFriendData4Show.size() > 0) {
			mFriendData4Show.clear();
		}		
		Iterator<Map.Entry<Integer, Object>> itUser = mSelectedUsers.entrySet()
				.iterator();
		while (itUser.hasNext()) {
			Map.Entry<Integer, Object> entry = (Map.Entry<Integer, Object>) itUser
					.next();
			ContactsBean bean = (ContactsBean) entry.getValue();
			if (bean != null && bean.getType() == 1 && bean.isFriend()) {
				mFriendData4Show.add(bean);
			}
		}
		Iterator<Map.Entry<Integer, Object>> itOrg = mSelectedUsers.entrySet()
				.iterator();
		while (itOrg.hasNext()) {
			Map.Entry<Integer, Object> entry = (Map.Entry<Integer, Object>) itOrg
					.next();
			ContactsBean bean = (ContactsBean) entry.getValue();
			if (bean != null && bean.getType() != 1 && bean.isFriend()) {
				mFriendData4Show.add(bean);
			}
		}
		
		// Sets the empty message itself because resetView calls this before refreshListView
		// rebinds the list.
		if (mFriendData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);					
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("您目前还没有常用的联系人，您可以在“TA人名片”中添加常用联系人");
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param beans
	 */
	private void loadPhoto(List<ContactsBean> beans) {
		// Only person rows (type 1) get a photo request, keyed by the remote id as a string; a
		// list without persons starts no download task.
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

	private void refreshTopUI(String title) {
		// Reads mCurrentParentId, so callers must update it first; the back button and divider
		// show only below the top level.
		if (mCurrentParentId == 0) {
			mParentBackBtn.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		} else {
			mParentBackBtn.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}
		mParentTitleTv.setText(title);	
		// Kept so resetView can restore the title when the tab is shown again.
		mFriendParentTitle = title;
	}

	// 跳转到名片界面
	private void skip2PersonalCardActivity(int con_id, boolean isFriendFlag) {
		// Passes the row's remote id and friend flag; starting from the fragment routes the result
		// to this fragment's onActivityResult with CONTACTS_FRIEND_RESULT.
		Intent intent = new Intent(mContext, PersonalCardActivity.class);
		intent.putExtra("friendId", con_id);
		intent.putExtra("isFriend", isFriendFlag);
		startActivityForResult(intent,CONTACTS_FRIEND_RESULT);
	}


	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		// Only RESULT_OK with CONTACTS_FRIEND_RESULT changes any data; every other combination is
		// ignored.
		switch (resultCode) {
		case android.app.Activity.RESULT_OK:
			boolean isFriendFlag = false;
			switch (requestCode) {				
			case CONTACTS_FRIEND_RESULT:
				// 联系人标签带回来的值
				if (mCurrentParentId == 0) {
					if (mFriendData4Show != null && mFriendData4Show.size() > 0) {
						// A missing "isFriendFlag" extra reads as false, which counts as removal
						// from the favourites.
						isFriendFlag = data.getExtras().getBoolean("isFriendFlag", false);
						// At the top level an unfriended row is flagged false and stored in the
						// map, so later rebuilds skip it, then removed from the list; if still a
						// friend nothing changed and the list is left as is.
						if (!isFriendFlag) {					
							ContactsBean bean = mFriendData4Show.get(mItemPos);
							if (bean != null) {
								bean.setFriend(isFriendFlag);
								mSelectedUsers.put(bean.getRemoteId(), bean);					
							}
							mFriendData4Show.remove(mItemPos);
						} else {
							// 值没有改变时，不刷新列表
							return;
						}	
					} else {
						// 列表数据为空时，直接退出
						return;
					}				
				} else {
					if (mContactData4Show != null && mContactData4Show.size() > 0) {
						// 取出点击行的状态
						isFriendFlag = data.getExtras().getBoolean("isFriendFlag", false);	
						// Below the top level the tapped bean is updated and a matching person in
						// the friend list is synced or removed; a newly added friend is only
						// stored in the map and appears once resetData4ShowList next runs.
						ContactsBean bean = mContactData4Show.get(mItemPos);
						if (bean != null) {
							bean.setFriend(isFriendFlag);	
							// 用id找出是否包含在FriendData4Show并且更新状态
							for (int i = 0; i < mFriendData4Show.size(); i++) {
								ContactsBean tempBean = mFriendData4Show.get(i);
								if (tempBean != null && tempBean.getType() == 1) {
									if (tempBean.getRemoteId() == bean.getRemoteId()) {
										tempBean.setFriend(isFriendFlag);
										if (!isFriendFlag) {
											// 从mFriendData4Show中删除该联系人信息																							
											mFriendData4Show.remove(i);	
										}
										break;
									}					
								}
							}
							mSelectedUsers.put(bean.getRemoteId(), bean);
						}	
					} else {
						// 列表数据为空时，直接退出
						return;
					}				
				}	
				refreshListView();
				// Resets the remembered row after the list has been rebuilt.
				mItemPos = 0;			
				break;
			default:
				break;
			}
			break;
		case android.app.Activity.RESULT_CANCELED:
			break;
		}
	}
	
	
	// 把mContactData4Show添加至CacheList
	private void addContacts2CacheList(List<ContactsBean> beans) {		
		// Each bean is checked against the whole cache, so adding n beans to a cache of m entries
		// costs about n times m comparisons.
		if (beans == null || beans.size() == 0) {
			return;
		}
		for (int i = 0; i < beans.size(); i++) {
				ContactsBean bean = beans.get(i);
				if (bean != null) {
					// 不包含的情况下，才会添加
					if (!isContainsObj(bean)) {
						mContactData4Cache.add(bean);
					}				
				}
		}
	}

	// 判断mContactData4Cache是否包含beanOld
	private boolean isContainsObj(ContactsBean beanOld) {
		// Two beans count as the same only when name, parent id, type and remote id all match;
		// null cache slots are skipped.
		boolean flag = false;
		if (mContactData4Cache != null && mContactData4Cache.size() > 0) {
			for (int i = 0; i < mContactData4Cache.size(); i++) {
				ContactsBean bean = mContactData4Cache.get(i);
				if (bean != null) {
					if (bean.getName().equals(beanOld.getName())) {
						if (bean.getParentId() == beanOld.getParentId()) {
							if (bean.getType() == beanOld.getType()
									&& bean.getRemoteId() == beanOld.getRemoteId()) {
								flag = true;
								break;
							}
						}
					}
				}
			}
		}
		return flag;
	}

	// 通过父ID来筛选mContactData4Cache中父ID为mCurrentParentId值的数据，加至mContactData4Show
	private void filterDataByParentId(int oldParentId) {
		// Fills the shown list from cached rows whose parent is mCurrentParentId, ordered persons
		// (type 1), then organizations (type 2), then type 3; rows of other types and null slots
		// are dropped.
		if (mContactData4Show != null && mContactData4Show.size() > 0) {
			mContactData4Show.clear();
		}
		if (mContactData4Cache.size() == 0) {
			return;
		}
		// 联系人从之前父ID下找数据
		for (int i = 0; i < mContactData4Cache.size(); i++) {
			ContactsBean bean = mContactData4Cache.get(i);
			if (bean != null) {
				if (bean.getParentId() == mCurrentParentId && bean.getType() == 1) {				
					mContactData4Show.add(bean);				
				}				
			}
		}
		for (int i = 0; i < mContactData4Cache.size(); i++) {
			ContactsBean bean = mContactData4Cache.get(i);
			if (bean != null) {
				if (bean.getParentId() == mCurrentParentId && bean.getType() == 2) {				
					mContactData4Show.add(bean);				
				}				
			}
		}
		for (int i = 0; i < mContactData4Cache.size(); i++) {
			ContactsBean bean = mContactData4Cache.get(i);
			if (bean != null) {
				if (bean.getParentId() == mCurrentParentId && bean.getType() == 3) {				
					mContactData4Show.add(bean);				
				}				
			}
		}
	}

	// 把父ID为mCurrentParentId的缓存清空
	private void clearCacheData() {
		// At the top level the whole cache is dropped; otherwise matching entries are set to null
		// rather than removed, which keeps indexes stable inside this loop.
		if (mContactData4Cache.size() > 0) {
			if (mCurrentParentId == 0) {
				mContactData4Cache.clear();
			} else {
				for (int i = 0; i < mContactData4Cache.size(); i++) {
					ContactsBean bean = mContactData4Cache.get(i);
					if (bean != null) {
						if (bean.getParentId() == mCurrentParentId) {
							mContactData4Cache.set(i, null);
						}
					}
				}
			}
		}
	}

	// 根据当前的mCurrentParentTitleStr产生标题栏名称	
	private String generateTitleName() {
		// Pops one title: "联系人------A------B" becomes "联系人------A" and returns "A"; "联系人------A"
		// becomes "联系人" and returns "联系人"; a single segment returns "联系人" unchanged.
		String newStr = "联系人";
		String[] arr = mCurrentParentTitleStr.split(SEPARATOR);
		if (arr.length > 1) {
			if (arr.length == 2) {
				mCurrentParentTitleStr = "联系人";
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr += SEPARATOR + arr[i];
				}
				mCurrentParentTitleStr = newStr;
			}
			newStr = arr[arr.length - 2];
		}
		return newStr;
	}
	
	// 根据当前的mCurrentParentIdStr产生当前父ID
	private int generateCurrentParentId() {
		// Pops one id and returns the new parent: "0------12------34" becomes "0------12" and
		// returns 12; "0------12" resets to "0" with mCurrentParentId 0 and returns 0; "0" returns
		// 0.
		int parentId = 0;	
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		if (arr.length > 1) {
			String newStr = DEFAULT_PARENT_ID;
			if (arr.length == 2) {				
				newStr = DEFAULT_PARENT_ID;				
				mCurrentParentId = 0;
				mCurrentParentIdStr = DEFAULT_PARENT_ID;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr += SEPARATOR + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			parentId = Integer.valueOf(arr[arr.length - 2]);			
		}
		return parentId;
	}

		
	
	@Override
	public void onDestroy() {	
		//取消最后一次点击
		mAct.mLastPosRemoteId = -1;
		// Nulling both lists makes a still-running GetOrgnizeListAsyncTask return at its null
		// check.
		if (mContactData4Show != null) {
			mContactData4Show.clear();
			mContactData4Show = null;
		}
		if (mContactData4Cache != null) {
			mContactData4Cache.clear();
			mContactData4Cache = null;
		}
		// The receivers are registered on the activity context in resetView, so they are
		// unregistered here rather than in onDestroyView.
		if (mPhotoRefreshRecevier != null)
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		if (mContactsRefreshRecevier != null)
			mContext.unregisterReceiver(mContactsRefreshRecevier);
		System.gc();
		super.onDestroy();
	}


	private void refreshListView() {
		// A new adapter is built on every call: mode 1 over the friend list at the top level, mode
		// 0 over the organization rows otherwise.
		if (mCurrentParentId == 0) {
			mMainOrgnizeListAdapter = new MainContactsAdapter(mContext,
					getActivity(), mFriendData4Show, 1, mSelectedUsers);
		} else {			
			mMainOrgnizeListAdapter = new MainContactsAdapter(mContext,
					getActivity(), mContactData4Show, 0, mSelectedUsers);
		}
		mOrgnizeListLv.setAdapter(mMainOrgnizeListAdapter);	
		if (mCurrentParentId == 0) {
			if (mFriendData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);					
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("您目前还没有常用的联系人，您可以在“TA人名片”中添加常用联系人");
			}	
		} else {
			if (mContactData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);					
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("该组织下暂无联系人");
			}	
		}
	}
	
	
	public void resetView() {
		// Does nothing unless tab index 1 is current.
		if (mAct.getCurrentTab() == 1) {
			// First call for this view: fetches the current level, registers the receivers and
			// wires the refresh button.
			if (!mHaveLoaded) {
				mParentRefreshBtn.setVisibility(View.GONE);
				dlg = new WaitingDialog(mAct, "正在加载");
				dlg.showDlg();			
				if (mCurrentParentId == 0) {
					new GetFriendsAsyncTask().execute(new String[] {
							DEFAULT_ORDER_ID, "0" });
				} else {
					new GetOrgnizeListAsyncTask()
					.execute(new String[] {
							mCurrentParentId + "",
							DEFAULT_ORDER_ID, "", "0" });
				}
				// Set before the fetch finishes, so a second call during loading takes the restore
				// branch.
				mHaveLoaded = true;
				// Guarded by null because the receivers outlive the view; a reload after
				// onDestroyView must not register them twice.
				if (mPhotoRefreshRecevier == null) {
					IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
					mPhotoRefreshRecevier = new PhotoRefreshRecevier();
					mContext.registerReceiver(mPhotoRefreshRecevier, filter);
				}
				if (mContactsRefreshRecevier == null) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("BROADCAST_CONTACTS_FRIEND_ADD");
					filter.addAction("BROADCAST_CONTACTS_FRIEND_DELETE");
					mContactsRefreshRecevier = new ContactsRefreshRecevier();
					mContext.registerReceiver(mContactsRefreshRecevier, filter);
				}
				mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						dlg = new WaitingDialog(mAct, "正在加载");
						dlg.showDlg();
						if (mCurrentParentId == 0) {
							new GetFriendsAsyncTask().execute(new String[] {
									DEFAULT_ORDER_ID, "0" });
						} else {
							new GetOrgnizeListAsyncTask()
							.execute(new String[] {
									mCurrentParentId + "",
									DEFAULT_ORDER_ID, "", "0" });
						}
					}
				});
			} else {
				// Later calls refetch nothing: the top bar is rebuilt from stored state, with -1
				// also treated as the top level.
				mParentRefreshBtn.setVisibility(View.GONE);
				if (mCurrentParentId == 0 || mCurrentParentId == -1) {
					mParentBackBtn.setVisibility(View.GONE);
					mDividerView.setVisibility(View.GONE);
				} else {
					mParentBackBtn.setVisibility(View.VISIBLE);
					mDividerView.setVisibility(View.VISIBLE);
				}	
				mParentRefreshBtn.setVisibility(View.GONE);
				mParentTitleTv.setText(mFriendParentTitle);	
				// The friend list is rebuilt from the map to pick up flags changed since, then
				// refreshListView binds the list that matches the level.
				resetData4ShowList();
				mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg = new WaitingDialog(mAct, "正在加载");
						dlg.showDlg();
						
						if (mCurrentParentId == 0) {
							new GetFriendsAsyncTask().execute(new String[] {
									DEFAULT_ORDER_ID, "0" });
						} else {
							new GetOrgnizeListAsyncTask()
							.execute(new String[] {
									mCurrentParentId + "",
									DEFAULT_ORDER_ID, "", "0" });
						}
					}
				});	
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mParentTitleTv.getWindowToken(), 0);
				refreshListView();
			}
			// Listeners are bound on every call, in both branches.
			mOrgnizeListLv.setOnItemClickListener(onItemClick);
			mOrgnizeListLv.setPullLoadEnable(false);
			mOrgnizeListLv.setPullRefreshEnable(true);
			mOrgnizeListLv.setXListViewListener(this);
			mOrgnizeListLv.setOnScrollListener(onScrollEvent);		
			mParentBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back2LastDir4Act();			
				}
			});
		}
	}
	
	/**
	 * Steps one level up using the cache only, with no network call.
	 */
	public void back2LastDir4Act() {
		//取消最后一次点击
		mAct.mLastPosRemoteId = -1;
		if(mMainOrgnizeListAdapter != null){				
			mMainOrgnizeListAdapter.initCurrentPosition();
			mMainOrgnizeListAdapter.notifyDataSetChanged();
		}
		// At the top level the back button is hidden, so the activity's homeEvent runs; the method
		// still continues, and the pop below yields 0 and rebuilds the friend list.
		if (mParentBackBtn.getVisibility() == View.GONE) {
			mAct.mTabMain.homeEvent();
    	}
		// Must run before the filter and refreshTopUI, since both read the popped
		// mCurrentParentId.
		mCurrentParentId = generateCurrentParentId();			
		if (mCurrentParentId == 0) {				
			resetData4ShowList();
			mParentBackBtn.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		} else {
			filterDataByParentId(mCurrentParentId);	
			mParentBackBtn.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);	
		}
		// Pops the title stack in step with the id stack just popped.
		String title = generateTitleName();
		refreshTopUI(title);
		refreshListView();		
	}
	
	/**
	 * Toggles the remembered row: -1, then 12 selects 12, then 12 again clears it back to -1 and
	 * resets the adapter's highlighted position.
	 */
	public void refreshOptionMenu(int remoteId) {
		if (mAct.mLastPosRemoteId != remoteId) {
			mAct.mLastPosRemoteId = remoteId;		
		} else {
			mAct.mLastPosRemoteId = -1;	
			if(mMainOrgnizeListAdapter != null){				
				mMainOrgnizeListAdapter.initCurrentPosition();
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 广播
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the current adapter; no data changes.
			if (mMainOrgnizeListAdapter != null) {
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	public class ContactsRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the flag on the first matching cache row and first matching shown row by remote
			// id; nothing happens when the cache is empty, and neither the list is redrawn nor
			// mSelectedUsers touched.
			if (intent.getAction().equals("BROADCAST_CONTACTS_FRIEND_ADD")) {
				int con_id = intent.getIntExtra("con_id", 0);
				if (mContactData4Cache != null
						&& mContactData4Cache.size() > 0) {
					for (int i = 0; i < mContactData4Cache.size(); i++) {
						ContactsBean bean = mContactData4Cache.get(i);
						if (bean != null) {
							if (bean.getRemoteId() == con_id) {
								mContactData4Cache.get(i).setFriend(true);
								break;
							}
						}
					}				
					if (mContactData4Show != null && mContactData4Show.size() > 0) {
						for (int i = 0; i < mContactData4Show.size(); i++) {
							ContactsBean bean = mContactData4Show.get(i);
							if (bean != null) {				
								if (bean.getRemoteId() == con_id) {
									mContactData4Show.get(i).setFriend(true);
									break;
								}
							}
						}
					}				
				}				
			} else if (intent.getAction().equals("BROADCAST_CONTACTS_FRIEND_DELETE")) {
				// Mirrors the add branch with the friend flag set to false.
				int con_id = intent.getIntExtra("con_id", 0);
				if (mContactData4Cache != null
						&& mContactData4Cache.size() > 0) {
					for (int i = 0; i < mContactData4Cache.size(); i++) {
						ContactsBean bean = mContactData4Cache.get(i);
						if (bean != null) {
							if (bean.getRemoteId() == con_id) {
								mContactData4Cache.get(i).setFriend(false);
								break;
							}
						}
					}
					if (mContactData4Show != null && mContactData4Show.size() > 0) {
						for (int i = 0; i < mContactData4Show.size(); i++) {
							ContactsBean bean = mContactData4Show.get(i);
							if (bean != null) {
								if (bean.getRemoteId() == con_id) {
									mContactData4Show.get(i).setFriend(false);
									break;
								}
							}
						}	
					}				
				}				
			}			
		}
	}
	
	
	
}
