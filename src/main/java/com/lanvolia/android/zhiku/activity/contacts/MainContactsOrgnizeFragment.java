/*
 * Shows a contacts tree of groups and contacts, drilling one level per click and stepping back
 * through the path. GetOrgnizeListAsyncTask fetches a level through ContactApi, merges it into
 * mData4Cache and fills mData4Show, which refreshListView hands to a new MainContactsAdapter. The
 * path walked so far is kept as two strings joined by SEPARATOR, one of ids and one of titles.
 * Going back parses both strings and refilters the cache without a network call. Two broadcast
 * receivers, registered on the activity, flip friend flags and redraw rows when avatars finish
 * downloading; onDestroy unregisters them.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * @描述 联系人classtree
 */
public class MainContactsOrgnizeFragment extends Fragment implements
		XListView.IXListViewListener {

	private Context mContext;

	/**
	 * 分组listView
	 */
	private XListView mOrgnizeListLv;
	/**
	 * 联系人适配器
	 */
	MainContactsAdapter mMainOrgnizeListAdapter;
	/**
	 * parentId 默认值
	 */
	public static final String DEFAULT_PARENT_ID = "0";
	/**
	 * orderId 默认值
	 */
	public static final String DEFAULT_ORDER_ID = "-1";
	/**
	 * Set once the first load is started in onCreateView, and cleared in onDestroyView so that a
	 * recreated view loads again.
	 */
	private Boolean mHaveLoaded = false;
	private ContactApi mContactApi = new ContactApi();
	/**
	 * 当前页面要显示的数据（已经经过筛选）
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	/**
	 * 数据缓存list
	 */
	private List<ContactsBean> mData4Cache = new ArrayList<ContactsBean>();
	/**
	 * Id of the group whose children are shown; 0 is the top level, and filterDataByParentId and
	 * clearCacheData key on it.
	 */
	private int mCurrentParentId = 0;
	/**
	 * Path of group ids from the top, for example "0------5------12"; generateCurrentParentId
	 * splits it to find the parent one level up.
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * 标题上的“路径”（多个分组名组成）
	 */
	private String mCurrentParentTitleStr = "联系人";
	/**
	 * 当前显示的标题（只是单个分类名）
	 */
	private String mCurrentParentTitle = "联系人";
	/**
	 * 标题上左侧的返回按钮
	 */
	private Button mParentBackBtn;
	/**
	 * 标题上右侧的刷新按钮
	 */
	private Button mParentRefreshBtn;
	/**
	 * 标题
	 */
	private TextView mParentTitleTv;
	/**
	 * 标题下面的分割线
	 */
	private View mDividerView;
	/**
	 * 没有数据显示时候，给的提示
	 */
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	/**
	 * 记录选中的联系人
	 */
	private Map<Integer, Object> mSelectedUsers = null;
	/**
	 * 注册头像下载广播接收器
	 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	/**
	 * Kept non-null after registration, so onCreateView registers each receiver at most once per
	 * fragment instance.
	 */
	private ContactsRefreshRecevier mContactsRefreshRecevier = null;
	/**
	 * 因为再点击之后跳转到个人名片详细页面，去添加或删除好友，要往回传，那么就要知道他是第几个itme，方便修改对应现实
	 */
	private int mItemPos = 0;
	/**
	 * The dialog shown before a load; onPostExecute closes it whichever request opened it.
	 */
	WaitingDialog dlg = null;
	/**
	 * The hosting activity, cast in onCreate; it supplies the current tab, the shared selection
	 * map and mLastPosRemoteId.
	 */
	TabMainContactsActivity mAct;
	
	/**
	 * Request code for the card screen, matched again in onActivityResult.
	 */
	public static final int CONTACTS_FRIEND_RESULT = 4;
	/**
	 * Splits the id and title path strings; onPostExecute appends the same six-dash literal, so
	 * the split in the generate methods matches it.
	 */
	private static final String SEPARATOR = "------";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the fragment is always hosted by TabMainContactsActivity.
		mAct = (TabMainContactsActivity) getActivity();
		mContext = mAct;
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container the fragment has no view to show, so nothing is inflated.
		if (container == null) {
			return null;
		}
		mAct = (TabMainContactsActivity) getActivity();
		// The map is owned by the activity and shared with it; onActivityResult writes into it.
		mSelectedUsers = mAct.getSelectedUsers();
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.act_main_orgnizelist, container, false);
		findAndSetView(view);
		// The first load runs only when the contacts tab (index 0) is current; resetView then
		// rebinds the top bar in either case.
		if (!mHaveLoaded) {
			if (mAct.getCurrentTab() == 0) {
				mParentRefreshBtn.setVisibility(View.GONE);
				dlg = new WaitingDialog(getActivity(), "正在加载");
				dlg.showDlg();
				// The four task arguments are parent id, order id, group name and refresh type; 0
				// means open a level, 1 load more, 2 refresh.
				new GetOrgnizeListAsyncTask().execute(mCurrentParentId + "",
						DEFAULT_ORDER_ID, "", "0");
				mHaveLoaded = true;
				if (mPhotoRefreshRecevier == null) {
					// 注册头像下载完成的广播接收器，下载好，就及时显示
					IntentFilter intentFilter = new IntentFilter(
							"PHOTO_REFURBISH_VIEW");
					mPhotoRefreshRecevier = new PhotoRefreshRecevier();
					mContext.registerReceiver(mPhotoRefreshRecevier,
							intentFilter);
				}

				if (mContactsRefreshRecevier == null) {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("BROADCAST_CONTACTS_FRIEND_ADD");
					intentFilter.addAction("BROADCAST_CONTACTS_FRIEND_DELETE");
					mContactsRefreshRecevier = new ContactsRefreshRecevier();
					mContext.registerReceiver(mContactsRefreshRecevier,
							intentFilter);
				}

				mOrgnizeListLv.setOnItemClickListener(onItemClick);
				mOrgnizeListLv.setPullLoadEnable(false);
				mOrgnizeListLv.setPullRefreshEnable(true);
				mOrgnizeListLv.setXListViewListener(this);
				mOrgnizeListLv.setOnScrollListener(onScrollEvent);
				// Refresh type "2" reloads the current level without changing the title path,
				// since the name argument is empty.
				mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dlg = new WaitingDialog(getActivity(), "正在加载");
						dlg.showDlg();
						new GetOrgnizeListAsyncTask()
								.execute(
										mCurrentParentId + "",
										DEFAULT_ORDER_ID,
										"",
										"2");
					}
				});
			}
			resetView();
		} else {
			mParentRefreshBtn.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag makes the next onCreateView start a new load and rebind listeners; the
		// receivers are not registered a second time because their fields stay set.
		mHaveLoaded=false;
	}
	
	/**
	 * 对页面控件的初始化
	 */
	private void findAndSetView(View view) {
		mOrgnizeListLv = (XListView) view
				.findViewById(R.id.act_orgnizelist_all_mlv);
		// The top bar views belong to the activity layout, not this fragment's view, so they are
		// looked up through getActivity().
		mDividerView = getActivity().findViewById(R.id.act_topbar_line_view);
		mParentBackBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_back_btn);
		mParentRefreshBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_refresh_btn);
		mParentTitleTv = (TextView) getActivity().findViewById(
				R.id.act_topbar_title_tv);

		mEmptyContentLL = (RelativeLayout) view
				.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) view
				.findViewById(R.id.act_fragment_content_tv);
	}

	/**
	 * 头部的listview刷新，恢复
	 */
	private void onLoad() {
		// Ends both the pull-to-refresh and the load-more states and stamps the header with the
		// current date; it runs after every finished task.
		mOrgnizeListLv.stopRefresh();
		mOrgnizeListLv.stopLoadMore();
		mOrgnizeListLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Pull-down refresh reloads the current level with type "2", which replaces the shown list
		// and this level's part of the cache.
		new GetOrgnizeListAsyncTask().execute(mCurrentParentId + "",
				DEFAULT_ORDER_ID, "", "2");
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Passes the remote id of the last shown row as the order id with type "1". The list must
		// not be empty here, or get(size - 1) throws.
		new GetOrgnizeListAsyncTask().execute(
				mCurrentParentId + "",
				mData4Show.get(mData4Show.size() - 1).getRemoteId() + "", "",
				"1");
	}

	/**
	 * 加载图片
	 */
	private void loadPhoto(List<ContactsBean> data4Show) {
		// Only type 1 rows get a photo request. For example, three contacts and two groups give
		// one batch of three PhotoBeans keyed by remote id.
		if (data4Show == null) {
			return;
		}
		int size = data4Show.size();
		List<PhotoBean> list = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			ContactsBean orgnizeBean = data4Show.get(i);
			int type = orgnizeBean.getType();
			// 加载头像路径
			if (type == 1) {
				// 如果是联系人
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey(orgnizeBean.getRemoteId() + "");
				photoBean.setPhotoType(1);
				photoBean.setPhotoId(orgnizeBean.getPhotoId());
				list.add(photoBean);
			}
		}
		// No task is started when the level holds no contacts.
		if (list.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(list);
		}
	}

	// 更新顶部
	private void refreshTopUI(String orgnName) {
		// At the top level (id 0) the back button and divider are hidden. The name passed in also
		// becomes mCurrentParentTitle, which resetView restores.
		if (mCurrentParentId == 0) {
			// 如果是最顶层，不显示返回按钮
			mParentBackBtn.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		} else {
			mParentBackBtn.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}
		mParentTitleTv.setText(orgnName);
		mCurrentParentTitle = orgnName;
	}

	/**
	 * item点击事件
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Clears any row selection in the adapter before the level changes or the card screen
			// opens.
			if (mMainOrgnizeListAdapter != null) {
				// 切换分组的时候恢复到初始状态
				mMainOrgnizeListAdapter.initCurrentPosition();
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
			mAct.mLastPosRemoteId = -1;
			// Click positions are shifted by one against mData4Show, so position 1 maps to index
			// 0.
			ContactsBean orgnizeBean = mData4Show.get(position - 1);
			// Type 2 rows are groups and open a new level with their name, which extends the title
			// path. Any other row is treated as a contact.
			if (orgnizeBean.getType() == 2) {
				// 如果选中的item是分组，判断分组里面是否存在数据，如果存在重新组织数据，显示
				dlg = new WaitingDialog(getActivity(), "正在加载");
				dlg.showDlg();
				new GetOrgnizeListAsyncTask().execute(orgnizeBean.getRemoteId()
						+ "", DEFAULT_ORDER_ID, orgnizeBean.getName(),
						"0");
			} else {
				// 如果是联系人，跳转到个人名片详情页
				mItemPos = position - 1;
				skip2PersonalCardActivity(orgnizeBean.getRemoteId(),
						orgnizeBean.isFriend());
			}
		}
	};
	
	/**
	 * 跳转到个人名片详细页面
	 */
	private void skip2PersonalCardActivity(int remoteId, boolean isFriend) {
		Intent intent = new Intent(mContext, PersonalCardActivity.class);
		intent.putExtra("friendId", remoteId);
		intent.putExtra("isFriend", isFriend);
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// with CONTACTS_FRIEND_RESULT.
		startActivityForResult(intent, CONTACTS_FRIEND_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// Only a RESULT_OK return is handled; any other result leaves the list unchanged.
		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {
			case CONTACTS_FRIEND_RESULT:
				boolean isFriendFlag = data.getExtras().getBoolean(
						"isFriendFlag", false);
				// Writes the returned friend flag into the row clicked earlier and stores that
				// bean in the shared selection map under its remote id, then rebuilds the adapter.
				ContactsBean contactsBean = mData4Show.get(mItemPos);
				if (contactsBean != null) {
					contactsBean.setFriend(isFriendFlag);
					mSelectedUsers.put(contactsBean.getRemoteId(),
							contactsBean);
				}
				refreshListView();
				mItemPos = 0;
				break;
			}
		}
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

	/**
	 * 将新取到的数据添加到缓存中
	 */
	private void addContacts2CacheList(List<ContactsBean> result) {
		if (result == null || result.size() == 0) {
			return;
		}
		for (int i = 0; i < result.size(); i++) {
			ContactsBean orgnizeBeanNew = result.get(i);
			if (orgnizeBeanNew == null) {
				continue;
			}
			// New rows are appended only if no equal entry is already cached, so reloading a level
			// does not duplicate rows.
			boolean containsflag = isContainsObj(orgnizeBeanNew);
			if (!containsflag) {
				mData4Cache.add(orgnizeBeanNew);
			}
		}
	}

	/**
	 * 判断输入的orgnzeBean对象是否已经存在于缓存中
	 */
	private boolean isContainsObj(
			ContactsBean orgnizeBeanOld) {
		boolean containsflag = false;
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				ContactsBean orgnizeBeanTemp = mData4Cache
						.get(i);
				if (orgnizeBeanTemp == null) {
					continue;
				}
				// Two entries count as equal when name, remote id, parent id and type all match;
				// null cache slots are skipped.
				if (orgnizeBeanTemp.getName()
						.equals(orgnizeBeanOld.getName())
						&& orgnizeBeanTemp.getRemoteId() == orgnizeBeanOld
								.getRemoteId()
						&& orgnizeBeanTemp.getParentId() == orgnizeBeanOld
								.getParentId()
						&& orgnizeBeanTemp.getType() == orgnizeBeanOld
								.getType()) {
					containsflag = true;
					break;
				}
			}
		}
		return containsflag;
	}

	/**
	 * 根据parentId过滤出需要显示的内容，从缓存数据中筛选所需数据
	 */
	private void filterDataByParentId(int parentId) {
		// The list is rebuilt in place, so the adapter, which holds the same list object, sees the
		// change on notifyDataSetChanged.
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}
		if (mData4Cache.size() == 0) {
			return;
		}
		// 类型按照 联系人 --》 分组 的 顺序排序
		for (int i = 0; i < mData4Cache.size(); i++) {
			// Filters on mCurrentParentId. Three passes order the rows with type 1 first, then
			// type 2, then type 3, keeping cache order within each type.
			ContactsBean orgnizeBean = mData4Cache.get(i);
			if (orgnizeBean != null
					&& orgnizeBean.getParentId() == mCurrentParentId
					&& orgnizeBean.getType() == 1) {
				mData4Show.add(orgnizeBean);
			}
		}
		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean orgnizeBean = mData4Cache.get(i);
			if (orgnizeBean != null
					&& orgnizeBean.getParentId() == mCurrentParentId
					&& orgnizeBean.getType() == 2) {
				mData4Show.add(orgnizeBean);
			}
		}
		for (int i = 0; i < mData4Cache.size(); i++) {
			ContactsBean orgnizeBean = mData4Cache.get(i);
			if (orgnizeBean != null
					&& orgnizeBean.getParentId() == mCurrentParentId
					&& orgnizeBean.getType() == 3) {
				mData4Show.add(orgnizeBean);
			}
		}
	}

	/**
	 * 执行更新的时候，先将本分组下的所有子item内容都置为null再加入新的元素
	 */
	private void clearCacheData() {
		if (mData4Cache.size() > 0) {
			// At the top level the whole cache is dropped. Deeper levels null out their own
			// children instead of removing them, which keeps indices stable while the loop runs;
			// every reader skips the null slots.
			if (mCurrentParentId == 0) {
				mData4Cache.clear();
			} else {
				for (int i = 0; i < mData4Cache.size(); i++) {
					ContactsBean orgnizeBean = mData4Cache.get(i);
					if (orgnizeBean != null
							&& orgnizeBean.getParentId() == mCurrentParentId) {
						mData4Cache.set(i, null);
					}
				}
			}
		}
	}

	/**
	 * 根据当前选中的组织结构路径生成返回上一级目录后的顶部显示名称
	 */
	private String generateTitleName() {
		String resultString = "联系人";
		// For "联系人------A------B" the split gives three parts: it returns "A" and shortens the
		// path to "联系人------A". With two parts the path falls back to the root title, and with one
		// part nothing changes.
		String[] stringArray = mCurrentParentTitleStr.split(SEPARATOR);
		int arrayLength = stringArray.length;
		if (arrayLength > 1) {
			resultString = stringArray[arrayLength - 2];
			String newTitleString = "联系人";
			if (arrayLength == 2) {
				// 为二说明点击前title只有联系人一级
				newTitleString = "联系人";
			} else if (arrayLength > 2) {
				for (int i = 1; i < stringArray.length - 1; i++) {
					newTitleString = newTitleString + SEPARATOR + stringArray[i];
				}
			}
			mCurrentParentTitleStr = newTitleString;
		}
		return resultString;
	}

	/**
	 * 根据当前选中的组织结构路径ParentId来生成返回上一级目录后的ParentId
	 */
	private int generateCurrentParentId() {
		int lastParentId = 0;
		// For "0------5------12" it returns 5 and leaves "0------5". For "0------5" it returns 0
		// and resets the id to 0. With only "0" it returns 0 and leaves the path alone.
		String[] stringIdArray = mCurrentParentIdStr.split(SEPARATOR);
		int arrayLength = stringIdArray.length;
		if (arrayLength > 1) {
			lastParentId = Integer.valueOf(stringIdArray[arrayLength - 2]);
			String newIdString = "0";
			if (arrayLength == 2) {
				mCurrentParentId = 0;
				newIdString = "0";
			} else if (arrayLength > 2) {
				for (int i = 1; i < stringIdArray.length - 1; i++) {
					newIdString = newIdString + SEPARATOR + stringIdArray[i];
				}
			}
			mCurrentParentIdStr = newIdString;
		}
		return lastParentId;
	}

	/**
	 * 异步获取组织结构列表
	 */
	private class GetOrgnizeListAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Filled from the execute arguments in doInBackground and read by onPostExecute.
		 */
		int parentId = 0;
		String orgName = "";
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Parses on the worker thread; a non-numeric id or type would throw there.
			parentId = Integer.valueOf(params[0]);
			String orderId = params[1];
			orgName = params[2];
			refreshType = Integer.valueOf(params[3]);
			// ContactApi returns a status string; the fetched beans are read back from the same
			// mContactApi instance in onPostExecute.
			return mContactApi.getContacts(parentId,0);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			// onDestroy nulls both lists, so a task that finishes after the fragment is destroyed
			// stops here.
			if (mData4Show == null || mData4Cache == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				mAct.mLastPosRemoteId = -1;
				if (mMainOrgnizeListAdapter != null) {
					// 切换组织架构的时候恢复初始状态
					mMainOrgnizeListAdapter.initCurrentPosition();
					mMainOrgnizeListAdapter.notifyDataSetChanged();
				}

				// Only a move into a different non-root group extends the id path. A refresh of
				// the current group has the same id and adds nothing.
				if (parentId != 0 && mCurrentParentId != parentId) {
					// 如果不是最顶层联系人分组，路径组织组装
					mCurrentParentIdStr += ("------" + parentId);
					mCurrentParentId = parentId;
				}
				// An empty name means a refresh or the first load, so the title path and top bar
				// stay unchanged.
				if (!orgName.equals("")) {
					// 如果不是最顶层联系人分组，路径组织组装
					mCurrentParentTitleStr += ("------" + orgName);
					refreshTopUI(orgName);
				}
				// Loading the root resets both paths and the title, whatever the previous path
				// was.
				if (parentId == 0) {
					mCurrentParentId = 0;
					mCurrentParentIdStr = "0";
					mCurrentParentTitleStr = "联系人";
					mCurrentParentTitle = "联系人";
				}

				List<ContactsBean> result4Cache = mContactApi
						.getContactsBean();
				// Types 0 and 2 replace the shown rows with the new result. Type 1 appends, unless
				// it detects that there is no more data.
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show != null && mData4Show.size() > 0) {
						mData4Show.clear();
					}
					// 下拉刷新
					if (result4Cache.size() > 0) {

						// Shows the non-null fetched rows. It then clears this level from the
						// cache and merges the result back in, so stale children of this group
						// drop out.
						for (int i = 0; i < result4Cache.size(); i++) {
							ContactsBean orgnizeBean = result4Cache
									.get(i);
							if (orgnizeBean != null)
								mData4Show.add(orgnizeBean);
						}
						// 下拉刷新之后缓存中的本组数据清空
						clearCacheData();
						// 将请求到的数据放入数据缓存中
						addContacts2CacheList(result4Cache);
					}
					// The empty-state text appears when the level has no rows, including when the
					// request returned none.
					if (mData4Show.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("该组织下没有联系人");
					}
					refreshListView();
					loadPhoto(mData4Show);
					break;
				case 1:
					// 加载更多，如果返回的数据为0，data中数据不变
					if (result4Cache.size() > 0) {
						ContactsBean lastObjReturn = null;
						ContactsBean lastObjCache = null;
						// If the last returned row has the same remote id as the last shown row,
						// the page is taken as already loaded, and nothing is added or redrawn.
						lastObjReturn = result4Cache.get(result4Cache.size() - 1);
						lastObjCache = mData4Show.get(mData4Show.size() - 1);

						if (lastObjReturn != null && lastObjCache != null
								&& lastObjReturn.getRemoteId() == lastObjCache.getRemoteId()) {
							// 如果返回的数据的最后一个元素和数据缓存的最后一个元素相同的话，可以判定 没有更多数据
							break;
						}
						for (int i = 0; i < result4Cache.size(); i++) {
							mData4Show.add(result4Cache.get(i));
						}
						// 将请求到的数据放入数据缓存中
						addContacts2CacheList(result4Cache);
						refreshListView();
						loadPhoto(mData4Show);
					}
					break;
				}

			} else {
				// Any status other than "success" is passed with the API response code to
				// TabMainActivity for handling.
				TabMainActivity.mInstance.handleResultInfo(
						MainContactsOrgnizeFragment.this.mContext, result,
						mContactApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 监听好友添加或删除广播接收者
	 */
	public class ContactsRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions carry the contact id in "con_id" (default 0). The first matching entry
			// in the cache and in the shown list gets its friend flag set or cleared, and only
			// when the cache is non-empty.
			if (intent.getAction().equals(
					"BROADCAST_CONTACTS_FRIEND_ADD")) {
				int con_id = intent.getIntExtra(
						"con_id", 0);
				if (mData4Cache != null && mData4Cache.size() > 0) {
					for (int i = 0; i < mData4Cache.size(); i++) {
						ContactsBean conBean = mData4Cache.get(i);
						if (conBean != null && conBean.getRemoteId()==con_id) {
							mData4Cache.get(i).setFriend(true);
							break;
						}
					}
					for (int i = 0; i < mData4Show.size(); i++) {
						ContactsBean conBean = mData4Show.get(i);
						if (conBean != null && conBean.getRemoteId()==con_id) {
							mData4Show.get(i).setFriend(true);
							break;
						}
					}
				}
			} else if (intent.getAction().equals(
					"BROADCAST_CONTACTS_FRIEND_DELETE")) {
				int con_id = intent.getIntExtra(
						"con_id", 0);
				if (mData4Cache != null && mData4Cache.size() > 0) {
					for (int i = 0; i < mData4Cache.size(); i++) {
						ContactsBean conBean = mData4Cache.get(i);
						if (conBean != null && conBean.getRemoteId()==con_id) {
							mData4Cache.get(i).setFriend(false);
							break;
						}
					}
					for (int i = 0; i < mData4Show.size(); i++) {
						ContactsBean conBean = mData4Show.get(i);
						if (conBean != null && conBean.getRemoteId()==con_id) {
							mData4Show.get(i).setFriend(false);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 头像下载完成后刷新列表
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the current adapter so newly downloaded avatars appear; it does nothing
			// before the first adapter exists.
			if (mMainOrgnizeListAdapter != null) {
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		//离开后恢复
		mAct.mLastPosRemoteId=-1;
		// Nulling the lists is what makes the null check in onPostExecute stop late tasks.
		if (mData4Show != null) {
			mData4Show.clear();
			mData4Show = null;
		}

		if (mData4Cache != null) {
			mData4Cache.clear();
			mData4Cache = null;
		}
		// Both receivers were registered on mContext, so they are unregistered on the same
		// context.
		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}

		if (mContactsRefreshRecevier != null) {
			mContext.unregisterReceiver(mContactsRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * 对listview进行更新
	 */
	private void refreshListView() {
		// Builds a new adapter on each call over the mData4Show list itself, with mode 0 and the
		// shared selection map.
		mMainOrgnizeListAdapter = new MainContactsAdapter(mContext,
				getActivity(), mData4Show, 0,
				mSelectedUsers);
		mOrgnizeListLv.setAdapter(mMainOrgnizeListAdapter);
	}

	/**
	 * 刷新界面方法，页面数据重新加载（访问之前页面）之后刷新
	 */
	public void resetView() {
		// Runs only on the contacts tab. It restores the top bar from the current state, rebinds
		// the list and button listeners, and rebuilds the adapter.
		if (mAct.getCurrentTab() == 0) {
			// 如果当前页面是刚刚加载的，没有分组id，或者是顶级分组的时候，不显示返回按钮，且显示头部
			if (mCurrentParentId == 0 || mCurrentParentId == -1) {
				mParentBackBtn.setVisibility(View.GONE);
				mDividerView.setVisibility(View.GONE);
			} else {
				mParentBackBtn.setVisibility(View.VISIBLE);
				mDividerView.setVisibility(View.VISIBLE);
			}
			mParentRefreshBtn.setVisibility(View.GONE);
			mParentTitleTv.setText(mCurrentParentTitle);
			mParentRefreshBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dlg = new WaitingDialog(getActivity(), "正在加载");
					dlg.showDlg();
					new GetOrgnizeListAsyncTask()
							.execute(
									mCurrentParentId + "",
									DEFAULT_ORDER_ID,
									"",
									"2");
				}
			});
			mOrgnizeListLv.setOnItemClickListener(onItemClick);
			mOrgnizeListLv.setPullLoadEnable(false);
			mOrgnizeListLv.setPullRefreshEnable(true);
			mOrgnizeListLv.setXListViewListener(this);
			mOrgnizeListLv.setOnScrollListener(onScrollEvent);
			// The back button is bound only here, so back navigation works once resetView has run.
			mParentBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					back2LastDir4Act();
				}
			});
			// Hides any soft keyboard left open by the previous screen.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mParentTitleTv.getWindowToken(), 0);
			refreshListView();
		}
	}

	/**
	 * 返回上一级名录结构
	 */
	public void back2LastDir4Act() {
		// Clears the selected row before the level changes.
		mAct.mLastPosRemoteId = -1;
		if (mMainOrgnizeListAdapter != null) {
			mMainOrgnizeListAdapter.initCurrentPosition();
			mMainOrgnizeListAdapter.notifyDataSetChanged();
		}
		// 如果是顶层联系人的时候，点击 “返回” 等于“home”键
		if (mParentBackBtn.getVisibility() == View.GONE) {
			// With the back button hidden the fragment is at the top, so back is handed to the
			// activity as a home event. The steps below still run, and at the top level they leave
			// the id at 0.
			mAct.mTabMain.homeEvent();
		}

		// The parent id must be set before filtering, because filterDataByParentId reads
		// mCurrentParentId. Going back uses only the cache and makes no network call.
		mCurrentParentId = generateCurrentParentId();
		filterDataByParentId(mCurrentParentId);
		// Takes the title one level up and shortens the title path to match.
		String title_temp = generateTitleName();
		refreshTopUI(title_temp);
		if (mMainOrgnizeListAdapter != null) {
			mMainOrgnizeListAdapter.notifyDataSetChanged();
		}
		// 如果是顶层联系人的时候，不显示分割线和返回按钮
		if (mCurrentParentId == 0) {
			mParentBackBtn.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		} else {
			mParentBackBtn.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("该组织下没有联系人");
		}
	}

	/**
	 * 刷新操作按钮
	 */
	public void refreshOptionMenu(int remoteId) {
		// Picking the same remote id twice toggles it off: the stored id becomes -1 and the
		// adapter's selection resets. A different id replaces the stored one.
		if (mAct.mLastPosRemoteId != remoteId) {
			mAct.mLastPosRemoteId = remoteId;
		} else {
			mAct.mLastPosRemoteId = -1;
			if (mMainOrgnizeListAdapter != null) {
				// 切换组织架构的时候恢复初始状态
				mMainOrgnizeListAdapter.initCurrentPosition();
				mMainOrgnizeListAdapter.notifyDataSetChanged();
			}
		}
	}
}
