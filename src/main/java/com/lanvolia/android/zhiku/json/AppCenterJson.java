/*
 * Builds request bodies and parses replies for the application center: the on/off switch,
 * application requests, app lists and details, the new-app check and an app's code. Reply parsers
 * check parseResult before reading data, then return PARSE_SUCCESS, the server message, or
 * PARSE_EXCEPTION. Both list and detail parsing go through parseApp. That method fills an
 * ApplicationBean's scalar fields, platform map, web URL, new-app flag and photo id list.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCenterJson extends BaseJson {

	public AppCenterJson() {
	}

	/**
	 * 创建应用中心开关参数
	 * 
	 * @param switch_flag
	 * @return
	 */
	public String buildSwitch(boolean switch_flag) {
		// Produces, for example, {"turn_on":true}. Null is returned only if put throws.
		String switchJson = null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("turn_on", switch_flag);
			switchJson = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			switchJson = null;
		}
		return switchJson;
	}

	/**
	 * 解析应用申请结果
	 * 
	 * @return
	 */
	public String[] buildApply(String resultStr) {
		// On success the array is [PARSE_SUCCESS, alert_text]. On a non-200 reply the second slot
		// stays null. A parse error makes the whole result null, so callers check both cases.
		String[] result;
		try {
			JSONObject app_array = new JSONObject(resultStr);
			if (parseResult(app_array)) {
				String alert_text = app_array.optString("alert_text");
				result = new String[] { PARSE_SUCCESS, alert_text };
			} else {
				result = new String[2];
				result[0] = parseMessage(app_array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * 解析应用列表
	 * 
	 * @param resultJson
	 * @param list
	 * @return [结果消息, isNextPage]
	 */
	public Object[] praseApps(String resultJson, List<ApplicationBean> list) {
		Object[] data;
		boolean isNextPage = false;
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultJson);
			if (parseResult(app_array)) {
				// getJSONArray throws when apps is missing, which lands in the catch with
				// isNextPage still false. Apps parsed before a failing element stay in the
				// caller's list.
				JSONArray apps_array = app_array.getJSONArray("apps");
				isNextPage = app_array.optBoolean("has_next_page");
				ApplicationBean app;
				int len = apps_array.length();
				for (int i = 0; i < len; i++) {
					app = new ApplicationBean();
					list.add(parseApp(apps_array.getJSONObject(i), app));
				}
				data = new Object[] { PARSE_SUCCESS, isNextPage };
			} else {
				data = new Object[] { parseMessage(app_array), isNextPage };
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new Object[] { PARSE_EXCEPTION, isNextPage };
		}
		return data;
	}

	public String praseAppInfo(String resultJson, ApplicationBean application) {
		String msg = "";
		JSONObject a_array;
		try {
			a_array = new JSONObject(resultJson);
			if (parseResult(a_array)) {
				// getJSONObject also throws, so a reply without app_info is reported as
				// PARSE_EXCEPTION rather than filling an empty bean.
				JSONObject app_json = a_array.getJSONObject("app_info");
				parseApp(app_json, application);
				msg = PARSE_SUCCESS;
			} else {
				msg = parseMessage(a_array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg = PARSE_EXCEPTION;
		}
		return msg;
	}

	/**
	 * 解析App
	 * 
	 * @param jsonObject
	 * @param applicationBean
	 * @return
	 */
	private ApplicationBean parseApp(JSONObject jsonObject,
			ApplicationBean applicationBean) throws JSONException {
		applicationBean.setRemoteId(jsonObject.optString("id"));
		applicationBean.setOrderId(jsonObject.optString("order_id"));
		applicationBean.setClientId(jsonObject.optString("client_id"));
		applicationBean.setName(jsonObject.optString("name"));
		applicationBean.setTypeStr(jsonObject.optString("type"));
		applicationBean.setStatus(jsonObject.optInt("status"));
		applicationBean.setSize(jsonObject.optLong("size"));
		applicationBean.setAppDescription(jsonObject.optString("description"));
		applicationBean.setShortcutSys(jsonObject.optBoolean("is_shortcut_sys"));

		JSONArray platformArr = jsonObject.optJSONArray("platform");

		// create_time is required: getString throws when it is absent, which fails the whole app.
		// The new-app flag is the inverse of DateUtil.isCurrentExpired for that time.
		if (DateUtil.isCurrentExpired(jsonObject.getString("create_time"))) {
			applicationBean.setNewAppFlag(false);
		} else {
			applicationBean.setNewAppFlag(true);
		}

		if (platformArr != null && platformArr.length() > 0) {

			Map<String, String> map = applicationBean.getPlatformInfo();
			String key = null;
			JSONObject jsonObject2 = null;
			String id = null;
			for (int i = 0; i < platformArr.length(); i++) {
				jsonObject2 = platformArr.getJSONObject(i);
				key = null;
				try {
					// Platform ids are URL-decoded as UTF-8. If decoding throws, the raw value is
					// used instead.
					id = URLDecoder.decode(jsonObject2.optString("id"), "utf-8");
				} catch (Exception e) {
					id = jsonObject2.optString("id");
				}
				CommonUtils.log("i","===>id==",id
						);
				// 平台类型: 1-android, 2-ios, 3-web, 4-pc, 5-ipad
				switch (jsonObject2.getInt("type")) {
				case 2:
					key = "ios";
					break;
				case 1:
					key = "android";
					// For an android entry, the decoded id becomes the web URL only when it
					// contains "http". Otherwise the web URL is set to "", so a value from an
					// earlier parse of the same bean does not linger.
					if(id!=null&&!id.equals("")&&id.contains("http")){
						applicationBean.setWebUrl(id);
					}else{
						applicationBean.setWebUrl("");
					}
					break;
				case 4:
					key = "pc";
					break;
				case 3:
					key = "web";
					break;
				case 5:
					key = "ipad";
					break;
				default:
					break;
				}
				// Ids go into the bean's platform map, keyed by platform name. A later entry of
				// the same type overwrites the earlier id.
				map.put(key, id);
			}
		}
		applicationBean.setApkName(jsonObject.optString("apk_name"));
		applicationBean.setPackageName(jsonObject.optString("package_name"));
		applicationBean.setVersionInfo(jsonObject.optString("version_name"));
		applicationBean.setPhotoId(jsonObject.optString("icon_id"));
		applicationBean.setVersionDescription(jsonObject
				.optString("version_description"));

		String photoIdsStr = jsonObject.optString("photo_ids");
		if (photoIdsStr != null && !photoIdsStr.equals("")) {
			// Example: "p1,p2,p3" gives three ids. String.split drops trailing empty strings, so
			// "p1,p2," gives two. The list is cleared first, so re-parsing a bean replaces its ids
			// instead of appending to them.
			String[] photoIds = photoIdsStr.split(",");
			List<String> appPhotoIds = applicationBean.getPhotoIdList();
			appPhotoIds.clear();
			for (int i = 0; i < photoIds.length; i++) {
				appPhotoIds.add(photoIds[i]);
			}
		}
		return applicationBean;
	}

	/**
	 * 检查是否有新应用
	 * 
	 * @param resultJson
	 * @return
	 */
	public boolean praseNewApp(String resultJson) {
		boolean has_new = false;
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultJson);
			// has_new stays false on a non-200 reply or a parse error, so any failure reads as no
			// new apps.
			if (parseResult(app_array))
				has_new = app_array.optBoolean("has_new");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return has_new;
	}

	/**
	 * 解析应用的二维码
	 * 
	 * @param resultJson
	 * @return
	 */
	public String[] praseTokenCode(String resultJson) {
		JSONObject app_array;
		try {
			app_array = new JSONObject(resultJson);
			// Returns [PARSE_SUCCESS, code] or [message, ""]. A parse error falls through to
			// [PARSE_EXCEPTION, ""], so the array always has two slots.
			if (parseResult(app_array))
				return new String[] { PARSE_SUCCESS,
						app_array.optString("code") };
			else
				return new String[] { parseMessage(app_array), "" };

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new String[] { PARSE_EXCEPTION, "" };

	}

}
