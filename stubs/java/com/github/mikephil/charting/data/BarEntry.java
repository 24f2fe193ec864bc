// Replacement for MPAndroidChart's bar entry: the app makes these but never hands them to a chart, so nothing is kept.
package com.github.mikephil.charting.data;

public class BarEntry {

    public BarEntry(float x, float y) {
    }
}
