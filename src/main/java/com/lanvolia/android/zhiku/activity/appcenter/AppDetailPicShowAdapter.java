/*
 * Pager adapter that builds one full-screen image page per picture string, filling it from the
 * download task's shared map or with a default background. It keeps the caller's list by reference
 * when given one, so getCount follows whatever that list holds. Each page's ImageView is tagged
 * with its picture string, so the showing activity's receiver can find it later with
 * findViewWithTag.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AppDetailPicShowAdapter extends PagerAdapter {
	private Context mContext;
	private List<String> mPhotoIds;
	CommonUtils mCommonUtils;
	
	/**
	 * 带参数的构造函数
	 * @param cx
	 * @param photoIds
	 */
	public AppDetailPicShowAdapter(Context cx, List<String> photoIds) {
		mContext = cx;
		// A null list is replaced by an empty one, giving zero pages instead of a failure in
		// getCount.
		if (photoIds == null) {
			mPhotoIds = new ArrayList<String>();
		} else {
			mPhotoIds = photoIds;
		}
		mCommonUtils = new CommonUtils();
	}
	
	@Override
	public int getCount() {
		return mPhotoIds.size();
	}	

	public void setPhotoIds(List<String> photoIds) {
		// Replaces the contents in place rather than the reference, so a list shared with the
		// caller changes for both.
		mPhotoIds.clear();
		if (photoIds != null && photoIds.size() > 0) {
			for(int i = 0; i < photoIds.size(); i++) {
				mPhotoIds.add(photoIds.get(i));
			}
		}
	}

	 @Override
	 public boolean isViewFromObject(View arg0, Object arg1) {
		 // Pages are matched by identity, since instantiateItem returns the page view itself as
		 // the key object.
		 return arg0 == (View) arg1;
	 }
	 
	public Object instantiateItem(ViewGroup container, int position) {
		 View v = LayoutInflater.from(mContext).inflate(R.layout.act_appdetail_picshow, null);
		 ImageView imageIv = (ImageView)v.findViewById(R.id.act_appdetail_picshow_iv);
		 imageIv.setTag(mPhotoIds.get(position));
		 
		 // The image is fixed when the page is built; a later bitmap reaches it only when the
		 // activity's receiver finds the tagged view.
		 PhotoBean photoBean = ZKDownloadAppIconOrPicTask.mAppPhotoHm.get("6_" + mPhotoIds.get(position));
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
		 ((ViewPager)container).addView(v, 0);
		 return v;
	 }
	 
	public void destroyItem(ViewGroup container, int position,
			 Object object) {
		 container.removeView((View) object);
	}
}
