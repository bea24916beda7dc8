/*
 * Shows the fixed account-activation legal statement on a screen with no title bar. The top-bar
 * back button only finishes this activity and returns to the screen that opened it.
 */
package com.lanvolia.android.zhiku.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

/**
 * 激活帐号时查看的法律声明
 */
public class ActiveLawInfoActivity extends BaseActivity {
	/**
	 * The statement is a constant in code, not a layout resource, and onCreate puts it into the
	 * TextView.
	 */
	private static final String LAW_INFO = "欢迎使用知库。激活帐号前，请仔细阅读以下声明：\n\n"
			+ "一、知库帐号仅供贵公司授权的员工本人使用，请妥善保管帐号和密码，因保管不当造成的损失由您自行承担。\n\n"
			+ "二、您通过知库上传、分享和发布的文件与信息，须遵守国家法律法规和公司的规章制度，不得含有违法、侵权或泄露他人隐私的内容。\n\n"
			+ "三、您的资料保存在贵公司使用的服务器上，除法律法规另有规定外，不会提供给任何第三方。\n\n"
			+ "四、因网络、设备故障或不可抗力造成的服务中断或资料丢失，我们将尽力协助恢复，但不承担由此产生的间接损失。\n\n"
			+ "五、勾选同意并激活帐号，即表示您已阅读并接受以上声明。";

	private Button mBackBtn;
	private TextView mLawInfoTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_active_lawinfo);

		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mLawInfoTv = (TextView) findViewById(R.id.act_active_lawinfo_tv);

		mLawInfoTv.setText(LAW_INFO);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到激活帐号界面
				finish();
			}
		});
	}
}
