/*
 * Lets the user pick a destination space and folder, then hands that choice back to the caller.
 * onCreate reads the current user's company modules and the isShowMineFlag extra. It then builds
 * tabs and pager pages under the same conditions, so a tab index and a pager position name the
 * same space: organization always, project when "group_space" is open, and personal only when the
 * flag is set and both "my_space" and "share" are open. Content fragments report the chosen
 * location through setSpaceInfo, and the confirm button returns those fields with RESULT_OK.
 * onPageSelected works out which fragment sits at a position by matching the tab label against the
 * configured space names.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

// 空间选择-主页面
public class ChooseSpaceActivity extends CommonFragmentActivity {

	private Button mCancelBtn;
	private Button mSureBtn;
	private Button mSureMsgBtn;

	private Button mParentBackBtn;
	private View mDividerView;

	private String mSpaceRemoteId;
	private String mFolderId;
	/**
	 * Stays 0 until a content fragment calls setSpaceInfo; the personal fragment reports 2.
	 */
	private int mSpaceType = 0;

	private UserBean mUserBean;
	// 模块信息
	private Map<String, OpenModuleBean> mOpenModuleBean;

	/**
	 * Read once from the launching intent; it is one of the conditions for building the personal
	 * tab and page, and it selects the upload button labels.
	 */
	private boolean isShowMineFlag = false;
	private CompanyBean mCompany = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tab_container);
		// 载入用户信息
		this.mUserBean = AppContextData.getInstance().getUserBeanInstance();
		// When the user has no company, mOpenModuleBean stays null and only the organization tab
		// and page are built.
		this.mCompany = this.mUserBean.getCompanyBean();
		// 有team信息时载入模块信息
		if (null != this.mCompany) {
			this.mOpenModuleBean = this.mCompany.getOpenModuleHm();
		}

		Intent intent = this.getIntent();
		if (null != intent) {
			this.isShowMineFlag = intent.getBooleanExtra("isShowMineFlag", false);
		}

		// 三个tab显示
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			// The tag was saved under "tab" in onSaveInstanceState; restoring it here happens
			// before the pager exists.
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		// 加载所有的Fragments
		this.intialiseViewPager();
		// -------------------上-------(顶部title)--------------------
		((TextView) this.findViewById(R.id.act_topbar_title_tv)).setText("选择云盘");
		// 显示返回按钮
		this.mParentBackBtn = (Button) this.findViewById(R.id.act_topbar_back_btn);
		this.mDividerView = (View) this.findViewById(R.id.act_topbar_line_view);
		this.mParentBackBtn.setVisibility(View.VISIBLE);
		this.mDividerView.setVisibility(View.VISIBLE);

		// -----------------------下--------------------
		// 确定按钮
		this.mSureBtn = (Button) this.findViewById(R.id.act_choosespace_sure_btn);
		this.mCancelBtn = (Button) this.findViewById(R.id.act_choosespace_cancel_btn);
		this.mSureMsgBtn = (Button) this.findViewById(R.id.act_choosespace_sure_msg_btn);
		this.mSureBtn.setOnClickListener(this.onClick);
		this.mCancelBtn.setOnClickListener(this.onClick);
		this.mSureMsgBtn.setOnClickListener(this.onClick);

		// 如果isShowMineFlag为true表示要上传文件操作
		if (this.isShowMineFlag) {
			this.mSureBtn.setText("上传到这儿");
			this.mSureMsgBtn.setText("上传并分享");
			// The secondary button is hidden in both branches; only its label differs.
			this.mSureMsgBtn.setVisibility(View.GONE);
		} else {
			this.mSureMsgBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the tag ("Tab1", "Tab2" or "Tab3") that onCreate reads back after recreation.
		outState.putString("tab", this.mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	// 显示３个fragment
	private void intialiseViewPager() {
		// List order is page order, e.g. without group_space but with the flag plus my_space and
		// share, pages are organization at 0 and personal at 1.
		List<Fragment> fragments = new Vector<Fragment>();
		// 组织空间
		fragments.add(Fragment.instantiate(this, ChooseSpaceContentOrgFragment.class.getName()));
		// 项目空间
		if (this.mOpenModuleBean != null && this.mOpenModuleBean.containsKey("group_space")) {
			fragments.add(Fragment.instantiate(this, ChooseSpaceContentPrjFragment.class.getName()));
		}

		// 个人空间
		if (this.isShowMineFlag && this.mOpenModuleBean != null && this.mOpenModuleBean.containsKey("my_space")
				&& this.mOpenModuleBean.containsKey("share")) {
			fragments.add(Fragment.instantiate(this, ChooseSpaceContentMineFragment.class.getName()));
		}

		// mPagerAdapter, mViewPager, mTabHost and mMapTabInfo are declared in
		// CommonFragmentActivity, which also receives the page and tab change callbacks.
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);

	}

	private void initialiseTabHost(Bundle args) {
		this.mTabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		this.mTabHost.setup();
		TabInfo tabInfo = null;

		// Tab labels come from these configured names, and onPageSelected compares against the
		// same names to identify a page, so the labels must stay distinct.
		CustomInfoBean customBean = AppContextData.getInstance().getCustomInfoBeanInstance();
		// 第一Tab：组织空间
		View tabView1 = createTabView(this.mTabHost.getContext(), customBean.getDiskOrgName());
		ChooseSpaceActivity.AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1").setIndicator(tabView1),
				(tabInfo = new TabInfo("Tab1", ChooseSpaceContentPrjFragment.class, args)));
		// Each tab's info is registered under its tag, the same tag saved in onSaveInstanceState.
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		// 第二Tab：项目空间
		if (this.mOpenModuleBean != null && this.mOpenModuleBean.containsKey("group_space")) {
			View tabView2 = createTabView(this.mTabHost.getContext(), customBean.getDiskGroupName());
			ChooseSpaceActivity.AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2").setIndicator(tabView2), (tabInfo = new TabInfo("Tab2",
					ChooseSpaceContentOrgFragment.class, args)));
			this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		}
		// 第三Tab：个人空间
		if (this.isShowMineFlag && this.mOpenModuleBean != null && this.mOpenModuleBean.containsKey("my_space")
				&& this.mOpenModuleBean.containsKey("share")) {
			View tabView3 = createTabView(this.mTabHost.getContext(), customBean.getDiskMineName());
			ChooseSpaceActivity.AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab3").setIndicator(tabView3),
					(tabInfo = new TabInfo("Tab3", ChooseSpaceContentMineFragment.class, args)));
			this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		}

		// Registered only after every tab has been added.
		this.mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Inflates the act_tab indicator layout without a parent and puts the label in its tabsText
	 * view.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	protected static void AddTab(ChooseSpaceActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	// 点击确定：返回所选空间；点击取消：关闭页面
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.act_choosespace_sure_btn:
				// Sends back the launching intent itself with the extras added, so extras the
				// caller passed also return. If no fragment reported a location, spaceId and
				// folderId are null and spaceType is 0.
				Intent intent = getIntent();
				intent.putExtra("spaceId", mSpaceRemoteId);
				intent.putExtra("folderId", mFolderId);
				intent.putExtra("spaceType", mSpaceType);
				setResult(RESULT_OK, intent);
				finish();

				break;
			case R.id.act_choosespace_cancel_btn:
				finish();
				break;
			}
		}
	};

	public void setSpaceInfo(String spaceId, String folderId, int spaceType) {
		this.mSpaceRemoteId = spaceId;
		this.mFolderId = folderId;
		this.mSpaceType = spaceType;
	}

	/**
	 * Removes every queued task from the TaskManager by its file's remote id. For download tasks
	 * it checks the local file, and a file whose length differs from the expected size is marked
	 * for deletion when the VM exits.
	 */
	private void cancelAllTask() {
		TaskManager mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		// 取消所有正在执行的下载和上传任务
		List<BaseTask> list = mTaskManager.getAllTask();
		// A null or empty task list returns at once.
		if (list == null || list.size() <= 0) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			BaseTask task = list.get(i);
			if (null == task) {
				continue;
			} else {
				FileBean fileBean;
				mTaskManager.removeTaskById(task.getFileBean().getRemoteId());
				// 判断下载任务是否成功
				if (task.isDownloadTask()) {
					// 判断文件是否存在
					fileBean = task.getFileBean();
					if (null != fileBean.getLocalPath() && !fileBean.getLocalPath().equals("")) {
						File f = new File(fileBean.getLocalPath());
						if (null != f && f.exists()) {
							// 判断是否下载成功
							if (f.length() != fileBean.getSize()) {
								f.deleteOnExit();// 未下载成功 需要删除文件
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Drops the pending selection before the superclass tears the activity down.
		this.mSpaceRemoteId = null;
		this.mFolderId = null;
		System.gc();
		super.onDestroy();
	}

	// ViewPager滑动
	@Override
	public void onPageSelected(int position) {
		// Position 0 is always the organization page. At 1 and 2 the page type depends on which
		// modules were open, so the tab label decides the cast.
		super.onPageSelected(position);
		// 重新设置后退按钮的去监听事件
		CustomInfoBean customBean = AppContextData.getInstance().getCustomInfoBeanInstance();
		// Relies on tab widget children being in the same order as pager pages, which holds
		// because both are built under identical conditions.
		TextView tabText = (TextView) this.mTabHost.getTabWidget().getChildAt(position)
				.findViewById(R.id.tabsText);

		if (position == 0) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected" + position);
			((ChooseSpaceContentOrgFragment) this.mPagerAdapter.getItem(position)).resetBackView();
		} else if (position == 1) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected" + position);
			if (null != tabText) {
				String text = tabText.getText().toString();
				if (null != text && !text.equals("")) {
					// E.g. with no project tab, position 1 carries the personal label and resolves
					// to the personal fragment.
					if(text.equals(customBean.getDiskGroupName())) {
						((ChooseSpaceContentPrjFragment) this.mPagerAdapter.getItem(position)).resetBackView();
					} else if(text.equals(customBean.getDiskMineName())) {
						((ChooseSpaceContentMineFragment) this.mPagerAdapter.getItem(position)).resetBackView();
					}
				}
			}
		} else if (position == 2) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected" + position);
			if (null != tabText) {
				String text = tabText.getText().toString();
				if (null != text && !text.equals("")) {
					if (text.equals(customBean.getDiskMineName())) {
						((ChooseSpaceContentMineFragment) this.mPagerAdapter.getItem(position)).resetBackView();
					}
				}
			}
		}
	}
}
