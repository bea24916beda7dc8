/*
 * Shows the signed-in user's profile screen and lets the user edit it or replace the avatar.
 * onCreate takes the UserBean from AppContextData, registers a receiver for the
 * "PHOTO_REFURBISH_VIEW" broadcast and builds two file paths. It then binds the views and starts
 * GetInfoAsyncTask. When that task reports success, the screen starts a photo download, fills the
 * text fields and rows from mUserBean, and attaches the click listener. Edit screens are opened
 * for a result, and onActivityResult runs the fetch again when they return refreshFlag 1. Avatar
 * changes go through a crop step, are saved as a PNG to mCameraPicPath, are uploaded by
 * UpdateIconTask and are then moved to mCachePicPath.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.shower.HeaderShowerActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息 页面
 */
public class PersonalInfoActivity extends BaseActivity {
    
    /**
     * Request code for UpdateUserInfoActivity. It shares the onActivityResult switch with
     * CAMERA_RESULT, IMAGE_RESULT and IMAGE_CUT, so all these codes must stay distinct.
     */
    public static final int UPDATE_INFO_RESULT = 5;
    /**
     * Request code for UpdateSignatureActivity, handled like UPDATE_INFO_RESULT: a returned
     * refreshFlag of 1 starts a new fetch.
     */
    public static final int UPDATE_SIGNATURE_RESULT = 4;
    
    /**
     * Points at this activity. It is used for the waiting dialogs and for both registering and
     * unregistering the receiver, so both calls use the same context.
     */
    private Context     mContext;
    /**
     * 个人基本信息
     */
    private UserBean    mUserBean;
    /**
     * 个人信息页面中的一些控件
     */
    private TextView    mNameTv, mDepartmentTv, mTitleTv, mWorkIdTv, mAddrTv, mFavoriteTv,
			mSignatureTv, mBirthdayTv, mNoteTv;
    /**
     * Containers that createPhoneViews, createMailViews and createOtherInfoView empty and refill
     * on every successful load.
     */
    private LinearLayout mMailaddrLl, mPhoneNumLl, mOtherInfoLL;
    private ImageView	mSexImgv, mPhotoImgv;
    /**
     * mUploadPhotoBtn is hidden in setView, and mModifyNoteBtn is hidden after each successful
     * load.
     */
    private Button  	mBackBtn, mModifyBtn,
            mUploadPhotoBtn, mModifyNoteBtn;
    /**
     * 头像缓存目录及头像文件路径
     */
    private String      mCacheFolder, mCameraPicPath = "", mCachePicPath = "";
    
    /**
     * 各个requestCode
     */
    private final int   
     CAMERA_RESULT = 100,
     IMAGE_RESULT = 101, 
     IMAGE_CUT = 102;
    
