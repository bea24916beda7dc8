/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, not served by any registry), handing on
 * to Eclipse Paho 1.2.5. Only what mqtt/MQTTClient and mqtt/ZhiKuPushService use.
 */
package com.ibm.mqtt;

/**
 * Events of a MqttClient, called on Paho's callback thread.
 */
public interface MqttAdvancedCallback {

	/** The connection to the broker was lost after it had been made. */
	void connectionLost() throws Exception;

	/** A message arrived on a subscribed topic. */
	void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;

	/** Delivery of a published message completed (this client never publishes). */
	void published(int messageId);

	/** The broker acknowledged a subscription; one granted QoS per topic. */
	void subscribed(int messageId, byte[] grantedQos);

	/** The broker acknowledged an unsubscription (this client never unsubscribes). */
	void unsubscribed(int messageId);
}
