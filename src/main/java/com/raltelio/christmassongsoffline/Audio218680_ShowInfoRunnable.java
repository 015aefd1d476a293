/*
 * Fills the outer activity's track-info fields with the track's title and description, and blanks
 * artist, album, year and shoutcast. It clears the pending lookup state, then opens dialog 2.
 */
package com.raltelio.christmassongsoffline;

/**
 * Shows the dialog with only the track's title and description, without a lookup.
 */
final class Audio218680_ShowInfoRunnable implements Runnable {

    final Audio218680 outer;
    final AudioItem track;

    Audio218680_ShowInfoRunnable(Audio218680 activity, AudioItem track) {
        outer = activity;
        this.track = track;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first, as the listener and error paths also do, before dialog 2
        // opens.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();

        outer.trackInfoLoader = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;

        // The info text starts again from its top.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
