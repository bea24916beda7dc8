/*
 * Binds a list of chat messages to rows that show either the current user's bubble or another
 * sender's bubble, chosen by comparing each sender id with the logged-in user's remote id. getView
 * builds every row from scratch. It fills in the text, time, avatar, send status and a strip of
 * attached cloud files and folders, then wires the clicks that open previews, folder screens or a
 * personal card. A shared long-press handler builds a popup from three ActionItems made once in
 * the constructor, and rebinds their click listeners to the pressed message on each press. File
 * taps go through skip2OpenFileAct, which either opens the native preview over every attachment in
 * the conversation or runs GetPreviewUrlAsyncTask to open a web preview.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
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

public class MessageDetailAdapter extends BaseAdapter {

	/**
	 * Scratch list reused by skip2OpenFileAct; it is cleared and refilled on each tap of a file
	 * that takes the native preview path.
	 */
	List<BaseMyBoxBean> mAllFileList = new ArrayList<BaseMyBoxBean>();
	private Context mContext;
	private List<MessageBean> mChatingList = null;
	private LayoutInflater mInflater = null;

	/**
	 * Sent as userName when the user opens a folder shared by another sender.
	 */
	private String mFromName = "";

	private UserBean mUserBean;
	private CompanyBean mCompany = null;
	/**
	 * Modules open for the user's company; stays null when there is no company, and then the
	 * "my_space" check in getView is skipped so attachments render normally.
	 */
	private Map<String, OpenModuleBean> mOpenModuleBean;

	FileUtil fileUtil = new FileUtil();
	/**
	 * Holds the file most recently sent down the web preview path.
	 */
	private FileBean mFileTmpBean = null;
	
	/**
	 * These three items are shared by all rows; each long press replaces their click listeners so
	 * they act on the message that was just pressed.
	 */
	private ActionItem mCopyInfoAi;
	private ActionItem mReSendAi;
	private ActionItem mDeleteAi;

	/**
	 * Keeps the caller's list by reference, so getCount follows later changes to it. Expects the
	 * AppContextData singleton to already hold a user bean, because getCompanyBean is called on it
	 * directly.
	 */
	public MessageDetailAdapter(Context context, List<MessageBean> list,
			String fromName) {
		this.mContext = context;
		this.mChatingList = list;
		this.mFromName = fromName;
		this.mInflater = LayoutInflater.from(this.mContext);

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

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Every row reports itself disabled, so ListView selection and item clicks are off, and
	 * interaction comes only from the listeners getView puts on child views.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return this.mChatingList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mChatingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position reports its own view type, matching getView, which inflates a new layout
		// for every call.
		return position;
	}

	// 打开文件预览页面
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType,
			int isMineFlag, List<BaseMyBoxBean> fsList, int fromUserId,
			String fromUserName) {
		
		// Files whose extension FileUtil does not list as previewable open natively. Every
		// message's files, then its folders, are gathered into one JSON so the preview screen can
		// page across them, and the remote id picks the starting file. Other files take the web
		// path with a JSON holding only this file.
		if (!fileUtil.isPreviewType(fileBean.getExtType())) {
			mAllFileList.clear();

			for (int i = 0; i < mChatingList.size(); i++) {

				MessageBean msg = mChatingList.get(i);
				mAllFileList.addAll(msg.getMyFiles());
				mAllFileList.addAll(msg.getMyFolders());
			}

			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(mAllFileList);

			Intent intent = new Intent(mContext, PreviewFileActivity.class);
			intent.putExtra("mFileSrcType", fileSrcType);
			intent.putExtra("fileReomteId", fileBean.getRemoteId());
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", isMineFlag);
			
			// Marks the preview as opened from a chat.
			intent.putExtra("is_chat", true);

			mContext.startActivity(intent);
		} else {

			mFileTmpBean = fileBean;
			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(mFileTmpBean);
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(list);
			GetPreviewUrlAsyncTask appAsyncTask = new GetPreviewUrlAsyncTask();
			// AsyncTask takes String varargs, so the two ints become strings here and are parsed
			// back with Integer.valueOf; for example, isMineFlag 1 travels as "1" and returns as
			// 1. The order must match indices 0 to 4 in doInBackground.
			appAsyncTask.execute(fileBean.getRemoteId(),
					fileBean.getDisplayName(), isMineFlag + "", fileSrcType
							+ "", dataJson);
		}
	};

	/**
	 * Shows a waiting dialog on the UI thread, unpacks the parameters in the background step, then
	 * closes the dialog and opens the web view screen with the URL read from previewApi.
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {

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
			// Created on the UI thread before the background step runs; onPostExecute later reads
			// getPreviewUrl from this same instance.
			previewApi = new PreviewApi();
			
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			fileId = params[0];
			fileName = params[1];
			mDiskType = Integer.valueOf(params[2]);
			mFireSrcType = Integer.valueOf(params[3]);
			dataJson = params[4];

			// Returns the fixed string "success", which onPostExecute compares against to pick its
			// branch.
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before either outcome so it does not stay on top of the next
			// screen.
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();
				Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", mDiskType);
				// The circle id and extra id are empty and is_form is false for previews opened
				// from chat.
				intent.putExtra("mCircleId", "");
				intent.putExtra("mFileSrcType", mFireSrcType);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id", "");
				// 打开webview
				mContext.startActivity(intent);

				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask successed" + url);

			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();

				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask failed");
			}

			super.onPostExecute(result);
		}

	}

	// 根据用户id，状态去点开个人名片
	private void skip2PersonalCardActivity(int friendId, boolean isFriend) {
		// Opens the personal card for the given user id, passing whether they are a friend.
		Intent intent = new Intent(mContext, PersonalCardActivity.class);
		intent.putExtra("friendId", friendId);
		intent.putExtra("isFriend", isFriend);
		mContext.startActivity(intent);
	}

	// 长按事件
	private OnLongClickListener onLongClick = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			
			// The pressed view's tag must be the MessageBean; getView sets it on own bubbles and
			// own attachment views before attaching this listener.
			final MessageBean msg = (MessageBean) v.getTag();
			
			// Counts menu entries added. The resend and delete pair adds one, and copy adds one,
			// so a failed message with text gives 2 and shows three items.
			int num = 0;
			
			QuickAction qa = new QuickAction(v, true);
			
			// 发送失败（状态2）时可重新发送或删除
			if (msg.getSendingStatus() == 2) {
				// Both resend and delete hand the same message object to the MessageSendManager
				// singleton and then close the popup.
				mReSendAi.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						MessageSendManager messageSendManager = AppContextData.getInstance().getMessageSendManagerInstance();
						messageSendManager.restartPublish(msg);
						
						qa.dismiss();
					}
					
				});
				qa.addActionItem(mReSendAi);
				
				num ++;
				
				mDeleteAi.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						MessageSendManager messageSendManager = AppContextData.getInstance().getMessageSendManagerInstance();
						messageSendManager.cancelPublish(msg);
						qa.dismiss();
					}
					
				});
				qa.addActionItem(mDeleteAi);
			}
			// Copy is offered only for non-empty text. An attachment-only message that did not
			// fail leaves num at 0 and shows no popup.
			if (msg.getMsgContent()!=null&&!msg.getMsgContent().equals("")) {
				
				mCopyInfoAi.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// CRLF becomes <br/> and spaces become &#160; before Html.fromHtml, so the
						// copied text keeps line breaks and runs of spaces. For example, "a  b"
						// keeps both spaces instead of collapsing to one.
						String content = TextUtils.htmlEncode(msg.getMsgContent()).replaceAll(
								"\\r\\n", "<br/>");
						content = content.replaceAll(" ", "&#160;");

						// 得到剪贴板管理器
						ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(Html.fromHtml(content));

						qa.dismiss();
					}
					
				});
				qa.addActionItem(mCopyInfoAi);
				num ++;
			}
			
			// The popup is shown only when it holds at least one item.
			if (num>0) {
				qa.show(1);
			}
			
			// Consumed only when the popup is shown, so no click follows it.
			return num > 0;
		}

	};

	// 头像点击事件
	private OnClickListener skip2MinePersonalCard = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MessageBean msg = (MessageBean) v.getTag();
			if (msg != null) {
				skip2PersonalCardActivity(msg.getFromId(), msg.isFriend());
			}
		}

	};

	/**
	 * 将文本中的网址转换为可点击的链接
	 * 
	 * @param v
	 */
	private void extractUrl2Link(EmoticonTextView v) {
		Pattern wikiWordMatcher = Pattern.compile("(((http\\:\\/\\/)|(https\\:\\/\\/)|(www\\.))[a-zA-Z0-9_\\.\\:\\/=&?]+)");

		String mentionsScheme = String.format("%s/?%s=", "com.zhiku.paike://message_private_url", "uid");
		Linkify.addLinks(v, wikiWordMatcher, mentionsScheme);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final MessageBean msg = this.mChatingList.get(position);
		final ViewHolder holder = new ViewHolder();
		// Inflating a new row on every call, with no parent, means each attachment strip starts
		// empty, so the addView calls below never pile onto a row used before.
		convertView = this.mInflater.inflate(
				R.layout.act_main_messagedetail_list_item, null);
		holder.chatingMeRl = (LinearLayout) convertView
				.findViewById(R.id.message_chating_me_message_rl);
		holder.photoMeIb = (ImageView) convertView
				.findViewById(R.id.message_chating_me_photo_ib);

		holder.chatingOtherRl = (LinearLayout) convertView
				.findViewById(R.id.message_chating_other_message_rl);
		holder.photoOtherIb = (ImageView) convertView
				.findViewById(R.id.message_chating_other_photo_ib);

		holder.contentMeTv = (EmoticonTextView) convertView
				.findViewById(R.id.message_chating_me_content_tv);
		holder.contentOtherTv = (EmoticonTextView) convertView
				.findViewById(R.id.message_chating_other_content_tv);
		holder.timeMeTv = (TextView) convertView
				.findViewById(R.id.message_chating_me_time_tv);
		holder.timeOtherTv = (TextView) convertView
				.findViewById(R.id.message_chating_other_time_tv);

		holder.otherLineView = convertView
				.findViewById(R.id.act_chating_other_line_view);
		holder.meLineView = convertView
				.findViewById(R.id.act_chating_me_line_view);
		holder.chatingMeFsRl = (LinearLayout) convertView
				.findViewById(R.id.act_chating_me_fs_lv);
		holder.chatingOtherFsRl = (LinearLayout) convertView
				.findViewById(R.id.act_chating_other_fs_lv);
		
		holder.sendStatusIv = (ImageView)convertView.findViewById(R.id.message_chating_me_sendstatus_ib);
		holder.sendStatusPb = (ProgressBar) convertView.findViewById(R.id.message_chating_me_sendstatus_pb);
		
		convertView.setTag(holder);

		// A null entry yields null instead of a row, after the layout has already been inflated.
		if (msg == null) {
			return null;
		}

		// 自己的
		CommonUtils.log("i", "msg.getFromId()+msg.getToId()", msg.getFromId()
				+ "");
		// Rows whose sender id equals the logged-in user's remote id use the right-hand layout
		// with send status; all other rows take the else branch.
		if (msg.getFromId() == mUserBean.getRemoteId()) {
			
			// 发送状态：0 已发送，1/3 发送中，2 发送失败
			switch(msg.getSendingStatus()) {
			case 0:
				holder.sendStatusIv.setVisibility(View.GONE);
				holder.sendStatusPb.setVisibility(View.GONE);
				break;
			case 1:
			case 3:
				holder.sendStatusPb.setVisibility(View.VISIBLE);
				holder.sendStatusIv.setVisibility(View.GONE);
				break;
			case 2:
				holder.sendStatusPb.setVisibility(View.GONE);
				holder.sendStatusIv.setVisibility(View.VISIBLE);
				
				holder.sendStatusIv.setBackgroundResource(R.drawable.msg_send_fial_normal);
				
				break;
				
			default:
				break;
			
			}
			
			holder.chatingMeRl.setVisibility(View.VISIBLE);
			holder.chatingOtherRl.setVisibility(View.GONE);

			if (msg.getMsgContent()!=null && !msg.getMsgContent().equals("")) {
				holder.contentMeTv.setVisibility(View.VISIBLE);

				// Same encoding as the copy action, so line breaks show as breaks and runs of
				// spaces stay visible in the bubble.
				String content = TextUtils.htmlEncode(msg.getMsgContent()).replaceAll("\\r\\n",
						"<br/>");
				content = content.replaceAll(" ", "&#160;");

				holder.contentMeTv.setText(Html.fromHtml(content));
			} else {
				holder.contentMeTv.setVisibility(View.GONE);
			}

			/**
			 * 长按弹出复制、重发、删除菜单
			 */
			holder.chatingMeRl.setTag(msg);
			// A long press on an own bubble opens the shared menu with copy, resend and delete as
			// they apply.
			holder.chatingMeRl.setOnLongClickListener(onLongClick);

			holder.timeMeTv.setText(msg.getMsgTime());

			// 消息云盘资源（文件/文件夹）
			List<BaseMyBoxBean> fsList = new ArrayList<BaseMyBoxBean>();
			fsList.addAll(msg.getMyFolders());
			fsList.addAll(msg.getMyFiles());
			if (fsList != null && fsList.size() > 0) {
				// The divider shows only when there is at least one attachment; otherwise it is
				// made INVISIBLE, which keeps its space, rather than GONE.
				holder.meLineView.setVisibility(View.VISIBLE);

				CommonUtils.log("i", "fsList==>mine", fsList.size() + "");

				for (int i = 0; i < fsList.size(); i++) {
					final BaseMyBoxBean bean = fsList.get(i);
					if (bean != null) {
						View view = this.mInflater.inflate(
								R.layout.act_attachment_item, null);
						TextView tv = (TextView) view
								.findViewById(R.id.attach_item_name_tv);
						ImageView image = (ImageView) view
								.findViewById(R.id.attach_item_header_iv);
						Bitmap itemIcon ;
						
						String displayName;

						// An own attachment counts as deleted only when the status is not 3, the
						// remote id is null or "-1", and the send tag is empty. For example,
						// status 1 with remote id "-1" and send tag "abc" still renders as a
						// normal attachment.
						if (msg.getSendingStatus() != 3
								&& (bean.getRemoteId() == null || bean
								.getRemoteId().equals("-1"))
								&& (msg.getSendTag() == null || msg.getSendTag().equals(""))) {
							// 已删除

							displayName = "该附件已删除";
							tv.setTextColor(Color.GRAY);
							image.setImageResource(R.drawable.ftype_deleted);

						} else if (msg.getSendingStatus() != 3 &&
								mOpenModuleBean != null
								&& !mOpenModuleBean.containsKey("my_space")) { 
							// 未开启空间功能，视为已删除
							
							displayName = "该附件已删除";
							tv.setTextColor(Color.GRAY);
							image.setImageResource(R.drawable.ftype_deleted);
						} else {
							/**
							 * 图标和Name
							 */
							if (bean.getType().equals("file")) {

								FileBean fileBean = (FileBean) bean;
								displayName = fileBean.getDisplayName();
								int type = fileBean.getFileType();
								// For fileType 1 the thumbnail cache is keyed by "1_" plus tempId,
								// falling back to the remote id when tempId is empty. A cache miss
								// or a null bitmap falls back to the generic icon picked by file
								// type and extension.
								if (type == 1) {
									String tempId = fileBean.getTempId();
									if (tempId == null || tempId.equals("")) {
										tempId = fileBean.getRemoteId();
									}
									PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
											.get("1_" + tempId);
									if (photoBean != null) {
										itemIcon = photoBean.getPhotoBitmap();
										if (itemIcon == null)
											itemIcon = DownLoadThumbnailTask
													.getFileBitmap(
															fileBean.getFileType(),
															fileBean.getExtType());
									} else
										itemIcon = DownLoadThumbnailTask
												.getFileBitmap(
														fileBean.getFileType(),
														fileBean.getExtType());
								} else
									itemIcon = DownLoadThumbnailTask
											.getFileBitmap(
													fileBean.getFileType(),
													fileBean.getExtType());

							} else {
								displayName = bean.getName();
								
								itemIcon = AppContextData.getInstance()
										.getFolderBitmapInstance();
							}
							image.setImageBitmap(itemIcon);
							
						}
						// Own attachment names get a " ; " separator and size 12; other senders'
						// attachments use size 13.
						tv.setText(displayName + " ; ");
						tv.setTextSize(12);
						// Tagging the attachment with its message lets a long press on it open the
						// same menu as the bubble.
						view.setTag(msg);
						view.setOnLongClickListener(onLongClick);
						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								String type = bean.getType();

								// A tap acts only on status 3 or on a valid remote id. Files then
								// open only at status 0, so on status 3 only folders respond.
								if (msg.getSendingStatus() == 3 || (bean.getRemoteId() != null && !bean.getRemoteId().equals("-1"))) {
									// 调用openfile页面
									if (type.equals("file")) {
										
										if (msg.getSendingStatus() == 0) {
											// For own files the source type is 1 and mDiskType is
											// 0; the user id and name are left as 0 and empty.
											skip2OpenFileAct(
													(FileBean) bean,
													1, 0,
													fsList, 0, "");
										}
									} // 调用openfolder页面
									else {

										// Own folders open in the user's own box screen by name
										// and remote id.
										Intent intent = new Intent(mContext, MainMyBoxActivity.class);
										intent.putExtra("folderName", bean.getName());
										intent.putExtra("folderRemoteId", bean.getRemoteId());
										mContext.startActivity(intent);
									}

								}

							}

						});
						holder.chatingMeFsRl.addView(view);
					}
				}
			} else {
				holder.meLineView.setVisibility(View.INVISIBLE);
			}

			// 我的头像
			holder.photoMeIb.setTag(msg);
			holder.photoMeIb.setOnClickListener(skip2MinePersonalCard);

			// Avatars are cached under "1_" plus the sender id. A missing entry or a null bitmap
			// shows the default header.
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + msg.getFromId());
			if (photoBean != null) {
				Bitmap headerBitmap = photoBean.getPhotoBitmap();
				if (headerBitmap == null) {
					holder.photoMeIb.setImageResource(R.drawable.default_header);
				} else {
					holder.photoMeIb.setImageBitmap(headerBitmap);
				}
			} else {
				holder.photoMeIb.setImageResource(R.drawable.default_header);
			}

			// Runs even when the text view is hidden; it then only spans whatever text the view
			// holds.
			extractUrl2Link(holder.contentMeTv);
		} else {
			// 他人的
			holder.chatingMeRl.setVisibility(View.GONE);
			holder.chatingOtherRl.setVisibility(View.VISIBLE);

			if (msg.getMsgContent()!=null && !msg.getMsgContent().equals("")) {
				holder.contentOtherTv.setVisibility(View.VISIBLE);

				String content = TextUtils.htmlEncode(msg.getMsgContent()).replaceAll("\\r\\n",
						"<br/>");
				content = content.replaceAll(" ", "&#160;");

				holder.contentOtherTv.setText(Html.fromHtml(content));

				if (msg.getMsgContent()!=null
						&& !msg.getMsgContent().equals("")) {
					// Other senders' bubbles get their own popup, built fresh on each press,
					// holding only the copy item.
					holder.chatingOtherRl
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {

									// 显示弹出窗口菜单
									QuickAction qa = new QuickAction(v, true);

									mCopyInfoAi.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											
											String content = TextUtils.htmlEncode(msg.getMsgContent())
													.replaceAll("\\r\\n",
															"<br/>");
											content = content.replaceAll(" ",
													"&#160;");

											// 得到剪贴板管理器
											ClipboardManager cmb = (ClipboardManager) mContext
													.getSystemService(Context.CLIPBOARD_SERVICE);
											cmb.setText(Html.fromHtml(content));

											qa.dismiss();
											
										}
										
									});
									qa.addActionItem(mCopyInfoAi);

									// show
									qa.show(1);

									return false;
								}

							});
				}
			} else {
				holder.contentOtherTv.setVisibility(View.GONE);
			}

			holder.timeOtherTv.setText(msg.getMsgTime());

			// 消息云盘资源（文件/文件夹）
			List<BaseMyBoxBean> fsList = new ArrayList<BaseMyBoxBean>();
			fsList.addAll(msg.getMyFolders());
			fsList.addAll(msg.getMyFiles());
			if (fsList != null && fsList.size() > 0) {
				holder.otherLineView.setVisibility(View.VISIBLE);

				CommonUtils.log("i", "fsList==>other", fsList.size() + "");// 所有的
																			// 附件列表个数

				for (int i = 0; i < fsList.size(); i++) {
					final BaseMyBoxBean bean = fsList.get(i);// 第i个附件（文件/文件夹）

					if (bean != null) {
						View view = this.mInflater.inflate(
								R.layout.act_attachment_item, null);
						TextView tv = (TextView) view
								.findViewById(R.id.attach_item_name_tv);
						ImageView image = (ImageView) view
								.findViewById(R.id.attach_item_header_iv);
						Bitmap itemIcon;
						String displayName;

						// Unlike own rows, only the remote id decides whether another sender's
						// attachment shows as deleted, with no status or send tag exception.
						if (bean.getRemoteId() == null
								|| bean.getRemoteId().equals("-1")) {

							displayName = "该附件已删除";

							image.setImageResource(R.drawable.ftype_deleted);
							tv.setTextColor(Color.GRAY);

						} else if (mOpenModuleBean != null
								&& !mOpenModuleBean.containsKey("my_space")) { // 未开启空间功能，视为已删除

							displayName = "该附件已删除";

							tv.setTextColor(Color.GRAY);
							image.setImageResource(R.drawable.ftype_deleted);

						} else {// 附件正常情况

							/**
							 * 图标和Name
							 */
							if (bean.getType().equals("file")) {

								FileBean fileBean = (FileBean) bean;
								displayName = fileBean.getDisplayName();
								int type = fileBean.getFileType();
								if (type == 1) {
									// Here the thumbnail key always uses the remote id, since no
									// tempId fallback applies.
									PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
											.get("1_" + fileBean.getRemoteId());
									if (photoBean != null) {
										itemIcon = photoBean.getPhotoBitmap();
										if (itemIcon == null)
											itemIcon = DownLoadThumbnailTask
													.getFileBitmap(
															fileBean.getFileType(),
															fileBean.getExtType());
									} else
										itemIcon = DownLoadThumbnailTask
												.getFileBitmap(
														fileBean.getFileType(),
														fileBean.getExtType());
								} else
									itemIcon = DownLoadThumbnailTask
											.getFileBitmap(
													fileBean.getFileType(),
													fileBean.getExtType());

							} else {
								displayName = bean.getName();
								itemIcon = AppContextData.getInstance()
										.getFolderBitmapInstance();
							}
							image.setImageBitmap(itemIcon);
							// Attachments that open normally get a blue name; deleted ones stay
							// gray.
							tv.setTextColor(Color.parseColor("#3383ce"));

						}
						tv.setText(displayName + " ; ");
						tv.setTextSize(13);

						// Other senders' attachment views get a click listener but no long-press
						// menu.
						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								String type = bean.getType();

								if (bean.getRemoteId() != null
										&& !bean.getRemoteId().equals("-1")) {
									// 调用openfile页面

									if (type.equals("file")) {
										FileBean file = (FileBean) bean;
										// Another sender's file opens only with a non-empty
										// extension and status 0, and it passes mDiskType 1.
										if (file.getExtType() != null && !file.getExtType().equals("")&&msg.getSendingStatus() == 0) {
											skip2OpenFileAct((FileBean) bean,
													1,
													1, fsList,
													msg.getFromId(),
													msg.getFromName());
										}
									}
									// 调用openfolder页面
									else {

										// Another sender's folder opens in the shared-file screen
										// with the sender's id and this adapter's mFromName.
										Intent intent = new Intent(mContext, ViewOthersShareFileActivity.class);
										intent.putExtra("folderName", bean.getName());
										intent.putExtra("folderRemoteId",bean.getRemoteId());
										intent.putExtra("userId",msg.getFromId());
										intent.putExtra("userName", mFromName);
										mContext.startActivity(intent);
									}

								}

							}

						});

						holder.chatingOtherFsRl.addView(view);
					}
				}
			} else {
				holder.otherLineView.setVisibility(View.INVISIBLE);
			}

			holder.photoOtherIb.setTag(msg);
			holder.photoOtherIb.setOnClickListener(skip2MinePersonalCard);

			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + msg.getFromId());
			
			if (photoBean != null) {
				Bitmap headerBitmap = photoBean.getPhotoBitmap();
				if (headerBitmap == null) {
					holder.photoOtherIb.setImageResource(R.drawable.default_header);
				} else {
					holder.photoOtherIb.setImageBitmap(headerBitmap);
				}
			} else {
				holder.photoOtherIb.setImageResource(R.drawable.default_header);
			}

			extractUrl2Link(holder.contentOtherTv);
		}

		return convertView;
	}

	/**
	 * Holds both halves of the row layout; getView fills one half and hides the other according to
	 * who sent the message.
	 */
	private static class ViewHolder {
		// 我的聊天窗口
		public LinearLayout chatingMeRl;
		public ImageView photoMeIb;
		public EmoticonTextView contentMeTv;
		public TextView timeMeTv;
		public LinearLayout chatingMeFsRl;
		public ImageView sendStatusIv;
		public ProgressBar sendStatusPb;
		
		// 其他人的聊天窗口
		public LinearLayout chatingOtherRl;
		public ImageView photoOtherIb;
		public EmoticonTextView contentOtherTv;
		public TextView timeOtherTv;
		public LinearLayout chatingOtherFsRl;

		public View otherLineView;// 分割线
		public View meLineView;// 分割线
	}

}
