/*
 * Robolectric tests for the interstitial helper. They cover the immediate path when there is no
 * ad, the order of finish and dismiss callbacks before the waiting action runs, and the static
 * state receiver that stores the item AudioService had playing when it paused. ShownAd forces the
 * showing path, and the test changes its state between callbacks. Action counts how often the
 * helper ran it. Static receiver and item fields outlive a test, so @After resets them.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interstitial flow. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The application that the static receiver is registered with and removed from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A helper whose ad is shown and whose state the test sets. */
    static class ShownAd extends InterstitialHelperBase {
        /**
         * getAdState returns this value, so it decides whether a later finish or dismiss runs the
         * waiting action.
         */
        int state = AdState.NULL;

        /**
         * All four overrides report a loadable, shown ad, so showInterstitial holds the action
         * back instead of running it.
         */
        @Override
        protected boolean canShowAd(Activity activity) {
            return true;
        }

        @Override
        protected int getAdState() {
            return state;
        }

        @Override
        protected boolean isAdLoaded() {
            return true;
        }

        @Override
        protected boolean showAd(Activity activity) {
            return true;
        }
    }

    /** Counts its runs. */
    static class Action implements Runnable {
        /**
         * The number of times the helper ran this action; each test expects 0 or 1.
         */
        int runs;

        @Override
        public void run() {
            runs++;
        }
    }

    @After
    public void clearReceiver() {
        // The receiver and both fields are static; without this reset, a later test would see this
        // test's receiver and stored item.
        InterstitialHelperBase.unregisterStateReceiver(app);
        InterstitialHelperBase.awaitingCurrentItem = false;
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void showInterstitialWithNoAdRunsTheActionOnceAtOnce() {
        Action action = new Action();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // In the test environment the helper shows nothing: the call returns false and the action
        // has already run once when it returns.
        assertFalse(new InterstitialHelper().showInterstitial(activity, action));
        assertEquals(1, action.runs);
    }

    @Test
    public void dismissedRunsTheActionWhenFinishedOrFailedAndFinishedOnlyWhenFailed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShownAd ad = new ShownAd();
        Action action = new Action();
        // In FINISHED, onAdFinished alone does not run the action; the first dismiss runs it and
        // the second does nothing more.
        ad.state = AdState.FINISHED;
        ad.showInterstitial(activity, action);
        assertEquals(0, action.runs);   // the ad is showing: the action waits
        ad.onAdFinished();
        assertEquals(0, action.runs);
        ad.onAdDismissed();
        ad.onAdDismissed();
        assertEquals(1, action.runs);

        action = new Action();
        // In AD_ERROR, onAdFinished runs the action without any dismiss.
        ad.state = AdState.AD_ERROR;
        ad.showInterstitial(activity, action);
        ad.onAdFinished();
        assertEquals(1, action.runs);

        action = new Action();
        ad.state = AdState.FINISHED;
        ad.showInterstitial(activity, action);
        // The state leaves FINISHED before the dismiss arrives, so the dismiss does not run the
        // action.
        ad.state = AdState.NULL;
        ad.onAdDismissed();
        assertEquals(0, action.runs);   // dismissed in another state: the action is not run
    }

    @Test
    public void stateReceiverRecordsTheItemPlayingWhenPlaybackPauses() {
        PlayerHost host = new PlayerHost();
        host.service.setPlaylist(host.playlist());
        // Track 1 is playing before the receiver is registered, so only the pause below reaches
        // it.
        host.send(host.service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        InterstitialHelperBase.registerStateReceiver(app);
        // The flag asks the receiver to store the item at the next pause; storing it clears the
        // flag.
        InterstitialHelperBase.awaitingCurrentItem = true;
        AudioItem playing = host.service.getCurrentItem();
        host.send(host.service.getPauseAction(), new Intent());
        assertEquals(playing.uri, InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);

        // the flag was cleared: a later pause of another track records nothing
        host.send(host.service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        host.send(host.service.getPauseAction(), new Intent());
        // Still track 1's item: with the flag cleared, the pause of track 2 was ignored.
        assertEquals(playing.uri, InterstitialHelperBase.currentItem.uri);
    }
}
