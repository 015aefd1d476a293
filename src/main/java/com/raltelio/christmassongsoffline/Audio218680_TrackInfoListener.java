package com.raltelio.christmassongsoffline;

/**
 * Fills in the track-info fields and shows the dialog. The title is the tagged one, else the
 * track's; the description is the track's; a null trackInfo leaves artist, album and year empty.
 */
final class Audio218680_TrackInfoListener implements TrackInfoListener {
    final Audio218680 outer;
    final AudioItem track;

    Audio218680_TrackInfoListener(Audio218680 activity, AudioItem track) {
        outer = activity;
        this.track = track;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();

        outer.trackInfoTitle = track.title;
        if (trackInfo != null) {
            if (trackInfo.title != null) {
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
        outer.trackInfoDescription = track.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.trackInfoLoader = null;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
