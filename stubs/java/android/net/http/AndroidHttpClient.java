// Stands in for the platform's android.net.http.AndroidHttpClient (gone from the SDK since API 23): an Apache client sending the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
    public static AndroidHttpClient newInstance(String userAgent) {
        // Only the user agent is set; the platform's newInstance also sets timeouts and turns
        // redirects off.
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
