/*
 * Supplies the emoticon picker and the code-to-drawable map used by the emoticon text widgets.
 * initEmoticon fills the static map once, and every widget shares it. The three-argument
 * constructor fills the per-instance name list, which fixes the order of the cells, and attaches
 * an adapter. The adapter builds one image button per name, tags it with its code and wires it to
 * the caller's click listener. showOrCloseEmoticonGridView and closeEmoticon add this view to the
 * given parent layout or remove it, and isShowing records which happened last.
 */
package com.lanvolia.android.zhiku.view.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: EmoticonGridView
 * @Description: 表情网格显示类
 */
public class EmoticonGridView extends GridView {
    /**
     * Shared code-to-drawable-id map for all instances and for EmoticonEditText and
     * EmoticonTextView, which read it after calling initEmoticon.
     */
    public static HashMap<String, Integer> emoticonHm = new HashMap<String, Integer>();
    private Context mContext = null;
    /**
     * Picker codes in display order; each must be a key of emoticonHm because getView unboxes the
     * looked-up id.
     */
    private List<String> emoticonNames = new ArrayList<String>();
    private OnClickListener mListener = null;
    private LinearLayout mParentViewLl;
    /**
     * True once the toggle has added this view to mParentViewLl and this class has not yet removed
     * it.
     */
    private boolean isShowing = false;

    /**
     * Only the three-argument constructor sets the listener, parent layout, names and adapter; the
     * layout constructors set none of them.
     */
    public EmoticonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public EmoticonGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Fills the shared map before the name list so every cell's lookup succeeds. It then lays out
     * a six-column grid with pixel spacing and padding on a light grey background.
     */
    public EmoticonGridView(Context context, LinearLayout parentViewLl, OnClickListener emotictionListener) {
        super(context);
        mContext = context;
        mListener = emotictionListener;
        initEmoticon();
        intNames();
        this.mParentViewLl = parentViewLl;

        setGravity(Gravity.CENTER);
        setVerticalSpacing(12);
        setHorizontalSpacing(13);
        setPadding(12, 12, 12, 12);
        setNumColumns(6);
        setBackgroundColor(Color.parseColor("#eeeeee"));
        setAdapter(new EmoticonAdaper());
    }

    public static void initEmoticon() {
        // Fills only when empty, so repeated calls from any widget leave an already populated map
        // as it is.
        if (emoticonHm.size() == 0) {
//            初始化表情对应drawable的id
            emoticonHm.put("/赞成", R.drawable.z030);
            emoticonHm.put("/反对", R.drawable.z031);

            emoticonHm.put("/微笑", R.drawable.z001);
            emoticonHm.put("/大笑", R.drawable.z002);
            emoticonHm.put("/色", R.drawable.z003);
            emoticonHm.put("/飞吻", R.drawable.z004);
            emoticonHm.put("/萌", R.drawable.z005);


            emoticonHm.put("/好的", R.drawable.z032);
            emoticonHm.put("/感叹", R.drawable.z036);
            emoticonHm.put("/疑问", R.drawable.z037);


            emoticonHm.put("/爱心", R.drawable.z028);
            emoticonHm.put("/心碎", R.drawable.z029);
            emoticonHm.put("/给力", R.drawable.z033);
            emoticonHm.put("/差劲", R.drawable.z034);
            emoticonHm.put("/胜利", R.drawable.z035);
            emoticonHm.put("/骷髅", R.drawable.z038);
            emoticonHm.put("/睡觉", R.drawable.z039);
            emoticonHm.put("/晴天", R.drawable.z040);
            emoticonHm.put("/多云", R.drawable.z041);
            emoticonHm.put("/下雨", R.drawable.z042);
            emoticonHm.put("/打雷", R.drawable.z043);
            emoticonHm.put("/抱歉", R.drawable.z025);
            emoticonHm.put("/饭", R.drawable.z027);

            emoticonHm.put("/抓狂", R.drawable.z014);
            emoticonHm.put("/困", R.drawable.z023);
            emoticonHm.put("/生气", R.drawable.z022);
            emoticonHm.put("/恐惧", R.drawable.z021);
            emoticonHm.put("/愤怒", R.drawable.z020);
            emoticonHm.put("/大哭", R.drawable.z010);
            emoticonHm.put("/伤心", R.drawable.z019);
            emoticonHm.put("/累", R.drawable.z018);
            emoticonHm.put("/我晕", R.drawable.z011);
            emoticonHm.put("/紧张", R.drawable.z017);
            emoticonHm.put("/尴尬", R.drawable.z013);
            emoticonHm.put("/囧", R.drawable.z012);
            emoticonHm.put("/我汗", R.drawable.z008);
            emoticonHm.put("/鄙视", R.drawable.z016);
            emoticonHm.put("/鬼脸", R.drawable.z006);
            emoticonHm.put("/发呆", R.drawable.z009);
            emoticonHm.put("/惊讶", R.drawable.z015);
            emoticonHm.put("/害羞", R.drawable.z007);
            emoticonHm.put("/抱抱", R.drawable.z026);
            emoticonHm.put("/再见", R.drawable.z024);


//            发送的时候状态
            emoticonHm.put("/失败", R.drawable.icon_fail);
            // This and the preceding status entry are matched in text like any other code but are
            // absent from emoticonNames, so the picker never shows them.
            emoticonHm.put("/发送中", R.drawable.icon_sending);
        }
    }

