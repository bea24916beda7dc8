// Stand-in for the app's backend, not the real one: the in-memory data of the stand-in server.
// It starts from stubs/server/seed.json (companies, departments, users) and is then changed only
// by the app's requests. Collections that other parts of the server keep live in `data` too, so
// Backend.state() shows everything.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {
	final JSONObject data = new JSONObject(true);
	/** binary contents (photos, ...) by key, e.g. "1_42" = photo of user 42 */
	final Map<String, byte[]> blobs = new HashMap<>();
	private int lastId;

	static Path seedPath() {
		return Paths.get(System.getProperty("stubs.seed", "stubs/server/seed.json"));
	}

	void reset() {
		JSONObject seed;
		try {
			seed = JSON.parseObject(new String(Files.readAllBytes(seedPath()), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: cannot read seed " + seedPath().toAbsolutePath(), e);
		}
		seed.remove("_about");
		data.clear();
		data.putAll(seed);
		blobs.clear();
		// announcement attachments, published outside the app: their bytes are seed text, served as files
		for (Object o : list("announcement_files")) {
			JSONObject f = (JSONObject) o;
			if (f.containsKey("content")) blobs.put("file_" + f.getIntValue("id"), f.getString("content").getBytes(StandardCharsets.UTF_8));
		}
		lastId = 10000;
	}

	int nextId() {
		return ++lastId;
	}

	/** a top-level collection of data, created empty when missing */
	JSONArray list(String name) {
		JSONArray a = data.getJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			data.put(name, a);
		}
		return a;
	}

	JSONObject byId(String listName, int id) {
		for (Object o : list(listName)) {
			if (((JSONObject) o).getIntValue("id") == id) return (JSONObject) o;
		}
		return null;
	}

	JSONObject user(int id) { return byId("users", id); }
	JSONObject company(int id) { return byId("companies", id); }
	JSONObject department(int id) { return byId("departments", id); }

	List<JSONObject> where(String listName, String key, Object value) {
		List<JSONObject> out = new ArrayList<>();
		for (Object o : list(listName)) {
			Object v = ((JSONObject) o).get(key);
			if (v != null && String.valueOf(v).equals(String.valueOf(value))) out.add((JSONObject) o);
		}
		return out;
	}

	/** the user records of one login account: one per company it belongs to */
	List<JSONObject> accountUsers(String account) {
		return where("users", "account", account);
	}

	static String today() {
		return LocalDate.now(ZoneId.of("GMT+8")).toString();
	}

	boolean expired(JSONObject company) {
		String end = company.getString("end_date");
		return end != null && end.compareTo(today()) < 0;
	}

	String expireInfo(JSONObject company) {
		return expired(company)
				? "贵公司的服务已于" + company.getString("end_date") + "到期，请联系客服续费"
				: "服务有效期至" + company.getString("end_date");
	}
}
