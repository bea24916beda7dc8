// Stand-in for the app's backend, not the real one: accounts and profiles.
// Paths are the ones the app's api/UserInfoApi uses (chosen with it, under {uid}/userinfo), plus
// the company's contact tree, a user's card (contact/{id}) and user photos. Text fields that the
// app URL-decodes are sent URL-encoded.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Accounts {

	static void register(Http h) {
		Store s = h.store;

		// login: the account and password come from AUTH only; one user per company of the account
		h.on("POST", "*/userinfo/login", false, r -> {
			List<JSONObject> users = r.auth == null ? List.of() : s.accountUsers(r.auth.getString("username"));
			if (users.isEmpty() || !users.get(0).getString("password").equals(r.auth.getString("password"))) {
				return Http.fail(4004, "帐号不存在或密码错误");
			}
			return usersReply(s, users);
		});
		h.on("GET", "*/userinfo/company", true, r -> usersReply(s, s.accountUsers(r.user.getString("account"))));
		h.on("POST", "*/userinfo/login_report", true, r -> {
			JSONObject report = new JSONObject(true);
			report.put("user_id", r.user.getIntValue("id"));
			report.put("company_id", r.json().getIntValue("company_id"));
			report.put("platform", r.json().getString("platform"));
			report.put("time", System.currentTimeMillis());
			s.list("login_reports").add(report);
			return Http.ok();
		});
		h.on("GET", "*/userinfo/custom_info", true, r -> {
			JSONObject o = Http.ok();
			JSONObject custom = s.company(r.user.getIntValue("company_id")).getJSONObject("custom_info");
			if (custom != null) o.putAll(custom);
			o.put("sort", AppCenter.sort(s, r.user));
			return o;
		});
		h.on("PUT", "*/userinfo", true, r -> updateInfo(s, r.user, r.json(), r.qInt("type", 1)));
		h.on("PUT", "*/userinfo/password", true, r -> {
			String password = r.json().getString("password");
			if (password == null || password.isEmpty()) return Http.fail(400, "密码不能为空");
			for (JSONObject u : s.accountUsers(r.user.getString("account"))) u.put("password", password);
			return Http.ok();
		});
		h.on("POST", "*/userinfo/photo", true, r -> {
			if (r.body.length == 0) return Http.fail(400, "头像内容为空");
			int uid = r.user.getIntValue("id");
			s.blobs.put("1_" + uid, r.body);
			r.user.put("photo", "u" + uid + "_" + s.nextId());
			JSONObject o = Http.ok();
			o.put("photo", r.user.getString("photo"));
			return o;
		});
		h.on("POST", "*/userinfo/active", false, r -> {
			JSONObject b = r.json();
			List<JSONObject> companies = s.where("companies", "name", b.getString("company_name"));
			if (companies.isEmpty()) return Http.fail(400, "公司不存在");
			JSONObject company = companies.get(0);
			if (!company.getString("certify_num").equals(b.getString("certify_num"))) return Http.fail(400, "认证号码错误");
			for (JSONObject u : s.where("users", "company_id", company.getIntValue("id"))) {
				if (b.getString("phone").equals(u.getString("mobile")) || b.getString("phone").equals(u.getString("account"))) {
					u.put("email", b.getString("mail"));
					u.put("active", true);
					return Http.ok();
				}
			}
			return Http.fail(400, "该手机号码不是本公司的帐号");
		});
		// caller-id lookup of an incoming or outgoing call
		h.on("GET", "*/userinfo/phone_call", true, r -> {
			String phone = r.q("phone");
			for (JSONObject u : s.where("users", "company_id", r.user.getIntValue("company_id"))) {
				if (phone != null && (phone.equals(u.getString("mobile")) || phone.equals(u.getString("tel")))) {
					JSONObject o = Http.ok();
					o.put("id", u.getIntValue("id"));
					o.put("name", enc(u.getString("name")));
					o.put("department", departmentName(s, u));
					o.put("photo", str(u, "photo"));
					return o;
				}
			}
			return Http.fail(404, "没有找到该号码的联系人");
		});

		// the company's organisation tree: sub-departments and members of org_id (0 = top); type 2 = all
		// departments at once, for the visibility setting's picker
		h.on("GET", "*/contact", true, r -> {
			int type = r.qInt("type", 0);
			if (type != 0 && type != 2) return Http.fail(404, "服务器不支持此请求");
			int orgId = r.qInt("org_id", 0);
			int companyId = r.user.getIntValue("company_id");
			JSONArray contacts = new JSONArray();
			JSONArray orgs = new JSONArray();
			for (JSONObject u : s.where("users", "company_id", companyId)) {
				if (type == 0 && orgId != 0 && u.getIntValue("department_id") == orgId) {
					contacts.add(Contacts.contact(s, u, r.user));
				}
			}
			for (JSONObject d : s.where("departments", "company_id", companyId)) {
				if (type == 2 || d.getIntValue("parent_id") == orgId) {
					JSONObject o = Contacts.org(d, type == 2);
					o.put("is_friend", Contacts.friend(s, r.user, d.getIntValue("id"), 1) != null);
					orgs.add(o);
				}
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("contacts", contacts);
			o.put("orgs", orgs);
			return o;
		});
		// a user's card (own profile when id = uid)
		h.on("GET", "*/contact/#", true, r -> {
			JSONObject u = s.user(r.segInt(2));
			if (u == null || u.getIntValue("company_id") != r.user.getIntValue("company_id")) {
				return Http.fail(404, "该用户不存在");
			}
			JSONObject o = Http.ok();
			o.putAll(profile(s, u));
			o.put("is_friend", Contacts.friend(s, r.user, u.getIntValue("id"), 0) != null);
			if (!Contacts.visible(s, u, r.user)) {
				// details closed to this viewer by the user's setting
				for (String k : new String[] {"mobile", "tel", "email"}) o.put(k, "");
				o.put("visible", false);
			}
			return o;
		});
		// photos: type 1 user, 2 circle, 3 banner; no photo = empty body
		h.on("GET", "*/photo/download", true, r -> {
			byte[] b = s.blobs.get(r.q("type") + "_" + r.q("obj_id"));
			return new Http.Bytes(b == null ? new byte[0] : b);
		});
	}

	static JSONObject usersReply(Store s, List<JSONObject> users) {
		JSONArray list = new JSONArray();
		for (JSONObject u : users) list.add(logonUser(s, u));
		JSONObject o = Http.ok();
		o.put("users", list);
		return o;
	}

	private static JSONObject updateInfo(Store s, JSONObject user, JSONObject b, int type) {
		if (type == 1) {
			String account = user.getString("account");
			String newAccount = account;
			// the login account follows the mobile number or e-mail it was, as the app assumes
			if (account.equals(user.getString("mobile"))) {
				newAccount = b.getString("mobile");
			} else if (account.equals(user.getString("email"))) {
				newAccount = b.getString("email");
			}
			if (newAccount == null || newAccount.isEmpty()) return Http.fail(400, "手机号码和邮箱不能为空");
			if (!newAccount.equals(account)) {
				if (!s.accountUsers(newAccount).isEmpty()) return Http.fail(400, "该帐号已被其他用户使用");
				for (JSONObject u : s.accountUsers(account)) u.put("account", newAccount);
			}
			for (String k : new String[] {"sex", "birthday", "title", "email", "mobile", "tel", "address", "favorite", "note", "others"}) {
				if (b.containsKey(k)) user.put(k, b.get(k));
			}
		}
		if (b.containsKey("signature")) user.put("signature", b.getString("signature"));
		return Http.ok();
	}

	/** the keys of ContactJson.parseUserInfo, also read by UserJson */
	static JSONObject profile(Store s, JSONObject u) {
		JSONObject o = new JSONObject(true);
		o.put("id", u.getIntValue("id"));
		o.put("account", u.getString("account"));
		o.put("name", enc(u.getString("name")));
		o.put("sex", u.getIntValue("sex"));
		o.put("email", str(u, "email"));
		o.put("code", str(u, "code"));
		o.put("title", enc(u.getString("title")));
		o.put("mobile", str(u, "mobile"));
		o.put("tel", str(u, "tel"));
		o.put("orgs", departmentName(s, u));
		o.put("org_id", u.getIntValue("department_id"));
		o.put("address", enc(u.getString("address")));
		o.put("note", enc(u.getString("note")));
		o.put("favorite", enc(u.getString("favorite")));
		o.put("birthday", str(u, "birthday"));
		o.put("photo", str(u, "photo"));
		o.put("signature", enc(u.getString("signature")));
		o.put("is_friend", false);
		o.put("visible", true);
		JSONArray others = new JSONArray();
		JSONArray stored = u.getJSONArray("others");
		if (stored != null) {
			for (int i = 0; i < stored.size(); i++) {
				JSONObject other = (JSONObject) stored.getJSONObject(i).clone();
				other.put("value", enc(other.getString("value")));
				others.add(other);
			}
		}
		o.put("others", others);
		return o;
	}

	/** profile plus lock status, space and company, as UserJson.parseUsers reads them */
	static JSONObject logonUser(Store s, JSONObject u) {
		JSONObject c = s.company(u.getIntValue("company_id"));
		boolean expired = s.expired(c);
		JSONObject o = profile(s, u);
		o.put("lock_status", expired ? 4 : u.getIntValue("lock_status"));
		o.put("is_announcerole", u.getBooleanValue("is_announcerole"));
		o.put("is_superrole", false);
		o.put("total_size", c.getLongValue("space_total"));
		o.put("used_size", u.getLongValue("space_used"));
		JSONObject company = new JSONObject(true);
		company.put("id", c.getIntValue("id"));
		company.put("name", c.getString("name"));
		company.put("banner_word", str(c, "banner_word"));
		company.put("banner_id", str(c, "banner_id"));
		company.put("space_name", str(c, "space_name"));
		company.put("status", expired ? 2 : c.getBooleanValue("trial") ? 1 : 0); // 0 = in service, shown without the trial note
		company.put("service_phone", str(c, "service_phone"));
		company.put("service_qq", str(c, "service_qq"));
		company.put("service_mail", str(c, "service_mail"));
		company.put("expire_info", s.expireInfo(c));
		JSONArray modules = new JSONArray();
		JSONArray codes = c.getJSONArray("modules");
		for (int i = 0; codes != null && i < codes.size(); i++) {
			JSONObject m = new JSONObject(true);
			m.put("id", String.valueOf(i + 1));
			m.put("name", s.data.getJSONObject("modules").getString(codes.getString(i)));
			m.put("code", codes.getString(i));
			modules.add(m);
		}
		company.put("open_module", modules);
		o.put("company", company);
		return o;
	}

	static String departmentName(Store s, JSONObject u) {
		JSONObject d = s.department(u.getIntValue("department_id"));
		return d == null ? "" : d.getString("name");
	}

	static String str(JSONObject o, String key) {
		String v = o.getString(key);
		return v == null ? "" : v;
	}

	static String enc(String text) {
		return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
