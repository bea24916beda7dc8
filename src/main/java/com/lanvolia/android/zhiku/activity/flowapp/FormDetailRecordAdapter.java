/*
 * Shows a form's record entries as list rows, rendering a row in one of two ways from the record's
 * type. Types 2 and 3 become a black title bar showing only the user name. Any other type shows
 * the name, the bracketed status, the formatted modified time and a dot line, plus an opinion line
 * unless the status is one of four pending-style values or the type is 1. Each row's child views
 * are looked up once and cached in a ViewHolder stored as the row's tag. The record list is held
 * by reference, so the caller can change it and call notifyDataSetChanged to redraw.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.utils.ShowTime;

import java.util.ArrayList;
import java.util.List;

public class FormDetailRecordAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater = null;
    /**
     * Never null after construction, because a null list is replaced by an empty one. A non-null
     * list is kept as given rather than copied, so changes the caller makes show up on the next
     * redraw.
     */
    private List<FormRecordBean> mFormRecords;
    private ShowTime mShowTime = new ShowTime();
    /**
     * Not read anywhere in this adapter.
     */
    private String stepTag = "";

    static class ViewHolder {
        public TextView nameTv;
        public TextView statusTv;
        public TextView timeTv;
        public TextView noteTv;
        public TextView titleTv;
        public LinearLayout titleLL;
        public LinearLayout infoLL;
        public View dotLine;
    }

    public FormDetailRecordAdapter(Context context, List<FormRecordBean> records) {
        mInflater = LayoutInflater.from(context);
        if (records == null) {
            mFormRecords = new ArrayList<FormRecordBean>();
        } else {
            mFormRecords = records;
        }
        mContext = context;
    }

    @Override
    public int getCount() {
        return mFormRecords.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the record at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 初使化，设置缓存标签
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.formdetail_record_list_item, null);
            holder.titleTv = (TextView) convertView
                    .findViewById(R.id.formdetail_record_item_title_tv);
            holder.nameTv = (TextView) convertView
                    .findViewById(R.id.formdetail_record_item_name_tv);
            holder.statusTv = (TextView) convertView
                    .findViewById(R.id.formdetail_record_item_status_tv);
            holder.timeTv = (TextView) convertView
                    .findViewById(R.id.formdetail_record_item_time_tv);
            holder.noteTv = (TextView) convertView
                    .findViewById(R.id.formdetail_record_item_note_tv);
            holder.titleLL = (LinearLayout) convertView
                    .findViewById(R.id.formdetail_record_item_title_ll);
            holder.infoLL = (LinearLayout) convertView
                    .findViewById(R.id.formdetail_record_item_info_ll);
            holder.dotLine = (View) convertView.findViewById(R.id.form_dot_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FormRecordBean recordBean = mFormRecords.get(position);
        // A null record leaves a recycled row showing whatever the last record drawn into it set.
        if (recordBean != null) {
            // Types 2 and 3 are section headers; their only text is the user name, and the info
            // block and dot line are hidden.
            if (recordBean.getType() == 2) {
                holder.titleLL.setVisibility(View.VISIBLE);
                holder.infoLL.setVisibility(View.GONE);
                holder.dotLine.setVisibility(View.GONE);
                holder.titleTv.setText(recordBean.getUserName());
                holder.titleTv.setTextColor(Color.parseColor("#000000"));
            } else
                if (recordBean.getType() == 3) {
                    holder.titleLL.setVisibility(View.VISIBLE);
                    holder.infoLL.setVisibility(View.GONE);
                    holder.dotLine.setVisibility(View.GONE);
                    holder.titleTv.setText(recordBean.getUserName());
                    holder.titleTv.setTextColor(Color.parseColor("#000000"));
                } else {
                    holder.titleLL.setVisibility(View.GONE);
                    holder.infoLL.setVisibility(View.VISIBLE);
                    holder.dotLine.setVisibility(View.VISIBLE);
                    holder.nameTv.setText(recordBean.getUserName());
                    holder.statusTv.setText("("
                            + recordBean.getStatusInfo() + ")");
                    holder.timeTv.setText(""
                            + mShowTime.showFormRecordTime(recordBean.getModifiedTime()));
                    // The note appears only for records past the pending, draft, created and
                    // unapproved states, and never for type 1 records. For example, a type 0
                    // record with another status and note "ok" shows "意见:ok".
                    if (!recordBean.getStatusInfo().equals("待办")
                            && !recordBean.getStatusInfo().equals("草稿")
                            && !recordBean.getStatusInfo().equals("创建")
                            && !recordBean.getStatusInfo().equals("未审批")
                            && recordBean.getType() != 1) {
                        holder.noteTv.setVisibility(View.VISIBLE);
                        // A null or empty note still shows the line, using the fixed text for
                        // "none", so a finished step always displays an opinion.
                        if (recordBean.getNote() == null || recordBean.getNote().equals("")) {
                            holder.noteTv.setText("意见:无");
                        } else {
                            holder.noteTv.setText("意见:"
                                    + recordBean.getNote());
                        }
                    } else {
                        holder.noteTv.setVisibility(View.GONE);
                    }

                }
        }

        return convertView;
    }

}
