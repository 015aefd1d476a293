/*
 * A Downloader callback tied to one AudioItem and its Audio218695 activity. A result is passed to
 * the activity's showTrackInfo for that item, and some error codes record the failing url on the
 * activity.
 */
package com.raltelio.christmassongsoffline;

final class Audio218695_DownloadCallback implements Downloader.Callback {
    final Audio218695 outer;
    final AudioItem item;
    
    Audio218695_DownloadCallback (Audio218695 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onError (String url, int code) {
        switch (code) {
            // Only UNUSABLE_PAGE and HTTP_ERROR keep the stream's url; every other code is ignored.
            case Downloader.UNUSABLE_PAGE :
            case Downloader.HTTP_ERROR :
                // Only the most recent such url is kept; each later error of these two codes
                // overwrites it.
                outer.lastBadHtml = url;
                break;
            default :
                break;
        }
    }
    
    @Override
    public final void onResult (DownloadResult result) {
        outer.showTrackInfo(item, result);
    }
}
