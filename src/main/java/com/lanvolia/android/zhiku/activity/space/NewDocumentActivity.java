/*
 * Provides a plain-text editor screen that loads a document, lets the user change it, and writes
 * the result to a cache file that it then hands to the upload API. onCreate calls initData, which
 * copies the intent extras into fields, and then findAndSetViews, which starts one of two
 * AsyncTasks to fill the editor: one reads mFileOldPath from local storage and the other downloads
 * the file to that path first. The save button and the back key lead to saveDocument or
 * backWarning. Both use checkisModified, which compares MD5 hashes against mFileOldPath, and both
 * end in back2Finish and fileUpload. A new document first goes through the naming dialog in
 * saveDocDlg.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.MD5Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/*
 文字文档编辑页面
 */
public class NewDocumentActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate and used as the owner Context for the warning dialogs.
     */
    private Context mContext;
    private final String DEFAULT_FILE_NAME = "新建文本文档";
    private final String DEFAULT_FILE_EXT = "txt";
    private String mFileId;
    private String mFileName;
    private String mCircleId;
    private String mFileExt;
    private String mPaasId;
    private String mFileOldPath;
    private int mDiskType;
    private int mFileSize;
    private String parentId;
    private Button mBackBtn;
    private Button mSaveBtn;
    private EditText mContentEt;
    private TextView mTitleTv;

    /**
     * Built from the external storage root when the class loads. onCreate creates this folder, but
     * the save, temp and download paths use FolderUtil.GENERAL_ZHIKU_CACHE instead.
     */
    public static final String GENERAL_ZHIKU_CACHE = Environment
            .getExternalStorageDirectory() + "/zhiku/cache/";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_newdoc);
        mContext = this;
        // The folder is created before any file work starts. mkdirs makes every missing parent,
        // and its result is ignored.
        createSdcardFolder(GENERAL_ZHIKU_CACHE);

        initData();
        findAndSetViews();
    }


    public static void createSdcardFolder(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Fills every document field from the intent. Later code treats a null or "-1" file id as the
     * marker for a new document.
     */
    private void initData() {
        mFileId = getIntent().getStringExtra("file_id");
        mFileName = getIntent().getStringExtra("file_name");
        mFileExt = getIntent().getStringExtra("file_ext");
        mPaasId = getIntent().getStringExtra("file_paas_id");
        mFileOldPath = getIntent().getStringExtra("file_path");
        mDiskType = getIntent().getIntExtra("disk_type", 0);
        // The size arrives as a long and is narrowed to int, so a value above 2147483647 wraps
        // around. The int is later sent as the end of the download range.
        mFileSize = (int) getIntent().getLongExtra("file_size", 0);
        mCircleId = getIntent().getStringExtra("circle_id");
        parentId = getIntent().getStringExtra("parent_id");

        // For a new document the title becomes the default name, the extension becomes txt and the
        // paas id is empty. These are the values that saveDocDlg and back2Finish start from.
        if (mFileId == null || mFileId.equals("-1")) {
            mFileName = DEFAULT_FILE_NAME;
            mFileExt = DEFAULT_FILE_EXT;
            mPaasId = "";
        }

    }

    private void findAndSetViews() {
        mContentEt = (EditText) findViewById(R.id.act_newdoc_et);
        mTitleTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);
        mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
        mSaveBtn = (Button) findViewById(R.id.tabact_main_topbar_save_btn);

        mBackBtn.setOnClickListener(onClick);
        mSaveBtn.setOnClickListener(onClick);

        mContentEt.requestFocus();
        // mCommonUtils is set by its field initializer, so it is already usable here even though
        // its declaration appears further down the class.
        mCommonUtils.showKeyBoard(this, true);
        mTitleTv.setText(mFileName);// 文件名

        // An existing document with a stored path is read from disk if that file is present.
        // Otherwise it is downloaded to the same path, so the next open finds it locally. The else
        // branch also starts the local task; that task returns "" when the path is empty, which
        // leaves only the hint in the editor.
        if (mFileOldPath != null && !mFileOldPath.equals("") && !mFileId.equals("-1")) {

            File f = new File(mFileOldPath);
            if (f.exists()) {

                new GetLocalTextAsyncTask().execute();
            } else {// 去云端获取文件

                new DownloadTextTask().execute(mFileId, mDiskType + "",
                        mCircleId, mFileSize + "", mFileOldPath);
            }

        } else {
            new GetLocalTextAsyncTask().execute();
        }

    }


    /*
    文件保存到SD卡
     */
    private void saveDocument() {

        // The SD card is checked first because every save path below writes a file to external
        // storage.
        if (!mCommonUtils.sdCardExist()) {
            new HyCloudToast().show("请检查SD卡状态");
            return;
        }

        final String fileContent = mContentEt.getText().toString();
        // Content that is only whitespace counts as empty. The user then sees a toast and stays in
        // the editor.
        if (fileContent != null && !fileContent.trim().equals("")) {// 保存到SD卡
            // fileName.mFileExt
            if (mFileId == null || mFileId.equals("-1")) {// 新建
                saveDocDlg(fileContent);
            } else {// 编辑文档
                // An edited document that matches the original byte for byte, by MD5, closes the
                // screen without writing or uploading anything.
                boolean modified = checkisModified();
                if (!modified) {
                    this.finish();
                    return;
                }

                // An existing document keeps its current name, so the upload overwrites it under
                // the same file id.
                back2Finish(mFileName, fileContent);

            }
        } else {
            new HyCloudToast().show("内容不能为空");
        }
    }


    /**
     * Needs a network connection. Without one, only a toast appears and the activity stays open,
     * so the typed text is not lost.
     */
    private void back2Finish(String fileName, String fileContent) {

        if (ListenNetState.haveInternet()) {
            // The path is cache folder + name + "." + extension. For example, the name "notes"
            // with txt gives ".../notes.txt".
            String filePath = FolderUtil.GENERAL_ZHIKU_CACHE + fileName + "."
                    + mFileExt;

            try {
                File lFile = new File(filePath);
                // Any earlier file with the same name is deleted first, so CommonUtils.save starts
                // from an absent file.
                lFile.delete();
            } catch (Exception e) {
            }
            CommonUtils.save(filePath, fileContent);

            // Any preview screens still open are closed before this one finishes, so the user does
            // not go back to a view of the old content.
            if (PreviewFileWebViewActivity.mInstance != null) {
                PreviewFileWebViewActivity.mInstance.finish();
            }
            if (PreviewFileActivity.mInstance != null) {
                PreviewFileActivity.mInstance.finish();
            }

            // The upload receives the cache path just written. For a new document the file id
            // passed on is still null or "-1".
            fileUpload(mFileId, mPaasId, filePath);
            this.finish();

        } else {
            new HyCloudToast()
                    .show("网络连接失败，请检查网络设置");

        }
    }

    /*
    文件上传
     */
    private void fileUpload(String mFileId, String mFilePaasId, String mFilePath) {
        // Does nothing if the cache file is missing, for example when CommonUtils.save failed to
        // create it.
        CommonUtils.log("i", "NEW_DOCUMENT_RESULT****", mFilePath);
        File file = new File(mFilePath);

        if (file.exists()) {
            // Disk type 1 maps to upload type 1, and every other disk type maps to 2.
            int type = 1;
            if (mDiskType != 1) {
                type = 2;
            }

            FcommonApi fAPI = new FcommonApi();
            // Root-like parent ids ("-1", "0" or empty) become "0", or become "" when the disk
            // type is 0. For example, disk type 0 with parent "-1" sends "", and disk type 1 with
            // parent "" sends "0".
            if (parentId.equals("-1") || parentId.equals("0")
                    || parentId.equals("")) {
                parentId = "0";
                if (mDiskType == 0) {
                    parentId = "";
                }
            }
            fAPI.uploadFile(mFileId, file.getName(), parentId, type,
                    mCircleId, file.getPath(), "");
            // The toast is shown as soon as uploadFile returns.
            new HyCloudToast().show("文件已添加到传输管理");
        }
    }


    /*
    文件另存为dialog
     */
    private void saveDocDlg(final String content) {
        // Asks for a name for a new document before saving it. The dialog is built as single-line
        // input, pre-filled with the default name and with the keyboard shown.
        final HyWarningDialog dlg;
        dlg = new HyWarningDialog(mContext, false, false, true);
        dlg.setLines(1);
        dlg.setTitle("保存为");
        dlg.setHint("请输入文件名");
        // 默认的文件名
        dlg.setText(mFileName);
        dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dlg.setSureClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The input is trimmed, so a name made only of spaces is refused as empty.
                String sName = dlg.getMessageEtText().trim();
                if (sName != null && !sName.equals("")) {

                    // Names containing | ? / \ < > : * or " are refused, because these characters
                    // cannot appear in the cache file name built in back2Finish.
                    if (sName.contains("|") || sName.contains("?")
                            || sName.contains("/") || sName.contains("\\")
                            || sName.contains("<") || sName.contains(">")
                            || sName.contains(":") || sName.contains("*")
                            || sName.contains("\"")) {
                        new HyCloudToast()
                                .show("文件名不能包含特殊字符");

                    } else {

                        // The limit applies to the trimmed length. A 51-character name is refused,
                        // and a 50-character name is accepted.
                        if (sName.length() > 50) {
                            new HyCloudToast()
                                    .show("输入名称长度不能超过50位");
                        } else {

                            dlg.dismiss();

                            WindowManager.LayoutParams params = NewDocumentActivity.this
                                    .getWindow().getAttributes();
                            // The keyboard is set to hidden before back2Finish, which may finish
                            // the activity.
                            NewDocumentActivity.this
                                    .getWindow()
                                    .setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

                            // A valid name goes straight to back2Finish with the content captured
                            // when the dialog opened. If the network is down, the dialog is
                            // already gone and the user stays in the editor.
                            back2Finish(sName, content);
                        }
                    }

                } else {
                    new HyCloudToast().show("名字不能为空");
                }
            }
        });

        dlg.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard using the token of the view that currently has focus,
                // then closes only the dialog. The editor stays open.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(NewDocumentActivity.this
                                .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    CommonUtils mCommonUtils = new CommonUtils();
    /*
    返回提示dialog
     */
    public void backWarning() {

        final String fileContent = mContentEt.getText().toString();
        if (fileContent != null && !fileContent.trim().equals("")) {
            boolean modified = checkisModified();
            if (modified) {
                final HyWarningDialog dlg = new HyWarningDialog(mContext, false);
                dlg.setTitle("返回");
                final String warningMsg = "是否保存并上传?";
                dlg.setMessage(warningMsg);
                dlg.getSureBtn().setText("确定");
                dlg.getCancelBtn().setText("取消");
                dlg.show();

                dlg.setSureClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Confirm runs the full save path, which for a new document opens the
                        // naming dialog next.
                        saveDocument();
                    }
                });
                dlg.setCancelClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Cancel finishes without saving, so the edits are discarded.
                        NewDocumentActivity.this.finish();
                    }
                });
            } else {
                // checkisModified returns false when there is no SD card, so in that case even a
                // new document finishes here without a prompt.
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * A single listener is shared by both top-bar buttons and dispatches on the view id.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tabact_main_topbar_back_btn:
                    backWarning();
                    break;

                case R.id.tabact_main_topbar_save_btn:
                    saveDocument();
                    break;
                default:
                    break;
            }
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            // The back key is consumed (true is returned), so the system never runs its default
            // finish. All exits go through backWarning.
            case KeyEvent.KEYCODE_BACK:
                backWarning();
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }


    /**
     * **判断用户是否编辑修改文档内容*
     *
     * @return
     */
    private boolean checkisModified() {
        // Starts as false, so a missing SD card reports "not modified".
        boolean ret = false;
        if (mCommonUtils.sdCardExist()) {
            if (mFileId == null || mFileId.equals("-1")) {// 新建
                ret = true;
            } else {
                String fileContent = mContentEt.getText().toString();

                // Empty editor text counts as modified.
                if (fileContent == null || fileContent.equals("")) {
                    ret = true;
                } else {
                    try {
                        // The current text is written to a temp file because MD5Util.md5File takes
                        // a path. The hash therefore covers the bytes CommonUtils.save produces,
                        // and those are compared with the bytes of the original file.
                        String path1 = FolderUtil.GENERAL_ZHIKU_CACHE
                                + "tmpFile." + mFileExt;
                        try {
                            File lFile = new File(path1);
                            lFile.delete();
                        } catch (Exception e2) {
                        }
                        CommonUtils.save(path1, fileContent);

                        // 先生成临时文件，再计算md5
                        String md5 = MD5Util.md5File(path1);
                        // mFileOldPath is the baseline. For a downloaded document it is the file
                        // written by DownloadTextTask.
                        String oldmd5 = MD5Util.md5File(mFileOldPath);
                        if (!md5.equals(oldmd5)) {
                            ret = true;
                        } else {
                            ret = false;
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        ret = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = true;
                    }
                }
            }

        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests a collection. The runtime may ignore it.
        System.gc();
    }

    /**
     * 读本地文件
     *
     * @param path
     * @return
     */
    private String readFileContent(String path) {
        // Reads the whole file into memory and decodes it with the encoding chosen by resolveCode.
        // It returns "" if opening or reading throws.
        String strReturn = "";

        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Chunks of 512 bytes are added to the byte buffer until read stops returning data.
            byte[] buffer = new byte[512];
            int length = -1;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            String code = resolveCode(path);
            // Without a byte-order mark, text that decodes cleanly as UTF-8 (as the platform's
            // default writer saves it) is read as UTF-8, and any other text as gb2312.
            if (code.equals("gb2312")) {
                try {
                    return Charset.forName("UTF-8").newDecoder()
                            .decode(ByteBuffer.wrap(out.toByteArray())).toString();
                } catch (CharacterCodingException e) {
                }
            }
            // Reached for a BOM-detected encoding, or for gb2312 when strict UTF-8 decoding raised
            // CharacterCodingException.
            strReturn = new String(out.toByteArray(), code);
            return strReturn;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strReturn;
    }

    /**
     * Chooses a decoder name from the first three bytes. Java bytes are signed, so -1 -2 is FF FE,
     * -2 -1 is FE FF, and -17 -69 -65 is EF BB BF, the UTF-8 byte-order mark.
     */
    private String resolveCode(String path) {
        String encode = "gb2312";
        try {
            InputStream inputStream = new FileInputStream(path);
            byte[] head = new byte[3];
            // A file shorter than three bytes leaves the remaining bytes at zero, and a failed
            // open is caught below. Both cases keep the gb2312 default.
            inputStream.read(head);

            if (head[0] == -1 && head[1] == -2) {
                encode = "UTF-16";
            } else if (head[0] == -2 && head[1] == -1) {
                encode = "Unicode";
            } else if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
                encode = "UTF-8";
            }
            inputStream.close();
        } catch (Exception e) {

        }

        return encode;
    }

    /**
     * 打开本地文件
     */
    private class GetLocalTextAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(NewDocumentActivity.this, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            String content = "";
            if (mFileOldPath != null && !mFileOldPath.equals("")) {

                // With no stored path the content stays "", which opens an empty editor for a new
                // document.
                content = readFileContent(mFileOldPath);
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (dlg != null) {
                dlg.closeDlg();
            }
            // Runs on the UI thread. It puts the text in the editor and moves the cursor to the
            // start.
            mContentEt.setText(result);
            mContentEt.setHint("请输入内容");
            mContentEt.setSelection(0);
        }
    }

    /**
     * 打开云端文件
     */

    public class DownloadTextTask extends AsyncTask<String, String, String> {

        private UserBean userBean = null;
        WaitingDialog dlg = null;

        protected void onPreExecute() {
            super.onPreExecute();
            AppContextData.getInstance();
            // The user is read on the UI thread before the background work starts, because
            // downDocument needs its remote id to build the URL.
            userBean = AppContextData.getInstance().getUserBeanInstance();
            FolderUtil.createSdcardFolder(FolderUtil.GENERAL_ZHIKU_CACHE);

            dlg = new WaitingDialog(NewDocumentActivity.this, "正在加载");
            dlg.showDlg();
        }

        protected String doInBackground(String... params) {
            String file_id = params[0];
            // The type and size strings are parsed with Integer.valueOf, so a value that is not a
            // number throws NumberFormatException on the worker thread.
            int type = Integer.valueOf(params[1]);
            String circle_id = params[2];
            int file_size = Integer.valueOf(params[3]);
            String fileFullPath = params[4];

            String retString = downDocument(file_id, type, circle_id, file_size, fileFullPath);
            return retString;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dlg != null) {
                dlg.closeDlg();
            }
            // A null or empty result means the download failed or returned nothing. The editor is
            // left empty and a short toast reports the failure.
            if (result != null && !result.equals("")) {
                mContentEt.setText(result);
                mContentEt.setHint("请输入内容");
                mContentEt.setSelection(0);
                CommonUtils.log("i", "=========>", "file content====" + result);
            } else {
                Toast.makeText(getApplicationContext(), "文件内容加载失败", Toast.LENGTH_SHORT).show();

            }

        }


        /**
         * Returns the document text, or null on any exception.
         */
        public String downDocument(String file_id, int type, String circle_id, int file_size, String fileLocalPath) {

            // For example, id "42", disk type 1 and circle "7" give
            // .../fcommon/42/download?type=1&circle_id=7. Unlike fileUpload, this passes the raw
            // disk type.
            String strUrl = ConstData.GENERAL_URL + userBean.getRemoteId()
                    + "/fcommon" + "/" + file_id + "/download?type=" + type
                    + "&circle_id=" + circle_id;
            InputStream inputStream = null;
            BufferedInputStream bis = null;
            RandomAccessFile raf = null;
            HttpURLConnection urlConnection = null;

            try {

                URL url = new URL(strUrl);

                AndroidHttpUtil androidUtil = new AndroidHttpUtil();
                urlConnection = androidUtil.getHttpURLConnection(url);

                String userInfo = "application/json; charset=UTF-8";

                UserBean userBean = AppContextData.getInstance()
                        .getUserBeanInstance();
                // The signature and all headers are set before connect, because HttpURLConnection
                // rejects request properties once it is connected.
                userBean.setSign(urlConnection);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", userInfo);
                // HTTP ranges are inclusive, so a size of 100 asks for bytes 0 through 100. This
                // covers the whole file.
                urlConnection.setRequestProperty("RANGE", "bytes=0-"
                        + file_size);
                urlConnection.setReadTimeout(60 * 1000);// 超时设置为1分钟
                urlConnection.setConnectTimeout(60 * 1000);// 超时设置为1分钟
                urlConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                urlConnection.connect();

                // For an error status, getInputStream throws IOException. That lands in the catch
                // below, which deletes the local file and returns null.
                inputStream = urlConnection.getInputStream();
                String type1 = urlConnection.getHeaderField("Content-Type");
                // An octet-stream response carries the file bytes. Any other content type is read
                // as text.
                if (type1 != null
                        && "application/octet-stream".equals(type1.trim())) {
                    bis = new BufferedInputStream(inputStream);
                    String file_path = fileLocalPath;
                    File f = new File(file_path);
                    if (!f.exists()) {

                        try {
                            f.createNewFile();
                        } catch (Exception e) {
                        }
                    }

                    raf = new RandomAccessFile(file_path, "rw");
                    // Writing starts at offset 0. The file is then decoded with readFileContent,
                    // so the same encoding detection applies as for local files.
                    raf.seek(0);

                    int len = 0;

                    byte[] buf = new byte[1024];
                    while ((len = bis.read(buf, 0, 1024)) != -1) {
                        raf.write(buf, 0, len);
                    }

                    return readFileContent(fileLocalPath);
                } else {
                    // A non-binary body, such as a JSON reply, is read as characters and returned
                    // as it is. The editor then shows that text.
                    BufferedReader breader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    if (urlConnection.getResponseCode() != 200) {
                        urlConnection.disconnect();
                    }

                    if (breader != null) {
                        char[] charBuf = new char[1024];
                        int charLen = 0;
                        StringBuffer countTaskStr = new StringBuffer();
                        while ((charLen = breader.read(charBuf, 0, charBuf.length)) != -1) {
                            countTaskStr.append(charBuf, 0, charLen);
                        }
                        breader.close();
                        String jsonString = countTaskStr.toString();
                        String result = new String(jsonString.getBytes(), "UTF-8");
                        urlConnection.disconnect();
                        return result;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                // A partial download is deleted. Otherwise the existence check in findAndSetViews
                // would later read the truncated copy as if it were the real local file.
                new File(fileLocalPath).delete();

            } catch (IOException e) {
                e.printStackTrace();
                new File(fileLocalPath).delete();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // The file and the streams are closed, and the connection is disconnected, whether
                // the method returned a value or failed.
                try {

                    if (raf != null) {
                        raf.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
