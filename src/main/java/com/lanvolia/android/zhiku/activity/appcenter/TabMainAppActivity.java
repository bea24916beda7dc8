/*
 * Shows the app-center tab as a list made of fixed built-in entries, then the server's shortcut
 * apps, then locally pinned apps not already listed. initData builds that list in mData4Show from
 * the shared custom-info and user caches, prunes the pinned cache and starts an icon download.
 * findAndSetViews then binds the list to an XListView with both pull actions off. Three broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, redraw, rebuild or shrink the
 * list. Two top-bar drop-down menus start other screens, and two chooser results come back through
 * onActivityResult.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.ApplyNewProjectActivity;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity;
import com.lanvolia.android.zhiku.activity.more.PersonalInfoActivity;
import com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.ModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.CustomPopIndexAddDialog;
import com.lanvolia.android.zhiku.view.CustomPopIndexMoreDialog;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @描述: 应用中心tab 页面<br/>
 */
public class TabMainAppActivity extends BaseActivity implements XListView.IXListViewListener{
	private Context mContext;
	/**
	 * Tab host that contains this activity; set from getParent in onCreate and used only by the
	 * back key.
	 */
	TabMainActivity mTabMain;
	
	private Button mTopRightAddBtn;
	private Button mTopRightMoreBtn;
	private LinearLayout mTopRightLL;
	private TabMainAppAdapter mAdapter;
	
	private XListView mDataXLv;
	
    /**
     * Used as a set: values are always empty strings. Holds remote ids of server modules that are
     * system shortcuts, and initData uses it to filter pinned apps.
     */
    private Map<String, String> mServerAppIds = new HashMap<String, String>();//服务器返回的快捷应用
    /**
     * Remote ids of every server module with an app bean, shortcut or not; a pinned app whose id
     * is here is not shown again.
     */
    private Map<String, String> mAllAppIds = new HashMap<String, String>();//所有应用
    
	/**
	 * Rows in display order; passed to the adapter and changed in place by initData and the
	 * receivers, each change followed by notifyDataSetChanged.
	 */
	private List<ModuleBean> mData4Show = new ArrayList<ModuleBean>();
	
