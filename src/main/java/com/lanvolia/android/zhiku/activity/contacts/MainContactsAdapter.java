/*
 * Builds the rows of a contacts list and lets one row at a time expand into a panel of actions:
 * follow, unfollow, message, call or SMS. getView inflates each row and fills its name, remote id
 * and avatar. It shows the panel only for the row whose position equals currentPosition, and the
 * row's "more" button toggles that value and redraws the list. The buttons in the panel depend on
 * several things: whether the contact's remote id is in the shared mSelectedUsers map, the
 * contact's type and friend flag, and whether the contact is the logged-in user. Follow and
 * unfollow run as AsyncTasks that call FriendApi in the background, then update the bean and the
 * shared map and broadcast the contact id.
 */
package com.lanvolia.android.zhiku.activity.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.api.FriendApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 联系人Adapter
 * 
 * 
 */
public class MainContactsAdapter extends BaseAdapter {
	/**
	 * Used for inflating rows, toasts, starting activities and sending broadcasts; the constructor
	 * substitutes the activity's static instance when null is passed.
	 */
	private Context mContext = null;
	/**
	 * When the caller passes a list, this is that same list object, so the row removal in
	 * DelFriendAsyncTask also changes the caller's list.
	 */
	private List<ContactsBean> mData4Show = null;
	private LayoutInflater mInflater = null;
	private FriendApi mFriendApi = null;
	CommonUtils mCommonUtils = new CommonUtils();
	/**
	 * The constructor casts the Activity argument to this type. Every action click resets its
	 * mLastPosRemoteId, and its parent activity hosts the waiting dialogs.
	 */
	private TabMainContactsActivity mAct = null;
	/**
	 * Shared contacts keyed by remote id. A successful follow puts the bean here and a successful
	 * unfollow removes it. getView looks each row up here first, and when found, that bean's flags
	 * decide which buttons appear.
	 */
	private Map<Integer, Object> mSelectedUsers = null;
	/**
	 * Only DelFriendAsyncTask reads this mode: in mode 1 a successful unfollow also drops the row
	 * from the list.
	 */
	private int mActType = 0;// (0:通讯录好友页面，1：公用好友页面,2:搜索页面

	private AppContextData mAppContextData = null;
	/**
	 * Logged-in user, captured once here; its remote id is compared with each row so the user's
	 * own row never offers follow, unfollow or message.
	 */
	private UserBean mUserBean = null;
	/** 选中的position */
	private int currentPosition = -1;

	/**
	 * The act argument must be a TabMainContactsActivity or the cast below fails; selectedUsers is
	 * kept by reference and is not null-checked.
	 */
	public MainContactsAdapter(Context context, Activity act,
			List<ContactsBean> data, int actType,
			Map<Integer, Object> selectedUsers) {
		if (context == null) {
			context = TabMainContactsActivity.mInstance;
		}
		mContext = context;
		mAct = (TabMainContactsActivity) act;
		mInflater = LayoutInflater.from(context);
		mFriendApi = new FriendApi();
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if (data == null) {
			mData4Show = new ArrayList<ContactsBean>();
		} else {
			mData4Show = data;
		}
		mActType = actType;
		mSelectedUsers = selectedUsers;

		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();

	}

	/**
	 * 设置当前选中的item position 为-1
	 */
	public void initCurrentPosition() {
		// Collapses any open panel; on the next redraw no row matches -1, so every panel is
		// hidden.
		currentPosition = -1;
	}

	/**
	 * 得到要显示的条目数
	 */
	@Override
	public int getCount() {
		return mData4Show.size();
	}

	/**
	 * 得到某个条目的ContactsBean对象
	 */
	@Override
	public Object getItem(int position) {
		return mData4Show.get(position);
	}

