/*
 * Chart screen that gives ChartActivity a new FragBalanceChart to add on first creation.
 */
package ru.alrolor.bp.activities;

import android.support.v4.app.Fragment;

import ru.alrolor.bp.fragments.FragBalanceChart;

/** Hosts FragBalanceChart. */
public class BalanceChart extends ChartActivity {
    @Override
    protected Fragment newChart() {
        return FragBalanceChart.newInstance();
    }
}
