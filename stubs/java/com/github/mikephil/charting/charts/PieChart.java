// Replacement for MPAndroidChart's pie chart: keeps the data set on it and draws plain slices around a hole,
// in entry order from the top, each in its colour; no entry labels, description, legend or translucent circle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private PieData data;
    private float holeRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        float total = 0;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            total += dataSet.getEntryForIndex(i).getValue();
        }
        if (total <= 0) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float ringWidth = radius * (1f - holeRadius / 100f);
        float middle = radius - ringWidth / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - middle, cy - middle, cx + middle, cy + middle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The slices are drawn as a stroked ring, so the hole shows whatever is behind the view,
        // whereas the library paints its hole, white by default.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        List<Integer> colors = dataSet.getColors();
        float angle = 270f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float sweep = 360f * dataSet.getEntryForIndex(i).getValue() / total;
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(oval, angle, sweep, false, paint);
            angle += sweep;
        }
    }
}
