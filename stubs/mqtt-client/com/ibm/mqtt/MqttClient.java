/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, not served by any registry), handing on
 * to Eclipse Paho 1.2.5 with in-memory persistence. Only what mqtt/MQTTClient and
 * mqtt/ZhiKuPushService use.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A client for one broker address ("tcp://host:port"). The client id is given at connect time, so
 * the Paho client is created by the first connect and dropped by disconnect.
 */
public class MqttClient {

	private final String mServerUri;
	private org.eclipse.paho.client.mqttv3.MqttClient mClient = null;
	private MqttAdvancedCallback mHandler = null;

	public MqttClient(String connection) throws MqttException {
		mServerUri = connection;
	}

	public void registerAdvancedHandler(MqttAdvancedCallback handler) {
		mHandler = handler;
	}

	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		try {
			if (mClient == null) {
				mClient = new org.eclipse.paho.client.mqttv3.MqttClient(mServerUri, clientId,
						new MemoryPersistence());
				mClient.setCallback(new PahoCallback());
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			mClient.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public boolean isConnected() {
		return mClient != null && mClient.isConnected();
	}

	/**
	 * Subscribes and waits for the broker's acknowledgement; returns the message id.
	 */
	public int subscribe(String[] topics, int[] qos) throws MqttException {
		if (mClient == null) {
			throw new MqttException("not connected");
		}
		try {
			IMqttToken token = mClient.subscribeWithResponse(topics, qos);
			if (mHandler != null) {
				int[] granted = token.getGrantedQos();
				byte[] grantedQos = new byte[granted.length];
				for (int i = 0; i < granted.length; i++) {
					grantedQos[i] = (byte) granted[i];
				}
				mHandler.subscribed(token.getMessageId(), grantedQos);
			}
			return token.getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	/**
	 * Disconnects and releases the Paho client; the next connect starts a new one.
	 */
	public void disconnect() throws MqttPersistenceException {
		if (mClient == null) {
			return;
		}
		try {
			mClient.disconnect();
			mClient.close();
			mClient = null;
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttPersistenceException(e);
		}
	}

	private class PahoCallback implements MqttCallback {

		@Override
		public void connectionLost(Throwable cause) {
			if (mHandler != null) {
				try {
					mHandler.connectionLost();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			// An exception thrown back to Paho would close the connection, so it stops here.
			if (mHandler != null) {
				try {
					mHandler.publishArrived(topic, message.getPayload(), message.getQos(),
							message.isRetained());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			if (mHandler != null) {
				mHandler.published(token.getMessageId());
			}
		}
	}
}
