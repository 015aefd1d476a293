package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneProbeTest {
    @Test
    public void probe() {
        PlayerHost host = new PlayerHost();
        Activity screen = host.open(Audio218671.class).get();
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        System.out.println("canWrite=" + Settings.System.canWrite(screen));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            MenuItem m = (MenuItem) lv.getAdapter().getItem(i);
            System.out.println(i + " " + m.getGroupId() + " " + m.getTitle());
        }
        lv.performItemClick(null, 2, 0);
        host.run();
        Dialog c = ShadowDialog.getLatestDialog();
        System.out.println("confirm=" + c + " " + c.isShowing());
        TextView msg = c.findViewById(android.R.id.message);
        System.out.println("msg=" + msg.getText());
        ((android.support.v7.app.AlertDialog) c).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        System.out.println("started=" + shadowOf(screen).peekNextStartedActivityForResult().intent + " " + shadowOf(screen).peekNextStartedActivityForResult().requestCode);
    }
}
