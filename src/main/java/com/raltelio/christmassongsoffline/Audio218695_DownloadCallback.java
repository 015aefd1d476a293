package com.raltelio.christmassongsoffline;

/**
 * Bound to one item, so each download reports to the outer class with its own item.
 */
final class Audio218695_DownloadCallback implements Downloader.Callback {
    final Audio218695    this$0;
    final AudioItem         val$item;
    
    Audio218695_DownloadCallback (Audio218695 _this, AudioItem item) {
        super();
        this.this$0 = _this;
        this.val$item = item;
    }
    
    @Override
    public final void onError (String result, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the stream's url; every other code is ignored.
            case -3 : 
            case -1 : 
                this.this$0.lastBadHtml = result;
                break;
            default :
                break;
        }
    }
    
    @Override
    public final void onResult (DownloadResult result) {
        // Passes the result on together with this callback's item.
        this.this$0.showTrackInfo(this.val$item, result);
    }
}
