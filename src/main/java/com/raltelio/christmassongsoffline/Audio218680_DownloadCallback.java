package com.raltelio.christmassongsoffline;

/**
 * Downloader callback for one track. Results go to showTrackInfo, and only the url of an
 * UNUSABLE_PAGE or HTTP_ERROR is stored in lastErrorHtml.
 */
final class Audio218680_DownloadCallback implements Downloader.Callback {

    final Audio218680 outer;
    final AudioItem track;

    Audio218680_DownloadCallback(Audio218680 activity, AudioItem track) {
        outer = activity;
        this.track = track;
    }

    @Override
    public void onResult(DownloadResult downloadResult) {
        outer.showTrackInfo(track, downloadResult);
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            case Downloader.UNUSABLE_PAGE:
                // Continue on to next switch case
            case Downloader.HTTP_ERROR:
                outer.lastErrorHtml = url;
                break;
            default:
                break;
        }
    }


}
