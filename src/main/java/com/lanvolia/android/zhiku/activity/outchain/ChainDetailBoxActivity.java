/*
 * Shows the files and folders behind one outside-link entry, whose id comes from the "chain_id"
 * intent extra, and lets the user open them. On creation it registers a receiver for
 * "THUMBNAIL_FINISH" broadcasts, wires the views and starts GetChainBoxInfoAsyncTask. That task
 * fetches the entries through ChainApi and refills mData4Show in place, which the adapter shares
 * by reference. It then queues thumbnail downloads, and each finished-thumbnail broadcast redraws
 * the list. Pull-to-refresh and load-more are turned off, so the list is fetched once per
 * creation. Tapping a row either starts a preview or opens the folder in MainMyBoxActivity.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.api.ChainApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class ChainDetailBoxActivity extends BaseActivity implements XListView.IXListViewListener {
	private final String TAG = "ChainDetailBoxActivity";
	
	private Context mContext;
	
	private Button mTopBackBtn;
	
	private TextView mTitleTv;
	
	private ChainDetailBoxAdapter mAdapter = null;
	
	private XListView mBoxDataLv;
	
	private LinearLayout mBottomLL;
	
	/**
	 * The adapter holds this same list instance, so it must be changed in place with clear and
	 * add. Assigning a new list here would leave the adapter drawing the old one.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	
	private FileUtil fileUtil = new FileUtil();
	
	/**
	 * Replaced in onCreate by the "chain_id" extra, which is null if the starting intent lacks
	 * that extra.
	 */
	private String mChainId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_space_disk);
		
		mContext = ChainDetailBoxActivity.this;
		
		// Registered before the fetch so that no thumbnail broadcast is missed. The null check
		// keeps it to a single registration, which is matched by the unregister call in onDestroy.
		if(mThumbnailRefreshRecevier==null)
		{
			IntentFilter intentFilter = new IntentFilter("THUMBNAIL_FINISH"); 
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			registerReceiver(mThumbnailRefreshRecevier, intentFilter);
		}

        this.mChainId = this.getIntent().getStringExtra("chain_id");
		
		findViews();

		setViews();

		// Created after findViews and setViews, and given the same list object the background task
		// later refills.
		mAdapter = new ChainDetailBoxAdapter(mContext, mData4Show);

		mBoxDataLv.setAdapter(mAdapter);
		
		GetChainBoxInfoAsyncTask task = new GetChainBoxInfoAsyncTask();
		task.execute();
	}

	private void findViews() {
		
		mTopBackBtn = (Button) this.findViewById(R.id.act_common_topbar_back_btn);
		
		mTitleTv = (TextView) this.findViewById(R.id.act_common_topbar_title_tv);

		mBoxDataLv = (XListView) this.findViewById(R.id.act_space_file_lv);
		
		mBottomLL = (LinearLayout) this.findViewById(R.id.act_common_bottombar_ll);
	}

	private void setViews() {
		mTitleTv.setText("外链文件信息");
		
		mBottomLL.setVisibility(View.GONE);

		mTopBackBtn.setOnClickListener(onClick);
		
		mTitleTv.setOnClickListener(onClick);
		
		mBoxDataLv.setPullLoadEnable(false);
		
		mBoxDataLv.setPullRefreshEnable(false);
		
		mBoxDataLv.setOnItemClickListener(onItemClick);
		
		mBoxDataLv.setXListViewListener(this);
		
		// mData4Show is still empty here, so this queues nothing; the real thumbnail request
		// happens in GetChainBoxInfoAsyncTask.onPostExecute.
		loadThumbnail(mData4Show);
	}

	/**
	 * Ends both list loading indicators and stamps the current date as the refresh time.
	 */
	private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	
	/**
	 * Left empty because setViews disables both pull-to-refresh and load-more, so the list never
	 * triggers these callbacks.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}	

	// Queues thumbnail downloads for the image files in the list
	private void loadThumbnail(List<BaseMyBoxBean> list)
	{
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for(BaseMyBoxBean bean:list)
		{
			// Only "file" beans are cast to FileBean, and only those with fileType 1 are turned
			// into thumbnail requests. For example, a list of one folder and two files, one of
			// them type 1, yields a single PhotoBean.
			if(bean.getType().equals("file"))
			{
				FileBean fbean = (FileBean) bean;
				int filetype = fbean.getFileType();
				if(filetype==1)
				{
					PhotoBean pb = new PhotoBean();
					pb.setPhotoType(1);
					pb.setPhotoId(fbean.getRemoteId());
					// The adapter reads thumbnails from DownLoadThumbnailTask.mFileBitmap under
					// "1_" plus this same remote id.
					pb.setKey(fbean.getRemoteId());
					pb.setExtType(fbean.getExtType());
					pb.setSize(fbean.getSize());					
					pb.setObj(fbean.getLocalPath());
					photos.add(pb);
				}
			}
		}
		
		// No download task is started when the list holds no type-1 files.
		if(photos.size()>0)
		{
			DownLoadThumbnailTask dtt = new DownLoadThumbnailTask();
			dtt.setDownType(1);
			dtt.execute(photos);	
		}
	}		
	
	/**
	 * Dispatches on the bean's type string. A remote id of "-1" shows a toast instead of
	 * navigating, and types other than "file" and "folder" are ignored.
	 */
	private void openListItem(BaseMyBoxBean bean)
	{
		if(bean == null)
		{
			return;
		}		
		if(bean.getType().equals("file"))
		{
			if(bean.getRemoteId().equals("-1"))
			{
				Toast.makeText(mContext, "该文件已不存在或被删除", Toast.LENGTH_SHORT).show();				
			}else{
				this.skip2OpenFileAct((FileBean) bean ,1);	//文件
			}
		}else if(bean.getType().equals("folder"))
		{
			if(bean.getRemoteId().equals("-1"))
			{
				Toast.makeText(mContext, "该文件夹已不存在或被删除", Toast.LENGTH_SHORT).show();				
			}else{
				this.skip2MineDiskAct(bean.getName(),bean.getRemoteId());	//文件夹
			}
		}		
	}	

	/**
	 * A previewable extension sends a one-item preview JSON to GetPreviewUrlAsyncTask. Any other
	 * file opens PreviewFileActivity with JSON built from the whole displayed list. fileSrcType is
	 * always 1 from openListItem.
	 */
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType){
		if(fileUtil.isPreviewType(fileBean.getExtType()))
		{
			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(fileBean);
			
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(list);
			
			GetPreviewUrlAsyncTask getPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
			getPreviewUrlAsyncTask.execute(fileBean.getRemoteId(),fileBean.getDisplayName(),dataJson);
		}else
		{
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(mData4Show);
			Intent intent = new Intent(mContext, PreviewFileActivity.class);	
			intent.putExtra("mFileSrcType", fileSrcType);
			intent.putExtra("fileReomteId", fileBean.getRemoteId());
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", 0);
			startActivity(intent);
		}
	}	
	
	/**
	 * The folder name and remote id are passed as extras, so MainMyBoxActivity is told which
	 * folder to show.
	 */
	private void skip2MineDiskAct(String folderName,String folderId)
	{
		Intent intent = new Intent(mContext, MainMyBoxActivity.class);
		intent.putExtra("folderName", folderName); 
		intent.putExtra("folderRemoteId", folderId); 		
		mContext.startActivity(intent);
	}	
	
	/**
	 * The title view also uses this listener, but the switch only handles the back button, so
	 * title taps do nothing.
	 */
	private View.OnClickListener onClick = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId())
			{			
				case R.id.act_common_topbar_back_btn:
					ChainDetailBoxActivity.this.finish();
					break;				
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
        		// position is offset by the list header
        		openListItem(mData4Show.get(position-1));
        }  
    }; 	
    
    /**
     * Redraws on return so that thumbnails cached while another screen was showing appear.
     */
    @Override
	protected void onResume() {
		if(mAdapter!=null)
		{
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}		
    
	@Override
	public void onDestroy() {
		CommonUtils.log("i",TAG, "onDestroy");
		mData4Show.clear();	
		if(mThumbnailRefreshRecevier!=null)
		{
			unregisterReceiver(mThumbnailRefreshRecevier);
		}		
		super.onDestroy();
	}	
	
	/**
	 * Does no work of its own: it only asks the adapter to redraw, and getView then picks up
	 * whatever thumbnails are now cached.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver  
    {    
        @Override    
        public void onReceive(Context context, Intent intent)  
        {  
        	if(mAdapter!=null)
        	{
        		mAdapter.notifyDataSetChanged();
        	}
        }   
    }  
	
	private class GetChainBoxInfoAsyncTask extends AsyncTask<String, String, String>{
		
		ChainApi api = null;		

        WaitingDialog dlg = null;
		
		/**
		 * Runs on the UI thread before the fetch. The ChainApi made here is kept so that
		 * onPostExecute can read the box list and response code from it.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
			api = new ChainApi();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// The execute parameters are ignored; the chain id comes from the activity field.
			String result = api.chainBoxInfoGet(mChainId);
						
			return result;
		}
		
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only the exact string "success" counts as success; any other result is shown
			// verbatim as the toast text.
			if (result.equals("success")) {	
				
				// The list is emptied and refilled in place, keeping the adapter's shared
				// reference valid.
				if(mData4Show.size()>0)
				{
					mData4Show.clear();
				}
				
				List<BaseMyBoxBean> beans = api.getBoxList();
				if(beans.size()>0)
				{
					for(int i=0;i<beans.size();i++)
					{
						mData4Show.add(beans.get(i));
					}
				}
				loadThumbnail(mData4Show);
				
				if(mAdapter!=null)
				{
					mAdapter.notifyDataSetChanged();
				}
			}else{	
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				// A 408 response code closes the screen after the toast.
				if(api.getResponseCode() == 408)
				{
					ChainDetailBoxActivity.this.finish();
				}
			}
			super.onPostExecute(result);
		}
	}		
	
	
	private class GetPreviewUrlAsyncTask extends
			AsyncTask<String, String, String> {
		PreviewApi previewApi = null;

		String fileId = "";
		String fileName = "";
		String dataJson = "";

        WaitingDialog dlg = null;
		
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();	
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// The parameter order (remote id, display name, preview JSON) must match the execute
			// call in skip2OpenFileAct. The values are kept in fields for onPostExecute.
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();

				// The extras are mostly fixed values: source type 1, disk type 0, empty circle and
				// extra ids, and is_form false.
				Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);

				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", 0);
				intent.putExtra("mCircleId", "");	
				intent.putExtra("mFileSrcType", 1);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id", "");
				startActivity(intent);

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
}
