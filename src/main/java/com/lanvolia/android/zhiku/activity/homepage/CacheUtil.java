/*
 * Stores and reads strings in a private SharedPreferences file. Each entry belongs to one user and
 * company and uses a key made from a prefix ("TOP_" or "IDS_"), the current user's remote id, that
 * user's company remote id and the caller's fensid. Every method looks up the current user from
 * AppContextData. With no user or no company, saves and removes do nothing and reads return null.
 * Writes use commit, which writes synchronously before returning.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.UserBean;

public class CacheUtil {
	String TWEET_TOP_CACHE="TWEET_TOP_CACHE";
	SharedPreferences settings=null;
	
	public CacheUtil(Context context){
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		settings=context.getSharedPreferences(TWEET_TOP_CACHE, 0);
	}
	
	public void saveTopCach(String tweetStr,int fensid){
		UserBean userBean=AppContextData.getInstance().getUserBeanInstance();
		
		if(userBean != null){
			CompanyBean cpb=userBean.getCompanyBean();
			if (cpb != null) {
				SharedPreferences.Editor editor = settings.edit();
				// Key example: user 5, company 9, fensid 3 gives "TOP_5_9_3". Saving again with
				// the same three values overwrites the earlier string.
				editor.putString("TOP_" + userBean.getRemoteId() + "_" + cpb.getRemoteId()+"_"+fensid, tweetStr);
				editor.commit();
			}
		}
	}
	
	public String getTopCach(int fensid){
		String tmpStr=null;
		UserBean userBean=AppContextData.getInstance().getUserBeanInstance();
		
		if(userBean != null){
			CompanyBean cpb=userBean.getCompanyBean();
			if (cpb != null) {
				// The key is rebuilt from the same parts as in saveTopCach, so a read finds only
				// what was saved for the same user, company and fensid.
				tmpStr=settings.getString("TOP_"+ AppContextData.getInstance().getUserBeanInstance().getRemoteId()+"_"+userBean.getCompanyBean().getRemoteId()+"_"+fensid, null);
			} 
		}
	
		return tmpStr;
	}
	
	public void removeTopCach(int fensid){
		UserBean userBean=AppContextData.getInstance().getUserBeanInstance();
		
		if(userBean != null){
			CompanyBean cpb=userBean.getCompanyBean();
			if (cpb != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("TOP_"+ userBean.getRemoteId()+"_"+cpb.getRemoteId()+"_"+fensid);
				editor.commit();
			} 
		}
	}
	
	public void saveIdsCach(String tweetStr,int fensid){
		UserBean userBean=AppContextData.getInstance().getUserBeanInstance();
		
		if(userBean != null){
			CompanyBean cpb=userBean.getCompanyBean();
			if (cpb != null) {
				SharedPreferences.Editor editor = settings.edit();
				// The "IDS_" prefix keeps these entries apart from "TOP_" entries that share the
				// same user, company and fensid.
				editor.putString("IDS_" + userBean.getRemoteId() + "_" + cpb.getRemoteId()+"_"+fensid, tweetStr);
				editor.commit();
			}
		}
	}
	
	public String getIdsCach(int fensid){
		String tmpStr=null;
		UserBean userBean=AppContextData.getInstance().getUserBeanInstance();
		
		if(userBean != null){
			CompanyBean cpb=userBean.getCompanyBean();
			if (cpb != null) {
				tmpStr=settings.getString("IDS_"+ AppContextData.getInstance().getUserBeanInstance().getRemoteId()+"_"+userBean.getCompanyBean().getRemoteId()+"_"+fensid, null);
			} 
		}
	
		return tmpStr;
	}
}
