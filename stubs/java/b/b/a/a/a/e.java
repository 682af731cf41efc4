// Stands in for Paho mqttv3 IMqttToken (minified names).
package b.b.a.a.a;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class e {
	private final IMqttToken token;

	e(IMqttToken token) { this.token = token; }

	public void a(long timeout) throws l {
		try { token.waitForCompletion(timeout); } catch (MqttException x) { throw new l(x); }
	}

	public boolean c() { return token.isComplete(); }
}
