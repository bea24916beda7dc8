/*
 * Read-only counterpart of the emoticon edit field. Each setText call finds slash-prefixed codes
 * that are keys of EmoticonGridView's shared map and covers each with an ImageSpan of its
 * drawable, leaving the characters in place. Unlike the edit field, it matches windows without
 * trimming spaces and passes null text straight to the superclass.
 */
package com.lanvolia.android.zhiku.view.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: EmoticonTextView
 * @Description: 显示文本表情的TextView
 */
public class EmoticonTextView extends TextView {

    /**
     * The field initializer runs only after the superclass constructor returns and resets this to
     * null, so each constructor binds it again afterwards. setText binds it too, for calls made
     * during the superclass constructor.
     */
    private HashMap<String, Integer> imageIdHm = null;

    public EmoticonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEmoticon();
    }

    public EmoticonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEmoticon();
    }


    public EmoticonTextView(Context context) {
        super(context);
        initEmoticon();
    }

    private void initEmoticon() {
        if (imageIdHm == null) {
            EmoticonGridView.initEmoticon();
            imageIdHm = EmoticonGridView.emoticonHm;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        initEmoticon();
        // Null is handed to the superclass unchanged, skipping the parse.
        if (text == null) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        List<Emoticon> list = getEmoticonTextViewData(text);
        if (list != null) {
            for (Emoticon emoticon : list) {
                setSpannable(spannable, text, emoticon.start, emoticon.end, emoticon.drawableId, type);
            }
            super.setText(spannable, type);
        } else
            super.setText(text, type);
    }

    /**
     * 用来表示一个表情
     */
    private static class Emoticon {
        private int drawableId;    // 表情在android中对应的Drawable的id
        private int start;        // 表情在传入的text文本中起始字符
        private int end;        // 表情在传入的text文本中结束字符
    }

    private void setSpannable(SpannableStringBuilder spannable, CharSequence text, int start, int end, int drawableId, BufferType type) {
        Drawable drawable = getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable);
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * @param text 要解析成表情的文本，解析表情
     * @return 表情集 , <list>
     */
    private List<Emoticon> getEmoticonTextViewData(CharSequence text) {
        String textStr = text.toString();
        int textLen = textStr.length();
        int leftIndex = textStr.indexOf("/");

        // No slash, or the first slash ends the text: plain text is set without a spannable.
        if (leftIndex < 0 || textLen - leftIndex < 2) {
            return null;
        }

        List<Emoticon> list = new ArrayList<Emoticon>();
        int judgeIndex = 0;
        // Each pass jumps past a matched code or one character past an unmatched slash, so matches
        // never overlap.
        while ((leftIndex = textStr.indexOf("/", judgeIndex)) != -1) {

            Emoticon emoticon = new Emoticon();
            emoticon.start = leftIndex;

            int resetLen = textLen - leftIndex;
            // Windows of 2, 3 and 4 characters are tried in that order, each only if it fits, so a
            // shorter key wins over a longer one that it prefixes. Example: in "a/发送中" the slash
            // is at 1 with 4 characters left; "/发" and "/发送" miss, and "/发送中" spans [1, 5).
            if (resetLen >= 2 && imageIdHm.containsKey(textStr.substring(leftIndex, leftIndex + 2))) {
                emoticon.drawableId = imageIdHm.get(textStr.substring(leftIndex, leftIndex + 2));
                list.add(emoticon);
                judgeIndex = leftIndex + 2;
                emoticon.end = judgeIndex;
            } else if (resetLen >= 3 && imageIdHm.containsKey(textStr.substring(leftIndex, leftIndex + 3))) {
                emoticon.drawableId = imageIdHm.get(textStr.substring(leftIndex, leftIndex + 3));
                list.add(emoticon);
                judgeIndex = leftIndex + 3;
                emoticon.end = judgeIndex;
            } else if (resetLen >= 4 && imageIdHm.containsKey(textStr.substring(leftIndex, leftIndex + 4))) {
                emoticon.drawableId = imageIdHm.get(textStr.substring(leftIndex, leftIndex + 4));
                list.add(emoticon);
                judgeIndex = leftIndex + 4;
                emoticon.end = judgeIndex;
            } else {
                judgeIndex = leftIndex + 1;
            }
        }
        return list;
    }


}
