/*
 * Creates a new flow-app form: it loads the form definition for the remote id passed in the
 * intent, lets the user fill in its fields and adjust its approval and recipient nodes, and queues
 * the result for publishing. GetFormInfoAsyncTask fetches the form in the background, and its
 * onPostExecute must call initFormBean, then initData, then generateChildViews, because each step
 * reads what the one before it set. generateChildViews rebuilds the static mGroups/mChilds lists
 * that the expandable list adapter reads, and every edit path finishes by calling it again and
 * then notifying the adapter. Click listeners store the target in mCurrentItemId, mCurrentItemType
 * and mCurrentNodeType before they open a dialog or child activity, and onActivityResult and the
 * refresh methods later read those fields to find which bean to update. Save and send both build a
 * TempSendObj, wrap it in a TweetBean with the attachments and hand it to the shared
 * TweetPublishManager queue.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ChooseOrgsSettingActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FormBaseInfoBean;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.FormNodeBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.service.ListenNetState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen that is started with the intent extras "form_app_id" (the form to load) and
 * "form_app_name" (shown in the title bar right away, before loading finishes).
 */
public class FormAppNewActivity extends BaseActivity {

	private Context mContext;
	private LayoutInflater mInflater;
	private Button mBackBtn, mSaveBtn, mSendBtn, mCancelBtn;
	private TextView mFormNameTv;

	private FormCommonListView mFormCommonLv;
	private FormCommonListAdapter mAdapter;
	/**
	 * Static, so every instance of this activity shares these lists with its
	 * FormCommonListAdapter; index i of mGroups is the header for index i of mChilds, and
	 * finishAct and onDestroy empty both lists.
	 */
	private static List<String> mGroups = new ArrayList<String>();
	private static List<List<View>> mChilds = new ArrayList<List<View>>();

