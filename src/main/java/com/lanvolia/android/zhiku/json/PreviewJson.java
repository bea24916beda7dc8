/*
 * Parses a preview reply into a two-slot array: slot 0 holds "success", parseMessage's text or the
 * fixed parse-error text. Slot 1 holds the preview_url on success and "" otherwise, so neither
 * slot is ever null.
 */
package com.lanvolia.android.zhiku.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewJson extends BaseJson {
    
    /**
     * 解析预览结果，返回结果为0：成功或失败（String），1：preview url（String）
     */
    public String[] parsePreviewInfo(String result) {
        String[] str = new String[2];
        try {
            JSONObject resultJson = new JSONObject(result);
            boolean status = parseResult(resultJson);
            if (status) {
                String url = resultJson.optString("preview_url");
                str[0] = "success";
                str[1] = "" + url;
            } else {
                str[0] = parseMessage(resultJson);
                str[1] = "";
            }
        } catch (JSONException e) {
            str[0] = "结果解析异常";
            str[1] = "";
            e.printStackTrace();
        }
        return str;
    }
    
    
}
