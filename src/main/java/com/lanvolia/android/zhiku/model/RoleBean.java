/*
 * Groups a role's remote id, its name and its users. setUsers keeps the caller's own list, so
 * later changes to that list show through getUsers.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class RoleBean {
	private String mRemoteId;
	private String mRoleName;
	private List<UserBean> mUsers;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String mRoleName) {
		this.mRoleName = mRoleName;
	}

	public List<UserBean> getUsers() {
		return mUsers;
	}

	public void setUsers(List<UserBean> mPersons) {
		this.mUsers = mPersons;
	}
}
