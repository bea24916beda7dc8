/*
 * Builds the "more" tab screen: the signed-in user's name, signature, sex icon and avatar, a
 * cloud-disk usage bar, and menu rows that open other screens, check for a new version, log out or
 * quit. onCreate registers three broadcast receivers, derives the avatar file paths, reads the
 * size used for dp-to-px conversion, then binds and fills the views. onResume refreshes the same
 * data and pulls the avatar from the photo map shared with ZKDownLoadPhotoTask, keyed "1_" plus
 * the user's remote id. Changing the avatar is a chain of steps: pick or shoot a picture, crop it,
 * save it as a temporary PNG, upload it in UpdateIconTask, move it to the cache path, then reload
 * the photo id with GetFriendInfoAsyncTask. All three receivers are unregistered in onDestroy.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.homepage.TweetCollectionActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetQueueActivity;
import com.lanvolia.android.zhiku.activity.shower.HeaderShowerActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.CustomPopDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 更多页面
 */
public class TabMainMoreActivity extends BaseActivity {

    TabMainActivity mTabMain = null;
    /**
     * Set in onCreate and used as the Context for intents, toasts and dialogs in the listeners and
     * tasks; it stays null until the first onCreate runs.
     */
    public static TabMainMoreActivity mInstance = null;
    /**
     * Margin in dp on each side of the usage bar, turned into px by getPx and subtracted twice
     * from the screen width.
     */
    private final int BAR_MARGIN_LENGHT = 36; // 进度栏左右间距
    /**
     * Ratio of used to total space above which the bar turns red; the test is strictly greater, so
     * exactly 90% stays blue.
     */
    private final float USED_PERCENT_AWOKE = 0.9f; // 使用空间超过90%，进度栏变成红色

    private Dialog dialog;

    private ImageView mPhotoImgv;
    private Button mBackBtn, mUploadPhotoBtn, mSignModifyBtn;
    private TextView mSignatureTv, mNameTv, mVersionTv, mTrialVersionTv;
    private Button mModifyBtn;
    private ImageView mSexImgv;
    private TextView mCollectionTv, mPublishTv, mTransmissionTv, mCompanyChangeTv, mSpaceInfoUsedTv, mSpaceInfoTotalTv;
    private LinearLayout mCollectionLL, mPasswordLL, mSettingLL, mPublishLL, mTransmissionLL, mCompanyChangeLL, mCheckNewLL,
            mAboutLL, mExitLL;// 个人收藏 //修改密码 //系统设置 //发布队列 //传输管理 //切换公司 //检查新版本 //关于荧云
    private TaskManager mTaskManager;// 传输管理
    private ImageView mCompanyChangeNewFlagIv;//切换公司 有新消息

    private UserBean mUserBean;
    /**
     * Temporary file the cropped image is written to and uploaded from; after a successful upload
     * it is renamed onto mCachePicPath.
     */
    private String mCameraPicPath = "";
    /**
     * mCachePicPath is the avatar cache file for this user; it is built in onCreate from the cache
     * folder and the remote id.
     */
    private String mCacheFolder, mCachePicPath = "";
    /**
     * Request codes that onActivityResult switches on; they must stay distinct so each result
     * reaches the right step of the avatar chain.
     */
    private final int CAMERA_RESULT = 100, IMAGE_RESULT=101, IMAGE_CUT=102;

    /**
     * Static flag read by UnreadUnreadNumRecevier; whoever sends the unread broadcast must set it
     * first, because the broadcast's own contents are never read.
     */
    public static boolean isHasUnreadNum = false;
    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    private UnreadUnreadNumRecevier mUnreadUnreadNumRecevier = null;
    private CustomInfoRefreshRecevier mCustomInfoRefreshRecevier = null;

