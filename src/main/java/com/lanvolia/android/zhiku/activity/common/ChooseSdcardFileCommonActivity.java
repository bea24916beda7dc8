/*
 * Lets the user browse device directories and tick one or more files, then returns a string built
 * from that selection to the caller. It picks its root the same way as the folder picker, the
 * first non-empty of /storage/, /mnt/ and /sdcard/, and reuses the same layout, but never hides
 * the submit/cancel bar. The directory list and the selection map are both shared by reference
 * with ChooseSdcardFileCommonAdapter. The activity reloads the list on navigation, while both the
 * row click here and the adapter's checkbox write to the map, after which notifyDataSetChanged
 * redraws.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择SD卡上的文件
 */
public class ChooseSdcardFileCommonActivity extends BaseActivity {
	private Context mContext = null;
	private Button mTopBackBtn = null;
	private Button mSubmitBtn = null;
	private Button mCancelBtn = null;
	private TextView mTitleTv = null;
	private TextView mTitle01Tv = null;
	private ListView mFileListView = null;
	private FileManager mFileManager = null;
	private ChooseSdcardFileCommonAdapter mChooseFileAdapter = null;
	
	private String mCurrentDirPath = "/sdcard/";
	private String mRootDirName = "sdcard";
	/**
	 * Refilled in place by FileManager calls; the adapter reads this same object.
	 */
	List<BaseMyBoxBean> mMyboxBeanList = new ArrayList<BaseMyBoxBean>();
	//当前选择了哪些文件
	private Map<String, FileBean> mSelectedFiles = new HashMap<String, FileBean>();
	/**
	 * Created anew on each successful submit.
	 */
	private FcommonJson mFcommonJson = null;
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
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mTitle01Tv = (TextView) findViewById(R.id.act_common_topbar_title_01_tv);
		mContext = this;
		mFileManager = new FileManager();
		mTopBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mCancelBtn.setOnClickListener(onClick);
		mTitle01Tv.setVisibility(View.GONE);
		//初始化数据
		initRootFileData();
		mTitleTv.setText(mRootDirName);
		mFileListView = (ListView) findViewById(R.id.act_choosefolder_lv);
		// The adapter receives the same list and selection map, so changes made here show after
		// notifyDataSetChanged, and checkbox changes made there land in mSelectedFiles.
		mChooseFileAdapter= new ChooseSdcardFileCommonAdapter(mContext, mMyboxBeanList, mSelectedFiles);
		mFileListView.setAdapter(mChooseFileAdapter);
		mFileListView.setOnItemClickListener(onItem);
	}
	
	
	/**
	 * 
	 * 初始化数据
	 */
	private void initRootFileData(){
		// Unlike the folder picker, there is no write check or exception handling here, and
		// /sdcard/ becomes the root even when it lists nothing.
		mRootDirName = "storage";
		mCurrentDirPath = "/storage/";
		mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
		if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
			
			return;
		}
		
		mRootDirName = "mnt";
		mCurrentDirPath = "/mnt/";
		mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
		if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
			
			return;
		}
		
		//找不到root目录  就用sdcard
		mRootDirName = "sdcard";
		mCurrentDirPath  = "/sdcard/";
		mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
		
		if(mMyboxBeanList != null && mMyboxBeanList.size() > 0){
			
			return;
		}
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn://返回--点击一次，返回上一级目录，一直到根目录
				back2LastDir();
				break;
			case R.id.act_choosefolder_submit_btn:
				// Submit needs at least one selected file; otherwise a toast asks for one and the
				// activity stays open. Selections are keyed by local path and are not cleared when
				// the directory changes, so files from several directories can be returned
				// together.
				if(mSelectedFiles.size() > 0){
					mFcommonJson = new FcommonJson();
					String generateChooseSdcardFilesStr = mFcommonJson.generateChooseSdcardFilesStr(mSelectedFiles);
					Intent submitintent = getIntent();
					submitintent.putExtra("fileList", generateChooseSdcardFilesStr);
					setResult(RESULT_OK, submitintent);
					finish();
				}else{
					 Toast.makeText(mContext, "请至少选择一个文件", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.act_choosefolder_cancel_btn:
				// Cancel also returns RESULT_OK, with an empty fileList, so callers must test for
				// the empty string.
				Intent cancelIntent = getIntent();
				cancelIntent.putExtra("fileList", "");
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
			BaseMyBoxBean baseBean = mMyboxBeanList.get(position);
			if(baseBean == null){
				return;
			}
			if(baseBean != null){
				// Folder rows navigate by appending the name and a slash. Other rows toggle their
				// local path in the selection map, so tapping a file twice leaves it unselected.
				if("folder".equals(baseBean.getType())){
					String name = baseBean.getName();
					mTitleTv.setText(name);
					String mPath = mCurrentDirPath + name + "/";
					mFileManager.getFilesByPath(mPath, mMyboxBeanList);
					mCurrentDirPath = mPath;
				}else{
					FileBean fb = (FileBean) baseBean;
					//选择/取消 选择
					if(mSelectedFiles.containsKey(fb.getLocalPath())){
						mSelectedFiles.remove(fb.getLocalPath());
					}else{
						mSelectedFiles.put(fb.getLocalPath(), fb);
					}
				}
				// Runs after both branches so the adapter redraws either the new listing or the
				// tapped row's checkbox state.
				mChooseFileAdapter.notifyDataSetChanged();
			}
			
		}
	};
	
	
	/**
	 * Uses the same climb rule as the folder picker: drop the last directory, keep the trailing
	 * slash, and finish once the path equals /root/. Unlike there, it reloads with getFilesByPath,
	 * so files stay visible while going up.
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
			mFileManager.getFilesByPath(mCurrentDirPath, mMyboxBeanList);
			mChooseFileAdapter.notifyDataSetChanged();
		}else{
			/*已经返回到根目录*/
			finish();
		}
	}
	
	/**
	 * The back key climbs one directory; false is returned for every key without calling super.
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
		if(mMyboxBeanList != null){
			mMyboxBeanList.clear();
			mMyboxBeanList = null;
			
		}
		// Clearing here also empties the adapter's view of the selection, since both hold the same
		// map.
		if(mSelectedFiles.size() > 0){
			mSelectedFiles.clear();
		}
		System.gc();
		super.onDestroy();
	}
}
