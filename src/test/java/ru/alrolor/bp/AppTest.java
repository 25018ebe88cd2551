package ru.alrolor.bp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.alrolor.bp.data.Category;

/**
 * Every test starts as a new process would: the app's static caches, which outlive one test in
 * Robolectric's sandbox, are emptied. The app's AsyncTasks wait in {@link #background} until
 * {@link TestData#settle} runs them, so no test lays out a list while a load is filling it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static PausedExecutorService background;

    @Before
    public void freshProcess() {
        BalanceCounter.dropRates();
        Category.categoriesCache = null;
        BpApp.reselectDate = 0;
        BpApp.reselectDateDelayed = 0;
        BpApp.reselectDateDelay = false;
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void endProcess() {
        background.shutdownNow();
    }
}
