// Stands in for Paho mqttv3 IMqttActionListener (minified): onSuccess/onFailure without the token.
package b.b.a.a.a;

public interface a_2 {
	void a();
	void a(Throwable cause);
}
