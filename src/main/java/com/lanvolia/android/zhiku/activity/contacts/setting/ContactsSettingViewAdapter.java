/*
 * Renders each visible group or user as a row with its name, and for users also a signature and an
 * avatar read from ZKDownLoadPhotoTask's static photo map. The list is shared by reference with
 * the activity, so the rows follow its changes after notifyDataSetChanged. Rows that are not
 * forced visible get a delete button. That button runs DelAuthAsyncTask, which calls
 * ContactApi.deleteAuth and, on success, removes the row at its clicked position from the shared
 * list.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示可见组织/人员列表
 */
public class ContactsSettingViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Replaced in the constructor by the caller's list object, so changes made by the activity
	 * appear after notifyDataSetChanged.
	 */
	private List<ContactsBean> mContactsList = new ArrayList<ContactsBean>();
	private int mType = 0;//界面显示的类型 0:群组；1:人员

	public ContactsSettingViewAdapter(Context context, List<ContactsBean> contactsList, int type) {
		mContext = context;
		mContactsList = contactsList;
		mType = type;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mContactsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactsBean bean = mContactsList.get(position);
		ViewHolder holder;
		// Row views are recycled through the ViewHolder, so every branch below sets visibility and
		// content explicitly to avoid leftovers from another row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_contactssetting_view_list_item, null);
			holder.iconIv = (ImageView) convertView.findViewById(R.id.contactssetting_view_item_header_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.contactssetting_view_item_name_tv);
			holder.signatureTv = (TextView) convertView.findViewById(R.id.contactssetting_view_item_sgnature_tv);
			holder.delBtn = (Button) convertView.findViewById(R.id.contactssetting_view_item_del_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(mType == 0) {//群组
			holder.signatureTv.setVisibility(View.GONE);
			holder.iconIv.setImageResource(R.drawable.default_space_icon);
		}else {
			holder.signatureTv.setVisibility(View.VISIBLE);
			// A null or empty signature clears the text; otherwise the signature is rendered as
			// HTML.
			if(bean.getSignature() != null && !bean.getSignature().equals("")) {
				holder.signatureTv.setText(Html.fromHtml(bean.getSignature()+""));
			}else {
				holder.signatureTv.setText("");
			}
			// The avatar is looked up by "1_" plus the remote id; a missing entry or a null bitmap
			// falls back to the default header.
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"+bean.getRemoteId());// 0=组织;1=员工
			if(photoBean != null) {
				Bitmap avatar = photoBean.getPhotoBitmap();
				if (avatar != null) {
					holder.iconIv.setImageBitmap(avatar);
				} else {
					holder.iconIv.setImageResource(R.drawable.default_header);
				}
			}else {
				holder.iconIv.setImageResource(R.drawable.default_header);
			}
		}
		holder.nameTv.setText(bean.getName());
		// Forced-visible entries hide the delete button; otherwise the button is shown again,
		// since a recycled view may have hidden it, and it gets a listener bound to this row's
		// bean and position.
		if (bean.isForceVisible()) {// 如果是强制可见
			holder.delBtn.setVisibility(View.GONE);
		} else {
			holder.delBtn.setVisibility(View.VISIBLE);
			holder.delBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mType == 0) {
						// Passes the id and row position as strings; groups send their circle id
						// and users their remote id.
						new DelAuthAsyncTask().execute(bean.getCircleId(), position+"");
					}else {
						new DelAuthAsyncTask().execute(bean.getRemoteId() + "", position+"");
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * 删除可见组织/人员{异步}
	 */
	private class DelAuthAsyncTask extends AsyncTask<String, String, String> {
		ContactApi contactApi = new ContactApi();
		private WaitingDialog dlg = null;
		/**
		 * objId and pos are filled in doInBackground and read again in onPostExecute.
		 */
		String objId = "";
		int pos = 0;

		@Override
		protected void onPreExecute() {
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			objId = params[0];
			// The row index as it was when the delete button was clicked.
			pos = Integer.valueOf(params[1]);
			return contactApi.deleteAuth(objId, mType);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// Removes the entry at the index captured at click time from the list shared with
				// the activity, then redraws.
				mContactsList.remove(pos);
				notifyDataSetChanged();
			}else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, contactApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches a row's four child views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public ImageView iconIv;
		public TextView nameTv;
		public TextView signatureTv;
		public Button delBtn;
	}
}