	/******************** 广播接收器   *******************/
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private CustomInfoRefreshRecevier mCustomInfoRefreshRecevier = null;// 广播处理器
	private UnreadUnreadNumRecevier mUnreadUnreadNumRecevier = null;// 广播处理器
	/****************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_mainact_app);
		
		// Assumes this activity runs inside a TabMainActivity container; the cast fails if the
		// parent is some other activity.
		mTabMain = (TabMainActivity)getParent();
		mContext = this;
		
		// Each receiver is registered once here and unregistered in onDestroy; the null checks
		// skip registering a receiver that already exists.
		if(mPhotoRefreshRecevier == null){
			IntentFilter refreshfilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			this.registerReceiver(mPhotoRefreshRecevier, refreshfilter);
		}
		
		// Both custom-info actions share one receiver, which branches on the action.
		if(mCustomInfoRefreshRecevier == null){
			IntentFilter refreshfilter = new IntentFilter();
		      refreshfilter.addAction("BROADCAST_CUSTOM_REFRESH_RESULT");
		      refreshfilter.addAction("BROADCAST_CUSTOM_APP_DEL_RESULT");
			mCustomInfoRefreshRecevier = new CustomInfoRefreshRecevier();
			this.registerReceiver(mCustomInfoRefreshRecevier, refreshfilter);
		}
		
		if(mUnreadUnreadNumRecevier == null){
			IntentFilter refreshfilter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");
			mUnreadUnreadNumRecevier = new UnreadUnreadNumRecevier();
			this.registerReceiver(mUnreadUnreadNumRecevier, refreshfilter);
		}
		
		// The list must be filled before findAndSetViews builds the adapter from it.
		initData();
		findAndSetViews();
	}

	private void findAndSetViews(){
		mDataXLv = (XListView)findViewById(R.id.tabmain_app_xlv);
		
		mAdapter = new TabMainAppAdapter(mContext, mData4Show);
		mDataXLv.setAdapter(mAdapter);
		// Pull-to-refresh and load-more are both disabled, which is why onRefresh and onLoadMore
		// stay empty.
		mDataXLv.setPullLoadEnable(false);
		mDataXLv.setPullRefreshEnable(false);
		mDataXLv.setXListViewListener(this);
		
		mTopRightLL = (LinearLayout)findViewById(R.id.act_index_topbar_ll);
		mTopRightAddBtn = (Button)findViewById(R.id.act_index_topbar_mid_btn);
        mTopRightMoreBtn=(Button)findViewById(R.id.act_index_topbar_right_btn);
		mTopRightLL.setVisibility(View.VISIBLE);
		mTopRightAddBtn.setOnClickListener(onClick);
		mTopRightMoreBtn.setOnClickListener(onClick);
	}
	
	/**
	 * 数据初始化
	 */
	private void initData(){
		// Rebuilt from scratch on each call, so a second call from the refresh receiver adds no
		// duplicate rows.
		mData4Show.clear();
		//添加默认值
		initDefaultModule();
		
		mServerAppIds.clear();
		mAllAppIds.clear();
		
		CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
		List<ModuleBean> moudleList = customInfo.getModuleList();
		
		// A module is shown only if it has type 1 and its app is a system shortcut; every module
		// with an app bean, shown or not, is recorded in mAllAppIds.
		for (int i = 0; i < moudleList.size(); i++) {
			ModuleBean module = moudleList.get(i);
			if(module == null || module.getAppBean() == null)
				continue;
			
			if(module.getType() == 1
					&& module.getAppBean().isShortcutSys()){
				mServerAppIds.put(module.getAppBean().getRemoteId(), "");
				mData4Show.add(module);
			}
			
			mAllAppIds.put(module.getAppBean().getRemoteId(), "");
		}
		
    	//获取置顶信息
        UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
        
        // The user's pinned apps from the local cache; this same list object is edited below and
        // saved back.
        List<ApplicationBean> appHm = userUtil.getPushTopAppHm();
        
        //处理定置的应用，从后往前加。
        if(appHm != null && appHm.size()>0){
        	// Walking backwards lets remove(i) drop an entry without shifting the indices still to
        	// be visited, and appends pinned apps in reverse cache order. Example: for cache [A,
        	// null, B] where B is a server shortcut, i=2 removes B, i=1 removes null, and i=0
        	// appends A if A is no server module, leaving cache [A].
        	for(int i = appHm.size() -1;i>=0;i--){
            	ApplicationBean appInfo = appHm.get(i);
            	
                // A pinned app that is a server module but not a shortcut is neither shown nor
                // removed from the cache.
                if (appInfo != null && !mServerAppIds.containsKey(appInfo.getRemoteId())) {
            
                	//去重置顶的应用
                	if(!mAllAppIds.containsKey(appInfo.getRemoteId())){
                		ModuleBean app = new ModuleBean();
                		app.setAppBean(appInfo);
                		app.setType(1);
                		mData4Show.add(app);
                	}
                }else{//空项或已是服务器快捷应用的，从置顶缓存中移除
                	appHm.remove(i);
                }
        	}
        	
        	// Writes the pruned list back so removed entries do not return on the next build.
        	userUtil.savePushTopAppInfo(appHm);//同步 置顶 缓存
        }
        
        // Icons are requested for every type-1 server module, shown or not; pinned apps added
        // above are not in this list.
        loadPhoto(moudleList);
	}
	
	
	/**
	 * 初始化 一些默认值
	 */
	private void initDefaultModule(){
		// Appends the built-in entries, all with type 0, in a fixed order; two of them are skipped
		// when customInfo reports their module number as closed.
		CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
		
		//随手记
		ModuleBean tweetModule = new ModuleBean();
		// Type 0 marks a built-in entry; app entries use type 1, as set in initData and checked in
		// loadPhoto.
		tweetModule.setType(0);
		tweetModule.setModuleName(customInfo.getTweetMsgName());
		tweetModule.setModuleType(1);
		mData4Show.add(tweetModule);
		
		//公告
		if(!customInfo.isModuleClosed(2)){
			ModuleBean noticeModule = new ModuleBean();
			noticeModule.setType(0);
			noticeModule.setModuleName("公告");
			noticeModule.setModuleType(2);
			mData4Show.add(noticeModule);
		}
		
		//动态
		ModuleBean dyncModule = new ModuleBean();
		dyncModule.setType(0);
		dyncModule.setModuleName("动态");
		dyncModule.setModuleType(0);
		mData4Show.add(dyncModule);
		
		//系统消息
		ModuleBean systemMsgModule = new ModuleBean();
		systemMsgModule.setType(0);
		systemMsgModule.setModuleName("系统通知");
		systemMsgModule.setModuleType(3);
		mData4Show.add(systemMsgModule);
		
		//公文审批
		if(!customInfo.isModuleClosed(8)){
			ModuleBean formModule = new ModuleBean();
			formModule.setType(0);
			formModule.setModuleName("公文审批");
			formModule.setModuleType(8);
			mData4Show.add(formModule);
		}
		
		//应用中心
		ModuleBean appCenterModule = new ModuleBean();
		appCenterModule.setType(0);
		appCenterModule.setModuleName("应用中心");
		appCenterModule.setModuleType(9);
		mData4Show.add(appCenterModule);
	}
	
