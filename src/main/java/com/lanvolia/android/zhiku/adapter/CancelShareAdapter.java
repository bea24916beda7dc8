/*
 * Shows the users an object is shared with, each row with an avatar, a name and a cancel button,
 * and revokes that user's share when the button is pressed. getView binds each row and attaches a
 * click listener that starts a CancelShareAsyncTask with the user's remote id and the row
 * position. The task shows a waiting dialog, calls the share API in "unshare" mode on a background
 * thread, and then, back on the UI thread, either removes the row from the shared list or shows
 * the error text. The object's remote id and type, fixed in the constructor, decide which argument
 * slot of the API call carries the object id.
 */
package com.lanvolia.android.zhiku.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;

import java.util.ArrayList;
import java.util.List;

public class CancelShareAdapter extends BaseAdapter {
    private Context mContext;// 运行上下文
    /**
     * Backing list; getCount, getView and the task's row removal all read or change this same
     * list, so it is never null after construction.
     */
    private List<UserBean> mData;
    private LayoutInflater mInflater = null;
    FcommonApi mFcommonApi = new FcommonApi();
    /**
     * Remote id of the shared object, passed unchanged to every unshare call.
     */
    String mObjRemoteId = "";
    /**
     * "file" selects the file-id argument slot of the unshare call; any other value selects the
     * other slot.
     */
    String mObjType = "";

    public CancelShareAdapter(Context context, List<UserBean> data,
            String remoteId, String objType) {
        mContext = context;
        mObjRemoteId = remoteId;
        mObjType = objType;
        mInflater = LayoutInflater.from(context);
        // A null list is replaced with an empty one so getCount returns 0 instead of throwing.
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<UserBean>();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the UserBean; callers wanting the user must read the
        // list directly.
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
            convertView = mInflater.inflate(R.layout.main_space_list_item, null);
            holder.headerImg = (ImageView) convertView
                    .findViewById(R.id.main_space_item_header_iv);
            holder.itemNameTv = (TextView) convertView
                    .findViewById(R.id.main_space_item_name_tv);
            holder.cancelBtn = (Button) convertView
                    .findViewById(R.id.main_space_item_apply_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Button text, colour and background are set on every bind because the same layout is used
        // elsewhere and recycled rows may arrive in another state.
        holder.cancelBtn.setVisibility(View.VISIBLE);
        holder.cancelBtn.setText("取消");
        holder.cancelBtn.setTextColor(Color.WHITE);
        holder.cancelBtn.setBackgroundResource(R.drawable.cancelshare_btn_bg);

        final UserBean contact = mData.get(position);
        if (contact != null) {
            // Avatars come from the shared photo cache, keyed by "1_" plus the user's remote id,
            // e.g. "1_42"; a missing entry or a missing bitmap falls back to the default header
            // image.
            PhotoBean p = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
                    + contact.getRemoteId());
            if (p != null) {
                Bitmap b = p.getPhotoBitmap();
                if (b != null) {
                    holder.headerImg.setImageBitmap(b);
                } else {
                    holder.headerImg.setImageResource(R.drawable.default_header);
                }
            } else {
                holder.headerImg.setImageResource(R.drawable.default_header);
            }
            holder.itemNameTv.setText(""
                    + mData.get(position).getName());
            // The listener captures the final contact and position of this bind, so the task
            // removes the row that was shown when the button was pressed.
            holder.cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new CancelShareAsyncTask().execute(
                            Integer.valueOf(contact.getRemoteId()), Integer.valueOf(position));
                }
            });
        }

        return convertView;
    }

    private class CancelShareAsyncTask extends AsyncTask<Integer, String, String> {

        WaitingDialog dlg = null;
        /**
         * Row index handed over from doInBackground to onPostExecute; it is written on the worker
         * thread before the result is delivered.
         */
        int pos = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在取消分享");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(Integer... params) {
            int userId = params[0];
            pos = params[1];
            String ret = "";
            // For a file the object id goes in the third argument and the fourth stays empty; for
            // anything else the slots are swapped; the trailing 0 is passed unchanged in both
            // cases.
            if (mObjType.equals("file")) {
                ret = mFcommonApi.share("unshare", ""
                        + userId, mObjRemoteId, "", 0);
            } else {
                ret = mFcommonApi.share("unshare",
                        userId + "", "", mObjRemoteId, 0);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before the result is checked, so it disappears on failure as
            // well.
            dlg.closeDlg();
            // Only the exact string "success" counts as success; any other string returned by the
            // API is shown to the user as-is in a short toast.
            if (result.equals("success")) {
                // 结果,刷新列表
                mData.remove(pos);
                // After removing the row at pos, the list is redrawn so later rows shift up.
                notifyDataSetChanged();
            } else {
                // 提示
                Toast.makeText(mContext, result, 0).show();
            }
            super.onPostExecute(result);
        }

    }

    static class ViewHolder {
        public ImageView headerImg; // 头像
        public TextView itemNameTv;// 名称
        public Button cancelBtn;
    }
}
