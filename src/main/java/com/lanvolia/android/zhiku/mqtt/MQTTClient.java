/*
 * Wraps one MQTT library client for push messages. The constructor builds it and registers the
 * caller's callback handler. startMQTT connects when needed and then subscribes. stopMQTT
 * disconnects and drops the client, so the next startMQTT builds a new one. isConnected reports
 * false while no client exists.
 */
package com.lanvolia.android.zhiku.mqtt;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;

import java.util.Date;

public class MQTTClient {
	private final boolean CLEAN_START = true;// 连接时是否清除会话
	private final short KEEP_ALIVE = 30;// 服务器会话保持的时间，单位秒
	private String CLIENT_ID = null;
	private MqttClient mqttClient = null;

	public MQTTClient(ZhiKuPushService.AdvancedCallbackHandler handler) {
		initMqttClient(handler);
	}

	private void initMqttClient(ZhiKuPushService.AdvancedCallbackHandler handler) {
		TelephonyManager tm = (TelephonyManager) AppContextData.getInstance()
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The ID joins the user's remote id, the device id and the current second (0–59); for
		// example, remote id 42, device id "D" and second 7 give "42D7".
		CLIENT_ID = AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId()
				+ tm.getDeviceId() + new Date().getSeconds();
		try {
			mqttClient = new MqttClient(ConstData.getMqttHost());
		} catch (MqttException e) {
			e.printStackTrace();
			return;
		}
		mqttClient.registerAdvancedHandler(handler);
	}

	/** @param topices 指定说要推的消息对应的uid */
	public boolean startMQTT(ZhiKuPushService.AdvancedCallbackHandler handler, String[] topices,
			int[] qos) throws MqttException {
		if (mqttClient == null) {
			initMqttClient(handler);
		}
		// Each topic pairs with the qos at the same index, so a length mismatch returns false
		// without connecting.
		if (topices == null || qos == null || topices.length != qos.length) {
			return false;
		} else {
			try {
				if (!mqttClient.isConnected()) {
					CommonUtils.log("i", "topices", "创建连接");
					// CLEAN_START makes the server discard any earlier session, so subscribe runs
					// on every call rather than only after the first connect.
					mqttClient.connect(CLIENT_ID, CLEAN_START, KEEP_ALIVE);
				}
				mqttClient.subscribe(topices, qos);
				CommonUtils.log("i", "topices", "接收中");
				return mqttClient.isConnected();
			} catch (Exception ex) {
				return false;
			}
		}
	}

	public boolean stopMQTT() {
		boolean b = false;
		try {
			if (mqttClient != null && mqttClient.isConnected()) {
				mqttClient.disconnect();
				// The client is dropped only after a disconnect; when it is not connected it is
				// kept and false is returned.
				mqttClient = null;
				b = true;
			}
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		}
		return b;
	}

	public boolean isConnected() {
		if (mqttClient == null) {
			return false;
		} else {
			return mqttClient.isConnected();
		}
	}
	
}
