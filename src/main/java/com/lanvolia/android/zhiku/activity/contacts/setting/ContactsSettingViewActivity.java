/*
 * Shows the organizations (mViewType 0) or users (mViewType 1) that are set as visible, with the
 * type taken from the "mViewType" intent extra. GetSettingListAsyncTask fetches a page from
 * ContactApi into mData4Show, which is the same list object the adapter holds, and
 * notifyDataSetChanged then redraws the rows. The top-right button opens a chooser, and its result
 * is turned into a comma-joined id string that SettingAsyncTask saves before reloading from the
 * first page. Pull-to-refresh reloads from order id 0, while load-more passes the last row's
 * remote id, and mRefreshType tells the task whether to replace or append.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.ContactJson;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示可见组织/人员列表
 */
public class ContactsSettingViewActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * 页面成员信息
	 */
	private TextView mTitleTv;
	private Button mBackBtn;
	private Button mAddBtn;
	private XListView mContactsLv;
	
	private int mViewType = 0;//界面显示的类型 0:群组；1:人员
	private int mRefreshType = 0;//网络数据读取界面刷新类型：0=普通加载，1=下拉加载更多,2=刷新
	
	/**
	 * 数据成员信息
	 */
	private Context mContext;
	/**
	 * This is the list the adapter was given, so it must be changed in place (clear/add), never
	 * reassigned, or the adapter would keep drawing the old list.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	/**
	 * Holds the beans parsed from the chooser result; onActivityResult replaces it with each new
	 * parse.
	 */
	private List<ContactsBean> mData4Cache = new ArrayList<ContactsBean>();
	
	private ContactsSettingViewAdapter mAdapter = null;
	
	/**
	 * 返回值信息
	 */
	public final static int CHOOSE_USER_RESULT = 100;
	
	/**
	 * 对外的数据成员
	 */
	public static ContactsSettingViewActivity mInstance;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_contactssetting_view);
		mContext = this;
		mInstance = this;
		initData();
		findViews();
		setViews();
		// The first load uses order id 0 while mRefreshType is still 0, so the list is cleared and
		// filled from the first page.
		new GetSettingListAsyncTask().execute(0);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		mViewType = getIntent().getIntExtra("mViewType", 0);
		
	}
	
	/**
	 * 初始化界面
	 */
	private void findViews() {
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mAddBtn = (Button) findViewById(R.id.act_commontop_topbar_right_btn);
		mContactsLv = (XListView) findViewById(R.id.act_contactssetting_view_lv);
		// Load-more starts disabled; the list task enables it only in the user view, and only when
		// the API reports another page.
		mContactsLv.setPullLoadEnable(false);
		mContactsLv.setPullRefreshEnable(true);
		mContactsLv.setXListViewListener(this);
	}
	
	/**
	 * 设置界面信息
	 */
	private void setViews() {
		if(mViewType == 0) {
			mTitleTv.setText("可见组织");
		}else {
			mTitleTv.setText("可见人员");
		}
		mBackBtn.setOnClickListener(onClick);
		mAddBtn.setOnClickListener(onClick);
		mAdapter = new ContactsSettingViewAdapter(mContext, mData4Show, mViewType);
		mContactsLv.setAdapter(mAdapter);
	}
	
	/**
	 * 读取图片
	 */
	private void loadPhoto(List<ContactsBean> cacheBeans) {
		// Builds one PhotoBean per contact, keyed by its remote id with photo type 1, and hands
		// them all to a single download task; a null or empty list starts nothing.
		if(cacheBeans != null) {
			int size = cacheBeans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for(int i = 0;i<size;i++) {
				ContactsBean contactsBean = cacheBeans.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey(""+contactsBean.getRemoteId());
				photoBean.setPhotoType(1);
				photoBean.setPhotoId(contactsBean.getPhotoId());
				photos.add(photoBean);
			}
			if(photos.size()>0) {
				ZKDownLoadPhotoTask pt = new ZKDownLoadPhotoTask();
				pt.setPhotoType(1);
				pt.execute(photos);
			}
		}
	}
	
	/**
	 * 获取联系人设置列表{异步}
	 */
	private class GetSettingListAsyncTask extends AsyncTask<Integer, String, String> {
		ContactApi contactApi = new ContactApi();
		private WaitingDialog dlg = null;
		
		@Override
		protected void onPreExecute() {
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The order id is 0 for a first page or refresh, or the last shown row's remote id
			// when loading more.
			int orderId = params[0];
			return contactApi.getContactsSettingList(mViewType, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog and the pull header/footer are stopped before the result is checked, so
			// they also stop on failure.
			dlg.closeDlg();
			onLoad();
			if (result.equals("success")) {
				List<ContactsBean> beans = contactApi.getContactsBean();
				// Types 0 and 2 replace the rows, while type 1 keeps them and appends; for
				// example, 20 shown rows plus a 20-row page give 40.
				switch (mRefreshType) {
				case 0:
				case 2:
					mData4Show.clear();
					break;
				default:
					break;
				}
				if(beans.size()>0) {
					for(int i = 0;i<beans.size();i++) {
						mData4Show.add(beans.get(i));
					}
				}
				if(mViewType == 1) {
					boolean hasNextPage = contactApi.hasNextPage();
					if(hasNextPage) {
						mContactsLv.setPullLoadEnable(true);
					}else {
						mContactsLv.setPullLoadEnable(false);
					}
					// Photos are requested for every shown row, not just the newly loaded page.
					loadPhoto(mData4Show);
				}else {
					mContactsLv.setPullLoadEnable(false);
				}
				mAdapter.notifyDataSetChanged();
			}else {
				// Any result other than "success" goes to TabMainActivity's handler together with
				// the response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, contactApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 当返回新的组织/人员列表时，通过此方法保存数据并刷新列表{异步}
	 * 参数为以逗号分隔的人员或组织的id
	 */
	private class SettingAsyncTask extends AsyncTask<String, String, String> {
		ContactApi contactApi = new ContactApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The comma-joined id string built in onActivityResult, for example "7,9," with a
			// trailing comma.
			String shareusers = params[0];
			ContactJson contactJson = new ContactJson();
			String settingJson = contactJson.getSettingJson(shareusers, mViewType);
			return contactApi.updateContactSettingType(1, settingJson);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				// The refresh type is reset to 0 so that the reload replaces the rows instead of
				// appending to them.
				mRefreshType = 0;
				new GetSettingListAsyncTask().execute(0);
				Toast.makeText(AppContextData.getInstance().getApplicationContext(), "已修改设置", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, contactApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 监听动作
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn: // 返回按钮
				finish();
				break;
			case R.id.act_commontop_topbar_right_btn:
				Intent intent;
				if (mViewType == 0) {// 群组
					intent = new Intent(ContactsSettingViewActivity.this, ChooseOrgsSettingActivity.class);
				} else {// 人员
					intent = new Intent(ContactsSettingViewActivity.this, ChooseUserActivity.class);
					intent.putExtra("choose_user_type", 3);
				}
				// Both choosers return under the same request code; onActivityResult tells them
				// apart by mViewType.
				startActivityForResult(intent, CHOOSE_USER_RESULT);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed chooser returns without sending anything.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == CHOOSE_USER_RESULT) {
			String shareusers = data.getExtras().getString("shareusers");
			CommonUtils.log("i", "choosed users==>", "====>" + shareusers);
			// A missing or empty "shareusers" also leaves the settings unchanged.
			if(shareusers == null 
					|| shareusers.equals("")) {
				return;
			}
			mData4Cache.clear();
			FcommonJson geData = new FcommonJson();
			mData4Cache = geData.parseContactsBean(shareusers);
			String sccgpid_set = "";
			// Groups contribute their circle id and users their remote id, each followed by a
			// comma; for example, users 7 and 9 give "7,9,".
			for(int i = 0;i < mData4Cache.size(); i++) {
				if(mViewType == 0) {
					sccgpid_set += mData4Cache.get(i).getCircleId() + ",";
				}else {
					sccgpid_set += mData4Cache.get(i).getRemoteId() + ",";
				}
			}
			new SettingAsyncTask().execute(sccgpid_set);
		}
	}
	
	/**
	 * 结束列表的刷新/加载状态并更新刷新时间
	 */
	private void onLoad() {
		mContactsLv.stopRefresh();
		mContactsLv.stopLoadMore();
		mContactsLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		mRefreshType = 2;
		new GetSettingListAsyncTask().execute(0);
	}

	@Override
	public void onLoadMore() {
		// Load-more needs a last row to use as the paging cursor, so an empty list does nothing.
		if (mData4Show.size() == 0)
			return;
		mRefreshType = 1;
		// The last row's remote id tells the server where the next page starts.
		new GetSettingListAsyncTask().execute(mData4Show.get(mData4Show.size() - 1).getRemoteId());
	}
}
