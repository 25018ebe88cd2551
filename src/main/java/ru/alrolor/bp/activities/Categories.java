/*
 * Shows the categories in tabs filled by CategoriesPagerAdapter and sends both adding and editing
 * to EditCategory; the two intents differ only in whether a CategoryId extra is passed. The lock
 * check runs on every resume, and the home button closes the screen.
 */
package ru.alrolor.bp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.fragments.CategoriesPagerAdapter;

/** Expense and income categories in two tabs; a tap or the add item opens EditCategory. */
public class Categories extends LockAwareActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the payments layout, which supplies the tabs, pager and toolbar ids looked up
        // below.
        setContentView(R.layout.payments);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new CategoriesPagerAdapter(getSupportFragmentManager()));
        // The tabs take their titles and count from the pager's adapter.
        tabs.setupWithViewPager(viewPager);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the lock check from LockAwareActivity each time the screen comes back to the front.
        lockIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.categories_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.categories_menu_add) {
            Intent intent = new Intent();
            BpApp.setIntentClass(intent, EditCategory.class.getSimpleName());
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true for every item marks every selection as handled.
        return true;
    }

    public void categorySelected(Category c) {
        Intent intent = new Intent();
        BpApp.setIntentClass(intent, EditCategory.class.getSimpleName());
        // The key is the namespace plus ".CategoryId"; without this extra the intent is the same
        // as the one the add item sends.
        intent.putExtra(BpApp.ns() + ".CategoryId", c.id);
        startActivity(intent);
    }
}
