/*
 * Turns server JSON about users into beans, and builds the JSON bodies sent for logon, activation,
 * password change and profile update. parseUsers walks the "users" array through parseUser, which
 * also builds each user's extra contact entries. parseUser calls parseCompany, which builds the
 * company and its open modules keyed by code. parseCustomInfoJson fills a CustomInfoBean with
 * display names and the ordered module and app entries. Parsers return PARSE_SUCCESS, the server
 * message or PARSE_EXCEPTION; builders return the JSON text or null.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.ModuleBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.model.UserInfoOtherBean;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关的解析：登录与公司列表、自定义信息，以及资料修改等请求内容。Text fields that the user
 * can edit arrive URL-encoded, as in ContactJson.
 */
public class UserJson extends BaseJson {

	public static final String PARSE_MANY_COMPANY = "有多公司，请选择";

	/**
	 * 解析登录或公司列表结果，每个公司一个用户，均带CompanyBean。"users" is required.
	 */
	public String parseUsers(List<UserBean> userList, String resultJson) {
		// This stays the result only when a JSONException is thrown, for example for bad JSON or a
		// missing "users" array.
		String errMsg = PARSE_EXCEPTION;
		try {
			JSONObject json = new JSONObject(resultJson);
			// parseResult decides success; on failure the server's message from parseMessage
			// becomes the result.
			if (parseResult(json)) {
				JSONArray jsonArray = json.getJSONArray("users");
				// Entries are appended to the caller's list without clearing it. Users added
				// before a bad entry stay in the list, even though the call then returns
				// PARSE_EXCEPTION.
				for (int i = 0; i < jsonArray.length(); i++) {
					userList.add(parseUser(jsonArray.getJSONObject(i)));
				}
				return PARSE_SUCCESS;
			}
			errMsg = parseMessage(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errMsg;
	}

	/**
	 * Builds one user. Text fields a user can edit pass through decode, while ids, account, email,
	 * phone numbers, department and birthday are stored as sent.
	 */
	private UserBean parseUser(JSONObject jo) {
		UserBean bean = new UserBean();
		// The opt getters fall back to defaults (0, false, empty text) for missing keys, so an
		// absent field never stops the parse.
		bean.setRemoteId(jo.optInt("id"));
		bean.setAccount(jo.optString("account"));
		bean.setName(decode(jo.optString("name")));
		// Only the value 1 means true; 0, 2 or a missing key all give false.
		bean.setSex(jo.optInt("sex") == 1);
		bean.setEmail(jo.optString("email"));
		bean.setWorkId(jo.optString("code"));
		bean.setTitle(decode(jo.optString("title")));
		bean.setMobilePhone(jo.optString("mobile"));
		bean.setCellPhone(jo.optString("tel"));
		bean.setDepartment(jo.optString("orgs"));
		bean.setDepartmentId(jo.optInt("org_id"));
		bean.setAddress(decode(jo.optString("address")));
		bean.setNote(decode(jo.optString("note")));
		bean.setFavorite(decode(jo.optString("favorite")));
		bean.setBirthday(jo.optString("birthday"));
		bean.setPhotoId(jo.optString("photo"));
		bean.setSignature(decode(jo.optString("signature")));
		bean.setLockStatus(jo.optInt("lock_status"));
		bean.setAnnounceRole(jo.optBoolean("is_announcerole"));
		bean.setSuperRole(jo.optBoolean("is_superrole"));
		bean.setSpaceTotalSize(jo.optLong("total_size"));
		bean.setSpaceUsedSize(jo.optLong("used_size"));

		// The list is always set, and is empty when "others" is missing. Array elements that are
		// not objects are skipped.
		List<UserInfoOtherBean> others = new ArrayList<UserInfoOtherBean>();
		JSONArray jsonArray = jo.optJSONArray("others");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item == null) {
					continue;
				}
				UserInfoOtherBean other = new UserInfoOtherBean();
				other.setId(item.optString("id"));
				other.setKey(item.optString("key"));
				other.setType(item.optString("type"));
				other.setEditable(item.optInt("editable"));
				other.setValue(decode(item.optString("value")));
				others.add(other);
			}
		}
		bean.setUserInfoOtherBeans(others);

