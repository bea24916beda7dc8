/*
 * Holds one permission entry as three strings (type, name and code), next to a fixed set of code
 * constants grouped into circle, file and folder actions. The class never compares mCode with the
 * constants. It only stores what callers set, and each field stays null until its setter runs.
 */
package com.lanvolia.android.zhiku.model;

public class PermissionBean {
	

	/**
	 * Circle-level codes. Their string values do not always match the constant names
	 * (CODE_CIRCLE_SEND_MSG is "tweets"), so compare against the constant, not a literal guessed
	 * from its name.
	 */
	public static final String CODE_CIRCLE_SEND_NOTICE = "send_tweet";
	public static final String CODE_CIRCLE_EDIT = "dialog_edit_circle";
	public static final String CODE_CIRCLE_ADD_ATTACHMENT = "dialog_select_attachment";
	public static final String CODE_CIRCLE_INVITE = "dialog_invite";
	public static final String CODE_CIRCLE_ADD_ADMIN = "add_admin";
	public static final String CODE_CIRCLE_APPLY = "applications";
	public static final String CODE_CIRCLE_MEMBERS = "members";
	public static final String CODE_CIRCLE_DEL_MEMBER = "del_member";
	public static final String CODE_CIRCLE_EXIT = "exit_circle";
	public static final String CODE_CIRCLE_SEND_MSG = "tweets";

	
	/**
	 * File-level codes all use the "file_" prefix, and the folder group below uses "folder_".
	 */
	public static final String CODE_FILE_DEL = "file_del";
	public static final String CODE_FILE_GRANT_ADMIN = "file_grant_admin";
	public static final String CODE_FILE_GRANT_OTHER = "file_grant_other";
	public static final String CODE_FILE_DOWNLOAD = "file_download";
	public static final String CODE_FILE_RENAME = "file_rename";
	public static final String CODE_FILE_REMARK = "file_remark";
	public static final String CODE_FILE_DUMP = "file_dump";
	public static final String CODE_FILE_MOVE = "file_move";
	public static final String CODE_FILE_PREV = "file_prev";
	

	public static final String CODE_FOLDER_ADD = "folder_add";
	public static final String CODE_FOLDER_DEL = "folder_del";

	public static final String CODE_FOLDER_LIST = "folder_list";
	public static final String CODE_FOLDER_REMARK = "folder_remark";

	public static final String CODE_FOLDER_RENAME = "folder_rename";
	public static final String CODE_FOLDER_UPLOAD = "folder_upload";
	public static final String CODE_FOLDER_MOVE = "folder_move";
	public static final String CODE_FOLDER_DUMP = "folder_dump";
	public static final String CODE_FOLDER_GRANT_OTHER = "folder_grant_other";
	public static final String CODE_FOLDER_GRANT_ADMIN = "folder_grant_admin";





	private String mType;
	public String getType() {
		return mType;
	}
	public void setType(String mType) {
		this.mType = mType;
	}
	private String mName;
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	/**
	 * mCode is a plain String, so matching it against a constant needs equals() rather than ==.
	 */
	private String mCode;
	public String getCode() {
		return mCode;
	}
	public void setCode(String mCode) {
		this.mCode = mCode;
	}
}
