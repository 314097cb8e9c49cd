package com.mivorio.dev763603.app856348;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and action bar up, hands the theme's
 * toolbar colours to the screen once it is built, and asks it to load its ad a little later.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;

    /** Tells whether a screen has a parent screen to go up to. */
    static class ParentChecker {
        ParentChecker() {
        }

        /** True when the screen names a parent screen that this app has. */
        boolean isReachable(Activity activity, String style) {
            // The activity must be a MivorioActivity, or the cast throws ClassCastException.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // The first listed name that loads wins.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colour and the colour of content on it; -1 when there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called a little after the screen is shown, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar() can be null, and then neither up navigation nor hiding is applied.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, toolbarColor != -1 ? ThemeUtils.getContrastColor(toolbarColor) : -1);
        // isFinishing() skips the ad when the screen is closing before the delay ends.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MILLIS);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** After the screen's own items; the base screen adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Delegates to the one-argument Activity method.
        return super.onCreateOptionsMenu(menu);
    }
}
