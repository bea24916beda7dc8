/*
 * Fetches the shared user bean from the application singleton and overwrites its id, name, sex,
 * email and phone fields with fixed sample values.
 */
package com.lanvolia.android.zhiku;

import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.model.UserBean;

public class TestDataUnit {
	private void getUserData(){
		UserBean info = AppContextData.getInstance().getUserBeanInstance();
		
		info.setRemoteId(19);
		info.setName("www");
		info.setSex(false);
		info.setEmail("tester@mail.example");
		info.setMobilePhone("444444444333");
		info.setCellPhone("43522222");
		UserInfoApi userInfo = new UserInfoApi();
	
	}

}
