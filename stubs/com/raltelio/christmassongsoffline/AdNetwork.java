/*
 * STAND-IN, not the real ad network: a plain placeholder for the outside ad SDK behind AdHelper and
 * InterstitialHelper. It has no ad to show: every content-ad request fails, and no interstitial is ever loaded.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AdNetwork {

    /** Hears how a content-ad request ended. */
    public interface ContentAdListener {
        void onAdLoaded(View adView);

        void onAdFailedToLoad();
    }

    private AdNetwork() {
    }

    /** There is no ad: the listener hears onAdFailedToLoad at once. */
    public static void requestContentAd(Context context, ContentAdListener listener) {
        listener.onAdFailedToLoad();
    }

    /** There is no interstitial to load. */
    public static void requestInterstitial() {
    }

    /** No interstitial is ever loaded. */
    public static boolean isInterstitialLoaded() {
        return false;
    }

    /** Shows nothing, as no interstitial is loaded. */
    public static boolean showInterstitial(Activity activity) {
        return false;
    }
}
