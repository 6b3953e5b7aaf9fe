/*
 * Gives each screen the same startup: onCreate lets the subclass set its layout, then wires the
 * toolbar, the drawer list and, when a parent is reachable, the drawer toggle; onPostCreate syncs
 * that toggle and reports the theme's primary colour. Drawer rows show
 * R.array.activity_000_titles, and a click opens the class name at the same position of
 * getParentClassNamesArray, either as an activity or through its runIntent method. Subclasses
 * answer the abstract questions that steer this setup.
 */
package com.mivorio.dev665279.app896739;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every top-level screen: the subclass's layout, its Toolbar as the action bar, and the
 * navigation drawer that lists the screens of R.array.activity_000_classes.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A feature is on when the bool resource feature_&lt;name&gt; is true.
     */
    public static class FeatureChecker {
        public boolean isEnabled(Context context, String name) {
            // getIdentifier returns 0 when no such bool exists, so a feature "x" with no feature_x
            // resource is off rather than an error.
            int id = context.getResources().getIdentifier("feature_" + name, "bool", context.getPackageName());
            return id != 0 && context.getResources().getBoolean(id);
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar colours are known; -1 stands for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        // Without an action bar the title goes to the activity itself.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be set first, since every findViewById below looks in it; the
        // layout needs drawer_list, and drawer_layout too when a toggle is made.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final String[] classNames = getParentClassNamesArray();
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        // Titles and class names are matched by position, so the two arrays must line up and the
        // class array must be at least as long as the titles.
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                openScreen(classNames[position]);
            }
        });
        // The toggle needs both a reachable parent and an action bar; otherwise drawerToggle stays
        // null and onPostCreate skips it.
        if (isParentReachable() && getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    /**
     * An Activity is started; any other class is created and its runIntent(Context) is run.
     */
    private void openScreen(String className) {
        try {
            Class<?> screen = Class.forName(className);
            if (Activity.class.isAssignableFrom(screen)) {
                startActivity(new Intent(this, screen));
            } else {
                // Other classes need an accessible no-argument constructor and a public
                // runIntent(Context); a lookup, access or constructor failure, or an exception
                // thrown by runIntent, is rethrown as IllegalStateException.
                screen.getMethod("runIntent", Context.class).invoke(screen.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // syncState runs after state restoration so the toggle icon matches whether the drawer
            // is open.
            drawerToggle.syncState();
        }
        TypedValue value = new TypedValue();
        // Only the background colour is looked up; the foreground is always passed as -1.
        onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1, -1);
    }
}
