/*
 * Backs a list dialog where plain strings are picked either one at a time or several at once, with
 * the picks kept in a map owned by the caller. Each getView call builds a row whose checkbox and
 * whole-row click both edit that map, then call notifyDataSetChanged so every row redraws its
 * check state from it. The single-choice flag, fixed at construction, decides both how a row looks
 * and whether a new pick first clears the map.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可以多选和单选
 */
public class FormEditBaseInfoCommonDlgAdapter extends BaseAdapter {
    /*是否是单选*/
    private boolean isSignal = false;

    /**
     * Row strings. A null argument becomes an empty list, so getCount returns 0 instead of
     * failing.
     */
    private List<String> mItems = null;

    private LayoutInflater mInflater = null;

    /**
     * The caller's map, edited in place, with each picked string as both key and value. It is read
     * in getView and in the listeners without a null check, so it must not be null.
     */
    private Map<String, String> mSelectItems = null;

    /**
     * @param context Context
     * @param isSignalFlag boolean 是否是单选
     * @param items List<String>
     * @param selectItems Map<String, String> 被选中的项
     */

    public FormEditBaseInfoCommonDlgAdapter (Context context, boolean isSignalFlag, List<String> items,
            Map<String, String> selectItems) {
        this.mInflater = LayoutInflater.from(context);
        if (items == null) {
            mItems = new ArrayList<String> ();
        }else {
            this.mItems = items;
        }
        this.mSelectItems = selectItems;
        this.isSignal = isSignalFlag;
    }

    @Override
    public int getCount () {
        return mItems.size();
    }

    @Override
    public Object getItem (int position) {
        // Returns the position, not the string, so callers that need the text must index the list
        // they passed in.
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so listeners and check
        // state never carry over from a recycled row.
        ViewHolder holder = new ViewHolder ();
        View view = mInflater.inflate(R.layout.dlg_talksetting_view_item, null);
        holder.headerImg = (ImageView)view.findViewById(R.id.dlg_talksetting_item_header_iv);
        holder.itemNameTv = (TextView)view.findViewById(R.id.dlg_talksetting_item_name_tv);
        holder.selectCb = (CheckBox)view.findViewById(R.id.dlg_talksetting_item_choose_cb);
        holder.lineView = view.findViewById(R.id.line_view);
        holder.itemLL = (RelativeLayout)view.findViewById(R.id.dlg_talksetting_list_item_rl);
        view.setTag(holder);
        holder.headerImg.setVisibility(View.GONE);

        // Single choice uses a radio-style drawable and hides the divider line; multiple choice
        // uses the checkbox drawable and keeps the line.
        if (isSignal) {
            holder.selectCb.setButtonDrawable(R.drawable.set_select_radio_btn);
            holder.lineView.setVisibility(View.GONE);
        }else {
            holder.selectCb.setButtonDrawable(R.drawable.common_select_cb);
        }

        final String item = mItems.get(position);

        // A null entry keeps the layout's default look and gets no listeners, so it cannot be
        // picked.
        if (item != null) {
            holder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {

                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    // Does nothing when the map already agrees with the new state, which avoids a
                    // redundant redraw.
                    if (isChecked == mSelectItems.containsKey(item)) {
                        return;
                    }
                    if (isChecked) {
                        // Example in single mode: with the map holding {A}, checking B clears the
                        // map and then puts B, giving {B}. The redraw then unchecks A's row.
                        if (isSignal) {
                            mSelectItems.clear();
                        }
                        mSelectItems.put(item, item);
                    }else {
                        mSelectItems.remove(item);
                    }
                    notifyDataSetChanged();
                }
            });

            holder.itemLL.setOnClickListener(new View.OnClickListener () {

                @Override
                public void onClick (View view) {
                    // A row click in single mode always selects the item, so tapping the current
                    // pick keeps it selected. In multiple mode the click toggles membership.
                    if (isSignal) {
                        mSelectItems.clear();
                        mSelectItems.put(item, item);
                    }else {
                        if (mSelectItems.containsKey(item)) {
                            mSelectItems.remove(item);
                        }else {
                            mSelectItems.put(item, item);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            holder.selectCb.setVisibility(View.VISIBLE);
            holder.itemNameTv.setText(new StringBuilder (String.valueOf(item)).toString());
            // The check listener is already attached, so checking a selected row here runs it
            // once. It returns at once because the map already matches the check state.
            if (mSelectItems.containsKey(item)) {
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

        /*项名称*/
        public TextView itemNameTv;

        /*选择框*/
        public CheckBox selectCb;

        public View lineView;

        /*每一行item*/
        public RelativeLayout itemLL;
    }
}
