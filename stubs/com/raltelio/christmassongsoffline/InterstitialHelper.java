/*
 * STAND-IN: the concrete interstitial helper, backed by the stand-in AdNetwork, which has no ad. So an
 * ad is never shown and showInterstitial runs the caller's action at once.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canShowAd(Activity activity) {
        return adsAllowed && isAdLoaded();
    }

    /** With no ad loaded there is no ad state. */
    @Override
    protected int getAdState() {
        return AdState.NULL;
    }

    @Override
    protected boolean isAdLoaded() {
        return AdNetwork.isInterstitialLoaded();
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!canShowAd(activity)) {
            return false;
        }
        onBeforeShow(activity);
        return AdNetwork.showInterstitial(activity);
    }
}
