/*
 * Checks navigation and theming of the three audio screens, each opened through a PlayerHost,
 * against the home activity Activity000, which the setup method builds and leaves resumed. The
 * first test compares each toolbar's title, and the intent started by its Up button (found by
 * upButton), with what is expected. The second checks the tint and colours of the music controls
 * and how onToolbarSwatchReady repaints them. The third checks that Back finishes a screen without
 * starting anything while the service keeps playing; the home activity lives through every screen
 * in a test, so its lifecycle calls are made in a valid order.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Navigation over the three screens and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * TITLES holds each screen's title resource at the same index.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.<Class<? extends AndromoActivity>>asList(
            Audio218671.class, Audio218680.class, Audio218695.class);
    private static final int[] TITLES = {R.string.Audio218671_activity_title,
            R.string.Audio218680_activity_title, R.string.Audio218695_activity_title};

    private PlayerHost host;
    /**
     * Built with setup() in every test, so it is created, started and resumed before any screen
     * opens.
     */
    private ActivityController<Activity000> home;

    @Before
    public void startHomeAndPlayer() {
        host = new PlayerHost();
        home = Robolectric.buildActivity(Activity000.class).setup();
    }

    /** Starts screen i with the player running. */
    private ActivityController<? extends AndromoActivity> open(int i) {
        return host.open(SCREENS.get(i));
    }

    /**
     * The Up button is taken to be the child ImageButton whose drawable is the toolbar's
     * navigation icon; returns null when there is no icon or no such child.
     */
    private static View upButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && toolbar.getNavigationIcon() != null
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void eachScreenOpensWithToolbarAndTitleAndUpLeadsHome() throws Exception {
        Toolbar homeBar = (Toolbar) home.get().findViewById(R.id.toolbar);
        assertNull(homeBar.getNavigationIcon());
        // Home shows no Up arrow, and the home menu id there neither starts an activity nor
        // finishes home.
        assertEquals(0, home.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(home.get()).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertFalse(home.get().isFinishing());

        for (int i = 0; i < TITLES.length; i++) {
            AndromoActivity screen = open(i).get();
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            assertEquals(screen.getString(TITLES[i]), String.valueOf(toolbar.getTitle()));
            assertEquals(toolbar.getTitle(), screen.getSupportActionBar().getTitle());

            // A real click on the toolbar's button rather than a menu call, so the navigation
            // listener itself runs.
            upButton(toolbar).performClick();
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP returns to the home activity already below in the stack instead of putting
            // a new one on top.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void controlsTakeToolbarThemeColoursAndSwatchPaintsTheirBackground() throws Exception {
        int primary = ContextCompat.getColor(host.app, R.color.theme_primary);
        int accent = ContextCompat.getColor(host.app, R.color.theme_toolbar_accent);
        int inactive = Color.WHITE;   // colorControlNormal of the Dark.ActionBar toolbar theme
        for (int i = 0; i < TITLES.length; i++) {
            AndromoActivity screen = open(i).get();
            View controls = screen.findViewById(R.id.music_controls);
            assertEquals(primary, ((ColorDrawable) controls.getBackground()).getColor());
            for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
                // SRC_IN keeps each icon's shape and replaces its colour with the accent.
                assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                        ((ImageView) screen.findViewById(id)).getColorFilter());
            }
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
                assertEquals(accent, ((TextView) screen.findViewById(id)).getCurrentTextColor());
            }
            for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
                assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
                        ((ImageView) screen.findViewById(id)).getColorFilter());
            }

            // The first call gives only a background, which is applied; the second gives -1 as the
            // background, so the test expects 0xFF0B6623 to stay while 0xFF102030 becomes the text
            // colour.
            screen.onToolbarSwatchReady(0xFF0B6623, -1);
            assertEquals(0xFF0B6623, ((ColorDrawable) controls.getBackground()).getColor());
            screen.onToolbarSwatchReady(-1, 0xFF102030);   // no background: kept; the text colour is the accent
            assertEquals(0xFF0B6623, ((ColorDrawable) controls.getBackground()).getColor());
            assertEquals(0xFF102030, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        }
    }

    @Test
    public void backReturnsHomeAndPlayerKeepsPlaying() throws Exception {
        for (int i = 0; i < TITLES.length; i++) {
            ActivityController<? extends AndromoActivity> screen = open(i);
            // Home is stopped as when a screen covers it, which its later restart requires.
            home.pause().stop();
            // Play with no row tapped first must still start the service playing.
            host.tap(screen.get(), R.id.play);
            assertTrue(screen.get().getClass().getSimpleName(), host.service.isPlaying());

            screen.get().onBackPressed();
            assertTrue(screen.get().isFinishing());
            // Unlike Up, Back finishes the screen without starting home.
            assertNull(shadowOf(screen.get()).getNextStartedActivity());
            screen.pause();
            // restart, start and resume bring home back in the order Android uses, before the
            // screen's own stop and destroy.
            home.restart().start().resume();   // the home screen is shown again
            screen.stop().destroy();
            // Two more simulated seconds after the screen is destroyed must still find the service
            // playing.
            host.play(2000);
            assertTrue(screen.get().getClass().getSimpleName(), host.service.isPlaying());
        }
    }
}
