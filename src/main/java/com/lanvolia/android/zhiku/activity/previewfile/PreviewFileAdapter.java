/*
 * Supplies ViewPager pages that preview each item in a list of files and folders. Each page shows
 * the item's details (icon, name, time, size, owner, note). For an image file while a download of
 * type 2 is under way, the page instead shows a progress bar and a percentage. setProgress stores
 * download figures that instantiateItem reads the next time it builds a page, and because
 * getItemPosition returns POSITION_NONE, a data-set change notification rebuilds every page with
 * the new figures. Tapping the details area toggles the activity's top and bottom bars, which hide
 * again after five seconds.
 */
package com.lanvolia.android.zhiku.activity.previewfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.text.NumberFormat;
import java.util.List;

public class PreviewFileAdapter extends PagerAdapter{
	private List<BaseMyBoxBean> mBoxData;
	private Context mContext;
	private int mDiskType=0;
    private String mProgressStr = "";
	private long mFinishedSize = 0;;
	private long mTotalSize = 0;;
	private int mDownType = 0;
	private PreviewFileActivity mAct;
	private RelativeLayout mTopBarRl;
	private FrameLayout mBottomBarRl;
	
	private Handler handler=new Handler();
	/**
	 * Runs on the main-thread handler to hide both bars; the details click listener cancels and
	 * reposts it, so only the latest show is timed.
	 */
	private Runnable hideBarTask=new  Runnable() {
		
		@Override
		public void run() {
			mTopBarRl.setVisibility(View.INVISIBLE);
			mBottomBarRl.setVisibility(View.INVISIBLE);
		}
	};
	
	public PreviewFileAdapter(PreviewFileActivity act,Context cx,List<BaseMyBoxBean> list,int diskType,RelativeLayout rl,FrameLayout fl){
		this.mContext=cx;
		this.mAct=act;
		this.mBoxData=list;
		this.mDiskType=diskType;
		this.mTopBarRl = rl;
		this.mBottomBarRl = fl;
	}
	
	/**
	 * Only records figures for pages built later and redraws nothing itself. When either size is
	 * zero the text is "0%" without dividing; otherwise, for example, 50 of 200 gives "25.00%".
	 */
	public void setProgress(long finishedSize, long totalSize, int type) {
		mFinishedSize = finishedSize;
		mTotalSize = totalSize;
		
		if (finishedSize != 0 && totalSize != 0) {
			mProgressStr = percent(finishedSize, totalSize);
		} else {
			mProgressStr = "0%";
		}
		mDownType = type;
	}
	
