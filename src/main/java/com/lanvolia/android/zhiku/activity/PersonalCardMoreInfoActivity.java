/*
 * Shows the extra details of a personal card, all passed in as Intent extras. onCreate hides the
 * title bar, sets the layout, then runs initData, findViews and setViews in that order. initData
 * reads each extra into a string field and turns null into an empty string. setViews copies those
 * strings into the text views. createOtherInfoView turns the "other" JSON text into one inflated
 * key/value row per entry inside a LinearLayout, and the back button closes the screen.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;
import com.lanvolia.android.zhiku.utils.JsonParse;

import java.util.List;

/**
 * 我的名片详细信息
 * 显示用户的地址、生日、部门、职称等信息
 */
public class PersonalCardMoreInfoActivity extends BaseActivity {

    /**
     * 返回按钮
     */
    private ImageButton mBackIb;

    /**
     * 地址、生日、部门、职称等
     */
    private TextView mAddrTv, mBirthdayTv, mDepartmentTv, mTitleTv, mWorkIdTv, mFavoriteTv, mDescriptionTv;
    /**
     * Values read from the Intent extras; after initData none of them is null, and an empty string
     * stands for a missing extra.
     */
    private String mAddrStr, mBirthdayStr, mDepartmentStr, mTitleStr, mWorkIdStr, mFavoriteStr, mDescriptionStr;

    /**
     * Raw JSON text from the "other" extra, holding extra key/value pairs; it is only parsed in
     * createOtherInfoView.
     */
    private String mOherInfoStr;

    private LinearLayout mOtherInfoLL;


    private Context mContext;
    private AppContextData mAppContextData;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_personalcard_moreinfo);

        mContext = this;
        mAppContextData = AppContextData.getInstance();

        // setViews reads both the string fields and the view fields, so initData and findViews
        // must both run before it.
        initData();
        findViews();
        setViews();
    }

    /**
     * 初始化数据
     */
    private void initData() {

        Intent intent = getIntent();

        // Without an Intent every field stays null here and is turned into an empty string by the
        // checks below.
        if (intent != null) {
            mAddrStr = intent.getStringExtra("addr");
            mBirthdayStr = intent.getStringExtra("birthday");
            mDepartmentStr = intent.getStringExtra("department");
            mTitleStr = intent.getStringExtra("title");
            mWorkIdStr = intent.getStringExtra("workid");
        
            mFavoriteStr = intent.getStringExtra("favorite");
            mOherInfoStr = intent.getStringExtra("other");
            mDescriptionStr = intent.getStringExtra("description");
        }

        // Each check maps null to "" so later equals("") calls and setText never see null; for
        // example, a missing "addr" extra leaves the address view blank.
        if (mAddrStr == null || mAddrStr.equals(""))
            mAddrStr = "";
        if (mBirthdayStr == null || mBirthdayStr.equals(""))
            mBirthdayStr = "";
        if (mDepartmentStr == null || mDepartmentStr.equals(""))
            mDepartmentStr = "";
        if (mTitleStr == null || mTitleStr.equals(""))
            mTitleStr = "";
        if (mWorkIdStr == null || mWorkIdStr.equals(""))
            mWorkIdStr = "";
       
        if (mFavoriteStr == null || mFavoriteStr.equals(""))
            mFavoriteStr = "";
        if (mOherInfoStr == null || mOherInfoStr.equals(""))
            mOherInfoStr = "";
        if (mDescriptionStr == null || mDescriptionStr.equals(""))
            mDescriptionStr = "";

    }

    /**
     * 初始化控件
     */
    private void findViews() {

        mBackIb = (ImageButton) findViewById(R.id.act_personalcard_topbar_back_ib);

        mAddrTv = (TextView) findViewById(R.id.act_personalcard_mid_more_addr_tv);
        mBirthdayTv = (TextView) findViewById(R.id.act_personalcard_mid_more_birthday_tv);
        mDepartmentTv = (TextView) findViewById(R.id.act_personalcard_mid_more_department_tv);
        mTitleTv = (TextView) findViewById(R.id.act_personalcard_mid_more_title_tv);
        mWorkIdTv = (TextView) findViewById(R.id.act_personalcard_mid_more_workid_tv);
        
        mFavoriteTv = (TextView) findViewById(R.id.act_personalcard_mid_more_favorite_tv);
        mDescriptionTv = (TextView) findViewById(R.id.act_personalcard_mid_more_description_tv);

        mOtherInfoLL = (LinearLayout) findViewById(R.id.act_personalcard_mid_more_other_ll);
    }

    /**
     * 设置视图
     */
    private void setViews() {

        // The strings are already non-null, so the concatenation only copies the text as it is.
        mAddrTv.setText("" + mAddrStr);
        mBirthdayTv.setText("" + mBirthdayStr);
        mDepartmentTv.setText("" + mDepartmentStr);
        mTitleTv.setText("" + mTitleStr);
        mWorkIdTv.setText("" + mWorkIdStr);
        
        mFavoriteTv.setText("" + mFavoriteStr);
        mDescriptionTv.setText("" + mDescriptionStr);

        createOtherInfoView();

        mBackIb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 返回
                finish();
            }
        });
    }

    /**
     * 创建其它数据视图
     */
    private void createOtherInfoView() {

        // Clears earlier rows so that building the list again does not add duplicates.
        mOtherInfoLL.removeAllViews();

        // An empty string means no "other" extra was given, so no parsing is attempted; the field
        // cannot be null after initData.
        if (!mOherInfoStr.equals("")) {
            JsonParse parse = new JsonParse();
            List<UserInfoOtherBean> list = parse.parseOtherInfoBeans(mOherInfoStr);
            // A failed or empty parse leaves the container empty.
            if (list == null || list.size() <= 0)
                return;

            for (int i = 0; i < list.size(); i++) {
                UserInfoOtherBean bean = list.get(i);

                // Null entries are skipped; for example, a parsed list of three with one null
                // entry produces two rows.
                if (bean != null) {

                    View layout = LayoutInflater.from(this)
                            .inflate(R.layout.act_personalcard_otherinfo_item, null);

                    TextView tvMail01 = (TextView) layout
                            .findViewById(R.id.act_personalcard_mid_more_otherinfo_01_tv);
                    TextView tvMail = (TextView) layout
                            .findViewById(R.id.act_personalcard_mid_more_otherinfo_tv);

                    // The first text view shows the entry's key as its label and the second shows
                    // its value.
                    tvMail01.setText(bean.getKey());
                    tvMail.setText(bean.getValue());

                    mOtherInfoLL.addView(layout);
                }
            }
        }

    }

}
