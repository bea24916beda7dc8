/*
 * Lists files already picked from three sources and lets each one be removed with its delete icon.
 * The caller's list drives the rows, while three caller-owned maps record the same picks by
 * source: two keyed by remote id and one keyed by local path. Deleting a row edits the list and
 * the matching map in place, then refreshes the list.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;

import java.util.List;
import java.util.Map;

/**
 * 已选文件通用Adapter
 */
public class FormEditBaseInfoCommonFsAdapter extends BaseAdapter {

    /**
     * Row order. getCount reads it without a null check, so the caller must supply a list.
     */
    private List<BaseMyBoxBean> mBoxs = null;
    private Map<String, BaseMyBoxBean> mBoxsMine = null;
    private Map<String, FileBean> mBoxsSDCard = null;
    private Map<String, BaseMyBoxBean> mBoxsCircle = null;

    private LayoutInflater mInflater = null;
    private Context mContext = null;

    public FormEditBaseInfoCommonFsAdapter (Context context
            , List<BaseMyBoxBean> boxs
            , Map<String, BaseMyBoxBean> boxsMine
            , Map<String, FileBean> boxsSdcard
            , Map<String, BaseMyBoxBean> boxsCircle) {
        this.mInflater = LayoutInflater.from(context);

        this.mContext = context;
        this.mBoxs = boxs;
        this.mBoxsMine = boxsMine;
        this.mBoxsSDCard = boxsSdcard;
        this.mBoxsCircle = boxsCircle;

    }


    @Override
    public int getCount () {
        return mBoxs.size();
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
        // Rows are recycled: a ViewHolder is stored in the tag of a newly inflated view and read
        // back when convertView is reused.
        ViewHolder holder = null;
        BaseMyBoxBean box = mBoxs.get(position);

        if (convertView == null) {
            holder = new ViewHolder ();
            convertView = mInflater.inflate(R.layout.act_message_fs_list_item, null);
            holder.fNameTv = (TextView)convertView.findViewById(R.id.act_message_send_list_item_tv);
            holder.fDelIv = (ImageView)convertView.findViewById(R.id.act_message_send_del_list_item_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Beans typed "file" are cast to FileBean and shown with their extension; for example,
        // name "report" and extension "pdf" give "report.pdf". Other beans show only the bare
        // name.
        if (box.getType().equals("file")) {
            FileBean fileBean = (FileBean)box;
            holder.fNameTv.setText(new StringBuilder (String.valueOf(fileBean.getName())).append(".").append(fileBean.getExtType()).toString());
        } else {
            holder.fNameTv.setText(box.getName());
        }
        // The bean is carried on the icon's tag so that one shared listener can serve every row,
        // including recycled rows, whose tag is overwritten here.
        holder.fDelIv.setTag(box);
        holder.fDelIv.setOnClickListener(delClick);

        return convertView;
    }


    private View.OnClickListener delClick = new View.OnClickListener () {

        @Override
        public void onClick (View view) {
            BaseMyBoxBean bean = (BaseMyBoxBean)view.getTag();
            mBoxs.remove(bean);
            // A non-empty remote id means the pick came from one of the remote-id maps, so both
            // maps are checked. Otherwise the bean is treated as an SD-card FileBean, and any
            // other type would throw ClassCastException at the cast.
            if (bean.getRemoteId() != null
                    && !bean.getRemoteId().equals("")) {
                if (mBoxsMine.containsKey(bean.getRemoteId())) {
                    mBoxsMine.remove(bean.getRemoteId());
                }
                if (mBoxsCircle.containsKey(bean.getRemoteId())) {
                    mBoxsCircle.remove(bean.getRemoteId());
                }
            } else {
                mBoxsSDCard.remove(((FileBean)bean).getLocalPath());
            }

            notifyDataSetChanged();
        }
    };


    private static class ViewHolder {
        public TextView fNameTv;
        public ImageView fDelIv;
    }

}
