package ru.alrolor.bp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.alrolor.bp.data.Category;

/**
 * Every test starts as a new process would: the app's static caches, which outlive one test in
 * Robolectric's sandbox, are emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshProcess() {
        BalanceCounter.dropRates();
        Category.categoriesCache = null;
        BpApp.reselectDate = 0;
        BpApp.reselectDateDelayed = 0;
        BpApp.reselectDateDelay = false;
    }
}
