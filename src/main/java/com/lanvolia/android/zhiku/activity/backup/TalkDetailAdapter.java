/*
 * Binds a list of discussion messages to list rows, drawing each message either as the current
 * user's bubble or as another sender's bubble, with its text, time, avatar, attachment entries
 * and, for own messages, a send-status indicator. getView builds each row and wires its listeners.
 * Attachment clicks go through skip2OpenFileAct, which either opens a native preview fed with a
 * JSON list of every attachment in the discussion, or starts GetPreviewUrlAsyncTask to fetch a web
 * preview address first. Long presses show a QuickAction menu built from three shared ActionItem
 * instances. Each press rebinds their click listeners to the pressed message, so a menu always
 * acts on the most recent press.
 */
package com.lanvolia.android.zhiku.activity.backup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.ViewOthersShareFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Deprecation warnings are suppressed because the clipboard code uses the android.text
 * ClipboardManager and Html.fromHtml without flags. The adapter keeps the caller's list by
 * reference, so it reflects whatever that list holds when rows are built.
 */
@SuppressWarnings("deprecation")
public class TalkDetailAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<TalkBean> mChatingList = null;
    private LayoutInflater mInflater = null;
    private CompanyBean mCompany = null;
    private UserBean mUserBean = null;
    private Map<String, OpenModuleBean> mOpenModuleBean = null;
    /**
     * Decides where folder clicks go. A non-empty value sends them to SpaceDiskShowActivity with
     * this id; null or empty sends them to the personal or shared-folder screens.
     */
    private String mCircleId = "";
    /**
     * Prefix of the thumbnail cache key "<mSrcType>_<id>". It stays 2 unless the constructor sees
     * mDisType 0, which makes it 1.
     */
    private int mSrcType = 2;
    /**
     * Selects the source and disk flags handed to skip2OpenFileAct: 10 or 11 give (2, 2), 2 gives
     * (4, 4), and anything else gives (1, 0) for own messages or (1, 1) for other senders.
     */
    private int mDisType = 0;

    /**
     * Its isPreviewType check on the file extension decides between the native preview screen and
     * the web preview path.
     */
    FileUtil fileUtil = new FileUtil();
    private FileBean mFileTmpBean = null;//记录用户点击文件项

    /**
     * These three items are created once and reused by every long-press menu. Only their click
     * listeners change, and each new press replaces them.
     */
    private ActionItem mCopyInfoAi;
    private ActionItem mReSendAi;
    private ActionItem mDeleteAi;

    /**
     * Reads the logged-in user from the app-wide singleton, so that user must already be set. If
     * the user has no company, mOpenModuleBean stays null and the "my_space" deletion check in
     * getView is skipped for every attachment.
     */
    public TalkDetailAdapter(Context mContext, List<TalkBean> mChatingList, String mCircleId, int mDisType) {
        this.mContext = mContext;
        this.mChatingList = mChatingList;
        this.mCircleId = mCircleId;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDisType = mDisType;
        // For example, mDisType 0 makes thumbnails look up "1_<id>", while mDisType 10 keeps the
        // default and looks up "2_<id>".
        if (mDisType == 0) {
            mSrcType = 1;
        }
        mUserBean = AppContextData.getInstance().getUserBeanInstance();
        mCompany = mUserBean.getCompanyBean();
        if (mCompany != null) {
            mOpenModuleBean = mCompany.getOpenModuleHm();
        }

        mCopyInfoAi = new ActionItem();
        mCopyInfoAi.setTitle("复制信息");
        mCopyInfoAi.setBgResId(R.drawable.options_copy);
        mReSendAi = new ActionItem();
        mReSendAi.setTitle("重新发送");
        mReSendAi.setBgResId(R.drawable.options_resend);
        mDeleteAi = new ActionItem();
        mDeleteAi.setTitle("删除");
        mDeleteAi.setBgResId(R.drawable.options_del);
    }

    /**
     * Rows report themselves as disabled, so the ListView gives them no selection or item clicks.
     * All interaction goes through listeners set on views inside the row.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        return false;
    }

    public int getCount() {
        return mChatingList.size();
    }

    public Object getItem(int position) {
        return mChatingList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own index as its type, so position 5 reports type 5.
        return position;
    }

    /**
     * A fresh row layout is inflated on every call and convertView is replaced. The attachment
     * containers therefore start empty, and the addView calls below never pile onto the entries of
     * an earlier message.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        List<BaseMyBoxBean> fsList = null;

        TalkBean talk = mChatingList.get(position);

        ViewHolder holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.act_main_messagedetail_list_item, null);
        holder.chatingMeRl = (LinearLayout) convertView.findViewById(R.id.message_chating_me_message_rl);
        holder.photoMeIb = (ImageView) convertView.findViewById(R.id.message_chating_me_photo_ib);

        holder.chatingOtherRl = (LinearLayout) convertView.findViewById(R.id.message_chating_other_message_rl);
        holder.photoOtherIb = (ImageView) convertView.findViewById(R.id.message_chating_other_photo_ib);

        holder.contentMeTv = (EmoticonTextView) convertView.findViewById(R.id.message_chating_me_content_tv);
        holder.contentOtherTv = (EmoticonTextView) convertView.findViewById(R.id.message_chating_other_content_tv);
        holder.timeMeTv = (TextView) convertView.findViewById(R.id.message_chating_me_time_tv);
        holder.timeOtherTv = (TextView) convertView.findViewById(R.id.message_chating_other_time_tv);

        holder.chatingMeFsRl = (LinearLayout) convertView.findViewById(R.id.act_chating_me_fs_lv);
        holder.chatingOtherFsRl = (LinearLayout) convertView.findViewById(R.id.act_chating_other_fs_lv);

        holder.sendStatusIv = (ImageView) convertView.findViewById(R.id.message_chating_me_sendstatus_ib);
        holder.sendStatusPb = (ProgressBar) convertView.findViewById(R.id.message_chating_me_sendstatus_pb);

        holder.otherLineView = (View) convertView.findViewById(R.id.act_chating_other_line_view);
        holder.meLineView = (View) convertView.findViewById(R.id.act_chating_me_line_view);

        convertView.setTag(holder);

        // A null entry in the list yields a null view rather than the inflated row.
        if (talk == null) {
            convertView = null;
        } else {
            CommonUtils.log("i", "msg.getFromId()+msg.getToId()", talk.getFromId() + "");
            // A message counts as the user's own when its sender id equals the logged-in user's
            // remote id. Only that side gets the send-status indicator and the shared
            // resend/delete/copy menu.
            if (talk.getFromId() == mUserBean.getRemoteId()) {	//自己发表的讨论
                // Status 0 hides both indicators, status 2 shows the failure icon, and 1 or 3 show
                // the progress bar. Any other value leaves both views as the layout defines them.
                switch (talk.getSendingStatus()) {
                    case 0:
                        holder.sendStatusIv.setVisibility(View.GONE);
                        holder.sendStatusPb.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.sendStatusPb.setVisibility(View.GONE);
                        holder.sendStatusIv.setVisibility(View.VISIBLE);
                        holder.sendStatusIv.setBackgroundResource(R.drawable.msg_send_fial_normal);
                        break;
                    case 1:
                    case 3:
                        holder.sendStatusPb.setVisibility(View.VISIBLE);
                        holder.sendStatusIv.setVisibility(View.GONE);
                        break;
                }
                holder.chatingMeRl.setVisibility(View.VISIBLE);
                holder.chatingOtherRl.setVisibility(View.GONE);

                holder.contentMeTv.setVisibility(View.VISIBLE);

                // The text is HTML-encoded first so it cannot add markup. Then each CRLF pair
                // becomes a line break and each space becomes &#160;, so Html.fromHtml keeps runs
                // of spaces. Example: "a  b\r\nc" becomes "a&#160;&#160;b<br/>c". A bare "\n" is
                // not converted and collapses like any other whitespace.
                String content = TextUtils.htmlEncode(talk.getTalkContent()).replaceAll("\\r\\n", "<br/>");
                content = content.replaceAll(" ", "&#160;");

                // Own messages get a fixed prefix label. Other senders get their HTML-encoded
                // name, so a name cannot add markup either.
                holder.contentMeTv.setText(Html.fromHtml("我:" + content));
                // The row carries its TalkBean as its tag, because the shared onLongClick listener
                // recovers the message from the view it receives.
                holder.chatingMeRl.setTag(talk);
                holder.chatingMeRl.setOnLongClickListener(onLongClick);
                holder.timeMeTv.setText(talk.getTalkTime());

                //综合四项附件成为单一的选项
                fsList = new ArrayList<BaseMyBoxBean>();
                // The four attachment lists are merged in this order: group folders, my folders,
                // group files, my files. Entries are drawn in that order. Each getter must return
                // a list, since ArrayList.addAll throws NullPointerException on null.
                fsList.addAll(talk.getGroupFolders());
                fsList.addAll(talk.getMyFolders());
                fsList.addAll(talk.getGroupFiles());
                fsList.addAll(talk.getMyFiles());

                // When there are attachments, the separator line is shown and one entry view is
                // added per non-null bean. Otherwise the line is made INVISIBLE, so it still keeps
                // its space in the layout.
                if (fsList != null && fsList.size() > 0) {
                    holder.meLineView.setVisibility(View.VISIBLE);
                    CommonUtils.log("i", "fsList==>mine", fsList.size() + "");
                    for (int i = 0; i < fsList.size(); i++) {
                        // This copy is captured for the click handler, which passes the merged
                        // attachments of this message on to skip2OpenFileAct.
                        final List<BaseMyBoxBean> finalFsList = fsList;
                        BaseMyBoxBean bean = fsList.get(i);
                        if (bean == null) continue;
                        String name = "";

                        Bitmap itemIcon = null;
                        View myAttachedView = mInflater.inflate(R.layout.act_attachment_item, null);
                        TextView myAttachedTv = (TextView) myAttachedView.findViewById(R.id.attach_item_name_tv);
                        ImageView myHeaderIv = (ImageView) myAttachedView.findViewById(R.id.attach_item_header_iv);
                        // On the own side, an attachment is shown as deleted only if all three
                        // hold: the message status is not 3, the remote id is null or "-1", and
                        // the message has no send tag. For example, status 0 with remote id "-1"
                        // and send tag "" shows the deleted label and icon. Status 3 skips this
                        // check and the next one.
                        if (talk.getSendingStatus() != 3
                                && (bean.getRemoteId() == null || bean.getRemoteId().equals("-1"))
                                && (talk.getSendTag() == null || talk.getSendTag().equals(""))) {
                            name = "该附件已删除";
                            myAttachedTv.setTextColor(Color.GRAY);
                            myHeaderIv.setImageResource(R.drawable.ftype_deleted);
                        } else if (talk.getSendingStatus() != 3
                                && mOpenModuleBean != null && !mOpenModuleBean.containsKey("my_space")) {	//公司列表没有该云盘空间，表示删除
                            name = "该附件已删除";
                            myAttachedTv.setTextColor(Color.GRAY);
                            myHeaderIv.setImageResource(R.drawable.ftype_deleted);
                        } else {
                            PhotoBean fsImgBean = null;
                            // Beans of type "file" are cast to FileBean. Every other type is drawn
                            // as a folder with the shared folder bitmap.
                            if (bean.getType().equals("file")) {
                                FileBean fileItem = (FileBean) bean;
                                name = fileItem.getDisplayName();

                                int fsType = fileItem.getFileType();
                                // File type 1 first tries the thumbnail cache under
                                // "<mSrcType>_<tempId>", using the remote id when the temp id is
                                // null or empty. For example, mSrcType 1, temp id "" and remote id
                                // "88" give the key "1_88". A missing entry, or one with no bitmap
                                // yet, falls back to the generic icon for the type and extension.
                                if (fsType == 1) {
                                    String tempId = fileItem.getTempId();
                                    if (tempId == null || tempId.equals("")) {
                                        tempId = fileItem.getRemoteId();
                                    }
                                    fsImgBean = DownLoadThumbnailTask.mFileBitmap.get(mSrcType + "_" + tempId);
                                    if (fsImgBean != null) {
                                        itemIcon = fsImgBean.getPhotoBitmap();
                                        if (itemIcon == null) {
                                            itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                                    fileItem.getExtType());
                                        }
                                    } else {
                                        itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                                fileItem.getExtType());
                                    }
                                } else {
                                    itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                            fileItem.getExtType());
                                }

                            } else {
                                name = bean.getName();
                                itemIcon = AppContextData.getInstance().getFolderBitmapInstance();
                            }
                            myHeaderIv.setImageBitmap(itemIcon);
                        }
                        // Each name gets a " ; " separator because the entries sit next to each
                        // other in one container. Own entries use size 12; the other side uses 13.
                        myAttachedTv.setText(name + " ; ");
                        myAttachedTv.setTextSize(12);

                        final BaseMyBoxBean finalBean = bean;
                        // The entry also carries the message as its tag. The shared long-press
                        // menu and the click handler both read it back from the view.
                        myAttachedView.setTag(talk);
                        myAttachedView.setOnLongClickListener(onLongClick);
                        myAttachedView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                TalkBean tmpTalkBean = (TalkBean) v.getTag();

                                String bean_type = finalBean.getType();

                                // A click acts only for status 3 or an attachment with a real
                                // remote id. Files also require status 0. So at status 3 a folder
                                // still opens, but a file does nothing.
                                if (tmpTalkBean.getSendingStatus() == 3
                                        || (finalBean.getRemoteId() != null && !finalBean.getRemoteId().equals("-1"))) {
                                    if (bean_type.equals("file")) {
                                        if (tmpTalkBean.getSendingStatus() == 0) {
                                            // Own messages pass sender id 0 and an empty name,
                                            // since the sender is the current user.
                                            if (mDisType == 10 || mDisType == 11) {
                                                skip2OpenFileAct((FileBean) finalBean, 2, 2, finalFsList, 0, "");
                                            } else if (mDisType == 2) {
                                                skip2OpenFileAct((FileBean) finalBean, 4, 4, finalFsList, 0, "");
                                            } else {
                                                skip2OpenFileAct((FileBean) finalBean, 1, 0, finalFsList, 0, "");
                                            }
                                        }
                                    } else {
                                        // Folders open in the circle's disk screen when a circle
                                        // id is set, starting at this folder's remote id.
                                        // Otherwise they open in the user's own box.
                                        if (mCircleId != null && !mCircleId.equals("")) {
                                            Intent intentFolder = new Intent(mContext, SpaceDiskShowActivity.class);
                                            intentFolder.putExtra("mCircleTitleBundle", finalBean.getName());
                                            intentFolder.putExtra("mCircleIdBundle", mCircleId);
                                            intentFolder.putExtra("mCurrentParentId", finalBean.getRemoteId());
                                            mContext.startActivity(intentFolder);
                                        } else {
                                            Intent intent = new Intent(mContext, MainMyBoxActivity.class);
                                            intent.putExtra("folderName", finalBean.getName());
                                            intent.putExtra("folderRemoteId", finalBean.getRemoteId());
                                            mContext.startActivity(intent);
                                        }
                                    }
                                }
                            }

                        });

                        holder.chatingMeFsRl.addView(myAttachedView);
                    }
                } else { //没有数据
                    holder.meLineView.setVisibility(View.INVISIBLE);
                }

                holder.photoMeIb.setTag(talk);
                holder.photoMeIb.setOnClickListener(skip2PersonalCard);
                // Avatars are looked up in the photo cache with a fixed "1_" prefix plus the
                // sender id, unlike thumbnails, which use mSrcType. A missing entry, or one
                // without a bitmap yet, shows the default header image.
                PhotoBean mPhotoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + talk.getFromId());

                if (mPhotoBean != null) {
                    Bitmap bitmap = mPhotoBean.getPhotoBitmap();
                    if (bitmap == null) {
                        holder.photoMeIb.setImageResource(R.drawable.default_header);
                    } else {
                        holder.photoMeIb.setImageBitmap(bitmap);
                    }
                } else {
                    holder.photoMeIb.setImageResource(R.drawable.default_header);
                }

                // Linkify runs after setText because it scans the text the view already holds and
                // adds link spans to it.
                extractUrl2Link(holder.contentMeTv);
            } else {  //对方发表的讨论
                holder.chatingMeRl.setVisibility(View.GONE);
                holder.chatingOtherRl.setVisibility(View.VISIBLE);

                String content = TextUtils.htmlEncode(talk.getTalkContent()).replaceAll("\\r\\n", "<br/>");
                content = content.replaceAll(" ", "&#160;");

                // String.valueOf turns a null sender name into the text "null" before encoding, so
                // the label never fails on a missing name.
                holder.contentOtherTv.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(talk.getFromName())) + ":" + content));
                // The other side gets a copy-only menu, and only for non-empty text. It uses its
                // own listener instead of the shared one, so resend and delete are never offered
                // for other senders' messages.
                if (talk.getTalkContent() != null && !talk.getTalkContent().equals("")) {
                    holder.chatingOtherRl.setTag(talk);
                    holder.chatingOtherRl.setOnLongClickListener(new View.OnLongClickListener() {      //剪贴信息

                        @Override
                        public boolean onLongClick(final View v) {
                            final TalkBean talk = (TalkBean) v.getTag();
                            QuickAction qa = new QuickAction(v, true);

                            // The copy repeats the display conversion and strips it with
                            // Html.fromHtml, so "a b\r\nc" reaches the clipboard as "a", a
                            // non-breaking space, "b", a newline and "c", not with plain spaces.
                            mCopyInfoAi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    String content = TextUtils.htmlEncode(talk.getTalkContent()).replaceAll("\\r\\n", "<br/>");
                                    content = content.replaceAll(" ", "&#160;");

                                    // 得到剪贴板管理器
                                    ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(Html.fromHtml(content));
                                    qa.dismiss();
                                }

                            });

                            qa.addActionItem(mCopyInfoAi);
                            qa.show(1);
                            // Returning false reports the long press as not consumed, even though
                            // the menu has been shown.
                            return false;
                        }

                    });
                }
                // Appending "" makes a null time appear as the text "null".
                holder.timeOtherTv.setText(talk.getTalkTime() + "");

                //综合四项附件成为单一的选项
                fsList = new ArrayList<BaseMyBoxBean>();
                fsList.addAll(talk.getGroupFolders());
                fsList.addAll(talk.getMyFolders());
                fsList.addAll(talk.getGroupFiles());
                fsList.addAll(talk.getMyFiles());

                // Unlike the own side, these deletion checks ignore the sending status and send
                // tag. Only a null or "-1" remote id, or a missing "my_space" module, marks an
                // entry as deleted.
                if (fsList != null && fsList.size() > 0) {
                    holder.otherLineView.setVisibility(View.VISIBLE);
                    // Declared outside the loop, but every branch assigns it before use, so no
                    // name carries over from one attachment to the next.
                    String name = "";
                    CommonUtils.log("i", "fsList==>other", fsList.size() + "");
                    for (int i = 0; i < fsList.size(); i++) {
                        final List<BaseMyBoxBean> finalOsList = fsList;
                        BaseMyBoxBean bean = fsList.get(i);

                        if (bean == null) continue;
                        Bitmap itemIcon = null;
                        View myAttachedView = mInflater.inflate(R.layout.act_attachment_item, null);
                        final TextView myAttackedTv = (TextView) myAttachedView.findViewById(R.id.attach_item_name_tv);
                        ImageView myHeaderIv = (ImageView) myAttachedView.findViewById(R.id.attach_item_header_iv);
                        if (bean.getRemoteId() == null || bean.getRemoteId().equals("-1")) {
                            name = "该附件已删除";
                            myAttackedTv.setTextColor(Color.GRAY);
                            myHeaderIv.setImageResource(R.drawable.ftype_deleted);
                        } else if (mOpenModuleBean != null && !mOpenModuleBean.containsKey("my_space")) {
                            name = "该附件已删除";
                            myAttackedTv.setTextColor(Color.GRAY);
                            myHeaderIv.setImageResource(R.drawable.ftype_deleted);
                        } else {
                            PhotoBean fsImgBean = null;
                            if (bean.getType().equals("file")) {
                                FileBean fileItem = (FileBean) bean;
                                name = fileItem.getDisplayName();

                                int fsType = fileItem.getFileType();
                                if (fsType == 1) {
                                    String tempId = fileItem.getTempId();
                                    if (tempId == null || tempId.equals("")) {
                                        tempId = fileItem.getRemoteId();
                                    }
                                    fsImgBean = DownLoadThumbnailTask.mFileBitmap.get(mSrcType + "_" + tempId);
                                    if (fsImgBean != null) {
                                        itemIcon = fsImgBean.getPhotoBitmap();
                                        if (itemIcon == null) {
                                            itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                                    fileItem.getExtType());
                                        }
                                    } else {
                                        itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                                fileItem.getExtType());
                                    }
                                } else {
                                    itemIcon = DownLoadThumbnailTask.getFileBitmap(fileItem.getFileType(),
                                            fileItem.getExtType());
                                }
                            } else {
                                name = bean.getName();
                                itemIcon = AppContextData.getInstance().getFolderBitmapInstance();
                            }
                            myHeaderIv.setImageBitmap(itemIcon);
                            // Only live entries on this side get the link colour. Deleted ones
                            // keep the gray set above, and own-side entries keep the layout's
                            // default colour.
                            myAttackedTv.setTextColor(Color.parseColor("#3383ce"));
                        }

                        myAttackedTv.setText(name + " ; ");
                        myAttackedTv.setTextSize(13);

                        final BaseMyBoxBean finalBean = bean;
                        myAttachedView.setTag(talk);
                        myAttachedView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                TalkBean tmpTalkBean = (TalkBean) v.getTag();
                                String bean_type = finalBean.getType();
                                // A click needs a real remote id. Files also need a non-empty
                                // extension and status 0. The default display type passes the
                                // sender's id and name, so the preview knows whose file it is.
                                if (finalBean.getRemoteId() != null && !finalBean.getRemoteId().equals("-1")) {
                                    if (bean_type.equals("file")) {
                                        FileBean file = (FileBean) finalBean;
                                        if ((file.getExtType() != null && !file.getExtType().equals("") && tmpTalkBean.getSendingStatus() == 0)) {
                                            if (mDisType == 10 || mDisType == 11) {
                                                skip2OpenFileAct((FileBean) finalBean, 2, 2, finalOsList, 0, "");
                                            } else if (mDisType == 2) {
                                                skip2OpenFileAct((FileBean) finalBean, 4, 4, finalOsList, 0, "");
                                            } else {
                                                skip2OpenFileAct((FileBean) finalBean, 1, 1, finalOsList, tmpTalkBean.getFromId(), tmpTalkBean.getFromName());
                                            }
                                        }
                                    } else {
                                        if (mCircleId != null && !mCircleId.equals("")) {
                                            Intent intentFolder = new Intent(mContext, SpaceDiskShowActivity.class);
                                            intentFolder.putExtra("mCircleTitleBundle", finalBean.getName());
                                            intentFolder.putExtra("mCircleIdBundle", mCircleId);
                                            intentFolder.putExtra("mCurrentParentId", finalBean.getRemoteId());
                                            mContext.startActivity(intentFolder);
                                        } else {
                                            // Without a circle, a folder opens in the other-user
                                            // share screen, which receives the sender's id and
                                            // name with the folder.
                                            Intent intent = new Intent(mContext, ViewOthersShareFileActivity.class);
                                            intent.putExtra("folderName", finalBean.getName());
                                            intent.putExtra("folderRemoteId", finalBean.getRemoteId());
                                            intent.putExtra("userId", tmpTalkBean.getFromId());
                                            intent.putExtra("userName", tmpTalkBean.getFromName());
                                            mContext.startActivity(intent);
                                        }
                                    }
                                }
                            }

                        });
                        holder.chatingOtherFsRl.addView(myAttachedView);
                    }
                } else { //没有数据
                    holder.otherLineView.setVisibility(View.INVISIBLE);
                }

                holder.photoOtherIb.setTag(talk);
                holder.photoOtherIb.setOnClickListener(skip2PersonalCard);
                PhotoBean mPhotoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + talk.getFromId());
                if (mPhotoBean != null) {
                    Bitmap bitmap = mPhotoBean.getPhotoBitmap();
                    if (bitmap == null) {
                        holder.photoOtherIb.setImageResource(R.drawable.default_header);
                    } else {
                        holder.photoOtherIb.setImageBitmap(bitmap);
                    }
                } else {
                    holder.photoOtherIb.setImageResource(R.drawable.default_header);
                }

                extractUrl2Link(holder.contentOtherTv);
            }
        }

        return convertView;
    }

    List<BaseMyBoxBean> mAllFileList = new ArrayList<BaseMyBoxBean>();//讨论组全部文件，用于预览界面点击切换数据
    /**
     * Set only on own-message rows and their attachment entries. Status 2 adds resend and delete,
     * and non-empty text adds copy. For example, status 2 with empty text shows two items, and
     * status 0 with text shows one. With no items, no menu appears and false is returned, leaving
     * the press unconsumed.
     */
    private View.OnLongClickListener onLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            int menuOntent = 0;
            final TalkBean talk = (TalkBean) v.getTag(); //当前单击该消息的信息

            QuickAction qa = new QuickAction(v, true);
            if (talk.getSendingStatus() == 2) {
                mReSendAi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resend and delete both hand the message to the app-wide
                        // DiscussionSendManager and then close the menu.
                        DiscussionSendManager dis = AppContextData.getInstance().getDiscussionSendManagerInstance();
                        dis.restartPublish(talk);
                        qa.dismiss();
                    }
                });
                qa.addActionItem(mReSendAi);
                menuOntent++;
                mDeleteAi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiscussionSendManager dis = AppContextData.getInstance().getDiscussionSendManagerInstance();
                        dis.cancelPublish(talk);
                        qa.dismiss();

                    }
                });
                qa.addActionItem(mDeleteAi);
            }


            if ((talk.getTalkContent() != null && !talk.getTalkContent().equals(""))) {
                mCopyInfoAi.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String content = TextUtils.htmlEncode(talk.getTalkContent()).replaceAll("\\r\\n", "<br/>");
                        content = content.replaceAll(" ", "&#160;");

                        // 得到剪贴板管理器
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(Html.fromHtml(content));
                        qa.dismiss();
                    }
                });
                qa.addActionItem(mCopyInfoAi);
                menuOntent++;
            }
            // The counter is only compared with zero, so it does not matter that adding delete
            // leaves it unchanged.
            if (menuOntent > 0) {
                qa.show(1);
            }
            return menuOntent > 0;
        }

    };

    /**
     * Files whose extension is not a preview type open PreviewFileActivity with a JSON list of the
     * attachments of every message, so that screen can switch between them. Preview-type files go
     * to the async web-preview path with a JSON list holding only this file. The mOs, fromUserId
     * and fromUserName arguments are not read here.
     */
    private void skip2OpenFileAct(final FileBean fileBean, int fileSrctype, int isMineFlag, List<BaseMyBoxBean> mOs, int fromUserId, String fromUserName) {  //跳转到文件打开界面
        if (!fileUtil.isPreviewType(fileBean.getExtType())) {
            // The shared list is cleared first, so repeated clicks rebuild it instead of appending
            // duplicates. Per message, the order is group folders, group files, my files, my
            // folders, which differs from the order used in getView.
            mAllFileList.clear();
            for (int i = 0; i < mChatingList.size(); i++) {
                TalkBean msg = (TalkBean) mChatingList.get(i);
                mAllFileList.addAll(msg.getGroupFolders());
                mAllFileList.addAll(msg.getGroupFiles());
                mAllFileList.addAll(msg.getMyFiles());
                mAllFileList.addAll(msg.getMyFolders());
            }

            FcommonJson fcommonJon = new FcommonJson();
            String dataJson = fcommonJon.generatePreViewInfoStr(mAllFileList);

            Intent intent = new Intent(mContext, PreviewFileActivity.class);
            intent.putExtra("mFileSrcType", fileSrctype);
            intent.putExtra("fileReomteId", fileBean.getRemoteId());
            intent.putExtra("preViewDataJson", dataJson);
            intent.putExtra("mDiskType", isMineFlag);
            intent.putExtra("mCircleId", mCircleId);
            intent.putExtra("is_chat", true);
            // Disk flag 4 comes only from mDisType 2 and is the only case that also sends is_form
            // true.
            if (isMineFlag == 4) {
                intent.putExtra("is_form", true);
            }

            mContext.startActivity(intent);
        } else {
            mFileTmpBean = fileBean;
            List<BaseMyBoxBean> mOsList = new ArrayList<BaseMyBoxBean>();
            mOsList.add(mFileTmpBean);

            FcommonJson fcommonJon = new FcommonJson();
            String dataJson = fcommonJon.generatePreViewInfoStr(mOsList);

            // The argument order is fixed: doInBackground reads the remote id, display name, disk
            // flag, source type and JSON by index 0 to 4. The two numbers travel as strings and
            // are parsed back there.
            new GetPreviewUrlAsyncTask().execute(//
                    fileBean.getRemoteId(), //
                    fileBean.getDisplayName(), //
                    isMineFlag + "", //
                    fileSrctype + "",//
                    dataJson);
        }
    }

    private void skip2PersonalCardActivity(int friendId, boolean isFriend) {
        Intent intent = new Intent(mContext, PersonalCardActivity.class);
        intent.putExtra("friendId", friendId);
        intent.putExtra("isFriend", isFriend);
        mContext.startActivity(intent);
    }

    private View.OnClickListener skip2PersonalCard = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TalkBean talk = (TalkBean) v.getTag();
            if (talk != null) {
                // A null, empty or literal "null" sender name counts as a missing user. Such a
                // click shows a short toast instead of opening the card.
                if (talk.getFromName() != null && !talk.getFromName().equals("") && !talk.getFromName().equals("null")) {
                    skip2PersonalCardActivity(talk.getFromId(), talk.isFriend());
                } else {
                    Toast.makeText(mContext, "该用户不存在", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * 用Linkify把文本中的网址转为可点击的链接。
     *
     * @param v
     */
    private void extractUrl2Link(EmoticonTextView v) {
        Pattern back = Pattern.compile("(((http\\:\\/\\/)|(https\\:\\/\\/)|(www\\.))[a-zA-Z0-9_\\.]+)");
        String scheme = String.format("%s/?%s=", "com.zhiku.paike://message_private_url", "uid");
        Linkify.addLinks(v, back, scheme);
    }

    /**
     * Holds the views found once per row in getView and is stored as the row's tag.
     */
    private static class ViewHolder {
        public LinearLayout chatingMeRl;
        public ImageView photoMeIb;
        public LinearLayout chatingOtherRl;
        public ImageView photoOtherIb;

        public EmoticonTextView contentMeTv;
        public EmoticonTextView contentOtherTv;
        public TextView timeMeTv;
        public TextView timeOtherTv;
        public LinearLayout chatingMeFsRl;
        public LinearLayout chatingOtherFsRl;
        public ImageView sendStatusIv;
        public ProgressBar sendStatusPb;
        public View otherLineView;
        public View meLineView;
    }

    /**
     * 异步获取文件预览地址
     */
    private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {
        /**
         * The fields are written in doInBackground and read back in onPostExecute, which runs
         * after it on the UI thread.
         */
        PreviewApi previewApi = null;
        String fileId = "";
        String fileName = "";
        String dataJson = "";
        int mDiskType = 0;
        int mFireSrcType = 0;
        WaitingDialog dlg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            previewApi = new PreviewApi();
            // The waiting dialog opens before the background work and is closed first in
            // onPostExecute, whatever the result.
            dlg = new WaitingDialog(mContext, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            fileId = params[0];
            fileName = params[1];
            mDiskType = (Integer.valueOf(params[2]));
            mFireSrcType = Integer.valueOf(params[3]);
            dataJson = params[4];
            // A preview request is made only for disk flag 0, which comes from own-message clicks
            // when mDisType is not 2, 10 or 11. Other flags return "success" without a request.
            if (mDiskType == 0) {
                return previewApi.previewUrlGet(fileId, 1, 0, "");
            } else {
                return "success";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            // Any string other than "success" is shown to the user as a toast. On success, the web
            // preview screen gets the URL, file id, flags, circle id and the single-file JSON.
            if (result.equals("success")) {
                String url = previewApi.getPreviewUrl();
                Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
                intent.putExtra("preview_url", url);
                intent.putExtra("file_id", fileId);
                intent.putExtra("mDiskType", mDiskType);
                intent.putExtra("mCircleId", mCircleId);
                intent.putExtra("mFileSrcType", mFireSrcType);
                intent.putExtra("preViewDataJson", dataJson);
                intent.putExtra("is_form", false);
                intent.putExtra("extra_id", "");


                mContext.startActivity(intent);
                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed" + url);

            } else {
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
            }
            super.onPostExecute(result);
        }
    }
}
