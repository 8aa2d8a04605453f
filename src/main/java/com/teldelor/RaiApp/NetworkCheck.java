/*
 * Reports whether the active network is connected, answering false when there is no
 * ConnectivityManager or no active network. It reads App's stored context, so App.onCreate must
 * have run.
 */
package com.teldelor.RaiApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {

    /**
     * Whether the active network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