	@Override
	public int getCount() {
		return mBoxData.size();
	}
	/**
	 * POSITION_NONE makes ViewPager drop and re-instantiate every page on notifyDataSetChanged,
	 * which is how new progress reaches the screen.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view ==(View)object;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext) ;
		// Inflated without a parent and attached to the pager at the end of this method. The view
		// itself is returned as the page key, which isViewFromObject compares by identity.
		View layout = inflater.inflate(R.layout.act_preview_file_item, null) ;
		RelativeLayout infoRl=(RelativeLayout)layout.findViewById(R.id.act_preview_info_item_rl);
		ImageView image = (ImageView)layout.findViewById(R.id.act_preview_info_item_icon_iv);
		TextView name = (TextView)layout.findViewById(R.id.act_preview_info_item_name_tv);
		TextView time = (TextView)layout.findViewById(R.id.act_preview_info_item_time_tv);
		TextView sizeTv = (TextView)layout.findViewById(R.id.act_preview_info_item_objsize_tv);
		TextView owner = (TextView) layout.findViewById(R.id.act_preview_info_item_owner_tv);
		TextView note = (TextView) layout.findViewById(R.id.act_preview_info_item_note_tv);
		
		RelativeLayout imageRl=(RelativeLayout)layout.findViewById(R.id.act_preview_info_item_image_rl);
		ProgressBar proBar=(ProgressBar) layout.findViewById(R.id.vertical_progressbar) ;
		TextView progressTv=(TextView) layout.findViewById(R.id.act_preview_info_item_image_progress_tv) ;
		
		BaseMyBoxBean box=mBoxData.get(position);
		// Defaults to the details layout; only the in-progress image case below swaps in the
		// progress layout.
		infoRl.setVisibility(View.VISIBLE);
		imageRl.setVisibility(View.GONE);
		
		infoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTopBarRl!=null&&mTopBarRl.isShown()){
					mTopBarRl.setVisibility(View.INVISIBLE);
					mBottomBarRl.setVisibility(View.INVISIBLE);
				}else{
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
					// Clears any pending hide before rescheduling, so the bars stay for a full
					// 5000 ms after the latest tap rather than vanishing on an older timer.
					handler.removeCallbacks(hideBarTask);
					handler.postDelayed(hideBarTask, 5000);
				}
				
			}
		});
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAct.onHeaderClick();
				
			}
		});
		if(box!=null&&box.getType().equals("file")){
			FileBean file = (FileBean)box;
			// The progress layout applies only to file type 1 while mDownType is 2; every other
			// file falls through to the details layout.
			if(file.getFileType()==1&&mDownType==2){
				infoRl.setVisibility(View.GONE);
				imageRl.setVisibility(View.VISIBLE);
				progressTv.setText(mProgressStr);
				if(mTotalSize!=0&&mFinishedSize!=0){
					CommonUtils.log("i", "---------------------------->>>>>>>>2mTotalSize=", mTotalSize+"==mFinishedSize=="+mFinishedSize);
					proBar.setMax((int)mTotalSize);
					proBar.setProgress((int)(mTotalSize-mFinishedSize));
				}else{
					proBar.setMax(100);
					proBar.setProgress(0);
					CommonUtils.log("i", "---------------------------->>>>>>>>1mTotalSize=", mTotalSize+"==mFinishedSize=="+mFinishedSize);
				}
			}else{
			
				Bitmap itemIcon;
				//需要下载缩略图的格式
				if(file.getFileType() == 1){
					PhotoBean photoBean=null;
					// Cached thumbnails are keyed by a disk-type prefix plus the remote id: "2_"
					// when mDiskType is 2 and "1_" for any other disk type, so id 7 on disk type 0
					// reads "1_7".
					if(mDiskType==2){
						photoBean=DownLoadThumbnailTask.mFileBitmap.get("2_"+file.getRemoteId());
					}else{
						photoBean=DownLoadThumbnailTask.mFileBitmap.get("1_"+file.getRemoteId());
					}
					// Falls back to the generic icon for the file and extension type when there is
					// no cache entry or the entry holds no bitmap.
					if(photoBean!=null){
						itemIcon=photoBean.getPhotoBitmap();
						if(itemIcon==null){
							itemIcon = DownLoadThumbnailTask.getFileBitmap(file.getFileType(),file.getExtType());
						}
					}else{
						itemIcon = DownLoadThumbnailTask.getFileBitmap(file.getFileType(),file.getExtType());
					}
				}
				else{
					itemIcon = DownLoadThumbnailTask.getFileBitmap(file.getFileType(),file.getExtType());
				}
				image.setImageBitmap(itemIcon);
				
				name.setText(file.getDisplayName());
				if(file.getUpdateTime()!=null&&!file.getUpdateTime().equals("")){
					time.setVisibility(View.VISIBLE);
					time.setText(file.getUpdateTime());
				}else{
					time.setVisibility(View.GONE);
				}
				CommonUtils.log("i", "file.getUpdateTime()=>", file.getUpdateTime() + "");
				sizeTv.setText(file.getDisPlaySize());
				// The owner line appears only when mDiskType is nonzero and the owner name is
				// non-empty.
				if(mDiskType!=0){
					
					if(file.getOwnerName()!=null&&!file.getOwnerName().equals("")){
						owner.setVisibility(View.VISIBLE);
						owner.setText("创建人："+file.getOwnerName());
					}else{
						owner.setVisibility(View.GONE);
					}
				}else{
					owner.setVisibility(View.GONE);
				}
				if(file.getNote()!=null&&!file.getNote().equals("")){
					note.setVisibility(View.VISIBLE);
					CommonUtils.log("i", "file.getNote()=>", file.getNote() + "");
					// The inner fromHtml turns the note into text, and concatenation keeps only
					// that text. The prefixed string is then shown as plain text.
					note.setText("备注："+Html.fromHtml(file.getNote()));
				}else{
					note.setText("");
					note.setVisibility(View.GONE);
				}
			}
		}else{
			// Any box whose type isn't "file" is handled as a folder. Folders never show a size,
			// and they show the owner whenever mDiskType is nonzero, even if the name is empty.
			FolderBean folder = (FolderBean)box;
			image.setImageResource(R.drawable.ftype_folder);
			name.setText(folder.getName());
			time.setText(folder.getUpdateTime() + "");
			CommonUtils.log("i", "folder.getUpdateTime()=>", folder.getUpdateTime() + "");
			if(mDiskType!=0){
				owner.setVisibility(View.VISIBLE);
				owner.setText("创建人："+folder.getOwnerName());
				sizeTv.setVisibility(View.GONE);
			}else{
				owner.setVisibility(View.GONE);
				sizeTv.setVisibility(View.GONE);
			}
			
			if(folder.getNote()!=null&&!folder.getNote().equals("")){
				note.setText("备注："+Html.fromHtml(folder.getNote()+""));
			}else{
				note.setText("");
			}		
		}
		((ViewPager)container).addView(layout,0);
		return layout;
	}
    
    /**
     * The percent instance scales the ratio by 100 and adds the locale's percent sign, and
     * requiring two fraction digits gives, for example, 1 of 3 as "33.33%" in an English locale. A
     * zero divisor returns "0.00%" without dividing.
     */
    private String percent(double p1, double p2) {
    	String percent = "";
    	if (p2 == 0) {
    		percent = "0.00%";
    	} else {
    		double p3 = p1 / p2;
    		NumberFormat nf = NumberFormat.getPercentInstance();
    		nf.setMinimumFractionDigits(2);
    		percent = nf.format(p3);
    	}
    	return percent;
    }
}
