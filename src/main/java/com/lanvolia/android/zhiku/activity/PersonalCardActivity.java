/*
 * Shows another user's profile card for the id passed in the "friendId" extra. onCreate registers
 * a photo-refresh receiver and reads the extras, then setViews starts an avatar download and a
 * background fetch of that user's details. Once the fetch returns, the UserBean it produces fills
 * in the name, signature, sex icon and the phone and mail rows. The header actions (common-contact
 * toggle, private message) are hidden on the viewer's own card, and the message action also
 * depends on the company having a "msg" module. The add/remove task flips isFriendFlag and the
 * shared contact cache, and the flag is handed back to the caller in the result intent when the
 * page is left.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.shower.HeaderShowerActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.FriendApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.JsonParse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersonalCardActivity extends BaseActivity {
	private Context mContext;

	private AppContextData mAppContextData;

	/**
	 * Starts from the "isFriend" extra and is sent with the info request. It is then overwritten
	 * by the fetched bean in refreshMidUI and by each successful add/remove, and it is returned to
	 * the caller by finishActivity.
	 */
	boolean isFriendFlag;// 判断是否是好友

	private TextView mNameTv; // 用户名字
	private TextView mSignatureTv; // 个性签名

	private ImageButton mBackIb; // 返回

	private ImageView mSexIv; // 性别
	private ImageView mHeaderIb; // 头像
	private TextView mFriendFlagTv; // 添加/取消常用联系人
	private TextView mMobilePhoneTv;
	private TextView mCellPhoneTv;
	private TextView mMailTv;

	private RelativeLayout mMoreRl; // 更多资料
	private RelativeLayout mAddFriendRl; // 添加好友
	private RelativeLayout mSendMessageRl; // 发条信息
	private RelativeLayout mAdd2ContactsbookRl;// 添加到通讯录
	private RelativeLayout mBottomRl;

	private LinearLayout mPhoneNumLl; // 电话号码
	private LinearLayout mMailaddrLl; // 邮件地址

	private View mLineView;
	private View mLine01View;
	private View mLine02View;
	
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	/**
	 * Stays null until GetFriendInfoAsyncTask succeeds, which is why the click handlers return
	 * early when it is null.
	 */
	private UserBean mFriendBean = null;
	private UserBean mUserBean = null;

	private CommonUtils mCommonUtils = new CommonUtils();

	private CompanyBean mCompany = null;

	// 企业所开的接口
	private Map<String, OpenModuleBean> mOpenModuleBean;

	/**
	 * Is -1 when the intent carries no "friendId". In that case no photo or info request is made
	 * and only refreshTopUI runs.
	 */
	int mFriendId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_personalcard);

		mContext = this;
		mAppContextData = AppContextData.getInstance();
		// mOpenModuleBean stays null when the user has no company, and refreshTopUI then hides the
		// private-message row.
		mUserBean = mAppContextData.getUserBeanInstance();
		mCompany = mUserBean.getCompanyBean();
		if (mCompany != null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}

		// The receiver is registered for the "PHOTO_REFURBISH_VIEW" action and must be
		// unregistered in onDestroy to match.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}

		Intent intent = getIntent();
		mFriendId = intent.getIntExtra("friendId", -1);
		isFriendFlag = intent.getBooleanExtra("isFriend", false);
		// findViews must run before setViews, because setViews and refreshTopUI use the view
		// fields it assigns.
		findViews();
		setViews();
	}

	// 查找控件
	private void findViews() {
		mBackIb = (ImageButton) this
				.findViewById(R.id.act_personalcard_topbar_back_ib);
		mHeaderIb = (ImageView) this
				.findViewById(R.id.act_personalcard_mid_header_ib);
		mAddFriendRl = (RelativeLayout) this
				.findViewById(R.id.act_personalcard_mid_addfriend_rl);
		mBottomRl = (RelativeLayout) this
				.findViewById(R.id.act_personalcard_mid_bottom_rl);

		mMailaddrLl = (LinearLayout) this
				.findViewById(R.id.act_personalcard_mid_mailaddr_ll);
		mPhoneNumLl = (LinearLayout) this
				.findViewById(R.id.act_personalcard_mid_phone_ll);

		mSendMessageRl = (RelativeLayout) this
				.findViewById(R.id.act_personalcard_mid_sendmessage_rl);
		mAdd2ContactsbookRl = (RelativeLayout) this
				.findViewById(R.id.act_personalcard_mid_addcontactsbook_rl);
		mMoreRl = (RelativeLayout) this
				.findViewById(R.id.act_personalcard_mid_more_rl);

		mNameTv = (TextView) this
				.findViewById(R.id.act_personalcard_mid_name_tv);
		mSignatureTv = (TextView) this
				.findViewById(R.id.act_personalcard_mid_signature_tv);
		mFriendFlagTv = (TextView) this
				.findViewById(R.id.act_personalcard_mid_addfriend_tv);

		mSexIv = (ImageView) this.findViewById(R.id.act_personalcard_mid_sex_iv);

		mLineView = this.findViewById(R.id.line00);
		mLine01View = this.findViewById(R.id.line01);
		mLine02View = this.findViewById(R.id.line02);
	}

	// 加入到桌面快捷方式
	public void createDeskShortCut() {
		// Sends the launcher's install-shortcut broadcast with a fixed label and the app icon. The
		// target intent carries no extras, so a card opened from the shortcut reads mFriendId as
		// -1.
		Log.i("coder", "------createShortCut--------");
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 应该显示出来的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "联系人名字");

		// 快捷图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// 快捷方式需要启动的页面
		Intent intent3 = new Intent(getApplicationContext(),
				PersonalCardActivity.class);
		// ACTION_MAIN plus CATEGORY_LAUNCHER mark the target intent as a launcher entry point.
		intent3.setAction(Intent.ACTION_MAIN);
		intent3.addCategory(Intent.CATEGORY_LAUNCHER);
		// 放置快捷方式的 Intent (启动页面)
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent3);

		// 发送广播
		sendBroadcast(shortcutIntent);

	}

	// 按钮监听事件
	private View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every listener attached in setViews is this one object, so each case is picked by
			// the id of the view that was tapped.
			switch (v.getId()) {
			case R.id.act_personalcard_topbar_back_ib: // 返回
				finishActivity();
				break;

			case R.id.act_personalcard_mid_header_ib:
				if (mFriendBean == null) break;
				Intent intentHeader = new Intent(PersonalCardActivity.this,
						HeaderShowerActivity.class);
				intentHeader.putExtra("u_id", mFriendBean.getRemoteId());
				intentHeader.putExtra("photo_id", mFriendBean.getPhotoId());

				startActivity(intentHeader);
				break;

			case R.id.act_personalcard_mid_addfriend_rl:// 添加好友
				// The task argument 0 means add and 1 means remove. This matches the type check in
				// FriendOptionAsyncTask.doInBackground.
				if (!isFriendFlag) {
					new FriendOptionAsyncTask().execute(0);
				} else {
					new FriendOptionAsyncTask().execute(1);
				}
				break;

			case R.id.act_personalcard_mid_sendmessage_rl: // 发送信息
				if (mFriendBean == null) break;
				// Compares remote ids so the user cannot open a private chat with themselves. The
				// handler returns here without starting any activity.
				if (mFriendBean.getRemoteId() == mUserBean.getRemoteId()) {
					Toast.makeText(mContext, "不能给自己发送私信", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(PersonalCardActivity.this,
						MessageDetailActivity.class);
				intent.putExtra("userId", mFriendBean.getRemoteId());
				intent.putExtra("userName", mFriendBean.getName());
				startActivity(intent);
				break;

			case R.id.act_personalcard_mid_addcontactsbook_rl: // 添加到通讯录
				if (mFriendBean == null) break;
				boolean ret = mCommonUtils.add2Contactsbook(mContext,
						mFriendBean);
				if (ret) {
					Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.act_personalcard_mid_more_rl: // 更多资料
				if (mFriendBean == null) break;
				List<UserInfoOtherBean> otherInfo = mFriendBean
						.getUserInfoOtherBeans();
				// Stays "" when there are no extra entries, so the more-info screen always
				// receives a string for "other".
				String otherInfoJson = "";
				if (otherInfo != null && otherInfo.size() > 0) {
					JsonParse parse = new JsonParse();
					otherInfoJson = parse.generateOtherInfoJson(otherInfo);
				}
				Intent intentMore = new Intent(PersonalCardActivity.this,
						PersonalCardMoreInfoActivity.class);
				intentMore.putExtra("addr", mFriendBean.getAddress()); // 地址
				intentMore.putExtra("birthday", mFriendBean.getBirthday()); // 生日
				intentMore.putExtra("department", mFriendBean.getDepartment()); // 部门
				intentMore.putExtra("title", mFriendBean.getTitle()); // 职位
				intentMore.putExtra("workid", mFriendBean.getWorkId()); // 工号
				intentMore.putExtra("favorite", mFriendBean.getFavorite()); // 爱好
				intentMore.putExtra("other", otherInfoJson); // 其他信息
				intentMore.putExtra("description", mFriendBean.getNote()); // 描述信息
				startActivity(intentMore);
				break;
			}
		}
	};

	/**
	 * Rebuilds the phone list from mFriendBean. The mobile row is always added, even when the
	 * number is empty. A fixed-line row follows if cellPhone is non-empty, then one row for each
	 * extra entry of type "phone" that has a value, each after a divider. For example, mobile set,
	 * cellPhone empty, and one phone plus one email extra entry gives three children: mobile row,
	 * divider, extra phone row. removeAllViews first keeps repeated calls from stacking rows.
	 */
	private void createPhoneViews() {
		mPhoneNumLl.removeAllViews();
		mPhoneNumLl.setVisibility(View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		View layout01 = inflater.inflate(R.layout.act_personalcard_phone_item,
				null);
		TextView tvPhone01 = (TextView) layout01
				.findViewById(R.id.act_personalcard_mid_phone_01_tv);
		TextView tvPhone = (TextView) layout01
				.findViewById(R.id.act_personalcard_mid_phone_tv);
		Button sendSmsBtn = (Button) layout01
				.findViewById(R.id.act_personalcard_mid_sendsms_btn);
		
		tvPhone01.setText("手机号码：");
		tvPhone.setText(mFriendBean.getMobilePhone());
		
		layout01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is shown regardless, but tapping it dials only when the mobile number is
				// non-empty.
				if (mFriendBean.getMobilePhone() != null
						&& !mFriendBean.getMobilePhone().equals("")) {
					mCommonUtils.dialPhoneNum(mContext, mFriendBean.getMobilePhone());
				}
			}
		});
		
		sendSmsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFriendBean.getMobilePhone() != null
						&& !mFriendBean.getMobilePhone().equals("")) {
					mCommonUtils.sendSMS(mContext, mFriendBean.getMobilePhone());
				}
			}
		});
		
		mPhoneNumLl.addView(layout01);

		if (mFriendBean.getCellPhone() != null
				&& !mFriendBean.getCellPhone().equals("")) { // 固定电话
			View viewLine = new View(this);
			viewLine.setBackgroundResource(R.drawable.line_oriental);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// LayoutParams margins are in pixels, so each divider is inset by 4px on the left and
			// right.
			lp.setMargins(4, 0, 4, 0);
			viewLine.setLayoutParams(lp);
			mPhoneNumLl.addView(viewLine);

			View layout02 = inflater.inflate(
					R.layout.act_personalcard_phone_item, null);
			TextView tvCellPhone01 = (TextView) layout02
					.findViewById(R.id.act_personalcard_mid_phone_01_tv);
			TextView tvCellPhone = (TextView) layout02
					.findViewById(R.id.act_personalcard_mid_phone_tv);
			
			LinearLayout sendSmsLL = (LinearLayout)layout02.findViewById(R.id.act_personalcard_mid_phone_sms);
			// The SMS button is hidden on fixed-line rows, so only the mobile row offers texting.
			sendSmsLL.setVisibility(View.GONE);
			tvCellPhone01.setText("固定电话：");
			
			tvCellPhone.setText(mFriendBean.getCellPhone());
			layout02.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFriendBean.getCellPhone() != null
							&& !mFriendBean.getCellPhone().equals("")) {
						mCommonUtils.dialPhoneNum(mContext, mFriendBean.getCellPhone());
					}
				}
			});

			mPhoneNumLl.addView(layout02);
		}

		List<UserInfoOtherBean> otherInfo = mFriendBean.getUserInfoOtherBeans();
		if (otherInfo != null && otherInfo.size() > 0) {
			for (int i = 0; i < otherInfo.size(); i++) {
				// final lets the click listener below capture this entry's own value rather than
				// the loop variable.
				final UserInfoOtherBean bean = otherInfo.get(i);
				// The type must equal "phone" exactly (case-sensitive). The row label is the
				// entry's key followed by a full-width colon.
				if (bean != null && bean.getType().equals("phone")
						&& bean.getValue() != null
						&& !bean.getValue().equals("")) {
					View viewLine = new View(this);
					viewLine.setBackgroundResource(R.drawable.line_oriental);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(4, 0, 4, 0);
					viewLine.setLayoutParams(lp);
					mPhoneNumLl.addView(viewLine);

					View layout03 = inflater.inflate(R.layout.act_personalcard_phone_item,
							null);
					
					TextView tvOhterPhone01 = (TextView) layout03
							.findViewById(R.id.act_personalcard_mid_phone_01_tv);
					TextView tvOhterPhone = (TextView) layout03
							.findViewById(R.id.act_personalcard_mid_phone_tv);
					LinearLayout sendSmsLL = (LinearLayout)layout03.findViewById(R.id.act_personalcard_mid_phone_sms);
					sendSmsLL.setVisibility(View.GONE);
					tvOhterPhone01.setText(bean.getKey() + "：");
					tvOhterPhone.setText(bean.getValue());
					layout03.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (bean.getValue() != null
									&& !bean.getValue().equals("")) {
								mCommonUtils.dialPhoneNum(mContext, bean.getValue());
							}
						}
					});
					
					mPhoneNumLl.addView(layout03);
				}
			}
		}
	}

	/**
	 * Builds the mail list the same way as createPhoneViews: the primary email row always, then a
	 * divider and a row for each extra entry of type "email" with a non-empty value. Tapping a row
	 * hands its address to CommonUtils.sendEmail.
	 */
	private void createMailViews() {
		mMailaddrLl.setVisibility(View.VISIBLE);
		mMailaddrLl.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.act_personalcard_email_item,
				null);
		
		TextView tvMail01 = (TextView) layout
				.findViewById(R.id.act_personalcard_mid_mail01_tv);
		TextView tvMail = (TextView) layout
				.findViewById(R.id.act_personalcard_mid_mail_tv);
		tvMail01.setText("邮箱地址：");
		tvMail.setText(mFriendBean.getEmail());
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommonUtils.sendEmail(mContext, mFriendBean.getEmail());
			}
		});
		mMailaddrLl.addView(layout);

		List<UserInfoOtherBean> otherInfo = mFriendBean.getUserInfoOtherBeans();
		if (otherInfo != null && otherInfo.size() > 0) {
			for (int i = 0; i < otherInfo.size(); i++) {
				final UserInfoOtherBean bean = otherInfo.get(i);
				if (bean != null && bean.getType().equals("email")
						&& bean.getValue() != null
						&& !bean.getValue().equals("")) {
					View viewLine = new View(this);
					viewLine.setBackgroundResource(R.drawable.line_oriental);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(4, 0, 4, 0);
					viewLine.setLayoutParams(lp);
					mMailaddrLl.addView(viewLine);

					View layoutOther = inflater.inflate(
							R.layout.act_personalcard_email_item, null);
					TextView tvOtherMail = (TextView) layoutOther
							.findViewById(R.id.act_personalcard_mid_mail_tv);
					TextView tvOtherMail01 = (TextView) layoutOther
							.findViewById(R.id.act_personalcard_mid_mail01_tv);
					tvOtherMail01.setText(bean.getKey() + "：");
					tvOtherMail.setText(bean.getValue());
					layoutOther.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCommonUtils.sendEmail(mContext, bean.getValue());
						}
					});
					mMailaddrLl.addView(layoutOther);
				}
			}
		}
	}

	// 更新中部个人信息
	private void refreshMidUI() {
		// The concatenation yields a String; a null name appears as the text "null".
		mNameTv.setText(mFriendBean.getName() + "");
		mSignatureTv.setVisibility(View.VISIBLE);
		if (mFriendBean.getSignature() == null
				|| mFriendBean.getSignature().equals("")) {
			mSignatureTv.setText("");
		} else {
			// Html.fromHtml renders markup in the signature, such as <b>, as styled text instead
			// of raw tags.
			mSignatureTv.setText(Html
					.fromHtml(mFriendBean.getSignature()));
		}

		mBottomRl.setVisibility(View.VISIBLE);
		// A true sex flag selects the boy icon and false selects the girl icon.
		if (mFriendBean.getSex()) {
			mSexIv.setBackgroundResource(R.drawable.sex_boy);
		} else {
			mSexIv.setBackgroundResource(R.drawable.sex_girl);
		}

		// The server's friend status replaces the flag that came from the launching intent.
		isFriendFlag = mFriendBean.isFriend();
		if (isFriendFlag) {
			mFriendFlagTv.setText("取消常用联系人");
		} else {
			mFriendFlagTv.setText("添加常用联系人");
		}
		
		// For a profile that is not public, no phone or mail rows are built and the
		// add-to-contacts-book row is hidden.
		if (!mFriendBean.isVisible()) {
			mLine02View.setVisibility(View.GONE);
			mAdd2ContactsbookRl.setVisibility(View.GONE);

		} else {
			createPhoneViews();
			createMailViews();
		}

		// Called after isFriendFlag has been refreshed, because refreshTopUI reads both that flag
		// and mFriendBean's visibility.
		refreshTopUI();

		mMoreRl.setVisibility(View.VISIBLE);
	}

	// 更新头信息
	private void refreshTopUI() {
		// Compares the id from the intent, not the bean, so this can run from setViews before any
		// info has loaded. On the viewer's own card, the common-contact and message rows and their
		// dividers are hidden.
		if (mFriendId == mUserBean.getRemoteId()) { // 自己
			mLineView.setVisibility(View.GONE);
			mAddFriendRl.setVisibility(View.GONE);
			mLine01View.setVisibility(View.GONE);
			mSendMessageRl.setVisibility(View.GONE);

		} else {

			/*
			 * 判断企业是否开通“私信”模块
			 */
			if (mOpenModuleBean != null
					&& mOpenModuleBean
							.containsKey("msg")) {
				mSendMessageRl.setVisibility(View.VISIBLE);
				mLine01View.setVisibility(View.VISIBLE);
			} else {
				mSendMessageRl.setVisibility(View.GONE);
				mLine01View.setVisibility(View.GONE);
			}

			mLineView.setVisibility(View.VISIBLE);
			mAddFriendRl.setVisibility(View.VISIBLE);
			
			if (isFriendFlag) {
				mFriendFlagTv.setText("取消常用联系人");
			} else {
				mFriendFlagTv.setText("添加常用联系人");
			}

			// mFriendBean is null on the first call from setViews, so the visibility rule takes
			// effect only after the fetch has completed.
			if (mFriendBean != null) {
				// 判断个人信息是否公开

				if (!mFriendBean.isVisible()) {
					mLine01View.setVisibility(View.GONE);
					mAdd2ContactsbookRl.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Adds (argument 0) or removes (any other value) mFriendId as a common contact through
	 * FriendApi, showing a waiting dialog meanwhile. On "success" it updates the bean,
	 * isFriendFlag and the app-wide contact cache keyed by remote id. Any other result string is
	 * shown to the user as the toast text.
	 */
	private class FriendOptionAsyncTask extends
			AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		/**
		 * Saved in doInBackground so that onPostExecute, which runs on the UI thread, knows which
		 * branch was requested.
		 */
		int type = 0;

		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在发送申请");
			dlg.showDlg();
		};

		@Override
		protected String doInBackground(Integer... params) {
			type = params[0];
			FriendApi friendApi = new FriendApi();
			return type == 0 ? friendApi.addFriends(mFriendId, 0) : friendApi
					.deleteFriends(mFriendId, 0);
		}

		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				if (type == 0) {
					if (mFriendBean != null) {
						mFriendBean.setFriend(true);
					}
					isFriendFlag = true;

					if (mFriendBean != null) {
						// Caching the bean under its remote id keeps the shared contact cache in
						// step with the new friend status.
						AppContextData.getInstance().getContactUserTempInstance()
								.put(mFriendBean.getRemoteId(), mFriendBean);
					}
				} else {
					if (mFriendBean != null) {
						mFriendBean.setFriend(false);
					}
					isFriendFlag = false;

					if (mFriendBean != null) {
						AppContextData.getInstance().getContactUserTempInstance()
								.remove(Integer.valueOf(mFriendBean.getRemoteId()));
					}
				}
				// Only the header is redrawn, because the toggle label there is the only view that
				// depends on isFriendFlag.
				refreshTopUI();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the profile for mFriendId, passing the current isFriendFlag. contactApi is a field
	 * because onPostExecute reads the parsed UserBean from the same instance that made the
	 * request.
	 */
	private class GetFriendInfoAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;

		ContactApi contactApi = new ContactApi();

		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		};

		@Override
		protected String doInBackground(String... params) {
			return contactApi.getContactInfo(mFriendId, isFriendFlag);
		}

		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// The only place mFriendBean is assigned. refreshMidUI depends on it being
				// non-null.
				mFriendBean = contactApi.getUserBean();
				refreshMidUI();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows the default avatar first. If the id is known, it starts the photo download and the
	 * info fetch, then draws the header from the intent data alone. Listeners are attached
	 * afterwards, but the task callbacks run later on the UI thread, so the order does not matter
	 * for them.
	 */
	private void setViews() {
		// 设置头像
		mHeaderIb.setImageResource(R.drawable.default_header);
		
		if (mFriendId != -1) {
			loadPhoto(mFriendId);
			new GetFriendInfoAsyncTask().execute();
		}
		refreshTopUI();

		mBackIb.setOnClickListener(onItemClick);
		mHeaderIb.setOnClickListener(onItemClick); // 显示头像
		mAddFriendRl.setOnClickListener(onItemClick); // 添加/取消常用联系人
		mSendMessageRl.setOnClickListener(onItemClick); // 发送信息
		mAdd2ContactsbookRl.setOnClickListener(onItemClick); // 添加到通讯录
		mMoreRl.setOnClickListener(onItemClick);// 更多信息
	}

	/**
	 * Reuses the launching intent as the result data, adding "isFriendFlag" with RESULT_OK, so the
	 * caller learns whether the contact status changed. Both the back button and the back key come
	 * here.
	 */
	private void finishActivity() {
		Intent intent = getIntent();
		intent.putExtra("isFriendFlag", isFriendFlag);
		setResult(RESULT_OK, intent);
		finish();
	}

	// 加载头像
	private void loadPhoto(int userId) {
		// Queues a single-item list whose key and photo id are both the user id as a string, with
		// photo type 1. PhotoRefreshRecevier later reads the entry "1_" + mFriendId from the
		// task's shared map, for example "1_42" for user 42.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		PhotoBean photoBean = new PhotoBean();
		photoBean.setKey(userId + "");
		photoBean.setPhotoType(1);
		photoBean.setPhotoId(userId + "");
		photos.add(photoBean);
		if (photos != null && photos.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}

	// 头像刷新的广播类
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm
					.get("1_" + mFriendId);
			if (photo != null) {
				Bitmap bitmap = photo.getPhotoBitmap();
				if (bitmap != null) {
					mHeaderIb.setImageBitmap(bitmap);
				} else {
					mHeaderIb.setImageResource(R.drawable.default_header);
				}
			} else {
				mHeaderIb.setImageResource(R.drawable.default_header);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess = false;
		switch (keyCode) {
		// 返回
		case KeyEvent.KEYCODE_BACK:
			isSuccess = true;
			finishActivity();
			break;

		default:
			isSuccess = super.onKeyDown(keyCode, event);
			break;
		}
		return isSuccess;
	}

	@Override
	public void onDestroy() {
		if (mPhotoRefreshRecevier != null) {
			// Matches the registerReceiver call in onCreate.
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		// System.gc only asks the VM for a collection; it does not force one.
		System.gc();
		super.onDestroy();
	}
}
