/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, not served by any registry), handing on
 * to Eclipse Paho 1.2.5. Only what mqtt/MQTTClient and mqtt/ZhiKuPushService use.
 */
package com.ibm.mqtt;

public class MqttException extends Exception {

	public MqttException(String message) {
		super(message);
	}

	public MqttException(Throwable cause) {
		super(cause);
	}
}