    private void intNames() {
        // Guarded so the list is built once per instance.
        if (emoticonNames.size() == 0) {
            emoticonNames.add("/微笑");
            emoticonNames.add("/大笑");
            emoticonNames.add("/色");
            emoticonNames.add("/飞吻");
            emoticonNames.add("/萌");

            emoticonNames.add("/鬼脸");
            emoticonNames.add("/害羞");
            emoticonNames.add("/我汗");
            emoticonNames.add("/发呆");
            emoticonNames.add("/大哭");

            emoticonNames.add("/我晕");
            emoticonNames.add("/囧");
            emoticonNames.add("/尴尬");
            emoticonNames.add("/抓狂");
            emoticonNames.add("/惊讶");
            emoticonNames.add("/鄙视");
            emoticonNames.add("/紧张");
            emoticonNames.add("/累");
            emoticonNames.add("/伤心");
            emoticonNames.add("/愤怒");
            emoticonNames.add("/恐惧");
            emoticonNames.add("/生气");
            emoticonNames.add("/困");
            emoticonNames.add("/再见");
            emoticonNames.add("/抱歉");
            emoticonNames.add("/抱抱");
            emoticonNames.add("/饭");
            emoticonNames.add("/爱心");
            emoticonNames.add("/心碎");

            emoticonNames.add("/赞成");
            emoticonNames.add("/反对");
            emoticonNames.add("/好的");
            emoticonNames.add("/给力");
            emoticonNames.add("/差劲");
            emoticonNames.add("/胜利");

            emoticonNames.add("/感叹");
            emoticonNames.add("/疑问");
            emoticonNames.add("/骷髅");

            emoticonNames.add("/睡觉");
            emoticonNames.add("/晴天");
            emoticonNames.add("/多云");
            emoticonNames.add("/下雨");
            emoticonNames.add("/打雷");
        }
    }


    /**
     * Toggles visibility by adding or removing this view and returns the new state. With isChat
     * the view goes at the end of the parent at full width and the given height in pixels.
     * Otherwise it is inserted first with default layout params, and height is ignored. Removal is
     * the same in both cases.
     */
    public boolean showOrCloseEmoticonGridView(boolean isChat, int height) {
        if (isChat) {
            LinearLayout.LayoutParams emotionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            if (!isShowing) {
                mParentViewLl.addView(this, emotionParams);
            } else {
                mParentViewLl.removeView(this);
            }
        } else {
            if (!isShowing) {
                mParentViewLl.addView(this, 0);
            } else {
                mParentViewLl.removeView(this);
            }
        }
        isShowing = !isShowing;
        return isShowing;
    }

    /**
     * 关闭表情窗口
     */
    public void closeEmoticon() {
        // Unlike the toggle this only removes, and does nothing when the view is not showing.
        if (isShowing) {
            mParentViewLl.removeView(this);
            isShowing = false;
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * @ClassName: EmoticonAdaper
     * @Description: 表情显示适配器
     */
    private class EmoticonAdaper extends BaseAdapter {
        private OnLongClickListener onLongClick = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        };

        @Override
        public int getCount() {
            // One cell per picker code; zero when the name list was never filled.
            return emoticonNames.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Builds a new button for every cell without reusing convertView. The tag carries the code
         * string so one shared click listener can read which emoticon was tapped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            String str = emoticonNames.get(position);
            int picId = emoticonHm.get(str);

            ImageButton imageBtn = new ImageButton(mContext);
            imageBtn.setBackgroundResource(R.drawable.emoticon_choose_click);
            imageBtn.setImageResource(picId);
            imageBtn.setPadding(10, 12, 10, 12);
            imageBtn.setTag(str);

            imageBtn.setOnClickListener(mListener);
            return imageBtn;
        }

    }
}
