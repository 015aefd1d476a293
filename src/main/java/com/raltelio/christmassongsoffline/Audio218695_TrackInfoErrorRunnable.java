package com.raltelio.christmassongsoffline;

import android.widget.Toast;

final class Audio218695_TrackInfoErrorRunnable implements Runnable {
    final Audio218695 this$0;
    
    Audio218695_TrackInfoErrorRunnable (Audio218695 _this) {
        super();
        this.this$0 = _this;
    }
    
    @Override
    public final void run () {
        // Removes dialog 3 and shows a long toast in place of dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
