/*
 * Edits the note text for ChainGenerateActivity. onCreate reads the current note from the "data"
 * extra, and setViews either fills the field with it or shows a hint, then focuses the field and
 * opens the keyboard. Submit writes the edited text back under "data" and returns RESULT_OK; back
 * finishes without setting a result.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.utils.CommonUtils;

/**
 * 输入文件备注信息
 * 
 *
 */
public class ChainGenerateInputActivity extends BaseActivity {
	
	private String mNoteStr = "";
	private EditText mInputEt;
	private Button mBackBtn;
	private Button mSubmitBtn;
	private CommonUtils mCommonUtils = null;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.act_chain_input);  
        // This is null if the caller left out the extra; setViews treats null and empty the same
        // way.
        mNoteStr = getIntent().getStringExtra("data");
        mCommonUtils = new CommonUtils();
        findViews();  
        setViews();  
    }  
	
	private void findViews(){
		mInputEt = (EditText) findViewById(R.id.act_chian_topbar_input_note_et);
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.tabact_main_topbar_right_btn);
	}
	
	private void setViews(){
		mBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		if(mNoteStr != null && !mNoteStr.equals("")){
			mInputEt.setText(mNoteStr);
		}else{
			mInputEt.setText("");
			mInputEt.setHint("输入内容");
		}
		// The field is focused before the keyboard is requested, so typed input goes into it.
		mInputEt.requestFocus();
		mCommonUtils.showKeyBoard(this, true);
	}
	
	private OnClickListener onClick = new OnClickListener() {  
		  
        @Override  
        public void onClick(View v) {  
            switch (v.getId()) {  
            case R.id.tabact_main_topbar_back_btn:// 返回，结束当前activity  
                // No setResult is made here, so the caller receives a cancelled result and keeps
                // its previous note.
                ChainGenerateInputActivity.this.finish();  
                break;  
            case R.id.tabact_main_topbar_right_btn:// 提交  
            	mNoteStr = mInputEt.getText().toString();
            	// The launching Intent is reused as the result, with its "data" extra overwritten
            	// by the edited text that ChainGenerateActivity reads in onActivityResult.
            	Intent intent = getIntent();  
         	   intent.putExtra("data", mNoteStr);  
         	   setResult(RESULT_OK, intent);  
            	finish();
            	break;
            default:  
                break;  
            }  
        }  
    };  
}
