// Stand-in for the app's backend and push broker, not the real ones: holds the one HTTP server
// (127.0.0.1:80 = cloudapp.example) and the one MQTT broker (127.0.0.1:1883) of this JVM.
// Call it through StandIns, which loads this class with the system class loader, so every
// Robolectric sandbox shares the same instance. Only JDK types in the public signatures.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

public final class Backend {
	private static Store store;
	private static boolean started;

	private Backend() {
	}

	/** starts server and broker once; later calls do nothing */
	public static synchronized void start() throws Exception {
		if (started) return;
		Store s = new Store();
		s.reset();
		Http http = new Http(s);
		Accounts.register(http);
		Circles.register(http);
		Announcements.register(http);
		Forms.register(http);
		Tweets.register(http);
		Messages.register(http);
		Notices.register(http);
		AppCenter.register(http);
		Contacts.register(http);
		Disk.register(http);
		Chains.register(http);
		Tabs.register(http);
		http.start("127.0.0.1", Integer.getInteger("stubs.http.port", 80));
		Broker.start("127.0.0.1", Integer.getInteger("stubs.mqtt.port", 1883));
		store = s;
		started = true;
	}

	/** back to the seed data: everything the app created is dropped */
	public static void reset() throws Exception {
		start();
		synchronized (store) {
			store.reset();
		}
	}

	/** all the server holds, as JSON (binary contents as their sizes under "blobs") */
	public static String state() throws Exception {
		start();
		synchronized (store) {
			JSONObject o = new JSONObject(true);
			o.putAll(store.data);
			JSONObject blobs = new JSONObject(true);
			for (Map.Entry<String, byte[]> e : store.blobs.entrySet()) blobs.put(e.getKey(), e.getValue().length);
			o.put("blobs", blobs);
			return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
		}
	}

	/** the user records of a login account (one per company), as JSON array */
	public static String user(String account) throws Exception {
		start();
		synchronized (store) {
			return JSON.toJSONString(new JSONArray(store.accountUsers(account).stream().map(u -> (Object) u).toList()),
					SerializerFeature.DisableCircularReferenceDetect);
		}
	}

	/** the stored binary content under key (e.g. "1_42" = photo of user 42), or null */
	public static byte[] blob(String key) throws Exception {
		start();
		synchronized (store) {
			return store.blobs.get(key);
		}
	}

	/** sets a company's end date (yyyy-MM-dd); a past date makes it expired */
	public static void setEndDate(int companyId, String date) throws Exception {
		start();
		synchronized (store) {
			store.company(companyId).put("end_date", date);
		}
	}

	/** the ids of the MQTT clients connected to the broker now, as JSON array */
	public static String pushClients() throws Exception {
		start();
		return JSON.toJSONString(Broker.clients());
	}

	/** publishes {"type": type} to user uid's topic, and notes it under "pushes" */
	public static void push(int uid, int type) throws Exception {
		start();
		synchronized (store) {
			JSONObject note = new JSONObject(true);
			note.put("topic", String.valueOf(uid));
			note.put("type", type);
			note.put("time", System.currentTimeMillis());
			store.list("pushes").add(note);
		}
		Broker.publish(String.valueOf(uid), "{\"type\":" + type + "}");
	}
}
