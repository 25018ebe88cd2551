/*
 * Base for chart screens: it sets up the chart layout and a toolbar with an up button, and asks
 * the subclass's newChart for the fragment placed in the chart container. The lock check runs on
 * each resume, and the home button closes the screen.
 */
package ru.alrolor.bp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.alrolor.bp.R;

/** A screen with the toolbar and one chart fragment. */
public abstract class ChartActivity extends LockAwareActivity {
    protected abstract Fragment newChart();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment, and adding another would put two charts in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.chart_container, newChart()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lockIfNeeded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
