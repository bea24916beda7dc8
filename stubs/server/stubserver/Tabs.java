// Stand-in for the app's backend, not the real one: empty answers for what the main screen and its
// four tabs ask for when they open, until the job that fills a path answers it itself (register those
// routes before Tabs.register, the first match wins). None is left: the message index is answered by
// Messages.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Tabs {

	static void register(Http h) {
	}

	static JSONObject list(String key) {
		JSONObject o = Http.ok();
		o.put("has_next_page", false);
		o.put(key, new JSONArray());
		return o;
	}
}
