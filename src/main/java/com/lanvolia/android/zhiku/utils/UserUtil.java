/*
 * Stores login details, host overrides, per-user sync times, settings, drafts and cached beans in
 * one private SharedPreferences file, opened each time through the context held by AppContextData.
 * Device-wide values use fixed keys. Per-user values put the current user bean's remote id in
 * front of the key, so that bean must be loaded before those methods are called. Structured values
 * are written as JSON strings, either by JsonParse or built here with org.json, and are parsed
 * back into beans or maps when read. A separate routine checks "@name(account)" mentions in a text
 * and collects the valid ones into the caller's map.
 */
package com.lanvolia.android.zhiku.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.json.UserJson;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.ModuleBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state apart from constant key names, so any instance behaves the same. Each method
 * reopens the preferences file and writes with a synchronous commit.
 */
public class UserUtil {

	// SharedPreferences 文件名
	private final String ZK_TEMP_CACHE = "ZK_TEMP_CACHE";

	// key
	private final String ZK_USER_LOGON_INFO = "ZK_USER_LOGON_INFO";
	/**
	 * Under this key, one JSON string holds the config records for every user id. The reader picks
	 * out one user's record, and the writer replaces the whole string.
	 */
	private final String ZK_USER_CONFIG_INFO = "ZK_USER_CONFIG_INFO";
	/**
	 * Holds the JSON-serialized company list written by saveCompanyListInfo.
	 */
	private final String ZK_USER_MANYCOMPANY_INFO = "ZK_USER_MANYCOMPANY_INFO";

	/**
	 * The logon keys are device-wide. They are shared by all users and are not prefixed with a
	 * remote id.
	 */
	private final String ZK_LOGON_ACCOUNT_TMP = "ZK_LOGON_ACCOUNT_TMP";
	private final String ZK_LOGON_PWD_TMP = "ZK_LOGON_PWD_TMP";
	private final String ZK_LOGON_COMPANY_ID_TMP = "ZK_LOGON_COMPANY_ID_TMP";
	private final String ZK_LOGON_IS_EXIT_TMP = "ZK_LOGON_IS_EXIT_TMP";
	private final String ZK_LOGON_IS_MANYCOMPANY_TMP = "ZK_LOGON_IS_MANYCOMPANY_TMP";
	private final String ZK_PRIVATE_APP_HOST_TMP = "ZK_PRIVATE_APP_HOST_TMP";
	private final String ZK_PRIVATE_MQTT_HOST_TMP = "ZK_PRIVATE_MQTT_HOST_TMP";

	/**
	 * These update-time keys are stored as remoteId + "_" + name, for example
	 * "42_ZK_DYNAMIC_UPDATETIME_TMP" for remote id 42.
	 */
	private final String ZK_DYNAMIC_UPDATETIME_TMP = "ZK_DYNAMIC_UPDATETIME_TMP";
	private final String ZK_FORM_FINISH_UPDATETIME_TMP = "ZK_FORM_FINISH_UPDATETIME_TMP";
	private final String ZK_FORM_WAITING_UPDATETIME_TMP = "ZK_FORM_WAITING_UPDATETIME_TMP";

	/**
	 * These names already begin with an underscore and are appended to the remote id without a
	 * separator, so remote id 42 gives "42_ZK_SOUND_STATUS_TMP".
	 */
	private final String ZK_SOUND_STATUS_TMP = "_ZK_SOUND_STATUS_TMP";
	private final String ZK_TALK_SOUND_CLOSED_IDS_TMP = "_ZK_TALK_SOUND_CLOSED_IDS_TMP";

	/**
	 * Both draft keys hold JSON arrays per user. Each save rewrites the whole draft set rather
	 * than adding entries.
	 */
	private final String ZK_INFO_DRAFT_TMP = "_ZK_INFO_DRAFT_TMP";
	private final String ZK_TWEET_DRAFT_TMP = "_ZK_TWEET_DRAFT_TMP";
	private final String ZK_CUSTOM_INFO_TMP = "_ZK_CUSTOM_INFO_TMP";
	private final String ZK_LAST_TWEETID_TMP = "_ZK_LAST_TWEETID_TMP";

