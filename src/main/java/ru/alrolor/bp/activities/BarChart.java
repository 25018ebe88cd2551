/*
 * Chart screen that gives ChartActivity a new FragBarChart to add on first creation.
 */
package ru.alrolor.bp.activities;

import android.support.v4.app.Fragment;

import ru.alrolor.bp.fragments.FragBarChart;

/** Hosts FragBarChart. */
public class BarChart extends ChartActivity {
    @Override
    protected Fragment newChart() {
        return FragBarChart.newInstance();
    }
}
