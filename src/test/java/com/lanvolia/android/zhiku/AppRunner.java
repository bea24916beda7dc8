package com.lanvolia.android.zhiku;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.activity.LoadAppActivity;
import com.lanvolia.android.zhiku.service.ZhiKuService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part for the start and the tests: runs the app's looper, follows the screens it opens, reads them. */
public class AppRunner {

	/**
	 * The device the app runs on: its SD card is mounted (the app keeps its databases and files there),
	 * and the app's task is the one in the foreground (ZhiKuService.isAppOnForeground asks for it).
	 * Each test starts on a new device with a new process: the app's SD folder, which it reads once per JVM
	 * (FolderUtil, ConstData) and so outlives a test, starts empty, and the previous test's services end.
	 */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		endServices();
		// the app's folder on the SD card (its databases, downloads, caches) starts empty, as on a new device
		delete(new File(com.lanvolia.android.zhiku.utils.FolderUtil.GENERAL_ZHIKU_PATH));
		new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH).mkdirs(); // as the app's onCreate makes it
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new android.content.ComponentName(app, "com.lanvolia.android.zhiku.activity.TabMainActivity");
		shadowOf(app.getSystemService(android.app.ActivityManager.class)).setTasks(java.util.List.of(task));
		newProcess();
	}

	/**
	 * The app's process starts anew: Robolectric keeps the app's static state from one test to the next,
	 * so the singletons and flags a process would start without are cleared here (the send and transfer
	 * queues of ZhiKuService, which keep the previous test's user, with their threads and timers, and the
	 * information tab's counters).
	 */
	public static void newProcess() {
		try {
			for (String queue : new String[] {"mTaskManager", "mInfoTaskManager", "mTweetPublishManager",
					"mMessageSendManager", "mDiscussionSendManager"}) {
				java.lang.reflect.Field field = com.lanvolia.android.zhiku.service.ZhiKuService.class.getDeclaredField(queue);
				field.setAccessible(true);
				Object manager = field.get(null);
				field.set(null, null);
				// its threads and timer end with the process (they would go on saving and broadcasting)
				for (Field f : manager == null ? new Field[0] : manager.getClass().getDeclaredFields()) {
					f.setAccessible(true);
					if (f.getType() == boolean.class && (f.getName().equals("mIsRunning") || f.getName().equals("mRunning"))) {
						f.setBoolean(manager, false);
					} else if (f.get(manager) instanceof java.util.Timer) {
						((java.util.Timer) f.get(manager)).cancel();
					}
				}
			}
			com.lanvolia.android.zhiku.transmitter.TaskManager.mSavingTask = false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		com.lanvolia.android.zhiku.service.ZhiKuService.isForeground = true;
		com.lanvolia.android.zhiku.service.ZhiKuService.isLockingFlag = false;
		com.lanvolia.android.zhiku.service.ZhiKuService.isSavingTaskDB = false;
		com.lanvolia.android.zhiku.service.ZhiKuService.mInstance = null;
		com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity.isInChatDetail = false;
		com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity.pushNumInChatDetail = 0;
		java.util.Arrays.fill(com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity.mUnreadNum, 0);
	}

	/** the services started for the app (startServices, startService), which end with its process */
	private static final java.util.List<android.app.Service> SERVICES = new java.util.ArrayList<>();

	/** Starts one service the app has asked for, as the system would. */
	public static void startService(Class<? extends android.app.Service> cls, Intent intent) {
		SERVICES.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
	}

	/**
	 * The previous process ends, and with it its services: the push service's broker connection (which would
	 * otherwise stay subscribed and hand a later test's pushes to it once more) and its reconnect loop, and
	 * the transfer service's folder watcher. Their receivers were registered with the previous test's app.
	 */
	private static void endServices() {
		for (android.app.Service service : SERVICES) {
			try {
				for (Field field : service.getClass().getDeclaredFields()) {
					field.setAccessible(true);
					if (field.getName().equals("mHasNet")) {
						field.setBoolean(service, false); // no more reconnects
					} else if (field.get(service) instanceof android.os.FileObserver) {
						((android.os.FileObserver) field.get(service)).stopWatching();
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			try {
				service.onDestroy();
			} catch (IllegalArgumentException e) {
				// "Receiver not registered": the receivers went with the previous test's app
			}
		}
		if (!SERVICES.isEmpty()) {
			SERVICES.clear();
			settle(() -> "[]".equals(stubserver.StandIns.pushClients()), 5000);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Runs the main looper (and the app's background tasks) until the condition holds, at most timeoutMs. */
	public static boolean settle(BooleanSupplier until, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			if (until.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the looper until the app ends its process; System.exit is caught here instead of ending the JVM. */
	@SuppressWarnings("removal")
	public static boolean exits(long timeoutMs) {
		boolean[] exited = {false};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			return settle(() -> exited[0], timeoutMs);
		} catch (RuntimeException e) {
			return exited[0];
		} finally {
			System.setSecurityManager(previous);
			if (exited[0]) {
				endProcess();
			}
		}
	}

	/** The JVM goes on after the app's exit, but its process would not: the transfer manager it stopped goes with it. */
	private static void endProcess() {
		try {
			Field manager = ZhiKuService.class.getDeclaredField("mTaskManager");
			manager.setAccessible(true);
			manager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next Activity the app starts, and launches it as the system would. */
	public static Activity next(long timeoutMs) {
		Intent[] started = new Intent[1];
		settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		if (started[0] == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the services the app has asked for (Robolectric only notes startService), as the system would,
	 * and tells them the network is up (the sticky CONNECTIVITY_ACTION a receiver gets when it registers).
	 */
	public static void startServices() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				Class<?> cls = Class.forName(i.getComponent().getClassName());
				if (android.app.Service.class.isAssignableFrom(cls)) {
					startService(cls.asSubclass(android.app.Service.class), i);
				}
			} catch (ClassNotFoundException e) {
				// a class the manifest does not declare as a service: startService does nothing
			}
		}
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		settle(() -> false, 300);
	}

	/**
	 * A request from another user's phone: signed with that account the way the app signs its own
	 * (UserBean.setSign), body URL-encoded JSON. Returns the reply body.
	 */
	public static String otherDevice(String account, int companyId, String method, String path, String json) {
		try {
			com.lanvolia.android.zhiku.model.UserBean user = new com.lanvolia.android.zhiku.model.UserBean();
			user.setAccount(account);
			user.setPassWord("abc123");
			com.lanvolia.android.zhiku.model.CompanyBean company = new com.lanvolia.android.zhiku.model.CompanyBean();
			company.setRemoteId(companyId);
			user.setCompanyBean(company);
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(ConstData.GENERAL_URL + path)
					.openConnection();
			conn.setRequestMethod(method);
			user.setSign(conn);
			if (json != null) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(java.net.URLEncoder.encode(json, "UTF-8").getBytes("UTF-8"));
			}
			return new String(conn.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits for the screen an activity starts for a result (a picker), and launches it as the system would;
	 * answer() later hands its result back.
	 */
	public static Activity picker(Activity from, long timeoutMs) {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		settle(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null, timeoutMs);
		if (started[0] == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(started[0].intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity picker = Robolectric.buildActivity(cls, started[0].intent).setup().get();
			REQUESTS.put(picker, started[0].intent);
			return picker;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Map<Activity, Intent> REQUESTS = new HashMap<>();

	/** Hands the result a finished picker set back to the activity that started it. */
	public static void answer(Activity from, Activity picker) {
		shadowOf(from).receiveResult(REQUESTS.remove(picker), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** Taps row i of the list dialog shown last (AlertDialog items). */
	public static void chooseItem(int i) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(items).performItemClick(i);
	}

	/** Taps the row labelled label of the list dialog shown last. */
	public static void chooseItem(String label) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	/** The row of a list showing text, laid out as on a screen, or null. */
	public static View row(ListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(list.getChildAt(i), sb);
			if (sb.toString().contains("  " + text + "\n")) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** A folder of the device's storage that this run puts files in (the app's pickers browse /storage). */
	public static File storageFolder(String name) {
		File dir = new File("/storage/" + name + "-" + ProcessHandle.current().pid());
		dir.mkdirs();
		dir.deleteOnExit();
		return dir;
	}

	/** Types a login into the login screen and presses login; returns the screen the app opens next, if any. */
	public static Activity login(Activity loginScreen, String account, String password) {
		((EditText) loginScreen.findViewById(R.id.act_logon_username_et)).setText(account);
		((EditText) loginScreen.findViewById(R.id.act_logon_password_et)).setText(password);
		loginScreen.findViewById(R.id.act_logon_submit_btn).performClick();
		return next(8000);
	}

	/** From the start: the login screen, a login with account, the main tabs with the guide tapped through. */
	public static TabActivity mainTabs(String account, String password) {
		Robolectric.buildActivity(LoadAppActivity.class).setup();
		TabActivity tabMain = (TabActivity) login(next(6000), account, password);
		skipGuide(tabMain);
		return tabMain;
	}

	/**
	 * Starts the services, as startServices, and waits for user uid's push client to connect; true once it
	 * has. It subscribes to its topic just after, and a push sent before that is lost, so a moment more.
	 */
	public static boolean pushReady(String uid) {
		startServices();
		boolean connected = settle(() -> stubserver.StandIns.pushClients().contains("\"" + uid), 10000);
		settle(() -> false, 1000);
		return connected;
	}

	/** The text of the toast shown within ms (then forgotten, so the next call waits for a new one). */
	public static String toast(long ms) {
		settle(() -> ShadowToast.getTextOfLatestToast() != null, ms);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Taps through the first-run guide over the main tabs. */
	public static void skipGuide(Activity tabMain) {
		View guide = tabMain.findViewById(R.id.tab_main_guide_ll);
		while (guide.getVisibility() == View.VISIBLE) {
			guide.performClick();
		}
	}

	/** The view of page i of a screen of tabs over a ViewPager (the contacts tab, the pickers), once it is made. */
	public static View page(Activity activity, int i) {
		ViewPager pager = activity.findViewById(R.id.viewpager);
		View[] view = new View[1];
		settle(() -> (view[0] = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView()) != null, 5000);
		return view[0];
	}

	/** Taps tab i of a screen of tabs (android.R.id.tabhost) and waits for its page. */
	public static View tab(Activity activity, int i) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(i).performClick();
		return page(activity, i);
	}

	/** The names (text of view nameId) of the rows a list shows, each followed by a comma. */
	public static String rows(ListView list, int nameId) {
		settle(() -> false, 200);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(nameId);
			if (name != null) sb.append(name.getText()).append(',');
		}
		return sb.toString();
	}

	/** The row of a list showing name (in view nameId), once it shows. */
	public static View row(ListView list, int nameId, String name) {
		settle(() -> rows(list, nameId).contains(name + ","), 5000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nameTv = list.getChildAt(i).findViewById(nameId);
			if (nameTv != null && name.equals(nameTv.getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name + " in " + rows(list, nameId));
	}

	/** Taps the row of a list showing name. */
	public static void tapRow(ListView list, int nameId, String name) {
		View row = row(list, nameId, name);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
	}

	/** Hands the result of a picker launched with next() back to the screen that started it for that result. */
	public static void handBack(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** The content of the popup window shown last. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The visible texts of a screen (and of the dialog showing over it), one per line. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("[dialog]\n");
			collect(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** The texts of each row of a list as its adapter makes them (header and footer rows included), one row a line. */
	public static String rows(android.widget.AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		android.widget.Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			View view = adapter.getView(i, null, (ViewGroup) list);
			view.measure(0, 0);
			collect(view, row);
			sb.append(row.toString().trim().replaceAll("\\s*\\n\\s*", " | ")).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.length() > 0) {
				sb.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
