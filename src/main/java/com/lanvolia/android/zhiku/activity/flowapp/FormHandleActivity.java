/*
 * Lets the current handler of a form enter an opinion note and attach files before the form is
 * passed on. Intent extras set which of the note and attachment sections are shown and which title
 * text is used. Attachments picked from the camera, album, local storage or personal cloud disk go
 * into maps. Those maps are merged into one list for the adapter. Submitting checks the note and
 * the network, then runs a server permission check on a background thread; on success the note and
 * files are packed into an item on the shared publish queue and the screen closes.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called with extras such as form_remote_id, handle_type, form_step and form_info_json. These
 * fields are read later, both by the permission check and by the queued item.
 */
public class FormHandleActivity extends BaseActivity {

	private Button mBackBtn;
	private Button mSubmitBtn;
	private TextView mTitleTv;
	private RelativeLayout mNoteRl;
	private RelativeLayout mAttachRl;
	private EditText mInputEt;
	private Button mAddAttachBtn;
	private ListView mAttachLv;

	private int mHandleType  = 0;  //表单的操作方式
	private int mFormStatus = 0;   //表单的状态
	private String mFormName = "";  //表单名称
	private int mInfoType = 0; //1:有留言信息无附件 2：有附件无留言  0:都有 3:都无
	private int mStep = 0;   //当前角色需要执行的操作
	/**
	 * Sent to the permission check. Also used as the queued item's circle id and as the prefix of
	 * each uploaded file's temp id.
	 */
	private String mFormRemoteId = "";
	private String mFormInfoJson = "";
	private Context mContext;

	private FormEditBaseInfoCommonFsAdapter mAdapter;

	/**
	 * The list the adapter displays. refreshData rebuilds it from the maps on every change, so add
	 * files to the maps, not here.
	 */
	private List<BaseMyBoxBean> mBoxsAll = new ArrayList<BaseMyBoxBean>();
	private Map<String, BaseMyBoxBean> mBoxsMine = new HashMap<String, BaseMyBoxBean>(); // 实体文件
	private Map<String, FileBean> mBoxsSDCard = new HashMap<String, FileBean>(); // sd卡文件
	private Map<String, BaseMyBoxBean> mBoxsCircle = new HashMap<String, BaseMyBoxBean>(); // 圈皮文件
	/**
	 * Per-user folder that camera photos are written into, built once in onCreate.
	 */
	private String mCacheFolder;

