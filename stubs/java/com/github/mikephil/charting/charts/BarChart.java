// Replacement for MPAndroidChart's bar chart: keeps the data set on it and draws plain bars, one per entry,
// as high as its value against the highest; no axes, labels, description or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

public class BarChart extends View {

    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        BarDataSet dataSet = data.getDataSetByIndex(0);
        float max = 0;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            max = Math.max(max, dataSet.getEntryForIndex(i).getY());
        }
        if (max <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(0xFF607D8B);
        float width = getWidth() / (float) dataSet.getEntryCount();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float top = getHeight() * (1f - dataSet.getEntryForIndex(i).getY() / max);
            canvas.drawRect(i * width + width / 4f, top, (i + 1) * width - width / 4f, getHeight(), paint);
        }
    }
}
