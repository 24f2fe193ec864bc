// Replacement for MPAndroidChart's chart legend: the replacement charts draw no legend.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
