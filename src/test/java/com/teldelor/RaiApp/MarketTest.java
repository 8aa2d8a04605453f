/*
 * Drives Market65087 and Market65088 against an activity whose package manager each test shapes:
 * whether the Play Store package is installed, which link schemes have a viewing activity, and the
 * device manufacturer. The links each call starts are read back in order through viewed, or a
 * toast is checked when nothing could open one. Setup always registers an http viewer, so web
 * fallbacks resolve in every test.
 */
package com.teldelor.RaiApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Market65087 and Market65088 run with an Activity's context; a link that no app handles fails. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an intent that no activity matches throws instead of
        // being recorded, so an unhandled link never shows up in viewed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle("http");
    }

    /** An app that views links of this scheme. */
    private void handle(String scheme) {
        ComponentName viewer = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        // Only a package entry is added, with no activity, so market links stay unhandled unless
        // handle("market") is also called.
        info.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The link that was viewed, or null. */
    private String viewed() {
        // Each call takes the oldest started intent not yet read, so successive calls step through
        // the links in order and null means none remain.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void playStoreOpensTheMarketLink() {
        installPlayStore();
        handle("market");

        new Market65087().runIntent(activity);
        assertEquals("market://details?id=com.teldelor.RaiApp", viewed());
        new Market65088().runIntent(activity);
        assertEquals("market://developer?id=Teldelor", viewed());
    }

    @Test
    public void amazonDeviceOpensTheAmazonPageOrTellsItCannot() {
        // With only http handled, the first call falls back to the Amazon web page; once amzn is
        // handled, the same call opens the amzn link.
        ShadowBuild.setManufacturer("Amazon");

        new Market65087().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.teldelor.RaiApp", viewed());
        handle("amzn");
        new Market65087().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.teldelor.RaiApp", viewed());

        new Market65088().runIntent(activity);
        assertNull(viewed());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAStoreTheWebPageIsTheFallback() {
        // Without the Play Store package both calls use the web pages; after handle("market") the
        // market link is used even so.
        new Market65087().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.teldelor.RaiApp", viewed());
        new Market65088().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/developer?id=Teldelor", viewed());

        handle("market");
        new Market65087().runIntent(activity);
        assertEquals("market://details?id=com.teldelor.RaiApp", viewed());
    }

    @Test
    public void playStoreWithoutAMarketHandlerOpensNothing() {
        // Unlike the Amazon case, this failure leaves no toast.
        installPlayStore();

        new Market65087().runIntent(activity);
        new Market65088().runIntent(activity);
        assertNull(viewed());
        assertNull(ShadowToast.getLatestToast());
    }
}
