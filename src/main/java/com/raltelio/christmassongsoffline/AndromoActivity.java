package com.raltelio.christmassongsoffline;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, makes its
 * Toolbar the action bar, leads Up to the parent screen and hands the Toolbar's colour to
 * onToolbarSwatchReady once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up can lead to the activity's parent: in the "material" style (the Toolbar's
     * Up arrow) when the activity names a parent in getParentClassNamesArray().
     */
    public static class NavigationHelper {

        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.getParentClassNamesArray().length > 0;
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's own onCreate, so its views (e.g. the music controls) exist when
     * onToolbarSwatchReady gets the Toolbar's background colour (-1 when it has none).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int color = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    /**
     * The Toolbar's colours are known: color is its background, textColor the colour for texts
     * and icons on it; -1 means none (textColor -1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu, after it inflated its items: the menu shows unless hideMenu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /** Up: back to the screen's parent, when it can reach one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            up.setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The class names of the screen's parents, the first being Up's target. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
