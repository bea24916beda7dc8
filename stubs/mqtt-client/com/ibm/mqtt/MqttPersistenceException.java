/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, not served by any registry), handing on
 * to Eclipse Paho 1.2.5. Only what mqtt/MQTTClient and mqtt/ZhiKuPushService use.
 */
package com.ibm.mqtt;

/**
 * Thrown by MqttClient.disconnect() when Paho cannot close the session.
 */
public class MqttPersistenceException extends MqttException {

	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
