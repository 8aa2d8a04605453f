package com.teldelor.RaiApp;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers whose calls pass none
 * (NetworkCheck, MarketLinkOpener.hasPlayStore, the cache folder of AudioCacheMap).
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