		// Without a "company" object, the bean's company is not set here.
		JSONObject company = jo.optJSONObject("company");
		if (company != null) {
			bean.setCompanyBean(parseCompany(company));
		}
		return bean;
	}

	private CompanyBean parseCompany(JSONObject jo) {
		CompanyBean company = new CompanyBean();
		company.setRemoteId(jo.optInt("id"));
		company.setName(jo.optString("name"));
		company.setBannerWord(jo.optString("banner_word"));
		company.setBannerId(jo.optString("banner_id"));
		company.setSpaceName(jo.optString("space_name"));
		company.setCompanyStatus(jo.optInt("status"));
		company.setServicePhone(jo.optString("service_phone"));
		company.setServiceQQ(jo.optString("service_qq"));
		company.setServiceMail(jo.optString("service_mail"));
		company.setExpireInfo(jo.optString("expire_info"));
		// 以code为键，未开通模块时为空表
		Map<String, OpenModuleBean> openModuleHm = new HashMap<String, OpenModuleBean>();
		JSONArray jsonArray = jo.optJSONArray("open_module");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item == null) {
					continue;
				}
				OpenModuleBean module = new OpenModuleBean();
				module.setId(item.optString("id"));
				module.setName(item.optString("name"));
				module.setCode(item.optString("code"));
				// When two modules share a code, only the later one is kept, because put replaces
				// the earlier entry.
				openModuleHm.put(module.getCode(), module);
			}
		}
		company.setOpenModuleHm(openModuleHm);
		return company;
	}

	/**
	 * 解析自定义信息：云盘和微博的名称，以及模块与应用的排列。The cached copy written by
	 * UserUtil.saveCustomInfoTmpInfo has no result code, so it is checked only when isFromServer.
	 */
	public String parseCustomInfoJson(JSONObject jsonObj, CustomInfoBean customInfo,
			boolean isFromServer) throws JSONException {
		if (isFromServer && !parseResult(jsonObj)) {
			return parseMessage(jsonObj);
		}
		// Every setter is called on each parse, so missing keys give empty names rather than
		// keeping old values.
		customInfo.setDiskMineName(jsonObj.optString("disk_mine"));
		customInfo.setDiskGroupName(jsonObj.optString("disk_group"));
		customInfo.setDiskOrgName(jsonObj.optString("disk_org"));
		customInfo.setTweetMsgName(jsonObj.optString("tweet_msg"));

		List<ModuleBean> moduleList = new ArrayList<ModuleBean>();
		JSONArray jsonArray = jsonObj.optJSONArray("sort");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item == null) {
					continue;
				}
				ModuleBean module = new ModuleBean();
				// Type 0 marks a module entry read from "module"; any other type is an app entry
				// read from "app". An entry lacking its object is left out, so list order follows
				// "sort" minus the skipped items.
				module.setType(item.optInt("type"));
				if (module.getType() == 0) {
					JSONObject jModule = item.optJSONObject("module");
					if (jModule == null) {
						continue;
					}
					module.setModuleName(jModule.optString("name"));
					module.setModuleType(jModule.optInt("module_type"));
				} else {
					// 没有app的应用项无法显示，跳过
					JSONObject jApp = item.optJSONObject("app");
					if (jApp == null) {
						continue;
					}
					ApplicationBean app = new ApplicationBean();
					app.setRemoteId(jApp.optString("id"));
					app.setName(jApp.optString("name"));
					app.setClientId(jApp.optString("client_id"));
					app.setVersionInfo(jApp.optString("version_name"));
					app.setApkName(jApp.optString("apk_name"));
					app.setPackageName(jApp.optString("package_name"));
					app.setPhotoId(jApp.optString("icon_id"));
					app.setSize(jApp.optLong("size"));
					app.setWebUrl(jApp.optString("webview_url"));
					app.setShortcutSys(jApp.optBoolean("shortcut_sys"));
					module.setAppBean(app);
				}
				moduleList.add(module);
			}
		}
		// The list is replaced, not merged, and is empty when "sort" is missing.
		customInfo.setModuleList(moduleList);
		return PARSE_SUCCESS;
	}

	/**
	 * 登录上报内容
	 */
	public String logonPostJson(int companyId) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("company_id", companyId);
			jo.put("platform", "android");
			// Each builder in this class returns null only when a JSONException is thrown, so
			// callers must handle null.
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 激活帐号内容
	 */
	public String activeJson(String companyName, String phoneNum, String certifyNum,
			String mail) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("company_name", companyName);
			jo.put("phone", phoneNum);
			jo.put("certify_num", certifyNum);
			jo.put("mail", mail);
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 修改密码内容
	 */
	public String passwordJson(String password) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("password", password);
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 修改资料内容：type 0 只有签名，type 1 为全部可改的资料
	 */
	public String updateInfoJson(UserBean bean, int type) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("signature", bean.getSignature());
			// Any type other than 1 sends only the signature; for example, type 0 gives
			// {"signature": ...}.
			if (type == 1) {
				jo.put("sex", bean.getSex() ? 1 : 0);
				jo.put("birthday", bean.getBirthday());
				jo.put("title", bean.getTitle());
				jo.put("email", bean.getEmail());
				jo.put("mobile", bean.getMobilePhone());
				jo.put("tel", bean.getCellPhone());
				jo.put("address", bean.getAddress());
				jo.put("favorite", bean.getFavorite());
				jo.put("note", bean.getNote());
				// When type is 1, "others" is always sent, as an empty array if the bean has no
				// list. Null entries are skipped.
				JSONArray jsonArray = new JSONArray();
				List<UserInfoOtherBean> others = bean.getUserInfoOtherBeans();
				if (others != null) {
					for (int i = 0; i < others.size(); i++) {
						UserInfoOtherBean other = others.get(i);
						if (other == null) {
							continue;
						}
						JSONObject item = new JSONObject();
						item.put("id", other.getId());
						item.put("key", other.getKey());
						item.put("type", other.getType());
						item.put("editable", other.getEditable());
						item.put("value", other.getValue());
						jsonArray.put(item);
					}
				}
				jo.put("others", jsonArray);
			}
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String decode(String text) {
		try {
			// Decodes percent escapes and turns '+' into a space; for example, "a%20b+c" becomes
			// "a b c".
			return URLDecoder.decode(text, "utf-8");
		} catch (Exception e) {
			// A malformed escape such as a lone "%" makes the decoder throw, and the text is then
			// kept as received.
			return text;
		}
	}
}
