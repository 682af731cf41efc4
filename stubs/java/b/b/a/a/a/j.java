// Stands in for Paho mqttv3 MqttConnectOptions (minified names).
package b.b.a.a.a;

import java.util.Properties;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class j extends MqttConnectOptions {
	public void a(SocketFactory factory) { setSocketFactory(factory); }
	public void a(Properties properties) { setSSLProperties(properties); }
	public void a(String userName) { setUserName(userName); }
	public void a(char[] password) { setPassword(password); }
	/** setWill without the retained flag. */
	public void a(String topic, byte[] payload, int qos) { setWill(topic, payload, qos, false); }
	/** Unknown no-argument calls; Paho's defaults stand. */
	public void k() { }
	public void d() { }
}
