/*
 * Builds one list row per DynamicBean in a feed, showing the poster's name, the content text, a
 * time string from ShowTime and an avatar from the cached photo map. When the bean's object name
 * appears in the content, the text from its last occurrence to the end becomes a NoLineClickSpan.
 * Tapping that span checks connectivity and, by disk type, opens either a shared-folder screen or
 * a circle disk screen. Tapping the avatar opens PersonalCardActivity for the poster.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.ViewOthersShareFileActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.model.DynamicBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.ShowTime;

import java.util.List;

/**
 * 动态页面适配器
 */
public class DynamicAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list.
	 */
	private List<DynamicBean> mData;
	private LayoutInflater mInflater = null;
	private Context mContext;
	public DynamicAdapter(Context mContext, List<DynamicBean> mData) {
		mInflater = LayoutInflater.from(mContext);
		this.mData = mData;
		this.mContext = mContext;
	}

	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns the position itself, not the bean; callers that need the DynamicBean must index
	 * mData.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each call inflates a fresh row and ignores convertView, so the holder set as the tag is
	 * never read back here.
	 */
	public View getView(int posotion, View convertView, ViewGroup parent) {
		final DynamicBean dynamic = mData.get(posotion);
		final ViewHolder holder;
		holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.act_dynamic_list_item, null);
		holder.headerImg = (ImageView) convertView
				.findViewById(R.id.dynamic_list_item_header_iv);
		holder.nameTv = (TextView) convertView
				.findViewById(R.id.dynamic_list_item_name_tv);
		holder.infoTv = (TextView) convertView
				.findViewById(R.id.dynamic_list_item_content_tv);
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.dynamic_list_item_time_tv);
		convertView.setTag(holder);
		holder.nameTv.setText(dynamic.getUserName());
		// Concatenating with "" turns a null content into the text "null" rather than passing
		// null.
		holder.infoTv.setText(dynamic.getContent()+"");
		holder.infoTv.setMovementMethod(LinkMovementMethod.getInstance());  
		holder.infoTv.setClickable(true);  
		// setMovementMethod runs before this read because a TextView with a movement method keeps
		// its text as a Spannable, which lets the check below pass.
		CharSequence text = holder.infoTv.getText();   
        if (text instanceof Spannable) {   
            SpannableStringBuilder style = new SpannableStringBuilder(text);     
            style.clearSpans();// should clear old spans  
            String objName = dynamic.getObjName();
            if (objName !=null&&!objName.equals("")) {
            	
            	 // Takes the last occurrence of the name, so a name repeated earlier in the text
            	 // only links the final copy.
            	 int start = holder.infoTv.getText().toString().lastIndexOf(objName);  
            	     if(start >= 0){
            	    	 NoLineClickSpan clickSpan = new NoLineClickSpan(dynamic);  
	                     try {
	                    	 // The span runs to the end of the text, not to start plus the name
	                    	 // length; e.g. "shared file a.txt" with name "a.txt" gives start 12
	                    	 // and end 17, and any text after the name would be linked too.
	                    	 int endPos = holder.infoTv.getText().toString().length();
	                    	 style.setSpan(clickSpan, start, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
						} catch (Exception e) {
							e.printStackTrace();
						}  
	                    }
	                // This link color is what NoLineClickSpan paints through ds.linkColor.
	                holder.infoTv.setLinkTextColor(Color.parseColor("#dbb346"));
	            	holder.infoTv.setFocusable(false);  
	            	holder.infoTv.setClickable(false);  
            	
			}   
                // Replaces the shown text only when it was Spannable; otherwise the plain content
                // stays.
                holder.infoTv.setText(style);  
        } 
		ShowTime s = new ShowTime();
		String time = s.showTime(dynamic.getCreateTime());
		holder.timeTv.setText(time);
		// Photos are keyed "1_" plus the user id; a missing entry or a null bitmap both fall back
		// to default_header.
		PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + dynamic.getUserId());
		if (photo != null) {
			Bitmap bitmap = photo.getPhotoBitmap();
			if (bitmap != null) {
				holder.headerImg.setImageBitmap(bitmap);
			} else {
				holder.headerImg.setImageResource(R.drawable.default_header);
			}
		} else {
			holder.headerImg.setImageResource(R.drawable.default_header);
		}
		// The listener captures this row's bean, so each avatar opens its own poster's card.
		holder.headerImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PersonalCardActivity.class);
				it.putExtra("friendId", dynamic.getUserId());
				mContext.startActivity(it);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public TextView nameTv;
		public TextView infoTv;
		public TextView timeTv;
	}
	/**
	 * Draws the linked name in the link color without an underline and routes taps by the bean's
	 * disk type.
	 */
	private class NoLineClickSpan extends ClickableSpan {
		DynamicBean dynamic;
		public NoLineClickSpan(DynamicBean dynamic){
			this.dynamic = dynamic;
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false); //去掉下划线
		}

		@Override
		public void onClick(View widget) {
			// Offline taps only show a toast saying the network connection failed and do nothing
			// else.
			if(!ListenNetState.haveInternet()){
        		Toast.makeText(mContext,"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
        		return;
        	}
			// Disk type 1 opens another user's shared folder, 2 opens a circle's disk; any other
			// type does nothing.
			if (widget instanceof TextView) {
				//点击跳转
				switch(dynamic.getDiskType()){
				case 1:
					Intent intentFolder = new Intent(mContext,
							ViewOthersShareFileActivity.class);
			          intentFolder.putExtra("folderName", dynamic.getParentFolderName());//文件夹名称
			  	       intentFolder.putExtra("folderRemoteId", dynamic.getParentFolderId());//文件夹id
			  	       intentFolder.putExtra("userId", dynamic.getShareUserId());
			  	       intentFolder.putExtra("userName", dynamic.getUserName()+"");
			  	       // A name containing a dot also passes obj_id; getObjName is non-null here
			  	       // because the span is only attached when the name is non-empty.
			  	       if(dynamic.getObjName().contains(".")){
			  	    	   intentFolder.putExtra("obj_id", dynamic.getObjId());
			  	       }
			  	       mContext.startActivity(intentFolder);
					break;
				case 2:
					Intent it = new Intent(mContext,SpaceDiskShowActivity.class);
					it.putExtra("mCircleTitleBundle", dynamic.getParentFolderName());
					it.putExtra("mCircleIdBundle", dynamic.getCircleId());
					it.putExtra("mCurrentParentId", dynamic.getParentFolderId());
					if(dynamic.getObjName().contains(".")){
	            	   	it.putExtra("obj_id", dynamic.getObjId());
	            	}
					mContext.startActivity(it);
					break;
			
				}

			}
		}

	}
}