	/**
	 * Builds one PhotoBean per type-1 module with an app bean, keyed by its photo id as a string,
	 * and starts one background download for the batch; a null list or one with no such module
	 * starts nothing.
	 */
	private void loadPhoto(List<ModuleBean> list){
		if(list != null){
			int size = list.size();
			List<PhotoBean> photoList = new ArrayList<PhotoBean>();
			for(int i = 0 ; i<size;i++ ){
				ModuleBean moduleBean = list.get(i);
	        	if(moduleBean != null && moduleBean.getType() == 1){
	        		ApplicationBean application = moduleBean.getAppBean();
	        		if(application != null){
		        		PhotoBean photoBean = new PhotoBean();
		        		photoBean.setKey(""+application.getPhotoId());
		        		photoBean.setPhotoId(application.getPhotoId());
		        		photoBean.setPhotoType(4);
		    			photoList.add(photoBean);
	        		}
	    		}
			}
			if(photoList.size()>0){
				ZKDownloadAppIconOrPicTask downLoadPhotoTask = new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(photoList);
			}
		}
	};
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * Shared by the add and more top-bar buttons; dispatches on the clicked view's id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_index_topbar_mid_btn:
				showAddDialg();
				break;
			case R.id.act_index_topbar_right_btn:
				showMoreDialg();
				break;	
			default:
				break;
			}
		}
	};
	
	/**
	 * Each option checks connectivity first, shows a toast when offline, and dismisses the popup
	 * either way. The popup is anchored under the right (more) button, not the add button, and
	 * shifted up by 12.
	 */
	private void showAddDialg(){
		final CustomPopIndexAddDialog menuWindow = new CustomPopIndexAddDialog(this);
		View anchorview = (View)findViewById(R.id.act_index_topbar_right_btn);
		/** 发起私信 **/
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if (ListenNetState.haveInternet()) {
					Intent intentUser = new Intent(TabMainAppActivity.this, ChooseUserActivity.class);
					intentUser.putExtra("choose_user_type", 1);
					// Request code 4 together with choose_user_type 1 sends the single chosen user
					// back to onActivityResult.
					startActivityForResult(intentUser, 4);
				} else {
					Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		/** 创建讨论组 **/
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if (ListenNetState.haveInternet()) {
					Intent intentUser = new Intent(TabMainAppActivity.this, ChooseUserActivity.class);
					// Request code 6 returns the chosen users as one string under shareusers.
					startActivityForResult(intentUser, 6);
				} else {
					Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		/** 随手记 **/
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if (ListenNetState.haveInternet()) {
					Intent intent = new Intent(TabMainAppActivity.this, SendTweetActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", "");
					bundle.putBoolean("is_first", true);
					intent.putExtra("is_reply", false);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		/** 立项 **/
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if (ListenNetState.haveInternet()) {
					Intent intent = new Intent(TabMainAppActivity.this, ApplyNewProjectActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		
		menuWindow.showAsDropDown(anchorview, 0, -12);
	}
	
	/**
	 * Follows the same pattern as showAddDialg, except that the last option opens its screen
	 * without a connectivity check.
	 */
	private void showMoreDialg(){
		final CustomPopIndexMoreDialog menuWindow = new CustomPopIndexMoreDialog(this);
		View anchorview = (View)findViewById(R.id.act_index_topbar_right_btn);
		//话题
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	if(ListenNetState.haveInternet()){
                	Intent intent = new Intent(TabMainAppActivity.this, TalkInfoActivity.class);
                	startActivity(intent);
    			}else{
    				Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
    			}
            	menuWindow.dismiss();
            }
        });	
		//我的私信
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	if(ListenNetState.haveInternet()){
            		Intent intent = new Intent(TabMainAppActivity.this, MessageInfoActivity.class);
                	startActivity(intent);
    			}else{
    				Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
    			}
            	menuWindow.dismiss();
            }
        });
		//我
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	if(ListenNetState.haveInternet()){
            		//查看个人资料
      			  Intent intentSetting = new Intent(TabMainAppActivity.this, PersonalInfoActivity.class);
                  startActivity(intentSetting);
    			}else{
    				Toast.makeText(TabMainAppActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
    			}
            	menuWindow.dismiss();
            }
        });
		//更多
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            		//更多操作
      			  Intent intentSetting = new Intent(TabMainAppActivity.this, TabMainMoreActivity.class);
                  startActivity(intentSetting);
            	
            	menuWindow.dismiss();
            }
        });
		menuWindow.showAsDropDown(anchorview, 0, -12);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled results are ignored; only codes 4 and 6 from showAddDialg are handled.
	    if (resultCode == Activity.RESULT_OK) {
	    	if(requestCode == 4){
	    		int userId = data.getExtras().getInt("ChooseUserId");
	        	String userName = data.getExtras().getString("ChooseUserName");
	    		CommonUtils.log("i","create new message==>" , userName);
	    		// If the chooser returns no id, Bundle.getInt yields 0, which lands in this
	    		// branch.
	    		if(userId <= 0)
	    			new HyCloudToast().show("没有选择用户");
	    		else{
	    			new HyCloudToast().show("正在创建私信");
	    			Intent intentMsg = new Intent(this,MessageDetailActivity.class);
		    		intentMsg.putExtra("userId", userId);
		    		intentMsg.putExtra("userName", userName);
		    		startActivity(intentMsg);
	    		}
	    	} else if(requestCode == 6){
	    		String users = data.getExtras().getString("shareusers");
	    		CommonUtils.log("i","create new talk==>" , users);
	    	    // A null or empty user string means nobody was chosen.
	    	    if(users == null || users.equals(""))
	    		  new HyCloudToast().show("没有选择用户");
	    	    else{
	    	    	new HyCloudToast().show("正在创建讨论组");
	    	    	UserBean userInfo = AppContextData.getInstance().getUserBeanInstance();
	    	    	// Opens a new discussion with remote id -1 and isNewFlag true, the owner taken
	    	    	// from the cached current user, type 0 and an empty circle id.
	    	    	skip2DetailAct("无主题", "-1", users, true, userInfo.getRemoteId(), userInfo.getName(), 0, "");
	    	    }
	    	}
	    	
	    }
	}
	/** 公用，跳转到话题详情页面. */
	private void skip2DetailAct(String talkName, String talkRemoteId, String chooseUsers,
			boolean isNewFlag,
    int ownerId, String ownerName, int type, String circleId){
	     // circleId is sent under both formId and circle_id, and talkName under both talkName and
	     // circle_name.
	     Intent intent = new Intent(TabMainAppActivity.this, TalkDetailActivity.class);
	     intent.putExtra("talkName", talkName);
	     intent.putExtra("dissionId", talkRemoteId);
	     intent.putExtra("ownerId", ownerId);
	     intent.putExtra("ownerName", ownerName);
	     intent.putExtra("formId", circleId);
	     intent.putExtra("type", type);
	     intent.putExtra("circle_id", circleId);
	     intent.putExtra("circle_name", talkName);
	     intent.putExtra("users", chooseUsers);
	     intent.putExtra("isNewFlag", isNewFlag);
	     startActivity(intent);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the tab host's homeEvent instead of the default handling, so super never
		// finishes this activity on back; other keys keep their default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mTabMain.homeEvent();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		// Clears the rows and unregisters each receiver created in onCreate before the superclass
		// teardown.
		mData4Show.clear();
		
		if(mPhotoRefreshRecevier != null)
			this.unregisterReceiver(mPhotoRefreshRecevier);
		
		if(mCustomInfoRefreshRecevier != null)
			this.unregisterReceiver(mCustomInfoRefreshRecevier);
		
		if(mUnreadUnreadNumRecevier != null)
			this.unregisterReceiver(mUnreadUnreadNumRecevier);
		
		System.gc();
		super.onDestroy();
	}
	
	public class PhotoRefreshRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the rows when photos have been refreshed; the data list itself is unchanged.
			try {
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public class CustomInfoRefreshRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh rebuilds the whole list through initData, including pinned-cache pruning
			// and a new icon download.
			if(intent.getAction().equals("BROADCAST_CUSTOM_REFRESH_RESULT")){
				initData();
				
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}else if(intent.getAction().equals("BROADCAST_CUSTOM_APP_DEL_RESULT")){
				String appId = intent.getStringExtra("app_id");
				
				// Removes only the first type-1 row whose remote id equals app_id; the break ends
				// the loop right after remove, so shifted indices never matter. Built-in type-0
				// rows are never removed here.
				for(int i=0;i<mData4Show.size();i++){
					ModuleBean module = mData4Show.get(i);
					if(module != null && module.getType() == 1
							&& module.getAppBean() != null)
					{
						if(module.getAppBean().getRemoteId().equals(appId)){
							mData4Show.remove(i);
							break;
						}
					}
				}
				
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
				
			}
			
		}
	}
	
	public class UnreadUnreadNumRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows; the list is not rebuilt.
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
}
