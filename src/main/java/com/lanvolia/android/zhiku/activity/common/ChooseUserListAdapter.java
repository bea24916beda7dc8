/*
 * Feeds a list of contacts to a list view for picking users, inflating one row per contact with an
 * avatar, name, signature and a checkbox. Checkbox changes go into a map of selected contacts
 * keyed by remote id, which is shared by reference with the activity. Each change calls back into
 * the activity to report the new selection count, and a newly checked contact also triggers the
 * activity's animation. Rows of type 1 get a cached photo and a checkbox that depends on the
 * activity's choose type. Other rows show a space icon with no checkbox.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseUserListAdapter extends BaseAdapter {
	private List<ContactsBean> mUsers;
	private Map<Integer, ContactsBean> mSelectedUsers = null;
	private LayoutInflater mInflater = null;
	ChooseUserActivity mAct;
	private UserBean mUserBean;

	/**
	 * The activity must be a ChooseUserActivity, or the cast below throws ClassCastException. The
	 * selection map must be non-null, because getView calls containsKey on it. A null user list is
	 * replaced with an empty one.
	 */
	public ChooseUserListAdapter(Activity act, Context context,
			List<ContactsBean> users,
			Map<Integer, ContactsBean> selectedUsers) {
		mInflater = LayoutInflater.from(context);
		if (users == null) {
			this.mUsers = new ArrayList<ContactsBean>();
		} else {
			this.mUsers = users;
		}
		mAct = (ChooseUserActivity) act;
		mSelectedUsers = selectedUsers;
		mUserBean = AppContextData.getInstance().getUserBeanInstance();

	}

	/**
	 * The new list is stored as given, with no empty-list substitution, so a null list would make
	 * getCount throw.
	 */
	public void setUsers(List<ContactsBean> users) {
		this.mUsers = users;
	}

	@Override
	public int getCount() {

		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the contact at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, so the tag set below is
		// never read back.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.act_chooseuser_list_item,
				null);

		holder.headerImg = (ImageView) convertView
				.findViewById(R.id.chooseuser_item_header_iv);
		holder.spaceNameTv = (TextView) convertView
				.findViewById(R.id.chooseuser_item_name_tv);
		holder.signatureTv = (TextView) convertView
				.findViewById(R.id.chooseuser_item_signature_tv);
		holder.selectCb = (CheckBox) convertView
				.findViewById(R.id.chooseuser_item_choose_cb);
		holder.lineView = (View) convertView.findViewById(R.id.line_view);
		convertView.setTag(holder);

		final ContactsBean contact = mUsers.get(position);
		if (contact != null) {

			// The checked state comes only from whether the contact's remote id is in the shared
			// map.
			if (this.mSelectedUsers.containsKey(contact.getRemoteId())) {
				holder.selectCb.setChecked(true);
			} else {
				holder.selectCb.setChecked(false);
			}

			// The listener is attached after setChecked, so setting the initial state above does
			// not add to or remove from the map. Checking the same id again overwrites its entry,
			// so the count does not grow.
			holder.selectCb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mSelectedUsers.put(contact.getRemoteId(),
										contact);

								// 加载动画
								mAct.loadAnmination(buttonView, contact);
							} else {
								mSelectedUsers.remove(contact.getRemoteId());
							}
							mAct.refreshSelectedNum(mSelectedUsers.size());
						}
					});
			// Photos come from a static cache keyed by a "1_" prefix plus the remote id, so remote
			// id 42 looks up "1_42". A missing entry or a null bitmap falls back to the default
			// header image.
			if (contact.getType() == 1) {
				PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
						+ contact.getRemoteId());
				if (photoBean != null) {

					Bitmap bitmap = photoBean.getPhotoBitmap();
					if (bitmap != null) {
						holder.headerImg.setImageBitmap(bitmap);
					} else {
						holder.headerImg
								.setImageResource(R.drawable.default_header);
					}
				} else {
					holder.headerImg
							.setImageResource(R.drawable.default_header);
				}
				// 不显示选择框
				if (mAct.getChooseUserType() == 1) {
					holder.selectCb.setVisibility(View.GONE);
					holder.lineView.setVisibility(View.GONE);
				} else if (contact.getRemoteId() == mUserBean.getRemoteId()
						&& mAct.getChooseUserType() == 3) {
					holder.selectCb.setVisibility(View.GONE);
					holder.lineView.setVisibility(View.GONE);
				} else {
					holder.selectCb.setVisibility(View.VISIBLE);
				}
				holder.signatureTv.setVisibility(View.VISIBLE);
				if (contact.getSignature() != null
						&& !contact.getSignature().equals("")) {
					holder.signatureTv.setText(Html.fromHtml(contact
							.getSignature()));
				} else {
					holder.signatureTv.setText("");
				}
			} else {
				// Rows of any other type get the space icon and no checkbox, divider or signature.
				holder.headerImg.setImageResource(R.drawable.default_space_icon);
				holder.selectCb.setVisibility(View.GONE);
				holder.lineView.setVisibility(View.GONE);
				holder.signatureTv.setVisibility(View.GONE);
			}

			// Appending an empty string turns a null name into the text "null" instead of
			// throwing.
			holder.spaceNameTv.setText(Html.fromHtml(contact.getName() + ""));
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView spaceNameTv;
		public TextView signatureTv;
		public View lineView;
		public CheckBox selectCb;
	}
}
