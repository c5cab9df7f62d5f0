package com.TordaVik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets the screen's content, makes the layout's Toolbar (R.id.toolbar) the action
 * bar, shows Up when a parent screen is reachable and goes there, and tells the screen its toolbar's colours
 * once the screen's own onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class NavigationHelper {
        public NavigationHelper() { }

        /** True when a class named by the activity's getParentClassNamesArray() is an activity of this app. */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return findParent(activity) != null;
        }
    }

    /** No colour: the screen keeps its controls' background or takes its colours from the toolbar theme. */
    private static final int NO_COLOR = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /** The first class of getParentClassNamesArray() that this app declares as an activity, or null. */
    static ComponentName findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String name : names) {
            ComponentName parent = new ComponentName(activity, name);
            try {
                packageManager.getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next one.
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }
    protected boolean isParentReachable() { return false; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }
    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) { }
    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Runs after the screen's onCreate, so the views that the screen inflated there exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : NO_COLOR, NO_COLOR);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) { return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
