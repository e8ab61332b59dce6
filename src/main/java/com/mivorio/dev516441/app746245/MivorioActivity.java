package com.mivorio.dev516441.app746245;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through the subclass hook, sets up the
 * action bar with an Up arrow when the parent screen named by getParentClassNamesArray() can be
 * reached, and handles Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a parent screen can be reached. One instance is shared by all instances of
     * a screen class, so the answer is worked out once.
     */
    public static class ActivityHelper {
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String flavor) {
            if (reachable == null) {
                reachable = activity.getParentClass() != null;
            }
            return reachable;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Fully qualified class names of the parent screens; the first one that loads is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called with the toolbar and text colours once they are known; -1 means the theme's own.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when a delayed ad load is ready. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu. The base has no items of its own to add, so the
     * flag changes nothing; the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isParentReachable() ? getParentClass() : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        return null;
    }
}
