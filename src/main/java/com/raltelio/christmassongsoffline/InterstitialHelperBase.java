/*
 * Base for interstitial-ad helpers: showInterstitial stores a caller's Runnable as the pending
 * action, and it runs before the ad, on failure, or from the dismiss and finish callbacks,
 * depending on the subclass's ad state. Once run, the action is cleared. A single static receiver,
 * shared by all instances, records the playing item from a Paused broadcast while
 * awaitingCurrentItem is set.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action with a state name is handled; a missing or unknown name returns
			// quietly, because valueOf throws IllegalArgumentException for names outside the enum.
			if (intent != null && "com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.STATE");
				if (stateName == null) {
					return;
				}
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateName);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (state) {
					case Paused:
						// remember the item that was playing when playback got paused
						if (awaitingCurrentItem) {
							currentItem = intent.getParcelableExtra("com.sampledev.christmassongsoffline.extra.CURRENT_ITEM");
							awaitingCurrentItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	static Context appContext;
	private Runnable pendingAction;

	/**
	 * Requests a single capture: the receiver clears it after the next Paused broadcast, so later
	 * pauses leave currentItem unchanged.
	 */
	static boolean awaitingCurrentItem;
	static boolean interstitialFlag;
	static AudioItem currentItem;

	private static AudioServiceReceiver stateReceiver;

	boolean adsAllowed = true;

	protected abstract boolean canShowAd(Activity activity);
	protected abstract int getAdState();
	protected abstract boolean isAdLoaded();
	protected void onBeforeShow(Activity activity) {}
	protected abstract boolean showAd(Activity activity);

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * The null check keeps one shared receiver registered, and unregisterStateReceiver resets it
	 * to null so it can be registered again.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	/**
	 * Shows an interstitial ad.
	 * @param activity activity requesting the ad
	 * @param action action to run depending on the ad state
	 * @return the result of showAd
	 */
	public final boolean showInterstitial(Activity activity, Runnable action) {
		// Stored first, replacing any earlier action that has not yet run.
		pendingAction = action;

		// in this state the action runs before the ad is shown
		int adState = getAdState();
		if (adState == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdHelper.updateInterstitialState();
		}

		// If the ad shows and the state is not NULL, the action is left for onAdDismissed or
		// onAdFinished.
		boolean showAd = showAd(activity);

		// the ad was not shown, or the action runs right after the show request
		if (!showAd || getAdState() == AdState.NULL) {
			runPendingAction();
			AdHelper.updateInterstitialState();
		}

		return showAd;
	}

	/**
	 * The action runs only in the FINISHED or AD_ERROR states, but the interstitial state is
	 * updated either way.
	 */
	protected final void onAdDismissed() {
		int adState = getAdState();
		if (adState == AdState.FINISHED || adState == AdState.AD_ERROR) {
			runPendingAction();
		}
		AdHelper.updateInterstitialState();
	}

	/**
	 * Unlike onAdDismissed, only AD_ERROR runs the action here.
	 */
	protected final void onAdFinished() {
		if (getAdState() == AdState.AD_ERROR) {
			runPendingAction();
		}
		AdHelper.updateInterstitialState();
	}
}
