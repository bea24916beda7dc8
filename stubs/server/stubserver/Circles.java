// Stand-in for the app's backend, not the real one: the company's spaces (circles). Organisation
// spaces (type 0) and group spaces (type 1) come from seed.json, since the app has no screen that
// creates a space. A member's role ("admin" or "member") gives the permission codes of seed.json
// "circle_roles"; type 2 asks for the spaces the user is a member of (tweets, activity stream).
// Applications for a new group space are kept in "circle_applications"; search finds group spaces
// of the user's company by name.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Circles {

	static void register(Http h) {
		Store s = h.store;
		h.on("GET", "*/circle", true, r -> {
			JSONArray circles = new JSONArray();
			for (JSONObject c : of(s, r.user, r.qInt("type", 0))) circles.add(reply(s, c, r.user));
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("circles", circles);
			return o;
		});
		h.on("GET", "*/circle/search", true, r -> {
			String key = r.q("key") == null ? "" : r.q("key").toLowerCase();
			JSONArray circles = new JSONArray();
			for (JSONObject c : of(s, r.user, 1)) {
				if (c.getString("name").toLowerCase().contains(key)) circles.add(reply(s, c, r.user));
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("circles", circles);
			return o;
		});
		// an application for a new group space, for the company's administrators to decide on
		h.on("POST", "*/circle", true, r -> {
			JSONObject b = r.json();
			JSONObject a = new JSONObject(true);
			a.put("id", s.nextId());
			a.put("user_id", r.user.getIntValue("id"));
			a.put("company_id", r.user.getIntValue("company_id"));
			a.put("name", b.getString("name"));
			a.put("description", Accounts.str(b, "description"));
			a.put("reason", Accounts.str(b, "reason"));
			a.put("discussion_flag", b.getIntValue("discussion_flag"));
			a.put("time", System.currentTimeMillis());
			s.list("circle_applications").add(a);
			return Http.ok();
		});
	}

	/** the spaces of the user's company of a type (0 organisation, 1 group), or (2) those the user is a member of */
	static List<JSONObject> of(Store s, JSONObject user, int type) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : s.where("circles", "company_id", user.getIntValue("company_id"))) {
			if (type == 2 ? role(c, user) != null : c.getIntValue("type") == type) out.add(c);
		}
		return out;
	}

	/** "admin", "member", or null for a user outside the space */
	static String role(JSONObject circle, JSONObject user) {
		JSONArray members = circle.getJSONArray("members");
		for (int i = 0; members != null && i < members.size(); i++) {
			JSONObject m = members.getJSONObject(i);
			if (m.getIntValue("user_id") == user.getIntValue("id")) return m.getString("role");
		}
		return null;
	}

	/** the permission codes the user has in a space; none outside it */
	static List<String> permissions(Store s, JSONObject circle, JSONObject user) {
		String role = role(circle, user);
		JSONArray codes = role == null ? null : s.data.getJSONObject("circle_roles").getJSONArray(role);
		return codes == null ? List.of() : codes.toJavaList(String.class);
	}

	static JSONObject reply(Store s, JSONObject c, JSONObject user) {
		JSONObject o = new JSONObject(true);
		o.put("id", c.getIntValue("id"));
		o.put("photo", Accounts.str(c, "photo"));
		o.put("name", Accounts.enc(c.getString("name")));
		o.put("grade", c.getIntValue("grade"));
		o.put("is_member", role(c, user) != null);
		o.put("visible", true);
		o.put("is_deny", false);
		JSONArray permissions = new JSONArray();
		for (String code : permissions(s, c, user)) {
			JSONObject p = new JSONObject(true);
			p.put("code", code);
			permissions.add(p);
		}
		o.put("root_permissions", permissions);
		return o;
	}
}
