// Stand-in for the app's backend, not the real one: what the main screen and its four tabs ask
// for when they open (update check, new-app check, message index). The
// lists are empty until the jobs that fill them answer these paths themselves (register those
// routes before Tabs.register, the first match wins).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Tabs {

	static void register(Http h) {
		// update check: version 0 is never newer than the installed app
		h.on("GET", "software", false, r -> {
			JSONObject o = Http.ok();
			o.put("version", 0);
			o.put("description", "");
			o.put("compellent", false);
			o.put("url", "");
			o.put("dispaly_version", "");
			o.put("app_size", 0);
			return o;
		});
		h.on("GET", "*/app_center/new_check", true, r -> {
			JSONObject o = Http.ok();
			o.put("has_new", false);
			return o;
		});
		h.on("GET", "*/msgbox/info_list", true, r -> list("info_list"));
	}

	static JSONObject list(String key) {
		JSONObject o = Http.ok();
		o.put("has_next_page", false);
		o.put(key, new JSONArray());
		return o;
	}
}
