// Stand-in for the app's backend, not the real one: frequent contacts ("friends", persons and
// organisations, per user), the search of the company's contacts, and who may see a user's contact
// details (the user's setting type and the organisations and persons it is open to). Paths are the
// ones of the app's api/FriendApi and api/ContactApi. Organisations are departments; the setting
// keys an organisation by the circle_id the contact lists answer for it, here the department id.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Contacts {
	static final int PAGE = 10;

	static void register(Http h) {
		Store s = h.store;

		// frequent contacts: persons in friends[], organisations in orgs[]
		h.on("GET", "*/friend", true, r -> {
			int uid = r.user.getIntValue("id");
			List<JSONObject> mine = s.where("friends", "user_id", uid);
			mine.sort(Comparator.comparingInt(f -> f.getIntValue("id")));
			List<JSONObject> page = page(mine, "obj_id", r.qInt("order_id", -1));
			JSONArray friends = new JSONArray();
			JSONArray orgs = new JSONArray();
			for (JSONObject f : page) {
				if (f.getIntValue("type") == 1) {
					JSONObject d = s.department(f.getIntValue("obj_id"));
					if (d == null) continue;
					JSONObject o = new JSONObject(true);
					o.put("id", d.getIntValue("id"));
					o.put("name", d.getString("name"));
					o.put("parent_id", d.getIntValue("parent_id"));
					orgs.add(o);
				} else {
					JSONObject u = s.user(f.getIntValue("obj_id"));
					if (u == null) continue;
					JSONObject o = contact(s, u, r.user);
					o.put("friend_id", f.getIntValue("id"));
					friends.add(o);
				}
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", page.size() < mine.size() - index(mine, "obj_id", r.qInt("order_id", -1)));
			o.put("friends", friends);
			o.put("orgs", orgs);
			return o;
		});
		h.on("POST", "*/friend/#", true, r -> {
			int type = r.qInt("type", 0);
			int objId = r.segInt(2);
			int companyId = r.user.getIntValue("company_id");
			JSONObject obj = type == 1 ? s.department(objId) : s.user(objId);
			if (obj == null || obj.getIntValue("company_id") != companyId) return Http.fail(404, "该联系人不存在");
			if (friend(s, r.user, objId, type) == null) {
				JSONObject f = new JSONObject(true);
				f.put("id", s.nextId());
				f.put("user_id", r.user.getIntValue("id"));
				f.put("obj_id", objId);
				f.put("type", type);
				s.list("friends").add(f);
			}
			return Http.ok();
		});
		h.on("DELETE", "*/friend/#", true, r -> {
			JSONObject f = friend(s, r.user, r.segInt(2), r.qInt("type", 0));
			if (f == null) return Http.fail(404, "不是常用联系人");
			s.list("friends").remove(f);
			return Http.ok();
		});

		// search by name, account or mobile among the users of the company
		h.on("GET", "*/contact/search", true, r -> {
			String key = r.q("key") == null ? "" : r.q("key").trim();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject u : s.where("users", "company_id", r.user.getIntValue("company_id"))) {
				if (!key.isEmpty() && (u.getString("name").contains(key) || u.getString("account").contains(key)
						|| Accounts.str(u, "mobile").contains(key))) {
					found.add(u);
				}
			}
			int orderId = r.qInt("order_id", -1);
			List<JSONObject> page = page(found, "id", orderId);
			JSONArray contacts = new JSONArray();
			for (JSONObject u : page) contacts.add(contact(s, u, r.user));
			JSONObject o = Http.ok();
			o.put("has_next_page", page.size() < found.size() - index(found, "id", orderId));
			o.put("contacts", contacts);
			return o;
		});

		// who may see my contact details: 0 all, 1 part (the listed organisations and persons)
		h.on("GET", "*/contact/setting/#", true, r -> {
			JSONObject o = Http.ok();
			o.put("type", r.user.getIntValue("contact_setting"));
			return o;
		});
		h.on("GET", "*/contact/setting/#/list", true, r -> {
			int type = r.qInt("type", 0);
			List<JSONObject> entries = new ArrayList<>();
			for (JSONObject v : s.where("contact_visible", "user_id", r.user.getIntValue("id"))) {
				if (v.getIntValue("type") == type) entries.add(v);
			}
			int orderId = r.qInt("order_id", 0);
			List<JSONObject> page = page(entries, "obj_id", orderId <= 0 ? -1 : orderId);
			JSONArray contacts = new JSONArray();
			JSONArray orgs = new JSONArray();
			for (JSONObject v : page) {
				if (type == 0) {
					JSONObject d = s.department(v.getIntValue("obj_id"));
					if (d != null) orgs.add(org(d, true));
				} else {
					JSONObject u = s.user(v.getIntValue("obj_id"));
					if (u != null) {
						JSONObject c = contact(s, u, r.user);
						c.put("name", Accounts.enc(u.getString("name")));
						contacts.add(c);
					}
				}
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", page.size() < entries.size() - index(entries, "obj_id", orderId <= 0 ? -1 : orderId));
			o.put("contacts", contacts);
			o.put("orgs", orgs);
			return o;
		});
		h.on("PUT", "*/contact/config", true, r -> {
			int uid = r.user.getIntValue("id");
			r.user.put("contact_setting", r.qInt("type", 0));
			JSONObject b = r.json();
			String[][] lists = {{"ids_org_visible", "0"}, {"ids_user_visible", "1"}};
			for (String[] l : lists) {
				String ids = b.getString(l[0]);
				if (ids == null) continue;
				int type = Integer.parseInt(l[1]);
				for (String id : ids.split(",")) {
					if (id.trim().isEmpty()) continue;
					int objId = Integer.parseInt(id.trim());
					if (visibleEntry(s, uid, objId, type) != null) continue;
					JSONObject v = new JSONObject(true);
					v.put("id", s.nextId());
					v.put("user_id", uid);
					v.put("obj_id", objId);
					v.put("type", type);
					s.list("contact_visible").add(v);
				}
			}
			return Http.ok();
		});
		h.on("DELETE", "*/contact/config/*", true, r -> {
			JSONObject v = visibleEntry(s, r.user.getIntValue("id"), r.segInt(3), r.qInt("type", 0));
			if (v == null) return Http.fail(404, "该设置不存在");
			s.list("contact_visible").remove(v);
			return Http.ok();
		});
	}

	/** a contact row as ContactJson/FriendJson read it, seen by viewer */
	static JSONObject contact(Store s, JSONObject u, JSONObject viewer) {
		JSONObject c = new JSONObject(true);
		c.put("id", u.getIntValue("id"));
		c.put("account", u.getString("account"));
		c.put("name", u.getString("name"));
		c.put("photo", Accounts.str(u, "photo"));
		boolean visible = visible(s, u, viewer);
		c.put("mobile", visible ? Accounts.str(u, "mobile") : "");
		c.put("is_friend", friend(s, viewer, u.getIntValue("id"), 0) != null);
		c.put("visible", visible);
		c.put("signature", Accounts.enc(u.getString("signature")));
		return c;
	}

	/** an organisation row; the setting keys it by circle_id (the department id here) */
	static JSONObject org(JSONObject d, boolean encodeName) {
		JSONObject o = new JSONObject(true);
		o.put("id", d.getIntValue("id"));
		o.put("name", encodeName ? Accounts.enc(d.getString("name")) : d.getString("name"));
		o.put("parent_id", d.getIntValue("parent_id"));
		o.put("circle_id", String.valueOf(d.getIntValue("id")));
		o.put("photo", "");
		o.put("force_visible", false);
		o.put("visible", true);
		return o;
	}

	static JSONObject friend(Store s, JSONObject user, int objId, int type) {
		for (JSONObject f : s.where("friends", "user_id", user.getIntValue("id"))) {
			if (f.getIntValue("obj_id") == objId && f.getIntValue("type") == type) return f;
		}
		return null;
	}

	/** whether viewer may see the contact details of owner, after owner's setting */
	static boolean visible(Store s, JSONObject owner, JSONObject viewer) {
		int ownerId = owner.getIntValue("id");
		if (ownerId == viewer.getIntValue("id") || owner.getIntValue("contact_setting") != 1) return true;
		if (visibleEntry(s, ownerId, viewer.getIntValue("id"), 1) != null) return true;
		for (JSONObject d = s.department(viewer.getIntValue("department_id")); d != null; d = s.department(d.getIntValue("parent_id"))) {
			if (visibleEntry(s, ownerId, d.getIntValue("id"), 0) != null) return true;
		}
		return false;
	}

	private static JSONObject visibleEntry(Store s, int uid, int objId, int type) {
		for (JSONObject v : s.where("contact_visible", "user_id", uid)) {
			if (v.getIntValue("obj_id") == objId && v.getIntValue("type") == type) return v;
		}
		return null;
	}

	/** the position after the item whose key is orderId (0 when orderId is not in the list) */
	private static int index(List<JSONObject> list, String key, int orderId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getIntValue(key) == orderId) return i + 1;
		}
		return 0;
	}

	/** one page of PAGE items after the item whose key is orderId */
	private static List<JSONObject> page(List<JSONObject> list, String key, int orderId) {
		int from = index(list, key, orderId);
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
	}
}