	/**
	 * Once saveGuideMode has written false, this flag has no setter in this class that puts it
	 * back to true.
	 */
	private final String ZK_GUIDE_MODE_TMP = "ZK_GUIDE_MODE_TMP";

	/*************************************************************************************************
	 * 
	 * 
	 * 公共的临时信息存储
	 * 
	 * 
	 *************************************************************************************************/
	// 临时存储用户登陆信息
	public void saveLogonTmpInfo(String account, String pwd, int companyId,
			boolean isExit, boolean isManyCompany) {
		// All five values go into one editor, so a single commit stores them together.
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);

		Editor editor = sp.edit();
		editor.putString(ZK_LOGON_ACCOUNT_TMP, account);
		editor.putString(ZK_LOGON_PWD_TMP, pwd);
		editor.putInt(ZK_LOGON_COMPANY_ID_TMP, companyId);
		editor.putBoolean(ZK_LOGON_IS_EXIT_TMP, isExit);
		editor.putBoolean(ZK_LOGON_IS_MANYCOMPANY_TMP, isManyCompany);
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}

	// 简化保存密码操作
	public void saveLogonPasswordTmpInfo(String pwd) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Changes only the password. The account, company id and both flags keep their saved
		// values.
		editor.putString(ZK_LOGON_PWD_TMP, pwd);
		editor.commit();
	}

	// 获取临时存储的账号
	public String getLogonAccountTmp() {
		// Returns null when no account has been saved yet.
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_LOGON_ACCOUNT_TMP, null);
	}

	// 获取临时存储的密码
	public String getLogonPwdTmp() {
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_LOGON_PWD_TMP, null);
	}

	// 获取临时存储的companyId
	public int getLogonCompanyIdTmp() {
		// Returns 0 when no company id has been saved.
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getInt(ZK_LOGON_COMPANY_ID_TMP, 0);
	}

	// 是否已退出
	public boolean getLogonIsExitTmp() {
		// Defaults to true, so before any logon is saved the user is treated as exited.
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getBoolean(ZK_LOGON_IS_EXIT_TMP, true);
	}

	// 获取是否多公司
	public boolean getIsManyCompanyTmp() {
		// Also defaults to true when nothing has been saved.
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getBoolean(ZK_LOGON_IS_MANYCOMPANY_TMP, true);
	}

	// 私有化部署AppHost
	public void savePrivateAppHostTmpInfo(String privateAppHost) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Android's Editor treats a null value as a removal, so passing null clears the override
		// and the getter returns null again.
		editor.putString(ZK_PRIVATE_APP_HOST_TMP, privateAppHost);
		editor.commit();
	}

	// 获取私有部署APP HOST
	public String getPrivateAppHostTmp() {
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_PRIVATE_APP_HOST_TMP, null);
	}

	// 私有化部署MQTT Host
	public void savePrivateMqttHostTmpInfo(String privateAppHost) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// The parameter is named privateAppHost, but it is written under the MQTT host key read by
		// getPrivateMqttHostTmp.
		editor.putString(ZK_PRIVATE_MQTT_HOST_TMP, privateAppHost);
		editor.commit();
	}

	// 获取私有部署MQTT HOST
	public String getPrivateMqttHostTmp() {
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_PRIVATE_MQTT_HOST_TMP, null);
	}

	// get dynamic lastUpdateTime
	public String getDynamicUpdateTimeTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// Returns an empty string when this user has no saved update time.
		return sp.getString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ "_" + ZK_DYNAMIC_UPDATETIME_TMP, "");
	}

	// save dynamic lastUpdateTime
	public void saveDynamicUpdateTimeTmp(String updateTime) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ "_" + ZK_DYNAMIC_UPDATETIME_TMP, updateTime);
		editor.commit();
	}

	// get form lastUpdateTime
	public String getFormUpdateTimeTmp(int type) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// A type of 0 reads the waiting-form key, and any other type reads the finished-form key.
		// The default is an empty string.
		return type == 0 ? sp.getString(
				AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId()
						+ "_" + ZK_FORM_WAITING_UPDATETIME_TMP, "")
				: sp.getString(
						AppContextData.getInstance().getUserBeanInstance()
								.getRemoteId()
								+ "_" + ZK_FORM_FINISH_UPDATETIME_TMP, "");
	}

	// save form lastUpdateTime
	public void saveFormUpdateTimeTmp(int type, String updateTime) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Uses the same type mapping as getFormUpdateTimeTmp, so a save and a read with the same
		// type use the same key.
		if (type == 0) {
			editor.putString(AppContextData.getInstance().getUserBeanInstance()
					.getRemoteId()
					+ "_" + ZK_FORM_WAITING_UPDATETIME_TMP, updateTime);
		} else {
			editor.putString(AppContextData.getInstance().getUserBeanInstance()
					.getRemoteId()
					+ "_" + ZK_FORM_FINISH_UPDATETIME_TMP, updateTime);
		}

		editor.commit();
	}

	// 获取用户登陆信息
	public void getUserInfo(UserBean userBean) {
		// Fills the bean passed in rather than returning a new one. If nothing is stored, the bean
		// is left untouched.
		String userInfoJson = AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_USER_LOGON_INFO, null);
		if (userInfoJson != null && !userInfoJson.equals("")) {
			JsonParse jsonParse = new JsonParse();
			jsonParse.parseUserLogonInfo(userInfoJson, userBean);
		}

	}

	public void saveUserInfo(UserBean bean) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// 解析
		JsonParse jsonParse = new JsonParse();
		// The serialized record replaces the previous logon record as a whole.
		String userInfoJson = jsonParse.generateUserInfoJson(bean);

		Editor editor = sp.edit();
		editor.putString(ZK_USER_LOGON_INFO, userInfoJson);
		editor.commit();
	}

	// 是否需要引导页面
	public boolean isGuideMode() {
		// Returns true until saveGuideMode has been called on this device.
		return AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getBoolean(ZK_GUIDE_MODE_TMP, true);
	}

	// 将guidemode设置为false
	public void saveGuideMode() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Writes false only, which makes the guide a one-time step.
		editor.putBoolean(ZK_GUIDE_MODE_TMP, false);
		editor.commit();
	}

	// 保存多公司信息
	public void saveCompanyListInfo(List<UserBean> userBeanList) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);

		// 解析
		JsonParse jsonParse = new JsonParse();
		// The whole list is stored as one JSON string and replaces the earlier list.
		String userInfoJson = jsonParse.generateCompanyInfoJson(userBeanList);

		Editor editor = sp.edit();
		editor.putString(ZK_USER_MANYCOMPANY_INFO, userInfoJson);
		editor.commit();

	}

	// 获取公司列表信息
	public List<UserBean> getManyCompanyList() {
		// Stays null, not an empty list, when nothing is stored. Callers must check for null.
		List<UserBean> list = null;
		// 获取本地用户公司列表信息
		String userInfoJson = AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_USER_MANYCOMPANY_INFO, null);
		if (userInfoJson != null && !userInfoJson.equals("")) {
			JsonParse jsonParse = new JsonParse();
			list = jsonParse.parseComanyInfoJson(userInfoJson);
		}
		return list;
	}

	public void savePushTopAppInfo(List<ApplicationBean> appBeanHm) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);

		JsonParse jsonParse = new JsonParse();
		String userInfoJson = jsonParse
				.generatePushTopApplicationJson(appBeanHm);

		Editor editor = sp.edit();
		// Stored per user as remoteId + "_PUSH_TOP_APP".
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ "_" + "PUSH_TOP_APP", userInfoJson);
		editor.commit();
	}

	public List<ApplicationBean> getPushTopAppHm() {
		// Returns null when this user has no stored list.
		List<ApplicationBean> list = null;
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		String infoJson = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ "_" + "PUSH_TOP_APP", null);
		if (infoJson != null && !infoJson.equals("")) {
			JsonParse jsonParse = new JsonParse();
			list = jsonParse.parsePushTopApplicationJson(infoJson);
		}
		return list;
	}

	// 用户自定义信息
	public ConfigBean getConfigBeanByUserId(int userId) {
		ConfigBean bean;
		// The single config string is shared by all users. The parser is given userId to pick that
		// user's record.
		String configInfoJson = AppContextData
				.getInstance()
				.getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE)
				.getString(ZK_USER_CONFIG_INFO, null);
		if (configInfoJson != null && !configInfoJson.equals("")) {
			JsonParse jsonParse = new JsonParse();
			bean = jsonParse.parserConfigInfoByUserId(userId, configInfoJson);
		} else {
			// Used only when no config string exists at all. The fresh bean marks the first lock
			// screen as pending and has an empty gesture.
			bean = new ConfigBean();
			bean.setUserId(userId);
			bean.setFirstLockScreen(true);
			bean.setLockScreenGesture("");
		}
		return bean;
	}

	// 保存自定义信息
	public void saveConfigBean(ConfigBean bean) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// The current string, which may be null, is passed to JsonParse together with the bean.
		// The string it returns then replaces the whole shared config entry.
		String configInfoJson = sp.getString(ZK_USER_CONFIG_INFO, null);
		// 将bean存入json
		JsonParse jsonParse = new JsonParse();
		String userInfoJson = jsonParse
				.saveConfigInfoJson(bean, configInfoJson);

		Editor editor = sp.edit();
		editor.putString(ZK_USER_CONFIG_INFO, userInfoJson);
		editor.commit();

	}

	// 消息的声音提示设置
	public void saveSoundOpenInfo(boolean isClosed) {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Stores the passed flag under the per-user sound key that isSoundOpen reads.
		editor.putBoolean(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_SOUND_STATUS_TMP, isClosed);
		editor.commit();
	}

	// 读取设置
	public boolean isSoundOpen() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// Defaults to true when the user has never saved a sound setting.
		return sp.getBoolean(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_SOUND_STATUS_TMP, true);
	}

	/**
	 * 保存讨论组关闭声音的ids
	 * 
	 * @param closedTalksHm
	 */
	public void saveTalkClosedIdsTmpInfo(Map<String, String> closedTalksHm) {
		// Keeps only the map's keys and drops the values. They are joined in iteration order with
		// a trailing comma each, so keys "a" and "b" give "a,b,". A null or empty map stores "".
		String jsonStr = "";
		if (closedTalksHm != null && closedTalksHm.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = closedTalksHm.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				jsonStr += key + ",";
			}
		}
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_TALK_SOUND_CLOSED_IDS_TMP, jsonStr);
		editor.commit();
	}

	/**
	 * 获取讨论组关闭声音临时信息
	 */
	public Map<String, String> getTalkClosedIdsTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		String json = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_TALK_SOUND_CLOSED_IDS_TMP, "");
		Map<String, String> closedIdsHm = new HashMap<String, String>();
		if (json != null && !json.equals("")) {
			// split drops the trailing empty segment. The check below skips empty middle segments,
			// such as the one in "a,,b". Values are stored as "", so the map acts as a set of ids.
			String[] ids = json.split(",");
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != null && !ids[i].equals("")) {
					closedIdsHm.put(ids[i], "");
				}
			}
		}
		return closedIdsHm;
	}

	/**
	 * 保存草稿箱信息
	 * 
	 * @param infoDraftHm
	 */
	public void saveInfoDraftTmpInfo(Map<String, String> infoDraftHm) {
		// A null or empty map stores "", which getInfoDraftTmp reads back as an empty map.
		String jsonStr = "";
		if (infoDraftHm != null && infoDraftHm.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = infoDraftHm.entrySet()
					.iterator();
			// jsonArray
			JSONArray jsonArr = new JSONArray();
			// 遍历获取json数据
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// json
				JSONObject jsonObj = new JSONObject();
				// If a put fails, the stack trace is printed and the partly filled object is still
				// appended to the array.
				try {
					jsonObj.put("id", entry.getKey());
					jsonObj.put("text", entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArr.put(jsonObj);
			}

			// json字符串
			jsonStr = jsonArr.toString();
		}
		// 保存本地
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_INFO_DRAFT_TMP, jsonStr);
		editor.commit();
	}

	/**
	 * 获取草稿箱信息
	 */
	public Map<String, String> getInfoDraftTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		String json = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_INFO_DRAFT_TMP, "");
		Map<String, String> infoDraftHm = new HashMap<String, String>();
		if (json != null && !json.equals("")) {
			try {
				// Expects an array of {"id","text"} objects. A parse failure is printed, and the
				// map is returned with whatever was read before the failure.
				JSONArray jsonArr = new JSONArray(json);
				if (jsonArr != null && jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						// 对象
						JSONObject jsonObj = jsonArr.optJSONObject(i);

						// optString gives "" for a missing field, so an entry without an id is
						// stored under the key "".
						String id = jsonObj.optString("id");
						String text = jsonObj.optString("text");
						infoDraftHm.put(id, text);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoDraftHm;
	}

	/**
	 * 保存最后一次获取的动态
	 * 
	 * @param lastTweetId
	 */
	public void saveLastTweetTmpInfo(String lastTweetId) {

		// 保存本地
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_LAST_TWEETID_TMP, lastTweetId);
		editor.commit();
	}

	/**
	 * 获取最后一次tweetId
	 */
	public String getLastTweetIdTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// Returns "-1" when no tweet id has been saved for this user.
		String json = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_LAST_TWEETID_TMP, "-1");
		return json;
	}

	/**
	 * 保存自定义信息临时存储
	 */
	public void saveCustomInfoTmpInfo() {
		// Serializes the in-memory CustomInfoBean held by AppContextData, not a bean passed in.
		CustomInfoBean customInfo = AppContextData.getInstance()
				.getCustomInfoBeanInstance();
		String jsonStr = "";
		// When the bean is null, jsonStr stays "" and an empty value is stored.
		if (customInfo != null) {
			try {
				JSONObject jsonObj = new JSONObject();

				jsonObj.put("disk_mine", customInfo.getDiskMineName());
				jsonObj.put("disk_group", customInfo.getDiskGroupName());
				jsonObj.put("disk_org", customInfo.getDiskOrgName());
				jsonObj.put("tweet_msg", customInfo.getTweetMsgName());

				// 序列化java list
				List<ModuleBean> moduleList = customInfo.getModuleList();
				// The "sort" array is written only when the module list is non-empty. A null
				// module element is skipped.
				if (moduleList != null && moduleList.size() > 0) {
					JSONArray jArrModule = new JSONArray();
					for (int i = 0; i < moduleList.size(); i++) {
						ModuleBean module = moduleList.get(i);
						if (module != null) {
							JSONObject jObjItem = new JSONObject();
							// 循环添加单个数据
							int type = module.getType();
							// Type 0 is written as a "module" object. Every other type is treated
							// as an application entry.
							if (type == 0) {
								// module
								JSONObject jObjModule = new JSONObject();
								jObjModule.put("name", module.getModuleName());
								jObjModule.put("module_type",
										module.getModuleType());
								// 放入jObjItem
								jObjItem.put("module", jObjModule);
							} else {
								// application
								ApplicationBean app = module.getAppBean();
								boolean isShortcutSys = app.isShortcutSys();
								// Only system-shortcut apps get an "app" object. For other apps
								// the item carries only its "type".
								if (isShortcutSys) {
									JSONObject jObjApp = new JSONObject();
									jObjApp.put("id", app.getRemoteId());
									jObjApp.put("name", app.getName());
									jObjApp.put("client_id", app.getClientId());
									jObjApp.put("version_name",
											app.getVersionInfo());
									jObjApp.put("apk_name", app.getApkName());
									jObjApp.put("package_name",
											app.getPackageName());

									jObjApp.put("icon_id", app.getPhotoId());

									jObjApp.put("size", app.getSize());
									jObjApp.put("webview_url", app.getWebUrl());

									// 是否系统shortcut
									jObjApp.put("shortcut_sys",
											app.isShortcutSys());
									// 放入jObjItem
									jObjItem.put("app", jObjApp);
								}
							}

							// "type" is written for every item, including those with no module or
							// app object, so readers can still tell the kind apart.
							jObjItem.put("type", type);
							// 放入jArrModule
							jArrModule.put(jObjItem);
						}
					}
					jsonObj.put("sort", jArrModule);
				}
				// 构建json
				jsonStr = jsonObj.toString();
			} catch (Exception e) {

			}

		}
		// 保存本地
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		// jsonStr is assigned only after the whole object is built. If any step throws, it is
		// still "" and that empty string overwrites the stored value.
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_CUSTOM_INFO_TMP, jsonStr);
		editor.commit();
	}

	/**
	 * 获取自定义信息
	 */
	public CustomInfoBean getCustomInfoTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);

		String json = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_CUSTOM_INFO_TMP, "");

		// Logs the raw stored string before parsing it.
		CommonUtils.log("i", "===>getCustomInfoTmp", "json=" + json);
		// Always returns a bean. It stays empty when nothing is stored or when parsing throws.
		CustomInfoBean customInfo = new CustomInfoBean();
		if (json != null && !json.equals("")) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null && !jsonObj.equals("")) {
					UserJson oUser = new UserJson();
					// The parsing of the custom-info JSON is delegated to UserJson.
					oUser.parseCustomInfoJson(jsonObj, customInfo, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return customInfo;
	}

	/**
	 * 保存草稿箱信息
	 * 
	 * @param tweetHm
	 */
	public void saveTweetDraftTmpInfo(Map<String, TweetBean> tweetHm) {
		// Each map entry becomes one object with rootTweetId, content, circleId and circleName.
		// The optional "all_box_hm" and "upload_files" arrays are added only when non-empty. A
		// null or empty map stores "".
		String jsonStr = "";
		if (tweetHm != null && tweetHm.size() > 0) {
			// jsonArray
			JSONArray jArrAll = new JSONArray();

			Iterator<Map.Entry<String, TweetBean>> iter2 = tweetHm.entrySet()
					.iterator();
			// 遍历获取json数据
			while (iter2.hasNext()) {
				Map.Entry<String, TweetBean> entry2 = iter2.next();
				TweetBean tweet = entry2.getValue();
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("rootTweetId", entry2.getKey());
					jObj.put("content", tweet.getContent());
					jObj.put("circleId", tweet.getCircleId());
					jObj.put("circleName", tweet.getCircleName());

					// allBox地址暂存
					Map<String, BaseMyBoxBean> allBoxHm = tweet
							.getAllBoxTmpHm();
					// Each box is stored as {"key","box"}, so the map key can be rebuilt on read.
					if (allBoxHm != null && allBoxHm.size() > 0) {
						Iterator<Map.Entry<String, BaseMyBoxBean>> iterBox = allBoxHm
								.entrySet().iterator();
						JSONArray jsonArr = new JSONArray();
						// 遍历获取json数据
						while (iterBox.hasNext()) {
							Map.Entry<String, BaseMyBoxBean> entry3 = iterBox
									.next();

							// 保存文件
							BaseMyBoxBean box = entry3.getValue();
							// json
							JSONObject jBox = new JSONObject();

							// Boxes in the folder branch store id, name and temp value only. Boxes
							// in the else branch are cast to FileBean and also store ext, size and
							// local path.
							if (box.getType() == "folder") {
								jBox.put("type", "folder");// folder
								jBox.put("remote_id", box.getRemoteId());
								jBox.put("name", box.getName());
								jBox.put("tmp_value", box.getTempValue());
							} else {
								FileBean file = (FileBean) box;
								jBox.put("type", "file");// file
								jBox.put("remote_id", file.getRemoteId());
								jBox.put("name", file.getName());
								jBox.put("ext", file.getExtType());
								jBox.put("size", file.getSize());
								jBox.put("local_path", file.getLocalPath());
								jBox.put("tmp_value", file.getTempValue());
							}

							// json
							JSONObject jsonObj = new JSONObject();
							// Keeps the original map key next to the box, because the array does
							// not preserve map keys.
							jsonObj.put("key", entry3.getKey());
							jsonObj.put("box", jBox);

							// 放入数组
							jsonArr.put(jsonObj);
						}
						jObj.put("all_box_hm", jsonArr);

					}

					// 上传的文件
					List<FileBean> uploadFiles = tweet.getUploadFiles();
					if (uploadFiles != null && uploadFiles.size() > 0) {

						// Upload entries store no remote_id, and getTweetDraftTmp does not read
						// one back.
						JSONArray jsonArr = new JSONArray();

						for (int i = 0; i < uploadFiles.size(); i++) {
							FileBean file = uploadFiles.get(i);

							if (file != null) {
								// json
								JSONObject jBox = new JSONObject();
								jBox.put("type", "file");// file

								jBox.put("name", file.getName());
								jBox.put("ext", file.getExtType());
								jBox.put("size", file.getSize());
								jBox.put("local_path", file.getLocalPath());
								jBox.put("tmp_value", file.getTempValue());
								// File
								jsonArr.put(jBox);
							}

						}
						// uploadFiles
						jObj.put("upload_files", jsonArr);

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The object is appended even if a put above threw, so a draft may be saved
				// partly.
				jArrAll.put(jObj);
			}

			// json字符串
			jsonStr = jArrAll.toString();

		}
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ ZK_TWEET_DRAFT_TMP, jsonStr);
		editor.commit();

	}

	/**
	 * 获取草稿箱信息
	 */
	public Map<String, TweetBean> getTweetDraftTmp() {
		SharedPreferences sp = AppContextData.getInstance().getContext()
				.getSharedPreferences(ZK_TEMP_CACHE,
						Context.MODE_PRIVATE);
		String json = sp.getString(AppContextData.getInstance()
				.getUserBeanInstance().getRemoteId()
				+ ZK_TWEET_DRAFT_TMP, "");

		Map<String, TweetBean> tweetHm = new HashMap<String, TweetBean>();
		if (json != null && !json.equals("")) {
			try {
				// Reverses saveTweetDraftTmpInfo. A parse failure is printed, and the drafts read
				// before the failure are kept.
				JSONArray jArrAll = new JSONArray(json);
				if (jArrAll != null && jArrAll.length() > 0) {
					for (int j = 0; j < jArrAll.length(); j++) {
						// 对象
						JSONObject jsonObj = jArrAll.optJSONObject(j);
						if (jsonObj != null && !jsonObj.equals("")) {
							String rootTweetId = jsonObj
									.optString("rootTweetId");
							String content = jsonObj.optString("content");
							String circleId = jsonObj.optString("circleId");
							String circleName = jsonObj.optString("circleName");

							TweetBean tweet = new TweetBean();
							tweet.setContent(content);
							tweet.setCircleId(circleId);
							tweet.setCircleName(circleName);

							JSONArray jsonArr = jsonObj
									.optJSONArray("all_box_hm");
							if (jsonArr != null && jsonArr.length() > 0) {
								Map<String, BaseMyBoxBean> allBoxHm = new HashMap<String, BaseMyBoxBean>();

								for (int i = 0; i < jsonArr.length(); i++) {
									// 获取加入的Key string
									// json = {"key": "xx", "box": {}}
									JSONObject jObj = jsonArr.optJSONObject(i);
									String key = jObj.optString("key");

									// 获取 box json
									JSONObject jBox = jObj.optJSONObject("box");

									if (jBox != null && !jBox.equals("")) {

										String type = jBox.optString("type");
										// Only type "folder" becomes a FolderBean. Any other
										// value, including a missing type, is rebuilt as a
										// FileBean.
										if (type != null && type.equals("folder")) {
											FolderBean folderBean = new FolderBean();
											folderBean.setRemoteId(jBox
													.optString("remote_id"));
											folderBean.setName(jBox
													.optString("name"));
											folderBean.setTempValue(jBox
													.optString("tmp_value"));

											allBoxHm.put(key, folderBean);
										} else {
											// new file
											FileBean fileBean = new FileBean();
											fileBean.setRemoteId(jBox
													.optString("remote_id"));
											fileBean.setName(jBox
													.optString("name"));
											fileBean.setExtType(jBox
													.optString("ext"));
											// optLong returns 0 when size is missing.
											fileBean.setSize(jBox
													.optLong("size"));
											fileBean.setLocalPath(jBox
													.optString("local_path"));
											fileBean.setTempValue(jBox
													.optString("tmp_value"));

											allBoxHm.put(key, fileBean);
										}

									}

								}
								tweet.setAllBoxTmpHm(allBoxHm);

							}

							// upload file
							JSONArray jsonUploadArr = jsonObj
									.optJSONArray("upload_files");
							if (jsonUploadArr != null
									&& jsonUploadArr.length() > 0) {
								// Fills the upload list owned by the new TweetBean, clearing it
								// first, instead of setting a new list.
								List<FileBean> files = tweet.getUploadFiles();
								files.clear();
								for (int i = 0; i < jsonUploadArr.length(); i++) {
									JSONObject jBox = jsonUploadArr
											.optJSONObject(i);
									// new file
									FileBean fileBean = new FileBean();
									fileBean.setName(jBox
											.optString("name"));
									fileBean.setExtType(jBox
											.optString("ext"));
									fileBean.setSize(jBox.optLong("size"));
									fileBean.setLocalPath(jBox
											.optString("local_path"));
									fileBean.setTempValue(jBox
											.optString("tmp_value"));
									files.add(fileBean);
								}
							}

							// A missing rootTweetId becomes "". A repeated id overwrites the
							// earlier draft, so the later one wins.
							tweetHm.put(rootTweetId, tweet);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tweetHm;
	}

	/**
	 * 检测通知At时，包含账号是否合格
	 * 
	 * @param info
	 * @param accountAtHm
	 * @return
	 */

	public boolean checkAtAccountInfo(String info,
			Map<String, String> accountAtHm) {
		// Stays true when the text is null or contains no "@".
		boolean result = true;
		if (info != null && info.contains("@")) {
			// 不合格的集合
			List<String> mWrongList = new ArrayList<String>();
			// The text before the first "@" is discarded. For "hi @Tom(123) ok", arr is ["hi ",
			// "Tom(123) ok"], and atStr becomes ["@Tom(123) ok"].
			String[] arr = info.split("@");
			// 每段重新加上@
			String[] atStr = new String[Math.max(arr.length - 1, 0)];
			for (int i = 1; i < arr.length; i++) {
				atStr[i - 1] = "@" + arr[i];
			}

			// 遍历数组
			for (int i = 0; i < atStr.length; i++) {
				System.out.println(atStr[i]);

				// Requires a "(" that comes before a ")". For "@Tom(123) ok", the indexes are 4
				// and 8, which gives name "Tom" and account "123". A missing ")" yields -1 and
				// fails the test.
				if (atStr[i].contains("(")
						&& atStr[i].indexOf("(") < atStr[i].indexOf(")")) {
					// 获取name
					String name = atStr[i].substring(1, atStr[i].indexOf("("));
					String account = atStr[i].substring(
							atStr[i].indexOf("(") + 1, atStr[i].indexOf(")"));
					// An account such as "12a" contains a non-digit, so the mention is recorded as
					// wrong.
					if (isContainIlleagelChar(account)) {

						// 说明账号包含非数字字符
						mWrongList.add(atStr[i]);
						CommonUtils.log("i", "checek @ info==>",
								"account.isContainIlleagelChar===");

					} else {
						// 检测最后一个字符是否为空格
						if (atStr[i].substring(atStr[i].length() - 1).equals(
								"")) {
							mWrongList.add(atStr[i]);
							CommonUtils.log("i", "checek @ info==>",
									"last char is not spcae");
						} else {
							// Valid mentions go into the caller's map as account to name. They are
							// added even if other mentions fail, so the map may be partly filled
							// when false is returned.
							accountAtHm.put(account, name);
						}
					}

				} else {
					CommonUtils.log("i", "checek @ info==>",
							atStr[i] + "==no ()");
					// 不合格添加到错误信息
					mWrongList.add(atStr[i]);
				}

			}
			// 存在异常标识
			if (mWrongList.size() > 0) {

				// A single wrong mention makes the whole check fail.
				result = false;
			}
		} else {
			System.out.println("no @");
		}
		return result;
	}

	/**
	 * 判断是否包含非数字字符
	 * 
	 * @param text
	 * @return
	 */
	private boolean isContainIlleagelChar(String text) {
		// Counts digits one character at a time with a one-character regex. An empty account has
		// no non-digits and so is not flagged.
		String numberRegex = "[0-9]";
		int numberCount = 0;
		for (int i = 0; i < text.length(); i++) {
			String temp = String.valueOf(text.charAt(i));
			if (temp.matches(numberRegex)) {
				numberCount++;
			}
		}
		// For "12a", the length is 3 and the digit count is 2, so illeagelNum is 1 and the method
		// returns true.
		int illeagelNum = text.length() - numberCount;
		if (illeagelNum > 0) {
			return true;
		}
		return false;
	}

}
