/*
 * Shows one announcement's details, fetched from the server by its id. onCreate reads the intent
 * extras, registers a thumbnail-refresh receiver, binds the views and starts
 * GetAnnounceInfoAsyncTask. On success that task stores mAnnounceBean, calls refreshUI to fill the
 * text fields and build one row per attachment, and broadcasts that the announcement was read.
 * Image attachments get thumbnails through DownLoadThumbnailTask, whose shared mFileBitmap cache
 * is read both when rows are built and when the "THUMBNAIL_FINISH" broadcast arrives. The receipt
 * and delete buttons appear only to the announcement's owner, and only when the extra value is 2.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.homepage.TweetAdapter;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.api.AnnounceApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.ShowTime;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类表示公告详情Activity
 */
public class AnnounceInfoActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
	 * destroying an older instance never clears a newer one.
	 */
	public static AnnounceInfoActivity mInstance = null; // 在其他类中获取该Activity

	private Context mContext;// Activity上下文
	private String mAnnonceId; // 公告Id
	/**
	 * Read from the "isManager" extra, with a default of 0; refreshUI checks only for the value 2.
	 */
	private int isAnnounceType = 0; // 0代表不是处理公告,1代表接受公告,2代表我的公告
	private ShowTime mShowTime = new ShowTime(); // 刷新公告的时间

	private UserBean mUserBean;// 存网盘用户数据
	private AnnounceBean mAnnounceBean;// 公告离线数据

	private LayoutInflater mInflater = null;
	/**
	 * Used by the attachment click handler to choose between web preview and the file detail
	 * screen.
	 */
	FileUtil fileUtil = new FileUtil(); // 类型判断
	/**
	 * Holds the last attachment sent to web preview.
	 */
	private FileBean mFileTmpBean = null; // 详情页面文件信息
	/**
	 * Created in onCreate after setViews, so it exists before any long press can occur; each long
	 * press rebinds its click listener to that press's popup.
	 */
	private ActionItem mCopyInfoAi; // 长按弹层选项

	/** 配件部分的控件 */
	private TextView mTitleTv; // 公告标题
	private TextView mTimeTv; // 发布时间
	private TextView mAuthorTv; // 发布者
	private TextView mTargetsTv; // 公告范围
	private TextView mContentTv; // 公告内容

	private LinearLayout mAttenchLL; // 附件容器
	private RelativeLayout mAttenchAllRl; // 外廓
	private RelativeLayout mTargetsRl; // 公告范围
	private LinearLayout mOptionRl; // 底部按钮

	private Button mBackBtn; // 返回
	private Button mViewBtn; // 查看
	private Button mDelBtn; // 删除

	/**
	 * Registered once in initData and unregistered in onDestroy.
	 */
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;// 缩略图回调广播

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_announceinfo);

		// mContext must be assigned before initData, which registers the receiver through it.
		mContext = this;
		mInstance = this;

		initData();
		// findViews must run before setViews, which attaches listeners to the views it finds; the
		// fetch task is started last because its result is drawn into those views.
		findViews();
		setViews();

		// The copy item is reused for every long press on the content text.
		mCopyInfoAi = new ActionItem();
		mCopyInfoAi.setTitle("复制信息");
		mCopyInfoAi.setBgResId(R.drawable.options_copy);

		// 任务，下载缓存，刷新用户界面
		new GetAnnounceInfoAsyncTask().execute();
	}

	private void initData() {
		// If the extra is missing, getStringExtra returns null, and that null id is what the API
		// calls receive.
		mAnnonceId = getIntent().getStringExtra("mAnnonceId");
		isAnnounceType = getIntent().getIntExtra("isManager", 0);

		mUserBean = AppContextData.getInstance().getUserBeanInstance();

		mInflater = LayoutInflater.from(this);

		if (mThumbnailRefreshRecevier == null) {
			// 缩略图下载回调，刷新
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			// A broadcast can arrive before the announcement has loaded; onReceive then does
			// nothing because mAnnounceBean is still null.
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
	}

	private void findViews() {
		mTitleTv = (TextView) findViewById(R.id.act_announce_info_title_tv);
		mTimeTv = (TextView) findViewById(R.id.act_announce_info_time_tv);
		mAuthorTv = (TextView) findViewById(R.id.act_announce_info_author_tv);
		mTargetsTv = (TextView) findViewById(R.id.act_announce_info_targets_tv);
		mContentTv = (TextView) findViewById(R.id.act_announce_info_content_tv);

		mAttenchLL = (LinearLayout) findViewById(R.id.act_announce_info_fs_ll);
		mAttenchAllRl = (RelativeLayout) findViewById(R.id.act_announce_info_attenchment_rl);
		mTargetsRl = (RelativeLayout) findViewById(R.id.act_announce_info_targets_rl);
		mOptionRl = (LinearLayout) findViewById(R.id.act_announce_info_option_rl);

		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mViewBtn = (Button) findViewById(R.id.act_announce_info_view_btn);
		mDelBtn = (Button) findViewById(R.id.act_announce_info_del_btn);
	}

	private void setViews() {
		// All three buttons share one listener that dispatches on the view id.
		mBackBtn.setOnClickListener(onClick);
		mViewBtn.setOnClickListener(onClick);
		mDelBtn.setOnClickListener(onClick);

		mContentTv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A new popup is built on each long press, and the copy item's listener captures
				// it so that it can dismiss that popup.
				final QuickAction qa = new QuickAction(v, true);
				mCopyInfoAi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						try {
							// The displayed text is run through Html.fromHtml again before
							// copying, so any markup left in it is reduced to plain text.
							cmb.setText(Html.fromHtml(mContentTv.getText()
									.toString()));
						} catch (Exception e) {
							cmb.setText(Html.fromHtml(mContentTv.getText()
									.toString()));
						}
						qa.dismiss();
					}
				});
				qa.addActionItem(mCopyInfoAi);
				qa.show(1);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	/**
	 * Precondition: mAnnounceBean is non-null, because this is only called after a successful
	 * load. Any field that is null or empty leaves the view's layout default in place.
	 */
	private void refreshUI() {
		if (mAnnounceBean.getTitle() != null
				&& !mAnnounceBean.getTitle().equals("")) {
			// 有些在线数据里面会有HTML语法的干扰
			mTitleTv.setText(Html.fromHtml(mAnnounceBean.getTitle()));
		}
		if (mAnnounceBean.getFromObj() != null
				&& !mAnnounceBean.getFromObj().equals("")) {
			// The author name is shown with a leading dash, e.g. "—Admin".
			mAuthorTv.setText("—" + mAnnounceBean.getFromObj());
		}
		if (mAnnounceBean.getContent() != null
				&& !mAnnounceBean.getContent().equals("")) {
			// Carriage-return pairs are turned into <br/> before lone newlines; in the other order
			// each \r\n would leave a stray \r. Spaces become &#160; because Html.fromHtml
			// collapses runs of whitespace, so "a  b\r\nc" is rendered from
			// "a&#160;&#160;b<br/>c".
			String content = mAnnounceBean.getContent()
					.replaceAll("\\r\\n", "<br/>");
			// 要替换掉换行符
			content = content.replaceAll("\\n", "<br/>");
			// 要替换掉空格符
			content = content.replaceAll(" ", "&#160;");
			// 显示的时候就应该用可以换行的,这个的意思是把里面的内容当html渲染出来
			mContentTv.setText(Html.fromHtml(content));
		}
		if (mAnnounceBean.getCreateTime() != null
				&& !mAnnounceBean.getCreateTime().equals("")) {
			// The raw create-time string is formatted by ShowTime before it is displayed.
			mTimeTv.setText(mShowTime.showTime(mAnnounceBean.getCreateTime()));
		}

		// Attachment rows are rebuilt on every refresh, before the owner-only parts are shown or
		// hidden.
		createAttenchView();

		// 如果是自己发布的公告,而且是公告管理页面进来的
		if (mAnnounceBean.getOwnerId() == mUserBean.getRemoteId()
				&& isAnnounceType == 2) {
			mTargetsRl.setVisibility(View.VISIBLE);
			mOptionRl.setVisibility(View.VISIBLE);
			// Concatenation with "" turns the targets value into display text.
			mTargetsTv.setText(mAnnounceBean.getTargets() + "");
		} else {
			mTargetsRl.setVisibility(View.GONE);
			mOptionRl.setVisibility(View.GONE);
		}
	}

	/**
	 * 创建配件视图
	 */
	private void createAttenchView() {
		// A null or empty file list hides the whole attachment section; otherwise the old rows are
		// removed first, so a refresh does not duplicate them.
		List<BaseMyBoxBean> list = mAnnounceBean.getFileList();
		if (list == null || list.size() == 0) {
			mAttenchAllRl.setVisibility(View.GONE);
			return;
		}
		mAttenchAllRl.setVisibility(View.VISIBLE);
		mAttenchLL.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			// Every entry is cast to FileBean, so the list is expected to hold only FileBean
			// items.
			FileBean box = (FileBean) list.get(i);
			View convertView = mInflater.inflate(
					R.layout.act_tweet_info_list_item, null);
			ImageView headerIv = (ImageView) convertView
					.findViewById(R.id.act_tweet_info_list_item_header_iv);
			TextView fNameTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_list_item_fname_tv);
			ImageButton goInfo=(ImageButton) convertView.findViewById(R.id.act_tweet_info_list_item_go_finfo);
			
			String remoteId = box.getRemoteId();
			// A remote id of "-1" marks a deleted file: its name is shown without an extension,
			// the detail arrow is hidden, the deleted-file icon is shown and no click listener is
			// attached.
			if (remoteId.equals("-1")) {
				// 显示删除的文件
				fNameTv.setText(box.getName() + "");
				goInfo.setVisibility(View.GONE);
				headerIv.setImageBitmap(null);
				headerIv.setBackgroundResource(R.drawable.ftype_deleted);
				headerIv.setTag(list.get(i));
				convertView.setTag(list.get(i));
				mAttenchLL.addView(convertView);
			} else {
				fNameTv.setText(box.getName() + "." + box.getExtType());
				goInfo.setVisibility(View.VISIBLE);
				// For images (file type 1), the cache is read with the same key that the receiver
				// uses, e.g. remote id "42" gives "3_42". If no bitmap is cached yet, the type
				// icon is shown until a thumbnail broadcast arrives.
				if (box.getFileType() == 1) {
					// 如果是图片显示缩略图
					PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
							.get("3_" + remoteId);
					if (photoBean != null) {
						Bitmap bitmap = photoBean.getPhotoBitmap();
						if (bitmap != null) {
							headerIv.setImageBitmap(bitmap);
							headerIv.setBackgroundResource(R.drawable.bg_alpha);
						} else {
							TweetAdapter.setBackground(box, headerIv);
						}
					} else {
						TweetAdapter.setBackground(box, headerIv);
					}
				} else {
					// 如果是文件显示默认图标
					TweetAdapter.setBackground(box, headerIv);
				}
				// The bean is tagged on both views: the click listener reads the row's tag, and
				// the receiver reads the image's tag.
				headerIv.setTag(list.get(i));
				convertView.setTag(list.get(i));
				// 设置Item中所有控件的点击事件
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bean comes from the clicked view's tag, not from the loop variable.
						BaseMyBoxBean box = (BaseMyBoxBean) v.getTag();// 取出Item中的数据
						if (box.getType().equals("file")) {
							FileBean file = (FileBean) box;
							// Previewable types open the web preview with JSON built from this
							// single file. Other types open PreviewFileActivity with JSON built
							// from the whole attachment list, and with the announcement id as
							// extra_id.
							if(fileUtil.isPreviewType(file.getExtType())){
								mFileTmpBean = file;
								List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
								list.add(mFileTmpBean);
								FcommonJson s = new FcommonJson();
								String dataJson = s.generatePreViewInfoStr(list);
								// 预览网址
								new GetPreviewUrlAsyncTask().execute(file.getRemoteId(),file.getDisplayName(),dataJson);
							}else{
								// 打开文件详情
								
								FcommonJson s = new FcommonJson();
								// This list is the outer attachment list, deleted entries
								// included, not the one-item list above.
								String dataJson = s.generatePreViewInfoStr(list);
								Intent intent = new Intent(mContext, PreviewFileActivity.class); // 跳转到预览
								intent.putExtra("mFileSrcType", 3);
								intent.putExtra("fileReomteId", box.getRemoteId()); // 标示网络资源ID
								intent.putExtra("preViewDataJson", dataJson);
								intent.putExtra("mDiskType", 3);
								intent.putExtra("mCircleId", "");
								intent.putExtra("extra_id",mAnnonceId);
								
								mContext.startActivity(intent);
							}
						}
					}
				});
				mAttenchLL.addView(convertView);
			}
		}
		// 下载配件图片
		loadThumbnail(list);
	}

	/** 添加到可读数据 */
	private void addBean2ReadData() {
		// 向Tab冒泡数据
		Intent intent1 = new Intent("ANNOUNCE_READ_SUCCESS");
		// Called after every successful load, and sends two broadcasts: a read notice, and a
		// notice with the delete action whose isDel is false, so receivers of that action must
		// check the flag.
		Bundle bundle1 = new Bundle();
		bundle1.putString("announceId", mAnnonceId);
		intent1.putExtras(bundle1);
		sendBroadcast(intent1);

		// 向公告管理冒泡数据
		Intent intent2 = new Intent("ANNOUNCE_DELETE_SUCCESS");
		Bundle bundle = new Bundle();
		bundle.putString("announceId", mAnnonceId);
		bundle.putBoolean("isDel", false);
		intent2.putExtras(bundle);
		sendBroadcast(intent2);
	}

	/** 删除该对象弹出框 */
	private void delItemObjDlg() {
		// Deletion starts only from the confirm button; cancel simply closes the dialog.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
		warningDialog.show();
		warningDialog.setTitle("提示");
		warningDialog.setMessage("确定删除该公告？");
		warningDialog.setSureClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The task is started before the dialog is dismissed; the task shows its own
				// waiting dialog.
				new DelAnnounceAsyncTask().execute();
				warningDialog.dismiss();
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * 按钮点击事件
	 * 
	 */
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回
			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			// 查看公告回执人员列表
			case R.id.act_announce_info_view_btn:
				// MainMembersActivity gets only the announcement id.
				Intent intent = new Intent(AnnounceInfoActivity.this,
						MainMembersActivity.class);
				intent.putExtra("announceId", mAnnonceId);
				startActivity(intent);
				break;
			// 删除公告
			case R.id.act_announce_info_del_btn:
				delItemObjDlg();
				break;
			}
		}
	};

	/**
	 * 删除公告的异步类
	 * 
	 */
	private class DelAnnounceAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * The execute parameters are unused; the id is read from mAnnonceId. On "success" the task
		 * broadcasts the delete with isDel true and closes this screen; any other result goes to
		 * TabMainActivity.mInstance.handleResultInfo, which must be non-null at that point.
		 */
		WaitingDialog dlg = null;
		AnnounceApi announceApi = new AnnounceApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			return announceApi.deleteAnnounce(mAnnonceId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The waiting dialog is closed before either outcome is handled.
			dlg.closeDlg();
			if (result.equals("success")) {
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("ANNOUNCE_DELETE_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("announceId", mAnnonceId);
				bundle.putBoolean("isDel", true);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				finish();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						announceApi.getResponseCode());
			}
		}
	}

	/**
	 * 获取公告详情的异步类
	 * 
	 */
	private class GetAnnounceInfoAsyncTask extends
			AsyncTask<String, String, String> {
		/**
		 * The load has three outcomes: "success" fills the screen; the server's not-found message
		 * is shown as a toast and the screen closes; any other result goes to the shared result
		 * handler.
		 */
		WaitingDialog dlg = null;
		AnnounceApi announceApi = new AnnounceApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			return announceApi.announceInfo(mAnnonceId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dlg.closeDlg();
			if (result.equals("success")) {
				// 异步任务保持原子性,因此后面需要重新赋值
				mAnnounceBean = announceApi.getAnnouceInfo();
				refreshUI();
				// 通知公告已读
				addBean2ReadData();
			} else if (result.equals("该公告不存在")) {
				// The result string itself is the toast text.
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						announceApi.getResponseCode());
			}
		}
	}

	/** 获得该文件的缩略图 */
	private void loadThumbnail(List<BaseMyBoxBean> fileList) {
		// Builds one download request per image attachment, of type 3, keyed by its remote id,
		// with its extension, size and local path. A single DownLoadThumbnailTask is started, and
		// only when at least one image exists.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean box : fileList) {
			if (box.getType().equals("file")) {
				FileBean fileBean = (FileBean) box;
				int fileType = fileBean.getFileType();
				if (fileType == 1) {// 是图片,下载缩略图
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(3);
					photoBean.setPhotoId(fileBean.getRemoteId());
					photoBean.setKey(fileBean.getRemoteId());
					photoBean.setExtType(fileBean.getExtType());
					photoBean.setSize(fileBean.getSize());
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}
		// No task is started when the list holds no images.
		if (photos.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask
					.setDownType(3);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/** 下载一张图片线程的回调广播 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		/**
		 * Each broadcast rescans every attachment row rather than only the finished image. This
		 * relies on the row layout: a LinearLayout root whose second child is a LinearLayout whose
		 * first child is the image.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAnnounceBean != null) {
				int attenchViewCount = mAttenchLL.getChildCount();
				// The count is taken before the loop; the loop only reads the rows and never adds
				// or removes any.
				for (int i = 0; i < attenchViewCount; i++) {
					LinearLayout everyItemLl = (LinearLayout) mAttenchLL
							.getChildAt(i);
					LinearLayout everyItemCenterLl = (LinearLayout) everyItemLl
							.getChildAt(1);
					ImageView imageIv = (ImageView) everyItemCenterLl
							.getChildAt(0);
					// A missing image view ends the whole scan, not just this row.
					if (imageIv == null) {
						return;
					}
					BaseMyBoxBean box = (BaseMyBoxBean) imageIv.getTag();
					FileBean fileBean = (FileBean) box;
					// Deleted files keep their deleted icon and are never refreshed.
					if (fileBean.getRemoteId().equals("-1")) {
						continue;
					}
					// A cached bitmap replaces the icon; otherwise the type icon is set again.
					if (fileBean.getFileType() == 1) {// 是图片,下载缩略图
						PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
								.get("3_" + fileBean.getRemoteId());
						if (photoBean != null) {
							Bitmap bitmap = photoBean.getPhotoBitmap();
							if (bitmap != null) {
								imageIv.setImageBitmap(bitmap);
								imageIv.setBackgroundResource(R.drawable.bg_alpha);
							} else {
								TweetAdapter.setBackground(fileBean, imageIv);
							}
						} else {
							TweetAdapter.setBackground(fileBean, imageIv);
						}
					} else {
						TweetAdapter.setBackground(fileBean, imageIv);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mThumbnailRefreshRecevier != null) {
			// Unregistering here matches the single registration in initData.
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		// mInstance is cleared only when it still refers to this activity.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the web preview screen. doInBackground only copies the file id, display name and
	 * preview JSON into fields for onPostExecute, and it always returns "success".
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String>{
		
		PreviewApi previewApi = null;
		String fileName = "";
		String dataJson = "";
		String fileId = "";
		WaitingDialog dlg = null;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// The URL is read from the PreviewApi instance created in onPreExecute. It is
				// passed on with the same source and disk type 3 extras used by the detail path,
				// plus is_form false.
				String url = previewApi.getPreviewUrl();
				Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", 3);
				intent.putExtra("mCircleId", "");
				intent.putExtra("mFileSrcType", 3);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id",mAnnonceId);
				startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed"+ url);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}

		
		
	}
}
