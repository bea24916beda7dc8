/*
 * Lets the user browse device directories and pick one as a target folder, returning its path to
 * the calling screen. On start it lists the first non-empty directory of /storage/, /mnt/ and
 * /sdcard/, and that directory becomes the root the back button cannot climb above. The activity
 * and ChooseFolderCommonAdapter share one list object: each navigation step reloads that list for
 * the new path and then asks the adapter to redraw. mCurrentDirPath always ends in a slash, and
 * both the path joins and the root check depend on that. The submit/cancel bar is shown only while
 * the current directory is writable.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择目录
 */
public class ChooseFolderCommonActivity extends BaseActivity {
	private Context mContext = null;
	private Button mTopBackBtn = null;
	private Button mSubmitBtn = null;
	private Button mCancelBtn = null;
	private RelativeLayout mBottomLL = null;
	private TextView mTitleTv = null;
	private ListView mFileListView = null;
	private FileManager mFileManager = null;
	private ChooseFolderCommonAdapter mChooseFolderAdapter = null;
	
	
	/**
	 * Default values only; initRootFileData overwrites both before the list is first drawn.
	 */
	private String mCurrentDirPath = "/sdcard/";
	private String mRootDirName = "sdcard";
	/**
	 * The adapter holds this same instance, so it must be refilled in place rather than replaced,
	 * or the list view would keep showing the old object.
	 */
	List<BaseMyBoxBean> mMyboxBeanList = new ArrayList<BaseMyBoxBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_choosefolder);
		initView();
	}
	
	private void initView() {
		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_choosefolder_submit_btn);
		mCancelBtn = (Button) findViewById(R.id.act_choosefolder_cancel_btn);
		mBottomLL = (RelativeLayout) findViewById(R.id.act_common_bottombar_rl);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mContext = this;
		mFileManager = new FileManager();
		mTopBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mCancelBtn.setOnClickListener(onClick);
		
		//初始化数据
		initRootFileData();
		// Set only after initRootFileData has run, because that method decides mRootDirName; the
		// adapter is likewise built after the list is already filled.
		mTitleTv.setText(mRootDirName);
		mFileListView = (ListView) findViewById(R.id.act_choosefolder_lv);
		mChooseFolderAdapter= new ChooseFolderCommonAdapter(mContext, mMyboxBeanList);
		mFileListView.setAdapter(mChooseFolderAdapter);
		mFileListView.setOnItemClickListener(onItem);
	}
	
	/**
	 * 
	 * 初始化数据
	 */
	private void initRootFileData(){
		// Tries /storage/ first, then /mnt/; the first that yields at least one entry becomes the
		// root and the method returns at once. In either case the bottom bar is shown only if that
		// directory is writable.
		try {
			mRootDirName = "storage";
			mCurrentDirPath = "/storage/";
			mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
			if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
				File storgeFile = new File(mCurrentDirPath);
				boolean isCanWirte = storgeFile.canWrite();
				if(isCanWirte){
					mBottomLL.setVisibility(View.VISIBLE);
				}else{
					mBottomLL.setVisibility(View.GONE);
				}
				return;
			}else{
				mRootDirName = "mnt";
				mCurrentDirPath = "/mnt/";
				mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
				if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
					File storgeFile = new File(mCurrentDirPath);
					boolean isCanWirte = storgeFile.canWrite();
					if(isCanWirte){
						mBottomLL.setVisibility(View.VISIBLE);
					}else{
						mBottomLL.setVisibility(View.GONE);
					}
					return;
				}
			}
		} catch (Exception e) {
			// An exception in either attempt is printed and falls through to the /sdcard/ fallback
			// below.
			e.printStackTrace();
		}
		//找不到root目录  就用sdcard
		mRootDirName = "sdcard";
		mCurrentDirPath  = "/sdcard/";
		mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
		mBottomLL.setVisibility(View.VISIBLE);
		if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
		}
	}
	
	/**
	 * Submit and cancel both return RESULT_OK on the launching intent. The caller tells them apart
	 * by folderPath, which is the current directory ending in a slash on submit and an empty
	 * string on cancel.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn://返回--点击一次，返回上一级目录，一直到根目录
				back2LastDir();
				break;
			case R.id.act_choosefolder_submit_btn:
				Intent submitintent = getIntent();
				submitintent.putExtra("folderPath", mCurrentDirPath);
				setResult(RESULT_OK, submitintent);
				finish();
				break;
			case R.id.act_choosefolder_cancel_btn:
				Intent cancelIntent = getIntent();
				cancelIntent.putExtra("folderPath", "");
				setResult(RESULT_OK, cancelIntent);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			// Only folder rows navigate; taps on other entries do nothing. The new path is the
			// current one plus the name and a slash, e.g. /storage/ plus emulated gives
			// /storage/emulated/.
			BaseMyBoxBean baseBean = mMyboxBeanList.get(position);
			if(baseBean == null){
				return;
			}
			if(baseBean != null && "folder".equals(baseBean.getType())){
				String name = baseBean.getName();
				mTitleTv.setText(name);
				String mPath = mCurrentDirPath + name + "/";
				// The shared list is reloaded before notifyDataSetChanged so the adapter redraws
				// the new listing. mCurrentDirPath is updated before the write check so that check
				// tests the new directory.
				mFileManager.getFilesByPath(mPath, mMyboxBeanList);
				mChooseFolderAdapter.notifyDataSetChanged();
				mCurrentDirPath = mPath;
				if(new File(mCurrentDirPath).canWrite()){
					mBottomLL.setVisibility(View.VISIBLE);
				}else{
					mBottomLL.setVisibility(View.GONE);
				}
			}
			
		}
	};
	
	/**
	 * Steps one level up unless already at /root/, in which case the activity finishes. Example
	 * with root storage: /storage/emulated/0/ becomes /storage/emulated/ with title emulated, the
	 * next call gives /storage/ with title storage, and the call after that finishes. The string
	 * equality only works because of the trailing-slash rule.
	 */
	private void back2LastDir(){
		if(!mCurrentDirPath.equals("/"+mRootDirName+"/")){
			File f = new File(mCurrentDirPath);
			mCurrentDirPath = f.getParent()+"/";
			CommonUtils.log("i", "back2LastDir==>", mCurrentDirPath);
			if(f.getParentFile().getName().equals(mRootDirName)){
				mTitleTv.setText(mRootDirName);
			}else{
				mTitleTv.setText(f.getParentFile().getName());
			}
			// Going up reloads through getFoldersByPath, while entering a folder uses
			// getFilesByPath.
			mFileManager.getFoldersByPath(mCurrentDirPath, mMyboxBeanList);
			mChooseFolderAdapter.notifyDataSetChanged();
			File filepath = new File(mCurrentDirPath);
			boolean isCanWirte = filepath.canWrite();
			if(isCanWirte){
				mBottomLL.setVisibility(View.VISIBLE);
			}else{
				mBottomLL.setVisibility(View.GONE);
			}
		}else{
			/*已经返回到根目录*/
			finish();
		}
	}
	
	/**
	 * The back key climbs one directory instead of leaving at once; false is returned for every
	 * key and super is not called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back2LastDir();
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Clears and drops the shared list; the adapter holds the same object, so its rows are
		// emptied as well.
		if(mMyboxBeanList != null){
			mMyboxBeanList.clear();
			mMyboxBeanList = null;
			
		}
		System.gc();
		super.onDestroy();
	}
}
