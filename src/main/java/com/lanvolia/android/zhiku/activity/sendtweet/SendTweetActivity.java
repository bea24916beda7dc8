/*
 * Builds and queues a post made of text, @mentions, emoticons and attachments, opened either from
 * inside the app or from another app's share intent. Attachments arrive from the camera, the photo
 * album, local storage, the user's cloud box and the current circle's workspace. They are tracked
 * together in mBoxs for the list, mChooseBoxs for remote box items, tweetBean's upload list for
 * local files, and mAllBoxHm, keyed by a per-source temp key, for duplicate checks and drafts. A
 * publishing scope must be picked before sending, because mCircleId "1" means none is chosen.
 * Sending runs the @mention check and then CheckTweetTask on the server, and SendTweetTask hands
 * the filled tweetBean to the app-wide publish queue; leaving without sending saves a draft.
 */
package com.lanvolia.android.zhiku.activity.sendtweet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.LoginActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.PictureUtil;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonEditText;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTweetActivity extends BaseActivity {

	private android.widget.ImageView mBackIv;
    private Button mSend;
    private TextView mTitle;
    private EmoticonEditText mInputInfoEt;
    private TextView mShowTextSizeTv;
    private ImageButton mTakePhotoIb;
    private ImageButton mChooseFilesIb;
    private ImageButton mChooseEmoticonIb;
    private LinearLayout mFsLl;
    private LinearLayout mChooseOrgLL;
    private TextView mChooseOrgTv;
	private ListView mFsLv;
    /**
     * Adapter for mFsLv, backed directly by mBoxs, so every change to mBoxs needs
     * notifyDataSetChanged to show up.
     */
    private SendTweetFsAdapter mSendTweetFsAdapter;
    /**
     * Id of the tweet being forwarded, read from the "root_tweet_id" extra. When it is non-null,
     * the attachment buttons are hidden, no draft is read or saved, and removeOneDraftInfo uses it
     * as the draft key instead of "non_root".
     */
    private String mRootTweetId;
    /**
     * Every attachment shown in the list, local files and remote box items alike, in the order
     * they were added.
     */
    private List<BaseMyBoxBean> mBoxs;
    /**
     * Remote items picked from the cloud box or a workspace, plus every item restored from a
     * draft; SendTweetTask walks this list to build the comma-separated id strings.
     */
    private List<BaseMyBoxBean> mChooseBoxs;
    /**
     * Index of all attachments by temp key: remoteId+"_myBox", remoteId+"_workBox", localPath+"_4"
     * for shared, local-storage and camera files, and localPath+"_5" for album files. A hit on a
     * key means the item is a duplicate, and the whole map is stored in the draft.
     */
    private HashMap<String, BaseMyBoxBean> mAllBoxHm;
    private Context mContext;
    /**
     * Set to true in SendTweetTask.onPreExecute; while it is true, sendClick ignores taps, and the
     * activity finishes once the task completes.
     */
    private boolean isSending;
    /**
     * Chosen publishing scope. The value "1" means nothing is chosen yet, so send, photo and file
     * actions open the scope picker instead of doing their work.
     */
    private String mCircleId;
    private int mType;
    /**
     * Display names in the same order as mCircles, so the index the dialog reports selects the
     * matching CircleBean.
     */
    private String[] mCircleNames;
    List<PermissionBean> mPermissions;
    private boolean isReply;
    /**
     * Maximum content length; the counter shows mTextLen minus the current length, and sendClick
     * rejects longer text.
     */
    private final int mTextLen = 300;
    
    private UserUtil mUserUtil;
    
    /**
     * Set to 1 only when the scope picker is opened from the send button, so that choosing a
     * circle carries straight on with sending; every other path sets it to 0.
     */
    private int mClickPopFlag;
    
    private Map<String, String> mAccountAtHm;
    private ImageButton mAtOtherIb;
    
    //分享接收的文件路径
    private String mSendFilePath;
    /**
     * Separator used to join several shared file paths into mSendFilePath; initData splits on it
     * again. For example "/a.jpg--------/b.png--------" splits into "/a.jpg" and "/b.png", because
     * String.split drops trailing empty strings.
     */
    private String SPERATE_LINE = "--------";
    
    /**
     * mCircleId starts at "1" (no scope), and mSendFilePath starts empty so initData takes the
     * normal path unless a share intent or the login extra fills it.
     */
    public SendTweetActivity() {
		mRootTweetId = null;
		mBoxs = new ArrayList<BaseMyBoxBean>();
		mChooseBoxs = new ArrayList<BaseMyBoxBean>();
		mAllBoxHm = new HashMap<String, BaseMyBoxBean>();
		isSending = false;
		mAccountAtHm = new HashMap<String, String>();
		mCircleId = "1";
		mUserUtil = null;
		mSendFilePath = "";
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
        setContentView(R.layout.act_tweet_send);  
        
        //判断从其他应用分享过来的情况
        if(getIntent() != null && getIntent().getAction() != null ){
        	if(getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
        		Bundle bundle = getIntent().getExtras();
        		if(bundle.containsKey(Intent.EXTRA_STREAM)) {
        			Object obj = bundle.get(Intent.EXTRA_STREAM);
        			CommonUtils.log("i", "Intent.ACTION_SEND===", "uri++="+obj);
        			// Each URI is appended followed by SPERATE_LINE, which builds up a list of
        			// paths in a single string.
        			ArrayList<Uri> fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        			if(fileUris != null && fileUris.size() > 0){
        				for(int i=0;i<fileUris.size();i++){
        					Uri thisUri = fileUris.get(i);
        					//file:// 形式，去掉前缀并解码后得到路径
		   					if( thisUri.toString().contains("file://")){
		   						String mSendFilePath1 = mSendFilePath;
		   						mSendFilePath = mSendFilePath1 + URLDecoderUtil.decode(thisUri.toString().substring(7)) +SPERATE_LINE;
		   					//content 形式，多用于转发图片等
		   					}else if(thisUri.toString().contains("content://")){
		   						
		   						String mSendFilePath1 = mSendFilePath;
		   						// content URIs are resolved through the MediaStore DATA column. An
		   						// unresolved URI adds an empty segment, and initData skips empty
		   						// segments.
		   						mSendFilePath = mSendFilePath1 + getAbsoluteImagePath(thisUri) +SPERATE_LINE;
		   					}else if(thisUri.toString().contains("content://")){
		   						String mSendFilePath1 = mSendFilePath;
		   						mSendFilePath = mSendFilePath1 + getAbsoluteImagePath(thisUri) +SPERATE_LINE;
		   					}
        				}
        			}
        		}
        	}else if(getIntent().getAction().equals(Intent.ACTION_SEND)){
        		Bundle bundle = getIntent().getExtras();
        		// A single share replaces mSendFilePath with no separator, so the later split
        		// yields exactly one path; a missing bundle leaves the path empty.
        		Uri thisUri = bundle == null ? null : (Uri)bundle.get(Intent.EXTRA_STREAM);
        		//file:// 形式，去掉前缀并解码后得到路径
					if( thisUri != null && thisUri.toString().contains("file://")){
						mSendFilePath = URLDecoderUtil.decode(thisUri.toString().substring(7));
					//content 形式，多用于转发图片等
					}else if(thisUri != null && thisUri.toString().contains("content://")){
						mSendFilePath = getAbsoluteImagePath(thisUri);
					}else if(thisUri != null && thisUri.toString().contains("content://")){
						mSendFilePath = getAbsoluteImagePath(thisUri);
					}
        	}
        }
        
        //已退出登录时转到登录界面，并带上待发送的文件路径
        mUserUtil = AppContextData.getInstance().getUserUtilInstance();
        // A temporarily logged-out user is sent to LoginActivity with sendType 101 and the pending
        // paths. finish() does not return from onCreate, so the setup below still runs for this
        // instance.
        if(mUserUtil.getLogonIsExitTmp() ){
        	Intent intentLogin = new Intent(SendTweetActivity.this, LoginActivity.class);
        	intentLogin.putExtra("sendType", 101);
        	intentLogin.putExtra("sendFilePath", mSendFilePath);
        	startActivity(intentLogin);
        	finish();
        }
        
        // When the activity is reopened after login, the paths come back in the "sendFilePath"
        // extra; only a non-empty value overrides what the share parsing produced.
        if(getIntent() != null && getIntent().getStringExtra("sendFilePath") != null && !getIntent().getStringExtra("sendFilePath").equals("")){
        	mSendFilePath = getIntent().getStringExtra("sendFilePath");
        }
        
        mContext = this;
        
        initView();
        initData();
        initListener();
        
        // Gives the input focus and toggles the soft keyboard, so the user can type right away.
        mInputInfoEt.setFocusable(true);
        mInputInfoEt.requestFocus();
        InputMethodManager imm = (InputMethodManager) mInputInfoEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Binds the views. initData sets the visibility of the photo and file buttons again in each of
     * its branches, so their final state is decided there.
     */
    private void initView(){
    	mBackIv = (ImageView)findViewById(R.id.act_commont_top_back_btn);
    	mTitle = (TextView)findViewById(R.id.title);
    	mSend = (Button) findViewById(R.id.send);
    	mInputInfoEt = (EmoticonEditText)findViewById(R.id.act_tweet_send_input_et);
    	mShowTextSizeTv = (TextView)findViewById(R.id.act_tweet_send_char_size_tv);
    	mTakePhotoIb = (ImageButton)findViewById(R.id.take_photo);
    	mChooseFilesIb = (ImageButton)findViewById(R.id.choose_files);
    	mChooseEmoticonIb = (ImageButton)findViewById(R.id.choose_emoticon);
    	mAtOtherIb = (ImageButton)findViewById(R.id.at_other_ib);
    	mFsLl = (LinearLayout)findViewById(R.id.act_tweet_send_fs_ll);
    	mChooseOrgTv = (TextView)findViewById(R.id.act_tweet_send_choose_org_tv);
    	mChooseOrgLL = (LinearLayout)findViewById(R.id.act_tweet_send_choose_org_ll);
    	
    	if(checkPermissionByCode(mPermissions, "dialog_select_attachment")){
        	mTakePhotoIb.setVisibility(View.VISIBLE);
        	mChooseFilesIb.setVisibility(View.VISIBLE);
    	}else{
    		mTakePhotoIb.setVisibility(View.GONE);
        	mChooseFilesIb.setVisibility(View.GONE);
    	}
    }
    
    private String mCacheFolder;
    private void initData(){
    	// Per-user folder under GENERAL_ZHIKU_PATH; takePhotoClick creates it if it is missing and
    	// writes camera photos into it.
    	mCacheFolder = FolderUtil.GENERAL_ZHIKU_PATH + AppContextData.getInstance().getUserBeanInstance().getRemoteId()+"/files/";
    	Intent intent = getIntent();
    	//不是从其他应用分享过来
    	if(mSendFilePath == null || mSendFilePath.equals("")){
	    	CommonUtils.log("i", "Intent.ACTION_SEND===", "not send");
	    	
	    	Bundle bundle = intent.getExtras();
	    	mRootTweetId = bundle.getString("root_tweet_id");
	    	isReply = bundle.getBoolean("is_reply");  
	    	boolean isFirst = bundle.getBoolean("is_first",false);//判断是否第一次加载
	    	// Only replies take their circle from the extras; a new post keeps "1" until the user
	    	// picks a scope or a draft restores one.
	    	if(isReply){
	    		mCircleId = bundle.getString("circle_id");
	    	}
	    	mChooseOrgTv.setText(" “请选择发布范围” ");
	    	mType = bundle.getInt("type");
	    	FcommonJson json = new FcommonJson();
			String permissionStr = bundle.getString("permission");
	    	mPermissions = json.parseRootPermissionBeans(permissionStr);
	    	// Forward mode. The prefilled text is "// @" plus the owner name, the account in
	    	// parentheses when present, and the original content, all parsed as HTML. For example,
	    	// owner "N", account "a1" and content "hi" give "// @N(a1)hi". The prefill is skipped
	    	// when is_first is set.
	    	if(mRootTweetId != null){//转发
	    		mTakePhotoIb.setVisibility(View.GONE);
	        	mChooseFilesIb.setVisibility(View.GONE);
	    		if(!isFirst){//第一次加载不用显示
	    			String rootContent = bundle.getString("root_content");
	    			String rootTweetOwnerName = bundle.getString("root_tweet_owner_name");
	    			String rootTweetOwnerAccount = bundle.getString("root_tweet_owner_account");
	    			if(rootTweetOwnerAccount == null || rootTweetOwnerAccount.equals("")){
	    				mInputInfoEt.setText(Html.fromHtml("// @"+rootTweetOwnerName+rootContent));
	    			}else{
	    				mInputInfoEt.setText(Html.fromHtml("// @"+rootTweetOwnerName+"("+rootTweetOwnerAccount+")"+rootContent));
	    			}
	    		}
	    		// The source tweet carries only its remote id; that is all this screen attaches to
	    		// the forwarded post.
	    		TweetBean rootTweet = new TweetBean();
	    		rootTweet.setRemoteId(mRootTweetId);
	    		tweetBean.setSourceTweetBean(rootTweet);
	    		mFsLl.findViewById(R.id.act_tweet_send_fs_title_tv).setVisibility(View.GONE);
	    	}else{
	    		mTakePhotoIb.setVisibility(View.VISIBLE);
	    		mChooseFilesIb.setVisibility(View.VISIBLE);
	    		// The attachment list is created only outside forward mode, which is why
	    		// initListener checks mFsLv for null.
	    		mFsLv = (ListView)findViewById(R.id.act_tweet_send_fs_lv);
		    	mSendTweetFsAdapter = new SendTweetFsAdapter(this, mBoxs);
		    	mFsLv.setAdapter(mSendTweetFsAdapter);
	    	}
	    	
	    	// Remaining characters: 20 characters typed leaves "280".
	    	mShowTextSizeTv.setText((mTextLen-mInputInfoEt.getText().toString().length()) + "");
			mInputInfoEt.requestFocus();
			mInputInfoEt.setSelection(0);
	    	tweetBean.setTweetType(mType);
	    	tweetBean.setCircleId(mCircleId);
	    	// Replies use the circle from the extras, so the scope row is hidden and the title
	    	// changes.
	    	if(isReply){
		    	mChooseOrgLL.setVisibility(View.GONE);
		    	mTitle.setText("转发");
		    }else{
		    	mChooseOrgLL.setVisibility(View.VISIBLE);
		    	mTitle.setText("发信息");
		    }
	    	
			// Runs last, so a saved draft's text, scope and attachments overwrite the defaults set
			// above.
			readDraftInfo();
    	}else{
    		//从其他应用分享过来的文件
    		String[] filePaths = mSendFilePath.split(SPERATE_LINE);
    		if(filePaths != null && filePaths.length > 0){
    			// Shared files replace anything already attached: the upload list, the shown list
    			// and the remote picks are all emptied first.
    			List<FileBean> uploadFiles = tweetBean.getUploadFiles();
    			uploadFiles.clear();
    			mBoxs.clear();
    			mChooseBoxs.clear();
	    		for(int i=0;i<filePaths.length;i++){
	    			String filePath = filePaths[i];
	    			if(filePath == null || filePath.equals("")){
	    				continue;
	    			}
	    			File file = new File(filePath);
	    			// Only files that exist and lie outside this app's own data directory are
	    			// attached; anything else is skipped without a message.
	    			if(file.exists() && !isInAppDataDir(file)){
	    				FileBean fileBean = new FileBean();
	    				fileBean.setLocalPath(filePath);
	    				String fileDisName = file.getName();
	    				// Splits at the last dot, so "report.v2.pdf" gives name "report.v2" and
	    				// extension "pdf", and a name with no dot gets an empty extension.
	    				int dotIndex = fileDisName.lastIndexOf(".");
	    				String fileName = dotIndex >= 0 ? fileDisName.substring(0, dotIndex) : fileDisName;
	    				String fileExt = dotIndex >= 0 ? fileDisName.substring(dotIndex+1) : "";
	    				fileBean.setName(fileName);
	    				fileBean.setExtType(fileExt);
	    				fileBean.setSize(file.length());
	    				mBoxs.add(fileBean);
	    				uploadFiles.add(fileBean);
	    				// Shared files use the same "_4" key as local-storage picks, so picking
	    				// the same path later from local storage is filtered as a duplicate.
	    				fileBean.setTempValue(fileBean.getLocalPath()+"_"+4);
	    				mAllBoxHm.put(fileBean.getLocalPath()+"_"+4, fileBean);
	    			}
	    		}
    		}
    		// The extras are not read on this path, so mType keeps its default 0 and the circle
    		// stays "1"; the user has to pick a scope before sending.
    		mTakePhotoIb.setVisibility(View.VISIBLE);
    		mChooseFilesIb.setVisibility(View.VISIBLE);
    		mFsLv = (ListView)findViewById(R.id.act_tweet_send_fs_lv);
	    	mSendTweetFsAdapter = new SendTweetFsAdapter(this, mBoxs);
	    	mFsLv.setAdapter(mSendTweetFsAdapter);
    	
	    	mShowTextSizeTv.setText((mTextLen-mInputInfoEt.getText().toString().length()) + "");
			mInputInfoEt.requestFocus();
			mInputInfoEt.setSelection(0);
	    	tweetBean.setTweetType(mType);
	    	tweetBean.setCircleId(mCircleId);
    	}
    }
    
    /**
     * 有原发布 id（转发）时不读取草稿，否则读取 key 为“non_root”的草稿
     */
    private void readDraftInfo(){
    	try {
    		Map<String, TweetBean>  draftHm = mUserUtil.getTweetDraftTmp();
    		if(draftHm != null && draftHm.size() > 0){
	    		String key = "non_root";
	    		if(mRootTweetId != null && !mRootTweetId.equals("")){
	    			key = mRootTweetId;
	    			return;
	    		}else if(!draftHm.containsKey(key)){
	    			return;
	    		}
		    	TweetBean draft = draftHm.get(key);
		    	mInputInfoEt.setText(draft.getContent(), TextView.BufferType.EDITABLE);
		    	mShowTextSizeTv.setText((mTextLen-mInputInfoEt.getText().toString().length()) + "");
		    	// An empty circle or "1" in the draft means no scope was chosen, so the "please
		    	// choose" label stays.
		    	if(draft.getCircleId() != null && !draft.getCircleId().equals("") && !draft.getCircleId().equals("1")){
		    		mCircleId = draft.getCircleId();
		    		mChooseOrgTv.setText(Html.fromHtml(draft.getCircleName()+""));
		    		tweetBean.setCircleName(draft.getCircleName());
		    	}
		    	Map<String, BaseMyBoxBean> allBoxHm = draft.getAllBoxTmpHm();
		    	if(allBoxHm != null && allBoxHm.size() > 0){
		    		Iterator<Map.Entry<String, BaseMyBoxBean>> iterBox = allBoxHm.entrySet().iterator();
		    		while (iterBox.hasNext()) {
		    			Map.Entry entry = iterBox.next();
		    			String keyStr = (String) entry.getKey();
		    			// Keys ending in "_4" or "_5" are local files (for example "/sd/a.jpg_4")
		    			// and must also go back into the upload list. Remote keys such as
		    			// "12_myBox" end in "ox" and take the else branch. The length check keeps
		    			// substring(length-2) in range.
		    			if(keyStr != null && !keyStr.equals("") && keyStr.length() > 2 && (keyStr.substring(keyStr.length()-2).equals("_"+4) || keyStr.substring(keyStr.length()-2).equals("_"+5))){
		    				tweetBean.getUploadFiles().add((FileBean) entry.getValue());
			    			mAllBoxHm.put(keyStr, (FileBean) entry.getValue());
			    			mChooseBoxs.add((FileBean) entry.getValue());
			    			mBoxs.add((FileBean) entry.getValue());
			    			CommonUtils.log("i", "==============>send tweet1", entry.getKey()+"");
		    			}else{
			    			mAllBoxHm.put(keyStr, (BaseMyBoxBean) entry.getValue());
							mChooseBoxs.add((BaseMyBoxBean) entry.getValue());
							mBoxs.add((BaseMyBoxBean) entry.getValue());
							CommonUtils.log("i", "==============>send tweet2", entry.getKey()+"");
		    			}
					}
		    	}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private void initListener(){		
		mChooseOrgTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opening the picker from the scope label only changes the scope; it does not
				// continue into sending.
				mClickPopFlag = 0;
				onClicks();
			}
		});
		// Tapping the counter clears the text, asking for confirmation first when there is text to
		// lose.
		mShowTextSizeTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mInputInfoEt.getText().toString().length() > 0){
					showWarningDlg();
				}else{
					mInputInfoEt.setText("");
				}
			}
			
		});
		mInputInfoEt.addTextChangedListener(textWatcher);
		// Tapping the input creates the emoticon grid if needed, then closes it and restores the
		// face icon, so the keyboard and the grid are not shown together.
		mInputInfoEt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				initPop();
				mEmoticonGridView.closeEmoticon();
				mChooseEmoticonIb.setBackgroundResource(R.drawable.write_face);
			}
		});
    	// The back arrow saves a draft just like the hardware back key handled in onKeyDown.
    	mBackIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDraftInfo();//保存草稿 
				finish();
			}
		});
    	mSend.setOnClickListener(sendClick);
    	mAtOtherIb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
				// The chosen users come back under CHOOSE_USER_RESULT and are inserted as
				// @mentions at the cursor.
				startActivityForResult(intentUser, CHOOSE_USER_RESULT);
			}
		});
    	mTakePhotoIb.setOnClickListener(takePhotoClick);
    	mChooseFilesIb.setOnClickListener(chooseFilesClick);
    	mChooseEmoticonIb.setOnClickListener(chooseEmoticon);
    	if(mFsLv != null){
	    	mFsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The delete icon's tag holds the row's bean, which is then removed from every
					// collection. A local file with no remote id is unmapped by its temp key, or
					// by localPath+"_4" when no temp key was set.
					ImageView iv = (ImageView) arg1.findViewById(R.id.act_tweet_send_del_list_item_iv);
					BaseMyBoxBean box = (BaseMyBoxBean) iv.getTag();
					mBoxs.remove(box);
					mChooseBoxs.remove(box);
					tweetBean.getUploadFiles().remove(box);
					String remoteId = box.getRemoteId();
					if(remoteId == null){
						FileBean fileBean = (FileBean) box;
						mAllBoxHm.remove(fileBean.getTempValue() != null ? fileBean.getTempValue() : fileBean.getLocalPath()+"_"+4);
					}else{
						mAllBoxHm.remove(box.getTempValue());
					}
					mSendTweetFsAdapter.notifyDataSetChanged();
				}
			});
    	}
    }
	
	/**
	 * Creates the emoticon grid once, anchored to mFsLl; tapping an emoticon inserts its tag text
	 * into the input.
	 */
	private void initPop(){
		if(mEmoticonGridView == null){
			mEmoticonGridView = new EmoticonGridView(this, mFsLl , new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mInputInfoEt.setEmoticon(v.getTag().toString());
				}
			});
		}
	}
	
	private void showAlertDlg(final String content){
		if(!ListenNetState.haveInternet()){
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			final HyWarningDialog warningDialog = new HyWarningDialog(mContext,false);
			warningDialog.setTitle("提示");
			String warningMsg = "@信息格式错误，是否继续发布？";
			warningDialog.setMessage(warningMsg);
			warningDialog.getSureBtn().setText("仍然发布");
			warningDialog.getCancelBtn().setText("返回修改");
			warningDialog.show();
			warningDialog.setSureClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					warningDialog.dismiss();
					new SendTweetTask().execute(new String[]{content});
				}
			});
			warningDialog.setCancelClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						warningDialog.dismiss();
				}
			});
		}
    }
	
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mShowTextSizeTv.setText((mTextLen - count) + "");
		}
		// Recomputes from the whole text after every edit, so the counter can go negative: 305
		// characters shows "-5", and sendClick then refuses to send.
		public void afterTextChanged(Editable s) {
			mShowTextSizeTv.setText((mTextLen - mInputInfoEt.getText().toString().length()) + "");
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * read the returned data.
	 */
	private final int CAMERA_RESULT = 1;
	private final int MY_BOX_RESULT = 2;
	private final int WORK_BOX_RESULT = 3;
	private final int SDCARD_RESULT = 4;
	private final int IMAGE_RESULT = 5;
    private final int CHOOSE_USER_RESULT = 6;
	/**
	 * Suffixes that mark which cloud source a remote item's temp key came from; SendTweetTask
	 * reads the "myBox" suffix back to split ids.
	 */
	private final String MY_BOX_FILE = "myBox";
	private final String WORK_BOX_FILE = "workBox";
	
	/**
	 * Results other than RESULT_OK are ignored. Any exception while parsing, such as malformed
	 * JSON, is caught once for the whole switch and shown as a "retry" toast.
	 */
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK){
			return;
		}
		try {
			FcommonJson json = new FcommonJson();
			String myBoxDate;
			List<BaseMyBoxBean> list;

	    String pic_data;
			
			switch(requestCode){
			case MY_BOX_RESULT:
				myBoxDate = data.getExtras().getString("jsonStr");
				CommonUtils.log("i", "mybox", myBoxDate);
				list = json.parseFileBean(myBoxDate);
				if(list != null){
					boolean hasSameFile = false;
					for(int i=0;i<list.size();i++){
						BaseMyBoxBean box = list.get(i);
						String remoteId = box.getRemoteId();
						// The same remote id may be picked again from a different source, because
						// the key includes the source suffix.
						if(mAllBoxHm.get(remoteId+"_"+MY_BOX_FILE) == null){//避免重复添加
							box.setTempValue(remoteId+"_"+MY_BOX_FILE);
							mChooseBoxs.add(box);
							mBoxs.add(box);
							mAllBoxHm.put(remoteId+"_"+MY_BOX_FILE, box);
						}else{
							hasSameFile = true;
							continue;
						}
					}
					if(hasSameFile){
						new HyCloudToast().show("已经过滤掉重复文件和文件夹");
					}
					mSendTweetFsAdapter.notifyDataSetChanged();
				}
				break;
			case WORK_BOX_RESULT:
				String choosedData = data.getExtras().getString("jsonStr");
				CommonUtils.log("i", "choosedData", choosedData);
				list = json.parseFileBean(choosedData);
				if(list != null){
					boolean hasSameFile = false;
					for(int i=0;i<list.size();i++){
						BaseMyBoxBean box = list.get(i);
						String remoteId = box.getRemoteId();
						if(mAllBoxHm.get(remoteId+"_"+WORK_BOX_FILE) == null){
							box.setTempValue(remoteId+"_"+WORK_BOX_FILE);
							// Work-box items are stamped with the current circle, so clearFileData
							// can drop them if the user switches to another scope.
							box.setCircleId(mCircleId);//防止换圈后直接用
							mChooseBoxs.add(box);
							mBoxs.add(box);
							mAllBoxHm.put(remoteId+"_"+WORK_BOX_FILE, box);
						}else{
							hasSameFile = true;
							continue;
						}
					}
					if(hasSameFile){
						new HyCloudToast().show("已经过滤掉重复文件和文件夹");
					}
					mSendTweetFsAdapter.notifyDataSetChanged();
				}
				break;
			// A saved camera photo that is not yet attached is sent to PictureViewActivity as a
			// one-item JSON array [{"pic_path": path}]. The confirmed photo then returns through
			// IMAGE_RESULT and is stored under a "_5" key.
			case CAMERA_RESULT:
				if(cameraPicPath != null){
					File f = new File(cameraPicPath);
					if(!f.exists()){
						return;
					}
					if(mAllBoxHm.get(cameraPicPath+"_4") == null){
						JSONArray jsonArray = new JSONArray();
  						JSONObject jsonObject = new JSONObject();
  						try {
  							jsonObject.put("pic_path", cameraPicPath);
  							jsonArray.put(jsonObject);
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
  						Intent intent =new Intent(this,PictureViewActivity.class);;
  						Bundle bundle=new Bundle();
  						bundle.putString("pics_json", jsonArray.toString());
  						bundle.putString("btn_title", "上传");
  						intent.putExtras(bundle);
  						startActivityForResult(intent, IMAGE_RESULT);
					}
				}
				break;
			case IMAGE_RESULT:
				// pic_data is a JSON array of {"pic_path": ...} objects, and each new, existing
				// path becomes a local FileBean. A file name with no dot gives lastIndex -1, which
				// makes substring throw; the outer catch then ends the loop with the retry toast.
				pic_data = data.getExtras().getString("pic_data");
				JSONArray jsonArray = new JSONArray(pic_data);
				int len = jsonArray.length();
				for(int i=0;i<len;i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String picPath = jsonObject.getString("pic_path");
					File file = new File(picPath);
					if(mAllBoxHm.get(picPath+"_5") == null){
						//保证不重复添加
						if(file.exists()){
							FileBean fileBean = new FileBean();
							String dispalyName = file.getName();
							int lastIndex = dispalyName.lastIndexOf(".");
							fileBean.setName(dispalyName.substring(0, lastIndex));
							fileBean.setExtType(dispalyName.substring(lastIndex+1,dispalyName.length()));
							fileBean.setSize(file.length());
							fileBean.setLocalPath(picPath);
							fileBean.setTempValue(fileBean.getLocalPath()+"_"+5);
							mBoxs.add(fileBean);
							tweetBean.getUploadFiles().add(fileBean);
							mAllBoxHm.put(fileBean.getLocalPath()+"_"+5, fileBean);
							mSendTweetFsAdapter.notifyDataSetChanged();
						}else{
							new HyCloudToast().show("文件不存在,请刷新图库");
						}
					}else{
						new HyCloudToast().show("文件已存在");
					}
				}
				break;
			//本地sdcard 上传选择完文件后回调
			case SDCARD_RESULT:
				// Local-storage files go only to the shown list and the upload list, not to
				// mChooseBoxs, and are keyed localPath+"_4".
				String fileList = data.getExtras().getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);
				List<FileBean> uploadFiles = tweetBean.getUploadFiles();
				if(files != null){
					boolean hasSameFile = false;
					for(int i=0;i<files.size();i++){
						FileBean box = files.get(i);
						if(mAllBoxHm.get(box.getLocalPath()+"_"+4) == null){
							mBoxs.add(box);
							uploadFiles.add(box);
							box.setTempValue(box.getLocalPath()+"_"+4);
							mAllBoxHm.put(box.getLocalPath()+"_"+4, box);
						}else{
							hasSameFile = true;
							continue;
						}
					}
					if(hasSameFile){
						new HyCloudToast().show("已经过滤掉重复文件");
					}
					mSendTweetFsAdapter.notifyDataSetChanged();
				}
				break;
			case CHOOSE_USER_RESULT:
				String users = data.getExtras().getString("shareusers");
				if(users != null && !users.equals("")){
					FcommonJson commonJson = new FcommonJson();
					List<ContactsBean> beans = commonJson.parseContactsBean(users);
					String ids = "";
					for(int i=0;i<beans.size();i++){
						// Each contact becomes " @name(account) ", so two contacts give " @A(a1)
						// @B(b1) ", inserted at the cursor.
						ids += " @" + beans.get(i).getName() + "(" + beans.get(i).getConAccount() + ") ";
					}						
					mInputInfoEt.getText().insert(mInputInfoEt.getSelectionStart(), ids);
				}else{
					new HyCloudToast().show("没有选择用户");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			new HyCloudToast().show("数据获取失败，请重试");	
		}
	}
	/**
	 * Cache of circles filled by LoadCircles; once it is non-empty, every picker opening reuses it
	 * without another network call.
	 */
	private List<CircleBean> mCircles = new ArrayList<CircleBean>();
	private void onClicks() {
		if(mCircles != null && mCircles.size() > 0) {
			showChooseOrgDlg();
		} else {
			// doInBackground reads only the first value, 2, as the circle type; the second value
			// is not read.
			new LoadCircles().execute(new Integer[] { 2, 0 });
		}
	}
	
	/**
	 * Lists mCircleNames and maps the chosen index back to mCircles. Choosing a different circle
	 * changes the label and the scope and drops the old circle's workspace attachments.
	 */
	private void showChooseOrgDlg() {
		new android.app.AlertDialog.Builder(this)
		.setTitle("请选择发布范围")
		.setItems(mCircleNames, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CircleBean circleBean = mCircles.get(which);			
				if (mCircleId == null || !mCircleId.equals(circleBean.getRemoteId())) {
					mChooseOrgTv.setText(Html.fromHtml(circleBean.getName()+""));
					// Must run before mCircleId changes, because clearFileData removes the items
					// whose circle id equals the current, old scope.
					clearFileData();
					tweetBean.setCircleName(circleBean.getName());
					mCircleId = circleBean.getRemoteId();
					CommonUtils.log("i", "=====>mCircleId", mCircleId);
					if(mSendTweetFsAdapter != null){
						mSendTweetFsAdapter.notifyDataSetChanged();
					}
					}
				
				// When the picker was opened from the send button, the send flow continues here
				// with the same network, @mention and server checks as sendClick.
				if(mClickPopFlag == 1){
					String content = mInputInfoEt.getText().toString();
					UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
					if(ListenNetState.haveInternet()){
						if(userUtil.checkAtAccountInfo(content, mAccountAtHm)){
							new CheckTweetTask().execute(new String[]{content});
						}else{
							showAlertDlg(content);
						}
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}).show();
	}
	
	/**
	 * Removes items stamped with the current scope, looping backward so that removing by index
	 * does not skip the next element. Items with no circle id are kept, and mAllBoxHm entries are
	 * dropped only via mBoxs.
	 */
	private void clearFileData(){
		if(mBoxs != null && mBoxs.size() > 0){
			for(int i=mBoxs.size() - 1; i>=0 ; i--){
				if(mBoxs.get(i) != null && mBoxs.get(i).getCircleId() != null
						&& !mBoxs.get(i).getCircleId().equals("")){
					if(mBoxs.get(i).getCircleId().equals(mCircleId)){
						mAllBoxHm.remove(mBoxs.get(i).getTempValue());
						mBoxs.remove(i);
					}
				}
			}
		}
		if(mChooseBoxs != null && mChooseBoxs.size() > 0){
			for(int i=mChooseBoxs.size() - 1; i>=0 ; i--){
				if(mChooseBoxs.get(i) != null && mChooseBoxs.get(i).getCircleId() != null
						&& !mChooseBoxs.get(i).getCircleId().equals("")){
					if(mChooseBoxs.get(i).getCircleId().equals(mCircleId)){
						mChooseBoxs.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Confirmation dialog behind the counter tap; only "清除" empties the input.
	 */
	private void showWarningDlg(){
    	final HyWarningDialog warningDialog = new HyWarningDialog(this, false);
		warningDialog.setTitle("清除内容");
		String warningMsg ="您确定要清除之前输入的内容吗?";
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("清除");
		warningDialog.getCancelBtn().setText("取消");
		warningDialog.show();
		warningDialog.setSureClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				mInputInfoEt.setText("");
			}
		});
		warningDialog.setCancelClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * True when any non-null bean has the given code; a null or empty list gives false.
	 */
	private boolean checkPermissionByCode(List<PermissionBean> beans, String code) {
		if (beans != null && beans.size() > 0) {
			for (int i = 0; i < beans.size(); i++) {
				PermissionBean bean = beans.get(i);
				if (bean != null && bean.getCode().equals(code)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Loads circles for the picker. onPreExecute empties the cache and shows a waiting dialog, and
	 * doInBackground returns a status string from CircleApi. A "success" result with circles fills
	 * mCircles and mCircleNames and opens the picker; any failure resets mClickPopFlag, so a later
	 * pick will not send on its own.
	 */
	private class LoadCircles extends AsyncTask<Integer, String, String> {

		@Override
		protected void onPreExecute() {
			if (mCircles != null) {
				mCircles.clear();
			} else {
				mCircles = new ArrayList<CircleBean>();
			}
			mDlg = new WaitingDialog(mContext,"正在加载");			
			mDlg.showDlg();
			super.onPreExecute();
		}

		/**
		 * The same CircleApi instance carries the parsed list and the response code from the
		 * background thread to onPostExecute.
		 */
		CircleApi circleApi = new CircleApi();
		WaitingDialog mDlg = null;
		@Override
		protected String doInBackground(Integer... arg0) {
			int type = arg0[0];
			String result = circleApi.getCircles(type);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(mDlg != null) {
				mDlg.closeDlg();
			}
			if (result.equals("success")) {
				List<CircleBean> circles = circleApi.getCircleList();
				int size = circles.size();
				if (size > 0) {
					mCircleNames = new String[size];
					for (int i = 0; i < size; i++) {
						CircleBean circle = circles.get(i);
						mCircles.add(circle);						
						String circleName;
						try{
							// Names may contain HTML, so fromHtml reduces them to plain text; if
							// parsing throws, the raw name is used instead.
							circleName = Html.fromHtml(circle.getName()).toString();
						}catch(Exception e){
							circleName = circle.getName();
						}
						mCircleNames[i] = circleName;
					}
					showChooseOrgDlg();
				} else {
					mClickPopFlag = 0;
					Toast.makeText(mContext, "获取组织信息失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				mClickPopFlag = 0;
				// Errors that are not "success" are handed, with the API response code, to the
				// main tab activity's shared handler.
				TabMainActivity.mInstance
						.handleResultInfo(mContext, result, circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Back saves a draft, finishes and consumes the event; every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {//返回事件
			mClickPopFlag = 0;
			saveDraftInfo();//保存草稿 
			finish();
    		isTrue = true;
		} else {
			isTrue = super.onKeyDown(keyCode, event);
		}
		return isTrue;
	}

	/**
	 * Does no network work itself. It fills tweetBean from the screen, adds it to the app-wide
	 * publish queue, then shows "queued" and closes the screen.
	 */
	private class SendTweetTask extends AsyncTask<String, String, String> {

		String content = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSending = true;
			CommonUtils.log("i", "=====>tweetBean.getCircleId()", tweetBean.getCircleId());
		}
		long localId = 0;
		@Override
		protected String doInBackground(String... params) {
			// The draft is removed first, so a post that has already been queued will not come
			// back as a draft.
			removeOneDraftInfo();//去除原草稿
			
			StringBuffer fileSb = new StringBuffer();
			StringBuffer folderSb = new StringBuffer();
			StringBuffer myFileSb = new StringBuffer();
			StringBuffer myFolderSb = new StringBuffer();
			
			// Sorts the remote picks into four lists by type ("file" or "folder") and by source,
			// where a temp key of remoteId+"_myBox" means the personal box. Every id is followed
			// by a comma, so ids 7 and 9 give "7,9,".
			for (BaseMyBoxBean box : mChooseBoxs) {
				if (box.getType().equals("file")) {
					if(box.getTempValue().equals(box.getRemoteId()+"_"+MY_BOX_FILE)){
						myFileSb.append(box.getRemoteId() + ",");
					}else{
						fileSb.append(box.getRemoteId() + ",");
					}
				} else if (box.getType().equals("folder")) {
					if(box.getTempValue().equals(box.getRemoteId()+"_"+MY_BOX_FILE)){
						myFolderSb.append(box.getRemoteId() + ",");
					}else{
						folderSb.append(box.getRemoteId() + ",");
					}
				}
			}
			
			content = params[0];
			localId = tweetBean.getLocalId();
			
	    	TweetPublishManager tweetQueueTask = AppContextData.getInstance().getTweetQueueTaskInstance();
	    	tweetBean.setFileIds(fileSb.toString());
			tweetBean.setFolderIds(folderSb.toString());
			tweetBean.setMyBoxFileIds(myFileSb.toString());
			tweetBean.setMyBoxFolderIds(myFolderSb.toString());
	    	tweetBean.setContent(params[0]);
	    	// The scope is set again here because it can change after initData first copied it
	    	// into tweetBean.
	    	tweetBean.setCircleId(mCircleId);
			tweetQueueTask.addTweet(tweetBean, false);
			
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(SendTweetActivity.this, "已加入发布队列", Toast.LENGTH_SHORT).show();
			finish();
			super.onPostExecute(result);
		}
	}
	
	//拍照临时路径
	private String cameraPicPath = null;
	/**
	 * Without a scope, this opens the picker (flag 0) instead of the camera. Otherwise it closes
	 * the emoticon grid, makes sure the cache folder exists, and asks the camera to write to
	 * "<millis>_<userId>.jpg" there, for example "123_42.jpg".
	 */
	private View.OnClickListener takePhotoClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(mCircleId.equals("1")){
				mClickPopFlag = 0;
				if(mCircles != null && mCircles.size() > 0) {
					showChooseOrgDlg();
				} else {
					new LoadCircles().execute(new Integer[] { 2, 0 });
				}
			}else{
				initPop();
				mEmoticonGridView.closeEmoticon();
				mChooseEmoticonIb.setBackgroundResource(R.drawable.write_face);
				Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File out = new File(mCacheFolder);
				if (!out.exists()) {
					out.mkdirs();
				}
				String cameraName = new Date().getTime() + "_"
						+ AppContextData.getInstance().getUserBeanInstance().getRemoteId() + ".jpg";
				cameraPicPath = mCacheFolder + cameraName;
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(out, cameraName)));
				startActivityForResult(intentCamera, CAMERA_RESULT);
			}
		}
	};

    /**
     * Switches between the emoticon grid and the keyboard. When showOrCloseEmoticonGridView
     * returns true the grid is open, so the keyboard is hidden and the button shows a keyboard
     * icon; otherwise the input is refocused and the keyboard is toggled back on.
     */
    private View.OnClickListener chooseEmoticon = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			initPop();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mEmoticonGridView.showOrCloseEmoticonGridView(false, 400)) {//点击切换键盘和表情
                v.setBackgroundResource(R.drawable.write_keyboard);
                imm.hideSoftInputFromWindow(SendTweetActivity.this.getCurrentFocus().getWindowToken() , 
						  InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
            	v.setBackgroundResource(R.drawable.write_face);
            	mInputInfoEt.setFocusable(true);
        		mInputInfoEt.requestFocus();
        		
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
		}
	};
	
	/**
	 * Without a scope, opens the picker first. Otherwise it shows a source menu whose first entry
	 * names the chosen circle, taken from mChooseOrgTv, and starts the chooser with the request
	 * code for that source.
	 */
	private View.OnClickListener chooseFilesClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(mCircleId.equals("1")){
				if(mCircles != null && mCircles.size() > 0) {
					showChooseOrgDlg();
				} else {
					new LoadCircles().execute(new Integer[] { 2, 0 });
				}
			}else{
				initPop();
				mEmoticonGridView.closeEmoticon();
				mChooseEmoticonIb.setBackgroundResource(R.drawable.write_face);
				String[] item;
				android.content.DialogInterface.OnClickListener onClick;
				if(!mCircleId.equals("1")){
					item = new String[] {"从"+mChooseOrgTv.getText().toString()+"选择", "从我的云盘选择", "从本地上传", "从相册上传"};
					onClick = new android.content.DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// which is 0-based, so adding 1 lines the menu position up with the
							// case labels.
							switch (which+1) {
							case 1:
								Intent workIntent = new Intent(SendTweetActivity.this, ChooseSpaceFileCommonActivity.class);
		                		workIntent.putExtra("mCircleTitleBundle", "选择文件");
		                		workIntent.putExtra("mCircleIdBundle", mCircleId);
		    					startActivityForResult(workIntent, WORK_BOX_RESULT);
								break;
							case 2:
								Intent myIntent = new Intent(SendTweetActivity.this, ChooseSpaceFileMineCommonActivity.class);
		    					myIntent.putExtra("btnText", "确定");
		    					startActivityForResult(myIntent, MY_BOX_RESULT);
								break;
							case 3:
								Intent sdCardIntent = new Intent(SendTweetActivity.this, ChooseSdcardFileCommonActivity.class);
		                		startActivityForResult(sdCardIntent, SDCARD_RESULT);
								break;
							case 4:
								Intent intentPic = new Intent(SendTweetActivity.this,PhotoAlbumActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("btn_title", "上传");
								intentPic.putExtras(bundle);
								startActivityForResult(intentPic, IMAGE_RESULT);
							default:
								break;
							}
						}
					};
				}else{
					item = new String[] {"从"+mChooseOrgTv.getText().toString()+"选择", "从本地上传", "从相册上传"};
					onClick = new android.content.DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							switch (which+1) {
							case 1:
								Intent workIntent = new Intent(SendTweetActivity.this, ChooseSpaceFileCommonActivity.class);
		                		workIntent.putExtra("mCircleTitleBundle", "选择文件");
		                		workIntent.putExtra("mCircleIdBundle", mCircleId);
		    					startActivityForResult(workIntent, WORK_BOX_RESULT);
								break;
							case 2:
								Intent sdCardIntent = new Intent(SendTweetActivity.this, ChooseSdcardFileCommonActivity.class);
		                		startActivityForResult(sdCardIntent, SDCARD_RESULT);
								break;
							case 3:
								Intent intentPic = new Intent(SendTweetActivity.this,PhotoAlbumActivity.class);
								startActivityForResult(intentPic, IMAGE_RESULT);
								break;
							default:
								break;
							}
						}
					};
				}
				new AlertDialog.Builder(SendTweetActivity.this)
				.setTitle("请选择")
				.setItems(item, onClick).show();						
				
			}
		}
	};

	/**
	 * The post being built. Type, circle, source tweet and local upload files are set while
	 * editing, and the id strings and content are set in SendTweetTask before queueing.
	 */
	TweetBean tweetBean = new TweetBean();
	private EmoticonGridView mEmoticonGridView = null;

	private View.OnClickListener sendClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if(!isSending) {
				String content = mInputInfoEt.getText().toString();
				if(content.trim().equals("")) {
					Toast.makeText(SendTweetActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
				} else if(content.length()>mTextLen){
					Toast.makeText(SendTweetActivity.this, "内容长度不能超过"+mTextLen+"字", Toast.LENGTH_SHORT).show();
				} else if(mCircleId.equals("1")){
				    mClickPopFlag = 1;
					if(mCircles != null && mCircles.size() > 0) {
						showChooseOrgDlg();
					} else {
						new LoadCircles().execute(new Integer[] { 2, 0 });
					}
				} else {
					if(ListenNetState.haveInternet()){
						UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
						if(userUtil.checkAtAccountInfo(content, mAccountAtHm)){
							new CheckTweetTask().execute(new String[]{content});
						}else{
							showAlertDlg(content);
						}
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Empties the shared state when the screen is destroyed.
		mCircleId = null;
		mAllBoxHm.clear();
		mBoxs.clear();
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Asks the server to check the content for the chosen circle. "success" goes on to
	 * SendTweetTask; codes 4003, 4004, 4009 and 4010 go to the main tab's result handler; any
	 * other failure shows the dialog that lets the user publish anyway.
	 */
	private class CheckTweetTask extends AsyncTask<String, String, String> {

		TweetApi tweet = new TweetApi();
		String content = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtils.log("i", "=====>tweetBean.getCircleId()", tweetBean.getCircleId());
			dlg = new WaitingDialog(SendTweetActivity.this.mContext, "请稍后");
			dlg.showDlg();
		}
		WaitingDialog dlg = null;
		@Override
		protected String doInBackground(String... params) {
			content = params[0];
			return tweet.checkTweet(mCircleId, content);
		}

		@Override
		protected void onPostExecute(String result) {
			if(dlg != null) {
				dlg.closeDlg();
			}
			if (result.equals("success")) {
				new SendTweetTask().execute(new String[]{content});
			} else {				
				int responseCode = tweet.getResponseCode();
				if(responseCode == 4003
					|| responseCode == 4004
				    || responseCode == 4009
					|| responseCode == 4010){
					TabMainActivity.mInstance
					.handleResultInfo(SendTweetActivity.this.mContext, result, responseCode);
				}else{
					showAlertDlg(content);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	
  /**
   * Compresses the camera photo in place on a background thread and attaches it as a local file
   * keyed cameraPicPath+"_4", refreshing the list once done.
   */
  private class CompressImage extends AsyncTask<String, String, String> {
		
		WaitingDialog dlg = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(SendTweetActivity.this, "正在压缩照片");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... arg0) {
			PictureUtil pictureUtil = new PictureUtil();
			try {
				// Source and target are the same path, so the photo is overwritten; if the file is
				// not found, the error is printed and the bean is still built from whatever is at
				// the path.
				pictureUtil.compressImage(cameraPicPath, cameraPicPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			File f = new File(cameraPicPath);
			
			FileBean fileBean = new FileBean();
			String dispalyName = f.getName();
			int lastIndex = dispalyName.lastIndexOf(".");
			fileBean.setName(dispalyName.substring(0, lastIndex));
			fileBean.setExtType(dispalyName.substring(lastIndex+1,dispalyName.length()));
			fileBean.setSize(f.length());
			fileBean.setTempValue(cameraPicPath+"_"+4);
			fileBean.setLocalPath(cameraPicPath);
			mBoxs.add(fileBean);
			tweetBean.getUploadFiles().add(fileBean);
			mAllBoxHm.put(cameraPicPath+"_"+4, fileBean);
			return null;
		}
		
	    @Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			mSendTweetFsAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
	} 

    /**
     * Only non-forward posts get a draft. The current text, scope, key map and upload list are
     * stored under "non_root", replacing any older draft even when everything is empty, and the
     * map is then persisted. The toast appears only when there is text or an attachment; any
     * exception, such as a null draft map, is printed and the save is dropped.
     */
    private void saveDraftInfo(){
    	try {
    		Map<String, TweetBean>  draftHm = mUserUtil.getTweetDraftTmp();
    		TweetBean bean = new TweetBean();
    		bean.setContent(mInputInfoEt.getText().toString());
    		bean.setCircleId(mCircleId);
    		bean.setCircleName(tweetBean.getCircleName());
    		bean.setAllBoxTmpHm(mAllBoxHm);
    		bean.setUploadFiles(tweetBean.getUploadFiles());
    		
    		if(mRootTweetId == null || mRootTweetId.equals("")){
    			draftHm.put("non_root", bean);
    			mUserUtil.saveTweetDraftTmpInfo(draftHm);
    			String input = mInputInfoEt.getText().toString();
    			if(input != null && !input.equals("") 
    					|| (mAllBoxHm != null && mAllBoxHm.size() > 0)){
    				Toast.makeText(mContext, "信息已存为草稿", Toast.LENGTH_SHORT).show();
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 发布时按 mRootTweetId 去除草稿
     */
    private void removeOneDraftInfo(){
    	try {
    		Map<String, TweetBean>  draftHm = mUserUtil.getTweetDraftTmp();
    		String key = "non_root";
    		if(mRootTweetId != null && !mRootTweetId.equals("")){
    			key = mRootTweetId;
    		}
    		
    		// The map is persisted even when there was no draft under the key, so the saved state
    		// always matches the map.
    		if(draftHm.containsKey(key)){
    			draftHm.remove(key);
    		}
    		mUserUtil.saveTweetDraftTmpInfo(draftHm);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps a sibling directory such as "<dataDir>2" from matching. An IOException
     * counts as inside, so the file is skipped.
     */
    private boolean isInAppDataDir(File file) {
    	try {
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(dataDir);
    	} catch (IOException e) {
    		return true;
    	}
    }
    
    /**
     * Looks up the file path in the MediaStore DATA column of the first row, through an
     * activity-managed cursor. The result is "" when there is no cursor, no row, or no such
     * column, since the last case makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    protected String getAbsoluteImagePath(Uri uri) {
		String imagePath = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		try {
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					imagePath = cursor.getString(column_index);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return imagePath;
	}
}
