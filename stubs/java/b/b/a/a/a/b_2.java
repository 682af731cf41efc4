// Stands in for Paho mqttv3 IMqttAsyncClient (minified): the operations without their userContext.
package b.b.a.a.a;

public interface b_2 {
	void a(j options, a_2 listener) throws l;
	void a(String topic, int qos, a_2 listener) throws l;
	void a(String topic, a_2 listener) throws l;
	void a(String topic, m message, a_2 listener) throws l;
	void a(String topic, m message) throws l;
	void a(g callback);
	e c() throws l;
	boolean e();
}
