/*
 * Sets the network state Robolectric reports: the active network gets capabilities that include
 * internet access when online, and none when offline.
 */
package com.example.eversearchapp;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Sets the device's connection through the ConnectivityManager's shadow. */
final class Connectivity {
    private Connectivity() {}

    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh instance starts with no capabilities, so the offline case needs nothing removed.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
