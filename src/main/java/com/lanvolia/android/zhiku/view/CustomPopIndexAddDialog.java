/*
 * A PopupWindow menu of four option rows inflated from R.layout.dlg_custom_index_add, sized to
 * three sevenths of the screen width. The third row's top text is set once, to "发" plus the tweet
 * name from the shared CustomInfoBean. Callers reach the rows through the four getters, and a
 * touch released above pop_layout dismisses the popup.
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

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.CustomInfoBean;

/**
 * 首页功能+操作下拉提示弹出框
 *
 */
public class CustomPopIndexAddDialog extends PopupWindow {
    private View mMenuView;
    private LinearLayout mOption01LL;
    private LinearLayout mOption02LL;
    private LinearLayout mOption03LL;
    private LinearLayout mOption04LL;
    private TextView mWeiboTV;

    public CustomPopIndexAddDialog(Activity context) {
        super(context);
        // 加载要显示的菜单界面
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.dlg_custom_index_add, null);
        @SuppressWarnings("unused")
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        mOption01LL = (LinearLayout) mMenuView.findViewById(R.id.option_01_ll);
        mOption02LL = (LinearLayout) mMenuView.findViewById(R.id.option_02_ll);
        mOption03LL = (LinearLayout) mMenuView.findViewById(R.id.option_03_ll);
        mOption04LL = (LinearLayout) mMenuView.findViewById(R.id.option_04_ll);
        mWeiboTV = (TextView) mMenuView.findViewById(R.id.option_03_top_tv);
        // 设置发微博选项的名称
        CustomInfoBean customInfo = AppContextData.getInstance()
                .getCustomInfoBeanInstance();
        // getCustomInfoBeanInstance must return non-null here, since its name is read during
        // construction.
        mWeiboTV.setText("发" + customInfo.getTweetMsgName());
        this.setContentView(mMenuView);
        // Integer division rounds down: a 1080-pixel display gives 3240 / 7 = 462.
        this.setWidth(w * 3 / 7);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.customdlg_style);

        // A transparent background, so only the inflated layout is drawn.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // Every touch on the root view is consumed by returning true. Only an ACTION_UP whose y
        // lies above the top of pop_layout dismisses the popup.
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
     * 获取选择栏1的LinearLayout，方便设置背景
     */
    public LinearLayout getOption01LL() {
        // Each getter returns the live row view, so backgrounds or listeners set on it appear in
        // the popup.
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
