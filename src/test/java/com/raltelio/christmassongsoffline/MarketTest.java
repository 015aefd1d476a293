package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's store item, Market150174.runIntent. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * The value the tests expect for the Market150174_sublink resource; both store links are built
     * from it.
     */
    private static final String SUBLINK = "details?id=com.raltelio.christmassongsoffline";
    /**
     * Saved before any test runs, so restoreManufacturer can undo the change made in the Amazon
     * test.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", MANUFACTURER);
    }

    @Test
    public void opensTheStoreAppLinkOrElseThePlayWebLink() {
        // no store app: nothing handles market://, so the Play web link opens in the browser
        shadowOf(app).checkActivities(true);
        // With activity checking on, startActivity throws for intents that nothing resolves, so at
        // this point only the web link, which the browser is registered for, can start.
        Intent web = view("http://play.google.com/store/apps/" + SUBLINK);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("com.example.browser"));
        assertEquals(web.getData(), run(app).getData());

        // the Play Store app installed: its market:// link
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent market = view("market://" + SUBLINK);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler(store.packageName));
        assertEquals(market.getData(), run(app).getData());
    }

    @Test
    public void onAnAmazonDeviceOpensTheAmazonLinkOrToastsWhenTheLinkHasNoId() {
        // Only the manufacturer changes in this test; no store package is installed and no handler
        // is registered.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        // The expected link carries the same package id as the id parameter of the default
        // sub-link.
        assertEquals("amzn://apps/android?p=com.raltelio.christmassongsoffline", run(app).getDataString());

        // a developer page names no app, so there is no Amazon id: only the toast
        assertNull(run(withSublink("developer?id=Raltelio")));
        // The toast is the only outcome, read as the latest toast shown.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Getting the next started activity removes it from Robolectric's record, so each call sees
     * only the activity started by its own runIntent.
     */
    private Intent run(Context context) {
        new Market150174().runIntent(context);
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * A minimal handler whose activity name is just the package name plus .Main.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** The app with another store sub-link in its resources. */
    private Context withSublink(final String sublink) {
        final Resources res = app.getResources();
        // Built on the app's own assets, display metrics and configuration, so it differs only in
        // the sub-link string.
        final Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only getString(int) is overridden: other ids fall through to the real resources,
                // and the sub-link changes only when it is read through this call.
                return id == R.string.Market150174_sublink ? sublink : super.getString(id);
            }
        };
        // The changed resources are reached only through getApplicationContext(); the outer
        // wrapper's own getResources still returns the app's resources.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return changed;
                    }
                };
            }
        };
    }
}
