/*
 * Backs a contact picker where people are chosen one at a time or several at once, with the picks
 * kept in a caller-owned map keyed by each contact's remote id. Each getView call builds a fresh
 * row showing a cached avatar, the name parsed as HTML and a checkbox. Both the checkbox and a row
 * click edit the map, then call notifyDataSetChanged so all rows redraw their check state from it.
 * The single-choice flag set at construction chooses how a row looks and whether a new pick clears
 * the map first.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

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
 * 可以多选和单选
 */
public class FormEditBaseInfoCommonMemberAdapter extends BaseAdapter {
    /*是否是单选*/
    private boolean isSignal = false;

    /**
     * Contacts in display order. A null argument becomes an empty list, so getCount returns 0.
     */
    private List<ContactsBean> mUsers = null;

    private LayoutInflater mInflater = null;

    /**
     * The caller's map, changed in place by the listeners, with remote ids as keys and contact
     * beans as values. It is read without a null check, so it must not be null.
     */
    private Map<Integer, ContactsBean> mSelectUsers = null;

    /**
     *@param context Context
     *@param isSignalFlag boolean 是否是单选
     *@param users List<ContactsBean>
     *@param selectUsers Map<Integer, ContactsBean> 被选中的人
     */
    public FormEditBaseInfoCommonMemberAdapter (Context context, boolean isSignalFlag, List<ContactsBean> users,
            Map<Integer, ContactsBean> selectUsers) {
        this.mInflater = LayoutInflater.from(context);
        if (users == null) {
            mUsers = new ArrayList<ContactsBean> ();
        }else {
            this.mUsers = users;
        }
        this.mSelectUsers = selectUsers;
        this.isSignal = isSignalFlag;
    }

    @Override
    public int getCount () {
        return mUsers.size();
    }

    @Override
    public Object getItem (int position) {
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and ignores convertView, so no listener or avatar from
        // another position survives.
        ViewHolder holder = new ViewHolder ();
        View view = mInflater.inflate(R.layout.dlg_talksetting_view_item, null);
        holder.headerImg = (ImageView)view.findViewById(R.id.dlg_talksetting_item_header_iv);
        holder.itemNameTv = (TextView)view.findViewById(R.id.dlg_talksetting_item_name_tv);
        holder.selectCb = (CheckBox)view.findViewById(R.id.dlg_talksetting_item_choose_cb);
        holder.lineView = view.findViewById(R.id.line_view);
        holder.itemLL = (RelativeLayout)view.findViewById(R.id.dlg_talksetting_list_item_rl);
        view.setTag(holder);

        if (isSignal) {
            holder.selectCb.setButtonDrawable(R.drawable.set_select_radio_btn);
            holder.lineView.setVisibility(View.GONE);
        }else {
            holder.selectCb.setButtonDrawable(R.drawable.common_select_cb);
        }

        final ContactsBean contact = mUsers.get(position);

        if (contact != null) {

            // A remote id of 0 hides the row's content layout. The row view is still returned, and
            // its listeners are still attached.
            if (contact.getRemoteId() == 0) {
                holder.itemLL.setVisibility(View.GONE);
            }

            holder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {

                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == mSelectUsers.containsKey(contact.getRemoteId())) {
                        return;
                    }
                    // In single mode a new check empties the map first; for example, {7} followed
                    // by checking 9 gives {9}, and the redraw unchecks the row for 7.
                    if (isChecked) {
                        if (isSignal) {
                            mSelectUsers.clear();
                        }
                        mSelectUsers.put(contact.getRemoteId(), contact);
                    }else {
                        mSelectUsers.remove(Integer.valueOf(contact.getRemoteId()));
                    }
                    notifyDataSetChanged();
                }
            });

            holder.itemLL.setOnClickListener(new View.OnClickListener () {

                @Override
                public void onClick (View view) {
                    // A row click in single mode always selects, so tapping the current pick keeps
                    // it selected. In multiple mode the click toggles the contact in or out of the
                    // map.
                    if (isSignal) {
                        mSelectUsers.clear();
                        mSelectUsers.put(contact.getRemoteId(), contact);
                    }else {
                        if (mSelectUsers.containsKey(contact.getRemoteId())) {
                            mSelectUsers.remove(Integer.valueOf(contact.getRemoteId()));
                        }else {
                            mSelectUsers.put(contact.getRemoteId(), contact);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Avatars are looked up in the photo task's shared cache under "1_" plus the remote
            // id; for example, id 42 gives "1_42". A missing entry, or a cached entry without a
            // bitmap, falls back to the default header image.
            PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get(new StringBuilder ("1_").append(contact.getRemoteId()).toString());

            if (photoBean != null) {
                Bitmap bitmap = photoBean.getPhotoBitmap();
                if (bitmap != null) {
                    holder.headerImg.setImageBitmap(bitmap);
                } else {
                    holder.headerImg.setImageResource(R.drawable.default_header);
                }
            } else {
                holder.headerImg.setImageResource(R.drawable.default_header);
            }
            holder.selectCb.setVisibility(View.VISIBLE);
            // Html.fromHtml interprets markup in the name, so any tags in it change how the name
            // is drawn instead of appearing as text.
            holder.itemNameTv.setText(Html.fromHtml(new StringBuilder (String.valueOf(contact.getName())).toString()));
            // The check listener is already attached, but it ignores a state that already matches
            // the selection, so setting the state here changes nothing.
            if (mSelectUsers.containsKey(contact.getRemoteId())) {
                holder.selectCb.setChecked(true);
            }else {
                holder.selectCb.setChecked(false);
            }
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