	/**
	 * Rebuilt on every sendUpdate call and handed to the queue through TempSendObj.
	 */
	private FormRecordBean mFormRecordBean;
	// 请求从本地上传
	private static final int RESULT_SDCARD_CODE = 4024;
	// 请求从我的网盘选择文件
	private static final int RESULT_MINE_DISK_CODE = 4021;
	// 请求拍照上传的状态码
	private static final int RESULT_CAMERA_CODE = 4022;
	// 请求从相册上传的状态码
	private static final int RESULT_ALBUM_CODE = 4023;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_formhandle);
		mContext = this;
		if (savedInstanceState != null) {
			// The camera result handler finds the photo by this path, so it is restored here if
			// the activity was recreated while the camera app was in front.
			mCameraPicPath = savedInstanceState.getString("camera_pic_path");
		}
		mFormRemoteId = getIntent().getStringExtra("form_remote_id");
		mHandleType = getIntent().getIntExtra("handle_type", 0);
		mFormStatus = getIntent().getIntExtra("form_status", 0);
		mStep = getIntent().getIntExtra("form_step", 0);
		mFormInfoJson = getIntent().getStringExtra("form_info_json");
		mFormName = getIntent().getStringExtra("form_name");
		// Both flags default to true, so an intent without them shows both sections and mInfoType
		// becomes 0.
		boolean isReplyAllowNote = getIntent().getBooleanExtra(
				"is_apply_allow_note", true); // 是否允许填写留言
		boolean isReplyAllowAttach = getIntent().getBooleanExtra(
				"is_apply_allow_attach", true); // 是否允许上传附件

		// If the intent disallows both notes and attachments, mInfoType is 3 and both sections
		// are hidden.
		if (isReplyAllowNote && isReplyAllowAttach) {
			mInfoType = 0;
		} else if (isReplyAllowNote && !isReplyAllowAttach) {
			mInfoType = 1;
		} else if (!isReplyAllowNote && isReplyAllowAttach) {
			mInfoType = 2;
		} else {
			mInfoType = 3;
		}

		// For example, user remote id 42 gives GENERAL_ZHIKU_PATH + "42/files/".
		this.mCacheFolder = FolderUtil.GENERAL_ZHIKU_PATH
				+ AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId() + "/files/";

		// findViews must run first because setViews dereferences every view it looks up.
		findViews();
		setViews();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_pic_path", mCameraPicPath);
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.tabact_main_topbar_right_btn);
		mTitleTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);
		mNoteRl = (RelativeLayout) findViewById(R.id.act_formhandle_note_rl);
		mAttachRl = (RelativeLayout) findViewById(R.id.act_formhandle_attach_rl);
		mInputEt = (EditText) findViewById(R.id.act_formhandle_topbar_input_note_et);
		mAddAttachBtn = (Button) findViewById(R.id.act_formhandle_topbar_attach_btn);
		mAttachLv = (ListView) findViewById(R.id.act_formhandle_topbar_attach_lv);
	}

	private void setViews() {
		switch (mInfoType) {
		case 0:
			mNoteRl.setVisibility(View.VISIBLE);
			mAttachRl.setVisibility(View.VISIBLE);
			break;
		case 1:
			mNoteRl.setVisibility(View.VISIBLE);
			mAttachRl.setVisibility(View.GONE);
			break;
		case 2:
			mNoteRl.setVisibility(View.GONE);
			mAttachRl.setVisibility(View.VISIBLE);
			break;
		case 3:
			mNoteRl.setVisibility(View.GONE);
			mAttachRl.setVisibility(View.GONE);
			break;

		}

		// Handle types other than 2, 3 and 4 keep whatever title, button and hint text the layout
		// defines.
		switch (mHandleType) {
		case 2: // 同意
			mTitleTv.setText("同意");
			mSubmitBtn.setText("同意");
			mInputEt.setHint("同意");
			break;
		case 3: // 退回
			mTitleTv.setText("退回");
			mSubmitBtn.setText("退回");
			mInputEt.setHint("退回");
			break;
		case 4:// 退回发起人
			mTitleTv.setText("退回发起人");
			mSubmitBtn.setText("退回发起人");
			mInputEt.setHint("退回发起人");
			break;
		}
		mBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mAddAttachBtn.setOnClickListener(chooseFilesClick);
		// refreshData dereferences mAdapter, and this is the only place it is built, so the
		// adapter exists whenever mInfoType is not 1.
		if (mInfoType != 1) {
			mAdapter = new FormEditBaseInfoCommonFsAdapter(mContext, mBoxsAll,
					mBoxsMine, mBoxsSDCard, mBoxsCircle);
			mAttachLv.setAdapter(mAdapter);
			refreshData();
		}
	}

	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabact_main_topbar_back_btn: // topbar返回
				finish();
				break;
			case R.id.tabact_main_topbar_right_btn: // topbar右键
				// Types 2 and 3 have no note field, so they go straight to the network check with
				// no length or emptiness test.
				switch (mInfoType) {
				case 0:
				case 1:
					// Blank or whitespace-only text is refused, but the 500 limit counts the
					// untrimmed text, so 499 letters plus two spaces (501) is refused.
					String noteStr = mInputEt.getText().toString();
					if (noteStr == null || noteStr.trim().equals("")) {
						Toast.makeText(mContext, "意见不能为空", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (noteStr.length() > 500) {
							Toast.makeText(mContext, "意见内容不能超过500",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!ListenNetState.haveInternet()) {
								Toast.makeText(mContext,
										"网络连接失败，请检查网络设置",
										Toast.LENGTH_SHORT).show();
							} else {
								// Nothing is queued here; sendUpdate runs only from the task's
								// success branch.
								new CheckFormAuthAsyncTask().execute();
							}
						}
					}
					break;
				case 2:
				case 3:
					if (!ListenNetState.haveInternet()) {
						Toast.makeText(mContext,
								"网络连接失败，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					} else {
						new CheckFormAuthAsyncTask().execute();
					}
					break;
				}
				break;
			}
		}
	};

	private OnClickListener chooseFilesClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The array order must match the which values 0 to 3 handled in the switch below.
			final String[] item = { "拍照上传", "从相册上传", "从本地上传", "从我的云盘选择" };
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// 拍照上传
						Intent intentCamera = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 存储照片的文件夹
						File out = new File(mCacheFolder);
						if (!out.exists()) {
							out.mkdirs();
						}
						// The name is the current time in milliseconds, an underscore, the user
						// remote id and ".png". Keeping it in mCameraPicPath lets the result
						// handler find the file the camera wrote.
						String cameraName = new Date().getTime() + "_"
								+ AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId()
								+ ".png";
						mCameraPicPath = mCacheFolder + cameraName;
						File uri = new File(out, cameraName);
						// 将拍照选择的图片路径放入intent
						intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(uri));
						startActivityForResult(intentCamera,
								RESULT_CAMERA_CODE);
						break;
					case 1:
						Intent intentPic = new Intent(mContext,
								PhotoAlbumActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("btn_title", "上传");
						intentPic.putExtras(bundle);
						startActivityForResult(intentPic, RESULT_ALBUM_CODE);
						break;
					case 2:
						Intent sdCardIntent = new Intent(mContext,
								ChooseSdcardFileCommonActivity.class);
						startActivityForResult(sdCardIntent,
								RESULT_SDCARD_CODE);
						break;
					case 3:
						Intent myIntent = new Intent(mContext,
								ChooseSpaceFileMineCommonActivity.class);
						myIntent.putExtra("btnText", "确定");
						myIntent.putExtra("choose_file_only", true);
						startActivityForResult(myIntent, RESULT_MINE_DISK_CODE);

						break;
					default:
						break;
					}
				}
			};
			new AlertDialog.Builder(mContext).setTitle("请选择")
					.setItems(item, onClick).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picker results are dropped without touching the maps.
		if (resultCode == RESULT_OK) {
			FcommonJson json = new FcommonJson();
			switch (requestCode) {
			case RESULT_MINE_DISK_CODE:// 请求从我的网盘选择文件
				// Cloud disk files are keyed by remote id, so picking the same file again replaces
				// the entry instead of listing it twice.
				String myBoxDate = data.getExtras().getString("jsonStr");
				List<BaseMyBoxBean> list = json.parseFileBean(myBoxDate);
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						BaseMyBoxBean box = list.get(i);
						mBoxsMine.put(box.getRemoteId(), box);
					}
					refreshData();
				}
				break;
			// The photo is not added here. It is opened in PictureViewActivity under
			// RESULT_ALBUM_CODE, so the confirmed picture comes back through the album branch
			// below.
			case RESULT_CAMERA_CODE:
				if (mCameraPicPath != null) {
					File f = new File(mCameraPicPath);
					if (f.exists()) {
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("pic_path", mCameraPicPath);
							jsonArray.put(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(mContext,
								PictureViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("pics_json", jsonArray.toString());
						intent.putExtras(bundle);
						startActivityForResult(intent, RESULT_ALBUM_CODE);
					}
				}

				break;
			// Each pic_path that exists becomes a FileBean split at the last dot, so "123_42.png"
			// gives name "123_42" and type "png". It is keyed by local path, so the same picture
			// chosen twice is kept once.
			case RESULT_ALBUM_CODE:
				String pic_data = data.getExtras().getString("pic_data");
				try {
					JSONArray jsonArray = new JSONArray(pic_data);
					int len = jsonArray.length();
					JSONObject jsonObject;
					String picPath;
					File file;
					for (int i = 0; i < len; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						picPath = jsonObject.getString("pic_path");
						file = new File(picPath);
						if (file.exists()) {
							FileBean fileBean = new FileBean();
							String dispalyName = file.getName();
							int lastIndex = dispalyName.lastIndexOf(".");
							fileBean.setName(dispalyName.substring(0,
									lastIndex));
							fileBean.setExtType(dispalyName.substring(
									lastIndex + 1, dispalyName.length()));
							fileBean.setSize(file.length());
							fileBean.setLocalPath(picPath);
							mBoxsSDCard.put(fileBean.getLocalPath(), fileBean);
						} else {
							// A missing file only shows a toast; the remaining entries are still
							// processed.
							new HyCloudToast().show("文件不存在,请刷新图库");
						}
					}
					refreshData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case RESULT_SDCARD_CODE:
				// Local files share mBoxsSDCard with album pictures, keyed by local path, so the
				// same file from either source is stored once.
				String fileList = data.getExtras().getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);
				if (files != null && files.size() > 0) {
					for (int i = 0; i < files.size(); i++) {
						FileBean box = files.get(i);
						mBoxsSDCard.put(box.getLocalPath(), box);
					}
					refreshData();
				}
				break;

			}

		}
	}

	/**
	 * Cloud disk entries are added before local ones. Within each group the order follows HashMap
	 * iteration, not the order of picking.
	 */
	private void refreshData() {
		mBoxsAll.clear();
		Set<?> set1 = mBoxsMine.entrySet();
		Iterator<?> it1 = set1.iterator();
		Map.Entry<?, ?> entry;
		BaseMyBoxBean value;
		while (it1.hasNext()) {
			entry = (Entry<?, ?>) it1.next();
			value = (BaseMyBoxBean) entry.getValue();
			mBoxsAll.add(value);
		}

		Set<?> set2 = mBoxsSDCard.entrySet();
		Iterator<?> it2 = set2.iterator();
		Map.Entry<?, ?> entry2;
		BaseMyBoxBean value2;

		while (it2.hasNext()) {
			entry2 = (Entry<?, ?>) it2.next();
			value2 = (BaseMyBoxBean) entry2.getValue();
			mBoxsAll.add(value2);
		}

		// Dereferences mAdapter, which setViews only builds when mInfoType is not 1.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a single-button dialog that cannot be cancelled. Its confirm button broadcasts
	 * FORM_HANDLE_ACTION, finishes the detail screen if its static instance is set, and then
	 * closes this screen.
	 */
	private void warningDlalog(String msg) {
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false);
		warningDialog.setTitle("提示");
		String warningMsg = msg;
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setVisibility(View.GONE);
		warningDialog.setCancelable(false);
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				Intent intent = new Intent("FORM_HANDLE_ACTION");
				sendBroadcast(intent);
				if (FormDetailActivity.mInstance != null) {
					FormDetailActivity.mInstance.finish();
				}
				FormHandleActivity.this.finish();

			}
		});
	}

	/**
	 * The upload is not done here. It packs the note and files into a TweetBean for the publish
	 * queue and closes the screen right after queuing.
	 */
	private void sendUpdate() {
		String noteStr = mInputEt.getText().toString();
		mFormRecordBean = new FormRecordBean();
		mFormRecordBean.setNote(noteStr);
		List<BaseMyBoxBean> boxs = new ArrayList<BaseMyBoxBean>();
		Set<?> set = mBoxsSDCard.entrySet();
		Iterator<?> it = set.iterator();
		Map.Entry<?, ?> entry;
		BaseMyBoxBean value;
		TweetPublishManager tweetQueueTask = AppContextData.getInstance()
				.getTweetQueueTaskInstance();
		TweetBean tweetBean = new TweetBean();
		List<FileBean> uploadFiles = tweetBean.getUploadFiles();
		// Counts local files so that each one gets a distinct temp id within one submit.
		int index = 0;

		// The second-resolution time goes into the temp ids; the date-only form is appended to the
		// form name as the item's content.
		SimpleDateFormat myfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat myfmt2 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String timeStr = myfmt.format(date);

		while (it.hasNext()) {
			entry = (Entry<?, ?>) it.next();
			value = (BaseMyBoxBean) entry.getValue();
			boxs.add(value);
			// The cast holds because mBoxsSDCard only ever stores FileBean values.
			FileBean fileBean = ((FileBean) value);
			// For form "F1", the third local file gets "F1_" + the formatted time + "_2".
			fileBean.setTempId(mFormRemoteId + "_" + timeStr + "_" + index);
			uploadFiles.add(fileBean);
			index++;
		}

		// Cloud disk files are only listed in the record; they are not added to uploadFiles.
		List<BaseMyBoxBean> boxsMine = new ArrayList<BaseMyBoxBean>();
		Set<?> set1 = mBoxsMine.entrySet();
		Iterator<?> it1 = set1.iterator();
		Map.Entry<?, ?> entry2;
		while (it1.hasNext()) {
			entry2 = (Entry<?, ?>) it1.next();
			value = (BaseMyBoxBean) entry2.getValue();
			boxsMine.add(value);
		}

		mFormRecordBean.setAttachmentList(boxs);
		mFormRecordBean.setAttachmentMineList(boxsMine);

		// Carries the record, the form info JSON and the form id inside the queue item, with send
		// type 1.
		TempSendObj tempSendObj = new TempSendObj();
		tempSendObj.setmFormRecordBean(mFormRecordBean);
		tempSendObj.setmFormInfoJson(mFormInfoJson);
		tempSendObj.setFormId(mFormRemoteId);
		tempSendObj.setSendType(1);

		tweetBean.setObj(tempSendObj);
		// The queued item uses tweet type 2 and upload type 4, and the form id stands in the
		// circle id field.
		tweetBean.setTweetType(2);
		tweetBean.setUploadType(4);
		tweetBean.setContent(mFormName + myfmt2.format(date));
		tweetBean.setCircleId(mFormRemoteId);

		tweetQueueTask.addTweet(tweetBean, false);
		Toast.makeText(mContext, "已添加到发布队列", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Empties the picked-file collections when the screen goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBoxsAll.clear();
		mBoxsMine.clear();
		mBoxsSDCard.clear();
	}

	/**
	 * Null until a photo is started; saved in onSaveInstanceState and restored in onCreate.
	 */
	private String mCameraPicPath = null;

	
	/**
	 * onPreExecute shows a waiting dialog on the UI thread. doInBackground asks the server whether
	 * this user may still perform mHandleType at mStep on the form. onPostExecute closes the
	 * dialog and chooses the next action from the returned string.
	 */
	private class CheckFormAuthAsyncTask extends AsyncTask<String, String, String>{

		FormApi formApi = null;
		WaitingDialog dlg = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			formApi = new FormApi();
			dlg = new WaitingDialog(mContext, "正在校验权限");
			dlg.showDlg();
		}
		
		@Override
		protected String doInBackground(String... params) {
			return formApi.authCheck(mFormRemoteId, mHandleType, mStep);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only the exact string "success" leads to queuing the update.
			if(result.equals("success")){
				// For handle type 6 on a form with status 5, the type is reset to 0 before the
				// update is queued.
				if(mHandleType == 6 && mFormStatus == 5){
					mHandleType = 0;
				}
				sendUpdate();
			}else if(result.equals("表单已经有其它成员进行了审批") || result.equals("应用已不存在") || result.equals("表单已不是发送待审批状态")){
				warningDlalog(result);
			}else {
				// Any other result, along with the API's response code, is passed to
				// TabMainActivity's handler.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, formApi.getResponseCode());
			}  
			super.onPostExecute(result);
		}
		
	}
	
}
