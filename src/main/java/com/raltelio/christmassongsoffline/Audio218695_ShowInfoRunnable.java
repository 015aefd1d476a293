/*
 * A Runnable that shows the track-info dialog using only the item's own title and description. It
 * removes dialog 3, hides the spinner, clears the pending task and item, blanks the other fields,
 * resets the scroll to the top and shows dialog 2.
 */
package com.raltelio.christmassongsoffline;

final class Audio218695_ShowInfoRunnable implements Runnable {
    final Audio218695 outer;
    final AudioItem item;
    
    Audio218695_ShowInfoRunnable (Audio218695 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(3);
        outer.hideRefreshSpinner();
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
