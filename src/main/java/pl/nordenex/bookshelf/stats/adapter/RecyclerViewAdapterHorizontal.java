/*
 * Shows a horizontal row of year cards, one for each DataStatsYears entry, and lets the user pick
 * one year at a time. A click passes the card's year text to the LoadData listener and stores the
 * clicked adapter position in rowPosition. It then rebinds every card, so the picked card is drawn
 * red and all others in the accent colour.
 */
package pl.nordenex.bookshelf.stats.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.stats.object.DataStatsYears;
import pl.nordenex.bookshelf.utils.Functions;

public class RecyclerViewAdapterHorizontal extends RecyclerView.Adapter<RecyclerViewAdapterHorizontal.ViewHolder> {
    private Context mContext;
    private ArrayList<DataStatsYears> array;
    private Functions.LoadData listener;
    /**
     * Adapter position of the picked card. The value -1 means nothing is picked yet, so on first
     * display no position matches and every card gets the accent colour.
     */
    private int rowPosition = -1;

    public RecyclerViewAdapterHorizontal(ArrayList<DataStatsYears> array, Functions.LoadData listener, Context mContext) {
        this.array = array;
        this.listener = listener;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_grid_horizontal_layout_statsall, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final DataStatsYears selected = this.array.get(position);
        holder.mYear.setText(selected.getYear());

        //Kliknięcie na layout
        holder.cardView.setOnClickListener(v -> {
            listener.refreshRecyclerConnector(selected.getYear());
            holder.cardView.setCardBackgroundColor(Color.RED);
            rowPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
        });

        // Both branches set a colour because holders are recycled. A holder that showed the picked
        // year may be rebound to another position and must lose its red background.
        if (rowPosition == holder.getAdapterPosition()) {
            holder.cardView.setCardBackgroundColor(Color.RED);
        } else {
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
        }

    }

    @Override
    public int getItemCount() {
        return this.array.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mYear;
        private CardView cardView;

        ViewHolder(View view) {
            super(view);
            mYear = view.findViewById(R.id.tvSmallInfo);
            cardView = view.findViewById(R.id.card_view);
        }
    }
}
