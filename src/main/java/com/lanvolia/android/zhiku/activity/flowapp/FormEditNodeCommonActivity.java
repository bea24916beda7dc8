/*
 * Edits the member list of one workflow node and returns it to the caller. initData reads the
 * "users" JSON plus the countersign and receiver flags from the intent, then puts a placeholder
 * with remoteId 0 at the head of mData4Show. The grid shows that list: tapping the placeholder
 * opens ChooseUserActivity, and the returned users are merged in onActivityResult, with mDataAllHm
 * used to skip duplicates. The delete dialog removes the selected users from both collections.
 * Back and save both end in finishAct, and a photo broadcast redraws both adapters.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkSettingMemberAdapter;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEditNodeCommonActivity extends BaseActivity {
	private Context mContext;   //上下文
	private Button mBackBtn;    //返回按钮
	private TextView mTitleTv;  //标题栏
	private Button mSaveBtn;    //保存按钮
	
	private Button mDelBtn;          //删除成员
	private GridView mMemberGV;
	private CheckBox mConterSignCb;  // 是否会签
	
	private TalkSettingMemberAdapter mAdapter; //成员适配器
	private FcommonJson mJsonParse = new FcommonJson();  //json解析器
	/**
	 * Keyed by remoteId and kept in step with mData4Show; it only holds real members, because the
	 * placeholder is never put here.
	 */
	private Map<Integer,ContactsBean> mDataAllHm = new HashMap<Integer,ContactsBean>(); //所有成员  hashmap
	/**
	 * Filled by the delete dialog's adapter as rows are ticked; cleared each time the dialog
	 * opens.
	 */
	private Map<Integer,ContactsBean> mSelectedUsers = new HashMap<Integer,ContactsBean>();  //所有选中删除成员
	/**
	 * After initData, index 0 holds the add-member placeholder, so the size is always one more
	 * than the member count.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();  //需要显示的成员
	private FormEditBaseInfoCommonMemberAdapter mDelMemberAdapter;       //删除成员适配器
	
	private static final int RESULT_CHOOSE_USER_NODE_CODE = 3023;  //选择用户返回code
	
	private boolean isConterSign = false; //是否会签
	/**
	 * When true, refreshItemStatus keeps the countersign checkbox hidden whatever the member
	 * count.
	 */
	private boolean isReceiverFlag = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_formedit_common_node);
		mContext = this;
		// Registered once here and unregistered in onDestroy.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			registerReceiver(mPhotoRefreshRecevier, filter);
		}
		// initData must run before setViews, which builds the adapter over mData4Show and sizes
		// the UI from it.
		initData();
		findViews();
		setViews();		
	}
	
	private void initData()	{		
		// 获取从上个界面传过来传输参数
		String userJson = this.getIntent().getStringExtra("users");
		isConterSign = this.getIntent().getBooleanExtra("is_counter_sign",false);
		isReceiverFlag = this.getIntent().getBooleanExtra("is_receiver",false);
		if(userJson != null &&!userJson.equals("")){
			List<ContactsBean> conList = mJsonParse.parseContactsBean(userJson);
			if(conList != null && conList.size() != 0){
				for(int i=0;i<conList.size();i++){
					// Incoming entries with remoteId 0 are dropped so they cannot be confused with
					// the add placeholder.
					if(conList.get(i).getRemoteId() != 0){
						mData4Show.add(conList.get(i));
						mDataAllHm.put(conList.get(i).getRemoteId(), conList.get(i));
					}
				}				
			}
		}
		
		// 首项为添加成员入口
		ContactsBean conTmp = new ContactsBean();
		// remoteId 0 is the marker the grid click handler checks to open the user chooser.
		conTmp.setRemoteId(0);
		mData4Show.add(0, conTmp);		
	}
	
	private void findViews(){
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mTitleTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);
		mSaveBtn = (Button) findViewById(R.id.tabact_main_topbar_right_btn);
		
		mDelBtn = (Button) findViewById(R.id.act_formedit_common_node_del_btn);
		mMemberGV = (GridView) findViewById(R.id.act_formedit_common_node_member_gv);
		mConterSignCb = (CheckBox) findViewById(R.id.act_formedit_common_node_countersign_cb);
	}
	
	private void setViews(){
		mTitleTv.setText("节点");	
		
		mBackBtn.setOnClickListener(onClick);
		mSaveBtn.setOnClickListener(onClick);		
		mDelBtn.setOnClickListener(onClick);
		
		mAdapter = new TalkSettingMemberAdapter(mContext, mData4Show);
		mMemberGV.setAdapter(mAdapter);
		mMemberGV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The placeholder opens the chooser; any other entry opens its personal card by
				// remoteId.
				if(mData4Show.get(arg2).getRemoteId() == 0){
					//选择用户
                    Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
                    startActivityForResult(
                    		intentUser,
                            RESULT_CHOOSE_USER_NODE_CODE);
				}else{
					Intent intent = new Intent(mContext, PersonalCardActivity.class);
					intent.putExtra("friendId", mData4Show.get(arg2).getRemoteId());
					startActivity(intent);
				}
			}
			
		});
		
		mConterSignCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isConterSign = isChecked;
			}
		});
		
		// Size includes the placeholder, so below 2 means no real members and countersign is
		// forced off.
		if(mData4Show.size() < 2){			
			isConterSign = false;
		}
		mConterSignCb.setChecked(isConterSign);
		
		refreshItemStatus();
	}
	
	private void refreshItemStatus(){
		
		if(isReceiverFlag){
			mConterSignCb.setVisibility(View.GONE);
		}else{
			mConterSignCb.setVisibility(View.VISIBLE);
		}
		
		// Sizes count the placeholder: a size of 1 means no members, so delete and countersign are
		// both hidden; a size of 2 means one member, so delete shows but countersign stays off;
		// for example, three chosen users give a size of 4, so the checkbox shows unless this is a
		// receiver node and the flag follows it.
		if(mData4Show.size() == 0 || mData4Show.size() == 1){
			isConterSign = false;
			mDelBtn.setVisibility(View.GONE);
			mConterSignCb.setVisibility(View.GONE);
		}else if(mData4Show.size() == 2){
			mDelBtn.setVisibility(View.VISIBLE);
			mConterSignCb.setVisibility(View.GONE);
			isConterSign = false;
		}else{
			mDelBtn.setVisibility(View.VISIBLE);
			if(isReceiverFlag){
				mConterSignCb.setVisibility(View.GONE);
			}else{
				mConterSignCb.setVisibility(View.VISIBLE);
			}
			isConterSign = mConterSignCb.isChecked();
		}
		// setChecked fires the change listener, which writes the same value back into
		// isConterSign.
		mConterSignCb.setChecked(isConterSign);		
	}
	
	private OnClickListener onClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Back returns type 0 without data; save returns type 1 with the member JSON.
			switch(v.getId()){
			case R.id.act_formedit_common_node_del_btn:
				//删除成员
				showDelMemberDlg(mData4Show);
				break;
			case R.id.tabact_main_topbar_back_btn:
				finishAct(0);
				break;
			case R.id.tabact_main_topbar_right_btn:
				finishAct(1);
				break;
				
			}
		}
	};
	
	private void showDelMemberDlg(List<ContactsBean> contacts){
		// The full display list, placeholder included, is handed to the dialog; loadPhoto only
		// requests type 1 contacts.
		loadPhoto(contacts);
		// Reset so ticks from an earlier dialog don't carry into this one.
		mSelectedUsers.clear();
		mDelMemberAdapter = new FormEditBaseInfoCommonMemberAdapter(mContext, false, contacts,mSelectedUsers);
		final Dialog mDlg = new Dialog(mContext, R.style.MyDialog);
		mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDlg.setContentView(R.layout.dlg_talksetting_view);
		TextView mTitleTv = (TextView) mDlg.findViewById(R.id.dialog_title_tv);
		mTitleTv.setText("删除成员");
		mTitleTv.setGravity(Gravity.CENTER);
		ListView mMemberLv = (ListView) mDlg.findViewById(R.id.dlg_member_lv);
		mMemberLv.setAdapter(mDelMemberAdapter);
		Button mSureBtn = (Button) mDlg.findViewById(R.id.dialog_sure_btn);
		mSureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedUsers != null && mSelectedUsers.size() > 0){// 删除选择用户
					// Walks backward so removing index i never shifts an entry not yet visited;
					// with size 4 and index 2 selected, indices 3, 2, 1 and 0 are still each
					// checked once.
					for(int i=mData4Show.size()-1;i>=0;i--){
						ContactsBean beanShow = mData4Show.get(i);
						if(mSelectedUsers.containsKey(beanShow.getRemoteId())){
							mData4Show.remove(i);
							// Removing the key lets the same user be chosen again later.
							mDataAllHm.remove(beanShow.getRemoteId());
						}
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					refreshItemStatus();
				}else{
					Toast.makeText(mContext, "未选择任何成员", Toast.LENGTH_SHORT).show();
				}
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if(resultCode == Activity.RESULT_OK){
			FcommonJson json = new FcommonJson();
			switch (requestCode) {
			case RESULT_CHOOSE_USER_NODE_CODE:
				String contacts = data.getExtras().getString("shareusers");
				if(contacts != null && !contacts.equals("")){
					List<ContactsBean> beans  = json.parseContactsBean(contacts);
					for(int i=0;i<beans.size();i++){
						ContactsBean bean = beans.get(i);
						// Users already shown are skipped by remoteId; if the chooser returns
						// users 7 and 9 and 7 is present, only 9 is added.
						if(!mDataAllHm.containsKey(bean.getRemoteId())){
							mData4Show.add(bean);
							mDataAllHm.put(bean.getRemoteId(), bean);
						}
					}
					
					//下载用户图像
					loadPhoto(beans);
					//刷新控件状态
					refreshItemStatus();				
					// 通知更新
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}else{
					HyCloudToast toast = new HyCloudToast();
					toast.show("没有选择用户");
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	private void loadPhoto(List<ContactsBean> beans){		
		if(beans != null){
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for(int i=0;i<size;i++){				
				ContactsBean bean = beans.get(i);
				int type = bean.getType();
				if(type == 1){
					PhotoBean photoBean = new PhotoBean();
					// The photo key is the remoteId as a string.
					photoBean.setKey(bean.getRemoteId()+"");
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(bean.getPhotoId());
					photos.add(photoBean);
				}
			}
			
			// The download task starts only when at least one type 1 contact was found.
			if(photos.size() > 0){
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}
	
	//返回上一界面
	private void finishAct(int type) {

		// Reuses the launching intent, so its original extras go back along with the result.
		Intent intent = this.getIntent();
		intent.putExtra("handle_type", type);
		// Only save attaches the list, serialised from mData4Show, which still contains the
		// placeholder entry; both paths report RESULT_OK and the caller tells them apart by
		// handle_type.
		if(type == 1){
			String jsonStr = mJsonParse.generateChooseUsersListStr(mData4Show);
			intent.putExtra("user_json", jsonStr);
			// Read straight from the checkbox; its listener keeps isConterSign equal to it.
			intent.putExtra("is_countersign", mConterSignCb.isChecked());
		}		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Hardware back goes through finishAct(0), so the caller gets RESULT_OK with handle_type
		// 0, not a cancelled result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishAct(0);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}
		// The collections are emptied after the receiver is released.
		mDataAllHm.clear();
		mData4Show.clear();
		mSelectedUsers.clear();
	}
	
	/** 更新头像用的广播 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/**
	 * Listens for PHOTO_REFURBISH_VIEW and redraws the grid and the delete list so newly
	 * downloaded photos appear.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			// Non-null once a delete dialog has been opened, and it stays set after the dialog is
			// dismissed.
			if(mDelMemberAdapter != null){
				mDelMemberAdapter.notifyDataSetChanged();
			}
		}
	}
}
