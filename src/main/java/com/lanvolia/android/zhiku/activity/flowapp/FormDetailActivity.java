/*
 * Shows one form's details in a tabbed screen whose TabHost and ViewPager get a details page and a
 * flow-record page, plus a discussion page only when the launching intent sets has_discussion. The
 * form ids, names and owner come from intent extras. The two ids go into static fields that the
 * discussion fragment reads, and the activity publishes itself through a static instance. Page
 * data lists live here and are handed out by getters, so fragments and activity share one
 * instance, which onDestroy clears. Selecting a page calls that fragment's resetView, and the
 * top-right button opens a discussion screen for this form.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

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

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.model.TalkBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FormDetailActivity extends CommonFragmentActivity{
	/**
	 * Set in every onCreate, so it points at the most recently created instance.
	 */
	public static FormDetailActivity mInstance;
	/**
	 * Static and overwritten by each onCreate, so two open instances share whichever ids were set
	 * last.
	 */
	public static String mFormRemoteId="";
	public static String mFormDiscussionId="";
	
	/**
	 * Owned by the activity and handed out by the getters below, so each fragment works on the
	 * same list objects the activity clears in onDestroy.
	 */
	private List<FormBean> mDataForm4Show=new ArrayList<FormBean>();
	private List<FormRecordBean> mDataFormRecord4Show=new ArrayList<FormRecordBean>();
	private List<TalkBean> mDataDiscussion4Show=new ArrayList<TalkBean>();
	private List<String> mDetailInfoGroups=new ArrayList<String>();
	private List<List<View>> mDetailInfoChilds=new ArrayList<List<View>>();
	/**
	 * Decides whether the third tab, the third pager page and the discussion button exist. It must
	 * be read before initialiseTabHost and intialiseViewPager run.
	 */
	private boolean hasDiscussionFlag=false;
	private String mFormName="";
	private String mFormAppName="";
	private int mOwnerId=0;
	private String mOwnerName="";
	private Button mParentBackBtn;
	private View mDividerView;
	private Button mDiscussionBtn;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.act_tab_container_form);
		mInstance=this;
		
		mFormRemoteId=this.getIntent().getStringExtra("form_remote_id");
		mFormDiscussionId=this.getIntent().getStringExtra("form_discussion_id");
		mFormName=this.getIntent().getStringExtra("form_name");
		mFormAppName=this.getIntent().getStringExtra("formapp_name");
		mOwnerId=this.getIntent().getIntExtra("owner_id", 0);
		mOwnerName=this.getIntent().getStringExtra("owner_name");
		// Read before the tab and pager setup below, because both branch on it.
		hasDiscussionFlag=this.getIntent().getBooleanExtra("has_discussion", false);
		
		// Tabs must exist before a saved tab tag can be selected. The tag is the one stored by
		// onSaveInstanceState.
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		this.intialiseViewPager();
		
		TextView title=(TextView)this.findViewById(R.id.act_topbar_title_tv);
		if(mFormName!=null && !mFormName.equals("")){
			// With app name "Leave" and form name "Request" the title reads 【Leave】Request. A null
			// or empty form name falls back to the fixed title.
			title.setText("【"+mFormAppName+"】"+mFormName);
		}else{
			title.setText("表单详情");
		}
		mParentBackBtn=(Button)this.findViewById(R.id.act_topbar_back_btn);
		mDividerView=(View)this.findViewById(R.id.act_topbar_line_view);
		mDiscussionBtn=(Button)this.findViewById(R.id.act_topbar_right_btn);
		
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FormDetailActivity.this.finish();
			}
		});
		
		if(hasDiscussionFlag){
			mDiscussionBtn.setVisibility(View.VISIBLE);
			mDiscussionBtn.setText("发起讨论");
			mDiscussionBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The form's remote id is sent both as circle_id and formId, with type 2 and
					// is_form_flag true.
					Intent intent=new Intent(FormDetailActivity.this,TalkDetailActivity.class);
					intent.putExtra("talkName", mFormName);
					intent.putExtra("dissionId", mFormDiscussionId);
					intent.putExtra("type",2);
					intent.putExtra("circle_id", mFormRemoteId);
					intent.putExtra("formId", mFormRemoteId);
					intent.putExtra("circle_name", mFormName);
					intent.putExtra("isNewFlag", false);
					intent.putExtra("is_form_flag", true);
					intent.putExtra("ownerId", mOwnerId);
					intent.putExtra("ownerName", mOwnerName);
					FormDetailActivity.this.startActivity(intent);
				}
			});
		}else{
			mDiscussionBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private void intialiseViewPager() {
		// Page order must match the tab order and the positions tested in onPageSelected: 0
		// details, 1 records, 2 discussion.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,
				FormDetailInfoFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,
				FormDetailRecordFragment.class.getName()));
		
		if(hasDiscussionFlag){
			fragments.add(Fragment.instantiate(this,
					FormDetailDiscussionFragment.class.getName()));
		}

		mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(),
				fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// Routes page swipes to onPageSelected below.
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * args is the saved state from onCreate, and it is attached to every TabInfo.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		View tabView1 = createTabView(mTabHost.getContext(), "表单详情");
		View tabView2 = createTabView(mTabHost.getContext(), "流程记录");
		// The tags "Tab1" to "Tab3" are also the keys in mMapTabInfo and the value saved under
		// "tab".
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Tab1").setIndicator(tabView1);
		CommonFragmentActivity.TabInfo tabInfo = new CommonFragmentActivity.TabInfo("Tab1", FormDetailInfoFragment.class,
				args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		
		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator(tabView2);
		tabInfo = new CommonFragmentActivity.TabInfo("Tab2", FormDetailRecordFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		
		if(hasDiscussionFlag){
			View tabView3 = createTabView(mTabHost.getContext(), "讨论记录");
			tabSpec = mTabHost.newTabSpec("Tab3").setIndicator(tabView3);
			tabInfo = new CommonFragmentActivity.TabInfo("Tab3", FormDetailDiscussionFragment.class, args);
			AddTab(this, this.mTabHost, tabSpec, tabInfo);
			this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		}

		mTabHost.setOnTabChangedListener(this);
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	protected static void AddTab(FormDetailActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, CommonFragmentActivity.TabInfo tabInfo) {
		// Every tab gets its content from a TabFactory bound to this activity.
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the shared lists also empties the lists the fragments still reference.
		if(mDataForm4Show!=null){
			mDataForm4Show.clear();
		}
		if(mDataFormRecord4Show!=null){
			mDataFormRecord4Show.clear();
		}
		if(mDataDiscussion4Show!=null){
			mDataDiscussion4Show.clear();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Recreates the list only if it is null. Otherwise it keeps returning the same instance, which
	 * a fragment stores and fills.
	 */
	public List<FormBean> getDataForm4Show() {
		if(mDataForm4Show==null){
			mDataForm4Show=new ArrayList<FormBean>();
		}
		return mDataForm4Show;
	}
	
	public List<FormRecordBean> getDataFormRecord4Show() {
		if(mDataFormRecord4Show==null){
			mDataFormRecord4Show=new ArrayList<FormRecordBean>();
		}
		return mDataFormRecord4Show;
	}
	
	public List<TalkBean> getDataDiscussion4Show() {
		if(mDataDiscussion4Show==null){
			mDataDiscussion4Show=new ArrayList<TalkBean>();
		}
		return mDataDiscussion4Show;
	}

	public List<String> getDetailInfoGroups() {
		if(mDetailInfoGroups==null){
			mDetailInfoGroups=new ArrayList<String>();
		}
		return mDetailInfoGroups;
	}

	public List<List<View>> getDetailInfoChilds() {
		if(mDetailInfoChilds==null){
			mDetailInfoChilds=new ArrayList<List<View>>();
		}
		return mDetailInfoChilds;
	}
	
	// 滑动界面，即滑动ViewPager界面监听事件
	@Override
	public void onPageSelected(int position) {
		// The casts rely on the adapter returning the fragment at that index of the list built in
		// intialiseViewPager. Position 2 only exists when the discussion page was added.
		super.onPageSelected(position);
		if(position==0){
			FormDetailInfoFragment rf = (FormDetailInfoFragment) mPagerAdapter
					.getItem(position);
			rf.resetView();
		}else if(position==1){
			FormDetailRecordFragment rff = (FormDetailRecordFragment) mPagerAdapter
					.getItem(position);
			rff.resetView();
		}else if(position==2){
			FormDetailDiscussionFragment rf = (FormDetailDiscussionFragment) mPagerAdapter
					.getItem(position);
			rf.resetView();
		}
	}
}
