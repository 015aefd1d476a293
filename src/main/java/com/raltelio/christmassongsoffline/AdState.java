package com.raltelio.christmassongsoffline;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getAdState() reports them.
 */
public final class AdState {
    /** No ad: none is loaded or showing. */
    public static final int NULL = 0;
    /** An ad is about to be shown; the caller's action runs before it. */
    public static final int BEFORE_SHOW = 1;
    /** The ad was shown to its end. */
    public static final int FINISHED = 2;
    /** The ad failed to load or to show. */
    public static final int AD_ERROR = 3;
}
