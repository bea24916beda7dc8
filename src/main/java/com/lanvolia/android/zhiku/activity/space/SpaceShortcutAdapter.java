/*
 * Renders each ShortcutBean as a folder row with the shared folder icon, its name and the disk it
 * comes from, reading straight from the list object the activity passes in. Only one row at a time
 * can be expanded: currentPosition holds its index or -1, and the more button toggles it.
 * Redrawing the expanded row hands its option panel to SpaceShortcutActivity.optionLLShow, which
 * wires the delete action.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.ShortcutBean;

import java.util.ArrayList;
import java.util.List;

public class SpaceShortcutAdapter extends BaseAdapter {
	private List<ShortcutBean> mData4Show = null;
	private LayoutInflater mInflater = null;
	private SpaceShortcutActivity mDiskAct;
	// 若不为-1，则表示相应的Item显示操作ll
	private int currentPosition = -1; 

	public SpaceShortcutAdapter(Context context, Activity act, List<ShortcutBean> data) {
		mInflater = LayoutInflater.from(context);
		// A null list is replaced with an empty one; otherwise the caller's list object is kept as
		// is, so the activity's changes show after notifyDataSetChanged.
		if (data == null) {
			mData4Show = new ArrayList<ShortcutBean>();
		} else {
			mData4Show = data;
		}
		// act must be a SpaceShortcutActivity, or this cast throws.
		mDiskAct = (SpaceShortcutActivity) act;
	}
	// 结束选项显示
	public void initCurrentPosition() {
		currentPosition = -1;
	}
	public int getCount() {
		return mData4Show.size();
	}

	public Object getItem(int position) {
		return mData4Show.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and its views are looked up into a holder,
		// regardless of convertView.
		View view = mInflater.inflate(R.layout.act_box_list_item, null);
		ViewHolder viewHolder = new ViewHolder();
		// item行View的初始化
		viewHolder.itemIconIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_icon);
		viewHolder.itemStatusIv = (ImageView) view
				.findViewById(R.id.act_mybox_list_item_status_icon);
		viewHolder.itemNameTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_name);
		viewHolder.itemSizeTv = (TextView)view.findViewById(R.id.act_mybox_list_item_size_tv);
		
		//更多 操作按钮
		viewHolder.itemMoreIb = (ImageButton) view
				.findViewById(R.id.act_mybox_list_item_more);
		viewHolder.itemTimeTv = (TextView) view
				.findViewById(R.id.act_mybox_list_item_time);

		view.setTag(viewHolder);

		ShortcutBean bean = mData4Show.get(position);
		// A null bean leaves the freshly inflated row without data.
		if (bean != null) {
			FolderBean folderBean = bean.getFolder();
			// 加载数据
			Bitmap itemIcon = AppContextData.getInstance()
					.getFolderBitmapInstance();
			String itemName = folderBean.getName();

			viewHolder.itemIconIv.setImageBitmap(itemIcon);
			viewHolder.itemNameTv.setText(itemName + "");
			viewHolder.itemTimeTv.setVisibility(View.VISIBLE);
			viewHolder.itemStatusIv.setVisibility(View.GONE);
			// Type 0 rows show the more button; every other type is labelled as set by an
			// administrator and has no more button, so tapping cannot expand it.
			if (bean.getType() == 0) {
				viewHolder.itemTimeTv.setText("来自:" + bean.getDiskName());
				viewHolder.itemMoreIb.setVisibility(View.VISIBLE);
			} else {
				viewHolder.itemTimeTv.setText("来自:" + bean.getDiskName() + "(管理员设置)");
				viewHolder.itemMoreIb.setVisibility(View.GONE);
			}			
			// 操作控制项
			viewHolder.itemOptionLL = (LinearLayout) view
					.findViewById(R.id.act_mybox_list_item_option_ll);
			// 更多操作按钮
			viewHolder.itemMoreIb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the expanded row's button collapses it; tapping another row's moves
					// the expansion there, e.g. going from row 1 to row 3 sets currentPosition to
					// 3.
					if (currentPosition == position) {
						currentPosition = -1;
					} else {
						currentPosition = position;
					}
					notifyDataSetChanged();
				}
			});
			if (position == currentPosition) {
				viewHolder.itemOptionLL.setVisibility(View.VISIBLE);
				// The folder bean is passed on as the bean whose remote id the delete button will
				// send.
				mDiskAct.optionLLShow(viewHolder.itemOptionLL, folderBean, position);
			} else {
				viewHolder.itemOptionLL.setVisibility(View.GONE);
			}
		}
		return view;
	}

	static class ViewHolder {
		ImageView itemIconIv; // 文件图标
		ImageView itemStatusIv; // 文件状态
		TextView itemSizeTv; // 文件的大小
		TextView itemNameTv; // 文件名称
		ImageButton itemMoreIb; // 更多操作按钮
		TextView itemTimeTv; // 显示来源
		LinearLayout itemOptionLL;
	}
}
