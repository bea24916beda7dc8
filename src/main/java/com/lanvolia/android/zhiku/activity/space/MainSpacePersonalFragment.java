/*
 * Shows a personal space menu of four rows and starts a different activity for whichever row is
 * tapped. onCreateView binds one shared click listener to all four rows, and the listener
 * dispatches on the clicked view's ID. The activities are started through mContext, which is set
 * in onCreate, so onCreate must run before any click.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.MainOthersShareActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainManagementActivity;

public class MainSpacePersonalFragment extends Fragment {
	
	private Context mContext;

	
	/**
	 * Row IDs map to MainMyBoxActivity, MainOthersShareActivity, SpaceShortcutActivity and
	 * ChainManagementActivity in turn; a view with any other ID is ignored.
	 */
	private View.OnClickListener onItemClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//我的云盘
			case R.id.main_personalspace_mine_ll:
				Intent intentMine=new Intent(mContext,MainMyBoxActivity.class);
				mContext.startActivity(intentMine);
				break;
			//他人分享
			case R.id.main_personalspace_others_ll:
				Intent intentOthers=new Intent(mContext,MainOthersShareActivity.class);
				mContext.startActivity(intentOthers);
				break;
			//快捷项
			case R.id.main_personalspace_shortcut_ll:
				Intent intentShortcut=new Intent(mContext,SpaceShortcutActivity.class);
				mContext.startActivity(intentShortcut);
				break;
			//外链分享
			case R.id.main_personalspace_outchain_ll: 
				Intent intentOutchain=new Intent(mContext,ChainManagementActivity.class);
				mContext.startActivity(intentOutchain);
				break;
			}
		}
	};
	
	private RelativeLayout mMineDiskLL,mOthersShareLL,mOutChainLL,mShortcutLL;

	public MainSpacePersonalFragment() {
		
	
	}

	/**
	 * Returns no view when there is no container. Each row is cast to RelativeLayout, so the
	 * layout must declare the four rows with that type or the cast throws.
	 */
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout view = null;
		if (container == null) {
			return null;
		} else {
			view = (LinearLayout) mInflater.inflate(R.layout.act_main_personalspace, container, false);
			
			mMineDiskLL = (RelativeLayout) view.findViewById(R.id.main_personalspace_mine_ll);
			mOthersShareLL = (RelativeLayout) view.findViewById(R.id.main_personalspace_others_ll);
			mOutChainLL = (RelativeLayout) view.findViewById(R.id.main_personalspace_outchain_ll);
			mShortcutLL = (RelativeLayout) view.findViewById(R.id.main_personalspace_shortcut_ll);
			
			mMineDiskLL.setOnClickListener(onItemClick);
			mOthersShareLL.setOnClickListener(onItemClick);
			mOutChainLL.setOnClickListener(onItemClick);
			mShortcutLL.setOnClickListener(onItemClick);
			return view;		
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a TabMainSpaceActivity host; any other host throws ClassCastException here.
		mContext = (TabMainSpaceActivity)getActivity();
	}
	
	public void onDestroyView() {
		super.onDestroyView();
	}
	
}
