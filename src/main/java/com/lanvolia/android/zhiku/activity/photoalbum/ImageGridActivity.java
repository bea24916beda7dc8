/*
 * Shows the pictures of one album, which arrive as a serialized list, lets the user pick up to
 * nine, and returns the chosen paths to the caller as a JSON string. The selection lives in the
 * adapter's map, keyed by image path. The tap listener, refreshView, the preview round trip and
 * the upload task all read or rewrite that map. Tapping a picture or pressing the preview button
 * sends the selection as JSON to PictureViewActivity with request code 5. Its result either
 * finishes this screen with the chosen data or, with result code 2, replaces the selection.
 * Uploading runs SendResult, which either passes the original paths or first compresses each
 * picture into a per-user folder, then finishes with RESULT_OK.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @功能描述:查看图片
 */
public class ImageGridActivity extends BaseActivity {
	/**
	 * Extra key under which the caller puts the picture list; PhotoAlbumActivity declares the same
	 * string and uses its own constant when starting this screen.
	 */
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	private Button mBackIv;
	private Button mPreViewBtn;
	private Button mUploadBtn;
	private CheckBox mImageModeCb;
	private GridView gridView;
	private ImageGridAdapter adapter;
	private AlbumHelper helper;
	private List<ImageItem> dataList;
	/**
	 * Title forwarded to the preview screen; it stays null if the starting intent has no btn_title
	 * extra, because getStringExtra returns null then.
	 */
	private String btnStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_grid);

		// The order matters: setViews builds the adapter from dataList and wires the views, so
		// initData and findViews must both run first.
		initData();
		findViews();
		setViews();
	}

	private void initData() {
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// Unchecked cast of the serialized extra; PhotoAlbumActivity puts the tapped album's
		// imageList here.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				EXTRA_IMAGE_LIST);
		btnStr = getIntent().getStringExtra("btn_title");

	}

	private void findViews() {
		mImageModeCb = (CheckBox) findViewById(R.id.choose_src_pic);
		mPreViewBtn = (Button) findViewById(R.id.go_priview);
		mUploadBtn = (Button) findViewById(R.id.common_topbar_submit_btn);

		gridView = (GridView) findViewById(R.id.gridview);

		// A transparent selector hides the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mBackIv = (Button) findViewById(R.id.common_topbar_back_btn);
	}

	private void setViews() {
		// The adapter also gets mHandler, so message 0 (the nine-picture toast) can be raised
		// through it.
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,
				mHandler);
		gridView.setAdapter(adapter);
		// Runs when the adapter reports a selection change; count and selectedMap are ignored
		// because refreshView reads adapter.map directly.
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count, Map<String, ImageItem> selectedMap) {
				// =======================监听修改======================
				refreshView();
			}
		});

		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap selects the picture and adds it to the selection map by path before
				// opening the preview, so the preview always gets at least this one. When nine
				// others are already selected, the limit toast is shown instead.
				ImageItem ii = dataList.get(position);
				// Example: with 9 paths in the map, tapping an unselected picture shows the toast,
				// while tapping one already selected just re-puts the same key and the size stays
				// 9.
				if (!adapter.map.containsKey(ii.imagePath)
						&& adapter.map.size() >= 9) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				ii.isSelected = true;
				adapter.map.put(ii.imagePath, ii);
				adapter.notifyDataSetChanged();
				refreshView();
				goPreviewAct();
			}

		});

		// Initial label, matching what refreshView writes for an empty map.
		mUploadBtn.setText("(0/9)上传");
		mUploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A new task is created on each click, since an AsyncTask instance can only be
				// executed once.
				new SendResult().execute();
			}
		});

		mPreViewBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goPreviewAct();
			}

		});

		mBackIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ImageGridActivity.this.finish();
			}
		});
	}

	/**
	 * Builds one JSON object per selected item, {pic_path, select: true, click: false}, in the
	 * map's iteration order. It returns early when nothing is selected, so the preview never opens
	 * empty.
	 */
	private void goPreviewAct() {
		if (adapter.map.size() == 0) {

			return;
		}

		JSONArray jsonArray = new JSONArray();

		Iterator<Map.Entry<String, ImageItem>> itrMapEntry = adapter.map
				.entrySet().iterator();
		while (itrMapEntry.hasNext()) {
			Map.Entry<String, ImageItem> itrMapElem = itrMapEntry.next();
			ImageItem ii = itrMapElem.getValue();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("pic_path", ii.imagePath);
				jsonObject.put("select", true);
				jsonObject.put("click", false);

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String pics_json = jsonArray.toString();

		if (pics_json == null || pics_json.equals("")) {
			return;
		}

		// =============================跳转到图片预览======================================
		Intent intent = new Intent(ImageGridActivity.this,
				PictureViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("pics_json", pics_json);
		bundle.putString("btn_title", btnStr);
		// Passes the original-image checkbox state so the preview can return it under the same
		// key, which onActivityResult puts back.
		bundle.putBoolean("choose_src", mImageModeCb.isChecked());
		intent.putExtras(bundle);
		// Request code 5 is the only one onActivityResult acts on.
		startActivityForResult(intent, 5);
	}

	private void refreshView() {
		// Example: three selected pictures give the label "(3/9)上传".
		mUploadBtn.setText("(" + adapter.map.size() + "/9)上传");

		if (adapter.map.size() == 0) {
			mImageModeCb.setText("原图");
			mPreViewBtn.setTextColor(Color.GRAY);
		} else {
			// The label carries the total size of the selected pictures, formatted by
			// FileUtil.calculateFileSize.
			mImageModeCb.setText("原图(" + getSelectedSize(adapter.map) + ")");
			mPreViewBtn.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Adds up imageSize over every item in the map as an int and formats the sum. Example: items
	 * with sizes 1000 and 2500 give 3500 to calculateFileSize.
	 */
	private String getSelectedSize(Map<String, ImageItem> map) {
		String size = "";
		Iterator<Map.Entry<String, ImageItem>> itrMapEntry = map.entrySet()
				.iterator();
		int selectedSize = 0;
		while (itrMapEntry.hasNext()) {
			Map.Entry<String, ImageItem> itrMapElem = itrMapEntry.next();
			ImageItem ii = itrMapElem.getValue();
			selectedSize += ii.imageSize;
		}

		size = FileUtil.calculateFileSize(selectedSize);

		return size;

	}

	/**
	 * Message 0 is the only case handled: the toast for exceeding the nine-picture limit.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(ImageGridActivity.this, "最多选择9张图片",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent i = null;
		switch (requestCode) {
		case 5:
			i = data;
			if (resultCode == RESULT_OK) {
				String pic_data = i.getExtras().getString("pic_data");
				CommonUtils.log("i", "choose============", pic_data);
				Intent aintent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("pic_data", pic_data);
				aintent.putExtras(bundle);
				setResult(RESULT_OK, aintent);
				ImageGridActivity.this.finish();
			} else if (resultCode == 2) {

				String picsJson = i.getExtras().getString("pics_json");
				boolean chooseRes = i.getExtras().getBoolean("choose_src");
				mImageModeCb.setChecked(chooseRes);
				handleReturnData(picsJson);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the selection from the preview's JSON. First it collects the paths of entries whose
	 * select is true. Then it clears adapter.map and walks dataList, re-adding items whose path
	 * was collected and clearing isSelected on the rest. Paths not in dataList are dropped. If
	 * parsing fails partway, the paths read before the failure are still applied. Example: three
	 * entries with select true, false, true leave two selected items.
	 */
	private void handleReturnData(String picsJson) {

		HashMap<String, Boolean> hm = new HashMap<String, Boolean>();

		try {
			JSONArray jsonArray = new JSONArray(picsJson);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				boolean select = jb.getBoolean("select");
				if (select) {
					String picPath = jb.getString("path");
					hm.put(picPath, jb.getBoolean("select"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Clearing first makes deselected pictures leave the map. Refilling from dataList keeps
		// the map values the same objects the adapter displays.
		adapter.map.clear();
		for (ImageItem pi : dataList) {
			String key = pi.imagePath;
			if (hm.containsKey(key)) {
				adapter.map.put(key, pi);
				pi.isSelected = true;

			} else {
				pi.isSelected = false;
			}
		}

		adapter.notifyDataSetChanged();
		refreshView();

	}

	/**
	 * Builds, off the UI thread, a JSON array of {pic_path} objects from the selection. It returns
	 * the array to the caller under pic_data.
	 */
	private class SendResult extends AsyncTask<String, String, JSONArray> {
		WaitingDialog mWaitingDlg;

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the background work starts and closed in onPostExecute.
			mWaitingDlg = new WaitingDialog(ImageGridActivity.this, "正在获取相片");
			mWaitingDlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jsonArray = new JSONArray();
			// In original-image mode the stored paths are passed as they are, with no check that
			// the files exist.
			if (mImageModeCb.isChecked()) {
				Iterator<Map.Entry<String, ImageItem>> tmpItr = adapter.map
						.entrySet().iterator();
				while (tmpItr.hasNext()) {
					Map.Entry<String, ImageItem> tmp = tmpItr.next();
					ImageItem ii = tmp.getValue();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("pic_path", ii.imagePath);
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			} else {
				// ===============压缩图片======================
				PictureUtil pu = new PictureUtil();
				Iterator<Map.Entry<String, ImageItem>> tmpItr = adapter.map
						.entrySet().iterator();
				while (tmpItr.hasNext()) {
					Map.Entry<String, ImageItem> tmp = tmpItr.next();
					ImageItem ii = tmp.getValue();
					JSONObject jsonObject = new JSONObject();
					try {
						String imagePath = ii.imagePath;
						File file = new File(imagePath);

						if (file.exists() == false) {
							continue;
						}

						// 保存目录
						String mCacheFolder = FolderUtil.GENERAL_ZHIKU_PATH
								+ AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId()
								+ "/files/";

						File cacheFolder = new File(mCacheFolder);

						if (!cacheFolder.exists()) {
							cacheFolder.mkdirs();
						}

						// The name joins the current time in milliseconds with the remote id.
						// Example: time 1234 and id 42 give "1234_42.jpg".
						String cameraName = (new Date()).getTime()
								+ "_"
								+ AppContextData.getInstance()
										.getUserBeanInstance().getRemoteId()
								+ ".jpg";

						try {
							String tempString = mCacheFolder + cameraName;

							// =====================压缩图片===========================
							pu.compressImage(imagePath, tempString);

							jsonObject.put("pic_path", tempString);

							jsonArray.put(jsonObject);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			 mWaitingDlg.closeDlg();
			// An empty result means nothing was selected, or in compressed mode no picture could
			// be written. The screen then stays open with a toast.
			if (result.length() == 0) {
				Toast.makeText(ImageGridActivity.this, "您没有选择任何文件",
						Toast.LENGTH_LONG).show();
			} else {
				super.onPostExecute(result);

				Intent aintent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("pic_data", result.toString());
				aintent.putExtras(bundle);
				// The result uses the pic_data key, which PhotoAlbumActivity reads for request
				// code 4.
				setResult(RESULT_OK, aintent);

				ImageGridActivity.this.finish();
			}
		}

	}
}