    /**
     * Function: 初始本activity的布局，初始化contentView
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_personalinfo);
        mContext = this;
        mUserBean = AppContextData.getInstance().getUserBeanInstance();
        mCacheFolder = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO;
        // The field starts as null, so the receiver is created and registered once for this
        // instance. onDestroy unregisters it only when it is non-null.
        if (mPhotoRefreshRecevier == null){
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
        
        // Fixed temporary file for the cropped avatar. Each new crop overwrites it, and
        // UpdateIconTask uploads it from here.
        String cameraName = "1.png";
        mCameraPicPath = mCacheFolder + cameraName;
        // Example: with remote id 42, the cache path is mCacheFolder + "1_42.png_zk". The "1_"
        // prefix matches photo type 1 in loadPhoto and the key "1_" + remoteId that the receiver
        // looks up.
        mCachePicPath = mCacheFolder + 1 + "_" + mUserBean.getRemoteId() + ".png_zk";
        CommonUtils.log("i", "==>mCachePicPath", mCachePicPath);
        // Views must be bound before setView, because the fetch task's onPostExecute writes to
        // these fields.
        findView();
        setView();
    }
    
    private void findView() {
        mNameTv = (TextView) findViewById(R.id.act_personalinfo_top_name_tv);
        mDepartmentTv = (TextView) findViewById(R.id.act_personalinfo_top_department_tv);
        mTitleTv = (TextView) findViewById(R.id.act_personalinfo_top_jobduty_tv);
        mWorkIdTv = (TextView) findViewById(R.id.act_personalinfo_mid_jobnum_tv);
        mFavoriteTv = (TextView) findViewById(R.id.act_personalinfo_mid_favorite_tv);
        mSignatureTv = (TextView) findViewById(R.id.act_personalinfo_mid_signature_tv);
        mBirthdayTv = (TextView) findViewById(R.id.act_personalinfo_top_birthday_tv);
        mAddrTv = (TextView) findViewById(R.id.act_personalinfo_mid_addr_tv);
        mNoteTv = (TextView) findViewById(R.id.act_personalinfo_mid_note_tv);
        mMailaddrLl = (LinearLayout) findViewById(R.id.act_personalinfo_mid_mailaddr_ll);
        mPhoneNumLl = (LinearLayout) findViewById(R.id.act_personalinfo_mid_phone_ll);
        mOtherInfoLL = (LinearLayout) findViewById(R.id.act_personalinfo_mid_info_ll);
        mBackBtn = (Button) findViewById(R.id.act_personalinfo_topbar_back_btn);
        mModifyBtn = (Button) findViewById(R.id.act_personalinfo_topbar_modify_btn);
        mUploadPhotoBtn = (Button) findViewById(R.id.act_personalinfo_photo_btn);
        mModifyNoteBtn = (Button) findViewById(R.id.act_personalinfo_note_btn);
        mSexImgv= (ImageView) findViewById(R.id.act_personalinfo_top_sex_iv);
        mPhotoImgv= (ImageView) findViewById(R.id.act_personalinfo_photo_iv);
    }
    
    private void setView() {
        mUploadPhotoBtn.setVisibility(View.GONE);
        // Click listeners are attached only in the task's success branch, so the buttons do
        // nothing until the first fetch succeeds.
        new GetInfoAsyncTask().execute();
    }
    
    /**
     * Fetches the profile in the background. The result string is either "success" or a message
     * that is handed on to TabMainActivity together with the API response code.
     */
    private class GetInfoAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        /**
         * Each task has its own ContactApi, so getResponseCode in onPostExecute reports the code
         * for this task's own request.
         */
        ContactApi contactApi = new ContactApi();
        @Override
        protected void onPreExecute() {
            dlg = new WaitingDialog(mContext, "正在获取信息");
            dlg.showDlg();
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. Only the status string comes back, and the screen is then
            // drawn from mUserBean.
            String userInfo = contactApi.getUserInfo();
            return userInfo;
        }
        
        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            // Only the exact string "success" takes the display path. Any other value is treated
            // as an error to report.
            if (result.equals("success")) {
                // Deletes the cached avatar file at mCachePicPath before the download starts, so a
                // file left by an earlier load or upload is not kept.
                File file = new File(mCachePicPath);
                if (file.exists()) {
                    file.delete();
                }
                loadPhoto();
                refreshBaseInfo();
                mModifyNoteBtn.setVisibility(View.GONE);
                // These listeners are attached again after every successful fetch. Setting a
                // listener replaces the previous one, so repeat fetches do not stack handlers.
                mBackBtn.setOnClickListener(onClick);
                mModifyBtn.setOnClickListener(onClick);
                mPhotoImgv.setOnClickListener(onClick);
            } else {
                // Failure handling goes through TabMainActivity's static mInstance, with this
                // task's response code.
                TabMainActivity.mInstance.handleResultInfo(mContext, result, contactApi.getResponseCode());
            }
        }
    }
    
    /**
     * One listener serves several views and dispatches on the view id. Grouped cases, such as the
     * avatar image and the photo button, share one action.
     */
    private View.OnClickListener     onClick         = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_personalinfo_topbar_back_btn:
                    PersonalInfoActivity.this.finish();
                    break;
              //修改信息界面
                case R.id.act_personalinfo_topbar_modify_btn:
                    Intent intentModify = new Intent(PersonalInfoActivity.this, UpdateUserInfoActivity.class);
                    // The result arrives in onActivityResult under UPDATE_INFO_RESULT, where a
                    // refreshFlag of 1 reloads the profile.
                    startActivityForResult(intentModify, UPDATE_INFO_RESULT);
                    break;
                // 头像浏览器
                case R.id.act_personalinfo_photo_iv:
                case R.id.act_personalinfo_photo_btn:
                    Intent intentHeader = new Intent(PersonalInfoActivity.this, HeaderShowerActivity.class);
                    // The viewer gets the remote id and photo id. It is started without a request
                    // code, so its return triggers no refresh.
                    intentHeader.putExtra("u_id", mUserBean.getRemoteId());
                    intentHeader.putExtra("photo_id", mUserBean.getPhotoId());
                    startActivity(intentHeader);
                    break;
                // 修改个性说明
                case R.id.act_personalinfo_mid_signature_tv:
                case R.id.act_personalinfo_note_btn:
                    Intent intentSign = new Intent(PersonalInfoActivity.this, UpdateSignatureActivity.class);
                    startActivityForResult(intentSign, UPDATE_SIGNATURE_RESULT);
                    break;
                
            }
        }
    };
    
    private void refreshBaseInfo() {
        // Appending "" makes the value a String, so a null name is shown as the text "null"
        // instead of throwing.
        mNameTv.setText(mUserBean.getName() + "");
        // Only the signature is rendered as HTML through Html.fromHtml; the other fields are plain
        // text. A null or empty value sets empty text, which overwrites whatever an earlier
        // refresh showed.
        if (mUserBean.getSignature()!=null && !mUserBean.getSignature().equals("")) {
            mSignatureTv.setText(Html.fromHtml(mUserBean.getSignature()));
        }else {
            mSignatureTv.setText("");
        }
        // A true sex flag shows the boy drawable, and false shows the girl drawable.
        if(mUserBean.getSex()){
        	mSexImgv.setBackgroundResource(R.drawable.sex_boy);
        }else{
        	mSexImgv.setBackgroundResource(R.drawable.sex_girl);
        }
        if(mUserBean.getBirthday()!=null && !mUserBean.getBirthday().equals("")){
        	mBirthdayTv.setText(mUserBean.getBirthday());
        }else{
        	mBirthdayTv.setText("");
        }
        mDepartmentTv.setText(mUserBean.getDepartment());
        if(mUserBean.getTitle()!=null && !mUserBean.getTitle().equals("")){
        	mTitleTv.setText(mUserBean.getTitle());
        }else{
        	mTitleTv.setText("");
        }
        if(mUserBean.getWorkId()!=null && !mUserBean.getWorkId().equals("")){
        	mWorkIdTv.setText(mUserBean.getWorkId());
        }else{
        	mWorkIdTv.setText("");
        }
        if(mUserBean.getAddress()!=null && !mUserBean.getAddress().equals("")){
        	mAddrTv.setText(mUserBean.getAddress());
        }else{
        	mAddrTv.setText("");
        }
        if(mUserBean.getFavorite()!=null && !mUserBean.getFavorite().equals("")){
        	mFavoriteTv.setText(mUserBean.getFavorite());
        }else{
        	mFavoriteTv.setText("");
        }
        if(mUserBean.getNote()!=null && !mUserBean.getNote().equals("")){
        	mNoteTv.setText(mUserBean.getNote());
        }else{
        	mNoteTv.setText("");
        }
        // Sections are rebuilt in this order: phones, then mail, then custom entries. All three
        // read the same getUserInfoOtherBeans list.
        createPhoneViews();
        createMailViews();
        createOtherInfoView();
    }
    
    //创建电话项
    private void createPhoneViews() {
        mPhoneNumLl.setVisibility(View.VISIBLE);
        // Removing the old rows first keeps repeated refreshes from adding duplicate rows.
        mPhoneNumLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Every row comes from the same item layout: the _01 TextView holds the label and the
        // other TextView holds the value.
        View phoneLayout = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
        TextView tvPhone01 = (TextView) phoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
        TextView tvPhone = (TextView) phoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
        tvPhone01.setText("手机号码：");
        tvPhone.setText(mUserBean.getMobilePhone());
        mPhoneNumLl.addView(phoneLayout);
        
        View cellPhoneLayout = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
        TextView tvCellPhone01 = (TextView) cellPhoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
        TextView tvCellPhone = (TextView) cellPhoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
        tvCellPhone01.setText("固定电话：");
        tvCellPhone.setText(mUserBean.getCellPhone()+"");
        mPhoneNumLl.addView(cellPhoneLayout);
        
        // The two fixed rows are always added first. A null or empty extra list stops here,
        // leaving just those two rows.
        List<UserInfoOtherBean> otherInfo = mUserBean.getUserInfoOtherBeans();
        if(otherInfo==null || otherInfo.size()<=0){
        	return;
        }
        for(int i=0;i<otherInfo.size();i++){
    		UserInfoOtherBean bean = otherInfo.get(i);
    		// Only beans whose type is "phone" become rows here. "email" and "custom" beans are
    		// picked up by the other two builders.
    		if(bean != null && bean.getType().equals("phone")){
    			View otherPhoneLayout = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
    			TextView tvOhterPhone01 = (TextView) otherPhoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
    	        TextView tvOhterPhone = (TextView) otherPhoneLayout.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
    	        String key = bean.getKey();
    	        // The label gets a full-width colon unless it already has one after its first
    	        // character. For example, "工作电话" becomes "工作电话：" and "工作电话：" is kept as is, but
    	        // "：x" has its colon at index 0 and becomes "：x：".
    	        if(key.indexOf("：")>0){
    	        	tvOhterPhone01.setText(key);
    	        }else{
    	        	tvOhterPhone01.setText(key + "：");
    	        }
    	        tvOhterPhone.setText(bean.getValue());
    	        mPhoneNumLl.addView(otherPhoneLayout);
    		}
    	}
    }
    
    //创建邮件项
    private void createMailViews() {
        // Same pattern as createPhoneViews: one fixed email row, then one row for each bean of
        // type "email", with the same colon rule for labels.
        mMailaddrLl.setVisibility(View.VISIBLE);
        mMailaddrLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
        TextView tvMail01 = (TextView) layout.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
        TextView tvMail = (TextView) layout.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
        tvMail01.setText("邮箱地址：");
        tvMail.setText(mUserBean.getEmail());
        mMailaddrLl.addView(layout);
        List<UserInfoOtherBean> otherInfo = mUserBean.getUserInfoOtherBeans();
        if(otherInfo==null || otherInfo.size()<=0){
        	return;
        }
        for(int i=0;i<otherInfo.size();i++){
    		UserInfoOtherBean bean = otherInfo.get(i);
    		if(bean != null && bean.getType().equals("email") ){
    			View layoutOther = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
    			TextView tvOtherMail01 = (TextView) layoutOther.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
    			TextView tvOtherMail = (TextView) layoutOther.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
    	        String key = bean.getKey();
    	        if(key.indexOf("：")>0){
    	        	tvOtherMail01.setText(key);
    	        }else{
    	        	tvOtherMail01.setText(key + "：");
    	        }
    	        tvOtherMail.setText(bean.getValue());
    	        mMailaddrLl.addView(layoutOther);
    		}
    	}
    }
    
    private void createOtherInfoView(){
    	// Unlike the other two sections, this one has no fixed row and its visibility is not
    	// changed. An empty list leaves the container with no children.
    	mOtherInfoLL.removeAllViews();
    	LayoutInflater inflater = LayoutInflater.from(this);
    	List<UserInfoOtherBean> list = mUserBean.getUserInfoOtherBeans();
        if(list==null || list.size()<=0){
        	return;
        }
        for(int i=0;i<list.size();i++){
    		UserInfoOtherBean bean = list.get(i);
    		// Only beans of type "custom" are shown here, in list order.
    		if(bean != null && bean.getType().equals("custom")){
    			View layout = inflater.inflate(R.layout.act_personalinfo_otherinfo_item, null);
    			TextView tvMail01 = (TextView) layout.findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
    			TextView tvMail = (TextView) layout.findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);
    	        String key = bean.getKey();
    	        if(key.indexOf("：")>0){
    	        	tvMail01.setText(key);
    	        }else{
    	        	tvMail01.setText(key + "：");
    	        }
    	        tvMail.setText(bean.getValue());
    	        mOtherInfoLL.addView(layout);
    		}
    	}
    }
    
    private void uploadPhoto(){
    	// Item index 0 opens the gallery and index 1 opens the camera. Both results return to
    	// onActivityResult under their own request codes.
    	new AlertDialog.Builder(mContext)
		.setTitle("请选择")
		.setItems(new String[]{"本地相册","相机"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(which==0){
					Intent intentPic = new Intent();
	                intentPic.setType("image/*");
	                intentPic.setAction(Intent.ACTION_GET_CONTENT);
	                startActivityForResult(Intent.createChooser(intentPic, "Select Picture"), IMAGE_RESULT);
				}else if(which==1){
					// 打开相机拍照
					Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intentCamera, CAMERA_RESULT);
				}
				
			}
		})
		.show();
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled edit, pick, capture or crop changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            	case UPDATE_INFO_RESULT:
                    // getInt returns 0 when the key is absent, so a missing flag means no refresh.
                    int refreshFlag = data.getExtras().getInt("refreshFlag");
                    if (refreshFlag ==1) {
						new GetInfoAsyncTask().execute();
					}
            		break;
            	case UPDATE_SIGNATURE_RESULT:
            		int flag = data.getExtras().getInt("refreshFlag");
            		if (flag == 1) {
						new GetInfoAsyncTask().execute();
					}
            		break;
                case CAMERA_RESULT:
                    // 相机拍照后返回的照片(小图),直接通过Intent传递
                    Bitmap bmp = data.getParcelableExtra("data");
                    if (bmp != null) {
                        doCropPhoto(bmp);
                    }
                    break;
                case IMAGE_RESULT:
                    try {
                        // The gallery crop uses the same settings as getCropImageIntent, except
                        // that the picked image is passed as the data Uri instead of as a Bitmap
                        // extra.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        // Prepending "" turns the returned Uri into a string, which Uri.parse then
                        // reads back.
                        Uri uri = Uri.parse("" + data.getData());
                        intent.setData(uri);
                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        // outputX,outputY 是剪裁图片的宽高，要跟上面的比例相吻合，不然会变形
                        intent.putExtra("outputX", 96);
                        intent.putExtra("outputY", 96);
                        intent.putExtra("noFaceDetection", true);
                        // return-data 这个属性决定我们要不要直接返回数据
                        // 如果设置为true则我们要用一个bitmap来接受它
                        intent.putExtra("return-data", true);
                        // Returning here and in the catch leaves the switch directly. The crop
                        // result comes back later as a separate IMAGE_CUT call.
                        startActivityForResult(intent, IMAGE_CUT);
                        return;
                    } catch (Exception e) {
                        // Any exception while building or launching the crop, such as no activity
                        // handling the crop action, only shows this toast.
                        new HyCloudToast().show("请选用系统图片浏览器");
                        return;
                    }
                case IMAGE_CUT:
                    // Because return-data was set to true, the crop result carries the bitmap
                    // itself under "data".
                    Bitmap cropBmp = data.getParcelableExtra("data");
                    if (cropBmp != null) {
                        // 带有压缩系数的保存操作 默认值为80
                        if (saveBitmap(cropBmp, mCameraPicPath)) {
                            // The upload starts only when the bitmap was written to
                            // mCameraPicPath. If the save fails, the screen shows nothing.
                            new UpdateIconTask().execute();
                        }
                    }
                    break;
            }
            
        }
    }
    
    // 调用系统裁切的方法
    protected void doCropPhoto(Bitmap bitmap) {
        // Used by the camera path: the thumbnail Bitmap travels inside the crop Intent's extras.
        Intent intent = getCropImageIntent(bitmap);
        startActivityForResult(intent, IMAGE_CUT);
    }
    
    /**
     * Static and free of activity state, so it only builds the Intent. The 96 by 96 output keeps
     * the 1:1 aspect ratio.
     */
    public static Intent getCropImageIntent(Bitmap bitmap) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.putExtra("data", bitmap);
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高，要跟上面的比例相吻合，不然会变形
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("noFaceDetection", true);
        // return-data 这个属性决定我们要不要直接返回数据
        // 如果设置为true则我们要用一个bitmap来接受它
        intent.putExtra("return-data", true);
        return intent;
    }
    
    /**
     * Returns true only when compress, flush and close all finish without an exception. A null
     * bitmap returns false without touching the file system.
     */
    private boolean saveBitmap(Bitmap mBitmap, String filePath) {
        boolean isSuccess = false;
        if (mBitmap != null) {
            File myCaptureFile = new File(filePath);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                mBitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                bos.flush();
                bos.close();
                isSuccess = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream on every path, including after an exception
                // in compress or flush. An IOException from this close is only printed.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isSuccess;
    }
    
    private void loadPhoto() {
        // Builds a one-element request: key and photo id are both the remote id, and the type is
        // 1, which matches the "1_" prefix the receiver uses. The size check below always passes
        // for this list.
        List<PhotoBean> beanlist = new ArrayList<PhotoBean>();
        PhotoBean bean = new PhotoBean();
        bean.setKey(mUserBean.getRemoteId() + "");
        bean.setPhotoType(1);
        bean.setPhotoId( mUserBean.getRemoteId() + "");
        beanlist.add(bean);
        if (beanlist.size() > 0) {
            ZKDownLoadPhotoTask task = new ZKDownLoadPhotoTask();
            task.setPhotoType(1);
            task.execute(beanlist);
        }
    }
    
    /**
     * Reads the photo from ZKDownLoadPhotoTask's static mPhotoHm under "1_" + remoteId. With no
     * entry, the image is left as it is. With an entry but no bitmap, the default header is shown.
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PhotoBean bean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + mUserBean.getRemoteId());
            if (bean != null) {
                Bitmap bitmap = bean.getPhotoBitmap();
                if (bitmap != null) {
                    mPhotoImgv.setImageBitmap(bitmap);
                } else {
                	mPhotoImgv.setImageResource(R.drawable.default_header);
                }
            }
        }
    }
    
    /**
     * Field initializers run when the object is constructed, before onCreate, so the null check in
     * onCreate sees null on first use.
     */
    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	
    	// Unregisters with the same context used to register, before super.onDestroy runs.
    	if(mPhotoRefreshRecevier != null){
    		mContext.unregisterReceiver(mPhotoRefreshRecevier);
    	}
        super.onDestroy();
        // System.gc only asks the VM to collect garbage; it does not force a collection.
        System.gc();
    }
    
    /**
     * Uploads the cropped PNG at mCameraPicPath. On success, that file replaces the cached avatar
     * at mCachePicPath.
     */
    public class UpdateIconTask extends AsyncTask<Object, String, String>{
        WaitingDialog dlg =null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在修改头像");
            dlg.showDlg();
        }
        
        @Override
        protected String doInBackground(Object... params) {
            UserInfoApi userApi = new UserInfoApi();
            String result = userApi.uploadPhoto(mCameraPicPath);
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            // Example: with remote id 42, the temporary "1.png" is renamed to "1_42.png_zk" after
            // the old cached file is deleted. The image is then decoded from the new path and
            // shown.
            if ("success".equals(result)) {
                File f = new File(mCachePicPath);
                if (f.exists()) {
                    f.delete();
                }
                File file = new File(mCameraPicPath);
                file.renameTo(f);
                Bitmap bitmap = BitmapFactory.decodeFile(mCachePicPath);
                mPhotoImgv.setImageBitmap(bitmap);
                new HyCloudToast().show("保存成功");
            } else {
                // On failure, the server's result string itself is shown as the toast text.
                new HyCloudToast().show(result);
            }
            super.onPostExecute(result);
        }
    }
}
