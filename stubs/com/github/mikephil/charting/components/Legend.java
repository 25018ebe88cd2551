/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {
    private List<LegendEntry> entries;

    public void setWordWrapEnabled(boolean enabled) { }
    public void setCustom(List<LegendEntry> entries) { this.entries = entries; }
    public List<LegendEntry> getEntries() { return entries; }
}
