/*
 * Pager adapter for intro pages. Each value in the list given to the constructor is an index into
 * three parallel arrays for background, title and text. instantiateItem inflates a new page and
 * adds it to the ViewPager, and destroyItem removes it again. isViewFromObject matches by identity
 * because the page view itself is the key object. Only the last position shows the start button.
 * It saves the don't-show-again flag if ticked, opens TabMainActivity and finishes the host
 * activity.
 */
package com.lanvolia.android.zhiku.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.List;

/**
 * 功能介绍页，最后一页进入主界面
 */
public class AppIntroAdapter extends PagerAdapter {
	/**
	 * The three arrays are indexed together, so every value in mList must be a valid index into
	 * all of them (here 0 or 1).
	 */
	private static final int[] PAGE_BGS = { R.drawable.appintro_face, R.drawable.appintro_lock };
	private static final String[] PAGE_TITLES = { "表情聊天", "手势密码" };
	private static final String[] PAGE_INFOS = { "私信和讨论组中可以发送表情，交流更轻松",
			"在设置中开启手势密码，保护您的资料安全" };

	private Activity mActivity;
	private Context mContext;
	private List<Integer> mList;
	private CommonUtils mCommonUtils = new CommonUtils();

	public AppIntroAdapter(Activity act, Context cx, List<Integer> list) {
		mActivity = act;
		mContext = cx;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.act_appintro_item, null);
		RelativeLayout pageRl = (RelativeLayout) v.findViewById(R.id.act_appintro_item_rl);
		TextView titleTv = (TextView) v.findViewById(R.id.act_appintro_item_top_tv);
		TextView infoTv = (TextView) v.findViewById(R.id.act_appintro_item_top02_tv);
		Button startBtn = (Button) v.findViewById(R.id.act_appintro_item_btn);
		final CheckBox noShowCb = (CheckBox) v.findViewById(R.id.act_appintro_item_cb);

		// Content follows the list value, not the position. Example: the list [1, 0] shows the
		// gesture page first, and the face page comes last with the start button.
		int page = mList.get(position);
		pageRl.setBackgroundResource(PAGE_BGS[page]);
		titleTv.setText(PAGE_TITLES[page]);
		infoTv.setText(PAGE_INFOS[page]);

		// 只有最后一页有进入按钮和“不再显示”
		if (position == getCount() - 1) {
			startBtn.setVisibility(View.VISIBLE);
			noShowCb.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (noShowCb.isChecked()) {
						// Saved only when the box is ticked; otherwise the stored setting is left
						// as it was.
						mCommonUtils.saveShowAppIntro();
					}
					Intent intent = new Intent(mContext, TabMainActivity.class);
					mContext.startActivity(intent);
					// Finishing the intro activity keeps it out of the back stack behind the main
					// screen.
					mActivity.finish();
				}
			});
		} else {
			startBtn.setVisibility(View.GONE);
			noShowCb.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
