/*
 * Shows an app's pictures full screen in a pager, with a row of dot indicators below it. The
 * picture strings arrive as JSON in the launching intent, together with a start position. They are
 * parsed into mList, a download task is started for them, and the same list is handed to the pager
 * adapter. Each page selection moves the chosen dot. Each PHOTO_REFURBISH_VIEW broadcast redraws
 * the pages already built, using the download task's shared map.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.JsonParse;

import java.util.ArrayList;
import java.util.List;

public class AppDetailPicShowActivity extends BaseActivity {
	private Context mContext;
	private LinearLayout mPicShowLL;
	private ViewPager mViewPager = null;
	private AppDetailPicShowAdapter mAdapter = null;
	private LayoutInflater mInflater = null;
	private AppContextData mAppContextData;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	/**
	 * Picture strings parsed from the intent; the adapter keeps this same list object, so a change
	 * made here or through the adapter's setPhotoIds reaches both.
	 */
	private List<String> mList = new ArrayList<String>();
	/**
	 * Index of the selected picture; it starts from the pic_pos extra, is updated on each page
	 * selection, and decides which dot is drawn as chosen.
	 */
	private int mPicPos = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appcenter_picshow);
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		
		mInflater = LayoutInflater.from(this);
		//--注册广播接收器--
		if (mPhotoRefreshRecevier == null) {
			//广播接收动作
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			// Stays registered until onDestroy; while registered, every PHOTO_REFURBISH_VIEW
			// broadcast redraws the pages the pager has built.
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		//--读取传入的图片列表并开始下载--
		initData();
		mPicShowLL = (LinearLayout)this.findViewById(R.id.act_appcenter_picshow_ll);
		// Needs both mPicShowLL and the data from initData; with pic_pos 2 and four pictures it
		// draws four dots, the third one chosen.
		setViews();
		//初始化从adapter实例并设置页面改变监听器
		mViewPager = (ViewPager)findViewById(R.id.act_appcenter_picshow_vpager);
		// The adapter receives mList itself, so the pages and the dots are counted from the same
		// list.
		mAdapter = new AppDetailPicShowAdapter(mContext, mList);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int pos) {
				// Storing the position before setViews makes the redrawn dot row follow the swipe.
				mPicPos = pos;
				setViews();
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// Opens on the picture named by pic_pos, which initData stored in mPicPos.
		mViewPager.setCurrentItem(mPicPos);
	}
	/**
	 * 下载APP展示图Icon
	 */
	private void loadPhoto() {
		// Each picture string becomes both key and id of a PhotoBean of type 6, the same number
		// the receiver and adapter put before the string ("6_") when they look bitmaps up.
		List<PhotoBean> photoPics = new ArrayList<PhotoBean>();
		if (mList != null && mList.size() > 0) {
			for(int i = 0; i < mList.size(); i++) {
				PhotoBean photo = new PhotoBean();
				photo.setKey("" + mList.get(i));
				photo.setPhotoId(mList.get(i) + "");
				photo.setPhotoType(6);
				photoPics.add(photo);
			}
		}

		// No task is started when the intent gave no pictures.
		if (photoPics.size() > 0) {
			ZKDownloadAppIconOrPicTask downLoadPhotoPicTask = new ZKDownloadAppIconOrPicTask();
			downLoadPhotoPicTask.setPhotoType(6);
			downLoadPhotoPicTask.execute(photoPics);
		}
	}
	
	private void setViews() {
		// The row is rebuilt from scratch on each call, so old dots never pile up.
		mPicShowLL.removeAllViews();
		
		if (mList != null && mList.size() > 0) {
			for(int i = 0; i < mList.size(); i++) {
				View v = mInflater.inflate(R.layout.act_appcenter_picshow_drop_item, null);
				ImageView imageIv = (ImageView)v.findViewById(R.id.act_appcenter_picshow_item_iv);
				if (mPicPos == i) {
					imageIv.setImageResource(R.drawable.appcenter_picshow_drop_chose);
				} else {
					imageIv.setImageResource(R.drawable.appcenter_picshow_drop_normal);
				}
				mPicShowLL.addView(v);
			}
		} 
	}
	/**
	 * 初始化参数，获取上一个页面传过来的参数设置页面
	 */
	private void initData() {
		//获取启动activity的intent
		Intent intent = this.getIntent();
		//从intent取得当前图片位置和图片列表
		mPicPos  = intent.getIntExtra("pic_pos", 0);
		String jsonStr = intent.getStringExtra("jsonStr");
		JsonParse jsonParse = new JsonParse();
		List<String> list = jsonParse.parseAppPicBeans(jsonStr);
		// A null or empty parse result leaves mList empty, which gives an empty pager, no dots and
		// no download.
		if (list != null && list.size() > 0) {
			for(int i = 0; i < list.size(); i++) {
				mList.add(list.get(i));
			}
		}
		//下载图片
		loadPhoto();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPhotoRefreshRecevier != null) {
			this.unregisterReceiver(mPhotoRefreshRecevier);
		}
	}
	
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Nothing is done while the pager is not yet assigned.
			if (mViewPager != null) {
				for(int i = 0; i < mList.size(); i++) {
					// Views are found by the tag the adapter sets to the picture string. Pictures
					// with no built page are skipped and drawn when the adapter next builds them.
					ImageView imageIv = (ImageView)mViewPager.findViewWithTag(mList.get(i));
					if (imageIv == null) {
						continue;
					}
					// A missing bean, or a bean without a bitmap, shows the default background,
					// the same fallback the adapter uses when it builds a page.
					PhotoBean photoBean = ZKDownloadAppIconOrPicTask.mAppPhotoHm.get("6_" + mList.get(i));
					if (photoBean != null) {
						Bitmap bitmap = photoBean.getPhotoBitmap();
						if (bitmap != null) {
							imageIv.setImageBitmap(bitmap);
						} else {
							imageIv.setImageResource(R.drawable.appcenter_picshow_default_bg);
						}
					} else {
						imageIv.setImageResource(R.drawable.appcenter_picshow_default_bg);
					}
				}
			} else {
				return;
			}
		}
	}
}
