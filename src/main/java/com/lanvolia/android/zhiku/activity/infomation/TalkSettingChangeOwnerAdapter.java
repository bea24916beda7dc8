/*
 * Adapter for the member pickers in the group settings dialogs. mType switches between toggling
 * several members and replacing a single choice. Each click writes straight into the caller's map
 * of selected members, keyed by remote id, and then redraws the list so every check box matches
 * the map. The row whose remote id equals mOwnerId is hidden.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 讨论组设置中"移除"(多选)和"移交"(单选)对话框的成员列表。讨论组所有者不在可选之列
 */
public class TalkSettingChangeOwnerAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	private List<ContactsBean> mUsers = null;

	/**
	 * 调用者的选中表，以成员ID为键，点击时直接修改
	 */
	private Map<Integer, ContactsBean> mSelectUsers = null;

	/*false:移除(多选)；true:移交(单选)*/
	private boolean mType = false;

	/**
	 * The value stays 0 until setOwnerId is called, and while it is 0 any member with remote id 0
	 * is hidden.
	 */
	private int mOwnerId = 0;

	public TalkSettingChangeOwnerAdapter(Context context, List<ContactsBean> users,
			Map<Integer, ContactsBean> selectUsers) {
		mInflater = LayoutInflater.from(context);
		if (users == null) {
			mUsers = new ArrayList<ContactsBean>();
		} else {
			mUsers = users;
		}
		// The caller's map is kept by reference, so every selection change made here is visible to
		// the caller.
		mSelectUsers = selectUsers;
	}

	public void setType(boolean type) {
		mType = type;
	}

	public void setOwnerId(int ownerId) {
		mOwnerId = ownerId;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so the hidden owner row
		// and the radio styling never carry over to another position.
		ViewHolder holder = new ViewHolder();
		View view = mInflater.inflate(R.layout.dlg_talksetting_view_item, null);
		holder.headerImg = (ImageView) view.findViewById(R.id.dlg_talksetting_item_header_iv);
		holder.itemNameTv = (TextView) view.findViewById(R.id.dlg_talksetting_item_name_tv);
		holder.selectCb = (CheckBox) view.findViewById(R.id.dlg_talksetting_item_choose_cb);
		holder.lineView = view.findViewById(R.id.line_view);
		holder.itemLL = (RelativeLayout) view.findViewById(R.id.dlg_talksetting_list_item_rl);
		view.setTag(holder);

		// 单选显示单选按钮样式
		if (mType) {
			holder.selectCb.setButtonDrawable(R.drawable.set_select_radio_btn);
			// In single-select mode the divider line is also hidden.
			holder.lineView.setVisibility(View.GONE);
		} else {
			holder.selectCb.setButtonDrawable(R.drawable.common_select_cb);
		}

		final ContactsBean contact = mUsers.get(position);
		if (contact != null) {
			// 所有者不能移除自己，也不能移交给自己
			if (contact.getRemoteId() == mOwnerId) {
				// The row is hidden and returned before any listener is attached, so the owner can
				// never be selected.
				holder.itemLL.setVisibility(View.GONE);
				return view;
			}

			// 整行点击选择，复选框只做显示
			holder.selectCb.setClickable(false);
			holder.itemLL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mType) {
						// Clearing first leaves at most one entry; for example, tapping A and then
						// B leaves only B.
						mSelectUsers.clear();
						mSelectUsers.put(contact.getRemoteId(), contact);
					} else {
						// In multi-select mode a tap adds the id if it is absent and removes it if
						// it is present.
						if (mSelectUsers.containsKey(contact.getRemoteId())) {
							mSelectUsers.remove(Integer.valueOf(contact.getRemoteId()));
						} else {
							mSelectUsers.put(contact.getRemoteId(), contact);
						}
					}
					// Redrawing rebinds every row, so all check boxes reflect the updated map.
					notifyDataSetChanged();
				}
			});

			// The avatar is read from the shared photo cache under "1_" plus the remote id, with
			// the default header as fallback.
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + contact.getRemoteId());
			Bitmap bitmap = photoBean == null ? null : photoBean.getPhotoBitmap();
			if (bitmap != null) {
				holder.headerImg.setImageBitmap(bitmap);
			} else {
				holder.headerImg.setImageResource(R.drawable.default_header);
			}
			holder.itemNameTv.setText(Html.fromHtml(String.valueOf(contact.getName())));
			holder.selectCb.setChecked(mSelectUsers.containsKey(contact.getRemoteId()));
		}
		return view;
	}

	static class ViewHolder {
		/*头像*/
		public ImageView headerImg;
		/*用户名*/
		public TextView itemNameTv;
		/*选择框*/
		public CheckBox selectCb;

		public View lineView;

		/*每一行item*/
		public RelativeLayout itemLL;
	}
}
