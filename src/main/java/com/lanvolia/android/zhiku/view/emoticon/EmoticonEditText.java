/*
 * Shows emoticon codes as images inside an editable field. Each setText call scans the text for a
 * slash plus one to three characters forming a key of the map shared with EmoticonGridView. It
 * covers each match with an ImageSpan of the mapped drawable, and the code characters stay in the
 * text. setEmoticon inserts one code at the cursor with its image span already applied. Both paths
 * first bind the shared map through initEmoticon, which fills it on first use.
 */
package com.lanvolia.android.zhiku.view.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: EmoticonEditText
 * @Description: 显示输入表情的输入框
 */
public class EmoticonEditText extends EditText {

    /**
     * Null until initEmoticon binds it to EmoticonGridView.emoticonHm; setText and setEmoticon
     * bind it before any lookup.
     */
    private HashMap<String, Integer> imageIdHm = null;

    public EmoticonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmoticonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public EmoticonEditText(Context context) {
        super(context);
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
        // Null becomes empty text so the parser always gets a string.
        if (text == null)
            text = "";
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        List<Emoticon> list = getEmoticonTextViewData(text);
        // Null means there is no slash or the first slash ends the text; an empty list still takes
        // this branch and sets a copy with no spans.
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

    /**
     * Covers [start, end) with the drawable at its intrinsic size; without setBounds the drawable
     * has empty bounds and shows nothing. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
     * outside the image.
     */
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

        if (leftIndex < 0 || textLen - leftIndex < 2) {
            return null;
        }

        List<Emoticon> list = new ArrayList<Emoticon>();
        int judgeIndex = 0;
        // judgeIndex moves past a matched code, or one character past an unmatched slash, so every
        // slash is tried once and matches never overlap.
        while ((leftIndex = textStr.indexOf("/", judgeIndex)) != -1) {
            Emoticon emoticon = new Emoticon();
            String eText1 = null;
            String eText2 = null;
            emoticon.start = leftIndex;

            // The characters left from the slash on decide which windows of 2, 3 or 4 characters
            // fit. Example: in "hi/微笑!" the slash is at 2 with 4 left; "/微" misses and "/微笑" hits,
            // giving a span over [2, 5) and resuming the scan at 5.
            int resetLen = textLen - leftIndex;
            if (resetLen >= 4) {
                eText1 = textStr.substring(leftIndex, leftIndex + 2).trim();
                eText2 = textStr.substring(leftIndex, leftIndex + 3).trim();
                String eText3 = textStr.substring(leftIndex, leftIndex + 4).trim();

                // Each window loses leading and trailing half- and full-width spaces before the
                // lookup.
                eText1 = trimSpace(eText1);
                eText2 = trimSpace(eText2);
                eText3 = trimSpace(eText3);

                // The shortest window is tried first, so a key that is a prefix of a longer key
                // always wins.
                if (imageIdHm.containsKey(eText1)) {
                    emoticon.drawableId = imageIdHm.get(eText1);
                    list.add(emoticon);
                    judgeIndex = leftIndex + 2;
                    emoticon.end = judgeIndex;
                } else if (imageIdHm.containsKey(eText2)) {
                    emoticon.drawableId = imageIdHm.get(eText2);
                    list.add(emoticon);
                    judgeIndex = leftIndex + 3;
                    emoticon.end = judgeIndex;
                } else if (imageIdHm.containsKey(eText3)) {
                    emoticon.drawableId = imageIdHm.get(eText3);
                    list.add(emoticon);
                    judgeIndex = leftIndex + 4;
                    emoticon.end = judgeIndex;
                } else {
                    judgeIndex = leftIndex + 1;
                }
            } else if (resetLen == 3) {
                eText1 = textStr.substring(leftIndex, leftIndex + 2).trim();
                eText2 = textStr.substring(leftIndex, leftIndex + 3).trim();

                eText1 = trimSpace(eText1);
                eText2 = trimSpace(eText2);

                if (imageIdHm.containsKey(eText1)) {
                    emoticon.drawableId = imageIdHm.get(eText1);
                    list.add(emoticon);
                    judgeIndex = leftIndex + 2;
                    emoticon.end = judgeIndex;
                } else if (imageIdHm.containsKey(eText2)) {
                    emoticon.drawableId = imageIdHm.get(eText2);
                    list.add(emoticon);
                    judgeIndex = leftIndex + 3;
                    emoticon.end = judgeIndex;
                } else {
                    judgeIndex = leftIndex + 1;
                }
            } else if (resetLen == 2) {
                eText1 = textStr.substring(leftIndex, leftIndex + 2).trim();

                eText1 = trimSpace(eText1);

                if (imageIdHm.containsKey(eText1)) {
                    emoticon.drawableId = imageIdHm.get(eText1);
                    list.add(emoticon);

                    judgeIndex = leftIndex + 2;
                    emoticon.end = judgeIndex;
                } else {
                    judgeIndex = leftIndex + 1;
                }
            } else {
                judgeIndex = leftIndex + 1;
            }
        }
        return list;
    }


    /**
     * 去掉首尾的空字符串
     */
    public String trimSpace(String source) {
        String result = source;
        //去掉字符串开头和结尾的空字符串,包括全角中的空字符串
        if (source != null)
            result = source.replaceAll("^[\\s　]*|[\\s　]*$", "");
        return result;
    }


    /**
     * emoticonName must be a key of the map and should be a String, such as a grid button's tag.
     * HashMap compares keys with equals and hashCode, and the id it finds is unboxed to int.
     */
    public void setEmoticon(CharSequence emoticonName) {
        initEmoticon();
        int curIndex = getSelectionStart();
        SpannableStringBuilder spannable = new SpannableStringBuilder(emoticonName);
        // Away from the start of the text, a space goes in first and the cursor is read again so
        // the image lands after it.
        if (curIndex > 0 && imageIdHm.containsKey(emoticonName)) {
            getText().insert(curIndex, " ");
            curIndex = getSelectionStart();
        }

        setSpannable(spannable, emoticonName, 0, emoticonName.length(), imageIdHm.get(emoticonName), BufferType.EDITABLE);
        getText().insert(curIndex, spannable);
    }


}
