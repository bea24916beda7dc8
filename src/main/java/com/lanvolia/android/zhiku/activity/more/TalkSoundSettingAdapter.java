/*
 * Shows one row per discussion with a title label and a toggle button, and keeps the toggled rows
 * in a map that the caller passes in and can read back later. A discussion counts as selected when
 * its remote id is a key in that map; the values are not used. Each tap adds or removes the key
 * and then redraws the list, so every row's button image is rebuilt from the map.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkSoundSettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Never null: the constructor puts an empty list here when given null, so getCount returns 0.
	 */
	private List<DiscussionBean> mData;
	/**
	 * Owned by the caller and changed in place by the row buttons; only its keys matter, and each
	 * is stored with "" as its value.
	 */
	private Map<String,String> mSelectedHm;

	public TalkSoundSettingAdapter(Context context,List<DiscussionBean> data,Map<String,String> selectedHm) {
		this.mInflater = LayoutInflater.from(context);
		if(null!=data){
			this.mData = data;
		}else{
			this.mData = new ArrayList<DiscussionBean>();
		}
		this.mSelectedHm = selectedHm;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the recycled row's ViewHolder from its tag, so findViewById runs only when a new row
	 * is inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.act_talk_sound_list_item, null);
			holder.headerImg = (ImageView) convertView.findViewById(R.id.talk_sound_item_iv);
			holder.itemTitleTv = (EmoticonTextView) convertView
					.findViewById(R.id.talk_sound_item_tv);
			holder.switchBtn = (Button)convertView.findViewById(R.id.talk_sound_item_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DiscussionBean discussion = mData.get(position);

		if (null != discussion) {
			// Type 10 appends "(群组)", type 11 appends "(组织)", and any other type keeps "(普通)".
			String typeStr = "(普通)";
			switch (discussion.getType()) {
			case 10:{
				typeStr = "(群组)";
				break;
			}
			case 11:{
				typeStr = "(组织)";
				break;
			}
			}
			// CRLF pairs in the subject become <br/> before Html.fromHtml, so multi-line subjects
			// keep their line breaks. The type label is appended after them.
			holder.itemTitleTv.setText(Html.fromHtml(new StringBuilder(discussion.getSubject().replaceAll("\\r\\n", "<br/>")).append(typeStr).toString()));
			holder.headerImg.setImageResource(R.drawable.default_talk_icon);
			// A new listener is set on every bind, so a recycled button always toggles the
			// discussion now shown in its row.
			holder.switchBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mSelectedHm.containsKey(discussion.getRemoteId())){
						mSelectedHm.remove(discussion.getRemoteId());
					}else{
						mSelectedHm.put(discussion.getRemoteId(), "");
					}
					notifyDataSetChanged();
				}
			});
			// A present key gets the close-button drawable and an absent key gets the open-button
			// drawable, so the image always matches the map after notifyDataSetChanged.
			if(mSelectedHm.containsKey(discussion.getRemoteId())){
				holder.switchBtn.setBackgroundResource(R.drawable.lockscreen_close_btn);
			}else{
				holder.switchBtn.setBackgroundResource(R.drawable.lockscreen_open_btn);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView headerImg;
		public EmoticonTextView itemTitleTv;
		public Button switchBtn;
	}

}
