/*
 * Shows the user's shortcut folders in a pull-to-refresh list, loading them from the server with a
 * background task at start, on pull-down, and when an add-result broadcast arrives. A
 * delete-result broadcast instead removes the matching folder from the shown list locally. The
 * list object is shared with SpaceShortcutAdapter. The adapter renders the rows and, for an
 * expanded row, calls back into optionLLShow, which wires that row's delete button to a background
 * delete request. Tapping a row opens either the personal disk screen or a circle's space disk
 * screen, and the bottom bar hands off to the main tab screen.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.ShortcutBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class SpaceShortcutActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private final String TAG = "SpaceShortcutActivity";
	private Button mTopBackBtn;
	private RadioButton mBottom01Btn;
	private RadioButton mBottom02Btn;
	private RadioButton mBottom03Btn;
	private RadioButton mBottom04Btn;
	private ImageView mIndexToastIv;
	private ImageView mTweetToastIv;
	private TextView mTitleTv;
	private XListView mBoxDataLv;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private SpaceShortcutAdapter mAdapter = null;
	private Context mContext;
	private SpaceShortcutActivity mInstance;
	/**
	 * Backing list for the adapter, which keeps this same object, so clearing or filling it here
	 * changes what the list shows once notifyDataSetChanged runs.
	 */
	private List<ShortcutBean> mData4Show = new ArrayList<ShortcutBean>();

	/**
	 * Loading dialog created only in onCreate, but closed by every list-loading task when it
	 * finishes.
	 */
	WaitingDialog  dlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_space_disk);
		mContext = this;
		mInstance = this;
		// The receiver is registered once here and released in onDestroy; before this point the
		// field declared at the end of the class is null.
		if (mRefreshUIRecevier == null) {
			// 注册接收器RefreshUIRecevier,并接收 BROADCAST_ACTION
			IntentFilter filter = new IntentFilter();
			filter.addAction("BROADCAST_SHORTCUT_ADD_RESULT");
			filter.addAction("BROADCAST_SHORTCUT_DEL_RESULT");
			mRefreshUIRecevier = new RefreshUIRecevier();
			registerReceiver(mRefreshUIRecevier, filter);
		}
		findViews();
		setViews();
		mAdapter = new SpaceShortcutAdapter(mContext, this, mData4Show);
		mBoxDataLv.setAdapter(mAdapter);
		dlg = new WaitingDialog(mContext, "正在加载");
		dlg.showDlg();
		// The first fetch runs off the main thread; its onPostExecute closes dlg and fills
		// mData4Show.
		new GetShortcutListAsyncTask().execute();
	}
	private void findViews () {
		mTopBackBtn = (Button)findViewById(R.id.act_common_topbar_back_btn);
		//底部菜单
		mBottom01Btn = (RadioButton)findViewById(R.id.common_bottom_01);
		mBottom02Btn = (RadioButton)findViewById(R.id.common_bottom_02);
		mBottom03Btn = (RadioButton)findViewById(R.id.common_bottom_03);
		mBottom04Btn = (RadioButton)findViewById(R.id.common_bottom_04);
		mIndexToastIv = (ImageView)findViewById(R.id.common_new_index_iv);
		mTweetToastIv = (ImageView)findViewById(R.id.common_new_tweet_iv);
		
		mTitleTv = (TextView)findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv  = (XListView)findViewById(R.id.act_space_file_lv);
		mEmptyContentLL = (RelativeLayout)findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView)findViewById(R.id.act_fragment_content_tv);
	}
	private void setViews () {
		mTitleTv.setText("常用文件夹");
		// Only the second bottom tab gets white text; its click still reopens the main tab screen
		// like the others.
		mBottom02Btn.setTextColor(Color.parseColor("#FFFFFF"));
		mTopBackBtn.setOnClickListener(onClick);
		mBottom01Btn.setOnClickListener(onClick);
		mBottom02Btn.setOnClickListener(onClick);
		mBottom03Btn.setOnClickListener(onClick);
		mBottom04Btn.setOnClickListener(onClick);
		
		mTitleTv.setOnClickListener(onClick);
		//XListView的设置
		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(true);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
		
		refreshUnreadNum();
	}
	private void refreshUnreadNum () {
		// Any exception while reading the shared counters is swallowed, leaving both badge icons
		// as they were.
		try {
			//信息和微博提醒
			if (!AppContextData.getInstance().getCustomInfoBeanInstance().isModuleClosed(8) 
					&& TabMainInfoActivity.mUnreadNum[8] > 0) {
				mTweetToastIv.setVisibility(View.VISIBLE);
			} else {
				mTweetToastIv.setVisibility(View.INVISIBLE);
			}
			if (TabMainInfoActivity.mAllInfoNum <= 0) {
				mIndexToastIv.setVisibility(View.INVISIBLE);
			}else {
				mIndexToastIv.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
		}
	}
	//结束选项Layout的显示
	private void refreshOptionView() {
		// Resetting to -1 collapses any expanded option row on the next redraw.
		if (mAdapter != null) {
			mAdapter.initCurrentPosition();
			mAdapter.notifyDataSetChanged();
		}
	}
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Each bottom tab starts TabMainActivity with switchId 0 to 3 and then finishes this
			// screen, so back does not return here; the top back button only finishes.
			switch (v.getId()) {
			//头部
			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			case R.id.common_bottom_01:
				//资讯
				Intent intentIndex = new Intent(SpaceShortcutActivity.this, TabMainActivity.class);
				intentIndex.putExtra("switchId", 0);
				mContext.startActivity (intentIndex);
				finish();
				break;
			case R.id.common_bottom_02:
				//微空间
				Intent intentHomePage = new Intent(SpaceShortcutActivity.this, TabMainActivity.class);
				intentHomePage.putExtra("switchId", 1);
				mContext.startActivity (intentHomePage);
				finish();
				break;
			case R.id.common_bottom_03:
				//通讯录
				Intent intentContacts = new Intent(SpaceShortcutActivity.this, TabMainActivity.class);
				intentContacts.putExtra("switchId", 2);
				mContext.startActivity (intentContacts);
				finish();
				break;
			case R.id.common_bottom_04:
				//信息动态
				Intent intentInfo = new Intent(SpaceShortcutActivity.this, TabMainActivity.class);
				intentInfo.putExtra("switchId", 3);
				mContext.startActivity (intentInfo);
				finish();
				break;
			default:
				break;
			}
		}
	};
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Any open option panel is closed before navigating.
			refreshOptionView();
			// List positions run one ahead of mData4Show indexes, so tapping the first shortcut
			// gives arg2 1 and index 0.
			ShortcutBean shortcut = mData4Show.get(arg2 - 1);
			FolderBean bean = shortcut.getFolder();
			// A folder with a null or empty circle id is treated as personal and opens
			// MainMyBoxActivity; otherwise it opens SpaceDiskShowActivity within that circle.
			if (bean.getCircleId() == null || bean.getCircleId().equals("")) {
				//个人文件夹
				skip2MineDiskAct(bean.getName(), bean.getRemoteId());
			} else {
				skip2SpaceDiskAct(bean.getName(), bean.getRemoteId(), bean.getCircleId());
			}
		}
	};
	/**
	 * Called by the adapter each time it draws the expanded row; v is that row's option panel, and
	 * the delete button inside it is made visible and bound to this bean.
	 */
	public void optionLLShow(View v, final BaseMyBoxBean bean, int pos) {
		Button btn = (Button)v.findViewById(R.id.act_mybox_list_item_option_shortcut_del_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The panel is collapsed before the delete request starts.
				if (mAdapter != null) {
					mAdapter.initCurrentPosition();
					mAdapter.notifyDataSetChanged();
				}
				//删除
				new DelShortcutTask().execute(bean.getRemoteId());
			}
		});		
	}
	/**
	 * Deletes one folder shortcut by remote id behind a waiting dialog; objId comes from the first
	 * execute argument.
	 */
	private class DelShortcutTask extends AsyncTask<String, String,String> {
		private WaitingDialog dialog = null;
		String objId = "";
		FcommonApi fcommonApi = new FcommonApi(); 
		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在处理");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			objId = arg0[0];
			//删除常用文件夹
			return fcommonApi.deleteShortcut(objId, "folder", 1);
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			// Success only redraws and toasts; mData4Show itself is changed only by the receiver's
			// delete-result handling.
			if (result.equals("success")) {
				mAdapter.notifyDataSetChanged();
				Toast.makeText(mContext, getResources().getString(R.string.shortcut_del_success), Toast.LENGTH_SHORT).show();
			} else {
				//失败原因
				TabMainActivity.mInstance.handleResultInfo(mContext, result, fcommonApi.getResponseCode());
			}
		}
	}
	 //下拉动作监听
	public void onRefresh() {
		// A pull-down reloads the whole list; onLoad ends the refresh header when the task
		// finishes.
		new GetShortcutListAsyncTask().execute();
	}
	
	// 未启用加载更多
	public void onLoadMore() {
	}
	//恢复刷新界面
	private void onLoad() {
		// Called on every finished load, success or not, so the refresh header is always stopped.
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	//跳转到个人我的框
	private void skip2MineDiskAct(String folderName, String folderId) {
		Intent intent = new Intent(mContext, MainMyBoxActivity.class);
		intent.putExtra("folderName", folderName);
		intent.putExtra("folderRemoteId", folderId);
		mContext.startActivity(intent);
	}
	//跳转到微空间
	private void skip2SpaceDiskAct(String folderName, String folderId, String circleId) {
		Intent intentFolder = new Intent(mContext, SpaceDiskShowActivity.class);
		// The folder name travels as the circle title and the folder id as the current parent.
		intentFolder.putExtra("mCircleTitleBundle", folderName);
		intentFolder.putExtra("mCircleIdBundle", circleId);
		intentFolder.putExtra("mCurrentParentId", folderId);
		mContext.startActivity(intentFolder);
	}
	//刷新盒子界面
	private void refreshListView () {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// An empty list shows the empty-content panel with its message instead of rows.
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("该目录没有任何文件或文件夹");
		}
	}
	private class GetShortcutListAsyncTask extends  AsyncTask<String, String,String> {
		FcommonApi api = new FcommonApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The parsed shortcuts are read afterwards from this same api object.
			return api.shortcutList();
		}
		@Override
		protected void onPostExecute(String result) {
			// dlg is created only in onCreate, but it is closed on every completion, refreshes
			// included.
			if (dlg != null){
				dlg.closeDlg();
			}
			onLoad();
			if (result.equals("success")) {
				if (mAdapter != null) {
				    mAdapter.initCurrentPosition();
					mAdapter.notifyDataSetChanged();
				}
				List<ShortcutBean> beans = api.getShortcuts();
				// The shared list is emptied and refilled in place rather than replaced, so the
				// adapter keeps seeing it.
				if (mData4Show.size() > 0) {
					mData4Show.clear();
				}
				if (beans.size() > 0) {
					for (int i = 0; i < beans.size(); i++) {
						mData4Show.add(beans.get(i));
					}
				}
				// The expanded row is reset again after the refill, since old positions may now
				// point to different shortcuts.
				if (mAdapter != null) {
					mAdapter.initCurrentPosition();
				}
				refreshListView();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, api.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	/** 接收器 **/
	public class RefreshUIRecevier extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// An add result triggers a full reload from the server.
			if (intent.getAction().equals("BROADCAST_SHORTCUT_ADD_RESULT")) {
				//重新刷新界面
				new GetShortcutListAsyncTask().execute();
			} else if(intent.getAction().equals("BROADCAST_SHORTCUT_DEL_RESULT")) {
				// A delete result locally removes the first type 0 shortcut whose folder remote id
				// equals folder_id; the loop stops after one removal, so no index is skipped by
				// the shift.
				String folderId = intent.getStringExtra("folder_id");
				if (mData4Show.size() > 0) {
					for (int i = 0; i < mData4Show.size(); i++) {
						ShortcutBean shortcutBean = mData4Show.get(i);
						if (shortcutBean != null && shortcutBean.getType() == 0) {
							FolderBean folder = shortcutBean.getFolder();
							if (folder != null && folder.getRemoteId().equals(folderId ) ) {
								mData4Show.remove(i);
								break;
							}
						}
						
					}
				}
				refreshListView();
			}
			
		}
	}
	@Override
	protected void onResume() {
		//更新
		if (mAdapter != null) {
		   // Redraws on return so rows reflect any change made to mData4Show while the screen was
		   // hidden.
		   mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	
	@Override
	public void onDestroy () {
		CommonUtils.log("i", TAG, "onDestroy");
		// Pairs with the registration in onCreate so the receiver cannot fire after destruction.
		if (mRefreshUIRecevier != null) {
			unregisterReceiver(mRefreshUIRecevier);
		}
		mData4Show.clear();
		super.onDestroy();
	}
	/**
	 * Created and registered in onCreate, non-null afterwards.
	 */
	private RefreshUIRecevier mRefreshUIRecevier = null;
}
