/*
 * Shows a two-tab app center screen in which a TabHost and a ViewPager both carry the same two
 * fragments, "my apps" at position 0 and the app market at position 1, with tab and page events
 * routed back to this activity. Three lists of ApplicationBean are owned here and handed out by
 * getData4Show, so a fragment that fills its list is filling the activity's instance. While the
 * activity is resumed, a Handler loop tells the visible fragment to redraw every two seconds. The
 * static mInstance points at the live activity until it is destroyed.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 关于应用中心的Activity
 */
public class MainAppCenterActivity extends CommonFragmentActivity{

    //静态属性
	public static MainAppCenterActivity mInstance=null;
	
	//属性列表
	private View mDividerView=null;
	private Button mParentBackBtn=null;
	private Button mParentRefreshBtn=null;
	private Button mParentSearchBtn=null;
	
	//自定义属性
	private List<ApplicationBean> mDataMine4Show=new ArrayList<ApplicationBean>();
	/**
	 * Returned by getData4Show(1) and filled by MainAppCompanyFragment.
	 */
	private List<ApplicationBean> mDataCompany4Show=new ArrayList<ApplicationBean>();
	private List<ApplicationBean> mDataMarket4Show=new ArrayList<ApplicationBean>();
	private CommonUtils mCommonUtils=null;
	
