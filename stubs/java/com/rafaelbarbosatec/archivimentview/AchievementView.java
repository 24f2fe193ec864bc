// Replacement for ArchivimentView: a banner that shows its title and message for a while, telling its
// ShowListern later, on the main looper, start, show, dimiss and end.
package com.rafaelbarbosatec.archivimentview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rafaelbarbosatec.archivimentview.iterface.ShowListern;

public class AchievementView extends LinearLayout {

    private static final long SHOW_DURATION = 3000;

    private final TextView tvTitle;
    private final TextView tvMensage;
    private ShowListern showListern;

    public AchievementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        tvTitle = new TextView(context);
        tvMensage = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        tvMensage.setTextColor(Color.WHITE);
        addView(tvTitle);
        addView(tvMensage);
        setVisibility(INVISIBLE);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setMensage(String mensage) {
        tvMensage.setText(mensage);
    }

    public void setShowListern(ShowListern showListern) {
        this.showListern = showListern;
    }

    public void show() {
        setVisibility(VISIBLE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            showListern.start();
            showListern.show();
        });
        handler.postDelayed(() -> {
            showListern.dimiss();
            setVisibility(INVISIBLE);
            showListern.end();
        }, SHOW_DURATION);
    }
}
