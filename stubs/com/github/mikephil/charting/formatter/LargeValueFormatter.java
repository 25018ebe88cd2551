/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Shortens large values: 1500 gives 1.5k, 2000000 gives 2m. */
public class LargeValueFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String[] suffix = {"", "k", "m", "b", "t"};
        int i = 0;
        while (Math.abs(value) >= 1000 && i < suffix.length - 1) {
            value /= 1000;
            i++;
        }
        return new java.text.DecimalFormat("###.#").format(value) + suffix[i];
    }
}
