// Stands in for Paho mqttv3 MqttMessage (minified names).
package b.b.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class m extends MqttMessage {
	public m() { }
	m(byte[] payload) { super(payload); }

	public void a(byte[] payload) { setPayload(payload); }
	public void b(int qos) { setQos(qos); }
	public void a(boolean retained) { setRetained(retained); }
	public byte[] a() { return getPayload(); }
}
