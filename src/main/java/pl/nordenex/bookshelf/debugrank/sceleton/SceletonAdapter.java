/*
 * Shows a RecyclerView filled with a fixed number of placeholder rows. Each row is inflated from
 * the skeleton item layout and never bound, so the list shows empty item shapes with no data.
 */
package pl.nordenex.bookshelf.debugrank.sceleton;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import pl.nordenex.bookshelf.R;

public class SceletonAdapter extends RecyclerView.Adapter<SimpleRcvViewHolder> {

    @Override
    public SimpleRcvViewHolder onCreateViewHolder(ViewGroup parent,
                                                  final int viewType) {

        return new SimpleRcvViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.rank_recycler_item_sceleton_view,
                parent, false));
    }

    @Override
    public void onBindViewHolder(SimpleRcvViewHolder holder,
                                 final int position) {

    }

    @Override
    public int getItemCount() {
        // Always ten rows, whatever data exists elsewhere; onBindViewHolder leaves each row
        // exactly as inflated.
        return 10;
    }
}
