package com.TordaVik;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON (contract): issue "Base activity and screen helpers" fills the bodies. */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class NavigationHelper {
        public NavigationHelper() { }

        public boolean isReachable(AndromoActivity activity, String navStyle) { return false; }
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
    protected void setToolbarTitle(int titleRes) { }
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) { return true; }
}
