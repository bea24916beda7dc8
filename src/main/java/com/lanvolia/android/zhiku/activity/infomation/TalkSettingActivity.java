/*
 * Shows a discussion group's settings: its name, its owner and a grid of members, with actions to
 * invite, remove, transfer ownership, rename, and leave or dissolve. onCreate reads the group from
 * intent extras, sets button visibility by talk type and ownership, then GetMembersAsyncTask fills
 * the shared member lists that back both the grid adapter and the dialog adapter. Each dialog
 * starts an AsyncTask that calls DiscussionApi in the background and, on "success", updates this
 * screen and broadcasts "TALKINFO_REFRESH_RESULT" with a handle_type. A receiver for
 * "PHOTO_REFURBISH_VIEW" redraws both adapters.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TalkSettingActivity extends BaseActivity {

	private TextView mTalkNameTv;
	private TextView mOwnerNameTv;
	private GridView mMemberGV;
	private Button mModifyNameBtn;
	private Button mChangeOwnerBtn;
	private Button mRemoveBtn;
	private Button mExitBtn;
	private Button mBackBtn;
	private TalkSettingMemberAdapter mAdapter;
	private TalkSettingChangeOwnerAdapter mDlgChangeAdapter;
	private Context mContext;
	/**
	 * Request code for ChooseUserActivity; onActivityResult acts only on results carrying this
	 * code.
	 */
	private final int INVITE_USER_RESULT = 5;
	private WaitingDialog mWaitingDlg = null;
	private DiscussionApi mDiscussionApi = new DiscussionApi();

	private String mTalkName;
	private String mOwnerName;
	private int mOwnerId;
	private String mTalkRemoteId;
	private int mType;

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/**
	 * Members offered in the remove and transfer dialogs; for type 2 it holds only members whose
	 * isAllowDel is true, while the grid list below holds all of them.
	 */
	private List<ContactsBean> mMemberList = new ArrayList<ContactsBean>();
	/**
	 * Members shown in the grid, in server order, optionally preceded by an add-member placeholder
	 * whose remoteId is 0.
	 */
	private List<ContactsBean> mMember4ShowList = new ArrayList<ContactsBean>();

	// 被选中的用户
	private Map<Integer, ContactsBean> mSelectedUsers = new HashMap<Integer, ContactsBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_talk_setting);
		mContext = this;
		// Registered once here and unregistered in onDestroy, so both adapters can be redrawn
		// whenever a photo refresh is broadcast.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			registerReceiver(mPhotoRefreshRecevier, filter);
		}
		mTalkName = getIntent().getStringExtra("talk_name");
		mOwnerName = getIntent().getStringExtra("owner_name");
		// A missing owner_id defaults to 0, which matches no real user, so the current user is
		// then treated as a non-owner.
		mOwnerId = getIntent().getIntExtra("owner_id", 0);
		mTalkRemoteId = getIntent().getStringExtra("talk_remote_id");
		// talk_type decides which buttons appear, whether the add placeholder is offered, and
		// which members may be removed.
		mType = getIntent().getIntExtra("talk_type", 0);
		mWaitingDlg = new WaitingDialog(mContext, "正在加载");
		findViews();
		setViews();
		// Members load asynchronously, so the grid stays empty until GetMembersAsyncTask posts its
		// result.
		new GetMembersAsyncTask().execute();
	}

	private void findViews() {
		mTalkNameTv = (TextView) findViewById(R.id.act_talk_setting_name_tv);
		mOwnerNameTv = (TextView) findViewById(R.id.act_talk_setting_owner_tv);
		mMemberGV = (GridView) findViewById(R.id.act_talk_setting_member_gv);
		mModifyNameBtn = (Button) findViewById(R.id.act_talk_setting_update_name_btn);
		mChangeOwnerBtn = (Button) findViewById(R.id.act_talk_setting_change_owner_btn);
		mRemoveBtn = (Button) findViewById(R.id.act_talk_setting_remove_btn);
		mExitBtn = (Button) findViewById(R.id.act_talk_setting_exit_btn);
		mBackBtn = (Button) findViewById(R.id.act_commont_top_back_btn);
	}

	private void setViews() {
		// The name is rendered as HTML here, while ResetNameTask later sets the new name as plain
		// text.
		mTalkNameTv.setText(Html.fromHtml(mTalkName));
		mOwnerNameTv.setText(mOwnerName);
		mBackBtn.setOnClickListener(onClick);
		// Types 10 and 11 hide all four action buttons and attach no listeners to them, leaving
		// only back and the member grid.
		if (mType == 10 || mType == 11) {
			mModifyNameBtn.setVisibility(View.INVISIBLE);
			mChangeOwnerBtn.setVisibility(View.INVISIBLE);
			mRemoveBtn.setVisibility(View.INVISIBLE);
			mExitBtn.setVisibility(View.INVISIBLE);
		} else {
			// A non-owner sees only the exit button (labelled leave), and for type 2 not even
			// that.
			if (AppContextData.getInstance().getUserBeanInstance().getRemoteId() != mOwnerId) {
				mModifyNameBtn.setVisibility(View.INVISIBLE);
				mChangeOwnerBtn.setVisibility(View.INVISIBLE);
				mRemoveBtn.setVisibility(View.INVISIBLE);
				if (mType == 2) {
					mExitBtn.setVisibility(View.INVISIBLE);
				}
			} else {
				// An owner gets rename, transfer and remove; for type 2 only remove stays, and
				// otherwise the exit button becomes "dissolve".
				mModifyNameBtn.setVisibility(View.VISIBLE);
				mChangeOwnerBtn.setVisibility(View.VISIBLE);
				mRemoveBtn.setVisibility(View.VISIBLE);
				if (mType == 2) {
					mModifyNameBtn.setVisibility(View.INVISIBLE);
					mChangeOwnerBtn.setVisibility(View.INVISIBLE);
					mExitBtn.setVisibility(View.INVISIBLE);
				}
			}
			mModifyNameBtn.setOnClickListener(onClick);
			mChangeOwnerBtn.setOnClickListener(onClick);
			mRemoveBtn.setOnClickListener(onClick);
			mExitBtn.setOnClickListener(onClick);
			if (AppContextData.getInstance().getUserBeanInstance().getRemoteId() == mOwnerId) {
				mExitBtn.setText("解散讨论组");
			} else {
				mExitBtn.setText("退出讨论组");
			}
		}

		// The adapter keeps a reference to mMember4ShowList, so later clear/add calls followed by
		// notifyDataSetChanged are what refresh the grid.
		mAdapter = new TalkSettingMemberAdapter(mContext, mMember4ShowList);
		mMemberGV.setAdapter(mAdapter);
		mMemberGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the shown list, placeholder included, so position 0 is the add
				// item when one was inserted.
				ContactsBean bean = mMember4ShowList.get(position);
				if (bean != null) {
					// remoteId为0的是添加成员的占位项
					if (bean.getRemoteId() == 0) {
						Intent intentUser = new Intent(TalkSettingActivity.this,
								ChooseUserActivity.class);
						startActivityForResult(intentUser, INVITE_USER_RESULT);
					} else {
						Intent intent = new Intent(mContext,
								PersonalCardActivity.class);
						intent.putExtra("friendId", bean.getRemoteId());
						startActivity(intent);
					}
				}
			}
		});
		// One adapter serves both the remove and the transfer dialogs; it records ticked members
		// in mSelectedUsers, which the dialogs then read.
		mDlgChangeAdapter = new TalkSettingChangeOwnerAdapter(mContext,
				mMemberList, mSelectedUsers);
	}

	/**
	 * The title and message follow ownership. QuitTask repeats the same owner check to choose
	 * between dissolving and leaving, so the text and the request agree.
	 */
	private void showExitWarningDlg() {
		final HyWarningDialog warningDialog = new HyWarningDialog(this, false);
		String warningMsg = "您确定要退出讨论组吗?";
		String titleText = "退出讨论组";
		if (AppContextData.getInstance().getUserBeanInstance().getRemoteId() == mOwnerId) {
			titleText = "解散讨论组";
			warningMsg = "您确定要解散讨论组吗?";
		}
		warningDialog.setTitle(titleText);

		warningDialog.setMessage(warningMsg);

		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setText("取消");
		warningDialog.show();
		warningDialog.setSureClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				mWaitingDlg.showDlg();
				new QuitTask().execute();// 退出或者解散讨论组
			}
		});

		warningDialog.setCancelClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});

	}

	/**
	 * Lists members with the adapter in remove mode (setType(false)) and sends the ticked ids with
	 * operation code "1". For example, ticking users 12 and 34 sends "12,34," with a trailing
	 * comma, in HashMap iteration order.
	 */
	private void removeDlg() {
		final Dialog mDlg = new Dialog(mContext, R.style.MyDialog);
		mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDlg.setContentView(R.layout.dlg_talksetting_view);
		TextView mTitleTv = (TextView) mDlg.findViewById(R.id.dialog_title_tv);
		mTitleTv.setText("移除");
		ListView mMemberLv = (ListView) mDlg.findViewById(R.id.dlg_member_lv);
		mDlgChangeAdapter.setType(false);
		mDlgChangeAdapter.setOwnerId(mOwnerId);
		mMemberLv.setAdapter(mDlgChangeAdapter);
		Button mSureBtn = (Button) mDlg.findViewById(R.id.dialog_sure_btn);
		mSureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectedUsers != null && mSelectedUsers.size() > 0) {
					String ids = "";
					Iterator it = mSelectedUsers.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						int key = (Integer) entry.getKey();
						ids += (key + ",");

					}
					mWaitingDlg.showDlg();
					new InviteUserTask().execute(ids, "1");
				} else {
					Toast.makeText(mContext, "没有选择用户", Toast.LENGTH_SHORT).show();
				}
				// Dismissing fires the listener below, which clears mSelectedUsers; the id string
				// has already been built, and the type 1 result handler does not read the map.
				mDlg.dismiss();
			}
		});
		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mSelectedUsers.clear();
			}
		});
		mDlg.show();
	}

	/**
	 * Same dialog in transfer mode (setType(true)), sent with code "2". There is no dismiss
	 * listener here, because InviteUserTask reads the new owner's name from mSelectedUsers when
	 * the transfer succeeds and clears it afterwards.
	 */
	private void changeOwnerDlg() {
		final Dialog mDlg = new Dialog(mContext, R.style.MyDialog);
		mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDlg.setContentView(R.layout.dlg_talksetting_view);
		TextView mTitleTv = (TextView) mDlg.findViewById(R.id.dialog_title_tv);
		mTitleTv.setText("移交");
		ListView mMemberLv = (ListView) mDlg.findViewById(R.id.dlg_member_lv);
		mDlgChangeAdapter.setType(true);
		mDlgChangeAdapter.setOwnerId(mOwnerId);
		mMemberLv.setAdapter(mDlgChangeAdapter);
		Button mSureBtn = (Button) mDlg.findViewById(R.id.dialog_sure_btn);
		mSureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectedUsers != null && mSelectedUsers.size() > 0) {
					String ids = "";
					Iterator it = mSelectedUsers.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						int key = (Integer) entry.getKey();
						ids += (key + ",");

					}
					mWaitingDlg.showDlg();
					new InviteUserTask().execute(ids, "2");
				} else {
					Toast.makeText(mContext, "没有选择用户", Toast.LENGTH_SHORT).show();
				}
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}

	/**
	 * The rename dialog is prefilled with the current name. Empty input shows a toast and keeps
	 * the dialog open. An unchanged name closes it with no request. A name over 20 characters
	 * (e.g. 21) shows a toast but the dialog still closes.
	 */
	private void reNameDlg() {

		final HyWarningDialog warningDialog = new HyWarningDialog(mContext,
				false, false, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("修改名称");
		warningDialog.setHint("请输入新的讨论组名称");
		warningDialog.setText(mTalkName);

		warningDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		warningDialog.setSureClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = warningDialog.getMessageEtText().trim();
				if (text == null || text.equals("")) {
					new HyCloudToast().show("名字不能为空");
				} else {
					if (!text.equals(mTalkName)) {
						if (text.length() > 20) {
							Toast.makeText(mContext, "讨论组名称不能超过20个字",
									Toast.LENGTH_SHORT).show();
						} else {
							mWaitingDlg.showDlg();
							new ResetNameTask().execute(text);// 修改讨论组名字
						}

					}
					// Sets the activity window's soft input state to hidden before dismissing, so
					// the keyboard shown for the dialog is not restored on the activity.
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();

					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

					params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

					warningDialog.dismiss();

				}

			}
		});

		warningDialog.setCancelClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard through the window token of the currently focused view before
				// closing.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				warningDialog.dismiss();
			}
		});

		warningDialog.show();

	}

	/**
	 * One listener for all buttons, dispatched by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_commont_top_back_btn:
				TalkSettingActivity.this.finish();
				break;
			case R.id.act_talk_setting_exit_btn:
				showExitWarningDlg();
				break;
			case R.id.act_talk_setting_remove_btn:
				// For type 2, mMemberList holds only removable members, so an empty list means
				// nothing can be removed and no dialog opens.
				if (mType == 2) {
					// 类型2时列表中只有可移除的成员
					if (mMemberList == null || mMemberList.size() <= 0) {
						Toast.makeText(mContext, "该讨论组中无可移除人员",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
				removeDlg();// 移除讨论组成员
				break;
			case R.id.act_talk_setting_change_owner_btn:
				changeOwnerDlg();// 移交讨论组
				break;
			case R.id.act_talk_setting_update_name_btn:
				reNameDlg();// 修改名称
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds one PhotoBean per real member, skipping nulls and the remoteId-0 placeholder. The key
	 * is the remoteId as text and the photo type is 1. The download task starts only if at least
	 * one photo was collected.
	 */
	private void loadPhoto(List<ContactsBean> beans) {
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				ContactsBean bean = beans.get(i);
				if (bean != null) {
					PhotoBean photoBean = null;
					if (bean.getRemoteId() != 0) {
						photoBean = new PhotoBean();
						photoBean.setKey(bean.getRemoteId() + "");
						photoBean.setPhotoType(1);
						photoBean.setPhotoId(bean.getPhotoId());
						photos.add(photoBean);
					}
				}
			}
			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled result, is ignored.
		if (resultCode == RESULT_OK && requestCode == INVITE_USER_RESULT) {
			// "shareusers" is a JSON string that FcommonJson turns into ContactsBean objects.
			String users = data.getExtras().getString("shareusers");
			CommonUtils.log("i", "create new talk==>", users);
			if (users == null || users.equals("")) {
				new HyCloudToast().show("没有选择用户");
			} else {
				FcommonJson json = new FcommonJson();
				List<ContactsBean> beans = json.parseContactsBean(users);
				// Only a selection of exactly one user equal to the current user is rejected; a
				// larger selection is sent as chosen.
				if (beans.size() == 1) {
					int id = beans.get(0).getRemoteId();
					if (id == AppContextData.getInstance().getUserBeanInstance()
							.getRemoteId()) {
						new HyCloudToast().show("不能给自己发送邀请");
						return;
					}
				}
				String ids = "";
				
				// The map is cleared first so it holds only these invitees, keyed by remoteId.
				// Beans 5 and 7 give ids "5,7," and two map entries.
				mSelectedUsers.clear();

				for (int i = 0; i < beans.size(); i++) {
					ids += (beans.get(i).getRemoteId() + ",");
					mSelectedUsers.put(beans.get(i).getRemoteId(), beans.get(i));
				}
				mWaitingDlg.showDlg();
				new InviteUserTask().execute(ids, "0");// 邀请讨论组成员
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}
	}

	/**
	 * Uses its own DiscussionApi because, after getContacts(id, type) returns "success", the
	 * parsed members are read back from that same instance.
	 */
	private class GetMembersAsyncTask extends AsyncTask<String, String, String> {
		DiscussionApi api = new DiscussionApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return api.getContacts(mTalkRemoteId, mType);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any result other than "success" goes to TabMainActivity's shared handler along with
			// the API response code.
			if (result.equals("success")) {
				List<ContactsBean> beans = api.getContacts();
				// On a reload both lists are reset. When the shown list is still empty there is
				// nothing to clear.
				if (mMember4ShowList != null && mMember4ShowList.size() > 0) {
					mMemberList.clear();
					mMember4ShowList.clear();
				}
				// The add placeholder is offered only to the owner of a type 0 group with fewer
				// than 200 members: 199 members get it, 200 do not.
				if (AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId() == mOwnerId) {
					if(beans.size() < 200){
						if (mType == 0) {
							ContactsBean beanAdd = new ContactsBean();
							beanAdd.setRemoteId(0);
							mMember4ShowList.add(beanAdd);
						}
					}
				}

				if (beans.size() > 0) {
					for (int i = 0; i < beans.size(); i++) {
						ContactsBean bean = beans.get(i);
						if (bean != null) {
							// The grid shows every member, but for type 2 only isAllowDel members
							// become removable.
							if (mType == 2) {
								if (bean.isAllowDel()) {
									mMemberList.add(bean);
								}
							} else {
								mMemberList.add(bean);
							}

							mMember4ShowList.add(bean);
						}
					}
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				// Photos are requested for the shown list; loadPhoto skips the placeholder.
				loadPhoto(mMember4ShowList);

			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						api.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * params[0] is the comma-terminated id string and params[1] is the operation code (0 invite, 1
	 * remove, 2 transfer). The code is kept in type so onPostExecute can branch on it.
	 */
	private class InviteUserTask extends AsyncTask<String, String, String> {
		int type = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// 邀请、移除或移交成员
			String ids = params[0];
			type = Integer.valueOf(params[1]);
			return mDiscussionApi.inviteDiscussion(mTalkRemoteId, ids, type);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mWaitingDlg != null) {
				mWaitingDlg.closeDlg();
			}
			if (result.equals("success")) {
				// After an invite or removal the member list is fetched again instead of being
				// patched locally.
				if (type == 0 || type == 1) {
					// 邀请或移除后重新加载成员
					new GetMembersAsyncTask().execute();
				} else if (type == 2) {
					// 移交判断
					Iterator it = mSelectedUsers.entrySet().iterator();
					// Each entry overwrites the owner fields, so the last entry iterated becomes
					// the new owner; a single ticked member is the usual case. The adapter's owner
					// id is updated too, so the dialogs mark the right member.
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						int key = (Integer) entry.getKey();
						ContactsBean bean = (ContactsBean) entry.getValue();
						mOwnerId = key;
						mDlgChangeAdapter.setOwnerId(mOwnerId);
						mOwnerName = bean.getName();
					}
					mOwnerNameTv.setText(mOwnerName + "");
					// The current user is no longer owner, so the add placeholder is dropped and
					// the owner-only buttons are hidden to match setViews' non-owner state.
					if (mMember4ShowList.size() > 0
							&& mMember4ShowList.get(0).getRemoteId() == 0) {
						mMember4ShowList.remove(0);
					}
					mModifyNameBtn.setVisibility(View.INVISIBLE);
					mChangeOwnerBtn.setVisibility(View.INVISIBLE);
					mRemoveBtn.setVisibility(View.INVISIBLE);
					mExitBtn.setText("退出讨论组");
					// handle_type 2 reports an ownership change along with the new owner's id and
					// name.
					Intent intent = new Intent("TALKINFO_REFRESH_RESULT");
					intent.putExtra("owner_id", mOwnerId);
					intent.putExtra("owner_name", mOwnerName);
					intent.putExtra("talk_id", mTalkRemoteId);
					intent.putExtra("handle_type", 2);
					sendBroadcast(intent);
				}
				// Redraws the grid; in the transfer case this shows the placeholder removal.
				mAdapter.notifyDataSetChanged();
				new HyCloudToast().show("操作成功");
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mDiscussionApi.getResponseCode());
			}
			// The selection is cleared on both success and failure, so the next dialog starts with
			// no ticks.
			mSelectedUsers.clear();
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends flag 1 (dissolve) when the current user owns the group and 0 (leave) otherwise, then
	 * on success broadcasts handle_type 3 and closes the screen.
	 */
	private class QuitTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			if (AppContextData.getInstance().getUserBeanInstance().getRemoteId() == mOwnerId) {
				return mDiscussionApi.exitDiscussion(mTalkRemoteId, 1); // 解散
			} else {
				return mDiscussionApi.exitDiscussion(mTalkRemoteId, 0); // 退出
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mWaitingDlg != null) {
				mWaitingDlg.closeDlg();
			}
			if (result.equals("success")) {
				// 发送广播
				new HyCloudToast().show("操作成功");
				
				// handle_type 3 carries only the group id, since the group is gone for this user.
				Intent intent = new Intent("TALKINFO_REFRESH_RESULT");
				intent.putExtra("talk_id", mTalkRemoteId);
				intent.putExtra("handle_type", 3);
				sendBroadcast(intent);
				TalkSettingActivity.this.finish();// 关闭当前界面
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mDiscussionApi.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Keeps the submitted name in text so onPostExecute can show and broadcast it once the server
	 * accepts it.
	 */
	private class ResetNameTask extends AsyncTask<String, String, String> {
		String text = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			text = params[0];
			return mDiscussionApi.updateDisName(mTalkRemoteId, text);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mWaitingDlg != null) {
				mWaitingDlg.closeDlg();
			}
			if (result.equals("success")) {
				new HyCloudToast().show("修改成功");
				mTalkNameTv.setText(text);
				mTalkName = text;
				Intent intent = new Intent("TALKINFO_REFRESH_RESULT");
				intent.putExtra("talk_name", mTalkName);
				intent.putExtra("talk_id", mTalkRemoteId);
				// handle_type 1 reports a rename and carries the new name.
				intent.putExtra("handle_type", 1);
				sendBroadcast(intent);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mDiscussionApi.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Redraws the member grid and the dialog list whenever a "PHOTO_REFURBISH_VIEW" broadcast
	 * arrives.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			if (mDlgChangeAdapter != null) {
				mDlgChangeAdapter.notifyDataSetChanged();
			}
		}
	}

}
