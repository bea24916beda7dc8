/*
 * Collects the settings for a new external share link to one remote item and submits them.
 * onCreate reads the item's name, remote id and type from the launching Intent and creates a
 * four-character extraction code; findViews has to run before setViews, which uses the views it
 * finds. The expiry is picked in a dialog, and the note is edited in ChainGenerateInputActivity
 * and comes back through onActivityResult; both store the choice in a field and call refreshUI.
 * Submit runs GenerateChainAsyncTask, which posts every field through ChainApi off the UI thread.
 * On "success" it opens ChainDetailActivity for the new link and finishes; any other result is
 * shown as a toast.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.api.ChainApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 外链生成
 * 
 */
public class ChainGenerateActivity extends BaseActivity {
	
	/**
	 * Request code for the note editor, passed to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	private final static int RESULT_EDIT_NOTE_CODE = 3021;	//修改备注
	private String mObjRemoteId;	//目标id
	private String mObjName;		//目标名称
	/**
	 * Defaults to 0 when the extra is missing; 0 sends the remote id as the third argument of
	 * chainGeneratePost, and any other value sends it as the fourth.
	 */
	private int mObjType;			//目标类型
	private Context mContext;
	private TextView mFileNameTv;	//文件名
	private TextView mCodeTv;		//提取码
	/**
	 * Created once in onCreate, so the code on screen stays the same for the life of this activity
	 * and is the one that gets submitted.
	 */
	private String mCodeStr;		//提取码
	private TextView mExpireTv;		
	private TextView mNoteTv;
	private Button mBackBtn;
	private Button mSubmitBtn;
	private RelativeLayout mExpireLL;	//有效期
	private RelativeLayout mNoteLL;		//备注
	/**
	 * Only the values 1 and 2 are ever assigned, from dialog items 0 and 1; refreshUI shows "永久"
	 * for 1 and "30天" for anything else.
	 */
	private int mExpireType = 1;		//有效期  1-永久，2-30天
	/**
	 * Starts empty so that refreshUI shows the hint; it is replaced by whatever text the editor
	 * returns.
	 */
	private String mNoteStr = "";		//备注内容
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.act_chain_generate);  
        mContext = this;
        mObjName = getIntent().getStringExtra("obj_name");
        mObjRemoteId = getIntent().getStringExtra("obj_remote_id");
        mObjType = getIntent().getIntExtra("obj_type", 0);
        mCodeStr = CommonUtils.randomCharGet(4);
        findViews();  
        setViews();  
    }  
	
	private void findViews(){
		mFileNameTv = (TextView) findViewById(R.id.act_chain_generate_name_tv);
		mCodeTv = (TextView) findViewById(R.id.act_chain_generate_code_tv);
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_chain_generate_btn);
		mExpireLL = (RelativeLayout) findViewById(R.id.act_chain_generate_expire_rl);
		mNoteLL = (RelativeLayout) findViewById(R.id.act_chain_generate_note_rl);
		mExpireTv = (TextView) findViewById(R.id.act_chain_generate_expire_tv);
		mNoteTv = (TextView) findViewById(R.id.act_chain_generate_note_tv);
	}
	
	private void setViews(){
		mBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mExpireLL.setOnClickListener(onClick);
		mNoteLL.setOnClickListener(onClick);
		mFileNameTv.setText(mObjName);
		mCodeTv.setText(""+mCodeStr);
		// Fills the expiry and note rows from the current field values, so the first render
		// matches the defaults.
		refreshUI();
	}
	
	/**
	 * 刷新UI
	 */
	private void refreshUI(){
		if(mExpireType == 1){
			mExpireTv.setText("永久");
		}else{
			mExpireTv.setText("30天");
		}
		// A null note and an empty note both take the else branch, which clears the text and shows
		// the hint instead.
		if(mNoteStr != null && !mNoteStr.equals("")){
			mNoteTv.setText(mNoteStr);
		}else{
			mNoteTv.setText("");
			mNoteTv.setHint("输入内容");
		}
	}
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // The editor's back button finishes without calling setResult, so the result code is not
        // RESULT_OK and the old note stays.
        if (resultCode == RESULT_OK) {  
            switch (requestCode) {  
            case RESULT_EDIT_NOTE_CODE:// 修改备注
            	// The editor returns its text under the same "data" key that is used to send the
            	// note to it.
            	mNoteStr = data.getExtras().getString("data");
            	refreshUI();
            	break;  
            default:  
                break;  
            }  
        }  
    }  
	
	private OnClickListener onClick = new OnClickListener() {  
		  
        @Override  
        public void onClick(View v) {  
            switch (v.getId()) {  
            case R.id.tabact_main_topbar_back_btn:// 返回，结束当前activity  
                ChainGenerateActivity.this.finish();  
                break;  
            case R.id.act_chain_generate_btn:// 提交  
            	new GenerateChainAsyncTask().execute();
            	break;
            case R.id.act_chain_generate_expire_rl:// 有效期  
            	new AlertDialog.Builder(ChainGenerateActivity.this)
            	.setTitle("选择有效期")
				.setItems(new String[] { "永久", "30天", "取消" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index into the item array; index 2 ("取消") matches
								// no case, so the expiry is left as it was and the dialog just
								// closes.
								switch (which) {
								case 0:
									mExpireType = 1;
									refreshUI();
									break;
								case 1:
									mExpireType = 2;
									refreshUI();
									break;
								}

							}

						}).create().show();
            	break;
            case R.id.act_chain_generate_note_rl:// 备注 
            	Intent intent = new Intent(mContext, ChainGenerateInputActivity.class);
            	// The current note is sent so the editor opens with it already filled in.
            	intent.putExtra("data", mNoteStr);
            	startActivityForResult(intent, RESULT_EDIT_NOTE_CODE);
            	break;
            default:  
                break;  
            }  
        }  
    };  
    
    /**
     * 生成外链
     *
     */
    private class GenerateChainAsyncTask extends AsyncTask<String, String, String> {  
    	
    	 /**
    	  * Created in onPreExecute and read again in onPostExecute to get the remote id of the
    	  * newly created link.
    	  */
    	 ChainApi chainAPi = null;
    	 WaitingDialog dlg = null;
    	 
		@Override  
        protected void onPreExecute() { 
			super.onPreExecute();
        	dlg = new WaitingDialog(mContext, "正在加载");
        	dlg.showDlg();
        	chainAPi = new ChainApi();
        } 
		
		@Override  
        protected String doInBackground(String... params) {  
			String message = "";
			// With type 0 the id goes in the third slot and an empty string in the fourth; any
			// other type swaps them.
			if(mObjType == 0){
				message = chainAPi
				.chainGeneratePost(mObjName, mObjRemoteId, "", mCodeStr, mNoteStr, mExpireType);
			}else{
				message = chainAPi
				.chainGeneratePost(mObjName, "", mObjRemoteId, mCodeStr, mNoteStr, mExpireType);
			}
			return message;
        }  
  
        /** 
         * 请求完成后界面显示结果 
         */  
        @Override  
        protected void onPostExecute(String result) {
        	dlg.closeDlg();
			// chainGeneratePost returns "success", or else a message that is shown to the user as
			// it is.
			if (result.equals("success")) {
				Intent intent = new Intent(mContext, ChainDetailActivity.class);
				// Appending "" turns the remote id into a String before it is put under
				// "chain_id".
				intent.putExtra("chain_id", chainAPi.getChainRemoteId() + "");
				startActivity(intent);
				// Finishing takes this form off the back stack, so going back from the detail
				// screen does not return to it.
				ChainGenerateActivity.this.finish();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
        	super.onPostExecute(result);  
        }  
    }  
}
