/*
 * Binds DataStats entries into statistic cards. For entries with a nonzero type, a click opens
 * ActivityDialogStatsAll with a shared-element transition. Each card header shows the chosen year,
 * or a from-the-beginning label when the year string is "1970". The click handler copies the
 * entry's content, description, type, details, title and author, plus the computed header text,
 * into intent extras. The dialog activity reads these back under the same keys.
 */
package pl.nordenex.bookshelf.stats.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.stats.object.ActivityDialogStatsAll;
import pl.nordenex.bookshelf.stats.object.DataStats;

public class RecyclerViewAdapterStats extends RecyclerView.Adapter<RecyclerViewAdapterStats.ViewHolder> {
    /**
     * Year used in every card header. One value serves all rows and is given to the constructor;
     * it must not be null, because equals is called on it during binding.
     */
    private String mGetYearString;
    private Context context;
    private ArrayList<DataStats> array;

    public RecyclerViewAdapterStats(Context context, ArrayList<DataStats> array, String mGetYearString) {
        this.context = context;
        this.array = array;
        this.mGetYearString = mGetYearString;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_grid_layout_statsall, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final DataStats selected = this.array.get(position);
        holder.content.setText(selected.getContent());
        String selectedYearText;
        // Example: "2019" yields the ib string, a space and "2019", while "1970" yields only the
        // from_the_begening string.
        if (mGetYearString.equals("1970")) {
            selectedYearText = context.getString(R.string.from_the_begening);
        } else {
            selectedYearText = context.getString(R.string.ib) + " " + mGetYearString;
        }
        holder.mTitle.setText(selectedYearText);

        holder.desc.setVisibility(View.VISIBLE);
        holder.desc.setText(selected.getTitle());
        holder.tvNumberDesc.setText(selected.getDesciptrion());

        if(selected.getDetails().equals("")) {
            holder.tvDetails.setVisibility(View.GONE);
        } else {
            holder.tvDetails.setVisibility(View.GONE);
            holder.tvDetails.setText(selected.getDetails());
        }

        // Type 0 marks a plain card, so its click listener is cleared and the divider and button
        // text are hidden. This also removes a listener left on a recycled holder that last showed
        // a clickable entry.
        if (selected.getType() == 0) {
            holder.cardView.setOnClickListener(null);
            holder.divider.setVisibility(View.GONE);
            holder.textButton.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.textButton.setVisibility(View.VISIBLE);

            // The copy is needed because the anonymous listener can only capture effectively final
            // locals, and selectedYearText is assigned in two branches.
            final String finalSelectedYearText = selectedYearText;
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityDialogStatsAll.class);
                    // These keys must match the getString and getInt calls in
                    // ActivityDialogStatsAll.onCreate. The type is put as an int and read back
                    // with getInt.
                    intent.putExtra("content", selected.getContent());
                    intent.putExtra("description", selected.getDesciptrion());
                    intent.putExtra("type", selected.getType());
                    intent.putExtra("details", selected.getDetails());
                    intent.putExtra("title", selected.getTitle());
                    intent.putExtra("author", selected.getAuthor());
                    intent.putExtra("selectedYearText", finalSelectedYearText);

                    // Each Pair ties a view in this card to a transition name. The opened activity
                    // animates from the views whose transition names match.
                    Pair cardView = Pair.create(holder.cardView, "cardViewTrans");
                    Pair content = Pair.create(holder.desc, "tvDescTrans");
                    Pair little = Pair.create(holder.content, "tvContentTrans");
                    Pair small = Pair.create(holder.mTitle, "tvTitleTrans");
                    Pair numberDesc = Pair.create(holder.tvNumberDesc, "tvNumberDescTrans");

                    // The cast requires the adapter's context to be an Activity whenever a
                    // clickable card is tapped. The unchecked suppression covers passing the raw
                    // Pair types as varargs.
                    @SuppressWarnings("unchecked") ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, content, little, small, numberDesc);

                    context.startActivity(intent, transitionActivityOptions.toBundle());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return this.array.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, content, desc, tvNumberDesc, tvDetails, textButton;
        private CardView cardView;
        private View divider;

        ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.tvSmallInfo);
            content = view.findViewById(R.id.tvContent);
            cardView = view.findViewById(R.id.cardview_stats);
            desc = view.findViewById(R.id.tvBook);
            tvNumberDesc = view.findViewById(R.id.tvLittleDesc);
            tvDetails = view.findViewById(R.id.tvDetails);
            textButton = view.findViewById(R.id.textButton);
            divider = view.findViewById(R.id.divider5);
        }
    }
}
