// Stand-in for the app's backend, not the real one: the company's announcements (api/AnnounceApi).
// Announcements come from seed.json "announcements", since the app has no screen that publishes one
// (they are published on the web). Each has its owner, its target users and attachments (seed
// "announcement_files", whose bytes Store keeps as "file_<id>" for Disk's download and preview); who
// has read it is kept under "announcement_reads" ({announcement_id, user_id, time}). Reading one
// marks it read; its owner may delete it.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Announcements {
	private static final int PAGE = 10;

	static void register(Http h) {
		Store s = h.store;
		// type 1 the user's own (manager), 2 read, 3 unread (older than order_id), 4 unread (newer), 5 all (page number)
		h.on("GET", "*/announcement/list", true, r -> {
			int type = r.qInt("type", 5);
			String order = r.q("order_id");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject a : newestFirst(s, r.user)) {
				boolean own = a.getIntValue("owner_id") == r.user.getIntValue("id");
				boolean read = readTime(s, a, r.user) != null;
				if (type == 1 ? own : type == 2 ? read && targeted(a, r.user) : type == 3 || type == 4
						? !read && targeted(a, r.user) : targeted(a, r.user)) {
					all.add(a);
				}
			}
			int from = 0;
			if (type == 5) {
				int page = order == null || order.isEmpty() ? 1 : Integer.parseInt(order);
				from = (page - 1) * PAGE;
			} else if (order != null && !order.isEmpty() && !order.equals("-1") && !order.equals("0")) {
				for (int i = 0; i < all.size(); i++) {
					if (all.get(i).getString("id").equals(order)) from = type == 4 ? 0 : i + 1;
				}
				if (type == 4) {
					List<JSONObject> newer = new ArrayList<>();
					for (JSONObject a : all) {
						if (a.getIntValue("id") > Integer.parseInt(order)) newer.add(a);
					}
					all = newer;
				}
			}
			JSONArray page = new JSONArray();
			for (int i = from; i < all.size() && i < from + PAGE; i++) page.add(reply(s, all.get(i), r.user));
			JSONObject o = Http.ok();
			o.put("has_next_page", from + PAGE < all.size());
			o.put("announcements", page);
			return o;
		});
		h.on("GET", "*/announcement/#", true, r -> {
			JSONObject a = find(s, r.user, r.segInt(2));
			if (a == null || !(targeted(a, r.user) || own(a, r.user))) return Http.fail(404, "该公告不存在");
			if (targeted(a, r.user) && readTime(s, a, r.user) == null) {
				JSONObject read = new JSONObject(true);
				read.put("announcement_id", a.getIntValue("id"));
				read.put("user_id", r.user.getIntValue("id"));
				read.put("time", Forms.now());
				s.list("announcement_reads").add(read);
			}
			JSONObject o = Http.ok();
			o.put("announcement", reply(s, a, r.user));
			return o;
		});
		h.on("DELETE", "*/announcement/#", true, r -> {
			JSONObject a = find(s, r.user, r.segInt(2));
			if (a == null) return Http.fail(404, "该公告不存在");
			if (!own(a, r.user)) return Http.fail(403, "只有发布者才能删除该公告");
			s.list("announcements").remove(a);
			s.list("announcement_reads").removeIf(o -> ((JSONObject) o).getIntValue("announcement_id") == a.getIntValue("id"));
			return Http.ok();
		});
		// type 0 the targets who have not read it, 1 those who have; paged by the last member id shown
		h.on("GET", "*/announcement/#/member", true, r -> {
			JSONObject a = find(s, r.user, r.segInt(2));
			if (a == null) return Http.fail(404, "该公告不存在");
			boolean read = r.qInt("type", 0) == 1;
			List<JSONObject> members = new ArrayList<>();
			for (JSONObject u : targets(s, a)) {
				if ((readTime(s, a, u) != null) == read) members.add(u);
			}
			return members(s, a, members, r.q("order_id"), 20);
		});
		h.on("GET", "*/announcement/#/search", true, r -> {
			JSONObject a = find(s, r.user, r.segInt(2));
			if (a == null) return Http.fail(404, "该公告不存在");
			String key = r.q("key") == null ? "" : r.q("key");
			List<JSONObject> members = new ArrayList<>();
			for (JSONObject u : targets(s, a)) {
				if (u.getString("name").contains(key)) members.add(u);
			}
			return members(s, a, members, r.q("order_id"), 20);
		});
	}

	/** the message index item (type 2): the newest announcement for the user, with the count not yet read; or null */
	static JSONObject indexItem(Store s, JSONObject user) {
		JSONObject newest = null;
		int unread = 0;
		for (JSONObject a : newestFirst(s, user)) {
			if (!targeted(a, user)) continue;
			if (newest == null) newest = a;
			if (readTime(s, a, user) == null) unread++;
		}
		if (newest == null) return null;
		JSONObject o = new JSONObject(true);
		o.put("type", 2);
		o.put("title", "公告");
		o.put("content", Accounts.enc(newest.getString("title")));
		o.put("create_time", newest.getString("create_time"));
		o.put("new_count", unread);
		return o;
	}

	private static List<JSONObject> newestFirst(Store s, JSONObject user) {
		List<JSONObject> out = s.where("announcements", "company_id", user.getIntValue("company_id"));
		out.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
		return out;
	}

	private static JSONObject find(Store s, JSONObject user, int id) {
		JSONObject a = s.byId("announcements", id);
		return a != null && a.getIntValue("company_id") == user.getIntValue("company_id") ? a : null;
	}

	private static boolean own(JSONObject a, JSONObject user) {
		return a.getIntValue("owner_id") == user.getIntValue("id");
	}

	private static boolean targeted(JSONObject a, JSONObject user) {
		return a.getJSONArray("targets").contains(user.getIntValue("id"));
	}

	private static List<JSONObject> targets(Store s, JSONObject a) {
		List<JSONObject> out = new ArrayList<>();
		for (Object id : a.getJSONArray("targets")) {
			JSONObject u = s.user(((Number) id).intValue());
			if (u != null) out.add(u);
		}
		return out;
	}

	/** the time the user read the announcement, null if unread */
	private static String readTime(Store s, JSONObject a, JSONObject user) {
		for (Object o : s.list("announcement_reads")) {
			JSONObject read = (JSONObject) o;
			if (read.getIntValue("announcement_id") == a.getIntValue("id")
					&& read.getIntValue("user_id") == user.getIntValue("id")) {
				return read.getString("time");
			}
		}
		return null;
	}

	private static JSONObject reply(Store s, JSONObject a, JSONObject user) {
		JSONObject o = new JSONObject(true);
		o.put("id", a.getString("id"));
		o.put("title", a.getString("title"));
		o.put("from_obj", Accounts.str(a, "from_obj"));
		o.put("content", Accounts.str(a, "content"));
		o.put("cteate_timestamp", a.getString("create_time"));
		StringBuilder names = new StringBuilder();
		for (JSONObject u : targets(s, a)) names.append(names.length() == 0 ? "" : "，").append(u.getString("name"));
		o.put("targets", names.toString());
		o.put("owner_id", a.getIntValue("owner_id"));
		String read = readTime(s, a, user);
		o.put("read_timestamp", read == null ? "" : read);
		JSONArray files = new JSONArray();
		JSONArray ids = a.getJSONArray("file_ids");
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject f = s.byId("announcement_files", ids.getIntValue(i));
			if (f == null) continue;
			JSONObject file = new JSONObject(true);
			file.put("id", f.getString("id"));
			file.put("name", f.getString("name"));
			file.put("ext_type", f.getString("ext_type"));
			file.put("size", f.getLongValue("size"));
			file.put("create_timestamp", Accounts.str(f, "time"));
			files.add(file);
		}
		o.put("attachments_count", files.size());
		JSONObject first = files.isEmpty() ? null : files.getJSONObject(0);
		o.put("file_id", first == null ? "" : first.getString("id"));
		o.put("file_ext", first == null ? "" : first.getString("ext_type"));
		o.put("file_name", first == null ? "" : first.getString("name"));
		o.put("folder_name", "");
		o.put("files", files);
		return o;
	}

	private static JSONObject members(Store s, JSONObject a, List<JSONObject> members, String order, int size) {
		int from = 0;
		for (int i = 0; order != null && i < members.size(); i++) {
			if (members.get(i).getString("id").equals(order)) from = i + 1;
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < members.size() && i < from + size; i++) {
			JSONObject u = members.get(i);
			JSONObject m = new JSONObject(true);
			m.put("id", u.getIntValue("id"));
			m.put("photo", Accounts.str(u, "photo"));
			m.put("name", u.getString("name"));
			String read = readTime(s, a, u);
			m.put("read_timestamp", read == null ? "" : read);
			m.put("signature", Accounts.enc(u.getString("signature")));
			list.add(m);
		}
		JSONObject o = Http.ok();
		o.put("has_next_page", from + size < members.size());
		// "unread,read" of all its targets (MainMembersActivity.refreshUnreadNum)
		int read = 0;
		for (JSONObject u : targets(s, a)) if (readTime(s, a, u) != null) read++;
		o.put("member_num", (targets(s, a).size() - read) + "," + read);
		o.put("members", list);
		return o;
	}
}