	/**
	 * Created while the activity is constructed on the main thread, so the posted task runs on the
	 * UI thread and may touch views.
	 */
	private Handler handler=new Handler(); //定时刷新子页面的界面
	private Runnable taskRefreshProgress = new Runnable() {//处理子类的UI进度
        public void run() {
            // Rescheduling before doing the work keeps a two-second cycle going until onPause
            // removes the callback.
            handler.postDelayed(this,2000L); 
        	if(mTabHost!=null){
        		int position=mTabHost.getCurrentTab();
                CommonUtils.log("i", "taskRefreshProgress==============>getCurrentTab", "getCurrentTab"+position);
	        	// The casts depend on the adapter holding MainAppMineFragment at 0 and
	        	// MainAppMarketFragment at 1, the order in which intialiseViewPager adds them.
	        	if(position==0){
	        		MainAppMineFragment mainAppMineFragment=(MainAppMineFragment)mPagerAdapter.getItem(position);
	        		mainAppMineFragment.refreshUIView();
	        	}else if(position==1){
	        		MainAppMarketFragment mainAppMarketFragment=(MainAppMarketFragment)mPagerAdapter.getItem(position);
	        		mainAppMarketFragment.refreshUIView();
	        	}
        	}
        }
    };
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.act_tab_container);
        // Other classes can reach the live activity through this; onDestroy clears it only if it
        // still points here.
        MainAppCenterActivity.mInstance=this;
         
        //初始化导航栏
        this.initialiseTabHost(savedInstanceState);
        if (savedInstanceState != null) {
        	 mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); 
        }
        intialiseViewPager();
        
        TextView mTitleHead=(TextView)findViewById(R.id.act_topbar_title_tv);
        mTitleHead.setText("应用中心");
        
        mParentBackBtn=(Button)findViewById(R.id.act_topbar_back_btn); 
        mDividerView=(View)findViewById(R.id.act_topbar_line_view); 
        
        mParentBackBtn.setVisibility(View.VISIBLE);
        mDividerView.setVisibility(View.VISIBLE);
        
        mParentBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        //添加刷新功能
        mParentRefreshBtn=(Button)findViewById(R.id.act_topbar_refresh_btn); 
        mParentRefreshBtn.setVisibility(View.VISIBLE);
        
        //添加搜索功能
        mParentSearchBtn=(Button)findViewById(R.id.act_topbar_setting_btn); 
        mParentSearchBtn.setBackgroundResource(R.drawable.common_search);
        mParentSearchBtn.setVisibility(View.VISIBLE);
        mParentSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 Intent intent=new Intent(MainAppCenterActivity.this, AppSearchActivity.class);
            	 startActivity(intent);
            }
        });
        
        //判断是否添加了新的应用
        ImageView tv=(ImageView)mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsImage); 
        // Child 1 is the second tab, the market, whose badge image shows only while
        // TabMainInfoActivity.isHaveNewApp is true.
        if(TabMainInfoActivity.isHaveNewApp==true){
            tv.setVisibility(View.VISIBLE);
        }else{
        	tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current tag so onCreate can reselect the same tab after a restart.
        outState.putString("tab", mTabHost.getCurrentTabTag()); 
        super.onSaveInstanceState(outState);
    }

    private void intialiseViewPager() {
        List<Fragment> fragments = new Vector<Fragment>();
        // The order matters: onPageSelected and taskRefreshProgress cast the page at position 0 to
        // the mine fragment and at 1 to the market fragment.
        fragments.add(Fragment.instantiate(this, MainAppMineFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, MainAppMarketFragment.class.getName()));
        this.mPagerAdapter  = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mViewPager = (ViewPager)super.findViewById(R.id.viewpager);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setOnPageChangeListener(this);
    }

    private void initialiseTabHost(Bundle args) {
    	
        this.mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        //修改Tab样式
        View v1=createTabView(mTabHost.getContext(), "我的应用");
        View v3=createTabView(mTabHost.getContext(), "应用市场");
        TabInfo tabInfo = null;
        //第一个Tab选项
        MainAppCenterActivity.AddTab(this,this.mTabHost,
                this.mTabHost.newTabSpec("Tab1").setIndicator(v1),
                (tabInfo = new TabInfo("Tab1",MainAppMineFragment.class, args)));
        // Tags are keyed in mMapTabInfo so tab changes can find their TabInfo; the same args
        // bundle goes to both tabs.
        this.mMapTabInfo.put(tabInfo.tag, tabInfo);
        //第三个Tab选项
        MainAppCenterActivity.AddTab(this,this.mTabHost,
                this.mTabHost.newTabSpec("Tab3").setIndicator(v3),
                (tabInfo = new TabInfo("Tab3",MainAppMarketFragment.class, args)));
        this.mMapTabInfo.put(tabInfo.tag, tabInfo);        
        mTabHost.setOnTabChangedListener(this);
    }

    private static View createTabView(final Context context,final String text) {
        // Inflated without a parent, so the view carries only the label set below and the TabHost
        // attaches it as the indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    protected static void AddTab(MainAppCenterActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // TabHost.addTab rejects a spec with no content, so the content factory must be set first.
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }
    
    
	@Override
	protected void onDestroy() {
	    //清空数据
	    if(mDataMine4Show!=null){
	    	// These lists are shared with the fragments by reference, so clearing them here also
	    	// empties what the fragments display.
	    	mDataMine4Show.clear();
	    }
	    if(mDataCompany4Show!=null){
	    	mDataCompany4Show.clear();
	    }
	    if(mDataMarket4Show!=null){
	    	mDataMarket4Show.clear();
	    }
	    if(MainAppCenterActivity.mInstance==this){
	    	MainAppCenterActivity.mInstance=null;
	    }
	    System.gc();
	    super.onDestroy();
	}
	
	
    @Override
    public void onResume() { 
        super.onResume(); 
        CommonUtils.log("i", "MainAppCenterActivity", "onResume"); 
        // The first refresh comes five seconds after resuming, and each later one two seconds
        // after the previous.
        handler.postDelayed(taskRefreshProgress, 5000L); 
    }
 
    @Override
    public void onPause() {
        super.onPause(); 
        CommonUtils.log("i", "MainAppCenterActivity", "onPause"); 
        // Stops the refresh loop so no fragment redraws while the screen is not visible.
        handler.removeCallbacks(taskRefreshProgress); 
    } 
	
    @Override
    public void onStop() {
    	super.onStop();
        CommonUtils.log("i", "MainAppCenterActivity", "onStop"); 
    } 
    
    /**
     * 获取数据
     */
    public List<ApplicationBean> getData4Show(int showType) {
    	// Returns the same list instance on every call, creating it if it is null: 0 gives the
    	// mine list, 1 the company list, 2 the market list, and any other value gives null.
    	List<ApplicationBean> mData4Show=null;
    	switch (showType) {
		case 0:
			if(mDataMine4Show==null){
				mDataMine4Show=new ArrayList<ApplicationBean>();
			}
			mData4Show=mDataMine4Show;
			break;
		case 1:
			if(mDataCompany4Show==null){
				mDataCompany4Show=new ArrayList<ApplicationBean>();
			}
			mData4Show=mDataCompany4Show;
			break;
		case 2:
			if(mDataMarket4Show==null){
				mDataMarket4Show=new ArrayList<ApplicationBean>();
			}
			mData4Show=mDataMarket4Show;
			break;
		default:
			break;
		}
		return mData4Show;
	}
    
    @Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Selecting a page calls resetView on its fragment, which performs that fragment's first
		// load the first time the page is selected.
		if(position==0){
    		MainAppMineFragment mainAppMineFragment=(MainAppMineFragment)mPagerAdapter.getItem(position);
    		mainAppMineFragment.resetView();
    	}else if(position==1){
    		MainAppMarketFragment mainAppMarketFragment=(MainAppMarketFragment)mPagerAdapter.getItem(position);
    		mainAppMarketFragment.resetView();
    	}
	}
    
}
