/*
 * Builds one of several warning dialogs from two layouts. Most constructors inflate
 * warning_dialog_view and reveal optional parts: the message text, a check box with its label, an
 * edit field, or a block of expiry contacts. The String constructor instead uses send_message_dlg,
 * whose button and edit views have their own "_send" ids. Each constructor assigns only the fields
 * it uses, so a later getter or setter works only if the chosen constructor set that field. For
 * example, isChecked needs a constructor called with showCheckBox true, and the EditText methods
 * need showEdit true or the send-message form. Callers then set texts and attach listeners, and
 * each new listener replaces the one before it.
 */
package com.lanvolia.android.zhiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

public class HyWarningDialog extends Dialog
{
	private Button mSureBtn;
	private Button mCancelBtn;
	private TextView mTitleTv;
	private TextView mMessageTv;
	private EditText mMessageEt;
	private LinearLayout mDefaultLl;
	private CheckBox mDefaultCb;
	private TextView mDefaultMessageTv;

	public HyWarningDialog(Context context)
	{
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.warning_dialog_view);

		this.mSureBtn = (Button) findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button) findViewById(R.id.warning_dialog_cancel_btn);
		this.mTitleTv = (TextView) findViewById(R.id.warning_dialog_title_tv);
		
		this.mMessageTv = (TextView) findViewById(R.id.warning_dialog_message_tv);
		
		// This form always shows the message text and leaves the check box and edit fields
		// unassigned.
		this.mMessageTv.setVisibility(View.VISIBLE);
	}
	
	public HyWarningDialog(Context context,String message)
	{
		super(context, R.style.MyDialog);
		// This form switches to send_message_dlg and leaves mTitleTv and mMessageTv null, so only
		// the button and EditText methods apply to it.
		super.setContentView(R.layout.send_message_dlg);

		this.mSureBtn = (Button) findViewById(R.id.warning_dialog_sure_btn_send);
		this.mCancelBtn = (Button) findViewById(R.id.warning_dialog_cancel_btn_send);
		
		this.mMessageEt = (EditText) findViewById(R.id.warning_dialog_message_et_send);
	}
	
	public HyWarningDialog(Context context,boolean showMessage,boolean showCheckBox,boolean showEdit)
	{
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.warning_dialog_view);

		this.mSureBtn = (Button) findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button) findViewById(R.id.warning_dialog_cancel_btn);
		this.mTitleTv = (TextView) findViewById(R.id.warning_dialog_title_tv);
		
		this.mMessageTv = (TextView) findViewById(R.id.warning_dialog_message_tv);
		// When showMessage is false nothing hides the message view, so it keeps whatever
		// visibility the layout gives it.
		if (showMessage)
			this.mMessageTv.setVisibility(View.VISIBLE);
		
		if (showCheckBox)
		{
			// The row container is assigned only in this branch, so setCheckBoxVisible,
			// setChecked, setCheckMessage and setCbMessageClickListener also need showCheckBox to
			// have been true.
			this.mDefaultLl = (LinearLayout) findViewById(R.id.warning_dialog_default_ll);
			this.mDefaultLl.setVisibility(View.VISIBLE);
			this.mDefaultCb = (CheckBox) findViewById(R.id.warning_dialog_default_cb);
			this.mDefaultMessageTv = (TextView) findViewById(R.id.warning_dialog_default_message_tv);
			
		}
		
		if (showEdit)
		{
			this.mMessageEt = (EditText) findViewById(R.id.warning_dialog_message_et);
			// The field is shown here with the layout's line count until setLines changes it.
			this.mMessageEt.setVisibility(View.VISIBLE);
		}

	}
	

	//仅仅一个问题提示
	public HyWarningDialog(Context context,boolean showCheckBox)
	{
		// This behaves like the three-flag form with showMessage true and showEdit false.
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.warning_dialog_view);
		
		this.mSureBtn = (Button)findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button)findViewById(R.id.warning_dialog_cancel_btn);
		this.mTitleTv = (TextView)findViewById(R.id.warning_dialog_title_tv);
		
		this.mMessageTv = (TextView)findViewById(R.id.warning_dialog_message_tv);
		this.mMessageTv.setVisibility(View.VISIBLE);
		
		if (showCheckBox)
		{
			this.mDefaultLl = (LinearLayout)findViewById(R.id.warning_dialog_default_ll);
			this.mDefaultLl.setVisibility(View.VISIBLE);
			this.mDefaultCb = (CheckBox)findViewById(R.id.warning_dialog_default_cb);
			this.mDefaultMessageTv = (TextView)findViewById(R.id.warning_dialog_default_message_tv);
		}
	}
	
	//仅仅一个问题提示
	public HyWarningDialog(Context context,boolean showCheckBox,boolean showCancelBtn)
	{
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.warning_dialog_view);
		
		this.mSureBtn = (Button)findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button)findViewById(R.id.warning_dialog_cancel_btn);
		this.mTitleTv = (TextView)findViewById(R.id.warning_dialog_title_tv);
		
		this.mMessageTv = (TextView)findViewById(R.id.warning_dialog_message_tv);
		this.mMessageTv.setVisibility(View.VISIBLE);
		
		if (showCheckBox)
		{
			this.mDefaultLl = (LinearLayout)findViewById(R.id.warning_dialog_default_ll);
			this.mDefaultLl.setVisibility(View.VISIBLE);
			this.mDefaultCb = (CheckBox)findViewById(R.id.warning_dialog_default_cb);
			this.mDefaultMessageTv = (TextView)findViewById(R.id.warning_dialog_default_message_tv);
		}
		
		// GONE removes the cancel button entirely and leaves only the confirm button.
		if (showCancelBtn)
			this.mCancelBtn.setVisibility(View.VISIBLE);
		else this.mCancelBtn.setVisibility(View.GONE);
	}
	
	public HyWarningDialog(Context context,String expireInfo,String serviceQQ,String servicePhone,String serviceMail)
	{
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.warning_dialog_view);
		
		this.mSureBtn = (Button)findViewById(R.id.warning_dialog_sure_btn);
		this.mCancelBtn = (Button)findViewById(R.id.warning_dialog_cancel_btn);
		this.mTitleTv = (TextView)findViewById(R.id.warning_dialog_title_tv);
		
		// mMessageTv stays null in this form, so the expiry text is written through the views
		// below and not through setMessage.
		RelativeLayout expireRl = (RelativeLayout)findViewById(R.id.warning_dialog_expire_rl);
		expireRl.setVisibility(View.VISIBLE);
		
		TextView titleTv = (TextView)findViewById(R.id.warning_dialog_top_info_tv);
		TextView serviceQQTv = (TextView)findViewById(R.id.warning_dialog_top_service_qq_tv);
		TextView servicePhoneTv = (TextView)findViewById(R.id.warning_dialog_top_service_phone_tv);
		TextView serviceMailTv = (TextView)findViewById(R.id.warning_dialog_top_service_mail_tv);
		
		titleTv.setText(expireInfo);
		// Each contact line is shown only for a non-null, non-empty value and gets a Chinese
		// prefix; a missing value hides its line with GONE. For example, a phone-only contact
		// shows a single line.
		if (serviceQQ != null && !serviceQQ.equals(""))
		{
			serviceQQTv.setText("客服QQ："+serviceQQ);
		}
		else serviceQQTv.setVisibility(View.GONE);
		if (servicePhone != null && !servicePhone.equals(""))
		{
			servicePhoneTv.setText("客服电话："+servicePhone);
		}
		else servicePhoneTv.setVisibility(View.GONE);
		if (serviceMail != null && !serviceMail.equals(""))
		{
			serviceMailTv.setText("客服邮箱："+serviceMail);
		}
		else serviceMailTv.setVisibility(View.GONE);
		this.mCancelBtn.setVisibility(View.GONE);
		// 登录时的到期提示只需关闭；TabMainActivity另设确定按钮的处理
		this.mSureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Both setContentView overrides just forward to Dialog and change nothing.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
	}
	
	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
	}
	
	public Button getSureBtn()
	{
		return mSureBtn;
	}

	public Button getCancelBtn()
	{
		return mCancelBtn;
	}

	public void setTitle(String title)
	{
		mTitleTv.setText(title);
	}
	
	public void setMessage(String message)
	{
		mMessageTv.setText(message);
	}
	
	public boolean isChecked()
	{
		return mDefaultCb.isChecked();
	}
	
	public void setCheckMessage(String message)
	{
		mDefaultMessageTv.setText(message);
	}
	
	public void setCheckBoxVisible(boolean showFlag)
	{
		if (showFlag)
		{
			this.mDefaultLl.setVisibility(View.VISIBLE);
		}
		else 
		{
			this.mDefaultLl.setVisibility(View.GONE);
		}
	}
	
	public void setChecked(boolean checked)
	{
		mDefaultCb.setChecked(checked);
	}
	
	public void setText(String msg){
		mMessageEt.setText(msg);
		// The cursor is first put at 0, which is valid even for empty text, then moved to the end
		// when msg has characters; for "abc" it ends at 3.
		mMessageEt.setSelection(0);
		if (msg!=null && !msg.equals("")) {
			mMessageEt.setSelection(msg.length());
		}
		
	}
	
	public void setHint(String msg){
		mMessageEt.setHint(msg);
	}
	
	
	public String getMessageEtText(){
		// Trims leading and trailing whitespace, so input made only of spaces comes back as "".
		// getMessageEtAllowSpace returns the text unchanged.
		return mMessageEt.getText().toString().trim();
	}
	
	public String getMessageEtAllowSpace(){
		return mMessageEt.getText().toString();
	}
	
	public void setLines(int lines){
		mMessageEt.setLines(lines);
	}
	
	public void setCbMessageClickListener(){
		// Lets a tap on the label text flip the check box as well as a tap on the box itself.
		this.mDefaultMessageTv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				HyWarningDialog.this.mDefaultCb.toggle();
			}});
	}
	
	public void setSureClickListener(View.OnClickListener listener, Object tag,
			String sureBtnText)
	{
		// The text and tag change only when the listener is non-null. The tag lets one shared
		// listener tell which dialog was confirmed through v.getTag().
		if (listener != null)
		{
			this.mSureBtn.setText(sureBtnText);
			this.mSureBtn.setTag(tag);
			this.mSureBtn.setOnClickListener(listener);
		}
	}

	public void setCancelClickListener(View.OnClickListener listener,
			Object tag, String cancelBtnText)
	{
		if (listener != null)
		{
			this.mCancelBtn.setText(cancelBtnText);
			this.mCancelBtn.setTag(tag);
			this.mCancelBtn.setOnClickListener(listener);
		}
	}

	public void setSureClickListener(View.OnClickListener listener)
	{
		if (listener != null)
		{
			this.mSureBtn.setOnClickListener(listener);
		}
	}
	
	public void setSureBtnText(String text)
	{
		// Unlike the listener setters, these change only the label and leave the current handler
		// alone.
		this.mSureBtn.setText(text);
	}
	
	public void setCancelBtnText(String text)
	{
		this.mCancelBtn.setText(text);
	}
	public void setCancelClickListener(View.OnClickListener listener)
	{
		if (listener != null)
		{
			this.mCancelBtn.setOnClickListener(listener);
		}
	}
}
