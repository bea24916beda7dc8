// Stand-in for the app's push broker, not the real one: an embedded moquette 0.17 MQTT broker on
// 127.0.0.1:1883 (push.cloudapp.example in stubs/hosts). The app subscribes to the topic "<uid>"
// and reads only "type" of a push: {"type": 1..5}. One broker per JVM (see StandIns).
package stubserver;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class Broker {
	private static Server server;

	static synchronized void start(String host, int port) throws IOException {
		if (server != null) return;
		Properties p = new Properties();
		p.setProperty("host", host);
		p.setProperty("port", String.valueOf(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		Server s = new Server();
		s.startServer(new MemoryConfig(p));
		server = s;
	}

	static synchronized void stop() {
		if (server != null) server.stopServer();
		server = null;
	}

	/** the ids of the clients connected now (the app's start with the user id) */
	static synchronized List<String> clients() {
		List<String> ids = new ArrayList<>();
		if (server != null) {
			for (ClientDescriptor c : server.listConnectedClients()) ids.add(c.getClientID());
		}
		return ids;
	}

	/** QoS 1, not retained: reaches the clients subscribed at this moment */
	static synchronized void publish(String topic, String payload) {
		if (server == null) throw new IllegalStateException("stand-in broker not started");
		server.internalPublish(MqttMessageBuilders.publish()
				.topicName(topic)
				.retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
				.build(), "stand-in-server");
	}
}
