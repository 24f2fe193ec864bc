// Replacement for MPAndroidChart's chart description: the replacement charts draw no description.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
