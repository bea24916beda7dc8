/*
 * Lets the user pick people inside ChooseUserActivity from a pull-to-refresh list that starts at
 * the friend list and drills down into organisation levels. At the root (mCurrentParentId 0),
 * GetFriendsAsyncTask fills mFriendData4Show. Tapping a type 2 row runs GetOrgnizeListAsyncTask,
 * which loads that level into mContactData4Show, copies the rows into mContactData4Cache and
 * appends the level to the id and title path strings. back2LastDir4Act pops the path and rebuilds
 * the previous level from the cache without a network call. Picks either go straight back to the
 * caller as an activity result or toggle entries in a selected-user map shared with the activity;
 * resetView does the first load, wires the listeners and registers a receiver that redraws rows
 * when photos arrive.
 */
package com.lanvolia.android.zhiku.activity.common;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.FriendApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the list's refresh listener: resetView registers this fragment, so a
 * pull-to-refresh reaches onRefresh.
 */
public class ChooseUserContentFriendFragment extends Fragment implements
		XListView.IXListViewListener {

	private XListView mOrgnizeListLv;
	/**
	 * Root element of mCurrentParentIdStr; a path that splits into this single part means the
	 * friend list is showing.
	 */
	public static final String DEFAULT_PARENT_ID = "0";
	/**
	 * Sent as the order id by every request this class starts.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";
	private List<ContactsBean> mFriendData4Show = new ArrayList<ContactsBean>();
	private List<ContactsBean> mContactData4Show = new ArrayList<ContactsBean>();
	/**
	 * Contact rows from every level loaded so far, with duplicates kept out by isContainsObj and
	 * slots nulled by clearCacheData; back navigation refills mContactData4Show from here.
	 */
	private List<ContactsBean> mContactData4Cache = new ArrayList<ContactsBean>();
	/**
	 * 0 means the friend list is shown; any other value is the organisation level held in
	 * mContactData4Show. It decides which list refreshListView, onRefresh and item clicks use.
	 */
	private int mCurrentParentId = 0;
	/**
	 * Level ids joined by SEPARATOR, e.g. "0------12------34" after opening level 12 and then 34;
	 * generateCurrentParentId pops the last part.
	 */
	private String mCurrentParentIdStr = DEFAULT_PARENT_ID;
	/**
	 * Title path kept in step with the id path and popped by generateTitleName.
	 */
	private String mCurrentParentTitleStr = "选择用户";
	private static String mCurrentParentTitle = "选择用户";
	private static final String SEPARATOR = "------";
	private UserBean mUserBean;
	public static final int CONTACTS_FRIEND_RESULT = 4;

	private Context mContext;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private View mDividerView;
	private Button mParentBackBtn, mParentRefreshBtn;
	private TextView mParentTitleTv;
	ChooseUserListAdapter mMainOrgnizeListAdapter;
	/**
	 * Set by resetView's first load and cleared in onDestroyView, so a recreated view loads its
	 * data again.
	 */
	private Boolean mHaveLoaded = false;
	private FriendApi mFriendApi = new FriendApi();
	private ContactApi mContactApi = new ContactApi();
	ChooseUserActivity mAct;
	/**
	 * Keyed by contact remote id and taken from the activity, so the activity's count and the
	 * adapter's check marks see every toggle made here.
	 */
	private Map<Integer, ContactsBean> mSelectedUsers = null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container the fragment gets no view, and findAndSetView never runs.
		if (container == null) {
			return null;
		}
		mAct = (ChooseUserActivity) getActivity();
		mSelectedUsers = mAct.getSelectedUsers();
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.act_main_orgnizelist, container, false);
		findAndSetView(linearLayout);
		return linearLayout;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (ChooseUserActivity) getActivity();
		mContext = mAct;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHaveLoaded = false;
	}

	private void findAndSetView(View layout) {
		mOrgnizeListLv = (XListView) layout
				.findViewById(R.id.act_orgnizelist_all_mlv);

		mEmptyContentLL = (RelativeLayout) layout
				.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) layout
				.findViewById(R.id.act_fragment_content_tv);

		// The top bar belongs to the activity's layout, not the fragment's, so it is looked up
		// through the activity.
		mDividerView = (View) getActivity().findViewById(
				R.id.act_topbar_line_view);
		mParentBackBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_back_btn);
		mParentRefreshBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_refresh_btn);
		mParentTitleTv = (TextView) getActivity().findViewById(
				R.id.act_topbar_title_tv);
	}

	/**
	 * Called first in both tasks' onPostExecute, so the refresh animation ends whether or not the
	 * request succeeded.
	 */
	private void onLoad() {
		mOrgnizeListLv.stopRefresh();
		mOrgnizeListLv.stopLoadMore();
		mOrgnizeListLv.setRefreshTime(DateUtil.getCurrentDate());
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

	@Override
	public void onRefresh() {
		// Refresh type "0" replaces the shown list. An empty org name and an unchanged parent id
		// leave both path strings as they are.
		if (mCurrentParentId == 0) {
			new GetFriendsAsyncTask().execute(new String[] {
					ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
					"0" });
		} else {
			new GetOrgnizeListAsyncTask().execute(new String[] {
					mCurrentParentId + "",
					ChooseUserContentFriendFragment.DEFAULT_ORDER_ID, "",
					"0" });
		}

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Shows the empty-state panel from the friend list size alone, whatever level is current.
	 */
	private void resetData4ShowList() {
		if (mFriendData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);

			mEmptyContentTv.setText("您目前还没有常用的联系人");
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {

			if (mMainOrgnizeListAdapter != null) {
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
			ContactsBean bean = null;
			// Data index is position minus one, so position 1 maps to the first bean of the
			// current list.
			if (mCurrentParentId == 0) {
				bean = (ContactsBean) mFriendData4Show.get(position - 1);
			} else {
				bean = (ContactsBean) mContactData4Show.get(position - 1);
			}

			int type = bean.getType();
			// Type 2 rows are organisation nodes: the level is opened and its name passed on, so
			// the title path grows.
			if (type == 2) {
				new GetOrgnizeListAsyncTask().execute(new String[] {
						bean.getRemoteId() + "",
						ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
						bean.getName(), "0" });

			} else {
				// Rows other than the signed-in user.
				if (bean != null && (bean.getRemoteId() != mUserBean.getRemoteId())) {
					// Choose type 1 is single choice: the id and name go on the activity's own
					// intent, the result is set to OK and the activity finishes.
					if (mAct.getChooseUserType() == 1) {
						Intent intent = mAct.getIntent();
						intent.putExtra("ChooseUserId", bean.getRemoteId());
						intent.putExtra("ChooseUserName", bean.getName());
						mAct.setResult(Activity.RESULT_OK, intent);
						mAct.finish();
					} else {
						// In other modes a second tap removes the user. Only an add plays the
						// animation, then the count and the rows are refreshed.
						if (mSelectedUsers.containsKey(bean.getRemoteId())) {
							mSelectedUsers.remove(bean.getRemoteId());
						} else {
							mAct.loadAnmination(view, bean);
							mSelectedUsers.put(bean.getRemoteId(), bean);
						}

						mAct.refreshSelectedNum(mSelectedUsers.size());
						if (mMainOrgnizeListAdapter != null) {
							mMainOrgnizeListAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// The signed-in user can be toggled only in choose type 2; in every other mode
					// a toast refuses the pick.
					if (mAct.getChooseUserType() == 2) {
						if (mSelectedUsers.containsKey(bean.getRemoteId())) {
							mSelectedUsers.remove(bean.getRemoteId());
						} else {
							mSelectedUsers.put(bean.getRemoteId(), bean);
							mAct.loadAnmination(view, bean);
						}

						mAct.refreshSelectedNum(mSelectedUsers.size());
					} else {
						Toast.makeText(mAct, "不能选择自己", Toast.LENGTH_SHORT).show();
					}
				}

			}

		}

	};

	/**
	 * Makes one PhotoBean per type 1 row, keyed by its remote id string, and hands the batch to a
	 * single download task. For example, 3 rows of which 2 are type 1 give one task with 2 photos;
	 * with no type 1 rows no task starts.
	 */
	private void loadPhoto(List<ContactsBean> data) {
		if (data == null) {
			return;
		}
		int length = data.size();
		ZKDownLoadPhotoTask task = null;
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < length; i++) {
			ContactsBean bean = data.get(i);
			int type = bean.getType();
			if (type == 1) {
				PhotoBean photoBean = new PhotoBean(); // 头像
				photoBean.setKey(bean.getRemoteId() + "");
				photoBean.setPhotoType(1);
				photoBean.setPhotoId(bean.getPhotoId());
				photos.add(photoBean);
			}
		}

		if (photos.size() > 0) {
			task = new ZKDownLoadPhotoTask();
			task.setPhotoType(1);
			task.execute(photos);
		}
	}

	/**
	 * Params are [order id, refresh type]. Types 0 and 2 replace the friend list and show a
	 * waiting dialog; type 1 appends.
	 */
	private class GetFriendsAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// The dialog is built on the UI thread through publishProgress, so it exists only for
			// types 0 and 2; onPostExecute therefore checks it for null.
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {

			String orderId = params[0];

			refreshType = Integer.valueOf(params[1]);
			if (refreshType == 0 || refreshType == 2) {
				publishProgress();
			}
			String result = mFriendApi.getFriends(orderId);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			List<ContactsBean> beans;
			// Any result other than "success" goes to TabMainActivity's handler together with the
			// API response code.
			if (result.equals("success")) {
				beans = mFriendApi.getmUsers();

				switch (refreshType) {
				case 0:
				case 2:
					if (mFriendData4Show.size() > 0) {
						mFriendData4Show.clear();
					}
					if (beans.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("您目前还没有常用的联系人");
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							ContactsBean bean = (ContactsBean) beans.get(i);
							if (bean != null)
								mFriendData4Show.add(bean);
						}

						resetData4ShowList();
					}
					refreshListView();

					CommonUtils.log("i", "================>", "beans.size()="
							+ beans.size());
					break;
				case 1:
					// Appends only when the last new row's remote id differs from the last shown
					// row's, so a repeated page is not added twice. For example, if the shown list
					// ends with id 7 and the response also ends with 7, nothing is added.
					if (beans.size() > 0) {
						ContactsBean beanNew = (ContactsBean) beans
								.get(beans.size() - 1);
						ContactsBean beanOld = (ContactsBean) mFriendData4Show
								.get(mFriendData4Show.size() - 1);
						if ((beanNew == null || beanOld == null)
								|| (beanNew.getRemoteId() != beanOld
										.getRemoteId())) {
							for (int i = 0; i < beans.size(); i++) {
								mFriendData4Show.add((ContactsBean) beans
										.get(i));
							}
							refreshListView();
						}
						CommonUtils.log("i", "================>", "beans.size()="
								+ beans.size());
					}
					break;
				}

				// Load-more stays off after every successful load, and photos are requested for
				// the whole friend list.
				mOrgnizeListLv.setPullLoadEnable(false);
				loadPhoto(mFriendData4Show);

			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mFriendApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Params are [parent id, order id, org name, refresh type]. The contacts fetched are those of
	 * the parent id; a non-empty org name extends the title path.
	 */
	private class GetOrgnizeListAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		String orgName = "";
		int parentId = 0;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			parentId = Integer.valueOf(params[0]);

			String orderId = params[1];
			orgName = params[2];
			refreshType = Integer.valueOf(params[3]);
			String result = mContactApi.getContacts(parentId, 0);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			dlg.closeDlg();
			// onDestroy nulls this list, so a task that finishes after the fragment is destroyed
			// stops here before it touches any views.
			if (mContactData4Show == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				if (mMainOrgnizeListAdapter != null) {
					mMainOrgnizeListAdapter.notifyDataSetChanged();
				}
				// The id path grows only when the level changes, so refreshing the same level adds
				// no step. For example, opening 34 while at 12 gives "0------12------34".
				if (parentId != 0) {
					if (mCurrentParentId != parentId) {
						mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR
								+ parentId;
						mCurrentParentId = parentId;
					}

				}

				if (!orgName.equals("")) {
					mCurrentParentTitleStr = mCurrentParentTitleStr + SEPARATOR
							+ orgName;
					refreshTopUI(orgName);
				}

				// Parent id 0 resets the level, both path strings and the title to the root.
				if (parentId == 0) {
					mCurrentParentId = 0;
					mCurrentParentIdStr = DEFAULT_PARENT_ID;
					mCurrentParentTitleStr = "选择用户";
					mCurrentParentTitle = "选择用户";
				}
				List<ContactsBean> beans = mContactApi.getContactsBean();

				switch (refreshType) {
				case 0:
				case 2:
					// By now mCurrentParentId is the new level, so clearCacheData drops that
					// level's old cached rows before the fresh ones are added. At the root it
					// drops the whole cache.
					if (mContactData4Show != null
							&& mContactData4Show.size() > 0) {
						mContactData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {

							ContactsBean bean = (ContactsBean) beans.get(i);
							if (bean != null) {
								mContactData4Show.add(bean);
							}
						}
						clearCacheData();
						addContacts2CacheList(beans);
					}
					refreshListView();
					loadPhoto(mContactData4Show);
					break;
				case 1:

					// Same last-row rule as the friend list: rows are appended and cached only
					// when the last remote ids differ.
					if (beans.size() > 0) {
						ContactsBean beanNew = (ContactsBean) beans.get(beans
								.size() - 1);
						ContactsBean beanOld = (ContactsBean) mContactData4Show
								.get(mContactData4Show.size() - 1);
						if ((beanNew == null || beanOld == null)
								|| (beanNew.getRemoteId() != beanOld
										.getRemoteId())) {
							for (int i = 0; i < beans.size(); i++) {
								mContactData4Show.add((ContactsBean) beans
										.get(i));
							}
							addContacts2CacheList(beans);
							refreshListView();
							loadPhoto(mContactData4Show);
						}
					}

					break;
				}

			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mContactApi.getResponseCode());
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Shows the back button and the divider; the title text view is not changed here.
	 */
	private void refreshTopUI(String titleName) {
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the non-null rows that are not cached yet; empty or null input leaves the cache as it
	 * is.
	 */
	private void addContacts2CacheList(List<ContactsBean> beans) {
		if (beans == null || beans.size() == 0) {
			return;
		}

		ContactsBean bean = null;
		for (int i = 0; i < beans.size(); i++) {
			bean = (ContactsBean) beans.get(i);
			if (bean != null && !isContainsObj(bean)) {
				mContactData4Cache.add(bean);
			}
		}
	}

	/**
	 * Duplicates are matched by name, parent id, type and remote id. Two entries that share all
	 * four count as one.
	 */
	private boolean isContainsObj(ContactsBean beanOld) {
		// Returns at the first match, and skips null slots left by clearCacheData.
		boolean isExists = false;
		if (mContactData4Cache == null || mContactData4Cache.size() <= 0) {
			return isExists;
		}

		for (int k = 0; k < mContactData4Cache.size(); k++) {
			ContactsBean bean = mContactData4Cache.get(k);
			if (bean != null) {
				if (bean.getName().equals(beanOld.getName())
						&& (bean.getParentId() == beanOld.getParentId())
						&& bean.getType() == beanOld.getType()
						&& bean.getRemoteId() == beanOld.getRemoteId()) {
					isExists = true;
					return isExists;
				}
			}
		}
		return isExists;
	}

	/**
	 * A new adapter is set each time, over the list for the current level and the shared selection
	 * map, so the view switches between friend and contact data.
	 */
	private void refreshListView() {
		if (mCurrentParentId == 0) {
			mMainOrgnizeListAdapter = new ChooseUserListAdapter(mAct, mContext,
					mFriendData4Show, mSelectedUsers);
		} else {
			mMainOrgnizeListAdapter = new ChooseUserListAdapter(mAct, mContext,
					mContactData4Show, mSelectedUsers);
		}

		mOrgnizeListLv.setAdapter(mMainOrgnizeListAdapter);
	}

	/**
	 * Rebuilds the shown list from the cache for mCurrentParentId, grouped by type: all type 1
	 * rows first, then type 2, then type 3, each group in cache order. Rows of any other type are
	 * left out.
	 */
	private void filterDataByParentId(int oldParentId) {

		if (mContactData4Show != null && mContactData4Show.size() > 0) {
			mContactData4Show.clear();
		}

		if (mContactData4Cache.size() == 0) {
			return;
		}

		ContactsBean bean;
		for (int i = 0; i < mContactData4Cache.size(); i++) {
			bean = (ContactsBean) mContactData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 1) {
				mContactData4Show.add(bean);
			}
		}
		for (int i = 0; i < mContactData4Cache.size(); i++) {
			bean = (ContactsBean) mContactData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 2) {
				mContactData4Show.add(bean);
			}
		}

		for (int i = 0; i < mContactData4Cache.size(); i++) {
			bean = (ContactsBean) mContactData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 3) {
				mContactData4Show.add(bean);
			}
		}
	}

	/**
	 * At the root the whole cache is dropped. Deeper down, rows of the current level are set to
	 * null rather than removed, so the loop's indices stay valid; every reader skips null slots.
	 */
	private void clearCacheData() {
		if (mContactData4Cache.size() <= 0) {
			return;
		}

		if (mCurrentParentId == 0) {
			mContactData4Cache.clear();
		} else {
			ContactsBean bean;
			for (int i = 0; i < mContactData4Cache.size(); i++) {
				bean = (ContactsBean) mContactData4Cache.get(i);
				if (bean != null && bean.getParentId() == mCurrentParentId) {
					mContactData4Cache.set(i, null);
				}
			}
		}
	}

	/**
	 * Acts only when the activity's current tab is 1. The first call after the view is created
	 * loads the current level and registers the receiver; later calls redraw from data already
	 * held and hide the soft keyboard.
	 */
	public void resetView() {
		if (mAct.getCurrentTab() == 1) {
			if (!mHaveLoaded) {
				mParentRefreshBtn.setVisibility(View.GONE);
				if (mCurrentParentId == 0) {
					new GetFriendsAsyncTask()
							.execute(new String[] {
									ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
									"0" });
				} else {
					new GetOrgnizeListAsyncTask()
							.execute(new String[] {
									mCurrentParentId + "",
									ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
									"", "0" });
				}
				mHaveLoaded = true;
				// Registered on the activity context at most once per fragment instance and
				// unregistered in onDestroy.
				if (mPhotoRefreshRecevier == null) {
					IntentFilter filter = new IntentFilter(
							"PHOTO_REFURBISH_VIEW");
					mPhotoRefreshRecevier = new PhotoRefreshRecevier();
					mContext.registerReceiver(mPhotoRefreshRecevier, filter);
				}

				mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCurrentParentId == 0) {
							new GetFriendsAsyncTask()
									.execute(new String[] {
											ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
											"0" });
						} else {
							new GetOrgnizeListAsyncTask()
									.execute(new String[] {
											mCurrentParentId + "",
											ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
											"",
											"0" });
						}
					}
				});
			} else {
				mParentRefreshBtn.setVisibility(View.GONE);
				mParentBackBtn.setVisibility(View.VISIBLE);
				mDividerView.setVisibility(View.VISIBLE);
				mParentRefreshBtn.setVisibility(View.GONE);
				resetData4ShowList();
				mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCurrentParentId == 0) {
							new GetFriendsAsyncTask()
									.execute(new String[] {
											ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
											"0" });
						} else {
							new GetOrgnizeListAsyncTask()
									.execute(new String[] {
											mCurrentParentId + "",
											ChooseUserContentFriendFragment.DEFAULT_ORDER_ID,
											"",
											"0" });
						}
					}
				});
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mParentTitleTv.getWindowToken(), 0);
				refreshListView();
			}

			// List settings and listeners are applied again on every call made while tab 1 is
			// current.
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
	 * At a deeper level this pops one step and redraws that level from the cache, or the friend
	 * list at the root, with no request. At the root it finishes the activity.
	 */
	public void back2LastDir4Act() {
		if (mCurrentParentId != 0) {

			if (mMainOrgnizeListAdapter != null) {
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
			// Also shortens mCurrentParentIdStr by one step.
			mCurrentParentId = generateCurrentParentId();
			if (mCurrentParentId == 0) {
				resetData4ShowList();
			} else {
				filterDataByParentId(mCurrentParentId);
			}
			mParentBackBtn.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
			String titleName = generateTitleName();
			refreshTopUI(titleName);
			refreshListView();
		} else {
			mAct.finish();
		}
	}

	@Override
	public void onDestroy() {

		// Nulling the list tells any task still running to stop in onPostExecute.
		if (mContactData4Show != null) {
			mContactData4Show.clear();
			mContactData4Show = null;
		}

		if (mContactData4Cache != null) {
			mContactData4Cache.clear();
			mContactData4Cache = null;
		}

		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}

		System.gc();
		super.onDestroy();
	}

	/**
	 * Pops the last id and returns the new last one. "0------12------34" splits into three parts,
	 * becomes "0------12" and returns 12. "0------12" resets to "0" and returns 0. "0" alone
	 * returns 0 and stays unchanged.
	 */
	private int generateCurrentParentId() {
		int parentId = 0;
		String[] partArr = mCurrentParentIdStr.split(SEPARATOR);

		if (partArr.length > 1) {
			String newStr = DEFAULT_PARENT_ID;
			if (partArr.length == 2) {
				// The field is overwritten by the caller with the returned value anyway.
				mCurrentParentId = 0;
				mCurrentParentIdStr = DEFAULT_PARENT_ID;
			} else if (partArr.length > 2) {
				for (int i = 1; i < (partArr.length - 1); i++) {
					newStr = newStr + SEPARATOR + partArr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			parentId = Integer.valueOf(partArr[partArr.length - 2]);
		}
		return parentId;
	}

	/**
	 * Works like generateCurrentParentId on the title path: a path of root, A and B becomes root
	 * and A and returns A, while a single part returns the default title.
	 */
	private String generateTitleName() {
		String titleName = "选择用户";
		String[] partArr = mCurrentParentTitleStr.split(SEPARATOR);
		if (partArr.length > 1) {
			String newStr = "选择用户";
			if (partArr.length == 2) {
				mCurrentParentTitleStr = "选择用户";

			} else if (partArr.length > 2) {
				for (int i = 1; i < (partArr.length - 1); i++) {
					newStr = newStr + SEPARATOR + partArr[i];
				}
				mCurrentParentTitleStr = newStr;
			}
			titleName = partArr[partArr.length - 2];
		}
		return titleName;

	}

	/**
	 * Redraws the rows through the current adapter so that newly downloaded photos appear.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainOrgnizeListAdapter != null) {
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
		}

	}

}
