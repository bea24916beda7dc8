// Stand-in for the app's backend, not the real one: what the main screen and its four tabs ask
// for when they open (message index). The
// lists are empty until the jobs that fill them answer these paths themselves (register those
// routes before Tabs.register, the first match wins).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Tabs {

	static void register(Http h) {
		h.on("GET", "*/msgbox/info_list", true, r -> list("info_list"));
	}

	static JSONObject list(String key) {
		JSONObject o = Http.ok();
		o.put("has_next_page", false);
		o.put(key, new JSONArray());
		return o;
	}
}
