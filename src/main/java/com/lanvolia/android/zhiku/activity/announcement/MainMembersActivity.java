package com.lanvolia.android.zhiku.activity.announcement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.List;
import java.util.Vector;

/**
 * Announcement member screen with two tabs: unread members (page 0) and read members (page 1). The
 * tab host and view pager are inherited, and this activity listens to both so they stay in step.
 */
public class MainMembersActivity extends CommonFragmentActivity{
	
	private Button mParentBackBtn = null;
	
	private Button mParentSearchBtn = null;
	
	private View mDividerView = null;
	
	
	private String mAnnuounceId = null;
	
	/**
	 * Holds the most recently created instance; it is set in onCreate.
	 */
	public static MainMembersActivity mInstance = null;
	
	private TextView mTitleTv = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.act_tab_container_announce_member);
		
		mInstance = this;
		
		//初始化参数，公告ID
		if(mAnnuounceId == null || mAnnuounceId.equals("")){
			Intent reqIntent = getIntent();
			mAnnuounceId = reqIntent.getStringExtra("announceId");
		}
		
		// 初始化标签页
		initialiseTabHost(savedInstanceState);
		// Restores the tab tag that onSaveInstanceState stored under "tab".
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); 
		}
		
		// 初始化页卡容器
		intialiseViewPager();
		
		mTitleTv = (TextView) this.findViewById(R.id.act_topbar_title_tv);
		
		mTitleTv.setText("查看");
		
		//搜索按钮
		mParentSearchBtn = (Button) this.findViewById(R.id.act_topbar_right_btn);
		mParentSearchBtn.setVisibility(View.VISIBLE);
		mParentSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent reqIntent = new Intent(MainMembersActivity.this, MembersSearchActivity.class);
				// The search screen gets the same id under the same extra key.
				reqIntent.putExtra("announceId", mAnnuounceId);
				
				startActivity(reqIntent);
			}
		});
		
		//返回按钮
		mParentBackBtn = (Button)this.findViewById(R.id.act_topbar_back_btn);
		mDividerView = (View)this.findViewById(R.id.act_topbar_line_view);
		
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tag stored here ("Tab1" or "Tab2") is read back in onCreate.
		outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected  
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * 初始化页卡容器
	 */
	private void intialiseViewPager() {
		// Fragment order must match tab order. onPageSelected and refreshUnreadNum assume index 0
		// is unread and index 1 is read.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, MembersUnreadFragment.class.getName())); 
		fragments.add(Fragment.instantiate(this, MembersReadFragment.class.getName()));
		
		mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}
	
	private void initialiseTabHost(Bundle args) {  
	    mTabHost = (TabHost)findViewById(android.R.id.tabhost);  
	    mTabHost.setup();  
	    
	    // Each tab view carries R.id.tabsText, which refreshUnreadNum rewrites with counts.
	    View tabview1 = createTabView(mTabHost.getContext(), "未读人数");
	    View tabview2 = createTabView(mTabHost.getContext(), "已读人数");

		TabHost.TabSpec tabSpec;  
		// This tag is both the key in mMapTabInfo and the value saved and restored across instance
		// state.
		tabSpec = mTabHost.newTabSpec("Tab1").setIndicator(tabview1); 
		TabInfo tabInfo = new TabInfo("Tab1", MembersUnreadFragment.class, args);  
	    AddTab(this, mTabHost, tabSpec, tabInfo);  
	    this.mMapTabInfo.put(tabInfo.tag, tabInfo);  
	    
	    tabSpec = mTabHost.newTabSpec("Tab2").setIndicator(tabview2);
	    tabInfo = new TabInfo("Tab2", MembersReadFragment.class, args);  
	    AddTab(this, mTabHost, tabSpec, tabInfo);  
	    this.mMapTabInfo.put(tabInfo.tag, tabInfo);  
	    
	    mTabHost.setOnTabChangedListener(this);
	}
	
	private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }  
	
	/** 
     * 添加选项卡辅助方法 
     * @param activity 
     * @param tabHost 
     * @param tabSpec 
     * @param tabInfo 
     */  
    protected static void AddTab(MainMembersActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {  
        // Attach a Tab view factory to the spec  
        tabSpec.setContent(activity.new TabFactory(activity));  
        // TabHost refuses a spec with no content, so setContent has to come before addTab.
        tabHost.addTab(tabSpec);  
    }
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
    }
    
    /**
     * Expects "unread,read", e.g. "3,5" gives "未读人数(3)" and "已读人数(5)". A zero count shows the bare
     * label. Null or empty input leaves both labels unchanged.
     */
    public void refreshUnreadNum(String numStr) {
    	
    	CommonUtils.log("i", "=======>refreshUnreadNum", "num="+numStr);
    	
    	if(numStr != null && !numStr.equals("")){
    		String[] num = numStr.split(",");
    		
    		int unreadNum = Integer.valueOf(num[0]);
    		int readNum = Integer.valueOf(num[1]);
    		
    		TextView tv = null;
    		
    		//未读人数
    		tv= (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
    		if(unreadNum > 0){
    			tv.setText("未读人数("+unreadNum+")");
    		}else {
    			tv.setText("未读人数");
			}
    		
    		
    		//已读人数
    		tv= (TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
    		if(readNum > 0){
    			tv.setText("已读人数("+readNum+")");
    		}else {
    			tv.setText("已读人数");
			}
    		
    	}
    }
    
    
    public String getAnnounceId(){
    	return mAnnuounceId;
    }

	/**
	 * Each fragment loads lazily. Its resetView starts the first load when its page is first
	 * selected and only redraws after that.
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		if(position == 0) {
			MembersUnreadFragment mfMain = (MembersUnreadFragment)mPagerAdapter.getItem(position);  
			mfMain.resetView();
		}else if(position == 1) {
			MembersReadFragment mfConversation = (MembersReadFragment)mPagerAdapter.getItem(position);  
			mfConversation.resetView();
		}
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back finishes the screen directly and consumes the key event.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	        this.finish();  
	        return true;  
	    }else{  
	        return super.onKeyDown(keyCode, event);  
	    }  
	}
}