	/**
	 * 获得某个条目的id
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when a row is removed.
		return position;
	}

	/**
	 * 获得某个item的视图
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		holder = new ViewHolder();
		// A fresh row is inflated on every call instead of reusing convertView. No row can carry
		// over stale listeners or panel visibility from another position, at the cost of extra
		// inflation.
		convertView = mInflater.inflate(R.layout.main_space_list_item, null);
		holder.headerImg = (ImageView) convertView
				.findViewById(R.id.main_space_item_header_iv);
		holder.itemNameTv = (TextView) convertView
				.findViewById(R.id.main_space_item_name_tv);
		holder.itemInfoTv = (TextView) convertView
				.findViewById(R.id.main_space_item_info_tv);
		holder.itemMoreBtn = (Button) convertView
				.findViewById(R.id.main_space_item_more_btn);
		holder.itemRl = (RelativeLayout) convertView
				.findViewById(R.id.main_space_list_item_rl);
		convertView.setTag(holder);
		// 根据position获得相应的数据
		final ContactsBean bean = mData4Show.get(position);
		// The + "" turns values into strings. An int remote id would otherwise be taken as a
		// string resource id by setText, and a null name shows as "null".
		if (bean != null) {
			// 设置名称文本
			holder.itemNameTv.setText(bean.getName() + "");
			// 设置remoteId文本
			holder.itemInfoTv.setText(bean.getRemoteId() + "");
			// 将bean设置为item的tag
			holder.itemRl.setTag(bean);
		}
		// Type 2 rows get the fixed space icon. Other rows look in the photo cache under "1_" plus
		// the remote id (remote id 42 gives key "1_42"). A missing entry or missing bitmap falls
		// back to default_header.
		if (bean.getType() == 2) {
			// user无头像，所以设置默认头像
			holder.headerImg.setImageResource(R.drawable.default_space_icon);
			holder.itemMoreBtn.setVisibility(View.VISIBLE);
		} else {
			// user头像设置
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
					+ bean.getRemoteId());
			if (photoBean != null) {
				Bitmap bitmap = photoBean.getPhotoBitmap();
				if (bitmap != null)
					holder.headerImg.setImageBitmap(bitmap);
				else
					holder.headerImg.setImageResource(R.drawable.default_header);
			} else
				holder.headerImg.setImageResource(R.drawable.default_header);
			holder.itemMoreBtn.setVisibility(View.VISIBLE);
		}
		final LinearLayout itemOptionLL = (LinearLayout) convertView
				.findViewById(R.id.main_space_item_info_option_ll);
		// 为options容器ll设置一个remoteId的tag
		itemOptionLL.setTag(bean.getRemoteId());
		// 设置展开选项按钮的监听器
		holder.itemMoreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the open row's button sets -1 and closes it; tapping another row moves
				// the panel there. The full redraw closes the previously open panel.
				if (currentPosition == position)
					currentPosition = -1;
				else
					currentPosition = position;
				MainContactsAdapter.this.notifyDataSetChanged();
			}
		});

		// 当前选中，即展开操作面板
		if (position == currentPosition) {
			// The expanded branch. The row's remote id is looked up in the shared map: a hit uses
			// that bean's type, friend and visibility flags, a miss uses the row's own bean.
			itemOptionLL.setVisibility(View.VISIBLE);
			// 从公用联系人列表中找出该联系人bean
			ContactsBean contact = (ContactsBean) mSelectedUsers.get(bean
					.getRemoteId());
			Button optionDelBtn = (Button) itemOptionLL
					.findViewById(R.id.main_space_item_info_option_del_btn);
			Button optionMsgBtn = (Button) itemOptionLL
					.findViewById(R.id.main_space_item_info_option_msg_btn);
			Button optionAddBtn = (Button) itemOptionLL
					.findViewById(R.id.main_space_item_info_option_add_btn);
			Button optionCallBtn = (Button) itemOptionLL
					.findViewById(R.id.main_space_item_info_option_call_btn);
			Button optionSmsBtn = (Button) itemOptionLL
					.findViewById(R.id.main_space_item_info_option_sms_btn);

			// All five buttons start hidden, so only those the branches below reveal are shown,
			// whatever the layout's defaults are.
			optionDelBtn.setVisibility(View.GONE);
			optionMsgBtn.setVisibility(View.GONE);
			optionAddBtn.setVisibility(View.GONE);
			optionCallBtn.setVisibility(View.GONE);
			optionSmsBtn.setVisibility(View.GONE);
			// Counts action buttons revealed for non-type-2 rows; the type 2 branches never add to
			// it.
			int qaItemNum = 0;

			if (contact != null) {
				// A type 2 contact gets exactly one button, unfollow if already a friend and
				// follow otherwise. Its task is passed type 1.
				if (contact.getType() == 2) {
					// 空间显示取消关注按钮
					if (contact.isFriend()) {
						optionDelBtn.setVisibility(View.VISIBLE);
						optionDelBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Every action first clears mLastPosRemoteId and currentPosition
								// and redraws, so the panel closes before the work starts. It then
								// passes remote id, clicked position and type to the task.
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								new DelFriendAsyncTask()
										.execute(bean.getRemoteId(), position,
												1);
							}
						});
					} else {
						optionAddBtn.setVisibility(View.VISIBLE);
						optionAddBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								new AddFriendAsyncTask()
										.execute(bean.getRemoteId(), position,
												1);
							}
						});
					}
				} else {
					// 联系人显示取消关注按钮
					if (contact.isFriend()) {
						// 如果足自己就不加取消关注，
						if (bean.getRemoteId() != mUserBean.getRemoteId()) {
							// The user's own row skips this block, so it gets neither unfollow nor
							// message. Other friends get unfollow with type 0 plus message.
							qaItemNum++;
							optionDelBtn.setVisibility(View.VISIBLE);
							optionDelBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											new DelFriendAsyncTask().execute(
													bean.getRemoteId(),
													position, 0);
										}
									});
							qaItemNum++;
							optionMsgBtn.setVisibility(View.VISIBLE);
							optionMsgBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											// Opens the message screen for this contact, passing
											// its remote id as "userId" and its name as
											// "userName".
											Intent intent = new Intent(
													mContext,
													MessageDetailActivity.class);
											intent.putExtra("userId",
													bean.getRemoteId());
											intent.putExtra("userName",
													bean.getName());
											mContext.startActivity(intent);
										}
									});
						}
					} else {
						// Non-friends other than the user get follow with type 0 plus message.
						if (bean.getRemoteId() != mUserBean.getRemoteId()) {
							qaItemNum++;
							optionAddBtn.setVisibility(View.VISIBLE);
							optionAddBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mAct.mLastPosRemoteId = -1;
									currentPosition = -1;
									notifyDataSetChanged();
									new AddFriendAsyncTask().execute(
											bean.getRemoteId(), position, 0);
								}
							});
							qaItemNum++;
							optionMsgBtn.setVisibility(View.VISIBLE);
							optionMsgBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											Intent intent = new Intent(
													mContext,
													MessageDetailActivity.class);
											intent.putExtra("userId",
													bean.getRemoteId());
											intent.putExtra("userName",
													bean.getName());
											mContext.startActivity(intent);
										}
									});
						}
					}
					// Call and SMS appear when the map's contact is the user or is marked visible.
					// The number dialled comes from the row's bean, not the map's bean.
					if (contact.getRemoteId() == mUserBean.getRemoteId()
							|| contact.isVisible()) {
						qaItemNum++;
						optionCallBtn.setVisibility(View.VISIBLE);
						optionCallBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								mCommonUtils.dialPhoneNum(mContext,
										bean.getPhoneNum());
							}
						});
						qaItemNum++;
						optionSmsBtn.setVisibility(View.VISIBLE);
						optionSmsBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								mCommonUtils.sendSMS(mContext,
										bean.getPhoneNum());
							}
						});
					}
				}
			} else {// 该对象不在公用好友列表里面，
				// Same choices as the map branch, but driven by the row bean's own type, friend
				// and visibility flags.
				if (bean.getType() == 2) {
					if (bean.isFriend()) {
						optionDelBtn.setVisibility(View.VISIBLE);
						optionDelBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								new DelFriendAsyncTask().execute(
										bean.getRemoteId(), position, 1);
							}
						});
					} else {
						optionAddBtn.setVisibility(View.VISIBLE);
						optionAddBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mAct.mLastPosRemoteId = -1;
								currentPosition = -1;
								notifyDataSetChanged();
								new AddFriendAsyncTask().execute(
										bean.getRemoteId(), position, 1);
							}
						});
					}
				} else {
					// 联系人显示取消关注按钮
					if (bean.isFriend()) {
						if (bean.getRemoteId() != mUserBean.getRemoteId()) {
							qaItemNum++;
							optionDelBtn.setVisibility(View.VISIBLE);
							optionDelBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											new DelFriendAsyncTask().execute(
													bean.getRemoteId(),
													position, 0);
										}
									});
							qaItemNum++;
							optionMsgBtn.setVisibility(View.VISIBLE);
							optionMsgBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											Intent intent = new Intent(
													mContext,
													MessageDetailActivity.class);
											intent.putExtra("userId",
													bean.getRemoteId());
											intent.putExtra("userName",
													bean.getName());
											mContext.startActivity(intent);
										}
									});
						}
					} else {
						if (bean.getRemoteId() != mUserBean.getRemoteId()) {
							qaItemNum++;
							optionAddBtn.setVisibility(View.VISIBLE);
							optionAddBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mAct.mLastPosRemoteId = -1;
									currentPosition = -1;
									notifyDataSetChanged();
									new AddFriendAsyncTask().execute(
											bean.getRemoteId(), position, 0);
								}
							});
							qaItemNum++;
							optionMsgBtn.setVisibility(View.VISIBLE);
							optionMsgBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											Intent intent = new Intent(
													mContext,
													MessageDetailActivity.class);
											intent.putExtra("userId",
													bean.getRemoteId());
											intent.putExtra("userName",
													bean.getName());
											mContext.startActivity(intent);
										}
									});
						}
					}
					// Here, unlike in the map branch, call and SMS are limited to type 1 beans:
					// other types keep them hidden even when visible.
					if (bean.getType() != 1) {
						optionCallBtn.setVisibility(View.GONE);
						optionSmsBtn.setVisibility(View.GONE);
					} else {
						if (bean.getRemoteId() == mUserBean.getRemoteId()
								|| bean.isVisible()) {
							qaItemNum++;
							optionCallBtn.setVisibility(View.VISIBLE);
							optionCallBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											mCommonUtils.dialPhoneNum(mContext,
													bean.getPhoneNum());
										}
									});
							qaItemNum++;
							optionSmsBtn.setVisibility(View.VISIBLE);
							optionSmsBtn
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											mAct.mLastPosRemoteId = -1;
											currentPosition = -1;
											notifyDataSetChanged();
											mCommonUtils.sendSMS(mContext,
													bean.getPhoneNum());
										}
									});
						}
					}
				}
			}
		} else {
			itemOptionLL.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 
	 * 增加关注通讯录的异步任务 包括 type = 0 个人
	 * 
	 */
	private class AddFriendAsyncTask extends AsyncTask<Integer, String, String> {
		/**
		 * Dialog shown while the request runs, and the list position of the clicked row, which
		 * doInBackground sets from the parameters.
		 */
		WaitingDialog dlg = null;
		int pos = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is attached to the activity's parent rather than to the activity itself.
			dlg = new WaitingDialog(mAct.getParent(), "正在添加");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The parameters come in click order: remote id, list position, then type (0 for
			// person rows, 1 for type 2 rows).
			int friendId = params[0];
			pos = params[1];
			int type = params[2];
			return mFriendApi.addFriends(friendId, type);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only the exact string "success" counts as success; any other result is shown to the
			// user as the toast text.
			if (result.equals("success")) {
				// The bean at the clicked position is marked as a friend and stored in the shared
				// map under its remote id, so later getView calls for that id find it.
				ContactsBean contact = mData4Show.get(pos);
				contact.setFriend(true);
				mSelectedUsers.put(contact.getRemoteId(), contact);// 更新公用联系人列表
				Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
				// 通知其他相关页面，好友信息变化
				Intent intentBroadcast = new Intent(
						"BROADCAST_CONTACTS_FRIEND_ADD");
				// Other screens listening for this action receive the contact's remote id under
				// "con_id".
				intentBroadcast.putExtra("con_id", contact.getRemoteId());
				mContext.sendBroadcast(intentBroadcast);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 
	 * 删除关注好友的异步任务 包括 type = 0 个人
	 * 
	 */
	private class DelFriendAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		int pos = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mAct.getParent(), "取消常用联系人");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			int friendId = params[0];
			pos = params[1];
			int type = params[2];
			return mFriendApi.deleteFriends(friendId, type);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				ContactsBean contact = mData4Show.get(pos);
				// 移出通讯录
				switch (mActType) {
				// Every mode clears the friend flag. Only mode 1 also removes the row, and the
				// bean was fetched first, so its id stays available for the map update and
				// broadcast.
				case 0:
					contact.setFriend(false);// 更新当前列表
					break;
				case 1:
					contact.setFriend(false);// 更新当前列表
					mData4Show.remove(pos);// 移除当前列表
					break;
				case 2:
					contact.setFriend(false);// 更新当前列表
					break;
				}
				// The contact leaves the shared map before the redraw, so its row falls back to
				// its own bean's flags.
				mSelectedUsers.remove(contact.getRemoteId());// 更新公用联系人列表
				notifyDataSetChanged();
				Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
				// 通知其他相关页面，好友信息变化
				Intent intentBroadcast = new Intent(
						"BROADCAST_CONTACTS_FRIEND_DELETE");
				// Listeners for the delete action get the same "con_id" extra as the add
				// broadcast.
				intentBroadcast.putExtra("con_id", contact.getRemoteId());
				mContext.sendBroadcast(intentBroadcast);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 
	 * ListView item 的 view模型，当然可以再细化，比如每个文本的显示都可以是一个View模型，
	 * 
	 * 
	 */
	static class ViewHolder {
		/**
		 * Child views of one row; getView fills a new holder for each inflated row and sets it as
		 * that row's tag.
		 */
		public ImageView headerImg;
		public TextView itemNameTv;
		public TextView itemInfoTv;
		public Button itemMoreBtn;
		public RelativeLayout itemRl;
		public LinearLayout itemOptionLL;
	}
}
