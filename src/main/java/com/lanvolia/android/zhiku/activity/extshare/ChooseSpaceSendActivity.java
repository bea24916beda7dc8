/*
 * Handles a share request from another app. onCreate turns the shared stream URIs into local file
 * paths, builds three tabs that are each backed by a fragment in a ViewPager, and wires the
 * confirm and cancel buttons. setSpaceInfo stores the chosen space, folder and type. The confirm
 * handler reads those values to upload each path through FcommonApi and to post a notification.
 * Several paths are kept in a single string joined by SPERATE_LINE and split apart again on
 * confirm. When the logout flag is set, the paths are handed to LoginActivity with the login
 * intent.
 */
package com.lanvolia.android.zhiku.activity.extshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.LoginActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChooseSpaceSendActivity extends CommonFragmentActivity {
	/**
	 * This separator follows each path when several are shared, and the confirm handler splits on
	 * it. A path that contains this text would be cut in two.
	 */
	private String SPERATE_LINE="--------";
	private Button mParentBackBtn;
	private View mDividerView;
	private Button mCancelBtn, mSureBtn, mSureMsgBtn;
	private String mSpaceRemoteId;// 空间ID
	private String mFolderId;// 目录ID
	/**
	 * This stays 0 until setSpaceInfo is called. Only the value 2 changes how the upload is
	 * addressed.
	 */
	private int mSpaceType = 0;
	private CompanyBean mCompany = null;
	private Map<String, OpenModuleBean> mOpenModuleBean;
	private UserBean mUserBean;
	/**
	 * Stays empty when nothing was shared, in which case the confirm handler finds no non-empty
	 * piece and uploads nothing.
	 */
	private String mSendFilePath= "";
	private UserUtil mUserUtils = AppContextData.getInstance().getUserUtilInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题栏
		super.setContentView(R.layout.act_tab_container);

		Intent it = getIntent();
		// Only the two share actions are parsed. A launch without an action leaves the path empty
		// unless the sendFilePath extra below supplies one.
		if( it!=null && it.getAction()!=null ) {
			if( it.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ) {
	        	Bundle extras = it.getExtras();
		        if (extras.containsKey(Intent.EXTRA_STREAM)) {   
		        	Log.i("===", "uri++="+extras.get(Intent.EXTRA_STREAM));
		        	ArrayList<Uri> fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);   
		        	if (fileUris != null  && fileUris.size() > 0) {
		        		for (int i=0; i<fileUris.size(); i++) {
			        		Uri thisUri = fileUris.get(i);
		                	if (thisUri.toString().contains("file://")) {
		                		// Each path is appended followed by the separator, so two files
		                		// give /a--------/b--------.
		                		mSendFilePath += URLDecoderUtil.decode(thisUri.toString().substring(7)) + SPERATE_LINE;
		    	        	} else if (thisUri.toString().contains("content://")) {
		    	        		mSendFilePath += getAbsoluteImagePath(thisUri) + SPERATE_LINE;
		    	        	} else if (thisUri.toString().contains("content://")) {
		    	        		mSendFilePath += getAbsoluteImagePath(thisUri) + SPERATE_LINE;
		    	        	}
			        	}
		        	}
		        } 		        	
			} else if( it.getAction().equals(Intent.ACTION_SEND) ) {
				Bundle extra = it.getExtras();
	        	Uri uri = extra == null ? null : (Uri) extra.get(Intent.EXTRA_STREAM);
	        	if (uri != null && uri.toString().contains("file://")) {
	        		// A single share replaces the path outright and adds no trailing separator.
	        		mSendFilePath = URLDecoderUtil.decode(uri.toString().substring(7));
	        		Log.i("===", "path++="+mSendFilePath);
	        	} else if (uri != null && uri.toString().contains("content://")) {
	        		mSendFilePath = getAbsoluteImagePath(uri);
	        	}
			}
		}
		
		UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance();
		// While logged out, the parsed paths travel to LoginActivity with sendType 100. finish
		// only schedules the close, so the setup below still runs.
		if(mUserUtil.getLogonIsExitTmp()){//退出登录
			Intent intentLogin = new Intent(this,LoginActivity.class);
			intentLogin.putExtra("sendType", 100);
			intentLogin.putExtra("sendFilePath", mSendFilePath);
			startActivity(intentLogin);
			finish();
		}
		
		// A non-empty sendFilePath extra takes precedence over any paths parsed from the share
		// stream above.
		if(getIntent()!=null&&getIntent().getStringExtra("sendFilePath")!=null
				&&!getIntent().getStringExtra("sendFilePath").equals("")){
			mSendFilePath = getIntent().getStringExtra("sendFilePath");
		}
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		//获取知库开通的功能模块信息
		mCompany = mUserBean.getCompanyBean();
		// With no company bean, mOpenModuleBean stays null.
		if (mCompany != null)
			mOpenModuleBean = mCompany.getOpenModuleHm();
		

		// The tabs are built first so that the tag saved by onSaveInstanceState can be selected
		// straight away.
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		
		this.intialiseViewPager();
		

		TextView mTopBarTitleTv = (TextView) findViewById(R.id.act_topbar_title_tv);
		mTopBarTitleTv.setText("选择云盘");

		mParentBackBtn = (Button) findViewById(R.id.act_topbar_back_btn);
		mDividerView = (View) findViewById(R.id.act_topbar_line_view);
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);

		mSureBtn = (Button) findViewById(R.id.act_choosespace_sure_btn);
		mCancelBtn = (Button) findViewById(R.id.act_choosespace_cancel_btn);
		mSureMsgBtn = (Button) findViewById(R.id.act_choosespace_sure_msg_btn);
		mSureBtn.setOnClickListener(onClick);
		mCancelBtn.setOnClickListener(onClick);

		mSureBtn.setText("上传到这儿");
		// The message button is hidden and never gets a click listener.
		mSureMsgBtn.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag()); // 记录当前的TAB
		super.onSaveInstanceState(outState);
	}

	private void intialiseViewPager() {
		// The fragment order must match the tab order Tab1 to Tab3, because onPageSelected casts
		// each pager item by its position.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,
				ChooseSpaceSendContentMineFragment.class.getName()));
		fragments
				.add(Fragment.instantiate(this,
						ChooseSpaceSendContentOrgFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,
				ChooseSpaceSendContentPrjFragment.class.getName()));

		this.mPagerAdapter = new PagerAdapter(
				super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
	}

	// Manages the Tab changes, synchronising it with Pages
	private void initialiseTabHost(Bundle args) {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);// 获得TabHost对象
		mTabHost.setup();// 初始化，若用TabActivity可省略

		// The tab labels come from the custom info's disk names, and onPageSelected compares those
		// names against the visible tab text.
		CustomInfoBean customInfoBean = AppContextData.getInstance().getUserUtilInstance().getCustomInfoTmp();

		CommonUtils.log("i", "========>ext file send",
				customInfoBean.getDiskOrgName());

		View tabviewMine = createTabView(mTabHost.getContext(),
				customInfoBean.getDiskMineName());
		// The tags Tab1 to Tab3 serve as keys in mMapTabInfo and as the value saved in the
		// instance state.
		TabHost.TabSpec tabSpecMine = mTabHost.newTabSpec("Tab1").setIndicator(
				tabviewMine);
		CommonFragmentActivity.TabInfo tabInfoMine = new CommonFragmentActivity.TabInfo("Tab1",
				ChooseSpaceSendContentMineFragment.class, args);
		AddTab(this, this.mTabHost, tabSpecMine, tabInfoMine);
		this.mMapTabInfo.put(tabInfoMine.tag, tabInfoMine);

		View tabviewOrg = createTabView(mTabHost.getContext(),
				customInfoBean.getDiskOrgName());
		TabHost.TabSpec tabSpecOrg = mTabHost.newTabSpec("Tab2").setIndicator(
				tabviewOrg);
		CommonFragmentActivity.TabInfo tabInfoOrg = new CommonFragmentActivity.TabInfo("Tab2",
				ChooseSpaceSendContentOrgFragment.class, args);
		AddTab(this, this.mTabHost, tabSpecOrg, tabInfoOrg);
		this.mMapTabInfo.put(tabInfoOrg.tag, tabInfoOrg);

		View tabviewGp = createTabView(mTabHost.getContext(),
				customInfoBean.getDiskGroupName());
		TabHost.TabSpec tabSpecGp = mTabHost.newTabSpec("Tab3").setIndicator(
				tabviewGp);
		CommonFragmentActivity.TabInfo tabInfoGp = new CommonFragmentActivity.TabInfo("Tab3",
				ChooseSpaceSendContentPrjFragment.class, args);
		AddTab(this, this.mTabHost, tabSpecGp, tabInfoGp);
		mMapTabInfo.put(tabInfoGp.tag, tabInfoGp);
		// The change listener is attached only after all three tabs exist.
		this.mTabHost.setOnTabChangedListener(this);
	}

	private static View createTabView(Context context, String text) {

		View view = LayoutInflater.from(context).inflate(R.layout.act_tab,
				null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);

		tv.setText(text);

		return view;
	}

	protected static void AddTab(ChooseSpaceSendActivity activity,
			TabHost tabHost, TabHost.TabSpec tabSpec,
			CommonFragmentActivity.TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Records the destination that the confirm handler uses; until this is called, the ids are
	 * null and the type is 0.
	 */
	public void setSpaceInfo(String spaceID, String folderID,
			int pType) {
		this.mSpaceRemoteId = spaceID;
		this.mFolderId = folderID;
		this.mSpaceType = pType;
	}
	@Override
	public void onDestroy(){
		mSpaceRemoteId= null;
		mFolderId=null;
		System.gc();
		super.onDestroy();
	}
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_choosespace_sure_btn: {
				boolean isAdded = false;
					// Splitting /a--------/b-------- gives /a and /b, because String.split drops
					// trailing empty strings. Any empty piece that remains is skipped below.
					String[] filePaths = mSendFilePath.split(SPERATE_LINE);
					if (filePaths != null && filePaths.length > 0) {
						for (int i=0; i<filePaths.length; i++) {
							String filePath = filePaths[i];
							if (filePath==null || filePath.equals("")) {
								continue;
							}
							java.io.File file = new File(filePath);
							// A file that is missing, or that resolves inside this app's own data
							// directory, is rejected with a toast. Any other file is queued.
							if (!file.exists() || isInAppDataDir(file)) {
						        new HyCloudToast().show("文件不存在");
						    } else {
								FcommonApi fCommonApi = new FcommonApi();
								// For any type other than 2, the upload gets the value 2 and the
								// space id. Type 2 gets the value 1 and no space id.
								if (mSpaceType != 2) {
									fCommonApi.uploadFile(
											"-1",
											file.getName(), mFolderId, 2,
											mSpaceRemoteId, filePath, "");
								} else {
									fCommonApi.uploadFile(
											"-1",
											file.getName(), mFolderId, 1, null,
											filePath, "");
								}
								isAdded = true;
								// Exceptions from posting the notification are swallowed, so a
								// notification failure does not stop the remaining files from
								// being queued.
								try {
									NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									Notification notification = new Notification(
											R.drawable.app_logo57, "文件"
													+ file.getName() + "已添加到传输管理",
											System.currentTimeMillis());
									notification.flags = Notification.FLAG_AUTO_CANCEL;
									if (mUserUtils.isSoundOpen()) {
										notification.defaults = Notification.DEFAULT_SOUND;
									}
									// Every file reuses the same notification id, so each
									// notification replaces the previous one and only the last
									// file stays visible.
									mNotificationManager.notify(11254,
											notification);
								} catch (Exception e) {}
						    }
						}
					} 
					// A single summary toast appears if at least one file was queued. The activity
					// closes either way.
					if (isAdded == true)
						new HyCloudToast().show("文件已添加到传输管理");
					
					ChooseSpaceSendActivity.this.finish();
					break;
			}
			case R.id.act_choosespace_cancel_btn:
				ChooseSpaceSendActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		CustomInfoBean customInfoBean = AppContextData.getInstance()
				.getCustomInfoBeanInstance();
		TextView tabWidgetText = ((TextView) mTabHost.getTabWidget()
				.getChildAt(position).findViewById(R.id.tabsText));
		if (position == 0) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected"
					+ position);
			if (tabWidgetText != null) {
				String names = tabWidgetText.getText().toString();
				if (names != null && !names.equals("")
						&& names.equals(customInfoBean.getDiskMineName())) {

					ChooseSpaceSendContentMineFragment mContentListFragment = (ChooseSpaceSendContentMineFragment) mPagerAdapter
							.getItem(position);
					mContentListFragment.resetBackView();
				}
			}
		} else if (position == 1) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected"
					+ position);
			ChooseSpaceSendContentOrgFragment mContentListFragment = (ChooseSpaceSendContentOrgFragment) mPagerAdapter
					.getItem(position);
			mContentListFragment.resetBackView();

		} else if (position == 2) {
			CommonUtils.log("i", "ChooseSpaceActivity", "onPageSelected"
					+ position);
			if (tabWidgetText != null) {
				String names = tabWidgetText.getText().toString();

				if (names != null && !names.equals("")) {
					if (names.equals(customInfoBean.getDiskGroupName())) {
						ChooseSpaceSendContentPrjFragment mContentListFragment = (ChooseSpaceSendContentPrjFragment) mPagerAdapter
								.getItem(position);
						mContentListFragment.resetBackView();
					} else if (names.equals(customInfoBean.getDiskMineName())) {
						ChooseSpaceSendContentMineFragment mContentListFragment = (ChooseSpaceSendContentMineFragment) mPagerAdapter
								.getItem(position);
						mContentListFragment.resetBackView();
					}
				}
			}
		}
	}	
	
	/**
	 * Canonical paths resolve .. and symbolic links. With a data directory of /data/data/pkg, the
	 * file /data/data/pkg/files/x matches, but /data/data/pkg2/x does not, because the separator
	 * is required after the prefix. If a path cannot be resolved, the file counts as inside, so it
	 * is rejected.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Returns "" when there is no cursor, no row, no DATA column or a null DATA value.
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	protected String getAbsoluteImagePath(Uri uri) {
        String imagePath= "";
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery( uri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
            		.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.getCount() > 0 && cursor.moveToFirst()
            		&& cursor.getString(column_index) != null) {
            	// Only the first row's value is used.
            	imagePath = cursor.getString(column_index);
            }
        }
        return imagePath;
    }	
}