    /**
     * 类对象
     */
    private CommonUtils mCommonUtils = new CommonUtils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receivers are registered here, so onCreate must run before any of those broadcasts
        // can update this screen.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_tabmain_more);
        // Published before any view work so that click handlers and tasks started from this screen
        // can use it as their Context.
        mInstance = this;
        mTabMain = TabMainActivity.mInstance;
        // mUserBean is dereferenced below to build mCachePicPath, so a null user bean fails here
        // before any view is bound.
        mUserBean = AppContextData.getInstance().getUserBeanInstance();

        // Each null check registers a receiver only once for this instance; onDestroy unregisters
        // only the ones that are non-null.
        if (null == mPhotoRefreshRecevier) {
            IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
            mPhotoRefreshRecevier = new PhotoRefreshRecevier();
            registerReceiver(mPhotoRefreshRecevier, filter);
        }

        if (null == mUnreadUnreadNumRecevier) {
            IntentFilter filter = new IntentFilter("GET_OTHER_COMPANYUNREADNUM_RECEIVER");
            mUnreadUnreadNumRecevier = new UnreadUnreadNumRecevier();
            registerReceiver(mUnreadUnreadNumRecevier, filter);
        }

        if (null == mCustomInfoRefreshRecevier) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_CUSTOM_REFRESH_RESULT");
            mCustomInfoRefreshRecevier = new CustomInfoRefreshRecevier();
            registerReceiver(mCustomInfoRefreshRecevier, filter);
        }

        // Both paths are plain concatenation, so the folder constant must already end with a
        // separator.
        mCacheFolder = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO;
        mCameraPicPath = mCacheFolder + "1.png";
        // For remote id 42 this gives the folder plus "1_42.png_zk"; the "1_" prefix matches photo
        // type 1 and the key format of the shared photo map.
        mCachePicPath = mCacheFolder + 1 + "_" + mUserBean.getRemoteId() + ".png"+"_zk";
        CommonUtils.log("i", "==>mCachePicPath", mCachePicPath);


        // Must be parsed before setViews, because setViews calls setSpaceInfoView, which uses
        // getPx and therefore mLmhSize; a non-numeric resource string throws NumberFormatException
        // here.
        mLmhSize = Integer.parseInt(getResources().getString(R.string.hycloud_item_hight_size));

        // findView has to come first, since setViews attaches listeners to and writes into the
        // views it looks up.
        findView();
        setViews();
    }

    private void findView() {
        mBackBtn = (Button) findViewById(R.id.act_commont_top_back_btn);
        mNameTv = (TextView) findViewById(R.id.act_tabmain_more_top_name_tv);
        mSignatureTv = (TextView) findViewById(R.id.act_tabmain_more_top_signature_tv);
        mModifyBtn = (Button) findViewById(R.id.act_tabmain_more_edit_btn);
        mUploadPhotoBtn = (Button) findViewById(R.id.act_tabmain_more_photo_btn);
        mSignModifyBtn = (Button) findViewById(R.id.act_tabmain_more_sign_edit_btn);
        mSexImgv = (ImageView) findViewById(R.id.act_tabmain_more_top_sex_iv);
        mPhotoImgv = (ImageView) findViewById(R.id.act_tabmain_more_photo_iv);

        mSpaceInfoUsedTv = (TextView) findViewById(R.id.act_setting_spaceinfo_used_tv);
        mSpaceInfoTotalTv = (TextView) findViewById(R.id.act_setting_spaceinfo_total_tv);

        mCollectionLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_collection_ll);
        mPasswordLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_password_ll);
        mSettingLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_setting_ll);
        mPublishLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_publish_ll);
        mTransmissionLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_transmission_ll);
        mCheckNewLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_update_ll);
        mAboutLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_about_ll);
        mCompanyChangeLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_companyswitch_ll);
        mExitLL = (LinearLayout) findViewById(R.id.act_tabmain_more_top_exit_ll);

        mCompanyChangeNewFlagIv = (ImageView) findViewById(R.id.more_hasnew_iv);
        // This field is declared further down the class, but it is assigned here with the other
        // views and then used by setViews.
        mCompanyChangeLineView = (View)findViewById(R.id.line06);
        mCollectionTv = (TextView)findViewById(R.id.act_tabmain_more_top_collection_tv);
        mPublishTv = (TextView)findViewById(R.id.act_tabmain_more_top_publish_tv);
        mTransmissionTv = (TextView)findViewById(R.id.act_tabmain_more_top_transmission_tv);
        mCompanyChangeTv = (TextView)findViewById(R.id.act_tabmain_more_top_companyswitch_tv);
        mVersionTv = (TextView)findViewById(R.id.act_tabmain_more_top_version_tv);
        mTrialVersionTv = (TextView)findViewById(R.id.act_tabmain_more_bottom_trialversion_tv);
    }

    /**
     * Fills the profile texts, wires a single shared listener to every clickable view, shows or
     * hides the company-switch row, starts the avatar download and sizes the usage bar.
     */
    private void setViews() {
        refreshBaseInfo();
        mBackBtn.setOnClickListener(onClick);
        mModifyBtn.setOnClickListener(onClick);
        mUploadPhotoBtn.setOnClickListener(onClick);
        mSignatureTv.setOnClickListener(onClick);
        mPhotoImgv.setOnClickListener(onClick);
        mNameTv.setOnClickListener(onClick);
        mSignModifyBtn.setOnClickListener(onClick);

        mCollectionLL.setOnClickListener(onClick);
        mPasswordLL.setOnClickListener(onClick);
        mSettingLL.setOnClickListener(onClick);
        mPublishLL.setOnClickListener(onClick);
        mTransmissionLL.setOnClickListener(onClick);
        mCheckNewLL.setOnClickListener(onClick);
        mAboutLL.setOnClickListener(onClick);
        mCompanyChangeLL.setOnClickListener(onClick);
        mExitLL.setOnClickListener(onClick);

        UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
        // The company-switch row and its divider line are shown and hidden together, so the list
        // keeps no stray divider when there is only one company.
        if (userUtil.getIsManyCompanyTmp()) {
            //允许切换公司
            mCompanyChangeLL.setVisibility(View.VISIBLE);
            mCompanyChangeLineView.setVisibility(View.VISIBLE);

        } else {
            //单一公司时隐藏公司切换
            mCompanyChangeLL.setVisibility(View.GONE);
            mCompanyChangeLineView.setVisibility(View.GONE);
        }
        // The avatar download runs asynchronously; the image reaches mPhotoImgv later through the
        // PHOTO_REFURBISH_VIEW receiver or the next onResume.
        loadPhoto();
        setSpaceInfoView();
    }

    /**
     * Dispatches by view id. Rows that talk to the server first check ListenNetState.haveInternet
     * and show a toast when offline; settings, publish queue, transfers and about open even
     * without a connection.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_commont_top_back_btn:
                    finish();
                    break;
                case R.id.act_tabmain_more_photo_iv:
                    showDialog();
                    break;
                case R.id.act_tabmain_more_photo_btn:
                    // Both the photo button and the "change photo" item in the avatar dialog go
                    // through the same network check before uploadPhoto.
                    if (ListenNetState.haveInternet()) {
                        uploadPhoto();
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_top_name_tv: //跳转到个人信息展示界面
                    if (ListenNetState.haveInternet()) {
                        Intent intentPerson = new Intent(mInstance, PersonalInfoActivity.class);
                        startActivity(intentPerson);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_edit_btn://跳转到个人资料编辑界面
                    if (ListenNetState.haveInternet()) {
                        Intent intentPerson = new Intent(mInstance, UpdateUserInfoActivity.class);
                        startActivity(intentPerson);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_sign_edit_btn:
                // The edit button and the signature text share one case, so tapping either opens
                // the signature editor.
                case R.id.act_tabmain_more_top_signature_tv://个性签名跳转
                    if (ListenNetState.haveInternet()) {
                        Intent intentSign = new Intent(mInstance, UpdateSignatureActivity.class);
                        startActivity(intentSign);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_top_collection_ll://跳转到个人收藏
                    if (ListenNetState.haveInternet()) {
                        Intent intentCollection = new Intent(mInstance, TweetCollectionActivity.class);
                        startActivity(intentCollection);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_top_password_ll://跳转到修改密码
                    if (ListenNetState.haveInternet()) {
                        Intent intentPassword = new Intent(mInstance, UpdatePasswordActivity.class);
                        startActivity(intentPassword);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_top_setting_ll://跳转到设置页面
                    Intent intentSetting = new Intent(mInstance, SettingActivity.class);
                    startActivity(intentSetting);
                    break;
                case R.id.act_tabmain_more_top_publish_ll://跳转到发布队列
                    Intent intentPublish = new Intent(mInstance, TweetQueueActivity.class);
                    startActivity(intentPublish);
                    break;
                case R.id.act_tabmain_more_top_transmission_ll://跳转到传输管理
                    Intent intentTransmission = new Intent(mInstance, TransmiteManagerTabActivity.class);
                    startActivity(intentTransmission);
                    break;
                case R.id.act_tabmain_more_top_companyswitch_ll:
                    if (ListenNetState.haveInternet()) {
                        Intent intentCompanyChange = new Intent(mInstance, CompanyChangeActivity.class);
                        startActivity(intentCompanyChange);
                    } else {
                        Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.act_tabmain_more_top_update_ll://检查新版本
                    // The static flag is set before the task is built and run, so CheckApp sees it
                    // when it executes.
                    CheckApp.mNoShow = true;
                    CheckApp mCheckApp = new CheckApp(mInstance, true);
                    mCheckApp.execute();
                    break;
                case R.id.act_tabmain_more_top_about_ll://跳转到关于荧云
                    Intent intentAbout = new Intent(mInstance, AboutAppInfoActivity.class);
                    startActivity(intentAbout);
                    break;
                case R.id.act_tabmain_more_top_exit_ll://退出登录
                    exitAppDlg();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 列表项高度，用于dp与px换算
     */
    private int mLmhSize = 0; // 大小

    /**
     * Reads from the shared user bean and managers, so it is safe to call again; onResume calls it
     * to pick up edits made in the screens this one opens.
     */
    private void refreshBaseInfo() {
        // Appending "" turns a null name into the text "null" rather than throwing.
        mNameTv.setText(mUserBean.getName() + "");
        if (null == mUserBean.getSignature() || mUserBean.getSignature().equals("")) {
            mSignatureTv.setText("还未填写个性签名");
        } else {
            // The signature is rendered with Html.fromHtml, so any markup stored in it is shown
            // styled rather than as literal tags.
            mSignatureTv.setText(Html.fromHtml(mUserBean.getSignature() + ""));
        }

        if (mUserBean.getSex()) {
            mSexImgv.setBackgroundResource(R.drawable.sex_boy);
        } else {
            mSexImgv.setBackgroundResource(R.drawable.sex_girl);
        }

        mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
        // The label counts upload and download tasks together; with 2 uploads and 3 downloads it
        // reads "传输管理(5)", and with none it has no count.
        if (mTaskManager.getUploadList().size() + mTaskManager.getDownloadList().size() > 0) {
            int totalSize = mTaskManager.getUploadList().size() + mTaskManager.getDownloadList().size();
            mTransmissionTv.setText("传输管理(" + totalSize + ")");
        } else {
            mTransmissionTv.setText("传输管理");
        }

        TweetPublishManager mTweetPublishManager = AppContextData.getInstance().getTweetQueueTaskInstance();
        if (null != mTweetPublishManager.getAddTweets() && mTweetPublishManager.getAddTweets().size() > 0) {
            int totalSize = mTweetPublishManager.getAddTweets().size();
            mPublishTv.setText("发布队列(" + totalSize + ")");
        } else {
            mPublishTv.setText("发布队列");
        }

        // With no company bean, the company label and the trial notice keep whatever they showed
        // before.
        if (null != mUserBean.getCompanyBean()) {

            mCompanyChangeTv.setText("公司切换(" + mUserBean.getCompanyBean().getName() + ")");

            // Company status 0 hides the trial-version notice; any other status shows it.
            if (mUserBean.getCompanyBean().getCompanyStatus()==0) {
                mTrialVersionTv.setVisibility(View.GONE);
            } else {
                mTrialVersionTv.setVisibility(View.VISIBLE);
            }
        }

        mVersionTv.setText("V"+mCommonUtils.getVersionName(mInstance));

        // Always runs last, so the collection label is reset after every other field has been
        // refreshed.
        refreshCustomInfo();
    }

    /**
     * 刷新各项信息
     */
    private void refreshCustomInfo() {
        mCollectionTv.setText("我的收藏");
    }

    /**
     * 根据获取到的信息，刷新进度栏宽度
     */
    private void setSpaceInfoView() {
        // The string is split on "/" below; a value without "/" or with non-numeric parts throws,
        // which onResume catches but the call from setViews does not.
        String spaceInfo = mCommonUtils.getSpace(); // format: "used/total"

        CommonUtils.log("i", "get space info==>", spaceInfo);

        String arr[] = spaceInfo.split("/");
        float usedSize = Float.valueOf(arr[0]);
        float totalSize = Float.valueOf(arr[1]); //B

        String total = mCommonUtils.calculateFileSize((long)totalSize);
        String used = mCommonUtils.calculateFileSize((long)usedSize);

        // When used is at or above total (including a total of 0 with nothing used), the bar turns
        // red and keeps its layout width; no division happens on this path.
        if (usedSize < totalSize) {
            float percent = usedSize / totalSize;
            // Example: a 720 px wide screen and mLmhSize 240 give getPx(36) = 240*36/160 = 54, so
            // width = 720 - 108 = 612.
            int width = this.getWindowManager().getDefaultDisplay().getWidth() - getPx(BAR_MARGIN_LENGHT) * 2;
            // Continuing the example, "900/1000" gives percent 0.9 and usedLength = ceil(612 *
            // 0.9) = ceil(550.8) = 551.
            int usedLength = (int) Math.ceil(((float)width) * percent);

            if (usedSize / totalSize > USED_PERCENT_AWOKE) {
                mSpaceInfoUsedTv.setBackgroundResource(R.drawable.setting_used_red);
            } else {
                mSpaceInfoUsedTv.setBackgroundResource(R.drawable.setting_spacebar_blue);
            }

            ViewGroup.LayoutParams lp = mSpaceInfoUsedTv.getLayoutParams();
            // The bar never gets narrower than 42 px. That minimum applies while usedLength is
            // below 54; otherwise the width is usedLength - 10, giving 541 in the example.
            if (usedLength - 12 < 42) {
                lp.width = 42;
            } else {
                lp.width = usedLength - 10;
            }
            mSpaceInfoUsedTv.setLayoutParams(lp);
        } else {
            //红色
            mSpaceInfoUsedTv.setBackgroundResource(R.drawable.setting_used_red);
        }

        // The label uses the sizes formatted by calculateFileSize, which were cast to long from
        // the parsed floats.
        mSpaceInfoTotalTv.setText("个人云盘已使用空间:" + used + "/" + total);
    }

    /**
     * Shows a bottom-anchored, full-width chooser for the avatar; its buttons are handled in
     * on_click, which depends on the dialog field set here.
     */
    private void showDialog() {
        View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset of the full screen height pushes the window to the bottom edge, where the
        // enter animation starts.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 设置显示位置
        dialog.onWindowAttributesChanged(wl);
        // 设置点击外围解散
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Handles the avatar chooser's buttons by id; each branch cancels the dialog first, so
     * showDialog must have set dialog before any of them is clicked.
     */
    public void on_click(View view) {
        switch (view.getId()) {
            case R.id.change_photo_btn:
                dialog.cancel();
                if (ListenNetState.haveInternet()) {
                    uploadPhoto();
                } else {
                    Toast.makeText(mInstance, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.view_photo_btn:
                dialog.cancel();
                Intent intentHeader = new Intent(mInstance, HeaderShowerActivity.class);
                // HeaderShowerActivity receives the remote id and the current photo id; after an
                // upload that photo id changes only once GetFriendInfoAsyncTask succeeds.
                intentHeader.putExtra("u_id", mUserBean.getRemoteId());
                intentHeader.putExtra("photo_id", mUserBean.getPhotoId());
                startActivity(intentHeader);
                break;
            case R.id.cancel:
                dialog.cancel();
                break;
        }
    }

    /**
     * 公司切换分隔线
     */
    private View mCompanyChangeLineView;// 横线

    /**
     * 退出登录
     */
    private void exitAppDlg() {
        // The popup offers two actions: the top option logs out and the bottom option quits the
        // app, both through TabMainActivity's static instance.
        CustomPopDialog menuWindow = new CustomPopDialog(this);
        // Anchor view for showAtLocation; the popup is centred on it.
        View view = findViewById(R.id.act_tabmain_more_main_ll); //这个代表弹窗需要依赖的View

        menuWindow.setOptionInfo("", "退出登录", "注销或切换至其它帐号登录", "关闭", "关闭后你将不会收到新的消息");

        /**
         * 退出登录
         */
        menuWindow.getTopOptionLL().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is dismissed after the logout call, so the call runs while the popup
                // is still on screen.
                TabMainActivity.mInstance.logout(mInstance);
                menuWindow.dismiss();
            }
        });

        /**
         * 关闭，退出程序
         */
        menuWindow.getBottomOptionLL().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabMainActivity.mInstance.quitZhikuApp(mInstance);
                menuWindow.dismiss();
            }
        });

        //在父元素的基础点，定位弹窗的位置
        menuWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * 上传相册
     */
    private void uploadPhoto() {
        // Item 0 opens a gallery chooser and item 1 the camera; both results come back through
        // onActivityResult using their own request codes.
        new AlertDialog.Builder(mInstance)
            .setTitle("请选择")
            .setItems(new String[]{"本地相册","相机"}, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface mDialogInterface, int mWhich) {
                    // 按钮事件
                    if (mWhich == 0) {
                        Intent intentPic = new Intent();
                        intentPic.setType("image/*");
                        intentPic.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intentPic, "Select Picture"), IMAGE_RESULT);

                    } else if (mWhich == 1) {
                        Intent mIntentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(mIntentCamera, CAMERA_RESULT);
                    }
                }
            })
            .show();
    }

    /**
     * 请求回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped at every step, so backing out of the picker,
        // camera or cropper leaves the avatar unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_RESULT:
                    // The camera intent was started without an output URI, so the picture comes
                    // back as a Bitmap in the "data" extra, which is then sent to the cropper.
                    Bitmap photo = (Bitmap)data.getParcelableExtra("data"); //获取相机返回的数据，并转换为Bitmap图片格式
                    if (photo != null) {
                        doCropPhoto(photo);
                    }
                    break;
                case IMAGE_RESULT:
                    try {
                        // The picked image's URI goes to the crop activity with the same settings
                        // as getCropImageIntent: a 1:1 aspect ratio, 512x512 output and the bitmap
                        // returned in the result.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        Uri uri = Uri.parse("" + data.getData());
                        intent.setData(uri);

                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        // outputX outputY 是裁剪图片宽高
                        intent.putExtra("outputX", 512);
                        intent.putExtra("outputY", 512);
                        intent.putExtra("noFaceDetection", true); // no face detection
                        intent.putExtra("return-data", true); //true:不返回uri，false：返回uri

                        startActivityForResult(intent, IMAGE_CUT);
                    } catch (Exception e) {
                        new HyCloudToast().show("请选用系统图片浏览器");
                    }
                    break;
                case IMAGE_CUT:
                    //获取裁剪后的图片
                    Bitmap cropBitmap = (Bitmap)data.getParcelableExtra("data");
                    // The upload starts only after the cropped bitmap is written to
                    // mCameraPicPath, because UpdateIconTask reads that file from disk.
                    if (null!=cropBitmap && saveBitmap(cropBitmap, mCameraPicPath)) {
                        UpdateIconTask mUpdateIconTask = new UpdateIconTask();
                        mUpdateIconTask.execute();
                    }
                    break;
            }
        }
    }

    /**
     * Second step of the camera path: the thumbnail from CAMERA_RESULT is sent to the cropper,
     * whose result arrives as IMAGE_CUT.
     */
    protected void doCropPhoto(Bitmap data) {
        Intent intent = this.getCropImageIntent(data);
        startActivityForResult(intent, IMAGE_CUT);
    }


    /**
     * 获取裁剪图片的参数
     */
    public static Intent getCropImageIntent(Bitmap data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        intent.putExtra("data", data);

        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);

        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", true); //true:不返回uri，false：返回uri

        return intent;
    }

    /**
     * 保存图片
     */
    private boolean saveBitmap(Bitmap bitmap, String photoPath) {
        boolean isSuccess = false;
        if (bitmap != null) {
            File myCaptureFile = new File(photoPath);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                // For PNG the quality value 80 has no effect, since PNG is stored lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos); //第2个参数是图片质量，第三个参数是输出流
                bos.flush();
                bos.close();
                isSuccess = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed a second time here so that it is also closed when an
                // exception skipped the close inside the try block.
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

    /**
     * Queues a single download request for the user's avatar (photo type 1, key = remote id);
     * ZKDownLoadPhotoTask fills the shared photo map, which the receiver and onResume read.
     */
    private void loadPhoto() {

        List<PhotoBean> photos = new ArrayList<PhotoBean>();
        PhotoBean photoBean = new PhotoBean();
        photoBean.setKey(mUserBean.getRemoteId()+"");
        photoBean.setPhotoType(1);
        photoBean.setPhotoId(mUserBean.getPhotoId()+"");
        CommonUtils.log("i", "============================>loadPhoto", mUserBean.getPhotoId()+"");

        photos.add(photoBean);
        if (photos.size() > 0) {
            ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
            downLoadPhotoTask.setPhotoType(1);
            downLoadPhotoTask.execute(photos);
        }
    }

    /**
     * 上传头像
     */
    public class UpdateIconTask extends AsyncTask<Object, String, String> {
        WaitingDialog dlg = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mInstance, "正在修改头像");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(Object... params) {
            UserInfoApi userInfo = new UserInfoApi();
            // mCameraPicPath must already hold the saved PNG; onActivityResult starts this task
            // only after saveBitmap returned true.
            return userInfo.uploadPhoto(mCameraPicPath);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before the result is checked, so it goes away on both success
            // and failure.
            dlg.closeDlg();
            if ("success".equals(result)) {
                // The old cache file is deleted first so that renameTo has a free target path.
                File oldFile = new File(mCachePicPath);
                if (oldFile.exists()) {
                    //如果存在旧的缓存文件，删掉
                    oldFile.delete();
                }

                File newFile = new File(mCameraPicPath);
                newFile.renameTo(oldFile);
                // The image is decoded from the renamed file at mCachePicPath, not from memory, so
                // what is shown matches what is cached on disk.
                Bitmap photoBitmap = BitmapFactory.decodeFile(mCachePicPath);
                mPhotoImgv.setImageBitmap(photoBitmap); //设置缓存

                // "1" + "_" + id builds the same key as "1_" + id used elsewhere, so this updates
                // the entry the receiver and onResume read.
                PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get(1+"_"+mUserBean.getRemoteId());
                if (null != photoBean) {
                    photoBean.setPhotoBitmap(photoBitmap, mCachePicPath);
                }

                new HyCloudToast().show("保存成功");

                // Refetches the user's own contact info so that mUserBean gets the new photo id
                // from the server.
                GetFriendInfoAsyncTask getFriendInfoAsyncTask = new GetFriendInfoAsyncTask();
                getFriendInfoAsyncTask.execute();

            } else {
                // Any result other than "success" is shown to the user as-is as the error text.
                new HyCloudToast().show(result);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新页面信息
        CommonUtils.log("i", "TabMainMoreAct========>onResume", "refreshBaseInfo");
        // All refresh steps share one try block: an exception in setSpaceInfoView skips
        // refreshBaseInfo and the avatar update, and nothing is logged.
        try {
            setSpaceInfoView();
            refreshBaseInfo();

            PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + mUserBean.getRemoteId());
            // Without a map entry the current image stays. An entry without a bitmap shows the
            // default avatar and starts a new download.
            if (null != photoBean) {
                Bitmap image = photoBean.getPhotoBitmap();
                if (image != null) {
                    mPhotoImgv.setImageBitmap(image);
                } else {
                    mPhotoImgv.setImageResource(R.drawable.default_header);
                    //由于可能获取缓存不合法，所以这里再去取以下
                    loadPhoto(); // 加载头像
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if it was registered, which matches the null checks
        // in onCreate.
        if (null != mPhotoRefreshRecevier) {
            unregisterReceiver(mPhotoRefreshRecevier);
        }

        if (null != mUnreadUnreadNumRecevier) {
            unregisterReceiver(mUnreadUnreadNumRecevier);
        }

        if (null != mCustomInfoRefreshRecevier) {
            unregisterReceiver(mCustomInfoRefreshRecevier);
        }

        super.onDestroy();
        System.gc();
    }

    /**
     * dp转换为px
     */
    public int getPx(int dp) {
        return mLmhSize * dp / 160;
    }

    /**
     * Receives "PHOTO_REFURBISH_VIEW" and copies the avatar for this user from the shared photo
     * map into mPhotoImgv.
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_" + mUserBean.getRemoteId());
                // As in onResume, a missing entry leaves the image alone; an entry without a
                // bitmap shows the default avatar, but here no new download is started.
                if (null != photoBean) {
                    Bitmap image = photoBean.getPhotoBitmap();
                    if (image != null) {
                        mPhotoImgv.setImageBitmap(image);
                    } else {
                        mPhotoImgv.setImageResource(R.drawable.default_header);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 公司切换有无新的消息
     */
    public class UnreadUnreadNumRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isHasUnreadNum) {
                mCompanyChangeNewFlagIv.setVisibility(View.VISIBLE);
            } else {
                mCompanyChangeNewFlagIv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 我的收藏刷新
     */
    public class CustomInfoRefreshRecevier extends BroadcastReceiver {//自定义信息刷新
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals("BROADCAST_CUSTOM_REFRESH_RESULT");
        }
    }

    /**
     * Loads the signed-in user's own contact record after an avatar upload and, on "success",
     * copies its photo id into the shared user bean.
     */
    private class GetFriendInfoAsyncTask extends AsyncTask<String, String, String> {
        ContactApi contactApi = new ContactApi();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The second argument passed to getContactInfo is false.
            return contactApi.getContactInfo(mUserBean.getRemoteId(), false);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("success")) {
                UserBean bean = contactApi.getUserBean();
                // Appending "" turns the photo id into a String for setPhotoId;
                // HeaderShowerActivity and loadPhoto read the updated value the next time they
                // run.
                mUserBean.setPhotoId(bean.getPhotoId()+"");
            }

            super.onPostExecute(result);
        }
    }


}
