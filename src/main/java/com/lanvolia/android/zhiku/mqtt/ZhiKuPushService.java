/*
 * Foreground service that keeps an MQTT subscription alive on a topic named by the user's remote
 * id. A connectivity receiver starts a background connect loop when a network is available and
 * tears the client down when none is. A lost connection also restarts the loop. mLock guards
 * mMqtt, mConnecting, mAgain and mDestroyed so that at most one loop thread runs, and a start
 * request that arrives mid-run is recorded for one more pass. Arriving messages are parsed for
 * their type and rebroadcast to the rest of the app.
 */
package com.lanvolia.android.zhiku.mqtt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.ibm.mqtt.MqttAdvancedCallback;
import com.ibm.mqtt.MqttException;

import org.json.JSONObject;

public class ZhiKuPushService extends Service {
	
	
	/**
	 * The receiver writes this on the main thread and the loop thread reads it, hence volatile; it
	 * starts true until a broadcast says otherwise.
	 */
	private volatile boolean mHasNet = true;
	private MQTTClient mMqtt = null;
	private final Object mLock = new Object();
	/**
	 * True while a loop thread is running; it is set and cleared only under mLock.
	 */
	private boolean mConnecting = false;
	/**
	 * Set when a start request arrives during a run; the loop clears it and tries to connect
	 * again.
	 */
	private boolean mAgain = false;
	/**
	 * Once true, startGetPush returns at once and a running loop exits at its next check.
	 */
	private boolean mDestroyed = false;
	
	private int mUid = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// No connection is opened here; the first startGetPush call comes from the receiver or
		// from connectionLost.
		mMqtt = new MQTTClient(new AdvancedCallbackHandler());
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		setForegrounds();
		super.onCreate();
	}
	private void setForegrounds(){
		//创建一个通知，参数二为显示在通知栏的提示消息（创建时显示）
		Notification notification = new Notification(R.drawable.icon, "知库", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, TabMainInfoActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "知库推送", "推送服务", pendingIntent);
		// Notification id 1 puts the service in the foreground, so the system is less likely to
		// kill it; tapping the notification opens TabMainInfoActivity.
		startForeground(1, notification);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * The argument only tags the log line: 1 comes from connectionLost and 2 from a network-up
	 * event.
	 */
	private void startGetPush(int i){
		// The uid is read on every call, before the lock, so a new loop subscribes to the user who
		// is current when it starts.
		mUid = AppContextData.getInstance().getUserBeanInstance().getRemoteId();
		CommonUtils.log("i", "topices", "创建连接" + i);
		synchronized (mLock) {
			if (mDestroyed) {
				return;
			}
			if (mConnecting) {
				// The running loop makes one more pass.
				mAgain = true;
				return;
			}
			mConnecting = true;
		}
		Thread removeTask = new Thread() {
			public void run() {
				boolean isNoCon = true;
				// Retries every 3 s until startMQTT reports a connection, the connectivity
				// receiver clears mHasNet or the service is destroyed.
				while (true) {
					MQTTClient client;
					synchronized (mLock) {
						if (mAgain) {
							mAgain = false;
							isNoCon = true;
						}
						// Exits after a successful connect that is still current (isNoCon false),
						// when the network is gone, or when the service is destroyed.
						if (!isNoCon || !mHasNet || mDestroyed) {
							mConnecting = false;
							break;
						}
						// Rebuilds the client after the receiver or onDestroy has nulled it.
						if (mMqtt == null) {
							mMqtt = new MQTTClient(new AdvancedCallbackHandler());
						}
						client = mMqtt;
					}
					try {
						// The call runs outside the lock because connecting can block. The new
						// handler is used only if the client has to rebuild its inner MQTT client.
						if (client.startMQTT(new AdvancedCallbackHandler(),
								new String[] { mUid + "" }, new int[] { 1 })) {
							synchronized (mLock) {
								// A connect that finishes after onDestroy, or after mMqtt was
								// swapped, leaves an orphaned connection. It is stopped here and
								// the loop goes round again to re-check.
								isNoCon = mDestroyed || mMqtt != client;
							}
							if (isNoCon) {
								client.stopMQTT();
							}
						} else {
							// A failed attempt waits 3 s before the next pass.
							Thread.sleep(3000);
						}
						System.gc();
					} catch (MqttException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		removeTask.start();
	
	}
	
	@Override
	public void onDestroy() {
		MQTTClient client;
		synchronized (mLock) {
			// Setting this under the lock makes a running loop exit at its next check and rejects
			// any later start requests.
			mDestroyed = true;
			client = mMqtt;
			mMqtt = null;
		}
		if (client != null) {
			// Drops the reference, then disconnects before the receiver is removed.
			client.stopMQTT();
		}
		unregisterReceiver(mReceiver);//解除注册的广播接收器
		super.onDestroy();
		
	}
	
	//网络状态变化的广播接收器
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		NetworkInfo info;
		ConnectivityManager connectivityManager;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("topices", "网络切换");
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { 
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();  
				  // A network counts as up only when an active network exists and reports itself
				  // available.
				  if(info != null && info.isAvailable()) {			
					mHasNet = true;
					// Every network-up event starts a connect thread unless one is running, and
					// tells listeners to refresh.
					startGetPush(2);
					Intent dongtai = new Intent("MESSAGE_PUSH");
					sendBroadcast(dongtai);
					Intent talk = new Intent("TALK_PUSH");
					sendBroadcast(talk);
				} else {
					mHasNet = false;
					// This unlocked read is only a hint; the thread reads mMqtt again under the
					// lock before stopping it.
					if (mMqtt != null) {
						// The disconnect runs on its own thread, off the main thread where
						// onReceive runs. The loop then ends because mHasNet is false.
						new Thread() {
							public void run() {
								MQTTClient client;
								synchronized (mLock) {
									client = mMqtt;
									mMqtt = null;
								}
								if (client != null) {
									client.stopMQTT();
								}
								super.run();
							}
						}.start();
					}
				}
				
			}
		}
	};
	
	class AdvancedCallbackHandler implements MqttAdvancedCallback {

		@Override
		public void connectionLost() throws Exception {
			CommonUtils.log("i", "mqtt", "断开连接 ");
			// If a loop is already running, this gives it one more pass instead of starting a
			// second thread.
			startGetPush(1);
		}


		@Override
		public void publishArrived(String topicName, byte[] payload, int Qos,
				boolean retained) throws Exception {
			String str = new String(payload);
			// The payload must be JSON with a "type" field holding an integer, such as
			// {"type":"3"}, which gives type 3; anything else throws out of the callback before
			// any broadcast is sent.
			JSONObject obj = new JSONObject(str);
			int type = Integer.parseInt(obj.getString("type"));
			Intent content = new Intent();
			content.setAction("BROADCAST_PUSH_GET_MESSAGE");
			Bundle b = new Bundle();
			b.putInt("type", type);
			content.putExtras(b);
			sendBroadcast(content);
			CommonUtils.log("i", "publishArrived", retained + "===" + str);
			// The same type is sent a second time under another action, so receivers of either
			// action get it.
			Intent a = new Intent();
			a.setAction("ACCEPT_ALARM_RECEIVER");
			Bundle b2 = new Bundle();
			b2.putInt("type", type);
			a.putExtras(b2);
			sendBroadcast(a);
		}
		@Override
		public void subscribed(int Qos, byte[] payload) {
		}
		@Override
		public void published(int messageId) {
		}
		@Override
		public void unsubscribed(int messageId) {
			
		}	
	}
	
}
