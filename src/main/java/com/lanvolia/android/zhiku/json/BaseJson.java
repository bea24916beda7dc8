/*
 * Shared base for the JSON helpers. It fixes the status strings that the parsers return, and the
 * rule that a reply succeeded only when its result field equals 200. Subclasses call parseResult
 * first, and on failure call parseMessage to pass the server's own text to the caller.
 */
package com.lanvolia.android.zhiku.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 基类Json数据方法解析
 * 
 */
public class BaseJson {
	public static final String PARSE_ACCOUNT_CLOSED = "帐号不存在或密码错误";
	/**
	 * Callers compare returned messages against this value to tell success from a server message.
	 */
	public static final String PARSE_SUCCESS = "success";
	public static final String PARSE_EXCEPTION = "结果解析异常";

	/**
	 * 解析处理结果码
	 * 
	 * @return
	 * @throws JSONException
	 */
	public boolean parseResult(final JSONObject app_array) throws JSONException {
		// optInt returns 0 for a missing or non-numeric result, so such replies count as failures.
		return (app_array.optInt("result") == 200);
	}

	/**
	 * 仅解析处理结果码
	 * 
	 * @param resultJson
	 * @return
	 */
	public int parseResponseCode(final String resultJson) {
		// 400 comes back only when the text is not valid JSON. A valid object without a result
		// field gives 0.
		int result_code = 400;
		try {
			JSONObject app_array = new JSONObject(resultJson);
			result_code = app_array.optInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result_code;
	}

	public String parseChainRemoteId(final String resultJson) {
		String remote_id = "";
		try {
			JSONObject app_array = new JSONObject(resultJson);
			// Gives "" when remote_id is missing or the text cannot be parsed.
			remote_id = app_array.optString("remote_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return remote_id;
	}

	/**
	 * 当结果码不等于200时，解析此错误信息
	 * 
	 * @param app_array
	 * @return
	 */
	protected String parseMessage(final JSONObject app_array)
			throws JSONException {
		String msg = app_array.optString("message");
		return msg;

	}

	/**
	 * 仅解析处理结果码和消息
	 * 
	 * @param resultStr
	 * @return
	 */
	public String parseResultMessage(final String resultStr) {
		String resultMsg = "";
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultStr);
			if (parseResult(app_array)) {
				resultMsg = PARSE_SUCCESS;
			} else {
				resultMsg = parseMessage(app_array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resultMsg = PARSE_EXCEPTION;
		}
		return resultMsg;
	}

	/**
	 * 将jsonstring中需要转义的字符进行转义
	 * @param jsonStr
	 * @return
	 */
	protected String jsonCharFilter(String jsonStr) {
		String elem = jsonStr;
		// Backslashes must be escaped first. Doing it later would double the backslashes added by
		// the other replacements, so a tab would become \\t instead of \t. Example: a"b becomes
		// a\"b.
		elem = elem.replace("\\", "\\\\");
		elem = elem.replace("\b", "\\b");
		elem = elem.replace("\t", "\\t");
		elem = elem.replace("\n", "\\n");
		elem = elem.replace("\n", "\\n");
		elem = elem.replace("\f", "\\f");
		elem = elem.replace("\r", "\\r");
		elem = elem.replace("\"", "\\\"");
		return elem;
	}

}
