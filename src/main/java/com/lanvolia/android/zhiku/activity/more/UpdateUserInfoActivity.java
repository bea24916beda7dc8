/*
 * Lets the signed-in user edit their own profile and submit it to the server. onCreate takes the
 * UserBean held by AppContextData, binds the views and one shared click listener, then runs
 * GetInfoAsyncTask. Only when that task reports "success" does refreshBaseInfo fill the fixed
 * fields and build three lists of extra rows (phone, email, custom) from the bean's
 * UserInfoOtherBean list. On submit, the listener validates the form, copies it into a new
 * mNewUserBean, reads the extra rows back, and runs UpdateUserInfoTask. A successful update writes
 * the values into mUserBean, returns refreshFlag 1 and finishes; the back button returns
 * refreshFlag 0.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UpdateUserInfoActivity extends BaseActivity {
    private Context mContext;
    private CommonUtils mCommonUtils = null;
    private Button mBackBtn; // 返回按钮
    private Button mSubmitBtn; // 提交按钮
    private Button mSexFemaleBtn; // 女按钮
    private Button mSexMaleBtn; // 男按钮
    private TextView mSexFemaleTv; // 女TV
    private TextView mSexMaleTv; // 男TV
    private TextView mNameTv; // 姓名
    private TextView mDepartmentTv; // 部门
    private TextView mBirthdayEt; // 生日
    private EditText mMailEt; // 企业邮箱
    private EditText mMobilePhoneEt; // 手机
    private EditText mCellPhoneEt; // 工作电话
    private EditText mAddrEt; // 联系地址
    private EditText mTitleEt; // 职务
    private TextView mWorkIdEt; // 工号
    private EditText mSignatureEt; // 个性签名
    private EditText mFavoriteEt; // 爱好
    private EditText mNoteEt; // 备注
    private LinearLayout mOtherInfoLL; // 其他LinearLayout
    private LinearLayout mMailaddrLl; // 其他邮箱
    private LinearLayout mPhoneNumLl; // 其他电话
    /**
     * Stays null until buildDateOrTimeDialog creates it. updateDate relies on that order, which
     * holds because updateDate is only reached through the dialog's listener.
     */
    private SimpleDateFormat mDataFormat;
    /**
     * Holds the last picked date. It starts at the current time, so the first picker opens on
     * today and later ones open on the previous pick; it is not seeded from the stored birthday.
     */
    private final Calendar mCalendar = Calendar
            .getInstance(Locale.SIMPLIFIED_CHINESE);

    /**
     * Shared by the sex buttons, refreshBaseInfo and submit. Submit stores !isFemale as the sex,
     * so the false default means male until the profile loads or the user clicks.
     */
    private boolean isFemale = false;
    /**
     * The bean returned by AppContextData; a successful submit writes the new values into this
     * same object rather than replacing it.
     */
    private UserBean mUserBean;
    /**
     * Rebuilt on every submit and captured by UpdateUserInfoTask when that task is constructed.
     */
    private UserBean mNewUserBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling it later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_update_userinfo);
        mUserBean = AppContextData.getInstance().getUserBeanInstance();
        mContext = this;
        mCommonUtils = new CommonUtils();
        // findView must run before setView, which attaches listeners to the views it found. Both
        // must run before the task starts, because refreshBaseInfo writes into these views.
        findView();
        setView();

        // The form stays empty until this load succeeds; on failure it is never filled.
        UpdateUserInfoActivity.GetInfoAsyncTask asyncTask = new GetInfoAsyncTask();
        asyncTask.execute();
    }

    private void findView() {
        mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
        mSubmitBtn = (Button) findViewById(R.id.tabact_main_topbar_submit_btn);
        mSexFemaleBtn = (Button) findViewById(R.id.act_update_user_info_sex_female_btn);
        mSexMaleBtn = (Button) findViewById(R.id.act_update_user_info_sex_male_btn);
        mSexFemaleTv = (TextView) findViewById(R.id.act_update_user_info_sex_female_tv);
        mSexMaleTv = (TextView) findViewById(R.id.act_update_user_info_sex_male_tv);
        mNameTv = (TextView) findViewById(R.id.act_update_user_info_name_tv);
        mDepartmentTv = (TextView) findViewById(R.id.act_update_user_info_department_tv);
        mBirthdayEt = (TextView) findViewById(R.id.act_update_user_info_birthday_et);
        mTitleEt = (EditText) findViewById(R.id.act_update_user_info_title_et);
        mWorkIdEt = (TextView) findViewById(R.id.act_update_user_info_workid_et);

        mSignatureEt = (EditText) findViewById(R.id.act_update_user_info_signature_et);
        mMailEt = (EditText) findViewById(R.id.act_update_user_info_mail_et);
        mMobilePhoneEt = (EditText) findViewById(R.id.act_update_user_info_mobilephone_et);
        mCellPhoneEt = (EditText) findViewById(R.id.act_update_user_info_cellphone_et);
        mAddrEt = (EditText) findViewById(R.id.act_update_user_info_addr_et);
        mFavoriteEt = (EditText) findViewById(R.id.act_update_user_info_favorite_et);
        mNoteEt = (EditText) findViewById(R.id.act_update_user_info_note_et);
        mOtherInfoLL = (LinearLayout) findViewById(R.id.act_update_user_info_otherinfo_ll);
        mMailaddrLl = (LinearLayout) findViewById(R.id.act_personalinfo_mid_othermailaddr_ll);
        mPhoneNumLl = (LinearLayout) findViewById(R.id.act_personalinfo_mid_otherphone_ll);

        // 获取焦点
        mTitleEt.requestFocus();
        // 显示软键盘
        mCommonUtils.showKeyBoard(this, true);

    }

    private void setView() {
        mBackBtn.setOnClickListener(onClick);
        mSubmitBtn.setOnClickListener(onClick);
        mBirthdayEt.setOnClickListener(onClick);

        // 男女按钮
        mSexFemaleBtn.setOnClickListener(onClick);
        mSexMaleBtn.setOnClickListener(onClick);
        mSexFemaleTv.setOnClickListener(onClick);
        mSexMaleTv.setOnClickListener(onClick);
    }

    /**
     * One listener serves every clickable view and dispatches on the view ID.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tabact_main_topbar_back_btn:
                    // Hands back the intent that started this screen, with refreshFlag 0 so the
                    // caller knows nothing was saved; the result code is still RESULT_OK.
                    Intent intentBack = getIntent();
                    intentBack.putExtra("refreshFlag", 0);
                    setResult(Activity.RESULT_OK, intentBack);
                    finish();
                    break;
                case R.id.tabact_main_topbar_submit_btn:
                    // 验证邮箱和手机号是否为空
                    String email = mMailEt.getText().toString();
                    // The trim makes a whitespace-only entry such as "   " count as empty. The
                    // mobile check below works the same way.
                    if (email == null || email.trim().equals("")) {
                        new HyCloudToast().show("邮箱地址不能为空");
                        return;
                    }
                    if (mMobilePhoneEt.getText().toString() == null
                            || mMobilePhoneEt.getText().toString().trim()
                            .equals("")) {
                        new HyCloudToast().show("手机号码不能为空");
                        return;
                    }

                    // 验证个性签名和联系地址长度是否合法
                    if (mSignatureEt.getText().toString() != null
                            && mSignatureEt.getText().toString().length() > 50) {
                        new HyCloudToast().show("个性签名内容长度不能超过50位");
                        return;
                    }
                    if (mAddrEt.getText().toString() != null
                            && mAddrEt.getText().toString().length() > 100) {
                        new HyCloudToast().show("联系地址内容长度不能超过100位");
                        return;
                    }

                    // A new bean is built from the form, not copied from mUserBean: only the name
                    // comes from the stored bean, and department, work ID and account are not set
                    // here.
                    mNewUserBean = new UserBean();
                    mNewUserBean.setName(mUserBean.getName());
                    // Inverts the flag because true means male.
                    mNewUserBean.setSex(!isFemale);
                    // Sent as displayed: empty, the server's string, or a yyyy-MM-dd date from the
                    // picker.
                    mNewUserBean.setBirthday(mBirthdayEt.getText().toString());
                    mNewUserBean.setTitle(mTitleEt.getText().toString());
                    // Email, mobile and work phone are trimmed. Address, favorite, signature and
                    // note are sent exactly as typed.
                    mNewUserBean.setEmail(mMailEt.getText().toString().trim());
                    mNewUserBean.setMobilePhone(mMobilePhoneEt.getText()
                            .toString().trim());
                    mNewUserBean.setCellPhone(mCellPhoneEt.getText()
                            .toString().trim());

                    mNewUserBean.setAddress(mAddrEt.getText().toString());
                    mNewUserBean.setFavorite(mFavoriteEt.getText().toString());
                    mNewUserBean
                            .setSignature(mSignatureEt.getText().toString());
                    mNewUserBean.setNote(mNoteEt.getText().toString());
                    // Extra entries come from the rows currently on screen, so edits made in those
                    // rows are what get submitted.
                    List<UserInfoOtherBean> list = generateOtherInfoBean();
                    mNewUserBean.setUserInfoOtherBeans(list);
                    // The task snapshots mNewUserBean in its field initializer, so it must be
                    // constructed after the bean is complete.
                    UpdateUserInfoTask updateuserinfo_task = new UpdateUserInfoTask();
                    updateuserinfo_task.execute();
                    break;
                case R.id.act_update_user_info_sex_female_btn:
                case R.id.act_update_user_info_sex_female_tv:
                    // The button and its label act as one radio choice: selecting female
                    // highlights the female button and clears the male one. The male case below
                    // mirrors this.
                    isFemale = true;
                    mSexFemaleBtn
                            .setBackgroundResource(R.drawable.check_style01_focused);
                    mSexMaleBtn
                            .setBackgroundResource(R.drawable.check_style01_normal);
                    break;
                case R.id.act_update_user_info_sex_male_btn:
                case R.id.act_update_user_info_sex_male_tv:
                    isFemale = false;
                    mSexFemaleBtn
                            .setBackgroundResource(R.drawable.check_style01_normal);
                    mSexMaleBtn
                            .setBackgroundResource(R.drawable.check_style01_focused);
                    break;
                case R.id.act_update_user_info_birthday_et:
                    buildDateOrTimeDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called only after GetInfoAsyncTask succeeds. It copies mUserBean into the form, and each
     * null or empty optional value clears its field and shows a hint. It ends by rebuilding the
     * three lists of extra rows.
     */
    private void refreshBaseInfo() {
        mNameTv.setText(mUserBean.getName());
        // A sex value of true means male.
        if (mUserBean.getSex() == false) {
            isFemale = true;
            mSexFemaleBtn
                    .setBackgroundResource(R.drawable.check_style01_focused);
            mSexMaleBtn
                    .setBackgroundResource(R.drawable.check_style01_normal);
        } else {
            isFemale = false;
            mSexFemaleBtn
                    .setBackgroundResource(R.drawable.check_style01_normal);
            mSexMaleBtn
                    .setBackgroundResource(R.drawable.check_style01_focused);
        }
        // The concatenation turns whatever getDepartment returns into display text.
        mDepartmentTv.setText(mUserBean.getDepartment() + "");

        if (mUserBean.getWorkId() == null || mUserBean.getWorkId().equals("")) {
            mWorkIdEt.setText("");
        } else {
            mWorkIdEt.setText(mUserBean.getWorkId() + "");
        }

        if (mUserBean.getTitle() == null || mUserBean.getTitle().equals("")) {
            mTitleEt.setText("");
            mTitleEt.setHint("输入文本...");
        } else {
            mTitleEt.setText(mUserBean.getTitle() + "");
        }

        if (mUserBean.getBirthday() == null
                || mUserBean.getBirthday().equals("")) {
            mBirthdayEt.setText("");
            mBirthdayEt.setHint("点击选择日期...");
        } else {
            mBirthdayEt.setText(mUserBean.getBirthday() + "");
        }

        // Unlike the optional fields, email and mobile get no hint; a null value just becomes
        // empty text.
        mMailEt.setText(mUserBean.getEmail() == null ? "" : mUserBean.getEmail());

        mMobilePhoneEt.setText(mUserBean.getMobilePhone() == null ? "" : mUserBean.getMobilePhone());
        if (mUserBean.getCellPhone() == null
                || mUserBean.getCellPhone().equals("")) {
            mCellPhoneEt.setText("");
            mCellPhoneEt.setHint("输入文本...");
        } else {
            mCellPhoneEt.setText(mUserBean.getCellPhone() + "");
        }

        if (mUserBean.getAddress() == null
                || mUserBean.getAddress().equals("")) {
            mAddrEt.setText("");
            mAddrEt.setHint("输入文本...");
        } else {
            mAddrEt.setText(mUserBean.getAddress() + "");
        }

        if (mUserBean.getFavorite() == null
                || mUserBean.getFavorite().equals("")) {
            mFavoriteEt.setText("");
            mFavoriteEt.setHint("输入文本...");
        } else {
            mFavoriteEt.setText(mUserBean.getFavorite() + "");
        }

        if (mUserBean.getSignature() == null
                || mUserBean.getSignature().equals("")) {
            mSignatureEt.setText("");
            mSignatureEt.setHint("输入文本...");
        } else {
            // The signature is parsed as HTML, so markup renders as styled text and an entity like
            // &amp; shows as &. Submit reads back the plain displayed text.
            mSignatureEt.setText(Html.fromHtml(mUserBean.getSignature() + ""));
        }

        if (mUserBean.getNote() == null || mUserBean.getNote().equals("")) {
            mNoteEt.setText("");
            mNoteEt.setHint("输入文本...");
        } else {
            mNoteEt.setText(mUserBean.getNote() + "");
        }
        // 构建电话视图
        createPhoneViews();
        // 构建邮箱视图
        createMailViews();
        // 构建其他信息视图
        createOtherInfoView();

    }

    /**
     * Rebuilds the phone rows from scratch; removeAllViews keeps repeated calls from stacking
     * duplicates. Each row inflates the shared item layout. generateOtherInfoBean later reads
     * child positions 0, 1 and 2 as label, editor and ID, so that layout must keep those
     * positions.
     */
    private void createPhoneViews() {
        mPhoneNumLl.setVisibility(View.VISIBLE);
        mPhoneNumLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<UserInfoOtherBean> otherInfo = mUserBean.getUserInfoOtherBeans();
        // An empty or null list leaves the container visible but with no rows.
        if (otherInfo == null || otherInfo.size() <= 0) {
            return;
        }
        for (int i = 0; i < otherInfo.size(); i++) {
            UserInfoOtherBean bean = otherInfo.get(i);
            if (bean == null) {
                continue;
            }
            // Only entries whose type is exactly "phone" appear here; the comparison is
            // case-sensitive.
            if (!bean.getType().equals("phone")) {
                continue;
            }
            View layout03 = inflater.inflate(
                    R.layout.act_updateuserinfo_otherinfo_item, null);
            TextView tvOhterPhone01 = (TextView) layout03
                    .findViewById(R.id.act_update_user_info_other_01_tv);
            EditText tvOhterPhoneEt = (EditText) layout03
                    .findViewById(R.id.act_update_user_info_other_et);
            TextView tvOhterPhoneId = (TextView) layout03
                    .findViewById(R.id.act_update_user_info_other_id_tv);
            String key = bean.getKey();
            // A full-width colon is appended unless the key already contains one after its first
            // character. For example, "家庭" becomes "家庭：" and "家庭：" stays as is. This label text,
            // colon included, is what submit sends back as the key.
            if (key.indexOf("：") > 0) {
                tvOhterPhone01.setText(key);
            } else {
                tvOhterPhone01.setText(key + "：");
            }
            tvOhterPhoneEt.setText(bean.getValue());
            tvOhterPhoneId.setText(bean.getId());
            // Only a flag of 1 makes the row editable, with the input background and a phone
            // keypad. Any other value shows a transparent, unfocusable field.
            int editable = bean.getEditable();
            if (editable == 1) {
                tvOhterPhoneEt.setBackgroundResource(R.drawable.common_input);
                tvOhterPhoneEt.setFocusable(true);
                tvOhterPhoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                tvOhterPhoneEt.setBackgroundResource(R.drawable.alpha_bg);
                tvOhterPhoneEt.setFocusable(false);
            }
            // The flag rides on the row as its tag so generateOtherInfoBean can return it
            // unchanged.
            layout03.setTag(Integer.valueOf(editable));

            mPhoneNumLl.addView(layout03);
        }
    }

    /**
     * Same construction as the phone rows, but for entries of type "email".
     */
    private void createMailViews() {

        mMailaddrLl.setVisibility(View.VISIBLE);
        mMailaddrLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<UserInfoOtherBean> otherInfo = mUserBean.getUserInfoOtherBeans();
        if (otherInfo == null || otherInfo.size() <= 0) {
            return;
        }
        for (int i = 0; i < otherInfo.size(); i++) {
            UserInfoOtherBean bean = otherInfo.get(i);
            if (bean == null) {
                continue;
            }
            if (!bean.getType().equals("email")) {
                continue;
            }
            View layoutOther = inflater.inflate(
                    R.layout.act_updateuserinfo_otherinfo_item, null);
            TextView tvOtherMail01 = (TextView) layoutOther
                    .findViewById(R.id.act_update_user_info_other_01_tv);
            EditText tvOtherMail = (EditText) layoutOther
                    .findViewById(R.id.act_update_user_info_other_et);
            TextView tvOhterMailId = (TextView) layoutOther
                    .findViewById(R.id.act_update_user_info_other_id_tv);
            String key = bean.getKey();
            if (key.indexOf("：") > 0) {
                tvOtherMail01.setText(key);
            } else {
                tvOtherMail01.setText(key + "：");
            }
            tvOtherMail.setText(bean.getValue());
            tvOhterMailId.setText(bean.getId());
            int editable = bean.getEditable();
            if (editable == 1) {
                tvOtherMail.setBackgroundResource(R.drawable.common_input);
                tvOtherMail.setFocusable(true);
                // Combines the text class with the email variation so the keyboard offers
                // email-friendly keys.
                tvOtherMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                tvOtherMail.setBackgroundResource(R.drawable.alpha_bg);
                tvOtherMail.setFocusable(false);
            }

            layoutOther.setTag(Integer.valueOf(editable));
            mMailaddrLl.addView(layoutOther);
        }
    }

    // 构建其他信息视图
    private void createOtherInfoView() {
        // Unlike the phone and email containers, this one is not made visible here. Editable
        // custom rows keep the layout's default input type.
        mOtherInfoLL.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<UserInfoOtherBean> list = mUserBean.getUserInfoOtherBeans();
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            UserInfoOtherBean bean = list.get(i);
            if (bean == null) {
                continue;
            }
            if (!bean.getType().equals("custom")) {
                continue;
            }
            View layout = inflater.inflate(
                    R.layout.act_updateuserinfo_otherinfo_item, null);

            TextView tvMail01 = (TextView) layout
                    .findViewById(R.id.act_update_user_info_other_01_tv);
            EditText tvMail = (EditText) layout
                    .findViewById(R.id.act_update_user_info_other_et);
            TextView tvOhterMailId = (TextView) layout
                    .findViewById(R.id.act_update_user_info_other_id_tv);

            String key = bean.getKey();
            if (key.indexOf("：") > 0) {
                tvMail01.setText(key);
            } else {
                tvMail01.setText(key + "：");
            }
            tvMail.setText(bean.getValue());

            tvOhterMailId.setText(bean.getId());
            int editable = bean.getEditable();
            if (editable == 1) {
                tvMail.setBackgroundResource(R.drawable.common_input);
                tvMail.setFocusable(true);
            } else {
                tvMail.setBackgroundResource(R.drawable.alpha_bg);
                tvMail.setFocusable(false);
            }
            // The int is autoboxed to an Integer tag, the same as the Integer.valueOf used in the
            // other two builders.
            layout.setTag(editable);
            mOtherInfoLL.addView(layout);
        }

    }

    /**
     * Reads back the three containers in order, phone then email then custom, producing one bean
     * per row. The type comes from the container, not the original entry. For example, two phone
     * rows, one email row and no custom rows yield a list of three in that order.
     */
    private List<UserInfoOtherBean> generateOtherInfoBean() {
        List<UserInfoOtherBean> list = new ArrayList<UserInfoOtherBean>();
        int phoneCount = mPhoneNumLl.getChildCount();
        for (int i = 0; i < phoneCount; i++) {
            UserInfoOtherBean bean = new UserInfoOtherBean();
            bean.setType("phone");
            LinearLayout ll = (LinearLayout) mPhoneNumLl.getChildAt(i);
            // The key is the label text, including any colon added when the row was built.
            String key = ((TextView) ll.getChildAt(0)).getText().toString();
            String value = ((EditText) ll.getChildAt(1)).getText().toString();

            String id = ((TextView) ll.getChildAt(2)).getText().toString();
            bean.setKey(key);
            bean.setValue(value);
            bean.setId(id);
            // The tag is turned back into an int through its string form; for example, Integer 1
            // becomes "1" and then 1.
            bean.setEditable(Integer.parseInt(ll.getTag().toString()));
            CommonUtils.log("i", "mPhoneNumLl=>", "" + id);
            list.add(bean);
        }
        int mailCount = mMailaddrLl.getChildCount();
        for (int i = 0; i < mailCount; i++) {
            UserInfoOtherBean bean = new UserInfoOtherBean();
            bean.setType("email");
            LinearLayout ll = (LinearLayout) mMailaddrLl.getChildAt(i);
            String key = ((TextView) ll.getChildAt(0)).getText().toString();
            String value = ((EditText) ll.getChildAt(1)).getText().toString();

            String id = ((TextView) ll.getChildAt(2)).getText().toString();
            bean.setKey(key);
            bean.setValue(value);
            bean.setId(id);
            bean.setEditable(Integer.parseInt(ll.getTag().toString()));
            CommonUtils.log("i", "mMailaddrLl=>", "" + id);
            list.add(bean);
        }
        int otherCount = mOtherInfoLL.getChildCount();
        for (int i = 0; i < otherCount; i++) {
            UserInfoOtherBean bean = new UserInfoOtherBean();
            bean.setType("custom");
            LinearLayout ll = (LinearLayout) mOtherInfoLL.getChildAt(i);
            String key = ((TextView) ll.getChildAt(0)).getText().toString();
            String value = ((EditText) ll.getChildAt(1)).getText().toString();

            String id = ((TextView) ll.getChildAt(2)).getText().toString();
            bean.setKey(key);
            bean.setValue(value);
            bean.setId(id);
            bean.setEditable(Integer.parseInt(ll.getTag().toString()));
            CommonUtils.log("i", "mOtherInfoLL=>", "" + id);
            list.add(bean);
        }
        return list;
    }

    // 生成对话框
    private void buildDateOrTimeDialog() {
        // 默认显示日期
        mDataFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Opens on mCalendar's date. Calendar months and the dialog's month argument are both
        // zero-based, so the value passes straight through.
        DatePickerDialog datePickerDlg = new DatePickerDialog(mContext,
                listener, mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDlg.show();
    }

    /**
     * Stores the picked date in mCalendar so the next dialog opens on it, then shows it in the
     * birthday field.
     */
    private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                              int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            // monthOfYear is zero-based like Calendar.MONTH, so March arrives as 2.
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        }
    };

    private void updateDate() {
        // For example, year 1990, month 2 and day 5 display as "1990-03-05".
        mBirthdayEt.setText(mDataFormat.format(mCalendar.getTime()));
    }

    /**
     * Shows a waiting dialog, then calls ContactApi.getUserInfo off the UI thread. A "success"
     * result triggers refreshBaseInfo; any other result goes, with the API's response code, to
     * TabMainActivity.mInstance.handleResultInfo.
     */
    private class GetInfoAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        ContactApi contactApi = new ContactApi();

        @Override
        protected void onPreExecute() {
            dlg = new WaitingDialog(mContext, "正在获取信息");
            dlg.showDlg();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = contactApi.getUserInfo();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            dlg.closeDlg();
            // Only the exact string "success" counts as a successful load.
            if (result.equals("success")) {
                refreshBaseInfo();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result,
                        contactApi.getResponseCode());
            }
        }
    }

    /**
     * The field initializers run on the UI thread when the submit handler constructs the task, so
     * the dialog and the bean are fixed at that point.
     */
    public class UpdateUserInfoTask extends
            AsyncTask<Object, String, String> {
        WaitingDialog dlg = new WaitingDialog(mContext, "正在提交信息");

        UserInfoApi userInfoApi = new UserInfoApi();
        /**
         * Keeps its own reference, so a later submit replacing mNewUserBean, or onDestroy clearing
         * it, does not change what this task sends.
         */
        private final UserBean newUserBean = mNewUserBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Runs off the UI thread; onPostExecute decides the outcome from the returned string.
            String str = userInfoApi.updateInfo(newUserBean, 1);
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            if ("success".equals(result)) {
                // Restores the field to this task's bean so the copy below reads the submitted
                // values even if the field changed meanwhile.
                mNewUserBean = newUserBean;
                new HyCloudToast().show("修改成功");
                // The account follows the login identifier. If it matched the old mobile, it
                // becomes the new mobile; otherwise, if it matched the old email, it becomes the
                // new email. This must run before the setters below overwrite the old values. For
                // example, with old mobile A and new mobile B, an account equal to A becomes B.
                if (mUserBean.getAccount()
                        .equals(mUserBean.getMobilePhone())) {
                    mUserBean.setAccount(mNewUserBean.getMobilePhone());
                } else if (mUserBean.getAccount().equals(
                        mUserBean.getEmail())) {
                    mUserBean.setAccount(mNewUserBean.getEmail());
                }
                mUserBean.setBirthday(mNewUserBean.getBirthday());
                mUserBean.setTitle(mNewUserBean.getTitle());

                mUserBean.setEmail(mNewUserBean.getEmail());
                mUserBean.setMobilePhone(mNewUserBean.getMobilePhone());
                mUserBean.setCellPhone(mNewUserBean.getCellPhone());

                mUserBean.setAddress(mNewUserBean.getAddress());
                mUserBean.setFavorite(mNewUserBean.getFavorite());
                mUserBean.setNote(mNewUserBean.getNote());

                // The extra entries rebuilt from the rows replace the stored list.
                mUserBean.setUserInfoOtherBeans(mNewUserBean
                        .getUserInfoOtherBeans());
                mUserBean.setSignature(mNewUserBean.getSignature() + "");
                mUserBean.setSex(mNewUserBean.getSex());
                // refreshFlag 1 tells the caller the profile changed.
                Intent intentBack = getIntent();
                intentBack.putExtra("refreshFlag", 1);
                setResult(Activity.RESULT_OK, intentBack);
                finish();
            } else {
                // On failure the screen stays open with the typed values intact, so the user can
                // retry.
                TabMainActivity.mInstance.handleResultInfo(mContext, result,
                        userInfoApi.getResponseCode());
            }
            super.onPostExecute(result);
        }

    }

    @Override
    protected void onDestroy() {
        // The pending submit bean is dropped with the activity. A running submit task keeps its
        // own reference to it.
        mNewUserBean = null;
        super.onDestroy();
        System.gc();
    }
}
