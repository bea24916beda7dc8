// Entry point to the stand-ins for the app's backend and push broker (not the real ones), for
// tests, the start class and a plain `java stubserver.StandIns`. Robolectric loads test classes
// anew in each sandbox class loader, so a static here would be one per sandbox and a second bind of
// port 80/1883 would fail. Every method therefore calls Backend as loaded by the SYSTEM class
// loader, by reflection, with only JDK types crossing: one server and one broker per JVM.
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class StandIns {

	private StandIns() {
	}

	/** starts the HTTP server and the MQTT broker, once per JVM (idempotent) */
	public static void start() {
		call("start");
	}

	/** drops everything the app created: back to stubs/server/seed.json */
	public static void reset() {
		call("reset");
	}

	/** everything the server holds, as a JSON object string */
	public static String state() {
		return (String) call("state");
	}

	/** the records of one login account (one per company: profile, password, photo id, ...), as a JSON array string */
	public static String user(String account) {
		return (String) call("user", account);
	}

	/** stored binary content, e.g. blob("1_" + uid) = the user's uploaded photo; null if none */
	public static byte[] blob(String key) {
		return (byte[]) call("blob", key);
	}

	/** sets a company's end date (yyyy-MM-dd); a past one makes the company expired (4009 / lockStatus 4) */
	public static void setEndDate(int companyId, String date) {
		call("setEndDate", companyId, date);
	}

	/** publishes the push {"type": type} to user uid's topic */
	public static void push(int uid, int type) {
		call("push", uid, type);
	}

	/** the ids of the clients connected to the broker now, as a JSON array string (the app's begin with the user id) */
	public static String pushClients() {
		return (String) call("pushClients");
	}

	private static Object call(String name, Object... args) {
		try {
			Class<?> backend;
			try {
				backend = Class.forName("stubserver.Backend", true, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException e) {
				backend = Class.forName("stubserver.Backend", true, StandIns.class.getClassLoader());
			}
			for (Method m : backend.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException("stubserver.Backend." + name);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("stand-in " + name + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("stand-in " + name + " failed", e);
		}
	}

	/** runs server and broker until the process is stopped */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in server on http://127.0.0.1:" + Integer.getInteger("stubs.http.port", 80)
				+ "/pda/, broker on tcp://127.0.0.1:" + Integer.getInteger("stubs.mqtt.port", 1883));
		Thread.currentThread().join();
	}
}
