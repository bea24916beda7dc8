/*
 * Edits one form field's value on a screen started for a result. The caller passes a title, a type
 * code, a validation kind, a required flag and the current value, and gets the edited value back
 * in the "data" extra. Types 11 and 3/4 show a text box. Type 9 shows an attachment list: three
 * JSON strings (cloud disk, local and circle files) are parsed into maps, merged into one list for
 * the adapter, and written back as JSON on save. Attachments come from a chooser dialog that
 * starts camera, album, local-file or cloud-disk pickers, and onActivityResult merges each pick
 * into the maps before refreshData rebuilds the list.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEditBaseInfoCommonActivity extends BaseActivity {

	private CommonUtils mCommonUtils = new CommonUtils();

	/**
	 * Editor mode from the "type" extra; it decides both the layout built in setViews and how the
	 * save button collects and returns the value.
	 */
	private int mType;
	private String mTitleStr;
	private String mValueStr = "";
	/**
	 * Validation kind from "item_type"; only type 11 consults it, and any value other than 1 to 4
	 * accepts any non-empty text.
	 */
	private int mItemType;
	/**
	 * When true, empty input blocks saving and shows a tip instead; type 11 trims the text before
	 * this check, types 3/4 do not.
	 */
	private boolean isRequired;
	private Context mContext;

	private Button mBackBtn;
	private TextView mTitleTv;
	private Button mSaveBtn;
	private EditText mInputEt;
	private RelativeLayout mAttachRl;
	private RelativeLayout mTipsRl;
	private TextView mTipsTv;
	private Button mAddAttachBtn;
	private ListView mFileLv;

	/**
	 * Flattened view of the three maps; the adapter holds this same list object, so it must be
	 * cleared and refilled in place, never reassigned.
	 */
	private List<BaseMyBoxBean> mBoxsAll = new ArrayList<BaseMyBoxBean>();
	/**
	 * Selected attachments keyed by remote id (cloud disk and circle) or by local path (local
	 * files), so picking the same file again replaces its entry instead of duplicating it.
	 */
	private Map<String, BaseMyBoxBean> mBoxsMine = new HashMap<String, BaseMyBoxBean>();
	private Map<String, FileBean> mBoxsSDCard = new HashMap<String, FileBean>();
	private Map<String, BaseMyBoxBean> mBoxsCircle = new HashMap<String, BaseMyBoxBean>();

	private FormEditBaseInfoCommonFsAdapter mAdapter;

	private FcommonJson json = new FcommonJson();

	/**
	 * Request codes for the four pickers; they must stay distinct because onActivityResult
	 * dispatches on them alone.
	 */
	private static final int RESULT_MINE_DISK_CODE = 4021;// 选择我的云盘
	private static final int RESULT_CAMERA_CODE = 4022;// 拍照
	private static final int RESULT_ALBUM_CODE = 4023;// 相册
	private static final int RESULT_SDCARD_CODE = 4024;// SD卡
	
	/**
	 * Set only in type 9 mode, as the shared files path plus the user's remote id plus "/files/";
	 * camera captures are written here.
	 */
	private String mCacheFolder;
	/**
	 * Full path the camera was asked to write to; it is kept in the instance state because the
	 * activity can be recreated while the camera app is in front, and the result handler needs the
	 * path afterwards.
	 */
	private String mCameraPicPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_formedit_common);
		
		mContext = this;
		// Restores the pending camera output path after recreation; everything else is rebuilt
		// from the intent below.
		if (savedInstanceState != null) {
			mCameraPicPath = savedInstanceState.getString("camera_pic_path");
		}

		// initData must come first: setViews builds the adapter from the maps that initData fills,
		// and findViews must run before setViews touches any view.
		initData();
		findViews();
		setViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_pic_path", mCameraPicPath);
	}

	/**
	 * Reads the launch extras; for type 9 it parses the three JSON strings and indexes each bean
	 * by its key, skipping null or empty strings so that map simply stays empty.
	 */
	private void initData() {

		mTitleStr = getIntent().getStringExtra("title_str");
		mType = getIntent().getIntExtra("type", 0);
		mItemType = getIntent().getIntExtra("item_type", 0);
		isRequired = getIntent().getBooleanExtra("is_required", false);
		String valueStr = getIntent().getStringExtra("value_str");
		// A missing value becomes "" so the text box starts empty.
		mValueStr = valueStr != null ? valueStr : "";

		// 9: file attachments
		if (mType == 9) {
			String filesMineStr = getIntent().getStringExtra("box_mine_str");
			String filesSdcardStr = getIntent().getStringExtra("box_sdcard_str");
			String filesCircleStr = getIntent().getStringExtra("box_circle_str");

			List<BaseMyBoxBean> boxsMine = null;
			List<FileBean> boxsSdcard = null;
			List<BaseMyBoxBean> boxsCircle = null;
			if (filesMineStr != null && !filesMineStr.equals("")) {
				boxsMine = json.parseFileBean(filesMineStr);
			}
			if (filesSdcardStr != null && !filesSdcardStr.equals("")) {
				boxsSdcard = json.parseSdCardFileBean(filesSdcardStr);
			}
			if (filesCircleStr != null && !filesCircleStr.equals("")) {
				boxsCircle = json.parseFileBean(filesCircleStr);
			}

			int i;
			if (boxsMine != null && boxsMine.size() > 0) {
				for (i = 0; i < boxsMine.size(); i++) {
					BaseMyBoxBean box = boxsMine.get(i);
					mBoxsMine.put(box.getRemoteId(), box);
				}
			}

			if (boxsSdcard != null && boxsSdcard.size() > 0) {
				for (i = 0; i < boxsSdcard.size(); i++) {
					FileBean box = boxsSdcard.get(i);
					mBoxsSDCard.put(box.getLocalPath(), box);
				}
			}

			if (boxsCircle != null && boxsCircle.size() > 0) {
				for (i = 0; i < boxsCircle.size(); i++) {
					BaseMyBoxBean box = boxsCircle.get(i);
					mBoxsCircle.put(box.getRemoteId(), box);
				}
			}
		}
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mTitleTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);

		mSaveBtn = (Button) findViewById(R.id.tabact_main_topbar_right_btn);

		mAddAttachBtn = (Button) findViewById(R.id.act_formedit_topbar_attach_btn);
		mInputEt = (EditText) findViewById(R.id.act_formedit_topbar_input_signal_et);
		mAttachRl = (RelativeLayout) findViewById(R.id.act_formedit_topbar_attach_rl);
		mTipsRl = (RelativeLayout) findViewById(R.id.act_formedit_topbar_tips_rl);
		mTipsTv = (TextView) findViewById(R.id.act_formedit_topbar_tips_tv);
		mFileLv = (ListView) findViewById(R.id.act_formedit_topbar_attach_lv);
	}

	private void setViews() {
		mTitleTv.setText(mTitleStr + "");
		mBackBtn.setOnClickListener(onClick);
		mSaveBtn.setOnClickListener(onClick);
		mAddAttachBtn.setOnClickListener(chooseFilesClick);

		// 11: single-line text, 3/4: multi-line text, 9: file attachments
		if (mType == 11) {
			mAttachRl.setVisibility(View.GONE);
			mFileLv.setVisibility(View.GONE);
			mInputEt.setVisibility(View.VISIBLE);
			mInputEt.setText(mValueStr + "");

			// Height and margins are raw pixel values: 80 for the single-line box here, 200 for
			// the multi-line box below.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 80);
			lp.setMargins(15, 15, 15, 15);
			mInputEt.setLayoutParams(lp);
			mCommonUtils.showKeyBoard(this, true);
		} else if (mType == 3
				|| mType == 4) {

			mAttachRl.setVisibility(View.GONE);
			mFileLv.setVisibility(View.GONE);
			mInputEt.setVisibility(View.VISIBLE);
			mInputEt.setText(mValueStr + "");

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 200);
			lp.setMargins(15, 15, 15, 15);
			mInputEt.setLayoutParams(lp);
			mCommonUtils.showKeyBoard(this, true);
		} else if (mType == 9) {
			// The folder depends on the logged-in user, so each user's camera captures land in a
			// separate folder.
			mCacheFolder = FolderUtil.GENERAL_ZHIKU_PATH +
			AppContextData.getInstance().getUserBeanInstance().getRemoteId() + "/files/";
			mAttachRl.setVisibility(View.VISIBLE);
			mFileLv.setVisibility(View.VISIBLE);
			mInputEt.setVisibility(View.GONE);

			// The adapter gets the flat list plus all three maps; refreshData must run once here
			// because the list is still empty after initData.
			mAdapter = new FormEditBaseInfoCommonFsAdapter(mContext, mBoxsAll,
					mBoxsMine, mBoxsSDCard, mBoxsCircle);
			mFileLv.setAdapter(mAdapter);
			refreshData();
		}

		// Applied after the layout branch, so it only ever affects the type 11 box.
		if (mType == 11) {
			mInputEt.setSingleLine(true);
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int res = v.getId();
			switch (res) {
			case R.id.tabact_main_topbar_back_btn:
				FormEditBaseInfoCommonActivity.this.finish();
				break;
			case R.id.tabact_main_topbar_right_btn:
				if (mType == 11) {
					String content = mInputEt.getText().toString();

					// Empty required input: the break leaves the switch with the tip shown and the
					// screen still open.
					if (isRequired) {
						if (content == null || content.trim().equals("")) {
							mTipsRl.setVisibility(View.VISIBLE);
							mTipsTv.setText("输入内容不能为空");
							break;
						}
					}

					// Optional empty input skips validation and is returned as is; non-empty input
					// must pass the check for its item type, and each failure returns early with a
					// tip.
					if (content != null && !content.trim().equals("")) {

						switch (mItemType) {
						case 1:// 手机号码
							if (!mCommonUtils.isMobilePhoneLegal(content)) {
								mTipsRl.setVisibility(View.VISIBLE);
								mTipsTv.setText("输入的手机号码不符合规则");
								return;
							}
							break;
						// Type 2 uses isCellPhoneNumLegal and type 1 uses isMobilePhoneLegal.
						case 2:// 固定电话
							if (!mCommonUtils.isCellPhoneNumLegal(content)) {
								mTipsRl.setVisibility(View.VISIBLE);
								mTipsTv.setText("输入的固定电话不符合规则");
								return;
							}
							break;
						case 3:// 数字
							if (!mCommonUtils.isNumic(content)) {
								mTipsRl.setVisibility(View.VISIBLE);
								mTipsTv.setText("输入内容必须为数字");
								return;
							}
							break;
						case 4:// 邮箱
							if (!mCommonUtils.isEmailLegal(content)) {
								mTipsRl.setVisibility(View.VISIBLE);
								mTipsTv.setText("输入的邮箱不符合规则");
								return;
							}
							break;
						}
					}
					finishAct(content);
				} else if (mType == 3
						|| mType == 4) {
					String content = mInputEt.getText().toString();
					if (isRequired) {
						// Whitespace-only text passes here, since unlike type 11 the content is
						// not trimmed.
						if (content == null || content.equals("")) {
							mTipsRl.setVisibility(View.VISIBLE);
							mTipsTv.setText("输入内容不能为空");
							break;
						}
					}
					finishAct(content);
				} else {
					// Type 9 returns an empty data value; the attachments travel in separate
					// extras written by finishAct.
					finishAct("");
				}
				break;
			}
		}
	};
	
	
	/* 上传文件 */
	private View.OnClickListener chooseFilesClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String[] item = { "拍照上传","从相册上传", "从本地上传", "从我的云盘选择" };
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// 拍照
						Intent intentCamera = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Creates the cache folder if it is absent so the output file has a parent
						// directory.
						File out = new File(mCacheFolder);
						if (!out.exists()) {
							out.mkdirs();
						}
						// The name is the current time in milliseconds, an underscore and the
						// user's remote id, e.g. user 42 at time 1000 gives "1000_42.png"; the
						// full path is stored before launching because it is read back from
						// mCameraPicPath when the camera returns.
						String cameraName = new StringBuilder(
								String.valueOf(new Date().getTime())).append("_")
								.append(AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId())
								.append(".png").toString();
						mCameraPicPath = new StringBuilder(String.valueOf(mCacheFolder))
								.append(cameraName).toString();
						intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(out, cameraName)));

						startActivityForResult(intentCamera, RESULT_CAMERA_CODE);

						break;
					case 1:
						// 相册
						Intent intentPic = new Intent(
								FormEditBaseInfoCommonActivity.this,
								PhotoAlbumActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("btn_title", "上传");
						intentPic.putExtras(bundle);
						startActivityForResult(intentPic,
								RESULT_ALBUM_CODE);
						break;
					case 2:
						// 本地
						Intent sdCardIntent = new Intent(mContext,
								ChooseSdcardFileCommonActivity.class);
						startActivityForResult(sdCardIntent,
								RESULT_SDCARD_CODE);
						break;
					case 3:
						// 我的云盘
						Intent myIntent = new Intent(mContext,
								ChooseSpaceFileMineCommonActivity.class);
						myIntent.putExtra("btnText", "确定");
						myIntent.putExtra("choose_file_only", true);// 只选择文件
						startActivityForResult(myIntent, RESULT_MINE_DISK_CODE);
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("请选择").setItems(item, onClick).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored, so the maps keep their previous contents.
		if (resultCode == RESULT_OK) {
			// This local instance shadows the json field.
			FcommonJson json = new FcommonJson();
			switch (requestCode) {
			case RESULT_MINE_DISK_CODE:
				String myBoxDate = data.getExtras().getString("jsonStr");
				List<BaseMyBoxBean> list = json.parseFileBean(myBoxDate);
				// New picks are merged into the existing map, replacing any entry with the same
				// id, and the list is rebuilt only when something was returned.
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						BaseMyBoxBean box = list.get(i);
						mBoxsMine.put(box.getRemoteId(), box);
					}
					refreshData();
				}
				break;
			case RESULT_SDCARD_CODE:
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
			case RESULT_CAMERA_CODE:
				// 拍照，全路径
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

						// The photo is not added directly: it is shown in the picture viewer under
						// request RESULT_ALBUM_CODE, so a confirmed photo comes back through the
						// album branch like any album pick.
						Intent intent = new Intent(this,
								PictureViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("pics_json", jsonArray.toString());
						bundle.putString("btn_title", "上传");
						intent.putExtras(bundle);

						startActivityForResult(intent,
								RESULT_ALBUM_CODE);
					}
				}
				break;
			case RESULT_ALBUM_CODE:
				// Each picture is stored as a local file keyed by its path. A missing file only
				// shows a toast and the loop goes on, while a JSON error ends the loop and keeps
				// the pictures already added.
				String pic_data = data.getExtras().getString("pic_data");
				try {
					JSONArray jsonArray = new JSONArray(pic_data);
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String picPath = jsonObject.getString("pic_path");
						File file = new File(picPath);
						if (file.exists()) {
							FileBean fileBean = new FileBean();
							String dispalyName = file.getName();
							// Name and extension are split at the last dot: "IMG_1.jpg" gives name
							// "IMG_1" and extension "jpg".
							int lastIndex = dispalyName.lastIndexOf(".");
							fileBean.setName(dispalyName.substring(0,
									lastIndex));
							fileBean.setExtType(dispalyName.substring(
									lastIndex + 1, dispalyName.length()));
							fileBean.setSize(file.length());
							fileBean.setLocalPath(picPath);

							mBoxsSDCard.put(fileBean.getLocalPath(), fileBean);

							// Called once per picture, and each call rebuilds the whole list.
							refreshData();
						} else {
							new HyCloudToast().show("文件不存在,请刷新图库");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds the shared list from the three maps in the order cloud disk, local, circle; within
	 * each map the order is the HashMap's, not the order of picking. It relies on mAdapter, which
	 * only type 9 creates.
	 */
	private void refreshData() {
		mBoxsAll.clear();

		Iterator<Map.Entry<String, BaseMyBoxBean>> it1 = mBoxsMine.entrySet()
				.iterator();
		while (it1.hasNext()) {
			Map.Entry<String, BaseMyBoxBean> entry = it1.next();
			BaseMyBoxBean value = entry.getValue();
			mBoxsAll.add(value);
		}

		Iterator<Map.Entry<String, FileBean>> it2 = mBoxsSDCard.entrySet()
				.iterator();
		while (it2.hasNext()) {
			Map.Entry<String, FileBean> entry = it2.next();
			// A FileBean is stored straight into the BaseMyBoxBean list, so FileBean is a subtype
			// of it.
			BaseMyBoxBean value = entry.getValue();
			mBoxsAll.add(value);
		}

		Iterator<Map.Entry<String, BaseMyBoxBean>> it3 = mBoxsCircle.entrySet()
				.iterator();
		while (it3.hasNext()) {
			Map.Entry<String, BaseMyBoxBean> entry = it3.next();
			BaseMyBoxBean value = entry.getValue();
			mBoxsAll.add(value);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the launching intent itself, so every extra the caller passed goes back along with
	 * "data" and, for type 9, the three regenerated attachment strings.
	 */
	private void finishAct(String data) {
		Intent intent = getIntent();

		if (mType == 9) {
			FcommonJson json = new FcommonJson();

			String jsonMineStr = json.generateChooseFileStr(mBoxsMine);
			String jsonSdcardStr = json.generateChooseSdcardFilesStr(mBoxsSDCard);
			String jsonCircleStr = json.generateChooseFileStr(mBoxsCircle);

			intent.putExtra("box_mine_str", jsonMineStr);
			intent.putExtra("box_sdcard_str", jsonSdcardStr);
			intent.putExtra("box_circle_str", jsonCircleStr);
		}
		intent.putExtra("data", data);

		this.setResult(RESULT_OK, intent);
		this.finish();

		// The maps are cleared only after their JSON has been written into the intent; finish does
		// not end the activity at once, so this still runs before teardown.
		mBoxsAll.clear();
		mBoxsMine.clear();
		mBoxsSDCard.clear();
		mBoxsCircle.clear();
	}

}
