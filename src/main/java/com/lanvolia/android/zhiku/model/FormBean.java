/*
 * Models one form instance with its approval flow: identity and owner fields, a numeric status,
 * permission flags, and lists of field definitions, flow nodes and records. Static constants name
 * the form-group kinds, the group/child item kinds, the handle-action codes and the button
 * captions. isEditable combines two stored flags. isBaseInfoLegal checks whatever list is passed
 * to it, which need not be the list held by getBaseInfoList.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class FormBean {
	/**
	 * 表单类型
	 */
	public static final String TYPE_FORMGROUP_FORM = "表单";
	/**
	 * Node kinds that sit beside TYPE_FORMGROUP_FORM; each value is a fixed label string rather
	 * than a numeric code.
	 */
	public static final String TYPE_FORMGROUP_NODE_ACCEPTED = "接收人";
	public static final String TYPE_FORMGROUP_NODE_DYNAMIC = "自定义审批流程";
	public static final String TYPE_FORMGROUP_NODE_FIXED = "固定审批流程(不可更改)";
	/**
	 * groupItem里面的类型
	 */
	public static final String TYPE_FORM_GROUP = "group";
	/**
	 * Paired with TYPE_FORM_GROUP to mark an item as a child rather than a group.
	 */
	public static final String TYPE_FORM_CHILD = "child";
	/**
	 * 0：发送 1：保存 2：同意 3：退回 4：退回发起人
	 */
	public static final int HANDLE_TYPE_SEND = 0;
	public static final int HANDLE_TYPE_DRAFT = 1;
	public static final int HANDLE_TYPE_AGREE = 2;
	public static final int HANDLE_TYPE_BACK = 3;
	public static final int HANDLE_TYPE_BACK_OWNER = 4;
	/**
	 * Codes 5 and 6 continue the 0–4 list documented above; finish takes 5 and
	 * back-to-owner-then-send takes 6.
	 */
	public static final int HANDLE_TYPE_FINISH = 5;
	public static final int HANDLE_TYPE_BACKOWNER_SEND = 6;

	/**
	 * 表单操作
	 */
	public static final String BUTTON_TEXT_SEND = "发送";
	/**
	 * By meaning, the captions line up with the handle codes: send with 0, save draft with 1,
	 * agree with 2, back with 3, back to owner with 4, finish with 5.
	 */
	public static final String BUTTON_TEXT_AGREE = "同意";
	public static final String BUTTON_TEXT_SAVE = "保存草稿";
	public static final String BUTTON_TEXT_BACK = "退回";
	public static final String BUTTON_TEXT_REFUSE = "退回发起人";
	public static final String BUTTON_TEXT_FINISH = "结束";
	public static final String BUTTON_TEXT_DEL = "撤销";

	/**
	 * 表单远程id
	 */
	private String mRemoteId;
	/**
	 * 表单编号
	 */
	private String mFormNum;
	/**
	 * 表单名字
	 */
	private String mFormName;
	/**
	 * 表单组Id
	 */
	private String mFlowAppId;
	/**
	 * 表单组Name
	 */
	private String mFlowAppName;
	/**
	 * 拥有着Id
	 */
	private int mOwnerId;
	/**
	 * 拥有者名字
	 */
	private String mOwnerName;
	/**
	 * 拥有者头像photoId
	 */
	private String mOwnerPhotoId;
	/**
	 * 创建时间
	 */
	private String mCreateTime;
	/**
	 * 更新时间
	 */
	private String mModifiedTime;
	/**
	 * 表单状态 所有表单组共用以下状态值,示例展示 10：草稿 11：进行中 12：保留阅读 13：保留可编辑 14：结束 15：自动关闭
	 * 5001：自定义流程 - 保存模板 5002：固定流程 - 草稿
	 * 5003：自定义流程 - 等待填写（非发起人为收件人，显示“未处理”，收件列表显示“项目审批～等待填写～发送人员姓名”
	 * 5004：自定义流程 - 待阅 （非发起人为收件人，显示“未处理”，同上）
	 * 5005：自定义流程 - 同意（非发起人为收件人，显示“未处理”，处理过的人员，直接显示节点下该收件人在“已处理的list”中显示“已 同意”）
	 * 5006：自定义流程 - 反馈 + 同上 （显示“反馈”） 5007：自定义流程 - 退回（退回由程序执行） 5008：自定义流程 -
	 * 退回发起人(同节点表单流程) 5009：自定义流程 - 结束（展示“事务”管理流转的除“退回”以外的功能， 强调“撤销”，表单状态直接显示5009，表单组状态
	 * 状况下需不需要单独区分，恩，针对事务功能处理可以的。）
	 */
	private int mStatus;
	/**
	 * Status text kept beside mStatus. setStatus does not update it, so the number and the text
	 * stay consistent only if both setters are called.
	 */
	private String mStatusInfo;
	/**
	 * 是否阅读过
	 */
	private boolean isRead;
	/**
	 * 是否可保存,是否可删除
	 */
	private boolean isEditable;
	/**
	 * 是否有交流
	 */
	private boolean hasDiscussion;
	/**
	 * 交流id
	 */
	private String mDiscussionId;
	/**
	 * 回复是否允许上传备注
	 */
	private boolean isReplyAllowNote;
	/**
	 * 回复是否允许上传附件
	 */
	private boolean isReplyAllowAttachment;
	/**
	 * 向导步骤
	 */
	private int mStep;
	/**
	 * 表单节点列表
	 */
	private List<FormNodeBean> mNodeList;
	/**
	 * 表单基础信息列表
	 */
	private List<FormBaseInfoBean> mBaseInfoList;
	/**
	 * 表单流程信息
	 */
	private List<FormRecordBean> mRecordList;
	/**
	 * 表单流程或结束
	 */
	private FormRecordBean mFormRecordBean;
	/**
	 * 是否使用流程
	 */
	private boolean isUseProcess;
	/**
	 * 应用是否已关闭，关闭后表单不可编辑
	 */
	private boolean isAppClosed;
	/**
	 * 提示语
	 */
	private String mTipsInfo;
	/**
	 * 是否可编辑临时节点
	 */
	private boolean isEditTmpNode;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public String getFormNum() {
		return mFormNum;
	}

	public void setFormNum(String formNum) {
		this.mFormNum = formNum;
	}

	public String getFormName() {
		return mFormName;
	}

	public void setFormName(String formName) {
		this.mFormName = formName;
	}

	/**
	 * The owner id is an int, while the form, app and discussion ids here are strings; an unset
	 * owner reads as 0.
	 */
	public int getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(int ownerId) {
		this.mOwnerId = ownerId;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public String getOwnerPhotoId() {
		return mOwnerPhotoId;
	}

	public void setOwnerPhotoId(String ownerPhotoId) {
		this.mOwnerPhotoId = ownerPhotoId;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public String getModifiedTime() {
		return mModifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.mModifiedTime = modifiedTime;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Any int is accepted, with no check against the status codes listed on the field.
	 */
	public void setStatus(int status) {
		this.mStatus = status;
	}

	public String getStatusInfo() {
		return mStatusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.mStatusInfo = statusInfo;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	/**
	 * Reading this while the app is closed returns false. The stored flag is kept and is
	 * returned again once setAppClosed(false) is called.
	 */
	public boolean isEditable() {
		//如果应用已经被关闭，则不可编辑
		if(isAppClosed){
			return false;
		}
		// Reached only while the app is open, so the stored flag decides then.
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean isHasDiscussion() {
		return hasDiscussion;
	}

	public void setHasDiscussion(boolean hasDiscussion) {
		this.hasDiscussion = hasDiscussion;
	}

	public boolean isReplyAllowNote() {
		return isReplyAllowNote;
	}

	public void setReplyAllowNote(boolean isReplyAllowNote) {
		this.isReplyAllowNote = isReplyAllowNote;
	}

	public boolean isReplyAllowAttachment() {
		return isReplyAllowAttachment;
	}

	public void setReplyAllowAttachment(boolean isReplyAllowAttachment) {
		this.isReplyAllowAttachment = isReplyAllowAttachment;
	}

	public String getFlowAppId() {
		return mFlowAppId;
	}

	public void setFlowAppId(String flowAppId) {
		this.mFlowAppId = flowAppId;
	}

	public String getFlowAppName() {
		return mFlowAppName;
	}

	public void setFlowAppName(String flowAppName) {
		this.mFlowAppName = flowAppName;
	}

	public List<FormBaseInfoBean> getBaseInfoList() {
		return mBaseInfoList;
	}

	public void setBaseInfoList(List<FormBaseInfoBean> list) {
		this.mBaseInfoList = list;
	}

	public List<FormNodeBean> getNodeList() {
		return mNodeList;
	}

	/**
	 * Stores the given list reference, and getNodeList returns that same list, so callers share it
	 * and can modify it.
	 */
	public void setNodeList(List<FormNodeBean> list) {
		this.mNodeList = list;
	}

	public List<FormRecordBean> getRecordList() {
		return mRecordList;
	}

	public void setRecordList(List<FormRecordBean> list) {
		this.mRecordList = list;
	}

	public boolean isUseProcess() {
		return isUseProcess;
	}

	public void setUseProcess(boolean isUseProcess) {
		this.isUseProcess = isUseProcess;
	}

	public boolean isAppClosed() {
		return isAppClosed;
	}

	/**
	 * Changing this changes what isEditable returns without touching the stored editable flag;
	 * isAppClosed returns the raw value.
	 */
	public void setAppClosed(boolean isAppClosed) {
		this.isAppClosed = isAppClosed;
	}

	public String getTipsInfo() {
		return mTipsInfo;
	}

	public void setTipsInfo(String tipsInfo) {
		this.mTipsInfo = tipsInfo;
	}

	public String getDiscussionId() {
		return mDiscussionId;
	}

	public void setDiscussionId(String discussionId) {
		this.mDiscussionId = discussionId;
	}

	/**
	 * A single record kept apart from mRecordList; nothing here keeps the two in step.
	 */
	public FormRecordBean getFormRecordBean() {
		return mFormRecordBean;
	}

	public void setFormRecordBean(FormRecordBean formRecordBean) {
		this.mFormRecordBean = formRecordBean;
	}

	/**
	 * The wizard step is a plain int with no bounds; it starts at 0.
	 */
	public int getStep() {
		return mStep;
	}

	public void setStep(int step) {
		this.mStep = step;
	}

	public boolean isEditTmpNode() {
		return isEditTmpNode;
	}

	public void setEditTmpNode(boolean isEditTmpNode) {
		this.isEditTmpNode = isEditTmpNode;
	}

	/**
	 * 验证表单信息是否合法：类型为11或5且为必填的表单元素不能为空
	 */
	public boolean isBaseInfoLegal(List<FormBaseInfoBean> baseInfoList) {
		// A null or empty list passes, because the method returns true with nothing checked.
		if (baseInfoList != null && baseInfoList.size() != 0) {
			for (int i = 0; i < baseInfoList.size(); i++) {
				// A null element would throw a NullPointerException at the getType call below.
				FormBaseInfoBean baseInfo = baseInfoList.get(i);
				// Only field types 11 and 5 are checked; a required field of any other type passes
				// even when its default value is empty.
				if(baseInfo.getType() == 11 || baseInfo.getType() == 5){
					if(baseInfo.isRequired()){
						// The default value serves as the entered value here. For example, a
						// required type-5 field holding null returns false at once, even if later
						// fields are filled. A required type-11 field holding a single space
						// passes, because only exact emptiness is tested.
						if(baseInfo.getDefaultValue() == null || baseInfo.getDefaultValue().equals("")){
							return false;
						}
					}
				}
			}
		}
		// Reached when the list is null or empty, or when every required type-5 or type-11 field
		// has a non-empty value.
		return true;
	}
}
