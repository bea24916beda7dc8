/*
 * Converts between JSON text and the app's model beans in both directions: parse methods build
 * user, company, config, dynamic, application and extra-info beans from JSON strings, and generate
 * methods write them back under the keys the matching parse method reads. The login parser hands
 * the nested open-module list to a private helper, and the user-info generator writes that list in
 * the same nested shape. Lock-screen settings for several users share one JSON array keyed by
 * "userIdPre"; saveConfigInfoJson replaces the current user's entry and parserConfigInfoByUserId
 * reads it back. Caught failures are printed, and the method returns whatever it had built up to
 * that point.
 */
package com.lanvolia.android.zhiku.utils;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.DynamicBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 用于解析和生成json数据
public class JsonParse {

	/**
	 * Application-wide context, taken from its singleton when the parser is created.
	 */
	private AppContextData mAppContextData = null;

	public JsonParse() {
		mAppContextData = AppContextData.getInstance();
	}

	/**
	 * Fills the caller's bean in place and returns that same bean. Missing keys fall back to the
	 * optX defaults (0, empty string, false). If info is not a JSON object, the constructor throws
	 * before any setter runs, so the bean comes back unchanged.
	 */
	public UserBean parseUserLogonInfo(String info, UserBean bean) {
		try {
			JSONObject jsonObject = new JSONObject(info);
			int userId = jsonObject.optInt("userId");
			String account = jsonObject.optString("userAccount");
			String passWord = jsonObject.optString("userPassword");
			int companyId = jsonObject.optInt("companyId");
			String companyName = jsonObject.optString("companyName");
			String bannerId = jsonObject.optString("bannerId");
			String spaceName = jsonObject.optString("spaceName");
			int companyStatus = jsonObject.optInt("company_status");
			String servicePhone = jsonObject.optString("service_phone");
			String serviceMail = jsonObject.optString("service_mail");
			String serviceQQ = jsonObject.optString("service_qq");
			String expireInfo = jsonObject.optString("expire_info");
			// The "openModules" value is a nested object. optString returns that object's JSON
			// text, which the helper parses again. When the key is missing, the text is empty and
			// the helper returns null.
			String openModules = jsonObject.optString("openModules");
			Map<String, OpenModuleBean> openModuleHm = parseOpenModulesInfo(openModules);
			
			bean.setRemoteId(userId);
			bean.setAccount(account);
			bean.setPassWord(passWord);
			bean.setName(jsonObject.optString("name"));
			CommonUtils.log("i", "==========>parse user info", jsonObject.optString("name"));
			bean.setSignature(jsonObject.optString("signature"));
			bean.setSex(jsonObject.optBoolean("sex"));
			bean.setAnnounceRole(jsonObject.optBoolean("is_announcerole"));

			// Builds a new CompanyBean from the values read above, replacing any company the user
			// bean already held.
			CompanyBean company = new CompanyBean();
			company.setRemoteId(companyId);
			company.setName(companyName);
			company.setCompanyStatus(companyStatus);
			company.setExpireInfo(expireInfo);
			company.setServiceMail(serviceMail);
			company.setServicePhone(servicePhone);
			company.setServiceQQ(serviceQQ);
			company.setSpaceName(spaceName);
			company.setOpenModuleHm(openModuleHm);
			company.setBannerId(bannerId);

			bean.setCompanyBean(company);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Returns null for null or empty input, or when there is no "open_module" array. Otherwise the
	 * result maps each module's code to its bean. Codes are keys, so a repeated code keeps only
	 * the later module. For example, [{"code":"a","id":"1"},{"code":"a","id":"2"}] gives one entry
	 * with id "2". Any exception stops the loop and returns the map filled so far.
	 */
	private Map<String, OpenModuleBean> parseOpenModulesInfo(String info) {
		Map<String, OpenModuleBean> openModuleHm = null;
		try {
			if(info == null || info.equals("")) return null;
			JSONArray openModulesArr = new JSONObject(info).optJSONArray("open_module");
			if (openModulesArr == null)
				return null;
			openModuleHm = new HashMap<String, OpenModuleBean>();
			for (int i = 0; i < openModulesArr.length(); i++) {
				JSONObject jObject = openModulesArr.optJSONObject(i);
				String remoteId = jObject.optString("id");
				String displayName = jObject.optString("name");
				String code = jObject.optString("code");

				OpenModuleBean module = new OpenModuleBean();
				module.setId(remoteId);
				module.setName(displayName);
				module.setCode(code);
				openModuleHm.put(code, module);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Still null if the input could not be parsed as a JSON object, because the map is created
		// only after the array is found.
		return openModuleHm;
	}

	/**
	 * Returns an empty string when "bannerId" is absent, and null when info is not a JSON object.
	 */
	public String parseBannerIdStr(String info) {
		String str = null;
		try {
			str = new JSONObject(info).optString("bannerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Scans the stored array for the first entry whose "userIdPre" equals userId and copies its
	 * gesture and first-lock flag. For userId 7 and
	 * [{"userIdPre":3},{"userIdPre":7,"lockScreenGesture":"123","isFirstLockScreen":false}], the
	 * result has gesture "123" and first-lock false. An entry without "userIdPre" reads as 0. If
	 * info is not an array, the exception skips the defaults below, leaving only the user id set.
	 */
	public ConfigBean parserConfigInfoByUserId(int userId, String info) {
		ConfigBean bean = new ConfigBean();
		bean.setUserId(userId);
		try {
			JSONArray jArr = new JSONArray(info);
			if (jArr != null && jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jsonObject = jArr.getJSONObject(i);
					if (jsonObject != null) {
						int userIdPre = jsonObject.optInt("userIdPre");
						if (userIdPre == userId) {
							String lockScreenGesture = jsonObject
									.optString("lockScreenGesture");
							bean.setLockScreenGesture(lockScreenGesture);
							boolean isFirstLockScreen = jsonObject
									.optBoolean("isFirstLockScreen");
							bean.setFirstLockScreen(isFirstLockScreen);
							return bean;
						}
					}
				}
			}
			// Reached only when no entry matched: a user with no stored entry is treated as
			// locking the screen for the first time, with no gesture.
			bean.setFirstLockScreen(true);
			bean.setLockScreenGesture("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bean;
	}
	
	/**
	 * Rebuilds the stored array without the old entry for bean's user and appends bean last. For
	 * example, stored [{"userIdPre":3},{"userIdPre":7}] with bean user 7 gives [{3},{7 new}]. Null
	 * or empty configInfo gives a one-element array. If parsing fails partway, only the entries
	 * copied before the failure are kept, followed by bean.
	 */
	public String saveConfigInfoJson(ConfigBean bean,String configInfo){
		if (bean == null) return null;
		List<ConfigBean> beanList = new ArrayList<ConfigBean>();
		if(configInfo == null || configInfo.equals("")){
			beanList.add(bean);
			return getJsonArrString(beanList);
		}
		try {
			JSONArray jArr = new JSONArray(configInfo);
			if (jArr != null && jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jsonObject = jArr.getJSONObject(i);
					if (jsonObject != null) {
						int userIdPre = jsonObject.optInt("userIdPre");
						if(userIdPre != bean.getUserId()){
							ConfigBean beanOld = new ConfigBean();
							beanOld.setUserId(userIdPre);
							String lockScreenGesture = jsonObject
									.optString("lockScreenGesture");
							beanOld.setLockScreenGesture(lockScreenGesture);
							boolean isFirstLockScreen = jsonObject
									.optBoolean("isFirstLockScreen");
							beanOld.setFirstLockScreen(isFirstLockScreen);
							beanList.add(beanOld);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		beanList.add(bean);
		return getJsonArrString(beanList);
	}
	
	/**
	 * Writes each bean with the same three keys that parserConfigInfoByUserId and
	 * saveConfigInfoJson read.
	 */
	private String getJsonArrString(List<ConfigBean> beans){
		JSONArray jArr = new JSONArray();
		try {
			for (int i = 0; i < beans.size(); i++) {
				ConfigBean bean = beans.get(i);
				JSONObject json = new JSONObject();
				json.put("userIdPre", bean.getUserId());
				json.put("lockScreenGesture", bean.getLockScreenGesture());
				json.put("isFirstLockScreen", bean.isFirstLockScreen());
				jArr.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jArr.toString();
	}

	/**
	 * Produces the text that parseUserLogonInfo reads, using the same keys. Company keys are
	 * written only when the user has a company.
	 */
	public String generateUserInfoJson(UserBean bean) {
		if (bean == null)
			return null;
		JSONObject json = new JSONObject();
		try {
			json.put("userId", bean.getRemoteId());
			json.put("userAccount", bean.getAccount());
			json.put("userPassword", bean.getPassWord());
			json.put("signature", bean.getSignature());
			json.put("name", bean.getName());
			json.put("sex", bean.getSex());
			json.put("is_announcerole", bean.isAnnounceRole());
			CompanyBean company = bean.getCompanyBean();
			if (company != null) {
				// putOpt leaves a key out when its value is null, so parsing falls back to its
				// default for that key.
				json.putOpt("companyId", company.getRemoteId());
				json.putOpt("companyName", company.getName());
				json.putOpt("spaceName", company.getSpaceName(false));
				// Appending "" turns each value into a string, so a null value is written as the
				// text "null". company_status is also stored as a string, and optInt in
				// parseUserLogonInfo converts it back to a number.
				json.putOpt("bannerId", company.getBannerId() + "");
				json.putOpt("company_status", company.getCompanyStatus() + "");
				json.putOpt("expire_info", company.getExpireInfo() + "");
				json.put("service_mail", company.getServiceMail() + "");
				json.put("service_phone", company.getServicePhone() + "");
				json.put("service_qq", company.getServiceQQ() + "");
				Map<String, OpenModuleBean> openModule = company
						.getOpenModuleHm();
				// "openModules" is written even when there are no modules, as an empty object.
				// That object has no "open_module" array, so the helper parses it back to a null
				// map.
				JSONObject jsonObj = new JSONObject();
				if (openModule != null && openModule.size() > 0) {
					Iterator<Map.Entry<String, OpenModuleBean>> iter = openModule
							.entrySet().iterator();
					JSONArray jArr = new JSONArray();
					while (iter.hasNext()) {
						Map.Entry<String, OpenModuleBean> entry = iter.next();
						OpenModuleBean val = entry.getValue();
						JSONObject jObj = new JSONObject();
						jObj.putOpt("id", val.getId());
						jObj.putOpt("name", val.getName());
						jObj.putOpt("code", val.getCode());
						jArr.put(jObj);
					}
					jsonObj.putOpt("open_module", jArr);
				}
				json.putOpt("openModules", jsonObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * Returns null for a null or empty list. Otherwise it writes one object per user under
	 * "companyInfoList". The inner try means a user whose fields cannot be read, for example one
	 * with no company, is left out while the others are still written.
	 */
	public String generateCompanyInfoJson(List<UserBean> beans) {
		if (beans == null || beans.size() == 0)
			return null;
		JSONObject jsObjAll = new JSONObject();
		try {
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < beans.size(); i++) {
				JSONObject json = new JSONObject();
				try {
					UserBean bean = beans.get(i);
					json.put("userId", bean.getRemoteId());
					CompanyBean company = bean.getCompanyBean();
					json.put("companyId", company.getRemoteId());
					json.put("companyName", company.getName());
					// Written as a number here, unlike generateUserInfoJson, which writes it as a
					// string; the parser's optInt accepts both.
					json.put("company_status", company.getCompanyStatus());
					json.put("expire_info", company.getExpireInfo() + "");
					json.put("service_mail", company.getServiceMail() + "");
					json.put("service_phone", company.getServicePhone() + "");
					json.put("service_qq", company.getServiceQQ() + "");
					jsonArr.put(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			jsObjAll.put("companyInfoList", jsonArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	
	/**
	 * Inverse of generateCompanyInfoJson. It returns null for empty input or a missing
	 * "companyInfoList". Each user bean carries only its remote id and the company fields written
	 * by the generator.
	 */
	public List<UserBean> parseComanyInfoJson(String jsonStr){
		if(jsonStr == null || jsonStr.equals("")) return null;
		List<UserBean> list = new ArrayList<UserBean>();
		try {
			JSONArray jsonArray = new JSONObject(jsonStr).optJSONArray("companyInfoList");
			if (jsonArray == null || jsonArray.equals("")) return null;
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				UserBean bean = new UserBean();
				bean.setRemoteId(jo.optInt("userId"));
				CompanyBean company = new CompanyBean();
				int companyId = jo.optInt("companyId");
				company.setRemoteId(companyId);
				company.setName(jo.optString("companyName"));
				company.setCompanyStatus(jo.optInt("company_status"));
				company.setExpireInfo(jo.optString("expire_info"));
				company.setServiceMail(jo.optString("service_mail"));
				company.setServicePhone(jo.optString("service_phone"));
				company.setServiceQQ(jo.optString("service_qq"));
				bean.setCompanyBean(company);
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Writes only entries whose type is "custom", skipping null entries. Type is not written, so
	 * beans read back by parseOtherInfoBeans carry only key and value.
	 */
	public String generateOtherInfoJson(List<UserInfoOtherBean> otherInfo) {
		JSONObject jsObjAll = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			for (int i = 0; i < otherInfo.size(); i++) {
				UserInfoOtherBean bean = otherInfo.get(i);
				if (bean == null)
					continue;
				if (bean.getType().equals("custom")) {
					JSONObject jsObj = new JSONObject();
					jsObj.put("key", bean.getKey());
					jsObj.put("value", bean.getValue());
					jsonArr.put(jsObj);
				}
			}
			jsObjAll.put("OtherInfo", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}

	/**
	 * Reads key and value pairs from the "OtherInfo" array written by generateOtherInfoJson. A
	 * value that is not a JSON object ends the loop, and the pairs read so far are returned.
	 */
	public List<UserInfoOtherBean> parseOtherInfoBeans(String json) {
		List<UserInfoOtherBean> list = new ArrayList<UserInfoOtherBean>();
		try {
			JSONArray jsonArray = new JSONObject(json)
					.optJSONArray("OtherInfo");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				String key = jo.optString("key");
				String value = jo.optString("value");
				UserInfoOtherBean bean = new UserInfoOtherBean();
				bean.setKey(key);
				bean.setValue(value);
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Stores each photo id as {"key": id} under "OtherInfo", the same container shape
	 * generateOtherInfoJson uses, so parseAppPicBeans reads only the "key" fields back.
	 */
	public String generateAppPicJson(List<String> otherInfo) {
		JSONObject jsObjAll = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			for (int i = 0; i < otherInfo.size(); i++) {
				String photoId = otherInfo.get(i);
				JSONObject jsObj = new JSONObject();
				jsObj.put("key", photoId);
				jsonArr.put(jsObj);
			}
			jsObjAll.put("OtherInfo", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}

	/**
	 * Returns the photo ids in array order. An entry without "key" becomes an empty string.
	 */
	public List<String> parseAppPicBeans(String json) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONObject(json)
					.optJSONArray("OtherInfo");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				String key = jo.optString("key");
				list.add(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Writes name, account and user id under "at_user_list" for parseAtUsers. The id key here is
	 * "user_id", not the "userId" used for login info.
	 */
	public String generateAtUserJson(List<UserBean> atUserList) {
		JSONObject jsObjAll = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			for (int i = 0; i < atUserList.size(); i++) {
				UserBean bean = atUserList.get(i);
				if (bean == null)
					continue;
				JSONObject jsObj = new JSONObject();
				jsObj.put("name", bean.getName());
				jsObj.put("account", bean.getAccount());
				jsObj.put("user_id", bean.getRemoteId());
				jsonArr.put(jsObj);

			}
			jsObjAll.put("at_user_list", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}

	/**
	 * Returns null for null or empty input. Otherwise it rebuilds user beans carrying only
	 * account, remote id and name.
	 */
	public List<UserBean> parseAtUsers(String json) {
		if (json == null || json.equals(""))
			return null;
		List<UserBean> list = new ArrayList<UserBean>();
		try {
			JSONArray jsonArray = new JSONObject(json)
					.optJSONArray("at_user_list");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				String name = jo.optString("name");
				int userId = jo.optInt("user_id");
				String account = jo.optString("account");
				UserBean bean = new UserBean();
				bean.setAccount(account);
				bean.setRemoteId(userId);
				bean.setName(name);
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Null entries and system shortcuts are skipped, so every written entry has "is_shortcut_sys"
	 * false. A null or empty list produces {"push_top_app":[]}.
	 */
	public String generatePushTopApplicationJson(
			List<ApplicationBean> atUserHm) {
		JSONObject jsObjAll = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			if (atUserHm != null && atUserHm.size() > 0) {
				for (int i = 0; i < atUserHm.size(); i++) {
					ApplicationBean bean = atUserHm.get(i);

					if (bean == null)
						continue;
					if (bean.isShortcutSys())
						continue;
					JSONObject jsObj = new JSONObject();
					jsObj.put("name", bean.getName());
					jsObj.put("remote_id", bean.getRemoteId());
					jsObj.put("photo_id", bean.getPhotoId());
					jsObj.put("web_url", bean.getWebUrl() + "");
					jsObj.put("package_name", bean.getPackageName() + "");
					jsObj.put("client_id", bean.getClientId() + "");
					jsObj.put("is_shortcut_sys", bean.isShortcutSys());
					jsonArr.put(jsObj);

				}
			}
			jsObjAll.put("push_top_app", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}

	/**
	 * Also drops entries flagged as system shortcuts, so these entries are excluded on both the
	 * write and read side. remote_id is read with optString, which accepts a number or a string.
	 */
	public List<ApplicationBean> parsePushTopApplicationJson(String json) {
		if (json == null || json.equals(""))
			return null;
		List<ApplicationBean> map = new ArrayList<ApplicationBean>();
		try {
			JSONObject jsonAll = new JSONObject(json);
			JSONArray jsonArray = jsonAll.optJSONArray("push_top_app");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				String name = jo.optString("name");
				String remote_id = jo.optString("remote_id");
				String photo_id = jo.optString("photo_id");
				String webUrl = jo.optString("web_url");
				String packageName = jo.optString("package_name");
				String clientId = jo.optString("client_id");
				boolean isShortcutSys = jo.optBoolean("is_shortcut_sys");
				if (isShortcutSys)
					continue;
				ApplicationBean bean = new ApplicationBean();
				bean.setRemoteId(remote_id);
				bean.setName(name);
				bean.setPhotoId(photo_id);
				bean.setWebUrl(webUrl);
				bean.setPackageName(packageName);
				bean.setClientId(clientId);
				bean.setShortcutSys(isShortcutSys);
				map.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Writes one object per non-null bean under "dynamic_info", with the thirteen keys
	 * parseDynamicJson reads. The four string fields joined with "" are written as the text "null"
	 * when their value is null.
	 */
	public String generateDynamicInfoJson(List<DynamicBean> dynamics) {
		JSONObject jsObjAll = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			for (int i = 0; i < dynamics.size(); i++) {
				DynamicBean bean = dynamics.get(i);
				if (bean == null)
					continue;
				JSONObject jsObj = new JSONObject();
				jsObj.put("remote_id", bean.getRemoteId());
				jsObj.put("user_id", bean.getUserId());
				jsObj.put("user_name", bean.getUserName() + "");
				jsObj.put("user_photo_id", bean.getUserPhotoId() + "");
				jsObj.put("create_time", bean.getCreateTime() + "");
				jsObj.put("content", bean.getContent() + "");
				jsObj.put("disk_type", bean.getDiskType());
				jsObj.put("share_user_id", bean.getShareUserId());
				jsObj.put("obj_name", bean.getObjName());
				jsObj.put("obj_id", bean.getObjId());
				jsObj.put("parent_folder_id", bean.getParentFolderId());
				jsObj.put("parent_folder_name", bean.getParentFolderName());
				jsObj.put("circle_id", bean.getCircleId());
				jsonArr.put(jsObj);
			}
			jsObjAll.put("dynamic_info", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}

	/**
	 * Returns null for null or empty input. Otherwise it rebuilds one bean per array element.
	 * Numeric fields default to 0 and text fields to an empty string when their key is absent.
	 */
	public List<DynamicBean> parseDynamicJson(String json) {
		if (json == null || json.equals(""))
			return null;
		List<DynamicBean> list = new ArrayList<DynamicBean>();
		try {
			JSONArray jsonArray = new JSONObject(json)
					.optJSONArray("dynamic_info");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				DynamicBean bean = new DynamicBean();
				bean.setRemoteId(jo.optString("remote_id"));
				bean.setUserId(jo.optInt("user_id"));
				bean.setUserName(jo.optString("user_name"));
				bean.setUserPhotoId(jo.optString("user_photo_id"));
				bean.setContent(jo.optString("content"));
				bean.setCreateTime(jo.optString("create_time"));
				bean.setCircleId(jo.optString("circle_id"));
				bean.setDiskType(jo.optInt("disk_type"));
				bean.setObjName(jo.optString("obj_name"));
				bean.setObjId(jo.optString("obj_id"));
				bean.setParentFolderId(jo.optString("parent_folder_id"));
				bean.setParentFolderName(jo.optString("parent_folder_name"));
				bean.setShareUserId(jo.optInt("share_user_id"));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
