// Stand-in for the app's backend, not the real one: system notices (api/NoticeApi) and what makes
// them, a user's request to join a group space (CircleApi.applyJoinCircle, POST {uid}/circle/{id}).
// "notices" holds one record per notice and recipient. A request to join makes a notice
// "apply_join_circle" for each admin of the space (Circles.role); accepting it adds the applicant to
// the space's members, and either answer sends the applicant a notice of the outcome. Storing a
// notice pushes {"type":4} to its recipient. Text fields are URL-encoded (NoticeJson decodes them).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class Notices {
	static final int PUSH_NOTICE = 4;
	static final String APPLY_JOIN = "apply_join_circle";

	static void register(Http h) {
		Store s = h.store;

		h.on("POST", "*/circle/#", true, r -> {
			JSONObject c = s.byId("circles", r.segInt(2));
			if (c == null || c.getIntValue("company_id") != r.user.getIntValue("company_id")) {
				return Http.fail(404, "该群组不存在");
			}
			if (Circles.role(c, r.user) != null) return Http.fail(400, "您已是该群组的成员");
			JSONArray members = c.getJSONArray("members");
			for (int i = 0; i < members.size(); i++) {
				JSONObject m = members.getJSONObject(i);
				if (!"admin".equals(m.getString("role"))) continue;
				JSONObject n = add(s, m.getIntValue("user_id"), r.user.getString("name") + "申请加入" + c.getString("name"), APPLY_JOIN, c);
				n.put("reason", Accounts.str(r.json(), "reason"));
				n.put("applicant_id", r.user.getIntValue("id"));
			}
			return Http.ok();
		});

		h.on("GET", "*/notice", true, r -> {
			List<JSONObject> mine = s.where("notices", "user_id", r.user.getIntValue("id"));
			int before = r.qInt("order_id", -1);
			int size = r.qInt("page_size", 10);
			JSONArray out = new JSONArray();
			boolean more = false;
			for (int i = mine.size() - 1; i >= 0; i--) {
				JSONObject n = mine.get(i);
				if (before > 0 && n.getIntValue("id") >= before) continue;
				if (out.size() == size) {
					more = true;
					break;
				}
				out.add(reply(n));
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", more);
			o.put("notices", out);
			return o;
		});
		// action 0 refuse, 1 accept (requests to join), 2 read
		h.on("PUT", "*/notice/#", true, r -> {
			JSONObject n = s.byId("notices", r.segInt(2));
			if (n == null || n.getIntValue("user_id") != r.user.getIntValue("id")) return Http.fail(404, "该通知不存在");
			int action = r.json().getIntValue("action");
			if (action == 2) {
				n.put("is_read", 1);
				return Http.ok();
			}
			if (!APPLY_JOIN.equals(n.getString("operation"))) return Http.fail(400, "该通知无需处理");
			if (n.getBooleanValue("transact")) return Http.fail(400, "该申请已处理");
			JSONObject c = s.byId("circles", n.getJSONObject("params").getIntValue("circle_id"));
			JSONObject applicant = s.user(n.getIntValue("applicant_id"));
			if (c == null) return Http.fail(404, "该群组不存在");
			if (action == 1 && Circles.role(c, applicant) == null) {
				JSONObject m = new JSONObject(true);
				m.put("user_id", applicant.getIntValue("id"));
				m.put("role", "member");
				c.getJSONArray("members").add(m);
			}
			// the other admins' copies of the same request are handled too
			for (JSONObject other : s.where("notices", "applicant_id", applicant.getIntValue("id"))) {
				if (APPLY_JOIN.equals(other.getString("operation"))
						&& other.getJSONObject("params").getIntValue("circle_id") == c.getIntValue("id")) {
					other.put("transact", true);
				}
			}
			add(s, applicant.getIntValue("id"),
					"您加入" + c.getString("name") + "的申请" + (action == 1 ? "已通过" : "未通过"), "", c);
			return Http.ok();
		});
	}

	/** stores a notice for a user and pushes it */
	static JSONObject add(Store s, int uid, String content, String operation, JSONObject circle) {
		JSONObject n = new JSONObject(true);
		n.put("id", s.nextId());
		n.put("user_id", uid);
		n.put("content", content);
		n.put("operation", operation);
		n.put("transact", false);
		n.put("time", Messages.now());
		n.put("reason", "");
		n.put("refuse_reason", "");
		n.put("is_read", 0);
		JSONObject params = new JSONObject(true);
		if (circle != null) {
			params.put("circle_id", circle.getIntValue("id"));
			params.put("circle_type", circle.getIntValue("type"));
			params.put("photo", Accounts.str(circle, "photo"));
			params.put("circle_name", circle.getString("name"));
		}
		n.put("params", params);
		s.list("notices").add(n);
		try {
			Backend.push(uid, PUSH_NOTICE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return n;
	}

	static JSONObject latest(Store s, int uid) {
		List<JSONObject> mine = s.where("notices", "user_id", uid);
		return mine.isEmpty() ? null : mine.get(mine.size() - 1);
	}

	static int unread(Store s, int uid) {
		int n = 0;
		for (JSONObject x : s.where("notices", "user_id", uid)) {
			if (x.getIntValue("is_read") != 1) n++;
		}
		return n;
	}

	private static JSONObject reply(JSONObject n) {
		JSONObject o = new JSONObject(true);
		o.put("id", n.getIntValue("id"));
		o.put("content", Accounts.enc(n.getString("content")));
		o.put("operation", n.getString("operation"));
		o.put("transact", n.getBooleanValue("transact"));
		o.put("time", n.getString("time"));
		o.put("reason", Accounts.enc(n.getString("reason")));
		o.put("refuse_reson", Accounts.enc(n.getString("refuse_reason")));
		o.put("is_read", n.getIntValue("is_read"));
		JSONObject p = n.getJSONObject("params");
		JSONObject params = new JSONObject(true);
		if (!p.isEmpty()) {
			params.put("circle_id", p.getString("circle_id"));
			params.put("circle_type", p.getString("circle_type"));
			params.put("photo", p.getString("photo"));
			params.put("circle_name", Accounts.enc(p.getString("circle_name")));
		}
		o.put("params", params);
		return o;
	}
}
