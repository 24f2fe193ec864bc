// Replacement for the Skeleton library: shows a placeholder adapter of the given row layout, with a fading
// highlight on each row when shimmer is on; hide() puts back the adapter given to the builder.
package com.ethanhua.skeleton;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

public class RecyclerViewSkeletonScreen {

    private static final int ITEM_COUNT = 10;

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> actualAdapter;

    private RecyclerViewSkeletonScreen(Builder builder) {
        recyclerView = builder.recyclerView;
        actualAdapter = builder.actualAdapter;
        recyclerView.setAdapter(new PlaceholderAdapter(builder.layoutRes, builder.shimmer));
    }

    public void hide() {
        recyclerView.setAdapter(actualAdapter);
    }

    public static class Builder {

        private final RecyclerView recyclerView;
        private RecyclerView.Adapter<?> actualAdapter;
        private int layoutRes;
        /**
         * Shimmer is off unless shimmer(true) is called, whereas the library's builder has shimmer
         * on by default.
         */
        private boolean shimmer;

        public Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder adapter(RecyclerView.Adapter<?> adapter) {
            actualAdapter = adapter;
            return this;
        }

        public Builder load(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            this.shimmer = shimmer;
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            return new RecyclerViewSkeletonScreen(this);
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int layoutRes;
        private final boolean shimmer;

        PlaceholderAdapter(int layoutRes, boolean shimmer) {
            this.layoutRes = layoutRes;
            this.shimmer = shimmer;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (shimmer) {
                // One fade-in per bind, not the library's shimmer that sweeps across the row over
                // and over.
                AlphaAnimation highlight = new AlphaAnimation(0.4f, 1f);
                highlight.setDuration(1000);
                holder.itemView.startAnimation(highlight);
            }
        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }
    }
}
