// Stands in for Paho mqttv3 MqttCallback (minified): connectionLost and deliveryComplete without their arguments.
package b.b.a.a.a;

public interface g {
	void a();
	void b();
	void a(String topic, m message) throws Exception;
}
