/*
 * Lets the user pick contacts by walking an organisation tree inside ChooseUserActivity.
 * GetOrgnizeListAsyncTask fetches the children of a parent id through ContactApi, puts them in the
 * shown list and adds them to a cache. Tapping an organisation (type 2) loads one level deeper and
 * pushes its name and id onto two SEPARATOR-joined path strings. The top-bar back button pops
 * those paths and rebuilds the level from the cache without fetching again, or finishes the
 * activity at the root. A pick either returns one user as the activity result or toggles an entry
 * in the selection map the activity owns, and a broadcast receiver repaints the list.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class ChooseUserContentOrgFragment extends Fragment implements XListView.IXListViewListener {

	private Context mContext;

	/**
	 * Root parent id and the starting value of the id path; on a drill-in it is also passed as the
	 * fourth task argument, where its value selects refresh type 0.
	 */
	public static final String DEFAULT_PARENT_ID = "0";
	/**
	 * Order id sent on first loads and pull-refresh; onLoadMore sends the last shown remote id
	 * instead.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";

	private XListView mUserItemLv;
	private Button mParentBackBtn;
	private TextView mParentTitleTv;
	private UserBean mUserBean;

	private ChooseUserListAdapter mUserListAdapter;

	/**
	 * Lets a later onCreateView on the same instance rebuild the adapter from data already held
	 * instead of fetching again and registering the receiver a second time.
	 */
	private Boolean mHaveLoaded = false;
	/**
	 * Entries of the level on screen; the adapter is built over this list object, so it is cleared
	 * and refilled in place, never reassigned.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	/**
	 * Every entry loaded at any level, without duplicates per isContainsObj; back navigation
	 * filters it by parent id, so levels already visited need no request.
	 */
	private List<ContactsBean> mData4Cache = new ArrayList<ContactsBean>();
	/**
	 * Selections keyed by remote id; this is the activity's own map, so changes made here are what
	 * the activity counts.
	 */
	private Map<Integer, ContactsBean> mSelectedUsers = null;

	/**
	 * Id of the level shown; 0 is the root, where the back button finishes the activity.
	 */
	private int mCurrentParentId = 0;
	/**
	 * Visited parent ids joined by SEPARATOR, e.g. "0------12------34" after entering org 12 and
	 * then 34.
	 */
	private String mCurrentParentIdStr = DEFAULT_PARENT_ID;
	/**
	 * Level titles joined like the id path, starting with the root title; popped by
	 * generateTitleName.
	 */
	private String mCurrentParentTitle = "选择用户";

	private static final String SEPARATOR = "------";

	ChooseUserActivity mAct;

	private RelativeLayout mSearchEaraRl;

	/**
	 * Inflates the layout and finds the activity's top-bar title and back button. The first call
	 * starts a root load with refresh type 0 and registers the photo receiver; later calls on the
	 * same instance only rebuild the adapter. Returns null when there is no container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = null;

		if (container == null) {
			return null;
		}

		rootView = (LinearLayout) inflater.inflate(
				R.layout.act_chooseuser_content, container, false);

		mContext = container.getContext();
		mAct = (ChooseUserActivity) getActivity();

		mSearchEaraRl = (RelativeLayout) rootView
				.findViewById(R.id.act_searchfriends_topbar_rl);
		// The search bar in the shared layout is hidden for this view.
		mSearchEaraRl.setVisibility(View.GONE);

		mUserItemLv = (XListView) rootView.findViewById(R.id.userlist_mlv);
		mUserItemLv.setOnItemClickListener(onItemClick);
		mUserItemLv.setPullLoadEnable(false);
		mUserItemLv.setPullRefreshEnable(false);
		mUserItemLv.setXListViewListener(this);
		mSelectedUsers = mAct.getSelectedUsers();

		mParentTitleTv = (TextView) mAct
				.findViewById(R.id.act_topbar_title_tv);
		mParentBackBtn = (Button) mAct.findViewById(R.id.act_topbar_back_btn);

		mUserBean = AppContextData.getInstance().getUserBeanInstance();

		if (!mHaveLoaded) {
			mParentBackBtn.setOnClickListener(onClick);
			new GetOrgnizeListAsyncTask().execute(new String[] {
					DEFAULT_PARENT_ID, DEFAULT_ORDER_ID, "", "0" });

			mHaveLoaded = true;

			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}

		} else {
			refreshListView();
		}

		return rootView;
	}

	/**
	 * Stops both XListView spinners and stamps the refresh time; runs after every task, on success
	 * or failure.
	 */
	private void onLoad() {
		mUserItemLv.stopRefresh();
		mUserItemLv.stopLoadMore();
		mUserItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * Reloads the current level from the server with refresh type 2, which replaces the shown
	 * list.
	 */
	@Override
	public void onRefresh() {
		new GetOrgnizeListAsyncTask().execute(new String[] {
				String.valueOf(mCurrentParentId), DEFAULT_ORDER_ID, "", "2" });
	}

	/**
	 * Sends the last shown entry's remote id as the order id, so it needs a non-empty mData4Show;
	 * on an empty list get(-1) throws.
	 */
	@Override
	public void onLoadMore() {
		new GetOrgnizeListAsyncTask().execute(new String[] {
				String.valueOf(mCurrentParentId),
				String.valueOf(mData4Show.get(mData4Show.size() - 1)
						.getRemoteId()), "", "1" });
	}

	/**
	 * Params: parent id, order id, organization name, refresh type
	 * (0 = load, 1 = append, 2 = refresh).
	 */
	private class GetOrgnizeListAsyncTask extends
			AsyncTask<String, String, String> {
		/**
		 * Parameters kept on the task so onPostExecute can still use them after doInBackground
		 * parses them.
		 */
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

		/**
		 * Integer.valueOf throws on a non-numeric id or type. The API returns "success" or an
		 * error string; the parsed beans are read later from mContactApi.getContactsBean().
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			parentId = Integer.valueOf(params[0]);
			String id = params[1];
			orgName = params[2];
			refreshType = Integer.valueOf(params[3]);

			result = mContactApi.getContacts(parentId, 0);

			return result;
		}

		/**
		 * On success the fetched level becomes current. A non-empty orgName marks a drill-in, so
		 * the name is appended to the title path and shown. A non-zero parent id is appended to
		 * the id path, e.g. "0" becomes "0------12". Types 0 and 2 replace the shown list and type
		 * 1 appends, then photos are requested for the whole list. On failure no state changes.
		 */
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			if (result.equals("success")) {
				mCurrentParentId = parentId;

				if (!orgName.equals("")) {
					mCurrentParentTitle = mCurrentParentTitle + SEPARATOR
							+ orgName;
					refreshTopUI(orgName);
				}
				if (parentId != 0) {
					mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR
							+ parentId;
				}
				List<ContactsBean> beans = mContactApi.getContactsBean();
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
						addContacts2CacheList(beans);
					}

					refreshListView();
					break;
				case 1:
					// An empty appended batch adds nothing and skips the redraw.
					if (beans.size() > 0) {
						ContactsBean beanNew = beans.get(beans.size() - 1);
						ContactsBean beanOld = mData4Show.get(mData4Show.size() - 1);
						// Same last item: nothing new was loaded
						if (beanNew != null && beanOld != null
								&& beanNew.getRemoteId() == beanOld.getRemoteId()) {
							break;
						}

						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
						addContacts2CacheList(beans);
						refreshListView();
					}
					break;
				}
				loadPhoto(mData4Show);
			} else {
				// Errors go to the main tab activity's shared handler with the API's response
				// code; this needs TabMainActivity.mInstance to be set.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mContactApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	private ContactApi mContactApi = new ContactApi();
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	/**
	 * The title goes through Html.fromHtml, so markup in an organisation name is rendered, not
	 * shown as text.
	 */
	private void refreshTopUI(String titleName) {
		mParentTitleTv.setText(Html.fromHtml(titleName));
	}

	/**
	 * Builds a new adapter over mData4Show and the shared selection map on each call. Any
	 * organisation (type 2) on screen turns pull-to-load-more off.
	 */
	private void refreshListView() {
		mUserListAdapter = new ChooseUserListAdapter(mAct, mContext,
				mData4Show, mSelectedUsers);
		mUserItemLv.setAdapter(mUserListAdapter);

		for (int i = 0; i < mData4Show.size(); i++) {
			ContactsBean bean = mData4Show.get(i);
			if (bean != null && bean.getType() == 2) {
				mUserItemLv.setPullLoadEnable(false);
				break;
			}
		}
	}

	/**
	 * Below the root this pops one level from both paths and rebuilds it from the cache without a
	 * request. generateCurrentParentId must run first, because filterDataByParentId reads the
	 * updated mCurrentParentId.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCurrentParentId != 0) {
				mCurrentParentId = generateCurrentParentId();
				filterDataByParentId(mCurrentParentId);
				String titleName = generateTitleName();
				refreshTopUI(titleName);
				refreshListView();
			} else {
				getActivity().finish();
			}
		}
	};

	/**
	 * Null entries are skipped, and a null or empty batch changes nothing.
	 */
	private void addContacts2CacheList(List<ContactsBean> beans) {
		if (beans == null || beans.size() == 0)
			return;

		for (int i = 0; i < beans.size(); i++) {
			ContactsBean bean = beans.get(i);

			if (bean != null) {
				// Duplicates are judged by name, parent id, type and remote id. Two entries that
				// share all four are cached only once.
				if (!isContainsObj(bean))
					mData4Cache.add(bean);
			}
		}
	}

	/**
	 * Linear scan of the cache, so each check costs one pass over it; an empty cache gives false.
	 */
	private boolean isContainsObj(ContactsBean beanOld) {
		boolean status = false;

		if (mData4Cache == null || mData4Cache.size() <= 0)
			return status;

		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean bean = mData4Cache.get(i);
			if (bean != null && bean.getName().equals(beanOld.getName())
					&& bean.getParentId() == beanOld.getParentId()
					&& bean.getType() == beanOld.getType()
					&& bean.getRemoteId() == beanOld.getRemoteId()) {
				status = true;
				return status;
			}
		}

		return status;
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list has a header, so positions start at 1
			ContactsBean bean = mData4Show.get(position - 1);

			if (bean != null) {
				// For an organisation, its children are loaded and its name is passed so
				// onPostExecute extends the title path.
				if (bean.getType() == 2) {
					new GetOrgnizeListAsyncTask().execute(new String[] {
							String.valueOf(bean.getRemoteId()),
							DEFAULT_ORDER_ID, bean.getName(), DEFAULT_PARENT_ID });
				} else {
					if (bean.getRemoteId() != mUserBean.getRemoteId()) {
						// Choose type 1 is a single pick: the activity's intent carries
						// ChooseUserId and ChooseUserName back with RESULT_OK. Other types toggle
						// the entry in the shared map, play the animation only when adding, and
						// refresh the count either way.
						if (mAct.getChooseUserType() == 1) {
							Intent intent = mAct.getIntent();
							intent.putExtra("ChooseUserId", bean.getRemoteId());
							intent.putExtra("ChooseUserName", bean.getName());
							mAct.setResult(Activity.RESULT_OK, intent);
							mAct.finish();
						} else {
							if (mSelectedUsers.containsKey(bean.getRemoteId())) {
								mSelectedUsers.remove(bean.getRemoteId());
							} else {
								mSelectedUsers.put(bean.getRemoteId(), bean);
								mAct.loadAnmination(view, bean);
							}
							mAct.refreshSelectedNum(mSelectedUsers.size());
						}
					} else {
						// The signed-in user can be picked only in choose type 2; in other modes a
						// toast refuses.
						if (mAct.getChooseUserType() == 2) {
							if (mSelectedUsers.containsKey(bean.getRemoteId())) {
								mSelectedUsers.remove(bean.getRemoteId());
							} else {
								mSelectedUsers.put(bean.getRemoteId(), bean);
								mAct.loadAnmination(view, bean);
							}
							mAct.refreshSelectedNum(mSelectedUsers.size());
						} else {
							Toast.makeText(mContext, "不能选择自己",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			// Runs on every tap, including a null bean, so the rows match the selection map.
			mUserListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Refills mData4Show from the cache with entries whose parent is mCurrentParentId, grouped by
	 * type 1, then 2, then 3, so a level rebuilt this way lists in that order whatever the load
	 * order; entries of other types are left out.
	 */
	private void filterDataByParentId(int oldParentId) {
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}

		if (mData4Cache.size() == 0)
			return;

		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean bean = mData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 1) {
				mData4Show.add(bean);
			}
		}

		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean bean = mData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 2) {
				mData4Show.add(bean);
			}
		}

		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean bean = mData4Cache.get(i);
			if (bean != null && bean.getParentId() == mCurrentParentId
					&& bean.getType() == 3) {
				mData4Show.add(bean);
			}
		}
	}

	// Drops the last title segment and returns the one before it
	private String generateTitleName() {
		String newStr = "";
		String currentStr = "";
		// Example: "root------A------B" gives three parts, the path becomes "root------A" and "A"
		// is returned. With two parts the path resets to the root title and arr[0], the root
		// title, is returned; with one part the root title is returned.
		String[] arr = mCurrentParentTitle.split(SEPARATOR);
		if (arr.length > 1) {
			newStr = "选择用户";
			if (arr.length == 2)
				mCurrentParentTitle = "选择用户";
			else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			currentStr = arr[arr.length - 2];
		} else {
			currentStr = "选择用户";
		}

		return currentStr;
	}

	// Drops the last parent id segment and returns the one before it
	private int generateCurrentParentId() {
		int currentParentId = 0;
		String newStr = "";
		// Example: "0------12------34" keeps "0------12" and returns 12. "0------12" resets
		// mCurrentParentId and the path to root and returns 0, and a bare "0" returns 0.
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		if (arr.length > 1) {
			newStr = DEFAULT_PARENT_ID;
			if (arr.length == 2) {
				mCurrentParentId = 0;
				mCurrentParentIdStr = DEFAULT_PARENT_ID;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			currentParentId = Integer.valueOf(arr[arr.length - 2]);
		} else {
			currentParentId = 0;
		}

		return currentParentId;
	}

	/**
	 * Only type 1 entries get a PhotoBean, keyed by remote id as a string; no task starts when
	 * none qualify. Unlike the other loops, this one does not skip null beans.
	 */
	private void loadPhoto(List<ContactsBean> beans) {
		if (beans == null || beans.size() == 0)
			return;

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

	/**
	 * Repaints the current adapter when a PHOTO_REFURBISH_VIEW broadcast arrives; before the first
	 * adapter exists it does nothing.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mUserListAdapter != null) {
				mUserListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Acts only while the activity's current tab is 0: it hides the keyboard and puts this
	 * fragment's click handlers back on the activity's back button and on the list.
	 */
	public void resetView() {
		if (mAct.getCurrentTab() == 0) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mParentTitleTv.getWindowToken(), 0);
			mParentBackBtn.setOnClickListener(onClick);
			mUserItemLv.setOnItemClickListener(onItemClick);
		}
	}

	/**
	 * Clears both lists and unregisters the receiver registered in onCreateView.
	 */
	@Override
	public void onDestroy() {
		mData4Show.clear();
		mData4Cache.clear();
		if (mPhotoRefreshRecevier != null)
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		super.onDestroy();
	}
}
