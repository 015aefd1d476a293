package com.raltelio.christmassongsoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for the screens' managed dialogs: Robolectric's own Activity shadow prepares a
 * managed dialog only when it creates it and keeps it out of the saved instance state. This one
 * lets the platform's showDialog, dismissDialog and removeDialog run, as on a device, so a dialog
 * shown again is prepared again and a rotation brings it back.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {

        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
