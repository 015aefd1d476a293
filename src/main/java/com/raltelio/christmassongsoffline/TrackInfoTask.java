package com.raltelio.christmassongsoffline;

import android.os.AsyncTask;

/**
 * A background lookup behind the track-info dialog: a stream's status page (Downloader) or a
 * track's tags (AssetMetadataTask, RemoteMetadataTask). The screens keep the running one so that
 * cancelling the progress dialog can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
