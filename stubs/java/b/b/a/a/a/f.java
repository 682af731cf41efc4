// Stands in for Paho mqttv3 MqttAsyncClient (minified): hands each call to Paho 1.2.5 with a null userContext.
package b.b.a.a.a;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class f implements b_2 {
	private final MqttAsyncClient client;

	public f(String uri, String clientId, MqttClientPersistence persistence) throws l {
		try {
			client = new MqttAsyncClient(uri, clientId, persistence);
		} catch (MqttException e) {
			throw new l(e);
		}
	}

	private static IMqttActionListener listen(final a_2 listener) {
		return new IMqttActionListener() {
			public void onSuccess(IMqttToken token) { listener.a(); }
			public void onFailure(IMqttToken token, Throwable cause) { listener.a(cause); }
		};
	}

	public void a(j options, a_2 listener) throws l {
		try { client.connect(options, null, listen(listener)); } catch (MqttException e) { throw new l(e); }
	}

	public void a(String topic, int qos, a_2 listener) throws l {
		try { client.subscribe(topic, qos, null, listen(listener)); } catch (MqttException e) { throw new l(e); }
	}

	public void a(String topic, a_2 listener) throws l {
		try { client.unsubscribe(topic, null, listen(listener)); } catch (MqttException e) { throw new l(e); }
	}

	public void a(String topic, m message, a_2 listener) throws l {
		try { client.publish(topic, message, null, listen(listener)); } catch (MqttException e) { throw new l(e); }
	}

	public void a(String topic, m message) throws l {
		try { client.publish(topic, message); } catch (MqttException e) { throw new l(e); }
	}

	public void a(final g callback) {
		client.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) { callback.a(); }
			public void messageArrived(String topic, MqttMessage message) throws Exception { callback.a(topic, new m(message.getPayload())); }
			public void deliveryComplete(IMqttDeliveryToken token) { callback.b(); }
		});
	}

	public e c() throws l {
		try { return new e(client.disconnect()); } catch (MqttException e) { throw new l(e); }
	}

	public boolean e() { return client.isConnected(); }
}
