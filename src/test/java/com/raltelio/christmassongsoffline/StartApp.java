/*
 * Resolves the app's launcher activity, then shows it through open. That method builds the
 * activity, lets PlayerHost handle what it started, prints its visible texts and draws it into a
 * 480×800 PNG under target/. With a tap property, start finds the first list on the home screen
 * and clicks the item whose text matches. It then opens the activity that click started, or prints
 * the intent if it names no class. collect and find walk the view tree depth-first, each view
 * before its children.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host here, as the README says: launches the manifest's launcher activity,
 * prints what it shows and saves a picture of it under target/; with -Dtap="an item's title" it taps that item and
 * does the same for the screen that opens. The host's part (the audio service the screens bind, the services they
 * start) is PlayerHost's. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PlayerHost host = new PlayerHost();
        Activity home = open(launcher(), "home", host);

        // An absent or empty property means only the home screen is shown.
        String tap = System.getProperty("tap", "");
        if (tap.isEmpty()) {
            return;
        }
        // Returns the first AdapterView in depth-first order, or null. With null the loop never
        // runs and the "No item" line is printed.
        AdapterView<?> list = find(home.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Items are matched by String.valueOf, so a row matches when its toString equals the
            // title exactly.
            if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Children are indexed from the first visible row: position 7 with first visible
                // position 5 is child 2.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // Idling the main looper runs the work the click posted, so any startActivity call
                // has been recorded before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // null means nothing was started. An intent without a component is implicit, so
                // there is no class to build and it is only printed.
                if (next == null) {
                    System.out.println("Tapped \"" + tap + "\": no screen opened");
                } else if (next.getComponent() == null) {
                    System.out.println("Tapped \"" + tap + "\": opens " + next.getAction() + " " + next.getData());
                } else {
                    open(next, "screen", host);
                }
                return;
            }
        }
        System.out.println("No item titled \"" + tap + "\"");
    }

    /**
     * The manifest's launcher entry, as the system starts it.
     */
    static Intent launcher() {
        // setPackage restricts resolution to this app's own launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit so open can load the activity class by name.
        return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static Activity open(Intent intent, String name, PlayerHost host) throws Exception {
        // asSubclass throws ClassCastException if the component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the host carry out the service binds and starts the new screen asked for.
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The decor view has not been sized by a window here. The exact 480×800 measure and layout
        // give it the bitmap's size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist or
        // FileOutputStream throws. An existing picture of the same name is overwritten.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
        return activity;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are skipped. Being a ViewGroup is checked separately, so a
        // view may be both.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, and the first match ends the search.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
