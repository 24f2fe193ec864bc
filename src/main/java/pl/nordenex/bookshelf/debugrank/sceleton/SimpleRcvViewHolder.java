/*
 * Row holder that caches child views by id, so repeated getView calls for one id reuse the first
 * lookup.
 */
package pl.nordenex.bookshelf.debugrank.sceleton;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class SimpleRcvViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views;

    public SimpleRcvViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        // A lookup that finds nothing stores null, so that id is searched again on every later
        // call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }
}
