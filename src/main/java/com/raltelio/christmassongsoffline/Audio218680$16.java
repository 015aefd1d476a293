package com.raltelio.christmassongsoffline;

/**
 * Downloader callback for one track. Results go to showTrackInfo, and only errors with actionId -3
 * or -1 are stored in lastErrorHtml.
 */
final class Audio218680$16 implements Downloader.Callback {

    final Audio218680 outer;
    final AudioItem track;

    Audio218680$16(Audio218680 activity, AudioItem _track) {
        outer = activity;
        track = _track;
    }

    @Override
    public void onResult(DownloadResult downloadResult) {
        outer.showTrackInfo(track, downloadResult);
    }

    @Override
    public void onError(String error, int actionId) {
        switch (actionId) {
            case -3:
                // Continue on to next switch case
            case -1:
                outer.lastErrorHtml = error;
                break;
            default:
                break;
        }
    }


}
