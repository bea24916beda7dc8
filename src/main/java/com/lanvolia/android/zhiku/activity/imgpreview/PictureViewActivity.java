/*
 * Shows a full-screen preview of photos passed in as JSON and lets the user flag which to send and
 * whether to send originals. onCreate reads the intent extras and starts LoadPhoto, which parses
 * the list into allPics, hands it and the start index to the PictureViewFra, and only then adds
 * that fragment, because the fragment needs setPaths and setViews first. Toggling the send box
 * updates the shown photo's flag and sums the selected file sizes on a worker thread, posting the
 * total back through totalSizeHandler. Back returns every flag as JSON with result code 2, while
 * the send button returns the paths to send with RESULT_OK.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureViewActivity extends FragmentActivity {

	private ImageView mBackIv;
	private Button mSendBtn;
	private CheckBox mChooseSrcCb;
	private TextView mPicIndex;
	
	private List<PhotoBean> allPics = new ArrayList<PhotoBean>();
	
	private String btnStr = null;
	
	private CheckBox mChooseForSendCb;

	/**
	 * Shared by LoadPhoto, the checkbox listener and bulidJsonArray; getPos reads the fragment's
	 * gallery, so those calls need its view to exist.
	 */
	PictureViewFra pvf = new PictureViewFra();
	
	// Sequence of size-total requests; only the newest result updates the label.
	private int totalSizeSeq = 0;
	
	// 用于获取屏幕的宽高
	public static int screenWidth;
	/**
	 * Static, so they hold the last measured display size for every instance; written in initViews
	 * from the default display.
	 */
	public static int screenHeight;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 隐藏掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		
		// Follows requestWindowFeature, which Android requires to be called before content is
		// added.
		setContentView(R.layout.picture_view_activity);
		initViews();
		initListener();
	}

	private void initViews() {
		this.screenWidth = getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		this.screenHeight = getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		mBackIv = (ImageView) findViewById(R.id.act_commont_top_back_btn);
		
		mSendBtn = (Button) findViewById(R.id.send);
		mChooseSrcCb = (CheckBox) findViewById(R.id.choose_src_pic);
		
		mPicIndex = (TextView) findViewById(R.id.priview_index);
		
		mChooseForSendCb = (CheckBox) findViewById(R.id.choose_pic_for_send);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Missing extras, or an empty or absent pics_json below, show a toast and finish without
		// setting a result.
		if (bundle == null) {
			Toast.makeText(this, "没有可预览的相片", Toast.LENGTH_LONG).show();
			finish();
		} else {
			btnStr = getIntent().getExtras().getString("btn_title");
			if(btnStr != null){
				mSendBtn.setText(btnStr);
			}
			// Expected as a JSON array of objects with pic_path and optional select and click
			// flags, as LoadPhoto parses it.
			String pics_path = bundle.getString("pics_json");
			boolean chooseRes = bundle.getBoolean("choose_src");
			mChooseSrcCb.setChecked(chooseRes);
			if (pics_path != null && !pics_path.equals("")){
				new LoadPhoto().execute(pics_path);
			}
			else {
				Toast.makeText(this, "没有可预览的相片", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private void initListener() {
		mBackIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backToPhotoAibum();
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SendResult().execute();
			}
		});
		
		mChooseForSendCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// getPos is the gallery's selected position, so the flag lands on the photo
				// currently shown.
				PhotoBean pb = allPics.get(pvf.getPos());
				pb.setSelect(isChecked);
				// Each toggle takes a new sequence number; if toggles 1 and 2 start threads and
				// thread 1 reports last, its arg1 of 1 no longer equals totalSizeSeq 2 and
				// totalSizeHandler drops it.
				final int seq = ++totalSizeSeq;
				Thread totalTask = new Thread() {
					public void run() {
						long totalSize = 0;
						// Sums File.length of every selected path; a missing file adds 0.
						for(PhotoBean p : allPics){
							if(p.isSelect()){
								File file = new File(p.getPath());
								totalSize += file.length();
							}
						}
						super.run();
						Message msg = new Message();
						msg.obj = totalSize;
						msg.arg1 = seq;
						totalSizeHandler.sendMessage(msg);
					};
				};
				totalTask.start();
			}
		});
	}
	
	/**
	 * Writes each photo's path and select flag under the keys path and select, plus the originals
	 * box state, and finishes with result code 2.
	 */
	private void backToPhotoAibum() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		JSONArray jsonArray = new JSONArray();
		for(PhotoBean p : allPics){
			JSONObject jb = new JSONObject();
			try {
				jb.put("path", p.getPath());
				jb.put("select", p.isSelect());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jb);
		}
		
		bundle.putString("pics_json", jsonArray.toString());
		bundle.putBoolean("choose_src", mChooseSrcCb.isChecked());
		intent.putExtras(bundle);
		this.setResult(2, intent);
		finish();
	}

	private class LoadPhoto extends AsyncTask<String, String, Boolean> {
		WaitingDialog mWaitingDlg;
		/**
		 * Holds the summed size of photos loaded as selected, shown in the originals label once
		 * loading ends.
		 */
		long totalFileSize = 0;
		@Override
		protected void onPreExecute() {
			mWaitingDlg = new WaitingDialog(PictureViewActivity.this,
					"正在加载相片");
			mWaitingDlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONArray jsonArray = new JSONArray(params[0]);
				int len = jsonArray.length();
				int index = 0;
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String path = jsonObject.getString("pic_path");
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPath(path);
					// select defaults to true when absent, so a list without flags starts fully
					// selected with every size counted.
					boolean select = jsonObject.optBoolean("select", true);
					if(select){
						File file = new File(path);
						totalFileSize += file.length();
						photoBean.setSelect(true);
					} else {
						photoBean.setSelect(false);
					}
					// The last entry with click true sets the start index; if none has it, the
					// index stays 0.
					boolean click = jsonObject.optBoolean("click", false);
					if(click){
						index = i;
					}
					allPics.add(photoBean);
				}
				// Runs before the fragment is added, since its onViewCreated reads mPhotos.size();
				// a parse error skips this call, leaves allPics with the entries read so far and
				// returns false.
				pvf.setPaths(allPics, index);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// With nothing counted the label has no size suffix; otherwise
			// FileUtil.calculateFileSize formats the total and it is appended in parentheses.
			if(totalFileSize == 0) {
				mChooseSrcCb.setText("原图");
			}else {
				FileUtil fileUtil = new FileUtil();
				mChooseSrcCb.setText("原图(" + FileUtil.calculateFileSize(totalFileSize) + ")");
			}
			// Must precede adding the fragment, whose selection listener and handler write to
			// these views.
			pvf.setViews(mPicIndex, mChooseForSendCb, mChooseSrcCb);
			// Starts at 0; the fragment's handler replaces it with the 1-based position once the
			// gallery reports a selection.
			mPicIndex.setText("0/" + allPics.size());
			mWaitingDlg.closeDlg();
			// On a parse failure a toast is shown and the activity finishes without adding the
			// fragment.
			if(result){
				getSupportFragmentManager().beginTransaction().add(R.id.picture_fra, 
						pvf).commit();
			} else {
				Toast.makeText(PictureViewActivity.this, "预览相片发生异常", Toast.LENGTH_LONG).show();
				finish();
			}
			super.onPostExecute(result);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through backToPhotoAibum so the selection flags are returned instead of the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToPhotoAibum();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class SendResult extends AsyncTask<String, String, JSONArray> {
		WaitingDialog mWaitingDlg;

		@Override
		protected void onPreExecute() {
			mWaitingDlg = new WaitingDialog(PictureViewActivity.this,
					"正在获取相片");
			mWaitingDlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// Tries the flagged photos first; if that yields no entry, because nothing is flagged
			// or no flagged file exists, it falls back to the photo currently shown.
			JSONArray array = bulidJsonArray(false);
			if(array.length() == 0){
				array = bulidJsonArray(true);
			}
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			mWaitingDlg.closeDlg();
			int len = result.length();
			super.onPostExecute(result);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Returned under pic_data as a JSON array of objects that each hold a pic_path.
			bundle.putString("pic_data", result.toString());
			intent.putExtras(bundle);
			PictureViewActivity.this.setResult(RESULT_OK, intent);
			finish();
		}

	}
	
	/**
	 * 将选择的图片数据构造成json数组
	 * @param isSendCurrentPic 			是否发送当前显示选中的图片
	 * @return 图片路径的json数组
	 */
	private JSONArray bulidJsonArray(boolean isSendCurrentPic) {
		// With the originals box checked, entries carry source paths unchanged; otherwise each
		// existing file is compressed by PictureUtil.compressImage into the user's files folder
		// under FolderUtil.GENERAL_ZHIKU_PATH, and the copy's path is used.
		JSONArray jsonArray = new JSONArray();
		int size = allPics.size();
		if (isSendCurrentPic) {
			// 发送原图
			if (mChooseSrcCb.isChecked()) {
				PhotoBean photo = allPics.get(pvf.getPos());
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("pic_path", photo.getPath());
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			// 发送压缩图
			else {
				PictureUtil pictureUtil = new PictureUtil();
				PhotoBean photo = allPics.get(pvf.getPos());
				JSONObject jsonObject = new JSONObject();
				try {
					File file = new File(photo.getPath());
					// A missing source file adds no entry, so the array can be shorter than the
					// selection.
					if (file.exists()) {
						String mCacheFolder = FolderUtil
								.GENERAL_ZHIKU_PATH
								+ AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId()
								+ "/files/";
						File out = new File(mCacheFolder);
						if (!out.exists()) {
							out.mkdirs();
						}
						// The name joins the current time in milliseconds, an underscore and the
						// user's remote id, e.g. 123456_7.jpg for time 123456 and id 7.
						String cameraName = new Date().getTime()
								+ "_"
								+ AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId()
								+ ".jpg";
						String outPath = mCacheFolder + cameraName;
						pictureUtil.compressImage(photo.getPath(), outPath);
						jsonObject.put("pic_path", outPath);
						jsonArray.put(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} 
		// 不是发送的当前图片
		else {
			if (mChooseSrcCb.isChecked()) {
				// Only flagged photos are added, in list order.
				for (int i = 0; i < size; i++) {
					PhotoBean photo = allPics.get(i);
					if (photo.isSelect()) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("pic_path", photo.getPath());
							jsonArray.put(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				PictureUtil pictureUtil = new PictureUtil();
				// Same compression path as the single-photo branch, repeated for each flagged
				// photo.
				for (int i = 0; i < size; i++) {
					PhotoBean photo = allPics.get(i);
					if (photo.isSelect()) {
						JSONObject jsonObject = new JSONObject();
						try {
							File file = new File(photo.getPath());
							if (file.exists()) {
								String mCacheFolder = FolderUtil
										.GENERAL_ZHIKU_PATH
										+ AppContextData.getInstance()
												.getUserBeanInstance()
												.getRemoteId() + "/files/";
								File out = new File(mCacheFolder);
								if (!out.exists()) {
									out.mkdirs();
								}
								String cameraName = new Date().getTime()
										+ "_"
										+ AppContextData.getInstance()
												.getUserBeanInstance()
												.getRemoteId() + ".jpg";
								String outPath = mCacheFolder + cameraName;
								pictureUtil.compressImage(photo.getPath(),
										outPath);
								jsonObject.put("pic_path", outPath);
								jsonArray.put(jsonObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Created while the activity is constructed, so messages are handled on the main thread, where
	 * the label may change; results carrying an older sequence number are ignored.
	 */
	Handler totalSizeHandler = new Handler() {  
        public void handleMessage(android.os.Message msg) {  
        	if(msg.arg1 != totalSizeSeq){
        		return;
        	}
        	long totalSize = (Long)msg.obj;
        	if(totalSize == 0){
        		mChooseSrcCb.setText("原图");
        	} else {
	        	FileUtil fileUtil = new FileUtil();
	    		mChooseSrcCb.setText("原图(" + FileUtil.calculateFileSize(totalSize) + ")");
        	}
        	super.handleMessage(msg);
        };  
    };  

}
