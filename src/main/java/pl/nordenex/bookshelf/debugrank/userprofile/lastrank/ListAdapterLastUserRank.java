package pl.nordenex.bookshelf.debugrank.userprofile.lastrank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;

/**
 * Shows ranking rows, each with a current place and a trend against the previous period.
 * onBindViewHolder picks the texts, colours, arrow icon and visibility from the two ranks. A lower
 * number is a better place, and -1 marks a missing rank.
 */
public class ListAdapterLastUserRank extends RecyclerView.Adapter<ListAdapterLastUserRank.ViewHolder> {

    private Context context;
    private ArrayList<DataLastUserRank> arrayList;

    public ListAdapterLastUserRank(ArrayList<DataLastUserRank> arrayList, Context context) {
        this.context = context;
        this.arrayList = arrayList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView Title;
        private TextView tvSubTitle;
        private TextView tvLastMonth;
        private TextView tvThisMonth;
        private ImageView ivTrending;
        private TextView tvPlace;

        ViewHolder(View itemView) {
            super(itemView);

            Title = itemView.findViewById(R.id.tvTitle);
            tvSubTitle = itemView.findViewById(R.id.tvSubTitle);
            tvLastMonth = itemView.findViewById(R.id.tvLastMonth);
            tvThisMonth = itemView.findViewById(R.id.tvThisMonth);
            ivTrending = itemView.findViewById(R.id.ivTrending);
            tvPlace = itemView.findViewById(R.id.tvPlace);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_last_user_rank_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        DataLastUserRank data = arrayList.get(holder.getAdapterPosition());
        holder.Title.setText(data.getTitle());
        holder.tvSubTitle.setText(data.getSubTitle());

        String sLastMonth;
        // When the current rank is -1, the row shows "0" with a no-data label instead of the place
        // label.
        if (data.getThisRank() != -1) {
            holder.tvThisMonth.setText(String.valueOf(data.getThisRank()));
            holder.tvPlace.setText(context.getResources().getString(R.string.ranking_user_ranking_place));
        } else {
            holder.tvThisMonth.setText("0");
            holder.tvPlace.setText(context.getResources().getString(R.string.ranking_user_ranking_no_data));
        }
        // -1 means no data for the previous period; lower values hide the trend entirely
        holder.tvLastMonth.setVisibility(View.VISIBLE);
        // Holders are recycled, so views an earlier bind hid in the last branch are made visible
        // again: tvLastMonth just above, ivTrending inside each branch.
        if (data.getLastRank() > -1) {
            holder.ivTrending.setVisibility(View.VISIBLE);
            // The difference is previous minus current, so moving up is positive. For example,
            // last 5 and this 3 gives 2, shown green with an up arrow as "5 <place> (+2)". A
            // difference of 0 also counts as green. If the current rank is -1, the difference
            // grows by one: last 4 gives "(+5)".
            if (data.getLastRank() - data.getThisRank() >= 0) {
                holder.tvLastMonth.setTextColor(context.getResources().getColor(R.color.green));
                sLastMonth = data.getLastRank() + " " + context.getResources().getString(R.string.ranking_user_ranking_place) + " (+" + String.valueOf(data.getLastRank() - data.getThisRank()) + ")";
                Glide.with(context)
                        .load(context.getResources().getDrawable(R.drawable.ic_trending_up))
                        .into(holder.ivTrending);
            } else {
                // A negative difference carries its own minus sign. For example, last 3 and this 5
                // gives "3 <place> (-2)" in red with a down arrow.
                holder.tvLastMonth.setTextColor(context.getResources().getColor(R.color.red));
                sLastMonth = data.getLastRank() + " " + context.getResources().getString(R.string.ranking_user_ranking_place) + " (" + String.valueOf(data.getLastRank() - data.getThisRank()) + ")";
                Glide.with(context)
                        .load(context.getResources().getDrawable(R.drawable.ic_trending_down))
                        .into(holder.ivTrending);
            }
        } else if (data.getLastRank() == -1) {
            holder.ivTrending.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(context.getResources().getDrawable(R.drawable.ic_trending_neutral))
                    .into(holder.ivTrending);
            holder.tvLastMonth.setTextColor(context.getResources().getColor(R.color.about_item_text_color));
            sLastMonth = context.getResources().getString(R.string.ranking_user_ranking_no_data_prev_period);
        } else {
            holder.tvLastMonth.setVisibility(View.INVISIBLE);
            holder.ivTrending.setVisibility(View.INVISIBLE);
            sLastMonth = "";
        }
        // Each of the three branches assigns sLastMonth, so the text always matches the branch
        // that was taken.
        holder.tvLastMonth.setText(sLastMonth);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