	/**
	 * Stays null until the background load succeeds; formSubmit and every rebuild depend on it.
	 */
	private FormBean mFormBean = null;
	private List<FormBaseInfoBean> formBaseInfoList = null;
	private List<FormNodeBean> dynamicNodeList = null;// 自定义节点
	private List<FormNodeBean> fixedNodeList = null;// 固定节点
	private List<FormNodeBean> acceptNodeList = null;// 收件人节点
	private String mFormAppRemoteId, mFormAppName;
	/**
	 * Holds the options ticked in the choice dialog, with each option stored as both key and
	 * value; the dialog adapter receives this same map, and the Sure button joins its keys.
	 */
	private Map<String, String> mSelectItems = new HashMap<String, String>();
	private Map<Integer, ContactsBean> mSelectedUsers = new HashMap<Integer, ContactsBean>();
	/**
	 * Type code of the base-info item last clicked; onActivityResult and refreshBaseInfoData use
	 * it to decide which result extras to read and which bean lists to set.
	 */
	private int mCurrentItemType = 0;// 当前编辑的基本信息项类型
	/**
	 * Set from the clicked node's getType(), so it uses the same codes as FormNodeBean types;
	 * refreshNodeInfoData only acts on values 1 and 3.
	 */
	private int mCurrentNodeType = 0;// 0：固定节点；1：自定义节点；2：固定接收人；3：自定义接收人
	/**
	 * Holds either a base-info item id or a node local id, depending on which kind of row was
	 * clicked last; it is compared with equals, so an id that matches no row leaves the data
	 * unchanged.
	 */
	private String mCurrentItemId;
	private FcommonJson mJsonParse = new FcommonJson();
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to choose
	 * how to parse the returned extras.
	 */
	private static final int RESULT_EDIT_BASE_CODE = 3021;// 编辑基本信息的标识码
	private static final int RESULT_CHOOSE_USER_BASEINFO_CODE = 3022;
	private static final int RESULT_CHOOSE_DEPT_CODE = 3024;
	private static final int RESULT_NODE_EDIT_CODE = 3025;
	/**
	 * Makes only the first successful load expand every group; it is reset to true whenever the
	 * screen is left.
	 */
	private boolean isFirshFlag = true;
	/**
	 * Shared by the four bar buttons: back and cancel both go through finishAct, while save calls
	 * formSubmit(1) and send calls formSubmit(0).
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabact_main_topbar_back_btn:
			case R.id.act_formappnew_bottom_cancel_btn:
				finishAct();
				break;
			case R.id.act_formappnew_bottom_save_btn:
				formSubmit(1);
				break;
			case R.id.act_formappnew_bottom_send_btn:
				formSubmit(0);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_formappnew);
		mContext = this;
		mInflater = LayoutInflater.from(this);
		// Either extra may be absent; the id is passed straight to FormApi.formAppInfo, and the
		// name only sets the title text.
		mFormAppRemoteId = getIntent().getStringExtra("form_app_id");
		mFormAppName = getIntent().getStringExtra("form_app_name");
		// findViews has to run first because setViews dereferences every view it assigns.
		findViews();
		setViews();
		// Loading runs in the background. Submitting before it completes does nothing while
		// mFormBean is null.
		new GetFormInfoAsyncTask().execute();
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mFormNameTv = (TextView) findViewById(R.id.act_formappnew_name_tv);
		mSaveBtn = (Button) findViewById(R.id.act_formappnew_bottom_save_btn);
		mSendBtn = (Button) findViewById(R.id.act_formappnew_bottom_send_btn);
		mCancelBtn = (Button) findViewById(R.id.act_formappnew_bottom_cancel_btn);
		mFormCommonLv = (FormCommonListView) findViewById(R.id.act_formappnew_detail_lv);

	}

	private void setViews() {
		mFormNameTv.setText(mFormAppName);
		mBackBtn.setOnClickListener(onClick);
		mSaveBtn.setOnClickListener(onClick);
		mSendBtn.setOnClickListener(onClick);
		mCancelBtn.setOnClickListener(onClick);
		// The header view is inflated against the list view as parent, with attachToRoot false, so
		// its layout params resolve without the view being added twice.
		mFormCommonLv.setHeaderView(mInflater.inflate(
				R.layout.form_common_group_header, mFormCommonLv, false));

		// At this point the static lists are empty, or hold whatever the last cleanup left; the
		// adapter keeps references to the lists themselves, so later clear/add calls in
		// generateChildViews change what it shows without creating a new adapter.
		mAdapter = new FormCommonListAdapter(mContext, mFormCommonLv, mGroups,
				mChilds);
		mFormCommonLv.setAdapter(mAdapter);
	}

	/**
	 * 提交表单
	 * 
	 * @param stepflag
	 *            操作流程步骤 0：提交；1：保存
	 */
	private void formSubmit(int stepflag) {
		// A tap before loading finishes, or after a failed load, is ignored without any message.
		if (mFormBean == null) {
			return;
		}
		if (!ListenNetState.haveInternet()) {
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Only send (0) checks required fields; save (1) queues the form even when some required
		// base-info items are empty.
		if (stepflag == 0 && !mFormBean.isBaseInfoLegal(formBaseInfoList)) {
			Toast.makeText(mContext, "基本信息中有必填项未填写", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The node lists are passed by reference, so the node edits made on this screen are what
		// gets sent; the fixed and dynamic lists are null when the form does not use a process.
		TempSendObj tempSendObj = new TempSendObj(stepflag,
				mFormBean.getFlowAppId(), mFormBean.getStep(),
				mFormBean.getBaseInfoList(), dynamicNodeList, fixedNodeList,
				acceptNodeList, null, null);
		tempSendObj.setSendType(0);
		TweetPublishManager tweetQueueTask = AppContextData.getInstance()
				.getTweetQueueTaskInstance();
		TweetBean tweetBean = new TweetBean();
		// Attachments are appended to the list that getUploadFiles returns, so the publish queue
		// uploads them together with the form payload.
		List<FileBean> uploadFiles = tweetBean.getUploadFiles();
		String flowAppId = mFormBean.getFlowAppId();
		int index = 0;
		List<FormBaseInfoBean> FormBaseInfoBeans = mFormBean.getBaseInfoList();
		// The first format builds the timestamp that goes into each attachment temp id; the second
		// gives the date-only text used in the queued item's content.
		SimpleDateFormat myfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat myfmt2 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String str = myfmt.format(date);
		// index is not reset between items, so the temp ids stay distinct across the whole form;
		// for example two items holding 2 and 1 attachments produce suffixes _0, _1 and _2 after
		// flowAppId and the shared timestamp.
		for (FormBaseInfoBean bean : FormBaseInfoBeans) {
			// Only getAttachmentList entries are queued for upload; files picked from the "mine"
			// source, kept in getAttachmentMineList, are not added here.
			List<BaseMyBoxBean> mAttachmentList = bean.getAttachmentList();
			if (mAttachmentList != null) {
				for (BaseMyBoxBean baseMyBoxBean : mAttachmentList) {
					// The cast assumes each entry in the attachment list is a FileBean and throws
					// ClassCastException otherwise.
					FileBean fileBean = (FileBean) baseMyBoxBean;
					fileBean.setTempId(flowAppId + "_" + str + "_" + index);
					uploadFiles.add(fileBean);
					index++;
				}
			}
		}
		tweetBean.setObj(tempSendObj);
		tweetBean.setTweetType(2);
		tweetBean.setUploadType(6);
		// The visible text of the queued item is the form name in 【】 brackets followed by today's
		// date as yyyy-MM-dd.
		tweetBean.setContent("【" + mFormBean.getFormName() + "】"
				+ myfmt2.format(date));
		tweetBean.setCircleId(flowAppId);
		// The activity closes once the item is queued and does not wait for the upload; the static
		// lists are cleared later in onDestroy.
		tweetQueueTask.addTweet(tweetBean, false);
		Toast.makeText(mContext, "已添加到发布队列", Toast.LENGTH_SHORT).show();
		finish();

	}

	/**
	 * 将获取表单信息赋值给mFormBean
	 * 
	 * @param formBean
	 */
	private void initFormBean(FormBean formBean) {
		mFormBean = new FormBean();
		mFormBean.setRemoteId(formBean.getRemoteId());
		mFormBean.setFormNum(formBean.getFormNum());
		mFormBean.setFormName(formBean.getFormName());
		mFormBean.setDiscussionId(formBean.getDiscussionId());
		mFormBean.setOwnerId(formBean.getOwnerId());
		mFormBean.setOwnerName(formBean.getOwnerName());
		mFormBean.setOwnerPhotoId(formBean.getOwnerPhotoId());
		mFormBean.setCreateTime(formBean.getCreateTime());
		mFormBean.setModifiedTime(formBean.getModifiedTime());
		mFormBean.setStatus(formBean.getStatus());
		mFormBean.setStatusInfo(formBean.getStatusInfo());
		mFormBean.setUseProcess(formBean.isUseProcess());
		mFormBean.setRead(formBean.isRead());
		mFormBean.setEditable(formBean.isEditable());
		mFormBean.setEditTmpNode(formBean.isEditTmpNode());
		mFormBean.setHasDiscussion(formBean.isHasDiscussion());
		mFormBean.setReplyAllowNote(formBean.isReplyAllowNote());
		mFormBean.setReplyAllowAttachment(formBean.isReplyAllowAttachment());
		mFormBean.setStep(formBean.getStep());
		mFormBean.setFlowAppId(formBean.getFlowAppId());
		mFormBean.setFlowAppName(formBean.getFlowAppName());
		mFormBean.setAppClosed(formBean.isAppClosed());
		mFormBean.setTipsInfo(formBean.getTipsInfo());
		mFormBean.setBaseInfoList(formBean.getBaseInfoList());
		mFormBean.setNodeList(formBean.getNodeList());
		mFormBean.setRecordList(formBean.getRecordList());
		mFormBean.setFormRecordBean(formBean.getFormRecordBean());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String UsersStr = "";
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case RESULT_EDIT_BASE_CODE:
				// For types 3, 4 and 11 the editor returns the new text under "data"; a missing or
				// empty value is stored as "" and later shown as "无".
				UsersStr = data.getExtras().getString("data");
				if (mCurrentItemType == 3 || mCurrentItemType == 4
						|| mCurrentItemType == 11) {
					if (UsersStr == null || UsersStr.equals("")) {
						UsersStr = "";
					}
					refreshBaseInfoData(UsersStr, null, null, null);
				} else if (mCurrentItemType == 9) {// 附件信息
					FcommonJson json = new FcommonJson();
					List<BaseMyBoxBean> boxsMine = null;
					List<BaseMyBoxBean> boxsSdcard = null;
					String filesMineStr = data.getExtras().getString(
							"box_mine_str");
					String filesSdcardStr = data.getExtras().getString(
							"box_sdcard_str");
					// A missing or empty extra leaves its list null, which generateBaseInfoView
					// treats as having no files.
					if (filesMineStr != null && !filesMineStr.equals("")) {
						boxsMine = json.parseFileBean(filesMineStr);
					}
					if (filesSdcardStr != null && !filesSdcardStr.equals("")) {
						boxsSdcard = json.parseSdCardBoxBean(filesSdcardStr);
					}
					// The sdcard list becomes getAttachmentList, the one formSubmit uploads, and
					// the "mine" list becomes getAttachmentMineList.
					refreshBaseInfoData(UsersStr, null, boxsSdcard, boxsMine);
				}
				break;
			case RESULT_CHOOSE_USER_BASEINFO_CODE:
				// The chooser returns a JSON list of contacts; their names are joined into the
				// display value, for example [A, B] builds "A;B;" and the trailing separator is
				// then removed to give "A;B".
				UsersStr = data.getExtras().getString("shareusers");
				if (UsersStr != null && !UsersStr.equals("")) {
					FcommonJson json = new FcommonJson();
					List<ContactsBean> shareUsersList = json
							.parseContactsBean(UsersStr);
					String tmp_str = "";
					for (int i = 0; i < shareUsersList.size(); i++) {
						tmp_str = tmp_str + shareUsersList.get(i).getName()
								+ ";";
					}
					if (tmp_str != null && !tmp_str.equals("")) {
						tmp_str = tmp_str.substring(0, tmp_str.length() - 1);
					}
					refreshBaseInfoData(tmp_str, shareUsersList, null, null);
				} else {
					// An empty selection stores the text "无" together with an empty list, so the
					// member list is reset rather than left holding the earlier choice.
					List<ContactsBean> shareUsersList = new ArrayList<ContactsBean>();
					refreshBaseInfoData("无", shareUsersList, null, null);
				}
				break;

			// Same parsing as the user picker; refreshBaseInfoData stores the contacts with
			// setContactsList because the item type is 8 here.
			case RESULT_CHOOSE_DEPT_CODE://部门
				UsersStr = data.getExtras().getString("shareusers");
				if (UsersStr != null && !UsersStr.equals("")) {
					FcommonJson json = new FcommonJson();
					List<ContactsBean> shareUsersList = json
							.parseContactsBean(UsersStr);
					String tmp_str = "";
					for (int i = 0; i < shareUsersList.size(); i++) {
						tmp_str = tmp_str + shareUsersList.get(i).getName()
								+ ";";
					}
					if (tmp_str != null && !tmp_str.equals("")) {
						tmp_str = tmp_str.substring(0, tmp_str.length() - 1);
					}
					refreshBaseInfoData(tmp_str, shareUsersList, null, null);

				} else {
					List<ContactsBean> shareUsersList = new ArrayList<ContactsBean>();
					refreshBaseInfoData("无", shareUsersList, null, null);
				}
				break;
			case RESULT_NODE_EDIT_CODE:
				// Only handle type 1 (edit) changes anything; other handle types fall through
				// without a rebuild.
				int handleType = data.getExtras().getInt("handle_type", 0);
				switch (handleType) {
				case 1:// 编辑
					boolean isCounterSign = data.getExtras().getBoolean(
							"is_countersign");
					String jsonStr = data.getExtras().getString("user_json");
					List<ContactsBean> addConList = new FcommonJson()
							.parseContactsBean(jsonStr);
					// The returned contacts replace the members of the node whose local id is in
					// mCurrentItemId, together with the countersign flag.
					refreshNodeInfoData(1, addConList, isCounterSign);
					break;
				}
				break;

			}
	}

	/**
	 * 基本信息修改后，相应数据的改变
	 * 
	 * @param UsersStr
	 *            保存的字符串
	 * @param contactsTmpList
	 *            人员集合
	 * @param attachmentList
	 *            附件集合
	 * @param attachmentMineList
	 *            我的文件中选择的附件集合
	 */
	private void refreshBaseInfoData(String UsersStr,
			List<ContactsBean> contactsTmpList,
			List<BaseMyBoxBean> attachmentList,
			List<BaseMyBoxBean> attachmentMineList) {
		// 获取表单基本信息
		List<FormBaseInfoBean> formBaseInfoList = mFormBean.getBaseInfoList();
		// 更新信息
		for (int i = 0; i < formBaseInfoList.size(); i++) {
			FormBaseInfoBean bean = formBaseInfoList.get(i);
			// Only the first item whose id matches is updated, and the loop then stops.
			if (bean.getId().equals(mCurrentItemId)) {
				// 所有item保存一个值
				bean.setDefaultValue(UsersStr);
				switch (mCurrentItemType) {
				case 7:
					bean.setMemberList(contactsTmpList);
					break;
				case 8:
					bean.setContactsList(contactsTmpList);
					break;
				case 9:
					bean.setAttachmentList(attachmentList);
					bean.setAttachmentMineList(attachmentMineList);
					break;
				}
				break;
			}
		}

		// 更新界面
		generateChildViews();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 更新节点信息
	 * 
	 * @param type
	 *            1：编辑 2:删除 3：增加 4：向上移动 5 ：向下移动
	 * @param addConList
	 * @param isCounterSign
	 *            是否会签
	 */
	private void refreshNodeInfoData(int type,
			List<ContactsBean> addConList/* 增加节点联系人 */,
			boolean isCounterSign/* 编辑自定义节点中会签属性 */
	) {
		// Every operation looks up the target node by comparing getLocalId with mCurrentItemId.
		switch (type) {
		case 1:// 编辑
			switch (mCurrentNodeType) {
			case 1:// 自定义节点
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// The member list is cleared and refilled in place, so whoever else holds
						// that list object sees the new contacts.
						List<ContactsBean> contacts = nodeBean.getMemberList();
						contacts.clear();
						nodeBean.setCounterSign(isCounterSign);
						for (int j = 0; j < addConList.size(); j++) {
							ContactsBean con = addConList.get(j);
							contacts.add(con);
						}
						break;
					}
				}
				break;

			case 3:// 自定义接收人节点
				for (int i = 0; i < acceptNodeList.size(); i++) {
					FormNodeBean nodeBean = acceptNodeList.get(i);
					// The accept list can also hold fixed recipient nodes (type 2), so only custom
					// recipients (type 3) are checked for a match.
					if (nodeBean.getType() == 3) {
						if (nodeBean.getLocalId().equals(mCurrentItemId)) {
							List<ContactsBean> contacts = nodeBean
									.getMemberList();
							contacts.clear();
							nodeBean.setCounterSign(isCounterSign);
							for (int j = 0; j < addConList.size(); j++) {
								ContactsBean con = addConList.get(j);
								contacts.add(con);
							}
							break;
						}
					}
				}
				break;
			}
			break;

		// Delete, add and move act only on custom nodes (type 1); for any other node type the list
		// is left as it is and the views are only rebuilt.
		case 2://删除
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						dynamicNodeList.remove(i);
						break;
					}
				}
				break;
			}
			break;
		case 3:// 增加
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// The new node holds one placeholder contact with remote id 0, which
						// generateNodeView shows as "无" until real members are chosen.
						ContactsBean bean = new ContactsBean();
						bean.setRemoteId(0);// 人员ID为0的占位符
						FormNodeBean nodeNew = new FormNodeBean();
						nodeNew.setCounterSign(false);
						nodeNew.setType(1);
						List<ContactsBean> contacts = new ArrayList<ContactsBean>();
						contacts.add(bean);
						nodeNew.setMemberList(contacts);
						// Inserts directly after the clicked node; for example clicking B in [A,
						// B, C] gives [A, B, new, C].
						dynamicNodeList.add(i + 1, nodeNew);
						break;
					}
				}
				break;
			}
			break;
		case 4://向上
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// Swaps the node with the one before it, so clicking B in [A, B, C] gives
						// [B, A, C]; the node menu offers this only when the node is not first.
						FormNodeBean nodeTmp = dynamicNodeList.get(i - 1);
						dynamicNodeList.set(i - 1, nodeBean);
						dynamicNodeList.set(i, nodeTmp);
						break;
					}
				}
				break;

			}

			break;
		case 5://向下
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// Swaps the node with the one after it; the menu offers this only when the
						// node is not last in the list.
						FormNodeBean nodeTmp = dynamicNodeList.get(i + 1);
						dynamicNodeList.set(i + 1, nodeBean);
						dynamicNodeList.set(i, nodeTmp);
						break;
					}
				}
				break;

			}

			break;
		}
		// 更新界面
		generateChildViews();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 从服务端获取到信息后
	 */
	private void initData() {
		// 展示需要用到的基本信息
		formBaseInfoList = mFormBean.getBaseInfoList();

		// 加载节点信息
		List<FormNodeBean> nodeBeanList = mFormBean.getNodeList();

		boolean hasTmpReceiverFlag = false;//自定义接收人
		// When the form does not use a process, the fixed and dynamic lists stay null and types 0
		// and 1 are dropped; generateChildViews then skips both approval groups.
		if (mFormBean.isUseProcess()) {
			dynamicNodeList = new ArrayList<FormNodeBean>();
			fixedNodeList = new ArrayList<FormNodeBean>();
		}
		acceptNodeList = new ArrayList<FormNodeBean>();

		// For example, with a process, nodes of types [0, 1, 2] give fixed [0], dynamic [1] and
		// accept [2], after which a custom recipient node is appended below.
		for (int i = 0; i < nodeBeanList.size(); i++) {
			FormNodeBean nodeBean = nodeBeanList.get(i);
			switch (nodeBean.getType()) {
			case 0:// 固定节点
				if (mFormBean.isUseProcess())
					fixedNodeList.add(nodeBean);
				break;
			case 1:// 自定义节点
				if (mFormBean.isUseProcess())
					dynamicNodeList.add(nodeBean);
				break;
			case 2:// 固定接收人
				acceptNodeList.add(nodeBean);
				break;
			case 3:// 自定义接收人（收件人）
				hasTmpReceiverFlag = true;
				acceptNodeList.add(nodeBean);
				break;
			default:
				break;
			}
		}

		if (mFormBean.isUseProcess()) {
			// 添加自定义流程，默认有一个节点
			if (dynamicNodeList.size() == 0) {
				FormNodeBean nodeBean = new FormNodeBean();
				nodeBean.setCounterSign(false);
				nodeBean.setType(1);
				List<ContactsBean> contacts = new ArrayList<ContactsBean>();
				nodeBean.setMemberList(contacts);
				dynamicNodeList.add(nodeBean);
			}
		}
		// 接收人
		if (acceptNodeList.size() == 0) {
			// 接收人，默认只有一个节点（无）
			FormNodeBean nodeBean = new FormNodeBean();
			nodeBean.setType(3);
			List<ContactsBean> contacts = new ArrayList<ContactsBean>();
			nodeBean.setMemberList(contacts);
			acceptNodeList.add(nodeBean);
		} else if (hasTmpReceiverFlag == false) {
			// 没有自定义接收人时，补一个空的自定义接收人节点
			FormNodeBean nodeBean = new FormNodeBean();
			nodeBean.setType(3);
			List<ContactsBean> contacts = new ArrayList<ContactsBean>();
			nodeBean.setMemberList(contacts);
			acceptNodeList.add(nodeBean);
		}

	}

	/**
	 * 生成子view
	 */
	private void generateChildViews() {
		// Both lists are cleared and refilled in the same order, so each group header stays at the
		// same index as its views.
		mGroups.clear();
		mChilds.clear();

		mGroups.add("表单");
		mChilds.add(generateBaseInfoView(formBaseInfoList));

		// The custom flow group is always present when a process is used, while the fixed flow
		// group appears only if the server sent fixed nodes.
		if (mFormBean.isUseProcess()) {
			mGroups.add("自定义审批流程");
			mChilds.add(generateNodeView(dynamicNodeList));
			if (fixedNodeList != null && fixedNodeList.size() > 0) {
				mGroups.add("固定审批流程(不可更改)");
				mChilds.add(generateNodeView(fixedNodeList));
			}
		}
		mGroups.add("接收人");
		mChilds.add(generateNodeView(acceptNodeList));

	}

	/**
	 * 生成表单子view
	 * 
	 * @param baseInfoList
	 * @return
	 */
	private List<View> generateBaseInfoView(List<FormBaseInfoBean> baseInfoList) {
		// Returns a one-element list holding a vertical layout; type 10 entries become section
		// titles, and each run of other items between titles goes into its own container.
		List<View> viewList = new ArrayList<View>();
		View baseAllView = (View) mInflater.inflate(
				R.layout.form_common_child_base_view, null);
		LinearLayout mBaseViewLL = (LinearLayout) baseAllView
				.findViewById(R.id.form_common_child_base_view_ll);
		mBaseViewLL.removeAllViews();
		LinearLayout mBaseLL = null;

		for (int i = 0; i < baseInfoList.size(); i++) {
			final FormBaseInfoBean baseInfoBean = baseInfoList.get(i);
			// A title starts a new item container only if the next entry is not a title; a title
			// that is last, or followed by another title, creates none.
			if (baseInfoBean.getType() == 10) {
				if (i != baseInfoList.size() - 1
						&& baseInfoList.get(i + 1).getType() != 10) {
					View baseView = (View) mInflater.inflate(
							R.layout.form_common_child_base, null);
					mBaseLL = (LinearLayout) baseView
							.findViewById(R.id.form_common_child_base_ll);
				}
				View titleView = (View) mInflater.inflate(
						R.layout.form_common_child_baseinfo_title, null);
				TextView keyTv = (TextView) titleView
						.findViewById(R.id.form_common_child_baseinfo_title_tv);
				keyTv.setText("" + baseInfoBean.getName());
				mBaseViewLL.addView(titleView);
			} else {
				// Covers a form that begins with items and no title, which still needs a container
				// for them.
				if (i == 0) {
					View baseView = (View) mInflater.inflate(
							R.layout.form_common_child_base, null);
					mBaseLL = (LinearLayout) baseView
							.findViewById(R.id.form_common_child_base_ll);
				}

				View baseInfoView = (View) mInflater.inflate(
						R.layout.form_common_child_baseinfo_info, null);
				RelativeLayout baseRL = (RelativeLayout) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_rl);
				TextView keyTv = (TextView) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_key_tv);
				TextView valueTv = (TextView) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_value_tv);
				TextView descriptionTv = (TextView) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_description_tv);
				LinearLayout fsLL = (LinearLayout) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_fs_ll);
				View dividerView = (View) baseInfoView
						.findViewById(R.id.divider_view);
				View arrowView = (View) baseInfoView
						.findViewById(R.id.form_common_child_baseinfo_item_arraw_iv);

				// Attachments are listed as one line each instead of a text value; sdcard files
				// come first, then "mine" files.
				if (baseInfoBean.getType() == 9) {// 附件
					valueTv.setVisibility(View.GONE);
					fsLL.setVisibility(View.VISIBLE);
					fsLL.removeAllViews();
					List<BaseMyBoxBean> list1 = baseInfoBean
							.getAttachmentList();
					List<BaseMyBoxBean> list2 = baseInfoBean
							.getAttachmentMineList();
					// 如果两个都没有数据,显示默认信息
					if ((list1 == null || list1.size() == 0)
							&& (list2 == null || list2.size() == 0)) {
						valueTv.setVisibility(View.VISIBLE);
						fsLL.setVisibility(View.GONE);
						valueTv.setText("无");
					} else {

						if (list1 != null && list1.size() > 0) {
							for (int j = 0; j < list1.size(); j++) {
								TextView fsTv = new TextView(FormAppNewActivity.this);
								// Entries of type "file" show name.extension; other entries show
								// only the name.
								if (list1.get(j).getType().equals("file")) {
									FileBean fileBean = (FileBean) list1.get(j);
									fsTv.setText(fileBean.getName() + "."
											+ fileBean.getExtType());
								} else {
									fsTv.setText(list1.get(j).getName() + "");
								}
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 10, 0, 10);
								fsTv.setLayoutParams(lp);
								fsTv.setSingleLine(true);
								fsTv.setEllipsize(TextUtils.TruncateAt.END);
								fsTv.setTextColor(Color.parseColor("#3784cc"));
								fsLL.addView(fsTv);

								// A separator follows every entry except the last overall, so for
								// 2 sdcard files and 1 "mine" file the order is name, line, name,
								// line, name.
								if (j != list1.size() - 1
										|| (list2 != null && list2.size() > 0)) {
									View viewLine = new View(
											FormAppNewActivity.this);
									viewLine.setBackgroundResource(R.drawable.line_oriental);
									LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									lp2.setMargins(4, 0, 4, 0);
									viewLine.setLayoutParams(lp2);
									fsLL.addView(viewLine);
								}
							}
						}

						if (list2 != null && list2.size() > 0) {
							for (int j = 0; j < list2.size(); j++) {
								TextView fsTv = new TextView(FormAppNewActivity.this);
								if (list2.get(j).getType().equals("file")) {
									FileBean fileBean = (FileBean) list2.get(j);
									fsTv.setText(fileBean.getName() + "."
											+ fileBean.getExtType());
								} else {
									fsTv.setText(list2.get(j).getName() + "");
								}
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 10, 0, 10);
								fsTv.setLayoutParams(lp);
								fsTv.setSingleLine(true);
								fsTv.setEllipsize(TextUtils.TruncateAt.END);
								fsTv.setTextColor(Color.parseColor("#3784cc"));
								fsLL.addView(fsTv);
								if (j != list2.size() - 1) {
									View viewLine = new View(
											FormAppNewActivity.this);
									viewLine.setBackgroundResource(R.drawable.line_oriental);
									LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									lp2.setMargins(4, 0, 4, 0);
									viewLine.setLayoutParams(lp2);
									fsLL.addView(viewLine);
								}
							}
						}
					}
				} else if (baseInfoBean.getType() == 0) {// 不可编辑
					arrowView.setVisibility(View.INVISIBLE);
					valueTv.setText("" + baseInfoBean.getDefaultValue());
				} else if (baseInfoBean.getType() == 4) {// 富文本
					valueTv.setVisibility(View.VISIBLE);
					fsLL.setVisibility(View.GONE);
					if (baseInfoBean.getDefaultValue() == null
							|| baseInfoBean.getDefaultValue().equals("")) {
						valueTv.setText("无");
					} else {
						// When rich text may not be edited, the value itself is never shown; the
						// row shows a placeholder and opens a read-only viewer when tapped.
						if (baseInfoBean.isAllowEditRichtext())
							valueTv.setText(baseInfoBean.getDefaultValue() + "");
						else
							valueTv.setText("富文本点击查看");
					}
				} else {
					valueTv.setVisibility(View.VISIBLE);
					fsLL.setVisibility(View.GONE);
					if (baseInfoBean.getDefaultValue() == null
							|| baseInfoBean.getDefaultValue().equals("")) {
						valueTv.setText("无");
					} else {
						valueTv.setText(baseInfoBean.getDefaultValue() + "");
					}
				}
				keyTv.setText("" + baseInfoBean.getName());
				if (baseInfoBean.getDescription() == null
						|| baseInfoBean.getDescription().equals("")) {
					descriptionTv.setVisibility(View.GONE);
				} else {
					descriptionTv.setVisibility(View.VISIBLE);
					descriptionTv.setText("" + baseInfoBean.getDescription());
				}

				// The listener records the item id and type first, since the result handlers and
				// dialogs read these fields to decide which item to update.
				baseRL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentItemId = baseInfoBean.getId();
						mCurrentItemType = baseInfoBean.getType();
						switch (baseInfoBean.getType()) {
						case 0:// 不可编辑

							break;
						// Type 1 opens the dialog with isSignalChooseFlag false, which splits the
						// current value on ";" into several selections; types 2 and 6 pass true
						// and keep the whole value as one selection.
						case 1:
							showChooseCommonDlg(
									baseInfoBean.getDefaultValue(),
									baseInfoBean.getName(),
									baseInfoBean.getSelectItems(), false);
							break;
						case 2:
						case 6:
							showChooseCommonDlg(
									baseInfoBean.getDefaultValue(),
									baseInfoBean.getName(),
									baseInfoBean.getSelectItems(), true);

							break;
						// Type 3 has no break, so it falls through to 11 and opens the same text
						// editor.
						case 3:// 字符

						case 11:
							Intent intentInput = new Intent(mContext,
									FormEditBaseInfoCommonActivity.class);
							intentInput.putExtra("title_str",
									baseInfoBean.getName());
							intentInput.putExtra("type", baseInfoBean.getType());
							intentInput.putExtra("item_type",
									baseInfoBean.getItemType());
							intentInput.putExtra("is_required",
									baseInfoBean.isRequired());
							intentInput.putExtra("value_str",
									baseInfoBean.getDefaultValue());
							startActivityForResult(intentInput,
									RESULT_EDIT_BASE_CODE);
							// 进入字符编辑状态
							break;
						case 4:// 富文本
							if (!baseInfoBean.isAllowEditRichtext()) {
								// 不允许编辑时只查看富文本
								Intent intent = new Intent(mContext,
										RichTextViewActivity.class);
								intent.putExtra("form_id",
										mFormBean.getRemoteId());
								intent.putExtra("item_id",
										baseInfoBean.getId());
								intent.putExtra("ricktext_name",
										baseInfoBean.getName());
								startActivity(intent);
							} else {
								intentInput = new Intent(mContext,
										FormEditBaseInfoCommonActivity.class);
								intentInput.putExtra("title_str",
										baseInfoBean.getName());
								intentInput.putExtra("type",
										baseInfoBean.getType());
								intentInput.putExtra("item_type",
										baseInfoBean.getItemType());
								intentInput.putExtra("is_required",
										baseInfoBean.isRequired());
								intentInput.putExtra("value_str",
										baseInfoBean.getDefaultValue());
								startActivityForResult(intentInput,
										RESULT_EDIT_BASE_CODE);
							}
							break;
						case 5:// 日期
							// The date picker writes its result through refreshBaseInfoData, which
							// relies on mCurrentItemId, set just above, to find the item.
							showDateChooseDlg(baseInfoBean.getId(),
									baseInfoBean.getDefaultValue() + "");
							break;
						case 7:// 选人
							// 进入选人状态
							Intent intentUser = new Intent(mContext,
									ChooseUserActivity.class);
							// Users already chosen are passed to the picker so they appear
							// preselected; with no members the extra is left out.
							if (baseInfoBean.getMemberList() != null
									&& baseInfoBean.getMemberList().size() > 0) {
								String chooseUsers = mJsonParse
										.generateChooseUsersListStr(baseInfoBean
												.getMemberList());
								intentUser.putExtra("choosed_users",
										chooseUsers);
							}
							startActivityForResult(intentUser,
									RESULT_CHOOSE_USER_BASEINFO_CODE);
							break;
						case 8:// 选部门
							Intent intentDept = new Intent(mContext,
									ChooseOrgsSettingActivity.class);
							// The flag is passed to the org chooser, and its result comes back
							// through RESULT_CHOOSE_DEPT_CODE.
							intentDept.putExtra("isFormFlag", true);
							if (baseInfoBean.getContactsList() != null
									&& baseInfoBean.getContactsList().size() > 0) {
								String chooseUsers = mJsonParse
										.generateChooseUsersListStr(baseInfoBean
												.getContactsList());
								intentDept.putExtra("choosed_users",
										chooseUsers);
							}

							startActivityForResult(intentDept,
									RESULT_CHOOSE_DEPT_CODE);
							break;
						case 9:// 附件
							// 进入附件页面
							Intent intentAtt = new Intent(mContext,
									FormEditBaseInfoCommonActivity.class);
							intentAtt.putExtra("title_str", "" + baseInfoBean.getName());
							intentAtt.putExtra("type", baseInfoBean.getType());
							FcommonJson json = new FcommonJson();
							String jsonMineStr = "";
							String jsonSdcardStr = "";
							// Each attachment list is serialized only when it is non-empty, and
							// its extra name is the one onActivityResult reads back.
							if (baseInfoBean.getAttachmentMineList() != null
									&& baseInfoBean.getAttachmentMineList()
											.size() > 0) {
								jsonMineStr = json
										.generateChooseFileStr(baseInfoBean
												.getAttachmentMineList());
								intentAtt.putExtra("box_mine_str", jsonMineStr);
							}

							if (baseInfoBean.getAttachmentList() != null
									&& baseInfoBean.getAttachmentList().size() > 0) {
								jsonSdcardStr = json
										.generateChooseSdcardFilesStr(baseInfoBean
												.getAttachmentList());
								intentAtt.putExtra("box_sdcard_str",
										jsonSdcardStr);
							}

							startActivityForResult(intentAtt,
									RESULT_EDIT_BASE_CODE);
							break;

						}
					}
				});

				// The item's divider is shown when another item follows in the same container; the
				// last item before a title, or at the end, hides it and closes the container by
				// adding it to the outer layout.
				if (i != baseInfoList.size() - 1
						&& baseInfoList.get(i + 1).getType() != 10) {
					dividerView.setVisibility(View.VISIBLE);
					mBaseLL.addView(baseInfoView);
				} else {
					dividerView.setVisibility(View.GONE);
					mBaseLL.addView(baseInfoView);
					mBaseViewLL.addView(mBaseLL);
				}

			}
		}
		viewList.add(mBaseViewLL);
		return viewList;
	}

	/**
	 * 生成节点子view
	 * 
	 * @param nodeList
	 * @return
	 */
	private List<View> generateNodeView(List<FormNodeBean> nodeList) {
		// Builds one row for each node in nodeList, and every row goes into a single layout that
		// is returned as the only element of the list.
		LinearLayout nodeBaseAllView = (LinearLayout) mInflater.inflate(
				R.layout.form_common_child_node_base_view, null);
		LinearLayout mNodeViewAllLL = (LinearLayout) nodeBaseAllView
				.findViewById(R.id.form_common_child_node_view_ll);
		mNodeViewAllLL.removeAllViews();

		List<View> viewList = new ArrayList<View>();
		for (int i = 0; i < nodeList.size(); i++) {
			final int pos = i;
			final FormNodeBean nodeBean = nodeList.get(i);
			LinearLayout nodeBaseView = (LinearLayout) mInflater.inflate(
					R.layout.form_common_child_node_base, null);
			View nodeView = (View) mInflater.inflate(
					R.layout.form_common_child_node_item, null);
			TextView nameTv = (TextView) nodeView
					.findViewById(R.id.form_common_child_node_item_key_tv);
			TextView valueTv = (TextView) nodeView
					.findViewById(R.id.form_common_child_node_item_value_tv);
			View dotLineView = (View) nodeView.findViewById(R.id.line_view);
			View dividerView = (View) nodeView.findViewById(R.id.divider_view);
			TextView counterSignTv = (TextView) nodeView
					.findViewById(R.id.form_common_child_node_item_description_tv);
			ImageView arrowIv = (ImageView) nodeView
					.findViewById(R.id.form_common_child_node_item_arraw_iv);
			RelativeLayout nodeRl = (RelativeLayout) nodeView
					.findViewById(R.id.form_common_child_node_item_rl);

			// This sets the divider by position, but every node type handled by the switch below
			// hides the divider again.
			if ((nodeList.size() - 1) == i) {
				dividerView.setVisibility(View.GONE);
			} else {
				dividerView.setVisibility(View.VISIBLE);
			}

			// 获取联系人字段进行展示
			List<ContactsBean> member4ShowList = nodeBean.getMemberList();

			String value = "";
			// The text is "无" for no members or for a single placeholder (remote id 0); with
			// several members, placeholders are skipped and each name keeps a trailing ";", so [A,
			// 0, B] shows "A;B;".
			if (member4ShowList == null || member4ShowList.size() == 0) {
				value = "无";
			} else {
				if (member4ShowList.size() == 1) {
					if (member4ShowList.get(0).getRemoteId() == 0) {
						value = "无";
					} else {
						value = member4ShowList.get(0).getName();
					}
				} else {
					for (int j = 0; j < member4ShowList.size(); j++) {
						if (member4ShowList.get(j).getRemoteId() != 0) {
							value = value + member4ShowList.get(j).getName()
									+ ";";
						}
					}
				}
			}
			valueTv.setText(value);
			nodeRl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The node's local id and type are saved before the menu opens, so the menu
					// actions and the later edit result go to this node.
					mCurrentItemId = nodeBean.getLocalId();
					mCurrentNodeType = nodeBean.getType();
					String[] item = null;
					DialogInterface.OnClickListener onClick = null;
					// For custom nodes the menu depends on the row position and on the total count
					// of custom plus fixed nodes; pos is the index in dynamicNodeList because that
					// is the list passed in for this group.
					if (nodeBean.getType() == 1) {// 动态分支
						if (pos == 0) {
							// A lone custom node cannot be deleted or moved; it can only be edited
							// or, below the limit, followed by a new node.
							if (dynamicNodeList.size() == 1) {

							int	nodeSize;
							if(fixedNodeList!=null){
								nodeSize = dynamicNodeList.size()
										+ fixedNodeList.size();
								}else{
									nodeSize = dynamicNodeList.size();
								}
								// Once there are 49 or more nodes in total, "create new node" is
								// left out of the menu, and every later option moves up one index
								// in the handler below it.
								if(nodeSize>=49)
								{
									item = new String[] { "编辑", };
	
									onClick = new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Only "edit" remains here, and it opens the node
											// editor with the current members as JSON and the
											// countersign flag; the result comes back under
											// RESULT_NODE_EDIT_CODE.
											switch (arg1) {
											case 0:// 编辑 
												String conJson = mJsonParse
														.generateChooseUsersListStr(nodeBean
																.getMemberList());
												Intent intent = new Intent(
														FormAppNewActivity.this,
														FormEditNodeCommonActivity.class);
												intent.putExtra("users",
														conJson);
												if (nodeBean.getType() == 3) {
													// 接收人
													intent.putExtra(
															"is_receiver", true);
												}
												intent.putExtra("is_counter_sign",
														nodeBean.isCounterSign());
												startActivityForResult(
														intent,
														RESULT_NODE_EDIT_CODE);
												break;
											}
										}
									};
								
								}else{
								
								
								item = new String[] { "编辑", "创建新节点", };

								onClick = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										switch (arg1) {
										case 0:// 编辑
											String conJson = mJsonParse
													.generateChooseUsersListStr(nodeBean
															.getMemberList());
											Intent intent = new Intent(
													FormAppNewActivity.this,
													FormEditNodeCommonActivity.class);
											intent.putExtra("users", conJson);
											if (nodeBean.getType() == 3) {
												// 接收人
												intent.putExtra("is_receiver",
														true);
											}
											intent.putExtra("is_counter_sign",
													nodeBean.isCounterSign());
											startActivityForResult(intent,
													RESULT_NODE_EDIT_CODE);
											break;
										case 1:
											refreshNodeInfoData(3, null, false);
											break;
										}
									}
								};
									}
							} else if (dynamicNodeList.size() > 1) {

							int	nodeSize;
							if(fixedNodeList!=null){
								nodeSize = dynamicNodeList.size()
										+ fixedNodeList.size();
								}else{
									nodeSize = dynamicNodeList.size();
								}
								if(nodeSize>=49)
								{
									// At the limit the first of several nodes offers edit, delete
									// and move down, so those handler indices are 0, 1 and 2.
									item = new String[] { "编辑", "删除该节点", "向下移动" };

								onClick = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										switch (arg1) {
										case 0:// 编辑
											String conJson = mJsonParse
													.generateChooseUsersListStr(nodeBean
															.getMemberList());
											Intent intent = new Intent(
													FormAppNewActivity.this,
													FormEditNodeCommonActivity.class);
											intent.putExtra("users", conJson);
											if (nodeBean.getType() == 3) {
												// 接收人
												intent.putExtra("is_receiver",
														true);
											}
											intent.putExtra("is_counter_sign",
													nodeBean.isCounterSign());
											startActivityForResult(intent,
													RESULT_NODE_EDIT_CODE);
											break;
										case 1:
											// Type 2 is delete, and it removes the clicked node
											// from dynamicNodeList.
											refreshNodeInfoData(2, null, false);
											break;
										case 2:// 向下移动
											refreshNodeInfoData(5, null, false);
											break;
										}
									}
								};	
								}else
								{
								
								
								// Below the limit the menu has four options, and the handler
								// indices 0 to 3 follow this array order.
								item = new String[] { "编辑", "创建新节点", "删除该节点",
										"向下移动" };

								onClick = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										switch (arg1) {
										case 0:// 编辑
											String conJson = mJsonParse
													.generateChooseUsersListStr(nodeBean
															.getMemberList());
											Intent intent = new Intent(
													FormAppNewActivity.this,
													FormEditNodeCommonActivity.class);
											intent.putExtra("users", conJson);
											if (nodeBean.getType() == 3) {
												// 接收人
												intent.putExtra("is_receiver",
														true);
											}
											intent.putExtra("is_counter_sign",
													nodeBean.isCounterSign());
											startActivityForResult(intent,
													RESULT_NODE_EDIT_CODE);
											break;
										case 1:
											refreshNodeInfoData(3, null, false);
											break;
										case 2:
											refreshNodeInfoData(2, null, false);
	
											break;
										case 3:// 向下移动
											refreshNodeInfoData(5, null, false);
											break;
										}
									}
								};
								}
							}

						} else if (pos == (nodeList.size() - 1)) {

						int	nodeSize;
						if(fixedNodeList!=null){
							nodeSize = dynamicNodeList.size()
									+ fixedNodeList.size();
							}else{
								nodeSize = dynamicNodeList.size();
							}
							if(nodeSize>=49)
							{
								item = new String[] { "编辑", "删除该节点", "向上移动" };

							onClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									switch (arg1) {
									case 0:// 编辑
										String conJson = mJsonParse
												.generateChooseUsersListStr(nodeBean
														.getMemberList());
										Intent intent = new Intent(
												FormAppNewActivity.this,
												FormEditNodeCommonActivity.class);
										intent.putExtra("users", conJson);
										if (nodeBean.getType() == 3) {
											// 接收人
											intent.putExtra("is_receiver", true);
										}
										intent.putExtra("is_counter_sign",
												nodeBean.isCounterSign());
										startActivityForResult(intent,
												RESULT_NODE_EDIT_CODE);
										break;
									case 1:
										refreshNodeInfoData(2, null, false);
										break;
									case 2:// 向上移动
										refreshNodeInfoData(4, null, false);
										break;
									}
								}
							};
									
							}else{
							
							
							
							item = new String[] { "编辑", "创建新节点", "删除该节点", "向上移动" };

							onClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									switch (arg1) {
									case 0:// 编辑
										String conJson = mJsonParse
												.generateChooseUsersListStr(nodeBean
														.getMemberList());
										Intent intent = new Intent(
												FormAppNewActivity.this,
												FormEditNodeCommonActivity.class);
										intent.putExtra("users", conJson);
										if (nodeBean.getType() == 3) {
											// 接收人
											intent.putExtra("is_receiver", true);
										}
										intent.putExtra("is_counter_sign",
												nodeBean.isCounterSign());
										startActivityForResult(intent,
												RESULT_NODE_EDIT_CODE);
										break;
									case 1:
										refreshNodeInfoData(3, null, false);
										break;
									case 2:
										refreshNodeInfoData(2, null, false);
										break;
									case 3:// 向上移动
										refreshNodeInfoData(4, null, false);
										break;
									}
								}
							};
							}
						} else {
							// A middle row gets every move option, and the index mapping again
							// depends on whether "create new node" was left out.
							int	nodeSize;
							if(fixedNodeList!=null){
							nodeSize = dynamicNodeList.size()
									+ fixedNodeList.size();
							}else{
								nodeSize = dynamicNodeList.size();
							}
							if(nodeSize>=49)
							{
								item = new String[] { "编辑", "删除该节点", "向上移动", "向下移动" };
								
								onClick = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										switch (arg1) {
										case 0:// 编辑
											String conJson = mJsonParse
													.generateChooseUsersListStr(nodeBean
															.getMemberList());
											Intent intent = new Intent(
													FormAppNewActivity.this,
													FormEditNodeCommonActivity.class);
											intent.putExtra("users", conJson);
											if (nodeBean.getType() == 3) {
												// 接收人
												intent.putExtra("is_receiver", true);
											}
											intent.putExtra("is_counter_sign",
													nodeBean.isCounterSign());
											startActivityForResult(intent,
													RESULT_NODE_EDIT_CODE);
											break;

										case 1:
											refreshNodeInfoData(2, null, false);
											break;
										case 2:// 向上移动
											refreshNodeInfoData(4, null, false);
											break;
										case 3:// 向下移动
											refreshNodeInfoData(5, null, false);
											break;
											
										}
									}
								};
							
							}else{
							
							item = new String[] { "编辑", "创建新节点", "删除该节点", "向上移动",
									"向下移动" };

							onClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									switch (arg1) {
									case 0:// 编辑
										String conJson = mJsonParse
												.generateChooseUsersListStr(nodeBean
														.getMemberList());
										Intent intent = new Intent(
												FormAppNewActivity.this,
												FormEditNodeCommonActivity.class);
										intent.putExtra("users", conJson);
										if (nodeBean.getType() == 3) {
											// 接收人
											intent.putExtra("is_receiver", true);
										}
										intent.putExtra("is_counter_sign",
												nodeBean.isCounterSign());
										startActivityForResult(intent,
												RESULT_NODE_EDIT_CODE);
										break;
									case 1:
										refreshNodeInfoData(3, null, false);
										break;
									case 2:
										refreshNodeInfoData(2, null, false);
										break;
									case 3:// 向上移动
										refreshNodeInfoData(4, null, false);
										break;
									case 4:// 向下移动
										refreshNodeInfoData(5, null, false);

										break;
									}
								}
							};
						}
					}
					} else if (nodeBean.getType() == 3) {// 接收人
						item = new String[] { "编辑" };

						onClick = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								switch (arg1) {
								case 0:// 编辑
									String conJson = mJsonParse
											.generateChooseUsersListStr(nodeBean
													.getMemberList());
									Intent intent = new Intent(
											FormAppNewActivity.this,
											FormEditNodeCommonActivity.class);
									intent.putExtra("users", conJson);
									if (nodeBean.getType() == 3) {
										// 接收人
										intent.putExtra("is_receiver", true);
									}
									intent.putExtra("is_counter_sign",
											nodeBean.isCounterSign());
									startActivityForResult(intent,
											RESULT_NODE_EDIT_CODE);
									break;
								}
							}
						};
					}
					// The menu lists the options chosen above; the handler's arg1 is the position
					// of the tapped option in that array.
					new AlertDialog.Builder(mContext).setTitle("请选择")
							.setItems(item, onClick).show();
				}
			});
			// This runs after setOnClickListener, which makes the row clickable, so the
			// setClickable(false) calls below are what stop taps on fixed approval and fixed
			// recipient rows.
			switch (nodeBean.getType()) {
			case 0:// 固定节点
				nameTv.setText("审批节点");
				arrowIv.setVisibility(View.INVISIBLE);
				// The countersign label appears only when the flag is set and the node has more
				// than one member; otherwise the label and the dotted line are both hidden.
				if (nodeBean.isCounterSign()
						&& nodeBean.getMemberList() != null
						&& nodeBean.getMemberList().size() > 1) {
					counterSignTv.setVisibility(View.VISIBLE);
				} else {
					counterSignTv.setVisibility(View.GONE);
					dotLineView.setVisibility(View.GONE);
				}
				dividerView.setVisibility(View.GONE);
				nodeRl.setClickable(false);

				break;
			case 1:// 自定义节点
				nameTv.setText("审批节点");
				if (nodeBean.isCounterSign()
						&& nodeBean.getMemberList() != null
						&& nodeBean.getMemberList().size() > 1) {
					counterSignTv.setVisibility(View.VISIBLE);
				} else {
					counterSignTv.setVisibility(View.GONE);
					dotLineView.setVisibility(View.GONE);
				}
				dividerView.setVisibility(View.GONE);
				nodeRl.setClickable(true);
				break;
			case 2:// 固定接收人
				nameTv.setText("固定接收人");
				arrowIv.setVisibility(View.INVISIBLE);
				counterSignTv.setVisibility(View.GONE);
				dotLineView.setVisibility(View.GONE);
				nodeRl.setClickable(false);
				dividerView.setVisibility(View.GONE);
				break;
			case 3:// 自定义接收人
				nameTv.setText("自定义接收人");
				counterSignTv.setVisibility(View.GONE);
				dotLineView.setVisibility(View.GONE);
				nodeRl.setClickable(true);
				dividerView.setVisibility(View.GONE);
				break;
			}
			nodeBaseView.addView(nodeView);
			mNodeViewAllLL.addView(nodeBaseView);
		}
		viewList.add(mNodeViewAllLL);
		return viewList;

	}

	/**
	 * 弹出选项选择对话框
	 */
	private void showChooseCommonDlg(String defaultValue, String titleStr,
			final List<String> items, boolean isSignalChooseFlag) {
		// The selection is rebuilt from the item's current value each time the dialog opens, so
		// ticks from an earlier dialog do not carry over.
		mSelectItems.clear();
		if (defaultValue != null && !defaultValue.equals("")) {
			if (isSignalChooseFlag) {
				mSelectItems.put(defaultValue, defaultValue);
			} else {
				// For multi-select the stored value "a;b" becomes the keys a and b, and a value
				// without ";" becomes one key.
				if (defaultValue.contains(";")) {
					String[] arr = defaultValue.split(";");
					for (int i = 0; i < arr.length; i++) {
						mSelectItems.put(arr[i], arr[i]);
					}
				} else {
					mSelectItems.put(defaultValue, defaultValue);
				}

			}

		}
		// This local adapter shadows the list adapter field and drives only the dialog's ListView;
		// it shares mSelectItems with this method.
		final FormEditBaseInfoCommonDlgAdapter mAdapter = new FormEditBaseInfoCommonDlgAdapter(
				mContext, isSignalChooseFlag, items, mSelectItems);
		final Dialog mDlg = new Dialog(mContext, R.style.MyDialog);
		mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDlg.setContentView(R.layout.dlg_talksetting_view);
		TextView mTitleTv = (TextView) mDlg.findViewById(R.id.dialog_title_tv);
		mTitleTv.setText(titleStr);
		ListView mMemberLv = (ListView) mDlg.findViewById(R.id.dlg_member_lv);
		mMemberLv.setAdapter(mAdapter);
		Button mSureBtn = (Button) mDlg.findViewById(R.id.dialog_sure_btn);
		mSureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keys are joined with ";" in HashMap iteration order, which may differ from the
				// order of the options; for example {a, b} gives "a;b" after the trailing
				// separator is removed.
				if (mSelectItems != null && mSelectItems.size() > 0) {
					String tmp_str = "";
					String key = "";
					String values = "";
					Iterator iter;
					iter = mSelectItems.entrySet().iterator();
					Map.Entry entry;
					while (iter.hasNext()) {
						entry = (Map.Entry) iter.next();
						key = (String) entry.getKey();
						tmp_str = tmp_str + key + ";";
					}
					if (tmp_str != null && !tmp_str.equals("")) {
						tmp_str = tmp_str.substring(0, tmp_str.length() - 1);
					}
					values = tmp_str;
					refreshBaseInfoData(values, null, null, null);
				} else {
					// 全部做反选时
					refreshBaseInfoData("", null, null, null);
				}
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}

	private void showDateChooseDlg(String id, String dateValue) {

		// The picker always opens on today's date, whatever the item currently holds.
		Calendar calendar = Calendar.getInstance();
		Dialog dateDialog = new DatePickerDialog(mContext,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The month is shifted by one because DatePicker counts months from 0, so
						// month index 2 and day 5 give "year-3-5"; java.sql.Date.valueOf parses
						// that and toString returns it as yyyy-03-05.
						String dateStr = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						refreshBaseInfoData(java.sql.Date.valueOf(dateStr).toString(),
								null, null, null);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dateDialog.show();
	}

	/**
	 * Resets the shared static lists and the selection state before closing, so the next instance
	 * of this screen starts empty.
	 */
	private void finishAct() {
		mSelectItems.clear();
		mSelectedUsers.clear();
		mChilds.clear();
		mGroups.clear();
		mCurrentNodeType = 0;
		mCurrentItemType = 0;
		mCurrentItemId = "";
		isFirshFlag = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSelectItems.clear();
		mSelectedUsers.clear();
		mChilds.clear();
		mGroups.clear();
		mCurrentNodeType = 0;
		mCurrentItemType = 0;
		mCurrentItemId = "";
		isFirshFlag = true;
	}

	// -----------------------------异步加载表单相关信息---------------------------
	private class GetFormInfoAsyncTask extends AsyncTask<String, String, String> {
		FormApi formApi = null;
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			formApi = new FormApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// formAppInfo returns the string "success" when it succeeds, and any other value is
			// treated as an error; the parsed bean is read from formApi afterwards.
			String resultJson = formApi.formAppInfo(mFormAppRemoteId);
			return resultJson;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// A non-success result is passed to the main tab activity's shared handler together
			// with the response code, and mFormBean stays null, so save and send do nothing.
			if (result.equals("success")) {
				FormBean formBean = formApi.getFormBean();
				initFormBean(formBean);
				initData();
				generateChildViews();
				mAdapter.notifyDataSetChanged();

				// Each group is marked with click status 1 and then expanded, so the adapter's
				// state matches the list view's open groups.
				if (isFirshFlag) {// 默认展开
					isFirshFlag = false;
					for (int i = 0; i < mGroups.size(); i++) {
						mAdapter.setGroupClickStatus(i, 1);
						mFormCommonLv.expandGroup(i);

					}
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						formApi.getResponseCode());
			}
			super.onPostExecute(result);
		}

	}

}
