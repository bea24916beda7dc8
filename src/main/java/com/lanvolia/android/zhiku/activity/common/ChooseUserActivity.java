/*
 * Lets the user pick contacts across tabbed pages and returns them to the caller as a serialized
 * string. Selected contacts live in one map keyed by remote id. The map is seeded from the launch
 * extra or from saved state, and public accessors let other code add, remove and query entries. A
 * tab host and a view pager are built with matching page order, so tab index equals page index.
 * The submit button serializes the map into the result intent. Type 1 is single choice: it has no
 * submit button and no fourth "已选" tab.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChooseUserActivity extends CommonFragmentActivity {

	private int mChooseUserType = 2;// 用户选择类型（1表示单选，2、3多选）

	// 选中用户时播放动画的图片
	private ImageView mAnmiImage;

	private Button mParentBackBtn, mParentSubmitBtn;

	private View mDividerView;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_tab_container);

		// 1表示单选, 2、3多选
		mChooseUserType = getIntent().getIntExtra("choose_user_type", 2);

		// 是否分享标记
		isShareFlag = getIntent().getBooleanExtra("share_flag", false);

		// Saved state overrides the launch extra, so selections made before the activity was
		// recreated survive.
		String choosedUsers = getIntent().getStringExtra("choosed_users");

		if (savedInstanceState != null && savedInstanceState.containsKey("selected_users")) {
			choosedUsers = savedInstanceState.getString("selected_users");
		}

		// A null or empty string skips parsing. Each parsed bean is forced to type 1 and keyed by
		// remote id, so two beans with the same id leave only the later one.
		if (choosedUsers != null && !choosedUsers.equals("")) {

			FcommonJson json = new FcommonJson();

			List<ContactsBean> beans = json.parseContactsBean(choosedUsers);

			if (beans != null && beans.size() > 0) {

				for (int i = 0; i < beans.size(); i++) {

					beans.get(i).setType(1);

					mSelectedUsers.put(beans.get(i).getRemoteId(), beans.get(i));

				}

			}
		}

		// Tabs must exist before setCurrentTabByTag can find the saved tag, so the restore comes
		// after the tab host is built.
		initialiseTabHost(savedInstanceState);

		if (savedInstanceState != null) {

			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

		}

		intialiseViewPager();

		TextView textView = (TextView) findViewById(R.id.act_topbar_title_tv);

		textView.setText("选择用户");

		mAnmiImage = (ImageView) findViewById(R.id.anmi_image);

		mAnmiImage.setVisibility(View.GONE);

		mParentSubmitBtn = (Button) findViewById(R.id.act_bottombar_submit_btn);

		// Single choice (type 1) hides submit, so only types 2 and 3 reach the switch below.
		if (mChooseUserType == 1) {

			mParentSubmitBtn.setVisibility(View.GONE);

		} else {

			mParentSubmitBtn.setVisibility(View.VISIBLE);

		}

		mParentSubmitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only 2 and 3 have cases; any other type does nothing on click.
				switch (mChooseUserType) {

				case 2:

				case 3:

					if (mSelectedUsers.size() == 0) {

						Toast.makeText(getApplicationContext(), "未选择任何用户",
								Toast.LENGTH_SHORT).show();

					} else {
						if (isShareFlag) {
							
							// In share mode at most 200 users may be returned; with 201 selected,
							// only the toast appears and the activity stays open.
							if (mSelectedUsers.size() > 200) {

								Toast.makeText(getApplicationContext(), "人数不能超过200人", Toast.LENGTH_SHORT).show();

							} else {
								
								// Item index becomes share_type: the first item gives 0, the
								// second gives 1. The third item (which = 2) hits default and
								// closes the dialog without a result.
								new AlertDialog.Builder(ChooseUserActivity.this).setTitle("选择权限").setItems(new String[] { "查看者", "编辑者", "取消" },
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														switch (which) {

														case 0:
															back2Finish(0);
															break;
														case 1:
															back2Finish(1);
															break;
														default:
															break;
														}
													}
												}).create().show();

							}

						} else {
							
							// Without sharing the result always carries share_type 0.
							back2Finish(0);
							
						}

					}
					break;
					
				}
			}
		});

		mParentBackBtn = (Button) findViewById(R.id.act_topbar_back_btn);

		mDividerView = (View) findViewById(R.id.act_topbar_line_view);

		mParentBackBtn.setVisibility(View.VISIBLE);

		mDividerView.setVisibility(View.VISIBLE);

		mParentBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Finishes only when the current tab is not the first one; on tab 0 the press does
				// nothing.
				if ((ChooseUserActivity.this.mTabHost.getCurrentTab() != 0)) {

					finish();

				}

			}
		});

		// Updates the "已选" label with the count already restored from the extra or saved state.
		refreshSelectedNum(mSelectedUsers.size());

	}

	/**
	 * Returns "" for an empty map rather than calling the generator. Otherwise it returns the
	 * FcommonJson string, which onCreate feeds back into parseContactsBean after recreation.
	 */
	private String getData4ShowList() {

		String shareUser = "";

		if (mSelectedUsers.size() == 0) {

			shareUser = "";

		} else {

			FcommonJson json = new FcommonJson();

			shareUser = json.generateChooseUsersStr(mSelectedUsers);

		}

		return shareUser;

	}

	/**
	 * Reuses the launching intent, so its original extras go back to the caller alongside
	 * shareusers and share_type.
	 */
	private void back2Finish(int shareType) {

		Intent intent = getIntent();
		
		String shareUser = getData4ShowList();
		
		intent.putExtra("shareusers", shareUser);
		
		intent.putExtra("share_type", shareType);
		
		setResult(Activity.RESULT_OK, intent);
		
		finish();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Stores the tab tag and the serialized selection, which onCreate reads back under the
		// same keys.
		outState.putString("tab", mTabHost.getCurrentTabTag());

		outState.putString("selected_users", getData4ShowList());

		super.onSaveInstanceState(outState);

	}

	private void intialiseViewPager() {

		// Page order must match tab order Tab1 to Tab4, because onPageSelected casts pages by
		// position.
		List<Fragment> fragments = new Vector<Fragment>();

		fragments.add(Fragment.instantiate(this,
				ChooseUserContentOrgFragment.class.getName()));

		fragments
				.add(Fragment.instantiate(this,
						ChooseUserContentFriendFragment.class.getName()));

		fragments.add(Fragment.instantiate(this,
				ChooseUserContentSearchFragment.class.getName()));

		// The selected-users page exists only in multi mode, mirroring Tab4.
		if (mChooseUserType != 1) {

			fragments
					.add(Fragment.instantiate(this,
							ChooseUserContentSelectedFragment.class.getName()));
		}

		this.mPagerAdapter = new PagerAdapter(
				super.getSupportFragmentManager(), fragments);

		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);

		this.mViewPager.setAdapter(mPagerAdapter);

		this.mViewPager.setOnPageChangeListener(this);

	}

	/**
	 * setup() must run before any addTab call on a TabHost found by id.
	 */
	private void initialiseTabHost(Bundle b) {

		this.mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		this.mTabHost.setup();

		TabInfo tabInfo = null;

		// Group－组织架构

		View tab1 = createTabView(this.mTabHost.getContext(), "组织架构");

		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1")
				.setIndicator(tab1), (tabInfo = new TabInfo("Tab1",
				ChooseUserContentOrgFragment.class, b)));

		// Each TabInfo is kept under its tag, the same tag string used for the TabSpec.
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		// Friend－常用联系人

		View tab2 = createTabView(this.mTabHost.getContext(), "常用联系人");

		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2")
				.setIndicator(tab2), (tabInfo = new TabInfo("Tab2",
				ChooseUserContentFriendFragment.class, b)));

		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		// Search－找人

		View tab3 = createTabView(this.mTabHost.getContext(), "找人");

		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab3")
				.setIndicator(tab3), (tabInfo = new TabInfo("Tab3",
				ChooseUserContentSearchFragment.class, b)));

		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		// Selected users－已选

		if (mChooseUserType != 1) {

			View tab4 = createTabView(this.mTabHost.getContext(), "已选");

			AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab4")
					.setIndicator(tab4), (tabInfo = new TabInfo("Tab4",
					ChooseUserContentSelectedFragment.class, b)));

			this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		}

		this.mTabHost.setOnTabChangedListener(this);

	}

	private static View createTabView(final Context context, final String text) {

		View view = LayoutInflater.from(context).inflate(R.layout.act_tab,
				null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);

		tv.setText(text);

		return view;

	}

	/**
	 * Every tab gets a fresh TabFactory bound to the activity as its content source.
	 */
	protected static void AddTab(ChooseUserActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {

		tabSpec.setContent(activity.new TabFactory(activity));

		tabHost.addTab(tabSpec);

	}

	/**
	 * Keyed by remote id, so selecting the same contact twice keeps a single entry. Being a
	 * HashMap, it does not keep the order of selection.
	 */
	private Map<Integer, ContactsBean> mSelectedUsers = new HashMap<Integer, ContactsBean>();

	private boolean isShareFlag = false;

	@Override
	protected void onDestroy() {

		// Empties the selection before teardown.
		mSelectedUsers.clear();
		
		System.gc();

		super.onDestroy();

	}

	public void put(int key, ContactsBean value) {

		this.mSelectedUsers.put(key, value);

	}

	public Object remove(int key) {
		
		return this.mSelectedUsers.remove(key);
		
	}

	public boolean isContainKey(int key) {
		
		return this.mSelectedUsers.containsKey(key);
		
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers are what back2Finish later
	 * serializes.
	 */
	public Map<Integer, ContactsBean> getSelectedUsers() {
		
		return this.mSelectedUsers;
		
	}

	public int getChooseUserType() {
		
		return this.mChooseUserType;
		
	}

	/**
	 * With num 3 the label becomes "已选(3)"; with 0 or less it becomes "已选". In single mode there
	 * is no child at index 3, and the resulting exception is swallowed by the catch.
	 */
	public void refreshSelectedNum(int num) {

		CommonUtils.log("i", "=======>refreshSelectedNum", "num=" + num);

		try {
			
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(3)
					.findViewById(R.id.tabsText);

			if (num > 0) {

				tv.setText("已选(" + num + ")");

			} else {

				tv.setText("已选");

			}
		} catch (Exception ex) {
			
		}
	}

	// 选中用户时播放头像飞向“已选”标签的动画

	public void loadAnmination(View v, ContactsBean bean) {

		// 得到点击视图的坐标

		int[] mStartPostition = new int[2];

		// The start point is the tapped view's position in the window. The image is made visible
		// and given the contact's picture before the animation starts.
		v.getLocationInWindow(mStartPostition);

		mAnmiImage.setVisibility(View.VISIBLE);

		setToastAnmiImage(bean);

		// Shrinks to 40% around its own center over 200 ms while the translate runs alongside it
		// in the same set.
		Animation mScaleAnimation = new ScaleAnimation(1, 0.4f, 1, 0.4f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		mScaleAnimation.setDuration(200);

		mScaleAnimation.setFillAfter(true);

		TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(3)
				.findViewById(R.id.tabsText);

		int[] locationEnd = new int[2];

		tv.getLocationOnScreen(locationEnd);

		int x = locationEnd[0];

		int y = locationEnd[1];

		// Moves x from 0 to the tab label's screen x, and y from 20 px above the tapped view's y
		// to the label's y. For example, a start y of 500 and a label at (600, 80) moves from (0,
		// 480) to (600, 80).
		Animation mTranslateAnimation = new TranslateAnimation(0, x, mStartPostition[1] - 20, y);
		
		mTranslateAnimation.setDuration(200);

		AnimationSet mAnimationSet = new AnimationSet(false);

		mAnimationSet.addAnimation(mScaleAnimation);

		mAnimationSet.setFillAfter(true);

		mAnimationSet.addAnimation(mTranslateAnimation);

		mAnmiImage.startAnimation(mAnimationSet);

		mAnimationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Scales to zero over 100 ms. fillAfter keeps the image collapsed afterward even
				// though its visibility stays VISIBLE.
				Animation mScaleAnimation = new ScaleAnimation(0, 0, 0, 0,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				
				mScaleAnimation.setDuration(100);
				
				mScaleAnimation.setFillAfter(true);
				
				AnimationSet mAnimationSet = new AnimationSet(false);
				
				mAnimationSet.addAnimation(mScaleAnimation);
				
				mAnimationSet.setFillAfter(true);

				mAnmiImage.startAnimation(mAnimationSet);

			}
			
		});

	}

	/**
	 * For type 1 the photo is looked up in ZKDownLoadPhotoTask's shared map under "1_" plus the
	 * remote id. A missing entry or a null bitmap falls back to default_header; every other type
	 * gets default_space_icon.
	 */
	private void setToastAnmiImage(ContactsBean contact) {

		if (contact.getType() == 1) {

			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + contact.getRemoteId());

			if (photoBean != null) {
				
				Bitmap bitMap = photoBean.getPhotoBitmap();

				if (bitMap != null) {
					
					mAnmiImage.setImageBitmap(bitMap);
					
				} else {
					
					mAnmiImage.setImageResource(R.drawable.default_header);
					
				}
			} else {
				
				mAnmiImage.setImageResource(R.drawable.default_header);
				
			}
		} else {

			mAnmiImage.setImageResource(R.drawable.default_space_icon);

		}

	}

	@Override
	public void onPageSelected(int position) {

		super.onPageSelected(position);

		// Positions 0 to 2 call resetView on the org, friend and search pages. Position 3 reloads
		// the selected page, so it shows the current map contents.
		if (position == 0) {

			((ChooseUserContentOrgFragment) this.mPagerAdapter
					.getItem(position)).resetView();

		} else if (position == 1) {

			((ChooseUserContentFriendFragment) this.mPagerAdapter
					.getItem(position)).resetView();

		} else if (position == 2) {

			((ChooseUserContentSearchFragment) this.mPagerAdapter
					.getItem(position)).resetView();

		} else if (position == 3) {

			CommonUtils.log("i", "ChooseUserActivity", "onPageSelected"
					+ position);

			((ChooseUserContentSelectedFragment) this.mPagerAdapter
					.getItem(position)).reload();

		}

	}

	/**
	 * Exposes the tab host's current index, which matches the pager position.
	 */
	public int getCurrentTab() {

		return this.mTabHost.getCurrentTab();

	}
	
}
