/*
 * Feeds a list of users to a list view, one row per user, showing that user's company name and
 * showing or hiding a header text view by the user's unread flag. The adapter keeps the list it
 * was given and reads it on every call, so the row count and contents follow that list.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.UserBean;

import java.util.List;

public class CompanyChangeAdapter extends BaseAdapter {

	private List<UserBean> mCompanys;
    private LayoutInflater mInflater = null;


	public CompanyChangeAdapter(Context context,final List<UserBean> companys) {
		super();
		mInflater = LayoutInflater.from(context);
		mCompanys = companys;
	}
	@Override
	public int getCount() {
		return mCompanys.size();
	}

	@Override
	public Object getItem(int position) {
		return mCompanys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// A new row is inflated on every call and convertView is not reused, so the holder set as
		// tag is attached but never read back here.
		convertView = mInflater.inflate(R.layout.act_companychange_item, null);	
		
		holder.headerTv=(TextView)convertView.findViewById(R.id.companychange_item_header_tv);
		holder.companyNameTv=(TextView)convertView.findViewById(R.id.companychange_item_name_tv);
		
		convertView.setTag(holder);//绑定viewHolder对象
		
		UserBean userBean=mCompanys.get(position);
		// Without a company bean the name view keeps whatever text the layout gives it.
		if(userBean.getCompanyBean()!=null){
			// Appending "" turns a null name into the text "null" instead of throwing.
			holder.companyNameTv.setText(userBean.getCompanyBean().getName()+"");
		}
		
		
		//以下是控制消息数是否显示
		
		if(userBean.isHasUnreadNum()){
			holder.headerTv.setVisibility(View.VISIBLE);
		}else{
			holder.headerTv.setVisibility(View.GONE);
		}
		
		return convertView;
	}


    static class ViewHolder{
        public TextView headerTv ;
        public TextView companyNameTv ;
     
    }



}
