package com.raltelio.christmassongsoffline;

final class Audio218695_TrackInfoListener implements TrackInfoListener {
    final Audio218695    this$0;
    final AudioItem         val$item;
    
    Audio218695_TrackInfoListener (Audio218695 _this, AudioItem item) {
        super();
        this.this$0 = _this;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshSpinner();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year to empty strings, so no values from an
        // earlier track remain.
        if (trackInfo != null) {
            if (trackInfo.title != null) {
                this.this$0.trackInfoTitle = trackInfo.title;
            }
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
