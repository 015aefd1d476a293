package com.raltelio.christmassongsoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, and opening a link in the store app or else in the browser.
 */
public final class MarketHelper {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Amazon's devices come with Amazon's Appstore instead of Google Play.
     */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore form of a Play sub-link's app ("details?id=pkg" gives "android?p=pkg"), the
     * part that follows amzn://apps/. Empty when the sub-link names no app.
     */
    public static String extractId(String sublink) {
        String id = sublink.startsWith("details?") ? Uri.parse(sublink).getQueryParameter("id") : null;
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    /**
     * Opens appUrl in the app that handles it; when there is none, opens webUrl (in the browser).
     */
    public static void openUrl(Context context, String appUrl, String webUrl) {
        try {
            context.startActivity(viewIntent(appUrl));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webUrl));
        }
    }

    /**
     * Whether the Google Play Store app is installed.
     */
    public static boolean hasMarketApp(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The market:// link of a sub-link when an installed app opens it, else null.
     */
    public static String resolveId(Context context, String sublink) {
        String link = "market://" + sublink;
        return viewIntent(link).resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
