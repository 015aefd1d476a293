/*
 * Takes fetched track info for one item, fills the activity's track-info fields and shows dialog
 * 2, after removing dialog 3 and hiding the spinner. The title falls back to the item's own.
 * Artist, album and year come from trackInfo, or are blanked when it is null.
 */
package com.raltelio.christmassongsoffline;

final class Audio218695_TrackInfoListener implements TrackInfoListener {
    final Audio218695 outer;
    final AudioItem item;
    
    Audio218695_TrackInfoListener (Audio218695 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            if (trackInfo.title != null) {
                // A null title in trackInfo keeps the item's title, but a null artist, album or
                // year is copied through as null.
                outer.trackInfoTitle = trackInfo.title;
            }
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
