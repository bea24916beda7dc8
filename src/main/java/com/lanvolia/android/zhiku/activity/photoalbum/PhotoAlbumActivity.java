/*
 * Lists the albums returned by AlbumHelper in a grid and opens ImageGridActivity for the tapped
 * one, passing its picture list and the button title. When that screen returns RESULT_OK, the
 * pic_data string is forwarded unchanged to this activity's caller and this screen finishes, so
 * one pick closes both screens.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * @功能描述:相册列表
 */
public class PhotoAlbumActivity extends BaseActivity {
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	private List<ImageBucket> dataList;
	private AlbumHelper helper;
	private GridView gridView;
	private PhotoAlbumAdapter adapter;
	private Button mBackIv;
	/**
	 * Default title used when the starting intent carries no btn_title extra; it is passed on to
	 * the grid and then the preview.
	 */
	private String btnTitle = "选择";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_album);
		// The helper is initialised before initData, which asks it for the bucket list.
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		initData();
		initView();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("btn_title") != null) {
				btnTitle = bundle.getString("btn_title");
			}
		}


		dataList = helper.getImagesBucketList(false);
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoAlbumAdapter(this, dataList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PhotoAlbumActivity.this,
						ImageGridActivity.class);
				intent.putExtra("btn_title", btnTitle);
				// The cast only satisfies putExtra's signature; the list's runtime class and its
				// ImageItem elements must be serializable for the extra to be stored.
				intent.putExtra(ImageGridActivity.EXTRA_IMAGE_LIST,(Serializable) dataList.get(position).imageList);
				// Request code 4 is the one onActivityResult checks.
				startActivityForResult(intent, 4);
			}

		});
		
		mBackIv = (Button) findViewById(R.id.common_topbar_back_btn);
		mBackIv.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				PhotoAlbumActivity.this.finish();
			}
			
		});

	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtils.log("i", "choose============", resultCode + "===" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		 
        // Leaving the grid with its back button sets no RESULT_OK, so the album list stays open
        // for another choice.
        if(resultCode == RESULT_OK){
        	if(requestCode == 4){
        		String pic_data = data.getExtras().getString("pic_data");

        		CommonUtils.log("i", "choose============", pic_data);
        		Intent intent = new Intent();
        		Bundle bundle = new Bundle();
        		bundle.putString("pic_data", pic_data);
        		intent.putExtras(bundle);
        		setResult(RESULT_OK, intent);
        		PhotoAlbumActivity.this.finish();
        		
        	}
        	
			
		}
	}
}
