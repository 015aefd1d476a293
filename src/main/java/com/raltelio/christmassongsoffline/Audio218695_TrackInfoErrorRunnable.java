/*
 * A Runnable that removes dialog 3 on the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.raltelio.christmassongsoffline;

import android.widget.Toast;

final class Audio218695_TrackInfoErrorRunnable implements Runnable {
    final Audio218695 outer;
    
    Audio218695_TrackInfoErrorRunnable (Audio218695 activity) {
        outer = activity;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
