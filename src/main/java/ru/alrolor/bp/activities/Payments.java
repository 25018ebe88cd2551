/*
 * Shows the payments list as tabs in a ViewPager whose pages come from TabsPagerAdapter, with a
 * toolbar menu to add a payment or open a filter dialog. The filter dialog reports back through
 * dialogFinishedCallback, and a successful filter makes the adapter reload its tabs. Each resume
 * calls lockIfNeeded from LockAwareActivity.
 */
package ru.alrolor.bp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.fragments.DialogFilter;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.IDialogContext;
import ru.alrolor.bp.fragments.TabsPagerAdapter;

public class Payments extends LockAwareActivity implements IDialogContext {
    protected TabsPagerAdapter adapter;

    /**
     * Invoked when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        adapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // setupWithViewPager runs after the adapter is attached, so the tab strip can build its
        // tabs from that adapter.
        tabs.setupWithViewPager(viewPager);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        lockIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.payments_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Starts EditPayment with PaymentId -1 and EditDate 0 as extras; this path is the
            // menu's add action.
            case R.id.payments_menu_add:
                intent = new Intent();
                BpApp.setIntentClass(intent, EditPayment.class.getSimpleName());
                intent.putExtra(BpApp.ns() + ".PaymentId", -1);
                intent.putExtra(BpApp.ns() + ".EditDate", 0);
                startActivity(intent);
                return true;
            case R.id.payments_menu_filter:
                new DialogFilter(this).show();
                return true;
            // Home finishes and then falls out of the switch to the shared return, so every item,
            // known or not, is reported as handled.
            case android.R.id.home:
                finish();
        }

        return true;
    }

    public void restartTabs() {
        adapter.reloadTabs();
    }

    @Override
    public void dialogFinishedCallback(DialogId dialogId, boolean success, Object obj) {
        if (dialogId == DialogId.Filter && success) {
            restartTabs();
        }
    }
}
