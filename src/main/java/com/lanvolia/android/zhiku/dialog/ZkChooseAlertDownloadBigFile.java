/*
 * Lets the user pick a size threshold for large-download alerts: always, 5 MiB, 10 MiB or off. The
 * size is read and saved as a long through WifiController; 0 means always and -1 means off. Each
 * choice is also shown as a label in a TextView passed in by the caller. The constructor reads the
 * stored size to preselect a radio button and set that label. Tapping either a row or its radio
 * button checks that button, updates the label, saves the size and closes the dialog.
 */
package com.lanvolia.android.zhiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.utils.WifiController;

public class ZkChooseAlertDownloadBigFile extends Dialog {
	/*全提醒*/
	private TableRow mAllTr;
	private RadioButton mAllRb;
	/*5M提醒*/
	private TableRow m5Tr;
	private RadioButton m5Rb;
	/*10M提醒*/
	private TableRow m10Tr;
	private RadioButton m10Rb;
	/*关闭*/
	private TableRow mCloseTr;
	private RadioButton mCloseRb;
	private WifiController mWifiController = new WifiController();
	/*显示的控件*/
	private TextView mAlertSizeTv = null;
	
	// 选择（全部不提醒/指定大小）的时候 触发本函数
	private android.view.View.OnClickListener onChoose = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Assumes each row holds its RadioButton at child index 1, so any change to a row's
			// layout must keep the button in that position.
			TableRow tableRow = (TableRow) v;
			RadioButton rb = (RadioButton) tableRow.getChildAt(1);
			// getRbNumber maps the button back to bytes; the 5M button gives 5*1024*1024 =
			// 5242880, which is then shown as "5M" and saved.
			setChoose(rb);
			setAlertSize(getRbNumber(rb));
			mWifiController.setAlertSize(getRbNumber(rb));
			ZkChooseAlertDownloadBigFile.this.dismiss();
		}
	};
	//选中黄色小点的时候触发本函数
	private android.view.View.OnClickListener onRbChoose = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			setChoose(rb);
			setAlertSize(getRbNumber(rb));
			mWifiController.setAlertSize(getRbNumber(rb));
			ZkChooseAlertDownloadBigFile.this.dismiss();
			
		}
	};
	
	public ZkChooseAlertDownloadBigFile(Context context,TextView tv) {
		super(context, R.style.MyDialog);
		super.setContentView(R.layout.choose_alert_download_big_file);
		mAlertSizeTv = tv;
		// init must run before the preselection, because getRadioButton and setChoose read the
		// button fields it assigns.
		init();
		// A stored size outside the four known values gets no button from getRadioButton, and
		// setAlertSize leaves the label unchanged for it.
		setChoose(getRadioButton(mWifiController.getAlertSize()));
		setAlertSize(mWifiController.getAlertSize());
	}
	
	private void init() {
		mAllTr = (TableRow) findViewById(R.id.choose_alert_download_big_file_all_tr);
		mAllTr.setOnClickListener(onChoose);

		m5Tr = (TableRow) findViewById(R.id.choose_alert_download_big_file_5_tr);
		m5Tr.setOnClickListener(onChoose);

		m10Tr = (TableRow) findViewById(R.id.choose_alert_download_big_file_10_tr);
		m10Tr.setOnClickListener(onChoose);

		mCloseTr = (TableRow) findViewById(R.id.choose_alert_download_big_file_close_tr);
		mCloseTr.setOnClickListener(onChoose);

		mAllRb = (RadioButton) findViewById(R.id.choose_alert_download_big_file_all_rb);
		mAllRb.setOnClickListener(onRbChoose);
		
		m5Rb = (RadioButton) findViewById(R.id.choose_alert_download_big_file_5_rb);
		m5Rb.setOnClickListener(onRbChoose);

		m10Rb = (RadioButton) findViewById(R.id.choose_alert_download_big_file_10_rb);
		m10Rb.setOnClickListener(onRbChoose);

		mCloseRb = (RadioButton) findViewById(R.id.choose_alert_download_big_file_close_rb);
		mCloseRb.setOnClickListener(onRbChoose);
	}
	
	@Override
	public void show() {
		
		super.show();
	}
	
	public void setAlertSize(long size) {
		// Only exact matches change the label; 10485760 (10*1024*1024) shows "10M", and any other
		// size keeps the previous text.
		if (size==0) {
			mAlertSizeTv.setText("始终提醒");
		}else if (size==-1) {
			mAlertSizeTv.setText("关闭提醒");
		}else if (size==5*1024*1024) {
			mAlertSizeTv.setText("5M");
		}else if (size==10*1024*1024) {
			mAlertSizeTv.setText("10M");
		}
	}
	
	public void setChoose(RadioButton rb) 
	{
		// Unchecking all four first leaves only rb selected, since nothing else in this class
		// links the buttons.
		mAllRb.setChecked(false);
		m5Rb.setChecked(false);
		m10Rb.setChecked(false);
		mCloseRb.setChecked(false);
		rb.setChecked(true);
	}
	
	public RadioButton getRadioButton(long size) {
		if (size==0) {
			return mAllRb;
		}else if (size==-1) {
			return mCloseRb;
		}else if (size==5*1024*1024) {
			return m5Rb;
		}else if (size==10*1024*1024) {
			return m10Rb;
		}else {
			return null;
		}
	}
	
	public long getRbNumber(RadioButton rb) {
		// Starts at -1, so a button matching none of the four ids counts as the off setting.
		long num = -1;
		if (rb.getId()==mAllRb.getId()) {
			num=0;
		}else if(rb.getId()==m5Rb.getId()){
			num = 5*1024*1024;
		}else if(rb.getId()==m10Rb.getId()){
			num = 10*1024*1024;
		}else if(rb.getId()==mCloseRb.getId()){
			num = -1;
		}
		return num;
	}
}
