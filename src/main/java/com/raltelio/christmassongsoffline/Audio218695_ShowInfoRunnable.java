package com.raltelio.christmassongsoffline;

final class Audio218695_ShowInfoRunnable implements Runnable {
    final Audio218695    this$0;
    final AudioItem         val$item;
    
    Audio218695_ShowInfoRunnable (Audio218695 _this, AudioItem item) {
        super();
        this.this$0 = _this;
        this.val$item = item;
    }
    
    @Override
    public final void run () {
        // Same display as the track info listener but without a lookup.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshSpinner();
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album and year are cleared so values from an earlier track are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
