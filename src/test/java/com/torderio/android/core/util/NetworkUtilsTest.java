/*
 * Drives NetworkUtils through Robolectric's shadow ConnectivityManager. Each test installs an
 * active NetworkInfo, or none, then checks the connected flag, the type code and the status text
 * derived from it. The helper must run before the NetworkUtils calls, since they read whatever
 * network is active at that moment.
 */
package com.torderio.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Builds a NetworkInfo whose detailed and coarse states both follow the flag, with subtype 0
     * and available set, and makes it the active network.
     */
    private void activeNetwork(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void mobileMapsToOwnCodeNotToPlatformZero() {
        // The platform's mobile type constant is 0, so the expected value is NetworkUtils' own
        // constant, not the platform number.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(NetworkUtils.isNetworkConnected(context));
        assertEquals(NetworkUtils.TYPE_MOBILE, NetworkUtils.getNetworkType(context));
        assertEquals("Mobile data enabled", NetworkUtils.getNetworkStatusText(context));
    }

    @Test
    public void noOrDisconnectedNetworkIsNone() {
        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(NetworkUtils.isNetworkConnected(context));
        // With no active network at all, the type falls back to TYPE_NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtils.TYPE_NONE, NetworkUtils.getNetworkType(context));
        assertEquals("Not connected to Internet", NetworkUtils.getNetworkStatusText(context));
    }
}
