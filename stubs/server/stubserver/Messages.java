// Stand-in for the app's backend, not the real one: private messages (api/MessageApi), discussion
// groups and their chats (api/DiscussionApi) and the home index of the information tab
// (api/MessageBoxApi, {uid}/msgbox/info_list). It holds what the app sends: "messages" (one per
// private message, with the users who deleted it from their conversation list), "discussions"
// (members, owner, the last message each member has read) and "discussion_messages". Storing a
// message for a user pushes {"type":3} (letter) or {"type":5} (talk) to that user's topic.
// Message and discussion texts are sent as stored (the app's parsers do not URL-decode them);
// the index item contents and discussion names in it are URL-encoded (MessageBoxJson decodes them).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
	static final int PUSH_LETTER = 3;
	static final int PUSH_TALK = 5;

	static void register(Http h) {
		Store s = h.store;

		// private messages: conversation list, one row per partner, newest first, paged by time
		h.on("GET", "*/message", true, r -> {
			int me = r.user.getIntValue("id");
			Map<Integer, JSONObject> last = new LinkedHashMap<>();
			for (JSONObject m : visibleLetters(s, me)) last.put(partner(m, me), m);
			List<JSONObject> rows = new ArrayList<>(last.values());
			rows.sort(Comparator.comparing((JSONObject m) -> m.getString("time")).thenComparing(m -> m.getIntValue("id")).reversed());
			JSONArray out = new JSONArray();
			boolean more = page(rows, r.q("order_id"), r.q("ids"), r.qInt("page_size", 10), out, m -> {
				int other = partner(m, me);
				JSONObject u = s.user(other);
				JSONObject o = new JSONObject(true);
				o.put("order_id", m.getIntValue("id"));
				o.put("from_user_id", other);
				o.put("photo", Accounts.str(u, "photo"));
				o.put("from_user_name", u.getString("name"));
				o.put("content", m.getString("content"));
				o.put("unread_num", unreadLetters(s, me, other));
				o.put("time", m.getString("time"));
				o.put("sender_id", m.getIntValue("from_user_id"));
				return o;
			});
			JSONObject o = Http.ok();
			o.put("has_next_page", more);
			o.put("messages", out);
			return o;
		});
		// the chat with one user: type 1 = newer than order_id (-1: the latest page), 0 = older; newest first
		h.on("GET", "*/message/user/#", true, r -> {
			int me = r.user.getIntValue("id");
			int other = r.segInt(3);
			List<JSONObject> chat = new ArrayList<>();
			for (JSONObject m : visibleLetters(s, me)) {
				if (partner(m, me) == other) chat.add(m);
			}
			JSONArray out = new JSONArray();
			for (JSONObject m : window(chat, r.qInt("order_id", -1), r.qInt("type", 1), r.qInt("page_size", 10))) {
				if (m.getIntValue("to_user_id") == me) m.put("read", true);
				out.add(letter(s, m));
			}
			JSONObject o = Http.ok();
			o.put("messages", out);
			return o;
		});
		h.on("POST", "*/message/user/#", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject to = s.user(r.segInt(3));
			if (to == null || to.getIntValue("company_id") != r.user.getIntValue("company_id")) {
				return Http.fail(404, "该用户不存在");
			}
			int lock = to.getIntValue("lock_status");
			if (lock >= 1 && lock <= 3) return Http.fail(400, "对方帐号已被冻结，不能发送");
			JSONObject b = r.json();
			JSONObject m = new JSONObject(true);
			m.put("id", s.nextId());
			m.put("from_user_id", me);
			m.put("to_user_id", to.getIntValue("id"));
			m.put("content", Accounts.str(b, "send_content"));
			m.put("file_ids", ids(b.getString("file_ids")));
			m.put("folder_ids", ids(b.getString("folder_ids")));
			m.put("send_tag", Accounts.str(b, "send_tag"));
			m.put("time", now());
			m.put("read", false);
			m.put("deleted_by", new JSONArray());
			s.list("messages").add(m);
			Backend.push(to.getIntValue("id"), PUSH_LETTER);
			// the sent message, and any of the chat newer than order_id
			int after = r.qInt("order_id", -1);
			JSONArray out = new JSONArray();
			for (JSONObject x : visibleLetters(s, me)) {
				if (partner(x, me) == to.getIntValue("id") && (x == m || after > 0 && x.getIntValue("id") > after)) {
					out.add(0, letter(s, x));
				}
			}
			JSONObject o = Http.ok();
			o.put("messages", out);
			return o;
		});
		// deletes the conversation from the asking user's list (the partner keeps it)
		h.on("DELETE", "*/message/user/#", true, r -> {
			int me = r.user.getIntValue("id");
			for (JSONObject m : visibleLetters(s, me)) {
				if (partner(m, me) == r.segInt(3)) m.getJSONArray("deleted_by").add(me);
			}
			return Http.ok();
		});

		// discussions the user is a member of, the most recently active first, paged by time
		h.on("GET", "*/discussion", true, r -> {
			int me = r.user.getIntValue("id");
			int type = r.qInt("type", 4);
			List<JSONObject> mine = new ArrayList<>();
			for (Object o : s.list("discussions")) {
				JSONObject d = (JSONObject) o;
				if (isMember(d, me) && (type >= 3 || d.getIntValue("type") == type)) mine.add(d);
			}
			mine.sort(Comparator.comparing((JSONObject d) -> d.getString("time")).thenComparing(d -> d.getIntValue("id")).reversed());
			JSONArray out = new JSONArray();
			boolean more = page(mine, r.q("order_id"), r.q("ids"), r.qInt("page_size", 10), out, d -> {
				JSONObject o = new JSONObject(true);
				o.put("id", d.getIntValue("id"));
				o.put("name", d.getString("name"));
				o.put("new_count", unreadTalks(s, d, me));
				o.put("time", d.getString("time"));
				o.put("type", d.getIntValue("type"));
				o.put("owner_id", d.getIntValue("owner_id"));
				o.put("owner_name", s.user(d.getIntValue("owner_id")).getString("name"));
				o.put("circle_id", Accounts.str(d, "circle_id"));
				return o;
			});
			JSONObject o = Http.ok();
			o.put("has_next_page", more);
			o.put("discussions", out);
			return o;
		});
		// the chat of a discussion: type 1 = newer than order_id (-1: the latest page), 0 = older; newest first
		h.on("GET", "*/discussion/#", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject d = s.byId("discussions", r.segInt(2));
			if (d == null) return Http.fail(404, "该讨论组已解散");
			boolean member = isMember(d, me);
			List<JSONObject> chat = member ? s.where("discussion_messages", "discussion_id", d.getIntValue("id")) : List.of();
			int type = r.qInt("type", 1);
			List<JSONObject> shown = window(chat, r.qInt("order_id", -1), type, r.qInt("page_size", 10));
			if (member && !chat.isEmpty()) read(d, me, chat.get(chat.size() - 1).getIntValue("id"));
			JSONObject o = chatReply(s, d, me, shown);
			o.put("is_quit", !member);
			o.put("has_next_page", type == 0 && !shown.isEmpty() && chat.indexOf(shown.get(shown.size() - 1)) > 0);
			return o;
		});
		// sends to a discussion; to -1 with user_ids it creates the discussion first
		h.on("POST", "*/discussion/#", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject b = r.json();
			String content = URLDecoder.decode(Accounts.str(b, "send_content"), StandardCharsets.UTF_8);
			JSONObject d;
			if (r.segInt(2) == -1) {
				JSONArray members = new JSONArray();
				members.add(me);
				for (int uid : ids(b.getString("user_ids"))) {
					JSONObject u = s.user(uid);
					if (u != null && u.getIntValue("company_id") == r.user.getIntValue("company_id") && !members.contains(uid)) {
						members.add(uid);
					}
				}
				if (members.size() < 2) return Http.fail(400, "没有选择用户");
				d = new JSONObject(true);
				d.put("id", s.nextId());
				d.put("name", content.length() > 20 ? content.substring(0, 20) : content);
				d.put("type", 0);
				d.put("owner_id", me);
				d.put("circle_id", "");
				d.put("company_id", r.user.getIntValue("company_id"));
				d.put("members", members);
				d.put("read", new JSONObject());
				d.put("time", now());
				s.list("discussions").add(d);
			} else {
				d = s.byId("discussions", r.segInt(2));
				if (d == null) return Http.fail(404, "该讨论组已解散");
				if (!isMember(d, me)) return Http.fail(400, "您已退出该讨论组");
			}
			JSONObject m = new JSONObject(true);
			m.put("id", s.nextId());
			m.put("discussion_id", d.getIntValue("id"));
			m.put("from_user_id", me);
			m.put("content", content);
			m.put("file_ids", ids(b.getString("file_ids")));
			m.put("folder_ids", ids(b.getString("folder_ids")));
			m.put("group_file_ids", ids(b.getString("group_file_ids")));
			m.put("group_folder_ids", ids(b.getString("group_folder_ids")));
			m.put("send_tag", Accounts.str(b, "send_tag"));
			m.put("time", now());
			s.list("discussion_messages").add(m);
			d.put("time", m.getString("time"));
			read(d, me, m.getIntValue("id"));
			for (int uid : members(d)) {
				if (uid != me) Backend.push(uid, PUSH_TALK);
			}
			int after = r.qInt("order_id", -1);
			List<JSONObject> shown = new ArrayList<>();
			for (JSONObject x : s.where("discussion_messages", "discussion_id", d.getIntValue("id"))) {
				if (x == m || after > 0 && x.getIntValue("id") > after) shown.add(0, x);
			}
			return chatReply(s, d, me, shown);
		});
		// type 0: the user leaves; type 1: the owner dissolves it
		h.on("DELETE", "*/discussion/#", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject d = s.byId("discussions", r.segInt(2));
			if (d == null || !isMember(d, me)) return Http.fail(400, "您已退出该讨论组");
			if (r.qInt("type", 0) == 1) {
				if (d.getIntValue("owner_id") != me) return Http.fail(400, "只有创建者可以解散讨论组");
				s.list("discussions").remove(d);
				s.list("discussion_messages").removeIf(x -> ((JSONObject) x).getIntValue("discussion_id") == d.getIntValue("id"));
				return Http.ok();
			}
			d.getJSONArray("members").remove((Object) me);
			if (d.getIntValue("owner_id") == me && !d.getJSONArray("members").isEmpty()) {
				d.put("owner_id", d.getJSONArray("members").getIntValue(0));
			}
			return Http.ok();
		});
		// type 0 invites, 1 removes (owner), 2 hands the owner role to one member (owner)
		h.on("POST", "*/discussion/#/invite", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject d = s.byId("discussions", r.segInt(2));
			if (d == null || !isMember(d, me)) return Http.fail(400, "您已退出该讨论组");
			int type = r.qInt("type", 0);
			if (type != 0 && d.getIntValue("owner_id") != me) return Http.fail(400, "只有创建者可以操作");
			JSONArray members = d.getJSONArray("members");
			for (int uid : ids(r.json().getString("user_ids"))) {
				JSONObject u = s.user(uid);
				if (u == null || u.getIntValue("company_id") != d.getIntValue("company_id")) continue;
				if (type == 0 && !members.contains(uid)) {
					members.add(uid);
				} else if (type == 1 && uid != me) {
					members.remove((Object) uid);
				} else if (type == 2 && members.contains(uid)) {
					d.put("owner_id", uid);
				}
			}
			return Http.ok();
		});
		h.on("GET", "*/discussion/#/members", true, r -> {
			int me = r.user.getIntValue("id");
			JSONObject d = s.byId("discussions", r.segInt(2));
			if (d == null) return Http.fail(404, "该讨论组已解散");
			JSONArray out = new JSONArray();
			for (int uid : members(d)) {
				JSONObject u = s.user(uid);
				JSONObject o = new JSONObject(true);
				o.put("id", uid);
				o.put("photo", Accounts.str(u, "photo"));
				o.put("name", u.getString("name"));
				o.put("is_friend", false);
				o.put("is_allow_del", d.getIntValue("owner_id") == me && uid != me);
				out.add(o);
			}
			JSONObject o = Http.ok();
			o.put("members", out);
			return o;
		});
		h.on("PUT", "*/discussion/#", true, r -> {
			JSONObject d = s.byId("discussions", r.segInt(2));
			if (d == null || !isMember(d, r.user.getIntValue("id"))) return Http.fail(400, "您已退出该讨论组");
			String name = r.json().getString("name");
			if (name == null || name.trim().isEmpty()) return Http.fail(400, "名字不能为空");
			d.put("name", name);
			return Http.ok();
		});

		// the home index: the latest item of each kind asked for (3 notices, 4 one per chat partner, 5 one per discussion)
		h.on("GET", "*/msgbox/info_list", true, r -> {
			JSONArray out = new JSONArray();
			List<String> types = Arrays.asList(String.valueOf(r.q("type")).split("\\|"));
			int me = r.user.getIntValue("id");
			if (types.contains("1")) {
				JSONObject t = Tweets.indexItem(s, r.user, r.q("tweet_id"));
				if (t != null) out.add(t);
			}
			if (types.contains("2")) {
				JSONObject a = Announcements.indexItem(s, r.user);
				if (a != null) out.add(a);
			}
			if (types.contains("3")) {
				JSONObject n = Notices.latest(s, me);
				if (n != null) {
					JSONObject o = item(3, "系统通知", n.getString("content"), n.getString("time"), Notices.unread(s, me));
					out.add(o);
				}
			}
			if (types.contains("4")) {
				Map<Integer, JSONObject> last = new LinkedHashMap<>();
				for (JSONObject m : visibleLetters(s, me)) last.put(partner(m, me), m);
				for (Map.Entry<Integer, JSONObject> e : last.entrySet()) {
					JSONObject m = e.getValue();
					JSONObject u = s.user(e.getKey());
					String who = m.getIntValue("from_user_id") == me ? "我" : u.getString("name");
					JSONObject o = item(4, u.getString("name"), who + ":" + m.getString("content"), m.getString("time"),
							unreadLetters(s, me, e.getKey()));
					JSONObject msg = new JSONObject(true);
					msg.put("from_user_id", e.getKey());
					msg.put("from_user_photo", Accounts.str(u, "photo"));
					o.put("message", msg);
					out.add(o);
				}
			}
			if (types.contains("5")) {
				for (Object x : s.list("discussions")) {
					JSONObject d = (JSONObject) x;
					if (!isMember(d, me)) continue;
					List<JSONObject> chat = s.where("discussion_messages", "discussion_id", d.getIntValue("id"));
					if (chat.isEmpty()) continue;
					JSONObject m = chat.get(chat.size() - 1);
					JSONObject sender = s.user(m.getIntValue("from_user_id"));
					String who = sender.getIntValue("id") == me ? "我" : sender.getString("name");
					JSONObject o = item(5, d.getString("name"), who + ":" + m.getString("content"), m.getString("time"),
							unreadTalks(s, d, me));
					o.put("sender_id", sender.getIntValue("id"));
					o.put("sender_name", sender.getString("name"));
					JSONObject talk = new JSONObject(true);
					talk.put("id", d.getIntValue("id"));
					talk.put("name", Accounts.enc(d.getString("name")));
					talk.put("type", d.getIntValue("type"));
					talk.put("owner_id", d.getIntValue("owner_id"));
					talk.put("owner_name", s.user(d.getIntValue("owner_id")).getString("name"));
					talk.put("circle_id", Accounts.str(d, "circle_id"));
					o.put("discussion", talk);
					out.add(o);
				}
			}
			JSONObject o = Http.ok();
			o.put("info_list", out);
			return o;
		});
	}

	static String now() {
		return LocalDateTime.now(ZoneId.of("GMT+8")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** "12,15," → [12, 15] */
	static List<Integer> ids(String list) {
		List<Integer> out = new ArrayList<>();
		for (String id : list == null ? new String[0] : list.split(",")) {
			try {
				out.add(Integer.parseInt(id.trim()));
			} catch (NumberFormatException e) {
				// empty entries of "12,15," and of ""
			}
		}
		return out;
	}

	private static JSONObject item(int type, String title, String content, String time, int newCount) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("title", title);
		o.put("content", Accounts.enc(content));
		o.put("create_time", time);
		o.put("new_count", newCount);
		return o;
	}

	/** the user's private messages, sent or received, not deleted from the user's list; oldest first */
	private static List<JSONObject> visibleLetters(Store s, int me) {
		List<JSONObject> out = new ArrayList<>();
		for (Object o : s.list("messages")) {
			JSONObject m = (JSONObject) o;
			if ((m.getIntValue("from_user_id") == me || m.getIntValue("to_user_id") == me)
					&& !m.getJSONArray("deleted_by").contains(me)) {
				out.add(m);
			}
		}
		return out;
	}

	private static int partner(JSONObject m, int me) {
		return m.getIntValue("from_user_id") == me ? m.getIntValue("to_user_id") : m.getIntValue("from_user_id");
	}

	private static int unreadLetters(Store s, int me, int from) {
		int n = 0;
		for (JSONObject m : visibleLetters(s, me)) {
			if (m.getIntValue("from_user_id") == from && m.getIntValue("to_user_id") == me && !m.getBooleanValue("read")) n++;
		}
		return n;
	}

	private static JSONObject letter(Store s, JSONObject m) {
		JSONObject o = new JSONObject(true);
		o.put("id", m.getIntValue("id"));
		o.put("from_user_id", m.getIntValue("from_user_id"));
		o.put("from_user_name", s.user(m.getIntValue("from_user_id")).getString("name"));
		o.put("content", m.getString("content"));
		o.put("time", m.getString("time"));
		o.put("from_user_is_friend", false);
		o.put("send_tag", m.getString("send_tag"));
		o.put("attachment", attachments(s, m.getJSONArray("file_ids"), m.getJSONArray("folder_ids")));
		return o;
	}

	/**
	 * A page of a chat (oldest first in chat), newest first: type 1 the messages after orderId (or the
	 * latest page when orderId is -1), type 0 the page before orderId.
	 */
	private static List<JSONObject> window(List<JSONObject> chat, int orderId, int type, int pageSize) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = chat.size() - 1; i >= 0 && out.size() < pageSize; i--) {
			int id = chat.get(i).getIntValue("id");
			if (orderId <= 0 || (type == 1 ? id > orderId : id < orderId)) out.add(chat.get(i));
		}
		return out;
	}

	interface Row {
		JSONObject of(JSONObject o);
	}

	/** one page of rows (newest first) after the cursor: order_id = the last shown time, ids = ",id,id" shown at that time */
	private static boolean page(List<JSONObject> rows, String orderId, String shownIds, int pageSize, JSONArray out, Row row) {
		boolean first = orderId == null || orderId.isEmpty() || orderId.equals("-1") || orderId.equals("0");
		List<Integer> shown = ids(shownIds);
		int left = 0;
		for (JSONObject x : rows) {
			String time = x.getString("time");
			boolean after = first || time.compareTo(orderId) < 0
					|| time.equals(orderId) && !shown.contains(x.getIntValue("id"));
			if (!after) continue;
			if (out.size() < pageSize) {
				out.add(row.of(x));
			} else {
				left++;
			}
		}
		return left > 0;
	}

	static List<Integer> members(JSONObject d) {
		return d.getJSONArray("members").toJavaList(Integer.class);
	}

	static boolean isMember(JSONObject d, int uid) {
		return members(d).contains(uid);
	}

	private static void read(JSONObject d, int uid, int lastId) {
		d.getJSONObject("read").put(String.valueOf(uid), lastId);
	}

	private static int unreadTalks(Store s, JSONObject d, int me) {
		int seen = d.getJSONObject("read").getIntValue(String.valueOf(me));
		int n = 0;
		for (JSONObject m : s.where("discussion_messages", "discussion_id", d.getIntValue("id"))) {
			if (m.getIntValue("id") > seen && m.getIntValue("from_user_id") != me) n++;
		}
		return n;
	}

	private static JSONObject chatReply(Store s, JSONObject d, int me, List<JSONObject> shown) {
		JSONArray out = new JSONArray();
		for (JSONObject m : shown) {
			JSONObject u = s.user(m.getIntValue("from_user_id"));
			JSONObject o = new JSONObject(true);
			o.put("id", m.getIntValue("id"));
			o.put("send_tag", m.getString("send_tag"));
			o.put("content", m.getString("content"));
			o.put("time", m.getString("time"));
			o.put("photo", Accounts.str(u, "photo"));
			o.put("from_user_name", u.getString("name"));
			o.put("from_user_id", u.getIntValue("id"));
			o.put("from_user_is_friend", false);
			JSONArray files = attachments(s, m.getJSONArray("file_ids"), m.getJSONArray("folder_ids"));
			files.addAll(attachments(s, m.getJSONArray("group_file_ids"), m.getJSONArray("group_folder_ids")));
			o.put("attachment_count", files.size());
			o.put("attachment", files);
			o.put("permission_arr", new JSONArray());
			out.add(o);
		}
		JSONObject o = Http.ok();
		o.put("discussion_id", d.getIntValue("id"));
		o.put("is_closed", false);
		o.put("is_quit", false);
		o.put("has_next_page", false);
		o.put("messages", out);
		return o;
	}

	/** the files and folders of a message (Disk's "files" and "folders"), as the chat parsers read them */
	static JSONArray attachments(Store s, JSONArray fileIds, JSONArray folderIds) {
		JSONArray out = new JSONArray();
		for (int i = 0; fileIds != null && i < fileIds.size(); i++) {
			JSONObject f = s.byId("files", fileIds.getIntValue(i));
			if (f != null) out.add(attachment("file", f));
		}
		for (int i = 0; folderIds != null && i < folderIds.size(); i++) {
			JSONObject f = s.byId("folders", folderIds.getIntValue(i));
			if (f != null) out.add(attachment("folder", f));
		}
		return out;
	}

	private static JSONObject attachment(String type, JSONObject f) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("id", f.getIntValue("id"));
		o.put("name", f.getString("name"));
		o.put("size", f.getLongValue("size"));
		o.put("ext_type", Accounts.str(f, "ext_type"));
		o.put("note", Accounts.str(f, "note"));
		o.put("created_timestamp", Accounts.str(f, "time"));
		o.put("update_timestamp", Accounts.str(f, "time"));
		return o;
	}
}
