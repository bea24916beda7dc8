/*
 * Shows a list of members in a dialog, each row with an avatar and a name, and opens that member's
 * personal card when the avatar is tapped. Avatars are looked up in the shared photo cache and
 * fall back to a default image. The tap handler passes the member's remote id and friend flag to
 * PersonalCardActivity as intent extras.
 */
package com.lanvolia.android.zhiku.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

public class DlgViewMembersAdapter extends BaseAdapter {
    private Context mContext;// 运行上下文
    private List<ContactsBean> mData;
    private LayoutInflater mInflater = null;
    String mObjRemoteId = "";
    String mObjType = "";

    public DlgViewMembersAdapter(Context context, List<ContactsBean> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list is replaced with an empty one so getCount returns 0.
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<ContactsBean>();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the ContactsBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.dlg_view_member_list_item, null);
            holder.headerImg = (ImageView) convertView.findViewById(R.id.dlg_member_header);
            holder.itemNameTv = (TextView) convertView.findViewById(R.id.dlg_member_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactsBean contact = mData.get(position);
        // A null entry leaves the row's image, name and listener exactly as the recycled view had
        // them.
        if (contact != null) {
            // Cache key is "1_" plus the member's remote id; when there is no cache entry or no
            // bitmap, the default header is shown.
            PhotoBean p = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
                    + contact.getRemoteId());
            if (p != null) {
                Bitmap b = p.getPhotoBitmap();
                if (b == null) {
                    holder.headerImg.setImageResource(R.drawable.default_header);
                } else {
                    holder.headerImg.setImageBitmap(b);
                }
            } else {
                holder.headerImg.setImageResource(R.drawable.default_header);
            }
            holder.headerImg.setTag(contact);
            holder.itemNameTv.setText(""
                    + contact.getName());
            
            // Only the avatar is clickable; the listener is replaced on each bind so a recycled
            // row opens the member it now shows.
            holder.headerImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext,
                            PersonalCardActivity.class);
                    // "friendId" and "isFriend" are the extras PersonalCardActivity receives;
                    // their values come from the contact captured at bind time.
                    it.putExtra("friendId", contact.getRemoteId());
                    it.putExtra("isFriend", contact.isFriend());
                    mContext.startActivity(it);
                }
            });
        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView headerImg; // 头像
        public TextView itemNameTv;// 名称
    }

}
