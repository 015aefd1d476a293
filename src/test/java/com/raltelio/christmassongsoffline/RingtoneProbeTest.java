package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class RingtoneProbeTest {
    @Test
    public void probe() {
        PlayerHost host = new PlayerHost();
        Activity screen = host.open(Audio218680.class).get();
        System.out.println("canWrite=" + Settings.System.canWrite(screen));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        System.out.println("count=" + list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        System.out.println("long=" + row.performLongClick());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d + " popup=" + ShadowPopupMenu.getLatestPopupMenu());
        if (d != null) System.out.println(d.getClass());
    }
}
