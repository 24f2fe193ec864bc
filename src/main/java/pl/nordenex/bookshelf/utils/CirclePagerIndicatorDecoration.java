/*
 * Draws a row of page dots under a horizontal RecyclerView. getItemOffsets reserves a strip of
 * indicatorHeight below every item, and onDrawOver paints the dots centred in that strip after the
 * items, highlighting the dot of the first fully visible item.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import pl.nordenex.bookshelf.R;

/**
 * Page dots under a horizontal, page-snapping RecyclerView; the current page is highlighted.
 */
public class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration {
    private float radius, padding;
    private int indicatorHeight, colorActive, colorInactive;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePagerIndicatorDecoration(RecyclerView recyclerView, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplying by density turns dp into pixels: at density 2 the radius is 6 px, the gap 16
        // px and the strip 32 px.
        radius = 3 * density;
        padding = 8 * density;
        indicatorHeight = (int) (16 * density);
        colorActive = ContextCompat.getColor(context, R.color.colorAccent);
        colorInactive = Color.LTGRAY;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = indicatorHeight;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (parent.getAdapter() == null || parent.getAdapter().getItemCount() == 0)
            return;
        int itemCount = parent.getAdapter().getItemCount();

        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // While a swipe leaves no item fully visible, the first partly visible one stands in; if
        // both give NO_POSITION, no dot is highlighted, because no index equals -1.
        int activePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION)
            activePosition = layoutManager.findFirstVisibleItemPosition();

        float step = 2 * radius + padding;
        // The dots span itemCount * step - padding, since the last gap is dropped; centring that
        // span and adding radius gives the first centre. Example at density 1, 5 items, 400 px
        // wide: step 14, span 62, first centre (400 - 62) / 2 + 3 = 172, then 186 up to 228.
        float x = (parent.getWidth() - (itemCount * step - padding)) / 2f + radius;
        float y = parent.getHeight() - indicatorHeight / 2f;
        for (int i = 0; i < itemCount; i++) {
            paint.setColor(i == activePosition ? colorActive : colorInactive);
            c.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
