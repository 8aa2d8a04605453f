package com.teldelor.RaiApp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links for Market65087 and Market65088.
 */
public class MarketLinkOpener {

    static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean hasPlayStore() {
        try {
            App.getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "android?p=" + the app id of a "details?id=..." link, Amazon's form, "" for any other.
     */
    static String extractAppId(String sublink) {
        if (!sublink.startsWith("details?id=")) return "";
        String id = sublink.substring("details?id=".length());
        int end = id.indexOf('&');
        return "android?p=" + (end >= 0 ? id.substring(0, end) : id);
    }

    /**
     * "market://" + sublink when an installed app handles it, "" otherwise.
     */
    static String resolveMarketLink(Context context, String sublink) {
        String link = "market://" + sublink;
        return view(link).resolveActivity(context.getPackageManager()) != null ? link : "";
    }

    /**
     * Views the link and, when no app handles it, the fallback.
     */
    static void openLink(Context context, String link, String fallback) {
        try {
            context.startActivity(view(link));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(fallback));
        }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
