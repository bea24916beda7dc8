/*
 * Shows one workflow form's details in an expandable list and lets the user edit it and act on it.
 * The first onCreateView starts GetFormInfoAsyncTask. Its result goes through initFormBean into
 * mFormBean, then initData splits the nodes into custom, fixed and receiver lists, and
 * generateChildViews refills mGroups and mChilds, which the adapter displays. Edits from dialogs
 * or from activities started for a result change an info item or a node list and then rebuild the
 * child views. The bottom buttons depend on the form status, and their label text picks an action
 * that the server checks before formSubmit queues it for publishing and closes the screen.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ChooseOrgsSettingActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.json.FormJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FormBaseInfoBean;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.FormNodeBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.ShowTime;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds all per-form state for the detail tab. The group and child lists come from
 * FormDetailActivity, so this fragment clears and refills those shared lists instead of creating
 * its own. Most methods assume mFormBean has been loaded, because they read its status,
 * editability and lists without a null check.
 */
public class FormDetailInfoFragment extends Fragment {
	
	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult.
	 * RESULT_EDIT_BASE_CODE is shared by text, number, rich-text and attachment editing, so
	 * onActivityResult uses mCurrentItemType to tell those results apart.
	 */
	private static final int RESULT_EDIT_BASE_CODE = 5021;
	private static final int RESULT_CHOOSE_USER_BASEINFO_CODE = 5022;
	private static final int RESULT_CHOOSE_DEPT_CODE = 5024;
	private static final int RESULT_NODE_EDIT_CODE = 3025;
	
	/**
	 * Host activity cast to FormDetailActivity. It is set in both onCreate and onCreateView and is
	 * used as the context for dialogs, intents, broadcasts and receiver registration.
	 */
	FormDetailActivity mAct;
	private FormCommonListView mFormCommonLv;
	private FormCommonListAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * This button sits in the activity's top bar, not in this fragment's layout, so onCreateView
	 * finds it through getActivity() rather than the inflated view.
	 */
	private Button mTopRightBtn;
	
	private Button mBottomLeftBtn;
	private Button mBottomMidBtn;
	private Button mBottomRightBtn;
	private LinearLayout mBottomOptionLL;
	
	private TextView mTopTipsTv;
	private RelativeLayout mTopTipsRl;
	
	/**
	 * Local copy that initFormBean builds from each server response. It is null until the first
	 * load finishes; refreshBottomBtn checks for that, but most other readers do not.
	 */
	private FormBean mFormBean = null;
	
	/**
	 * Decides from a file's extension whether skip2OpenFileAct uses the web preview or
	 * PreviewFileActivity.
	 */
	FileUtil fileUtil = new FileUtil();
	
	/**
	 * Group titles and their child views, both owned by the activity. generateChildViews clears
	 * and refills them side by side, so index i in each list always describes the same group.
	 */
	private List<String> mGroups = null;
	private List<List<View>> mChilds = null;
	
	/**
	 * Info items that the form groups are built from. initData assigns it from mFormBean, and
	 * formCheck passes it to isBaseInfoLegal before any send.
	 */
	private List<FormBaseInfoBean> formBaseInfoList = null;
	/**
	 * Node lists that initData splits from the form's node list: custom approval nodes (type 1),
	 * fixed approval nodes (type 0), and fixed and custom receivers (types 2 and 3). The first two
	 * are created only for forms that use a process, so readers null-check them.
	 */
	private List<FormNodeBean> dynamicNodeList = null;
	private List<FormNodeBean> fixedNodeList = null;
	private List<FormNodeBean> acceptNodeList = null;
	
	/**
	 * Turns member and file lists into the JSON strings passed to the chooser and editor
	 * activities.
	 */
	private FcommonJson mJsonParse = new FcommonJson();
	
	//choose dlg
	private Map<String, String> mSelectItems = new HashMap<String, String>();
	
	//choose member dlg
	private Map<Integer, ContactsBean> mSelectedUsers = new HashMap<Integer, ContactsBean>();
	
	/**
	 * Type of the info item or node the user last tapped. Click listeners set these fields before
	 * a dialog or activity opens, and the result handlers read them when it returns, so only one
	 * edit can be in progress at a time.
	 */
	private int mCurrentItemType = 0;
	private int mCurrentNodeType = 0;
	/**
	 * While true, the next refreshGroupStatus sets which groups start expanded and then clears the
	 * flag. A reload, resetView and onDestroy set it back to true so expansion is worked out again
	 * once per load.
	 */
	private boolean isFirshFlag = true;
	
	/**
	 * Holds an info item's id during base-info edits and a node's local id during node edits.
	 * refreshBaseInfoData and refreshNodeInfoData find their target by comparing against it.
	 */
	private String mCurrentItemId;
	
	/**
	 * Created and registered on the activity only during the first onCreateView, and unregistered
	 * in onDestroy.
	 */
	private FormInfoRefreshRecevier mFormInfoRefreshRecevier = null;
	
	/**
	 * Lives as long as the fragment instance. When the view is recreated, onCreateView takes the
	 * resetView path and reuses the adapter and data instead of fetching again.
	 */
	private Boolean mHaveLoaded = false;
	
	/**
	 * The file most recently sent to the web preview path.
	 */
	private FileBean mFileTmpBean = null;
	
