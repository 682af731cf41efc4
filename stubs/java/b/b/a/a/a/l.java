// Stands in for Paho mqttv3 MqttException (minified): a() is the reason code.
package b.b.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttException;

public class l extends MqttException {
	l(MqttException e) { super(e.getReasonCode(), e.getCause()); }

	public int a() { return getReasonCode(); }
}
