/*
 * Shows a two-tab picker, with an organization tree on the first tab and the current selection on
 * the second, laid out in a ViewPager; the chosen contacts live in a map keyed by remote id. The
 * fragments read and change that map through put, remove, isContainKey and getSelectedUsers. The
 * starting selection is parsed by FcommonJson from the "choosed_users" intent extra, or from the
 * saved state when the activity is recreated. Submit turns the map back into a string with the
 * same helper and returns it as "shareusers" with RESULT_OK. This activity listens for both tab
 * changes and page changes, and selecting a page resets or reloads its fragment.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChooseOrgsSettingActivity extends CommonFragmentActivity{
	private Button mParentSubmitBtn 							= null;
	private Button mParentBackBtn 								= null;
	private View  mDividerView									= null;
	private ImageView mAnmiImage								= null;
	
	/**
	 * Handed out to callers through getDataCache; nothing in this class adds to it.
	 */
	private List<ContactsBean> mData4Cache						= new ArrayList<ContactsBean>();
	
	//选择要共享的人员结果Map<id,ContactsBean>
	private Map<Integer, ContactsBean> mSelectedUsers			= new HashMap<Integer, ContactsBean>();
	
	/**
	 * Read from the "isFormFlag" extra (false when absent) and exposed read-only through
	 * isFormFlag().
	 */
	private boolean isFormFlag=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tab_container);
		
		
		if(getIntent()!=null){
			isFormFlag=getIntent().getBooleanExtra("isFormFlag", false);
			
			String choosed_users = getIntent().getStringExtra("choosed_users");
			// The saved string wins over the intent extra, so choices made before recreation
			// survive; onSaveInstanceState writes it under "selected_users".
			if(savedInstanceState!=null && savedInstanceState.containsKey("selected_users")){
				choosed_users = savedInstanceState.getString("selected_users");
			}
			// An empty string means no selection, which matches getData4ShowList returning "" for
			// an empty map.
			if(choosed_users!=null && !choosed_users.equals("")){
				FcommonJson fcommonJson=new FcommonJson();
				List<ContactsBean> mOrgContactslist=fcommonJson.parseContactsBean(choosed_users);
				if(mOrgContactslist!=null && mOrgContactslist.size()>0){
					for(int i=0;i<mOrgContactslist.size();i++){
						// Keyed by remote id, so a contact listed twice in the string ends up as a
						// single entry, and the later copy wins.
						mSelectedUsers.put(mOrgContactslist.get(i).getRemoteId(), mOrgContactslist.get(i));
					}
				}
			}
		}
		
		// Initialise the TabHost
		this.initialiseTabHost(savedInstanceState);
		// This must follow initialiseTabHost, because the "Tab1"/"Tab2" tags only exist once the
		// tabs have been added.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
		}
		// Intialise ViewPager
		this.intialiseViewPager();
		
		TextView mParentTitleTv 	= (TextView) findViewById(R.id.act_topbar_title_tv);
		mParentTitleTv.setText("选择组织");
		
		mAnmiImage=(ImageView) findViewById(R.id.anmi_image);
		mAnmiImage.setVisibility(View.GONE);
		
		mParentSubmitBtn	= (Button)findViewById(R.id.act_bottombar_submit_btn);
		mParentSubmitBtn.setVisibility(View.VISIBLE);
		mParentSubmitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the launching intent, so the result carries its original extras plus
				// "shareusers".
				Intent intent=getIntent();
				String ids=getData4ShowList();
				
				intent.putExtra("shareusers", ids);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});
		
		mParentBackBtn 		= (Button) findViewById(R.id.act_topbar_back_btn);
		mDividerView		= (View)findViewById(R.id.act_topbar_line_view);
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		
		mParentBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTabHost.getCurrentTab() == 0) {

				}else{
					finish();
				}
			}
		});
		
		// Makes the second tab's label show how many contacts were restored, before any page
		// reports a change.
		refreshSelectedNum(mSelectedUsers.size());
	}
	
	public boolean isFormFlag() {
		return isFormFlag;
	}

	/**
	 * An empty map yields "" without calling the serializer, the same empty form that onCreate
	 * skips when parsing.
	 */
	private String getData4ShowList(){
		String retData="";
		if(mSelectedUsers.size() == 0){
			retData="";
		}else{
			FcommonJson fcommonJson=new FcommonJson();
			retData=fcommonJson.generateChooseUsersStr(mSelectedUsers);
		}
		return retData;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values are read back in onCreate: the tab tag to reselect the tab, and the
		// selection string to rebuild the map.
		outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab selected
		outState.putString("selected_users", getData4ShowList());
		super.onSaveInstanceState(outState);
	}

	private void intialiseViewPager() {

		List<Fragment> fragments = new Vector<Fragment>();
		// List order has to match tab order (index 0 is the organization tree, index 1 the
		// selection), because onPageSelected casts getItem(position) by index.
		fragments.add(Fragment.instantiate(this,ChooseOrgsContentOrgFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ChooseOrgsContentSelectedFragment.class.getName()));
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
	}
	
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;

		View view1 = createTabView(mTabHost.getContext(), "组织架构");
		View view4 = createTabView(mTabHost.getContext(), "已选");

		TabHost.TabSpec tab1 = mTabHost.newTabSpec("Tab1").setIndicator(view1);
		tabInfo = new TabInfo("Tab1", ChooseOrgsContentOrgFragment.class, args); //组织架构
		AddTab(this, mTabHost, tab1, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		TabHost.TabSpec tab2 = mTabHost.newTabSpec("Tab2").setIndicator(view4);
		tabInfo = new TabInfo("Tab2", ChooseOrgsContentSelectedFragment.class,args); //已选
		AddTab(this, mTabHost, tab2, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		mTabHost.setOnTabChangedListener(this);
	}
	
	
	/**
	* Method to create Tab View
	*/
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	protected static void AddTab(ChooseOrgsSettingActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}
	
	@Override
	protected void onDestroy() {
		//清空数据
		mSelectedUsers.clear();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Callers change the selection only through these methods; they don't update the count label,
	 * so refreshSelectedNum has to be called separately.
	 */
	public void put(int key,ContactsBean value){
		mSelectedUsers.put(key, value);
	}
	
	public Object remove(int key){
		return mSelectedUsers.remove(key);
	}
	
	public boolean isContainKey(int key){
		return mSelectedUsers.containsKey(key);
	}
	
	/**
	 * Returns the live map rather than a copy, so any change a caller makes is what submit and
	 * state saving will serialize.
	 */
	public Map<Integer, ContactsBean> getSelectedUsers(){
		return mSelectedUsers;
	}
	
	public List<ContactsBean> getDataCache() {
		return mData4Cache;
	}

	
	/**
	 * 页面上改变选中数目
	 * */
	public void refreshSelectedNum(int num){
		CommonUtils.log("i", "=======>refreshSelectedNum","num="+num);
		TextView mSelectedTv=null;
		try {
			// Child 1 of the tab widget is the "已选" tab. For example, num = 3 sets "已选(3)" and num
			// = 0 sets a plain "已选". Any failure, such as the tab host or child not being ready,
			// is only printed.
			mSelectedTv=(TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
			if(num > 0){
				mSelectedTv.setText("已选("+num+")");
			}else{
				mSelectedTv.setText("已选");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadAnmination(View v,ContactsBean selectedContactBean){
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		
		if(position==0){
			// The cast depends on the fragment order set in intialiseViewPager. Returning to the
			// tree resets its view, and opening the selection tab reloads it from the shared map.
			ChooseOrgsContentOrgFragment fragment=(ChooseOrgsContentOrgFragment) this.mPagerAdapter.getItem(position);
			fragment.resetView();
		}else if(position==1){
			ChooseOrgsContentSelectedFragment fragment=(ChooseOrgsContentSelectedFragment) this.mPagerAdapter.getItem(position);
			fragment.reload();
		}
	}
}
