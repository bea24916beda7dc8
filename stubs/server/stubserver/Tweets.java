// Stand-in for the app's backend, not the real one: tweets (TweetApi) and the activity stream
// (DynamicApi). It holds the tweets the app posts (list "tweets": circle, author, content, the
// ids of attached objects, the users @-named in the text, who praised it and who collected it)
// and answers the activity records ("dynamics") that the routes storing an action in a space
// append. Circle "1" is the app's "全部": every space the user is a member of.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Tweets {
	/** how SendTweetActivity writes an @user: " @name(account) " */
	private static final Pattern AT = Pattern.compile("@[^@\\s(]+\\(([^)\\s]+)\\)");

	static void register(Http h) {
		Store s = h.store;
		h.on("POST", "*/tweet/content", true, r -> Http.ok());
		h.on("POST", "*/tweet", true, r -> add(s, r.user, r.json()));
		h.on("GET", "*/tweet/list/*", true, r -> list(s, r.user, r.qInt("type", 0), r.seg[3],
				r.q("order_id"), r.qInt("page_size", 10), r.q("tweet_id")));
		h.on("PUT", "*/tweet/praise/#", true, r -> {
			JSONObject t = s.byId("tweets", r.segInt(3));
			if (t == null) return Http.fail(404, "该信息已被删除");
			JSONArray praised = ids(t, "praised_by");
			praised.remove((Object) r.user.getIntValue("id"));
			if (r.qInt("type", 0) == 0) praised.add(r.user.getIntValue("id"));
			JSONObject o = Http.ok();
			o.put("praise_users", praiseUsers(s, t));
			return o;
		});
		h.on("PUT", "*/tweet/#", true, r -> {
			JSONObject t = s.byId("tweets", r.segInt(2));
			if (t == null) return Http.fail(404, "该信息已被删除");
			JSONArray collects = t.getJSONArray("collects");
			if (collects == null) t.put("collects", collects = new JSONArray());
			collects.removeIf(c -> ((JSONObject) c).getIntValue("user_id") == r.user.getIntValue("id"));
			if (r.qInt("type", 0) == 0) {
				JSONObject c = new JSONObject(true);
				c.put("user_id", r.user.getIntValue("id"));
				c.put("collect_id", s.nextId());
				collects.add(c);
			}
			return Http.ok();
		});
		h.on("GET", "*/tweet/#", true, r -> {
			JSONObject t = s.byId("tweets", r.segInt(2));
			if (t == null) return Http.fail(404, "该信息已被删除");
			// the attached objects, with the permissions the reader has in the tweet's space
			JSONObject circle = s.byId("circles", t.getIntValue("circle_id"));
			JSONArray codes = circle == null ? new JSONArray() : Disk.codes(s, circle, r.user);
			JSONArray folders = new JSONArray(), files = new JSONArray();
			for (JSONObject f : attached(s, t, "folders", "folder_ids", "my_box_folder_ids")) {
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("circle_id", f.getString("circle_id"));
				o.put("parent_id", f.getString("parent_id"));
				o.put("create_owner", Disk.ownerName(s, f));
				o.put("note", Accounts.str(f, "note"));
				o.put("time", f.getString("time"));
				o.put("permission_arr", codes);
				folders.add(o);
			}
			for (JSONObject f : attached(s, t, "files", "file_ids", "my_box_file_ids")) {
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("ext_type", f.getString("ext_type"));
				o.put("size", f.getLongValue("size"));
				o.put("note", Accounts.str(f, "note"));
				o.put("time", f.getString("time"));
				o.put("create_owner", Disk.ownerName(s, f));
				o.put("permission_arr", codes);
				files.add(o);
			}
			JSONObject o = Http.ok();
			o.put("client_id", "");
			o.put("folders", folders);
			o.put("files", files);
			return o;
		});
		h.on("DELETE", "*/tweet/#", true, r -> {
			JSONObject t = s.byId("tweets", r.segInt(2));
			if (t == null) return Http.fail(404, "该信息已被删除");
			if (t.getIntValue("user_id") != r.user.getIntValue("id")) return Http.fail(403, "只能删除自己发布的信息");
			s.list("tweets").remove(t);
			return Http.ok();
		});
		h.on("GET", "*/dynamic", true, r -> dynamics(s, r.user, r.q("circle_id"), r.q("order_id")));
	}

	private static JSONObject add(Store s, JSONObject user, JSONObject b) {
		JSONObject circle = s.byId("circles", b.getIntValue("circle_id"));
		if (circle == null || Circles.role(circle, user) == null) return Http.fail(403, "您不是该组织或群组的成员");
		JSONObject t = new JSONObject(true);
		t.put("id", s.nextId());
		t.put("company_id", user.getIntValue("company_id"));
		t.put("circle_id", circle.getIntValue("id"));
		t.put("user_id", user.getIntValue("id"));
		t.put("type", b.getIntValue("type"));
		if (b.getString("root_tweet_id") != null) t.put("root_tweet_id", b.getIntValue("root_tweet_id"));
		String content = b.getString("content");
		t.put("content", content);
		t.put("time", now());
		t.put("file_ids", idList(b.getString("file_ids")));
		t.put("folder_ids", idList(b.getString("folder_ids")));
		t.put("my_box_file_ids", idList(b.getString("my_box_file_ids")));
		t.put("my_box_folder_ids", idList(b.getString("my_box_folder_ids")));
		JSONArray at = new JSONArray();
		Matcher m = AT.matcher(content == null ? "" : content);
		while (m.find()) {
			for (JSONObject u : s.accountUsers(m.group(1))) {
				if (u.getIntValue("company_id") == user.getIntValue("company_id") && !at.contains(u.getIntValue("id"))) {
					at.add(u.getIntValue("id"));
				}
			}
		}
		t.put("at_user_ids", at);
		t.put("praised_by", new JSONArray());
		t.put("collects", new JSONArray());
		s.list("tweets").add(t);

		JSONObject d = new JSONObject(true);
		d.put("id", s.nextId());
		d.put("company_id", user.getIntValue("company_id"));
		d.put("circle_id", circle.getIntValue("id"));
		d.put("user_id", user.getIntValue("id"));
		d.put("content", "在" + circle.getString("name") + "发布了信息：" + content);
		d.put("time", System.currentTimeMillis());
		d.put("disk_type", 0);
		d.put("obj_name", "");
		d.put("file_id", "");
		d.put("parent_folder_id", "");
		d.put("parent_folder_name", "");
		d.put("share_user_id", 0);
		s.list("dynamics").add(d);

		JSONArray members = circle.getJSONArray("members");
		for (int i = 0; i < members.size(); i++) {
			int uid = members.getJSONObject(i).getIntValue("user_id");
			if (uid != user.getIntValue("id")) push(uid);
		}
		return Http.ok();
	}

	private static void push(int uid) {
		try {
			Backend.push(uid, 1);
		} catch (Exception e) {
			System.err.println("[stand-in server] push to " + uid + " failed: " + e);
		}
	}

	/** type 0 the circle's stream, 2 the user's collection, 3 the tweets naming the user, 4 the forwards of tweet_id */
	private static JSONObject list(Store s, JSONObject user, int type, String circleId, String orderId, int pageSize,
			String tweetId) {
		int uid = user.getIntValue("id");
		List<Integer> circles = new ArrayList<>();
		for (JSONObject c : Circles.of(s, user, 2)) {
			if ("1".equals(circleId) || c.getString("id").equals(circleId)) circles.add(c.getIntValue("id"));
		}
		int rootId = type == 4 ? parse(tweetId) : 0;
		List<JSONObject> found = new ArrayList<>();
		for (Object o : s.list("tweets")) {
			JSONObject t = (JSONObject) o;
			boolean in;
			switch (type) {
			case 2:
				in = collectId(t, uid) > 0;
				break;
			case 3:
				in = circles.contains(t.getIntValue("circle_id")) && ids(t, "at_user_ids").contains(uid);
				break;
			case 4:
				in = t.getIntValue("root_tweet_id") == rootId;
				break;
			default:
				in = circles.contains(t.getIntValue("circle_id"));
			}
			if (in) found.add(t);
		}
		// newest first; the cursor is the last shown tweet's id (its collect id in a collection)
		found.sort((a, b) -> Integer.compare(key(b, type, uid), key(a, type, uid)));
		int cursor = parse(orderId);
		JSONArray tweets = new JSONArray();
		boolean more = false;
		for (JSONObject t : found) {
			if (cursor > 0 && key(t, type, uid) >= cursor) continue;
			if (tweets.size() == pageSize) {
				more = true;
				break;
			}
			tweets.add(reply(s, t, uid, 0));
		}
		JSONObject o = Http.ok();
		o.put("has_next_page", more);
		JSONObject root = type == 4 ? s.byId("tweets", rootId) : null;
		o.put("share_num", root == null ? 0 : shares(s, root));
		o.put("praise_users", root == null ? new JSONArray() : praiseUsers(s, root));
		o.put("tweets", tweets);
		return o;
	}

	private static int key(JSONObject t, int type, int uid) {
		return type == 2 ? collectId(t, uid) : t.getIntValue("id");
	}

	private static JSONObject reply(Store s, JSONObject t, int uid, int depth) {
		JSONObject o = new JSONObject(true);
		JSONObject u = s.user(t.getIntValue("user_id"));
		JSONObject c = s.byId("circles", t.getIntValue("circle_id"));
		int collect = collectId(t, uid);
		o.put("id", t.getString("id"));
		o.put("collect_id", collect > 0 ? String.valueOf(collect) : "");
		o.put("content", t.getString("content"));
		o.put("from_client", 2);
		o.put("from_circle_id", t.getString("circle_id"));
		o.put("from_circle_name", c == null ? "" : c.getString("name"));
		o.put("grade", c == null ? 0 : c.getIntValue("grade"));
		o.put("from_user_account", u.getString("account"));
		o.put("from_user_id", u.getIntValue("id"));
		o.put("from_user_is_friend", false);
		o.put("from_user_name", u.getString("name"));
		o.put("from_user_sign", Accounts.enc(u.getString("signature")));
		o.put("from_user_photo", Accounts.str(u, "photo"));
		o.put("time", t.getString("time"));
		List<JSONObject> files = attached(s, t, "files", "file_ids", "my_box_file_ids");
		List<JSONObject> folders = attached(s, t, "folders", "folder_ids", "my_box_folder_ids");
		if (!files.isEmpty()) {
			JSONObject f = files.get(0);
			o.put("file_id", f.getString("id"));
			o.put("file_name", f.getString("name"));
			o.put("file_ext", f.getString("ext_type"));
			o.put("file_size", f.getLongValue("size"));
			o.put("file_paas_id", "");
			o.put("note", Accounts.str(f, "note"));
		}
		if (!folders.isEmpty()) {
			o.put("folder_id", folders.get(0).getString("id"));
			o.put("folder_name", folders.get(0).getString("name"));
		}
		o.put("attachments_count", files.size() + folders.size());
		o.put("is_favorite", collect > 0);
		o.put("is_praised", ids(t, "praised_by").contains(uid));
		o.put("is_delete", 0);
		o.put("share_num", shares(s, t));
		o.put("praise_num", ids(t, "praised_by").size());
		JSONArray at = new JSONArray();
		for (Object id : ids(t, "at_user_ids")) {
			JSONObject a = s.user((Integer) id);
			JSONObject j = new JSONObject(true);
			j.put("remote_id", a.getIntValue("id"));
			j.put("account", a.getString("account"));
			j.put("user_name", a.getString("name"));
			at.add(j);
		}
		o.put("at_user_ids", at);
		if (t.containsKey("root_tweet_id") && depth < 8) {
			JSONObject root = s.byId("tweets", t.getIntValue("root_tweet_id"));
			if (root != null) {
				o.put("root_tweet", reply(s, root, uid, depth + 1));
			} else {
				JSONObject gone = new JSONObject(true);
				gone.put("id", t.getString("root_tweet_id"));
				gone.put("is_delete", 1);
				o.put("root_tweet", gone);
			}
		}
		return o;
	}

	/**
	 * the tweet item of the home index (msgbox type 1): the newest tweet of the user's spaces, with the number of the
	 * others' tweets newer than the one the app saw last (lastSeen, -1 when none); null when there is none
	 */
	static JSONObject indexItem(Store s, JSONObject user, String lastSeen) {
		int uid = user.getIntValue("id");
		List<Integer> circles = new ArrayList<>();
		for (JSONObject c : Circles.of(s, user, 2)) circles.add(c.getIntValue("id"));
		JSONObject newest = null;
		int unseen = 0;
		for (Object o : s.list("tweets")) {
			JSONObject t = (JSONObject) o;
			if (!circles.contains(t.getIntValue("circle_id"))) continue;
			if (newest == null || t.getIntValue("id") > newest.getIntValue("id")) newest = t;
			if (t.getIntValue("user_id") != uid && t.getIntValue("id") > parse(lastSeen)) unseen++;
		}
		if (newest == null) return null;
		JSONObject custom = s.company(user.getIntValue("company_id")).getJSONObject("custom_info");
		JSONObject sender = s.user(newest.getIntValue("user_id"));
		JSONObject o = new JSONObject(true);
		o.put("type", 1);
		o.put("title", custom == null || custom.getString("tweet_msg") == null ? "微博" : custom.getString("tweet_msg"));
		o.put("content", Accounts.enc(newest.getString("content")));
		o.put("create_time", newest.getString("time"));
		o.put("new_count", unseen);
		o.put("tweet_id", newest.getString("id"));
		o.put("tweet_local_id", 0);
		o.put("sender_id", sender.getIntValue("id"));
		o.put("sender_name", sender.getString("name"));
		return o;
	}

	/** the disk records (list "files" or "folders") a tweet names under its space and my-disk id lists */
	private static List<JSONObject> attached(Store s, JSONObject t, String list, String spaceIds, String myIds) {
		List<JSONObject> out = new ArrayList<>();
		for (String key : new String[] {spaceIds, myIds}) {
			for (Object id : ids(t, key)) {
				JSONObject f = s.byId(list, (Integer) id);
				if (f != null) out.add(f);
			}
		}
		return out;
	}

	private static JSONArray praiseUsers(Store s, JSONObject t) {
		JSONArray out = new JSONArray();
		for (Object id : ids(t, "praised_by")) {
			JSONObject j = new JSONObject(true);
			j.put("remote_id", id);
			j.put("user_name", s.user((Integer) id).getString("name"));
			out.add(j);
		}
		return out;
	}

	private static int shares(Store s, JSONObject t) {
		return s.where("tweets", "root_tweet_id", t.getIntValue("id")).size();
	}

	private static int collectId(JSONObject t, int uid) {
		JSONArray collects = t.getJSONArray("collects");
		for (int i = 0; collects != null && i < collects.size(); i++) {
			if (collects.getJSONObject(i).getIntValue("user_id") == uid) return collects.getJSONObject(i).getIntValue("collect_id");
		}
		return 0;
	}

	/** circle "1" = every space the user is a member of; paged by the last shown record's id */
	private static JSONObject dynamics(Store s, JSONObject user, String circleId, String orderId) {
		List<Integer> circles = new ArrayList<>();
		for (JSONObject c : Circles.of(s, user, 2)) {
			if ("1".equals(circleId) || c.getString("id").equals(circleId)) circles.add(c.getIntValue("id"));
		}
		List<JSONObject> found = new ArrayList<>();
		for (Object o : s.list("dynamics")) {
			JSONObject d = (JSONObject) o;
			if (circles.contains(d.getIntValue("circle_id"))) found.add(d);
		}
		found.sort((a, b) -> Integer.compare(b.getIntValue("id"), a.getIntValue("id")));
		int cursor = parse(orderId);
		JSONArray out = new JSONArray();
		boolean more = false;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		for (JSONObject d : found) {
			if (cursor > 0 && d.getIntValue("id") >= cursor) continue;
			if (out.size() == 10) {
				more = true;
				break;
			}
			JSONObject u = s.user(d.getIntValue("user_id"));
			JSONObject j = new JSONObject(true);
			j.put("remote_id", d.getString("id"));
			j.put("user_id", d.getIntValue("user_id"));
			j.put("user_photo", u == null ? "" : Accounts.str(u, "photo"));
			j.put("user_name", u == null ? "" : u.getString("name"));
			j.put("content", d.getString("content"));
			j.put("create_timestamp", f.format(new Date(d.getLongValue("time"))));
			j.put("circle_id", d.getString("circle_id"));
			j.put("disk_type", d.getIntValue("disk_type"));
			j.put("obj_name", Accounts.str(d, "obj_name"));
			j.put("file_id", Accounts.str(d, "file_id"));
			j.put("parent_folder_id", Accounts.str(d, "parent_folder_id"));
			j.put("parent_folder_name", Accounts.str(d, "parent_folder_name"));
			j.put("share_user_id", d.getIntValue("share_user_id"));
			out.add(j);
		}
		JSONObject o = Http.ok();
		o.put("has_next_page", more);
		o.put("dynamic_info", out);
		return o;
	}

	private static JSONArray ids(JSONObject t, String key) {
		JSONArray a = t.getJSONArray(key);
		if (a == null) t.put(key, a = new JSONArray());
		return a;
	}

	private static JSONArray idList(String commaList) {
		JSONArray a = new JSONArray();
		if (commaList == null) return a;
		for (String id : commaList.split(",")) {
			if (!id.trim().isEmpty()) a.add(Integer.parseInt(id.trim()));
		}
		return a;
	}

	private static int parse(String n) {
		try {
			return Integer.parseInt(n);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(new Date());
	}
}
