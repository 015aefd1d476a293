package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's ads, over the ad network: the content ad in a screen's ad layout and the interstitial's turn.
 */
public final class AdHelper {

    /**
     * Asks the ad network for a content ad and puts it into the layout. Without an ad the layout
     * stays as it is.
     */
    public static void loadContentAd(Activity activity, final LinearLayout layout) {
        AdNetwork.requestContentAd(activity, new AdNetwork.ContentAdListener() {
            @Override
            public void onAdLoaded(View adView) {
                layout.removeAllViews();
                layout.addView(adView);
            }

            @Override
            public void onAdFailedToLoad() {
                // no ad: the layout stays as it is
            }
        });
    }

    /**
     * Called when a screen comes back from the background: the interstitial starts afresh.
     */
    public static void resetAdState() {
        updateInterstitialState();
    }

    /**
     * Called once an interstitial's turn is over (its action ran or its ad ended): asks the network
     * for the next interstitial.
     */
    static void updateInterstitialState() {
        AdNetwork.requestInterstitial();
    }
}
