/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.raltelio.christmassongsoffline;

import android.widget.Toast;

final class Audio218680_TrackInfoErrorRunnable implements Runnable {
    final Audio218680 outer;

    Audio218680_TrackInfoErrorRunnable(Audio218680 activity) {
        outer = activity;
    }

    @Override
    public void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
