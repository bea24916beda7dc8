/*
 * A PopupWindow that shows a title and up to two choice rows from R.layout.dlg_custom. Callers
 * fill in the text with setOptionInfo, may hide the second row with setSignalView, and attach
 * backgrounds or handlers through the two row getters. The popup is four fifths of the screen
 * width wide, takes focus, and dismisses itself when a touch is released above the pop_layout
 * area.
 */
package com.lanvolia.android.zhiku.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

/**
 * 操作下拉提示弹出框
 *
 */
public class CustomPopDialog extends PopupWindow {
    private View mMenuView;
    private LinearLayout mOption01LL;
    private LinearLayout mOption02LL;
    private LinearLayout mTitleLL;
    private TextView mOption01TopTv;
    private TextView mOption01BottomTv;
    private TextView mOption02TopTv;
    private TextView mOption02BottomTv;
    private TextView mTitleTv;

    public CustomPopDialog(Activity context) {
        super(context);
        // 加载要显示的菜单界面
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent view, so the width and height set on the popup below decide
        // its size.
        mMenuView = inflater.inflate(R.layout.dlg_custom, null);
        @SuppressWarnings("unused")
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        mOption01LL = (LinearLayout) mMenuView.findViewById(R.id.option_01_ll);
        mOption02LL = (LinearLayout) mMenuView.findViewById(R.id.option_02_ll);
        mTitleLL = (LinearLayout) mMenuView.findViewById(R.id.option_title_ll);
        mOption01TopTv = (TextView) mMenuView
                .findViewById(R.id.option_01_top_tv);
        mOption01BottomTv = (TextView) mMenuView
                .findViewById(R.id.option_01_bottom_tv);
        mOption02TopTv = (TextView) mMenuView
                .findViewById(R.id.option_02_top_tv);
        mOption02BottomTv = (TextView) mMenuView
                .findViewById(R.id.option_02_bottom_tv);
        mTitleTv = (TextView) mMenuView.findViewById(R.id.option_title_tv);

        this.setContentView(mMenuView);
        // Integer arithmetic: a 1080-pixel-wide display gives 1080 * 4 / 5 = 864.
        this.setWidth(w * 4 / 5);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.customdlg_style);

        // A fully transparent background, so only the inflated layout is drawn.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // Returning true consumes every touch on the root view. Only an ACTION_UP whose y lies
        // above the top of pop_layout closes the popup, for example a release at y 40 when
        // pop_layout starts at 120.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 设置当前的View为单一的操作条目
     */
    public void setSignalView() {
        // Hides the whole second row; nothing in this class makes it visible again.
        mOption02LL.setVisibility(View.GONE);
    }

    /**
     * 设置操作的文字信息
     *
     * @param titleStr 标题
     * @param top01Str 选择栏1上方文字
     * @param bottom01Str 选择栏1下方文字
     * @param top02Str 选择栏2上方文字
     * @param bottom02Str 选择栏2下方文字
     */
    public void setOptionInfo(String titleStr, String top01Str,
                              String bottom01Str, String top02Str, String bottom02Str) {
        // A null or empty title hides the title row, and any other text makes it visible again, so
        // the title can be toggled across calls.
        if (titleStr == null || titleStr.equals("")) {
            mTitleLL.setVisibility(View.GONE);
        } else {
            mTitleLL.setVisibility(View.VISIBLE);
            mTitleTv.setText(titleStr);
        }
        // The four row texts are only ever hidden here, never shown again, so a text view hidden
        // by one call stays gone even if a later call passes text.
        if (top01Str == null || top01Str.equals("")) {
            mOption01TopTv.setVisibility(View.GONE);
        } else {
            mOption01TopTv.setText(top01Str);
        }
        if (bottom01Str == null || bottom01Str.equals("")) {
            mOption01BottomTv.setVisibility(View.GONE);
        } else {
            mOption01BottomTv.setText(bottom01Str);
        }
        if (top02Str == null || top02Str.equals("")) {
            mOption02TopTv.setVisibility(View.GONE);
        } else {
            mOption02TopTv.setText(top02Str);
        }
        if (bottom02Str == null || bottom02Str.equals("")) {
            mOption02BottomTv.setVisibility(View.GONE);
        } else {
            mOption02BottomTv.setText(bottom02Str);
        }
    }

    /**
     * 获取选择栏1的LinearLayout，方便设置背景
     */
    public LinearLayout getTopOptionLL() {
        // Returns the live row view, so backgrounds or listeners the caller sets on it show up in
        // the popup.
        return mOption01LL;
    }

    /**
     * 获取选择栏2的LinearLayout，方便设置背景
     */
    public LinearLayout getBottomOptionLL() {
        return mOption02LL;
    }
}
