/*
 * A PopupWindow menu of four option rows from R.layout.dlg_custom_index_more, three sevenths of
 * the screen width wide. Callers get the rows through the getters to set backgrounds or handlers,
 * and may call setSignalView to drop the second row. Releasing a touch above pop_layout dismisses
 * the popup.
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

import com.lanvolia.android.zhiku.R;

/**
 * 首页更多操作下拉提示弹出框
 *
 */
public class CustomPopIndexMoreDialog extends PopupWindow {
    private View mMenuView;
    private LinearLayout mOption01LL;
    private LinearLayout mOption02LL;
    private LinearLayout mOption03LL;
    private LinearLayout mOption04LL;

    public CustomPopIndexMoreDialog(Activity context) {
        super(context);
        // 加载要显示的菜单界面
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.dlg_custom_index_more, null);
        @SuppressWarnings("unused")
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        mOption01LL = (LinearLayout) mMenuView.findViewById(R.id.option_01_ll);
        mOption02LL = (LinearLayout) mMenuView.findViewById(R.id.option_02_ll);
        mOption03LL = (LinearLayout) mMenuView.findViewById(R.id.option_03_ll);
        mOption04LL = (LinearLayout) mMenuView.findViewById(R.id.option_04_ll);

        this.setContentView(mMenuView);
        // Integer division: a 720-pixel display gives 2160 / 7 = 308.
        this.setWidth(w * 3 / 7);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.customdlg_style);

        // A transparent background, so only the inflated layout is drawn.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // All touches are consumed. Only an ACTION_UP with y above the top of pop_layout closes
        // the popup; touches on or below it do nothing here.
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
        // Only the second row is hidden; rows three and four stay, and nothing in this class shows
        // row two again.
        mOption02LL.setVisibility(View.GONE);
    }

    /**
     * 获取选择栏1的LinearLayout，方便设置背景
     */
    public LinearLayout getOption01LL() {
        // Returns the live row view, so changes made by callers show in the popup.
        return mOption01LL;
    }

    /**
     * 获取选择栏2的LinearLayout，方便设置背景
     */
    public LinearLayout getOption02LL() {
        return mOption02LL;
    }

    /**
     * 获取选择栏3的LinearLayout，方便设置背景
     */
    public LinearLayout getOption03LL() {
        return mOption03LL;
    }

    /**
     * 获取选择栏4的LinearLayout，方便设置背景
     */
    public LinearLayout getOption04LL() {
        return mOption04LL;
    }
}