	/**
	 * Inflates the layout and binds widgets on every call. Only the first call registers the
	 * refresh receiver, builds the adapter and starts loading; later calls attach the new list
	 * view to the existing adapter through resetView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View v = null;
		
		 // Without a parent container no view is built and the fragment shows nothing.
		 if (container == null) {
				return null;
			}
		 
		 v = (LinearLayout) inflater.inflate(R.layout.formdetail_info_content,
					container, false);
		 
		 // Reading mGroups and mChilds from the activity means the adapter, this fragment and the
		 // activity all work on the same two lists.
		 mAct = (FormDetailActivity) getActivity();
		 mGroups = mAct.getDetailInfoGroups();
		 mChilds = mAct.getDetailInfoChilds();
		 
		 mInflater = LayoutInflater.from(mAct);
		 
		
		 mTopRightBtn = (Button) getActivity().findViewById(R.id.act_topbar_right_btn);
		 mBottomOptionLL = (LinearLayout) v.findViewById(R.id.formdetail_info_bottom_ll);
		 mTopTipsTv = (TextView) v.findViewById(R.id.formdetail_info_top_tips_tv);
		 mTopTipsRl = (RelativeLayout) v.findViewById(R.id.formdetail_info_top_tips_rl);
		 mBottomLeftBtn = (Button) v.findViewById(R.id.formdetail_info_bottom_left_btn);
		 mBottomMidBtn = (Button) v.findViewById(R.id.formdetail_info_bottom_mid_btn);
		 mBottomRightBtn = (Button) v.findViewById(R.id.formdetail_info_bottom_right_btn);
		 mFormCommonLv = (FormCommonListView) v.findViewById(R.id.formdetail_info_lv);
		 // The three bottom buttons share one listener, which picks the action from the button's
		 // current label text rather than from its id.
		 mBottomLeftBtn.setOnClickListener(optionBtnClick);
		 mBottomMidBtn.setOnClickListener(optionBtnClick);
		 mBottomRightBtn.setOnClickListener(optionBtnClick);
		 
		if (!mHaveLoaded) {
			//注册广播监听器
			if (mFormInfoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("FORMDETAIL_REFRESH_ACTION");
				mFormInfoRefreshRecevier = new FormInfoRefreshRecevier();
				// Registered on the activity, so any broadcast of this action triggers a full
				// reload while the fragment is alive.
				mAct.registerReceiver(mFormInfoRefreshRecevier, filter);
			}
			
			 mFormCommonLv.setHeaderView(mInflater.inflate(
						R.layout.form_common_group_header, mFormCommonLv, false));
			 // The adapter wraps the shared lists while they are still empty; they are filled
			 // later by generateChildViews, followed by notifyDataSetChanged.
			 mAdapter = new FormCommonListAdapter(mAct, mFormCommonLv, mGroups, mChilds);
			 mFormCommonLv.setAdapter(mAdapter);
			
			 // Loading is asynchronous. mFormBean stays null until onPostExecute runs, so anything
			 // that runs before then cannot rely on the form data.
			 new GetFormInfoAsyncTask().execute();
			 // The flag is set right after the task starts, not when it finishes, so a view
			 // recreated later always goes to resetView.
			 mHaveLoaded = true;
		}else{
			// Reattaches the existing adapter to the newly inflated list view and recomputes
			// expansion, the top tips and the bottom buttons from the data already in mFormBean.
			resetView();
		}
		return v;
	}
	
	/**
	 * mAct is set here as well, so it is available before any view has been created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (FormDetailActivity) getActivity();
	}

	/**
	 * When the app is closed the tips bar is shown whatever the tips text is. Otherwise the bar is
	 * hidden when the text is null or empty and shown with that text when it is not.
	 */
	private void refreshTopInfo(){
		if (mFormBean.isAppClosed()) {
			mTopTipsRl.setVisibility(View.VISIBLE);
			mTopTipsTv.setText(mFormBean.getTipsInfo() + "");
		}else if (mFormBean.getTipsInfo() == null || mFormBean.getTipsInfo().equals("")) {
			mTopTipsRl.setVisibility(View.GONE);
		}else{
			mTopTipsRl.setVisibility(View.VISIBLE);
			mTopTipsTv.setText(mFormBean.getTipsInfo() + "");
		}
		
		if (mFormBean.isHasDiscussion() && (mFormBean.getStatus() == 0 || mFormBean.getStatus() == 1 
				|| mFormBean.getStatus() == 5 || mFormBean.getStatus() == 3)
				&& !mFormBean.isAppClosed()) {
			mTopRightBtn.setVisibility(View.GONE);
		}else {
			mTopRightBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the initial expansion once per load. For a form in status 1 or 5 that the user can
	 * edit, the first groups, as many as there are records, stay collapsed and the rest expand; in
	 * every other case all groups expand. Example: in status 1 with 3 records and 5 groups, only
	 * groups 3 and 4 expand.
	 */
	private void refreshGroupStatus(){
		if (isFirshFlag) {
			isFirshFlag = false;
			int flag = 0;
			// A null record list counts as zero records, so every group expands.
			if (mFormBean.getRecordList() != null) {
				flag = mFormBean.getRecordList().size();
			}
			for (int i = 0; i < mGroups.size(); i++) {
				if ((mFormBean.getStatus() == 1 || mFormBean.getStatus() == 5) && mFormBean.isEditable()) {
					if (i < flag) {
						continue;
					}else{
						mAdapter.setGroupClickStatus(i, 1);
						mFormCommonLv.expandGroup(i);
					}
				}else{
					mAdapter.setGroupClickStatus(i, 1);
					mFormCommonLv.expandGroup(i);
				}
			}
		}
	}

	/**
	 * Copies the fetched bean field by field into a new FormBean, which replaces mFormBean. Fields
	 * not listed here keep the defaults of a fresh FormBean. The four lists are handed over
	 * through their setters, not rebuilt here.
	 */
	private void initFormBean(FormBean formBean){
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
		mFormBean.setEditTmpNode(formBean.isEditTmpNode());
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
	
	/**
	 * Only RESULT_OK results are handled, so cancelling a chooser or editor leaves the form
	 * unchanged. Each branch turns the returned extras into a display string plus any data lists.
	 * It then calls refreshBaseInfoData or refreshNodeInfoData, which apply them to the item or
	 * node recorded in mCurrentItemId.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		if(resultCode == Activity.RESULT_OK){
			 switch(requestCode) {
			 case RESULT_EDIT_BASE_CODE:
				 String dataInfo = data.getExtras().getString("data");
				 
				 // Text, number and rich-text edits (types 3, 11 and 4) return only a string. A
				 // null string is turned into an empty one so the stored value is never null.
				 if (mCurrentItemType == 3 || mCurrentItemType == 4 || mCurrentItemType == 11) {
					 if (dataInfo == null || dataInfo.equals("")) {
						 dataInfo = "";
					}
					 refreshBaseInfoData(dataInfo, null, null, null, null);
				 }else if (mCurrentItemType == 9) {
					 FcommonJson json = new FcommonJson();
					 String filesMineStr = data.getExtras().getString("box_mine_str");
					 String filesSdcardStr = data.getExtras().getString("box_sdcard_str");
					 String filesCircleStr = data.getExtras().getString("box_circle_str");
					 
					 List<BaseMyBoxBean> boxsMine = null;

					 List<BaseMyBoxBean> boxsSdcard = null;

					 List<BaseMyBoxBean> boxsCircle = null;

					 if (filesMineStr != null && !filesMineStr.equals("")) {
						 boxsMine = json.parseFileBean(filesMineStr);
					 }
					 if (filesSdcardStr != null && !filesSdcardStr.equals("")) {
						 boxsSdcard = json.parseSdCardBoxBean(filesSdcardStr);
					 }
					 if (filesCircleStr != null && !filesCircleStr.equals("")) {
						 boxsCircle = json.parseFileBean(filesCircleStr);
					 }
					 refreshBaseInfoData(dataInfo, null, boxsSdcard, boxsMine, boxsCircle);
				 }
				 break;
			 // An empty user selection stores the display text 无 ("none") with an empty list, so
			 // the item shows 无 and its member list is emptied.
			 case RESULT_CHOOSE_USER_BASEINFO_CODE:
				 String users = data.getExtras().getString("shareusers");
				 if (users == null|| users.equals("")) {
					 List<ContactsBean> beans = new ArrayList<ContactsBean>();
					 refreshBaseInfoData("无", beans, null, null, null);
				}else{
					 FcommonJson json = new FcommonJson();
					 List<ContactsBean> beans = json.parseContactsBean(users);
					 // Names are joined with a trailing ';' after each, and the last ';' is cut
					 // off. Example: users A and B give "A;B".
					 String values = "";
					 for (int i = 0; i < beans.size(); i++) {
						 values = values + beans.get(i).getName() + ";";
					 }
					 if (values != null && !values.equals("")) {
						 values = values.substring(0, values.length() - 1);
					}
					refreshBaseInfoData(values, beans, null, null, null);
				}
				 break;
			 // Department choices come back under the same "shareusers" key as users and are
			 // parsed the same way. Because mCurrentItemType is 8, refreshBaseInfoData stores them
			 // as the contacts list rather than the member list.
			 case RESULT_CHOOSE_DEPT_CODE:
				 String depts = data.getExtras().getString("shareusers");
				 if (depts == null|| depts.equals("")) {
					 List<ContactsBean> beans = new ArrayList<ContactsBean>();
					 refreshBaseInfoData("无", beans, null, null, null);
				}else{
					 FcommonJson json = new FcommonJson();
					 List<ContactsBean> beans = json.parseContactsBean(depts);
					 String values = "";
					 for (int i = 0; i < beans.size(); i++) {
						 values = values + beans.get(i).getName() + ";";
					 }
					 if (values != null && !values.equals("")) {
						 values = values.substring(0, values.length() - 1);
					}
					refreshBaseInfoData(values, beans, null, null, null);
				}
				 
				 break;
				 // Only handle_type 1 (edit) is acted on. The returned users and counter-sign flag
				 // replace those of the node recorded in mCurrentItemId and mCurrentNodeType.
				 case RESULT_NODE_EDIT_CODE:
					 int handleType = data.getExtras().getInt("handle_type", 0);
					 if (handleType == 1) {
						boolean isCounterSign = data.getExtras().getBoolean("is_countersign");
						String jsonStr = data.getExtras().getString("user_json");
						FcommonJson json = new FcommonJson();
						List<ContactsBean> beans = json.parseContactsBean(jsonStr);
						refreshNodeInfoData(1, beans, isCounterSign);
					}
					 break;
				
			default:
				 break;
			 }
			
		}
	}
	
	/**
	 * Finds the first info item whose id equals mCurrentItemId and sets its displayed value. For
	 * person (7), department (8) and attachment (9) items it also stores the matching lists.
	 * Whether or not a match is found, every group view is rebuilt and the adapter notified,
	 * because child views copy their text from the beans when they are built and are never updated
	 * in place.
	 */
	private void refreshBaseInfoData(String value, List<ContactsBean> contacts, List<BaseMyBoxBean> attachmentList, List<BaseMyBoxBean> attachmentMineList, List<BaseMyBoxBean> attachmentCircleList){
		List<FormBaseInfoBean> formBaseInfoList = mFormBean.getBaseInfoList();
		for (int i = 0; i < formBaseInfoList.size(); i++) {
			FormBaseInfoBean bean = formBaseInfoList.get(i);
			if (bean.getId().equals(mCurrentItemId)) {
				bean.setDefaultValue(value);
				switch (mCurrentItemType) {
				//值类型(人员)
				case 7:
					bean.setMemberList(contacts);
					break;
					//值类型（部门）
				case 8:
					bean.setContactsList(contacts);
                    
					break;
					//值类型(附件)
				case 9:
					bean.setAttachmentList(attachmentList);
					bean.setAttachmentMineList(attachmentMineList);
					bean.setAttachmentCircleList(attachmentCircleList);
					break;

				default:
					break;
				}
				break;
			}
		}
		generateChildViews();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies a node operation to the node whose local id matches mCurrentItemId. The type selects
	 * it: 1 edit members, 2 delete, 3 insert a new node after it, 4 move up, 5 move down. Only
	 * edit also reaches receiver nodes (mCurrentNodeType 3); the other operations act only on the
	 * custom approval list. After any operation the group views are rebuilt.
	 */
	private void refreshNodeInfoData(int type, List<ContactsBean> addConList, boolean isCounterSign){
		switch (type) {
		//编辑
		case 1:
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						List<ContactsBean> contacts = nodeBean.getMemberList();
						// The existing member list is cleared and refilled instead of being
						// replaced, so every reference to that same list object sees the new
						// members.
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
			case 3:
				for (int i = 0; i < acceptNodeList.size(); i++) {
					FormNodeBean nodeBean = acceptNodeList.get(i);
					if (nodeBean.getType() == 3 && nodeBean.getLocalId().equals(mCurrentItemId)) {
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
			}
			break;
         //删除
		case 2:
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
		//创建新节点
			case 3:
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// The new node's only member is a placeholder contact with remote id 0,
						// which generateNodeView shows as 无. It is visible, custom (type 1) and
						// not counter-signed.
						ContactsBean bean = new ContactsBean();
						bean.setRemoteId(0);
						FormNodeBean nodeNew = new FormNodeBean();
						nodeNew.setCounterSign(false);
						nodeNew.setType(1);
						nodeNew.setVisible(true);
						List<ContactsBean> contacts = new ArrayList<ContactsBean>();
						contacts.add(bean);
						nodeNew.setMemberList(contacts);
						// The new node is inserted right after the tapped one. Example: tapping
						// the node at index 2 puts the new node at index 3 and shifts the later
						// nodes down by one.
						dynamicNodeList.add(i + 1, nodeNew);
						break;
					}
				}
				break;
			}
			break;
          //向上移动
			case 4:
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// Swaps the tapped node with the one before it, so A, B, C with B tapped
						// becomes B, A, C. The menu offers move-up only when the node is not first
						// and the node before it is visible.
						FormNodeBean nodeTmp = dynamicNodeList.get(i - 1);
						
						dynamicNodeList.set(i - 1, nodeBean);
						dynamicNodeList.set(i, nodeTmp);
						
						break;
					}
				}
				break;
			}
			break;
		 //向下移动
			case 5:
			switch (mCurrentNodeType) {
			case 1:
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					FormNodeBean nodeBean = dynamicNodeList.get(i);
					if (nodeBean.getLocalId().equals(mCurrentItemId)) {
						// Swaps the tapped node with the one after it, so A, B, C with B tapped
						// becomes A, C, B. The menu offers move-down only for a node that is not
						// last in the list.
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
		generateChildViews();
		mAdapter.notifyDataSetChanged();
	}

	//根据返回的json信息生成需要的数据信息
	private void initData(){
		// Runs after initFormBean on every load. Forms in status 6 skip all node handling, so this
		// call assigns none of the three node lists for them.
		formBaseInfoList = mFormBean.getBaseInfoList();
		
		if (mFormBean.getStatus() != 6) {
			List<FormNodeBean> nodeBeanList = mFormBean.getNodeList();
			// The custom and fixed lists are created only for forms that use a process, so
			// otherwise they stay null or keep their earlier contents. The receiver list is
			// created again on every call.
			if (mFormBean.isUseProcess()) {
				dynamicNodeList = new ArrayList<FormNodeBean>();
				fixedNodeList = new ArrayList<FormNodeBean>();
			}
			FormNodeBean nodeBean;
			acceptNodeList = new ArrayList<FormNodeBean>();
			
			for (int i = 0; i < nodeBeanList.size(); i++) {
				 nodeBean = nodeBeanList.get(i);
				 switch (nodeBean.getType()) {
				//固定流程
				case 0:
					if (mFormBean.isUseProcess()) {
						fixedNodeList.add(nodeBean);
					}
					break;
					//自定义流程
				case 1:
					if (mFormBean.isUseProcess()) {
						dynamicNodeList.add(nodeBean);
					}
					break;
					//固定接收人
				case 2:
					acceptNodeList.add(nodeBean);
					break;
					//自定义接收人
				case 3:
					acceptNodeList.add(nodeBean);
					break;

				default:
					break;
				}
			}
			// A process form that allows custom nodes but has no visible custom node gets one
			// empty, visible custom node. generateNodeView shows it as 无, and the user can tap it
			// when the form is editable.
			if (mFormBean.isUseProcess() && !hasTmpVisibleNode() && mFormBean.isEditTmpNode()) {
				nodeBean = new FormNodeBean();
				nodeBean.setCounterSign(false);
				nodeBean.setVisible(true);
				nodeBean.setType(1);
				List<ContactsBean> contacts = new ArrayList<ContactsBean>();
				nodeBean.setMemberList(contacts);
				dynamicNodeList.add(nodeBean);
			}
			// An editable form always ends up with at least one custom receiver node (type 3). One
			// is added when the receiver list is empty or holds only fixed receivers.
			if (acceptNodeList.size() == 0 && mFormBean.isEditable()) {
				nodeBean = new FormNodeBean();
				nodeBean.setType(3);
				nodeBean.setVisible(true);
				List<ContactsBean> contacts = new ArrayList<ContactsBean>();
				nodeBean.setMemberList(contacts);
				acceptNodeList.add(nodeBean);
			}else {
				if (!hasTmpReceiver() && mFormBean.isEditable()) {
					nodeBean = new FormNodeBean();
					nodeBean.setType(3);
					nodeBean.setVisible(true);
					List<ContactsBean> contacts = new ArrayList<ContactsBean>();
					nodeBean.setMemberList(contacts);
					acceptNodeList.add(nodeBean);
				}
			}
		}
		
	}
	//根据有效数据生成显示数据
	private void generateChildViews(){
		// Rebuilds every group from the current data in this order: form info for drafts, one
		// group per processing record, one group for all receivers, then, for forms still in
		// progress, form info for status 5, the approval flows and the receiver nodes. The lists
		// are cleared first, so every caller must notify the adapter afterwards.
		mGroups.clear();
		mChilds.clear();
		//草稿状态下表单基本信息
		if (mFormBean.getStatus() == 0) {
			mGroups.add("表单");
			mChilds.add(generateBaseInfoView(formBaseInfoList, mFormBean.isEditable(), false));
		}
		//处理信息列表
		List<FormRecordBean> recordList = mFormBean.getRecordList();
		// Records with status 6 are gathered into the single receivers group. Every other record
		// gets its own group, titled with its date, user name and status text.
		if (recordList != null && recordList.size() > 0) {
			List<FormRecordBean> receiverRecordList = new ArrayList<FormRecordBean>();
			for (int i = 0; i < recordList.size(); i++) {
				FormRecordBean recordBean = recordList.get(i);
				if (recordBean.getStatus() != 6) {
					mGroups.add(DateUtil.getDateStr(recordBean.getModifiedTime()) + "  " + recordBean.getUserName() + "  --  " + recordBean.getStatusInfo());
					mChilds.add(generateRecordView(recordBean));
				}else{
					receiverRecordList.add(recordBean);
				}
			}
			//接收人列表
			if (receiverRecordList.size() > 0) {
				mGroups.add("已接收人");
				mChilds.add(generateRecordReceiverView(receiverRecordList));
			}
		}
		//未结束的表单显示流程和接收人信息
		if (mFormBean.getStatus() != 2 && mFormBean.getStatus() != 3 && mFormBean.getStatus() != 4 && mFormBean.getStatus() != 6 && mFormBean.getStatus() != 7) {
			if (mFormBean.getStatus() == 5) {
				mGroups.add("表单");
				mChilds.add(generateBaseInfoView(formBaseInfoList, mFormBean.isEditable(), false));
			}
			// Flow groups appear only when the form uses a process and the matching list has at
			// least one visible node; a list whose nodes are all hidden adds no group.
			if (mFormBean.isUseProcess()) {
				if (mFormBean.isEditable()) {
					if (hasTmpVisibleNode()) {
						mGroups.add("自定义审批流程");
						mChilds.add(generateNodeView(dynamicNodeList));
					}
					if (hasFixedVisibleNode()) {
						mGroups.add("固定审批流程(不可更改)");
						mChilds.add(generateNodeView(fixedNodeList));
					}
				}else{
					if (dynamicNodeList != null && dynamicNodeList.size() > 0) {
						if (hasTmpVisibleNode()) {
							mGroups.add("自定义审批流程");
							mChilds.add(generateNodeView(dynamicNodeList));
						}
					}
					if (fixedNodeList != null && fixedNodeList.size() > 0) {
						if (hasFixedVisibleNode()) {
							mGroups.add("固定审批流程(不可更改)");
							mChilds.add(generateNodeView(fixedNodeList));
						}
					}
				}
			}
			// For editable forms, a custom receiver node is added here if none exists, which needs
			// acceptNodeList to be non-null. initData creates that list for every status except 6,
			// and status 6 never reaches this block.
			if (mFormBean.isEditable()) {
				if (!hasTmpReceiver()) {
					FormNodeBean nodeBean = new FormNodeBean();
					nodeBean.setCounterSign(false);
					nodeBean.setVisible(true);
					nodeBean.setType(3);
					List<ContactsBean> contacts = new ArrayList<ContactsBean>();
					nodeBean.setMemberList(contacts);
					acceptNodeList.add(nodeBean);
				}
				mGroups.add("接收人");
				mChilds.add(generateNodeView(acceptNodeList));
			}else{
				if (acceptNodeList != null && acceptNodeList.size() > 0) {
					mGroups.add("接收人");
					mChilds.add(generateNodeView(acceptNodeList));
				}
			}
		}
		
		
	}

	//生成基本信息view
	private List<View> generateBaseInfoView(List<FormBaseInfoBean> baseInfoList, boolean isEditable, boolean isRecordInfo){
		// Builds a single container holding every info item. Items of type 10 become section
		// titles and split the other items into separate sub-layouts. isEditable turns on
		// tap-to-edit for drafts and status 5. isRecordInfo marks a record's read-only copy, whose
		// files can always be previewed. The result is a one-element list.
		View baseAllView = mInflater.inflate(R.layout.form_common_child_base_view, null);
		LinearLayout mBaseViewLL = (LinearLayout) baseAllView.findViewById(R.id.form_common_child_base_view_ll);
		mBaseViewLL.removeAllViews();
		List<View> viewList = new ArrayList<View>();
		LinearLayout mBaseLL = null;
		for (int i = 0; i < baseInfoList.size(); i++) {
			final FormBaseInfoBean baseInfoBean = baseInfoList.get(i);
			// A title starts a new sub-layout when the next item is not a title, and a sub-layout
			// is attached after its last item. Example: [title, a, b, title, c] becomes title,
			// block(a, b), title, block(c).
			if (baseInfoBean.getType() == 10) {
				if (i != baseInfoList.size() -1 
						&& baseInfoList.get(i + 1).getType() != 10 ) {
					View baseView = mInflater.inflate(R.layout.form_common_child_base, null);
					mBaseLL = (LinearLayout) baseView.findViewById(R.id.form_common_child_base_ll);
				}
				View titleView = mInflater.inflate(R.layout.form_common_child_baseinfo_title, null);
				TextView keyTv = (TextView) titleView.findViewById(R.id.form_common_child_baseinfo_title_tv);
				keyTv.setText(baseInfoBean.getName() + "");
				mBaseViewLL.addView(titleView);
			}else {
				// When the list starts with a normal item there is no title before it, so the
				// first sub-layout is started here.
				if (i == 0) {
					View baseView = mInflater.inflate(R.layout.form_common_child_base, null);
					mBaseLL = (LinearLayout) baseView.findViewById(R.id.form_common_child_base_ll);
				}
				View baseInfoView = mInflater.inflate(R.layout.form_common_child_baseinfo_info, null);
				RelativeLayout baseRL = (RelativeLayout) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_rl);
				TextView keyTv = (TextView) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_key_tv);
				TextView valueTv = (TextView) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_value_tv);
				TextView descriptionTv = (TextView) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_description_tv);
				LinearLayout fsLL = (LinearLayout) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_fs_ll);
				View dividerView = (View) baseInfoView.findViewById(R.id.divider_view);
				View arrowView = (View) baseInfoView.findViewById(R.id.form_common_child_baseinfo_item_arraw_iv);
				//附件
				if (baseInfoBean.getType() == 9) {
					valueTv.setVisibility(View.GONE);
					fsLL.setVisibility(View.VISIBLE);
					fsLL.removeAllViews();
					final List<BaseMyBoxBean> list = baseInfoBean.getAttachmentList();
					final List<BaseMyBoxBean> listMine = baseInfoBean.getAttachmentMineList();
					final List<BaseMyBoxBean> listCircle = baseInfoBean.getAttachmentCircleList();
					// When all three lists are null or empty, the value text shows 无 and the file
					// row is hidden.
					if ((list == null || list.size() == 0) && (listMine == null || listMine.size() == 0) && (listCircle ==null || listCircle.size() == 0)) {
						valueTv.setVisibility(View.VISIBLE);
						fsLL.setVisibility(View.GONE);
						valueTv.setText("无");
					}else {
						if (list != null && list.size() > 0) {
							for (int j = 0; j < list.size(); j++) {
								TextView fsTv = new TextView(mAct);
								// Only entries of type "file" are cast to FileBean and shown with
								// their extension. Other entries show just their name and get no
								// click.
								if (list.get(j).getType().equals("file")) {
									final FileBean fileBean = (FileBean) list.get(j);
									fsTv.setText(fileBean.getName() + "." + fileBean.getExtType());
									//查看修改后的详情页点击预览
									if (isRecordInfo) {
										// A preview click is added for a record's copy. On the
										// live form it is added only when the form is not editable
										// in a draft or status 5, because in that case tapping the
										// row opens the editor instead.
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), list, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}else if (!((mFormBean.getStatus() == 0 || mFormBean.getStatus() == 5) && isEditable)) {
										//不可编辑时点击预览
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), list, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}
									
								}else{
									fsTv.setText(list.get(j).getName() + "");
								}
								LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 10, 0, 10);
								fsTv.setLayoutParams(lp);
								fsTv.setSingleLine(true);
								fsTv.setEllipsize(TruncateAt.END);
								fsTv.setTextColor(Color.parseColor("#3784cc"));
								fsLL.addView(fsTv);
								if (j != list.size() -1 || (listMine != null && listMine.size() > 0) || (listCircle != null && listCircle.size() > 0)) {
									View viewLine = new View(mAct);
									viewLine.setBackgroundResource(R.drawable.line_oriental);
									LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									lp2.setMargins(4, 0, 4, 0);
									viewLine.setLayoutParams(lp2);
									fsLL.addView(viewLine);
								}
							 }
						}
						
						
						// Same rendering for the Mine list. A separator follows each name unless
						// it is the last Mine name and the Circle list is empty.
						if (listMine != null && listMine.size() > 0) {
							for (int j = 0; j < listMine.size(); j++) {
								TextView fsTv = new TextView(mAct);
								if (listMine.get(j).getType().equals("file")) {
									final FileBean fileBean = (FileBean) listMine.get(j);
									fsTv.setText(fileBean.getName() + "." + fileBean.getExtType());
									//查看修改后的详情页点击预览
									if (isRecordInfo) {
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), listMine, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}else if (!((mFormBean.getStatus() == 0 || mFormBean.getStatus() == 5) && isEditable)) {
										//不可编辑时点击预览
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), listMine, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}
									
								}else{
									fsTv.setText(listMine.get(j).getName() + "");
								}
								LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 10, 0, 10);
								fsTv.setLayoutParams(lp);
								fsTv.setSingleLine(true);
								fsTv.setEllipsize(TruncateAt.END);
								fsTv.setTextColor(Color.parseColor("#3784cc"));
								fsLL.addView(fsTv);
								if (j != listMine.size() -1 || (listCircle != null && listCircle.size() > 0)) {
									View viewLine = new View(mAct);
									viewLine.setBackgroundResource(R.drawable.line_oriental);
									LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									lp2.setMargins(4, 0, 4, 0);
									viewLine.setLayoutParams(lp2);
									fsLL.addView(viewLine);
								}
							 }
						}
						
						// Same rendering for the Circle list. Its last name closes the whole
						// attachment row, so no separator follows it.
						if (listCircle != null && listCircle.size() > 0) {
							for (int j = 0; j < listCircle.size(); j++) {
								TextView fsTv = new TextView(mAct);
								if (listCircle.get(j).getType().equals("file")) {
									final FileBean fileBean = (FileBean) listCircle.get(j);
									fsTv.setText(fileBean.getName() + "." + fileBean.getExtType());
									//查看修改后的详情页点击预览
									if (isRecordInfo) {
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), listCircle, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}else if (!((mFormBean.getStatus() == 0 || mFormBean.getStatus() == 5) && isEditable)) {
										//不可编辑时点击预览
										fsTv.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												skip2OpenFileAct(fileBean, fileBean.getRemoteId(), listCircle, mFormBean.getOwnerId(), mFormBean.getOwnerName());
											}
										});
									}
									
								}else{
									fsTv.setText(listCircle.get(j).getName() + "");
								}
								LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 10, 0, 10);
								fsTv.setLayoutParams(lp);
								fsTv.setSingleLine(true);
								fsTv.setEllipsize(TruncateAt.END);
								fsTv.setTextColor(Color.parseColor("#3784cc"));
								fsLL.addView(fsTv);
								if (j != listCircle.size() -1) {
									View viewLine = new View(mAct);
									viewLine.setBackgroundResource(R.drawable.line_oriental);
									LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									lp2.setMargins(4, 0, 4, 0);
									viewLine.setLayoutParams(lp2);
									fsLL.addView(viewLine);
								}
							 }
						}
					}
					
				}else if (baseInfoBean.getType() == 4) {
					// Rich text appears inline only when rich-text editing is allowed. Otherwise a
					// label opens RichTextViewActivity, which loads the content by form id and
					// item id. An empty value in a draft shows 无 instead.
					valueTv.setVisibility(View.VISIBLE);
					fsLL.setVisibility(View.GONE);
					if (mFormBean.getStatus() == 0 && (baseInfoBean.getDefaultValue() == null || baseInfoBean.getDefaultValue().equals(""))) {
						valueTv.setText("无");
					}else{
						if (baseInfoBean.isAllowEditRichtext()) {
							valueTv.setText(baseInfoBean.getDefaultValue() + "");
						}else{
							valueTv.setText("富文本点击查看");
							valueTv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mAct, RichTextViewActivity.class);
									intent.putExtra("form_id", FormDetailActivity.mFormRemoteId);
									intent.putExtra("item_id", baseInfoBean.getId());
									intent.putExtra("ricktext_name", baseInfoBean.getName());
									startActivity(intent);
								}
							});
						}
					}
					
				}else if (baseInfoBean.getType() == 0) {
					// Type 0 items are display-only. The arrow is hidden and the value is printed
					// as it is, with no 无 fallback.
					arrowView.setVisibility(View.INVISIBLE);
					valueTv.setText(baseInfoBean.getDefaultValue() + "");
				}else{
					// Every other type shows its value, or 无 when the value is null or empty.
					valueTv.setVisibility(View.VISIBLE);
					fsLL.setVisibility(View.GONE);
					if (baseInfoBean.getDefaultValue() == null || baseInfoBean.getDefaultValue().equals("")) {
						valueTv.setText("无");
					}else{
						valueTv.setText(baseInfoBean.getDefaultValue() + "");
					}
				}
				
				keyTv.setText(baseInfoBean.getName() + "");
				
				if (baseInfoBean.getDescription() == null || baseInfoBean.getDescription().equals("")) {
					descriptionTv.setVisibility(View.GONE);
				}else{
					descriptionTv.setVisibility(View.VISIBLE);
					descriptionTv.setText(baseInfoBean.getDescription() + "");
				}
				
				//草稿或结束流程中且可编辑时可点击编辑，否则不可编辑
				if ((mFormBean.getStatus() == 0 || mFormBean.getStatus() == 5) && isEditable) {
					// A closed app hides the arrow and adds no listener, so no item can be edited,
					// even in an editable draft.
					if (mFormBean.isAppClosed()) {
						arrowView.setVisibility(View.INVISIBLE);
					}else{
						baseRL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tapped item's id and type are recorded before any editor
								// opens, so the result handlers and dialogs can route their
								// changes back to this item.
								mCurrentItemId = baseInfoBean.getId();
								mCurrentItemType = baseInfoBean.getType();
								switch (baseInfoBean.getType()) {
								// Type 1 opens the choice dialog with isSignalChooseFlag false,
								// which splits the current value on ';' into several selections.
								// Types 2 and 6 pass true and treat the whole value as one
								// selection.
								case 1:
									showChooseCommonDlg(baseInfoBean.getDefaultValue(), baseInfoBean.getName(), baseInfoBean.getSelectItems(), false);
									break;
								case 2:
								case 6:
									showChooseCommonDlg(baseInfoBean.getDefaultValue(), baseInfoBean.getName(), baseInfoBean.getSelectItems(), true);
									break;
									//值类型（数值、普通文本）
								case 3:
								case 11:
									// The editor receives the item's title, type, item type,
									// required flag and current value, and returns the new value
									// in the "data" extra.
									Intent intentInput = new Intent(mAct, FormEditBaseInfoCommonActivity.class);
									intentInput.putExtra("title_str", baseInfoBean.getName() + "");
									intentInput.putExtra("type", baseInfoBean.getType());
									intentInput.putExtra("item_type", baseInfoBean.getItemType());
									intentInput.putExtra("is_required", baseInfoBean.isRequired());
									intentInput.putExtra("value_str", baseInfoBean.getDefaultValue());
									startActivityForResult(intentInput, RESULT_EDIT_BASE_CODE);
									break;
									//值类型(大文本)
								case 4:
									//不允许编辑时跳转富文本查看界面
									if (!baseInfoBean.isAllowEditRichtext()) {
										Intent intent = new Intent(mAct, RichTextViewActivity.class);
										intent.putExtra("form_id", FormDetailActivity.mFormRemoteId);
										intent.putExtra("item_id", baseInfoBean.getId());
										intent.putExtra("ricktext_name", baseInfoBean.getName());
										startActivity(intent);
									}else{//允许编辑时跳转编辑界面
										Intent intentRich = new Intent(mAct, FormEditBaseInfoCommonActivity.class);
										intentRich.putExtra("title_str", baseInfoBean.getName() + "");
										intentRich.putExtra("type", baseInfoBean.getType());
										intentRich.putExtra("item_type", baseInfoBean.getItemType());
										intentRich.putExtra("is_required", baseInfoBean.isRequired());
										intentRich.putExtra("value_str", baseInfoBean.getDefaultValue());
										startActivityForResult(intentRich, RESULT_EDIT_BASE_CODE);
									}
									break;
									//值类型(日期)
								case 5:
									//日期对话框
									showDateChooseDlg(baseInfoBean.getId(), baseInfoBean.getDefaultValue() + "");
									break;
									//值类型(人员)
								case 7:
									// Current members are passed as JSON under choosed_users only
									// when there are any, so an empty item opens the chooser with
									// no extra.
									Intent intentUser = new Intent(mAct, ChooseUserActivity.class);
									if(baseInfoBean.getMemberList() != null && baseInfoBean.getMemberList().size() > 0){
										String chooseUsers = mJsonParse.generateChooseUsersListStr(baseInfoBean.getMemberList());
										intentUser.putExtra("choosed_users", chooseUsers);
									}
									startActivityForResult(intentUser, RESULT_CHOOSE_USER_BASEINFO_CODE);
									break;
									//值类型（部门）
								case 8:
									Intent intentDept = new Intent(mAct, ChooseOrgsSettingActivity.class);
									intentDept.putExtra("isFormFlag", true);
									if(baseInfoBean.getContactsList() != null && baseInfoBean.getContactsList().size() > 0){
										String chooseUsers = mJsonParse.generateChooseUsersListStr(baseInfoBean.getContactsList());
										intentDept.putExtra("choosed_users", chooseUsers);
									}
									startActivityForResult(intentDept, RESULT_CHOOSE_DEPT_CODE);
									break;
									//值类型(附件)
								case 9:
									// Each non-empty attachment list is serialised under its own
									// extra. These are the same three keys onActivityResult reads
									// back, so the editor can return all three lists.
									Intent intentAtt = new Intent(mAct, FormEditBaseInfoCommonActivity.class);
									intentAtt.putExtra("title_str", baseInfoBean.getName() + "");
									intentAtt.putExtra("type", baseInfoBean.getType());
									if(baseInfoBean.getAttachmentMineList() != null && baseInfoBean.getAttachmentMineList().size() > 0){
										String jsonMineStr = mJsonParse.generateChooseFileStr(baseInfoBean.getAttachmentMineList());
										intentAtt.putExtra("box_mine_str", jsonMineStr);
									}
									if (baseInfoBean.getAttachmentList() != null && baseInfoBean.getAttachmentList().size() > 0) {
										String jsonSdcardStr = mJsonParse.generateChooseSdcardFilesStr(baseInfoBean.getAttachmentList());
										intentAtt.putExtra("box_sdcard_str", jsonSdcardStr);
									}
									if (baseInfoBean.getAttachmentCircleList() !=null && baseInfoBean.getAttachmentCircleList().size() > 0) {
										String jsonSdcardStr = mJsonParse.generateChooseFileStr(baseInfoBean.getAttachmentCircleList());
										intentAtt.putExtra("box_circle_str", jsonSdcardStr);
									}
									startActivityForResult(intentAtt, RESULT_EDIT_BASE_CODE);
									break;

								default:
									break;
								}
							}
						});
					}
					
				}else{
					arrowView.setVisibility(View.INVISIBLE);
				}
				// A divider follows each item unless the next item is a title or the item is last
				// in the list. In that case the current sub-layout is also closed by attaching it
				// to the container.
				if (i != baseInfoList.size() -1 && baseInfoList.get(i + 1).getType() != 10) {
					dividerView.setVisibility(View.VISIBLE);
					mBaseLL.addView(baseInfoView);
				}else{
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
	 * Builds one container with a row for each visible node in the given list, showing member
	 * names and a type label. Tapping an editable custom or receiver row opens a menu whose
	 * options depend on the node's position and the total node count. Each option either starts
	 * FormEditNodeCommonActivity for a result or calls refreshNodeInfoData directly.
	 */
	private List<View> generateNodeView(final List<FormNodeBean> nodeList){
		LinearLayout nodeBaseAllView = (LinearLayout) mInflater.inflate(R.layout.form_common_child_node_base_view, null);
		LinearLayout mNodeViewAllLL = (LinearLayout) nodeBaseAllView.findViewById(R.id.form_common_child_node_view_ll);
		mNodeViewAllLL.removeAllViews();
		List<View> viewList = new ArrayList<View>();
		for (int i = 0; i < nodeList.size(); i++) {
			final int pos = i;
			final FormNodeBean nodeBean = nodeList.get(i);
			if (nodeBean.isVisible()) {
				LinearLayout nodeBaseView = (LinearLayout) mInflater.inflate(R.layout.form_common_child_node_base, null);
				View nodeView = mInflater.inflate(R.layout.form_common_child_node_item, null);
				TextView nameTv = (TextView) nodeView.findViewById(R.id.form_common_child_node_item_key_tv);
				TextView valueTv = (TextView) nodeView.findViewById(R.id.form_common_child_node_item_value_tv);
				View dotLineView = (View) nodeView.findViewById(R.id.line_view);
				View dividerView = (View) nodeView.findViewById(R.id.divider_view);
				TextView counterSignTv = (TextView) nodeView.findViewById(R.id.form_common_child_node_item_description_tv);
				ImageView arrowIv = (ImageView) nodeView.findViewById(R.id.form_common_child_node_item_arraw_iv);
				RelativeLayout nodeRl = (RelativeLayout) nodeView.findViewById(R.id.form_common_child_node_item_rl);
				
				if (nodeList.size() - 1 == i) {
					dividerView.setVisibility(View.GONE);
				}else{
					dividerView.setVisibility(View.VISIBLE);
				}
				
				// Member text works like this: one member with remote id 0 shows 无. Several
				// members are joined with ';', skipping id-0 placeholders and keeping a trailing
				// ';'. No members also shows 无. Example: members A and B give "A;B;".
				String value = "";
				List<ContactsBean> member4ShowList = nodeBean.getMemberList();
				if (member4ShowList != null && member4ShowList.size() != 0) {
					if (member4ShowList.size() == 1) {
						if (member4ShowList.get(0).getRemoteId() == 0) {
							value = "无";
						}else{
							value = member4ShowList.get(0).getName();
						}
					}else {
						for (int j = 0; j < member4ShowList.size(); j++) {
							if (member4ShowList.get(j).getRemoteId() != 0) {
								value = value
										+ member4ShowList.get(j).getName() + ";";
							}
						}
					}
						
				}else{
					value = "无";
				}
				valueTv.setText(value);
				
				// Every row gets this listener, but the type switch below calls
				// setClickable(false) for fixed nodes and for forms that are not editable or whose
				// app is closed, so those taps are ignored.
				nodeRl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records which node was tapped. The edit result and refreshNodeInfoData
						// find the node again by this local id and type.
						mCurrentItemId = nodeBean.getLocalId();
						mCurrentNodeType = nodeBean.getType();
						String[] item = null;
						DialogInterface.OnClickListener onClick = null;
						if (nodeBean.getType() == 1) {
							// A node counts as first when it is at index 0 or the node before it
							// is hidden. First nodes are never offered move-up.
							if (pos == 0 || (pos > 0 && !nodeList.get(pos - 1).isVisible())) {
								// With only one visible custom node, the menu leaves out delete
								// and move-down, so the last custom node cannot be removed.
								if (getTmpVisibleNodeCount() == 1) {
									int nodeSize;
									if (fixedNodeList != null) {
										nodeSize = dynamicNodeList.size() + fixedNodeList.size();
									}else{
										nodeSize = dynamicNodeList.size();
									}
									// "Create new node" is left out once custom and fixed nodes
									// together number 49 or more. When the fixed list is null,
									// only the custom nodes are counted.
									if (nodeSize >= 49) {
										item = new String[]{"编辑"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
												default:
													break;
												}
												
											}
										};
									}else {
										item = new String[]{"编辑", "创建新节点"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//创建新节点
												case 1:
													refreshNodeInfoData(3, null, false);
													break;
												default:
													break;
												}
												
											}
										};
									}
								}else if (getTmpVisibleNodeCount() > 1) {
									int nodeSize;
									if (fixedNodeList != null) {
										nodeSize = dynamicNodeList.size() + fixedNodeList.size();
									}else{
										nodeSize = dynamicNodeList.size();
									}
									if (nodeSize >= 49) {
										item = new String[]{"编辑", "删除该节点", "向下移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//删除该节点
												case 1:
													refreshNodeInfoData(2, null, false);
													break;
													//向下移动
												case 2 :
													refreshNodeInfoData(5, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}else {
										item = new String[]{"编辑", "创建新节点", "删除该节点", "向下移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//创建新节点
												case 1:
													refreshNodeInfoData(3, null, false);
													break;
													//删除该节点
												case 2:
													refreshNodeInfoData(2, null, false);
													break;
													//向下移动
												case 3 :
													refreshNodeInfoData(5, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}
								}
							}else{
								// The last node in the list is offered move-up but not move-down,
								// which keeps the swap in refreshNodeInfoData inside the list.
								if (pos == nodeList.size() -1) {
									int nodeSize;
									if (fixedNodeList != null) {
										nodeSize = dynamicNodeList.size() + fixedNodeList.size();
									}else{
										nodeSize = dynamicNodeList.size();
									}
									if (nodeSize >= 49) {
										item = new String[]{"编辑", "删除该节点", "向上移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//删除该节点
												case 1:
													refreshNodeInfoData(2, null, false);
													break;
													//向上移动
												case 2:
													refreshNodeInfoData(4, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}else {
										item = new String[]{"编辑", "创建新节点", "删除该节点", "向上移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//创建新节点
												case 1:
													refreshNodeInfoData(3, null, false);
													break;
													//删除该节点
												case 2:
													refreshNodeInfoData(2, null, false);
													break;
													//向上移动
												case 3:
													refreshNodeInfoData(4, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}
								}else{
									// A node in the middle is offered both moves, since it has a
									// neighbour on each side.
									int nodeSize;
									if (fixedNodeList != null) {
										nodeSize = dynamicNodeList.size() + fixedNodeList.size();
									}else{
										nodeSize = dynamicNodeList.size();
									}
									if (nodeSize >= 49) {
										item = new String[]{"编辑", "删除该节点", "向上移动", "向下移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//删除该节点
												case 1:
													refreshNodeInfoData(2, null, false);
													break;
													//向上移动
												case 2:
													refreshNodeInfoData(4, null, false);
													break;
													//向下移动
												case 3 :
													refreshNodeInfoData(5, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}else {
										item = new String[]{"编辑", "创建新节点", "删除该节点", "向上移动", "向下移动"};
										onClick = new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch (arg1) {
												//编辑
												case 0:
													String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
													Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
													intent.putExtra("users", conJson);
													if (nodeBean.getType() == 3) {
														intent.putExtra("is_receiver", true);
													}
													intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
													startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
													break;
													//创建新节点
												case 1:
													refreshNodeInfoData(3, null, false);
													break;
													//删除该节点
												case 2:
													refreshNodeInfoData(2, null, false);
													break;
													//向上移动
												case 3:
													refreshNodeInfoData(4, null, false);
													break;
													//向下移动
												case 4 :
													refreshNodeInfoData(5, null, false);
													break;

												default:
													break;
												}
												
											}
										};
									}
								}
							}
						}else if (nodeBean.getType() == 3) {
							// Receiver nodes can only have their members edited. The edit intent
							// marks them with is_receiver.
							item = new String[]{"编辑"};
							onClick =  new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									switch (arg1) {
									//编辑
									case 0:
										String conJson = mJsonParse.generateChooseUsersListStr(nodeBean.getMemberList());
										Intent intent = new Intent(mAct, FormEditNodeCommonActivity.class);
										intent.putExtra("users", conJson);
										if (nodeBean.getType() == 3) {
											intent.putExtra("is_receiver", true);
										}
										intent.putExtra("is_counter_sign", nodeBean.isCounterSign());
										startActivityForResult(intent, RESULT_NODE_EDIT_CODE);
										break;
									default:
										break;
									}
									
								}
							};
						}
						
						// The dialog's item index is passed to the matching listener, which maps
						// it back to an action by position. The item arrays and switch cases must
						// therefore stay in the same order.
						new AlertDialog.Builder(mAct).setTitle("请选择").
						setItems(item, onClick).show();
					
					}
				});
				
				
				
				// Labels and clickability by node type: fixed approval and fixed receiver rows are
				// never clickable. Custom approval and custom receiver rows are clickable only
				// when the form is editable and its app is open. The counter-sign note appears
				// only on approval nodes that have the flag set and more than one member.
				switch (nodeBean.getType()) {
				case 0:
					nameTv.setText("审批节点");
					arrowIv.setVisibility(View.INVISIBLE);
					if (nodeBean.isCounterSign() && nodeBean.getMemberList() != null && nodeBean.getMemberList().size() > 1) {
						counterSignTv.setVisibility(View.VISIBLE);
					}else{
						counterSignTv.setVisibility(View.GONE);
						dotLineView.setVisibility(View.GONE);
					}
					dividerView.setVisibility(View.GONE);
					nodeRl.setClickable(false);
					break;
				case 1:
					nameTv.setText("审批节点");
					if (nodeBean.isCounterSign() && nodeBean.getMemberList() != null && nodeBean.getMemberList().size() > 1) {
						counterSignTv.setVisibility(View.VISIBLE);
					}else{
						counterSignTv.setVisibility(View.GONE);
						dotLineView.setVisibility(View.GONE);
					}
					
					//可编辑且应用未关闭时可点击，否则不可编辑
					if (mFormBean.isEditable() && !mFormBean.isAppClosed()) {
						nodeRl.setClickable(true);
						arrowIv.setVisibility(View.VISIBLE);
					}else{
						nodeRl.setClickable(false);
						arrowIv.setVisibility(View.INVISIBLE);
					}
					dividerView.setVisibility(View.GONE);
					break;
				case 2:
					nameTv.setText("固定接收人");
					arrowIv.setVisibility(View.INVISIBLE);
					counterSignTv.setVisibility(View.GONE);
					dotLineView.setVisibility(View.GONE);
					nodeRl.setClickable(false);
					dividerView.setVisibility(View.GONE);
					break;
				case 3:
					nameTv.setText("自定义接收人");
					counterSignTv.setVisibility(View.GONE);
					dotLineView.setVisibility(View.GONE);
					//可编辑且应用未关闭时可点击，否则不可编辑
					if (mFormBean.isEditable() && !mFormBean.isAppClosed()) {
						nodeRl.setClickable(true);
						arrowIv.setVisibility(View.VISIBLE);
					}else{
						nodeRl.setClickable(false);
						arrowIv.setVisibility(View.INVISIBLE);
					}
					dividerView.setVisibility(View.GONE);
					break;

				default:
					break;
				}
				
				nodeBaseView.addView(nodeView);
				mNodeViewAllLL.addView(nodeBaseView);
			}
			
		}
		viewList.add(mNodeViewAllLL);
		return viewList;
	}
	
	/**
	 * Records in status 1 are shown as a read-only copy of the form info built by
	 * generateBaseInfoView. Other records show a note and attachment links on a background chosen
	 * by status: returns (3, 4), end (5), or agree for anything else.
	 */
	private List<View> generateRecordView(FormRecordBean recordBean){
		List<View> viewList = null;
		if (recordBean.getStatus() == 1) {
			viewList = generateBaseInfoView(recordBean.getRecordBaseInfoList(), false, true);
		}else {
			final FormRecordBean rb = recordBean;
			viewList = new ArrayList<View>();
			View nodeView = mInflater.inflate(R.layout.form_common_child_record, null);
			TextView noteTv = (TextView) nodeView.findViewById(R.id.act_form_common_child_record_value_tv);
			LinearLayout fsLL = (LinearLayout) nodeView.findViewById(R.id.act_form_common_child_record_att_value_ll);
			LinearLayout rootLL = (LinearLayout) nodeView.findViewById(R.id.act_form_common_child_record_ll);
			
			if (recordBean.getStatus() == 3 || recordBean.getStatus() == 4) {
				//退回
				rootLL.setBackgroundResource(R.drawable.form_common_child_base_back_bg);
			}else if (recordBean.getStatus() == 5) {
				//结束
				rootLL.setBackgroundResource(R.drawable.form_common_child_base_bg);
			}else {//同意
				rootLL.setBackgroundResource(R.drawable.form_common_child_base_agree_bg);
			}
			
			// An empty or null note shows 无.
			if (rb.getNote() == null || rb.getNote().equals("")) {
				noteTv.setText("无");
			}else{
				noteTv.setText(rb.getNote() + "");
			}
			fsLL.removeAllViews();
			final List<BaseMyBoxBean> boxs = rb.getAttachmentList();
			// With no attachments, a plain 无 label takes the place of the file links.
			if (boxs == null || boxs.size() == 0) {
				TextView fsTv = new TextView(mAct);
				fsTv.setText("无");
				fsLL.addView(fsTv);
			} else {
				
				for (int j = 0; j < boxs.size(); j++) {
					TextView fsTv = new TextView(mAct);
					// File attachments open a preview credited to the record's user, not the form
					// owner as the info view does.
					if (boxs.get(j).getType().equals("file")) {
						final FileBean fileBean = (FileBean) boxs.get(j);
						fsTv.setText(fileBean.getName() + "." + fileBean.getExtType());
						fsTv.setTextColor(Color.parseColor("#3784cc"));
						fsTv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								skip2OpenFileAct(fileBean, fileBean.getRemoteId(), boxs, rb.getUserId(), rb.getUserName());
							}
						});
					}else{
						fsTv.setText(boxs.get(j).getName() + "");
					}
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 10, 0, 10);
					fsTv.setLayoutParams(lp);
					 fsTv.setSingleLine(true);
					 fsTv.setEllipsize(TruncateAt.END);
					fsLL.addView(fsTv);
					// Separators go between attachment names, so none follows the last one.
					if (j != boxs.size() -1 ) {
						View viewLine = new View(mAct);
						viewLine.setBackgroundResource(R.drawable.line_oriental);
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp2.setMargins(4, 0, 4, 0);
						viewLine.setLayoutParams(lp2);
						fsLL.addView(viewLine);
					}
				 }
			}
			viewList.add(nodeView);
		}
		return viewList;
	}
	
	/**
	 * Adds one row per receiver record with the user's name and a time formatted by ShowTime. The
	 * modified time is turned into a string before it is formatted.
	 */
	private List<View> generateRecordReceiverView(List<FormRecordBean> receiverList){
		View receiverBaseView = mInflater.inflate(R.layout.form_common_child_record_receiver_view, null);
		LinearLayout receiverViewLL = (LinearLayout) receiverBaseView.findViewById(R.id.act_form_common_child_record_receiver_view_ll);
		receiverViewLL.removeAllViews();
		ShowTime mShowTime = new ShowTime();
		List<View> viewList = new ArrayList<View>();
		FormRecordBean recordBean;
		for (int i = 0; i < receiverList.size(); i++) {
			recordBean = receiverList.get(i);
			LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.form_common_child_record_receiver, null);
			
			View itemView = mInflater.inflate(R.layout.form_common_child_record_receiver_item, null);
			TextView nameTv = (TextView) itemView.findViewById(R.id.record_item_name_tv);
			TextView timeTv = (TextView) itemView.findViewById(R.id.record_item_time_tv);
			nameTv.setText(recordBean.getUserName());
			timeTv.setText(mShowTime.showFormRecordTime(recordBean.getModifiedTime() + ""));
			view.addView(itemView);
			receiverViewLL.addView(view);
		}
		viewList.add(receiverViewLL);
		return viewList;
	}
	
	//跳转到文件在线预览界面
	private void skip2OpenFileAct(final FileBean fileBean, String fileRemoteId, List<BaseMyBoxBean> fsList, int fromUserId, String fromUserName) {
		// Extensions that FileUtil accepts for preview go to GetPreviewUrlAsyncTask and a web-view
		// preview of that single file. Other files open PreviewFileActivity with the whole
		// attachment list and the sender's name as preview data.
		if (fileUtil.isPreviewType(fileBean.getExtType())) {
			mFileTmpBean = fileBean;

			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(mFileTmpBean);
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(list);
			new GetPreviewUrlAsyncTask().execute(fileRemoteId, fileBean.getDisplayName(), dataJson);
		}else{
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStrForInfo(fsList, fromUserName);
			Intent intent = new Intent(mAct, PreviewFileActivity.class);
			intent.putExtra("mFileSrcType", 4);
			intent.putExtra("fileReomteId", fileRemoteId);
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", 4);
			//传送是否为表单,修改标记
			intent.putExtra("is_form", true);
			intent.putExtra("mCircleId", mFormBean.getRemoteId());
			intent.putExtra("extra_id", FormDetailActivity.mFormRemoteId);
			mAct.startActivity(intent);
		}
		
	}
	
	/**
	 * Loads mSelectItems from the current value (the whole value in single mode, each
	 * ';'-separated part otherwise) and shows a list dialog whose adapter updates that shared map.
	 * Confirming joins the selected keys with ';' into the item's new value, or stores an empty
	 * string when nothing is selected.
	 */
	private void showChooseCommonDlg(String defaultValue, String titleStr, List<String> items, boolean isSignalChooseFlag){
		// The map is shared by every choice dialog, so it is cleared first. Otherwise selections
		// from a previously tapped item would carry over.
		mSelectItems.clear();
		if (defaultValue != null && !defaultValue.equals("")) {
			if (isSignalChooseFlag) {
				mSelectItems.put(defaultValue, defaultValue);
			}else{
				if (defaultValue.contains(";")) {
					String[] arr = defaultValue.split(";");
					for (int i = 0; i < arr.length; i++) {
						mSelectItems.put(arr[i], arr[i]);
					}
				}else{
					mSelectItems.put(defaultValue, defaultValue);
				}
				
			}
		}
		
		FormEditBaseInfoCommonDlgAdapter adapter = new FormEditBaseInfoCommonDlgAdapter(mAct, isSignalChooseFlag, items, mSelectItems);
		
		final Dialog mDlg = new Dialog(mAct,R.style.MyDialog); 
		mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDlg.setContentView(R.layout.dlg_talksetting_view);
		TextView mTitleTv = (TextView) mDlg.findViewById(R.id.dialog_title_tv);
		mTitleTv.setText(titleStr);
		ListView mMemberLv = (ListView) mDlg.findViewById(R.id.dlg_member_lv);
		mMemberLv.setAdapter(adapter);
		Button mSureBtn = (Button) mDlg.findViewById(R.id.dialog_sure_btn);
		mSureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectItems != null && mSelectItems.size() > 0) {
					String values = "";
					// Keys are read in HashMap iteration order, so the joined value follows that
					// order rather than the order of the items in the list.
					Iterator iter = mSelectItems.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						String key = (String) entry.getKey();
						values = values + key + ";";
					}
					if (values != null && !values.equals("")) {
						values = values.substring(0, values.length() - 1);
					}
					refreshBaseInfoData(values, null, null, null, null);
				}else{
					refreshBaseInfoData("", null, null, null, null);
				}
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}
	
	private void showDateChooseDlg(String id, String dateValue){
     // The picker always opens on the current date from Calendar.getInstance().
     Calendar calendar = Calendar.getInstance();  
     Dialog dateDialog = new DatePickerDialog(mAct, new DatePickerDialog.OnDateSetListener() {  
         @Override  
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
        	 // monthOfYear counts from zero, hence the +1. Date.valueOf accepts one-digit month
        	 // and day, and its toString pads both to two digits, so month index 0 and day 5
        	 // become "-01-05".
        	 String dateStr = year + "-" + (monthOfYear + 1) + "-"
						+ dayOfMonth;
        	 refreshBaseInfoData(Date.valueOf(dateStr).toString(), null, null, null, null);
         }  
     }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar  
             .get(Calendar.DAY_OF_MONTH));
     dateDialog.show();
	}
	
	/**
	 * Picks the action from the button's visible text, so the labels set in refreshBottomBtn and
	 * the strings compared in optionsBtnEvent must stay identical. An empty label does nothing.
	 */
	private OnClickListener optionBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String btnText = ((Button)v).getText().toString();
			if (btnText != null && !btnText.equals("")) {
				optionsBtnEvent(btnText);
			}
		}
	};
	
	/**
	 * Picks the buttons by status. A draft gets save draft, send and revoke. Status 1 gets agree,
	 * return and return to initiator. Status 5 gets send and end. Statuses 2, 3, 4, 6 and 7 hide
	 * the bar, as does any listed status when the form is not editable. Afterwards all three
	 * buttons are greyed out and made unclickable while a queued publish entry for this form has
	 * status 0, or when the app is closed.
	 */
	private void refreshBottomBtn() {
		if (mFormBean != null) {
			switch (mFormBean.getStatus()) {
			//草稿
			case 0:
				if (mFormBean.isEditable()) {
					mBottomOptionLL.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setVisibility(View.VISIBLE);
					mBottomMidBtn.setVisibility(View.VISIBLE);
					mBottomRightBtn.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setText("保存草稿");
					mBottomMidBtn.setText("发送");
					mBottomRightBtn.setText("撤销");
				}else{
					mBottomOptionLL.setVisibility(View.GONE);
				}
				break;
				//待审批
			case 1:
				if (mFormBean.isEditable()) {
					mBottomOptionLL.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setVisibility(View.VISIBLE);
					mBottomMidBtn.setVisibility(View.VISIBLE);
					mBottomRightBtn.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setText("同意");
					mBottomMidBtn.setText("退回");
					mBottomRightBtn.setText("退回发起人");
				}else{
					mBottomOptionLL.setVisibility(View.GONE);
				}
				break;
				//其它状态不显示操作按钮
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			    
				mBottomOptionLL.setVisibility(View.GONE);
				break;
				//结束流程中
			case 5:
				if (mFormBean.isEditable()) {
					mBottomOptionLL.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setVisibility(View.VISIBLE);
					mBottomMidBtn.setVisibility(View.GONE);
					mBottomRightBtn.setVisibility(View.VISIBLE);
					mBottomLeftBtn.setText("发送");
					mBottomRightBtn.setText("结束");
				}else{
					mBottomOptionLL.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
			
			// Looks up this form's entry in the shared publish queue, the same queue formSubmit
			// adds to.
			TweetPublishManager tweetQueueTask = AppContextData.getInstance().getTweetQueueTaskInstance();
			TweetBean tweet = tweetQueueTask.getTweetByFormId(mFormBean.getRemoteId());
			if (tweet != null && tweet.getStatus() == 0) {
				mBottomLeftBtn.setClickable(false);
				mBottomMidBtn.setClickable(false);
				mBottomRightBtn.setClickable(false);
				mBottomLeftBtn.setTextColor(Color.GRAY);
				mBottomMidBtn.setTextColor(Color.GRAY);
				mBottomRightBtn.setTextColor(Color.GRAY);
			}else{
				if (mFormBean.isAppClosed()) {
					mBottomLeftBtn.setClickable(false);
					mBottomMidBtn.setClickable(false);
					mBottomRightBtn.setClickable(false);
					mBottomLeftBtn.setTextColor(Color.GRAY);
					mBottomMidBtn.setTextColor(Color.GRAY);
					mBottomRightBtn.setTextColor(Color.GRAY);
				}else{
					// Enabling restores only clickability; the text colour set earlier is not
					// reset in this branch.
					mBottomLeftBtn.setClickable(true);
					mBottomMidBtn.setClickable(true);
					mBottomRightBtn.setClickable(true);
				}
				
			}
			
		}
	}
	
	/**
	 * Maps each label to a formCheck type: save draft 1, send 0 (or 6 when the form is in status
	 * 5), end 5, agree 2, return 3, return to initiator 4. Revoke deletes the form directly, with
	 * no check. When replies may carry a note or an attachment, agree and both returns open
	 * FormHandleActivity instead.
	 */
	private void optionsBtnEvent(String btnText){
		if (btnText.equals("保存草稿")) {
			formCheck(1);
		}else if (btnText.equals("发送")) {
			if (mFormBean.getStatus() == 5) {
				formCheck(6);
			}else {
				formCheck(0);
			}
		}else if (btnText.equals("结束")) {
			formCheck(5);
		}else if (btnText.equals("同意")) {
			if (!mFormBean.isReplyAllowAttachment() && !mFormBean.isReplyAllowNote()) {
				formCheck(2);
			}else{
				skip2FormHandleAct(2);
			}
		}else if (btnText.equals("退回")) {
			if (!mFormBean.isReplyAllowAttachment() && !mFormBean.isReplyAllowNote()) {
				formCheck(3);
			}else{
				skip2FormHandleAct(3);
			}
		}else if (btnText.equals("退回发起人")) {
			if (!mFormBean.isReplyAllowAttachment() && !mFormBean.isReplyAllowNote()) {
				formCheck(4);
			}else{
				skip2FormHandleAct(4);
			}
		}else if (btnText.equals("撤销")) {
			new DelFormAsyncTask().execute();
		}
	}
	
	/**
	 * Serialises the form's info items and all three node lists for the chosen action and passes
	 * them to FormHandleActivity, together with the form's step, name, status and reply
	 * permissions. The activity is started without waiting for a result.
	 */
	private void skip2FormHandleAct(int type){
		 FormJson formJson = new FormJson();
		 String updateJson = formJson.formUpdateJson(type, mFormBean.getFlowAppId(), mFormBean.getStep(), mFormBean.getBaseInfoList(), dynamicNodeList, fixedNodeList,acceptNodeList);
		 Intent intent = new Intent(mAct, FormHandleActivity.class);
		 intent.putExtra("form_remote_id", FormDetailActivity.mFormRemoteId);
		 intent.putExtra("handle_type", type);
		 intent.putExtra("form_step", mFormBean.getStep());
		 intent.putExtra("form_name", mFormBean.getFormName());
		 intent.putExtra("form_info_json", updateJson);
		 intent.putExtra("form_status", mFormBean.getStatus());
		 intent.putExtra("is_apply_allow_attach", mFormBean.isReplyAllowAttachment());
		 intent.putExtra("is_apply_allow_note",mFormBean.isReplyAllowNote());
		 startActivity(intent);
	}
	
	/**
	 * Only sends (types 0 and 6) require every mandatory info item to be filled. Every type needs
	 * a network connection before CheckFormAuthAsyncTask asks the server whether the action is
	 * allowed. The type travels as a string and is parsed back in the task.
	 */
	private void formCheck(int type){
		switch (type) {
		//发送，检验必填项
		case 0:
		case 6:
			if (!mFormBean.isBaseInfoLegal(formBaseInfoList)) {
				Toast.makeText(mAct, "基本信息中有必填项未填写", Toast.LENGTH_SHORT).show();
			}else{
				//连接网络校验服务器信息
				if (!ListenNetState.haveInternet()) {
					Toast.makeText(mAct, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}else{
					new CheckFormAuthAsyncTask().execute(type + "");
				}
				
			}
			break;

		default:
			//同意，退回、退回发起人、结束、保存草稿
			if (!ListenNetState.haveInternet()) {
				Toast.makeText(mAct, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}else{
				new CheckFormAuthAsyncTask().execute(type + "");
			}
			break;
		}
	}
	
	private void warningDlalog(String msg){
		// Shows a message with only an OK button and cannot be cancelled. Pressing OK broadcasts
		// FORM_HANDLE_ACTION and closes the activity, so the user cannot keep acting on the form.
		final HyWarningDialog warningDialog = new HyWarningDialog(mAct, false);
		warningDialog.setTitle("提示");
		String warningMsg = msg;
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setVisibility(View.GONE);
		
		warningDialog.setCancelable(false);
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				Intent intent = new Intent("FORM_HANDLE_ACTION");
				mAct.sendBroadcast(intent);
				mAct.finish();
			}
		});
	}
	
	//加入到发布队列
	private void formSubmit(int type){
		// Packs the action type, flow app id, step, info items and node lists into a TempSendObj.
		// It collects the files into the queue entry's upload list, adds the entry to the shared
		// publish manager and closes the activity without waiting for the upload.
		final TempSendObj tempSendObj = new TempSendObj(type, mFormBean.getFlowAppId(), mFormBean.getStep(), mFormBean.getBaseInfoList(), dynamicNodeList, fixedNodeList,acceptNodeList, null, null);
		tempSendObj.setSendType(0);
		tempSendObj.setFormId(FormDetailActivity.mFormRemoteId);
		
		TweetPublishManager tweetQueueTask = AppContextData
				.getInstance().getTweetQueueTaskInstance();

		TweetBean tweetBean = new TweetBean();
		List<FileBean> uploadFiles = tweetBean.getUploadFiles();
		
		String flowAppId = mFormBean.getFlowAppId();
		int index = 0;
		List<FormBaseInfoBean> FormBaseInfoBeans = mFormBean.getBaseInfoList();
		SimpleDateFormat myfmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		SimpleDateFormat myfmt2=new SimpleDateFormat("yyyy-MM-dd"); 
		java.util.Date date = new java.util.Date();
		String str = myfmt.format(date);
		// Only each item's plain attachment list is scanned, not the Mine or Circle lists, and its
		// entries are cast to FileBean. Each file gets a temporary id made of the flow app id, the
		// current time to the second and a running index, so the third file overall ends in "_2".
		for (FormBaseInfoBean bean : FormBaseInfoBeans) {
			List<BaseMyBoxBean> mAttachmentList = bean.getAttachmentList();
			if (mAttachmentList != null) {
				for (BaseMyBoxBean baseMyBoxBean : mAttachmentList) {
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
		// The queue entry's text is the form name inside 【】 followed by today's date as
		// yyyy-MM-dd.
		tweetBean.setContent("【" + mFormBean.getFormName() + "】" + myfmt2.format(date));
		tweetBean.setCircleId(flowAppId);
		tweetQueueTask.addTweet(tweetBean, false);
		Toast.makeText(mAct, "已添加到发布队列", Toast.LENGTH_SHORT).show();
		mAct.finish();
	}
	
	/**
	 * True when the receiver list holds at least one custom receiver (type 3). A null or empty
	 * list gives false.
	 */
	public boolean hasTmpReceiver(){
		if (acceptNodeList == null || acceptNodeList.size() == 0) {
			return false;
		}
		for (int i = 0; i < acceptNodeList.size(); i++) {
			if (acceptNodeList.get(i).getType() == 3) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the custom list holds at least one visible type-1 node. A null or empty list gives
	 * false.
	 */
	public boolean hasTmpVisibleNode(){
		if (dynamicNodeList == null || dynamicNodeList.size() == 0) {
			return false;
		}
		for (int i = 0; i < dynamicNodeList.size(); i++) {
			if (dynamicNodeList.get(i).getType() == 1 && dynamicNodeList.get(i).isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the fixed list holds at least one visible type-0 node. A null or empty list gives
	 * false.
	 */
	public boolean hasFixedVisibleNode(){
		if (fixedNodeList == null || fixedNodeList.size() == 0) {
			return false;
		}
		for (int i = 0; i < fixedNodeList.size(); i++) {
			if (fixedNodeList.get(i).getType() == 0 && fixedNodeList.get(i).isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the fixed list holds at least one hidden type-0 node. A null or empty list gives
	 * false.
	 */
	public boolean hasFixedInvisibleNode(){
		if (fixedNodeList == null || fixedNodeList.size() == 0) {
			return false;
		}
		for (int i = 0; i < fixedNodeList.size(); i++) {
			if (fixedNodeList.get(i).getType() == 0 && !fixedNodeList.get(i).isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts visible type-1 nodes and returns 0 for a null or empty list. generateNodeView uses
	 * the count to decide whether delete and the moves are offered.
	 */
	public int getTmpVisibleNodeCount(){
		int count = 0;
		if (dynamicNodeList == null || dynamicNodeList.size() == 0) {
			return count;
		}
		for (int i = 0; i < dynamicNodeList.size(); i++) {
			if (dynamicNodeList.get(i).getType() == 1 && dynamicNodeList.get(i).isVisible()) {
				count++;
			}
		}
		return count;
	}
	
	//列表界面刷新
	public void resetView(){
		// Used when the view is recreated after the first load. It reattaches the kept adapter to
		// the new list view and recomputes expansion, tips and buttons from mFormBean without
		// fetching again.
		isFirshFlag = true;
		mFormCommonLv.setHeaderView(mInflater.inflate(
				R.layout.form_common_group_header, mFormCommonLv, false));
		mFormCommonLv.setAdapter(mAdapter);
		refreshGroupStatus();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		refreshTopInfo();
		refreshBottomBtn();
	}
	
	//广播刷新
		public class FormInfoRefreshRecevier extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Resetting isFirshFlag makes the reload work out again which groups are expanded.
				if (intent.getAction().equals("FORMDETAIL_REFRESH_ACTION")) {
					isFirshFlag = true;
					new GetFormInfoAsyncTask().execute();
				}
			}
		}
		
		
		
		/**
		 * Fetches the form in the background behind a waiting dialog. On success it rebuilds in
		 * this order: copy the bean, update tips and buttons, split the nodes, rebuild the groups,
		 * notify the adapter and set expansion last, which needs the groups to exist.
		 */
		private class GetFormInfoAsyncTask extends AsyncTask<String, String, String> {
			FormApi formApi = null;
			WaitingDialog dlg = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				formApi = new FormApi();
				dlg = new WaitingDialog(mAct, "正在加载");
				dlg.showDlg();
			}

			@Override
			protected String doInBackground(String... params) {
				return formApi.formInfo(FormDetailActivity.mFormRemoteId);
			}

			@Override
			protected void onPostExecute(String result) {
				dlg.closeDlg();
				if (result.equals("success")) {
					FormBean formBean = formApi.getFormBean();
					initFormBean(formBean);
					// An unread form sends FORM_READ_ACTION with its id, and every successful load
					// sends FORM_HANDLE_ACTION.
					if (!mFormBean.isRead()) {
						Intent intent = new Intent("FORM_READ_ACTION");
						intent.putExtra("form_id", mFormBean.getRemoteId());
						mAct.sendBroadcast(intent);
					}
					Intent intent = new Intent("FORM_HANDLE_ACTION");
					mAct.sendBroadcast(intent);
					refreshTopInfo();
					refreshBottomBtn();
					initData();
					generateChildViews();
					mAdapter.notifyDataSetChanged();
					refreshGroupStatus();
				}else{
					// Failures go to the main tab activity's shared handler together with the
					// response code.
					TabMainActivity.mInstance.handleResultInfo(mAct, result, formApi.getResponseCode());
				}
				super.onPostExecute(result);
			}
		}
		
		
		/**
		 * Asks the server whether the current action type is allowed at the form's current step.
		 * Success queues the action through formSubmit. Three specific server messages show the
		 * warning that closes the screen, and any other result goes to the shared handler.
		 */
		private class CheckFormAuthAsyncTask extends AsyncTask<String, String, String> {
			FormApi formApi = null;
			WaitingDialog dlg = null;
			int type = 0;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				formApi = new FormApi();
				dlg = new WaitingDialog(mAct, "正在校验权限");
				dlg.showDlg();
			}

			@Override
			protected String doInBackground(String... params) {
				// The type is kept in a field so onPostExecute can pass it to formSubmit;
				// AsyncTask runs onPostExecute only after doInBackground returns.
				type = Integer.valueOf(params[0]);
				return formApi.authCheck(FormDetailActivity.mFormRemoteId, type , mFormBean.getStep());
			}

			@Override
			protected void onPostExecute(String result) {
				dlg.closeDlg();
				if (result.equals("success")) {
					formSubmit(type);
				}else if (result.equals("表单已经有其它成员进行了审批") || result.equals("应用已不存在") || result.equals("表单已不是发送待审批状态")) {
					warningDlalog(result);
				}else{
					TabMainActivity.mInstance.handleResultInfo(mAct, result, formApi.getResponseCode());
				}
				super.onPostExecute(result);
			}
		}
		
		/**
		 * Deletes the form on the server. On success it broadcasts FORM_DELETE_ACTION with the
		 * form id, finishes the activity and shows a toast.
		 */
		private class DelFormAsyncTask extends AsyncTask<String, String, String> {
			FormApi formApi = null;
			WaitingDialog dlg = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				formApi = new FormApi();
				dlg = new WaitingDialog(mAct, "正在校验权限");
				dlg.showDlg();
			}

			@Override
			protected String doInBackground(String... params) {
				return formApi.deleteForm(FormDetailActivity.mFormRemoteId);
			}

			@Override
			protected void onPostExecute(String result) {
				dlg.closeDlg();
				if (result.equals("success")) {
					//发送刷新列表广播
					Intent intent = new Intent("FORM_DELETE_ACTION");
					intent.putExtra("form_id", mFormBean.getRemoteId());
					mAct.sendBroadcast(intent);
					mAct.finish();
					Toast.makeText(mAct, "撤销成功", Toast.LENGTH_SHORT).show();
				}else{
					TabMainActivity.mInstance.handleResultInfo(mAct, result, formApi.getResponseCode());
				}
				super.onPostExecute(result);
			}
		}
		
		/**
		 * Clears the selection and current-item state and unregisters the receiver that
		 * onCreateView registered, through the same activity.
		 */
		@Override
		public void onDestroy() {
			mSelectedUsers.clear();
			mCurrentNodeType = 0;
			mCurrentItemId = "";
			isFirshFlag = true;
			if (mFormInfoRefreshRecevier != null) {
				getActivity().unregisterReceiver(mFormInfoRefreshRecevier);
			}
			super.onDestroy();
		}
		
		/**
		 * Re-evaluates the buttons each time the fragment resumes, so publish-queue changes made
		 * while it was away are shown. Any exception is ignored.
		 */
		@Override
		public void onResume() {
			super.onResume();
			try {
				refreshBottomBtn();
			} catch (Exception e) {
			}
		}
		
	/**
	 * Keeps the file id, name and preview data in fields, then opens PreviewFileWebViewActivity
	 * with the URL read from its PreviewApi, marked as a form file with the form's ids.
	 */
	private class GetPreviewUrlAsyncTask extends
			AsyncTask<String, String, String> {

		PreviewApi previewApi = null;
		String fileId = "";
		String fileName = "";
		String dataJson = "";
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mAct, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Parameters arrive in the order skip2OpenFileAct passes them: remote id, display
			// name, then preview JSON.
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();
				Intent intent = new Intent(mAct,
						PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("mDiskType", 2);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mCircleId", mFormBean.getRemoteId());
				intent.putExtra("mFileSrcType", 4);
				intent.putExtra("preViewDataJson", dataJson);
				//传送是否为表单,修改标记
				intent.putExtra("is_form", true);
				intent.putExtra("extra_id", FormDetailActivity.mFormRemoteId);
				startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask successed" + url);
			} else {
				// A non-success result is shown to the user as a toast and logged.
				Toast.makeText(mAct, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
	}
}
