/*
 * Turns a list of DataRanking entries into ranking cards for a RecyclerView. Each card shows its
 * place as position + 1, the nick, the name, the points shortened with a "k" suffix, and a profile
 * picture that Glide loads from bytes or from a default avatar chosen by gender. When the
 * "is_logged" preference was true at construction, the card whose position equals the given user
 * number gets a gradient, a visible marker and a tinted star, and every other card is reset
 * because views are recycled. Tapping a card opens UserProfileActivity with that entry's email and
 * the period string, or shows an offline toast when there is no network.
 */
package pl.nordenex.bookshelf.debugrank;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.debugrank.userprofile.UserProfileActivity;
import pl.nordenex.bookshelf.utils.Functions;

public class AdapterRanking extends RecyclerView.Adapter<AdapterRanking.ViewHolder> {

    /**
     * Held by reference, so the caller must notify the adapter after changing this list.
     */
    private ArrayList<DataRanking> arrayList;
    private Context context;
    /**
     * Forwarded unchanged as the "period_type" extra to the profile screen.
     */
    private String period;
    private RequestOptions requestOptions;
    private boolean isLogged = false;
    private String saveduserEmail;
    /**
     * -1 matches no position, because positions start at 0, so no card is highlighted unless a
     * user number is set.
     */
    private int userNum = -1;

    /**
     * The period values this code names for the ranking lists.
     */
    public final static String PEROID_GENERAL = "general";
    public final static String PEROID_MONTH  = "month";
    public final static String PEROID_YEAR = "year";

    @SuppressLint("CheckResult")
    public AdapterRanking(String period,ArrayList<DataRanking> list, Context context,int userNumber) {

        this.context = context;
        arrayList = list;
        this.period = period;
        requestOptions = new RequestOptions();
        // Glide shows this placeholder while a picture loads.
        requestOptions.placeholder(R.drawable.avatar_placeholder);

        // Read only once here, so a later login or logout shows up only in a newly built adapter.
        isLogged = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_logged",false);

        if (isLogged){
            saveduserEmail = PreferenceManager.getDefaultSharedPreferences(context).getString("user_email","no_email");
            this.userNum = userNumber;
        }

    }

    @NonNull
    @Override
    public AdapterRanking.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rank_recycler_item_view, viewGroup, false);
        return new AdapterRanking.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterRanking.ViewHolder viewHolder, int position) {

        // The entry is fetched by the holder's adapter position, while the place label uses the
        // bound position.
        int pos = viewHolder.getAdapterPosition();
        final DataRanking dataRanking = arrayList.get(pos);
        viewHolder.Title.setText(String.valueOf(position + 1));
        viewHolder.tvNick.setText(dataRanking.getNickName());
        // The rank value is stored as text and parsed here, so text that is not numeric throws
        // NumberFormatException.
        double value = Double.valueOf(dataRanking.getRankValue());
        final DecimalFormat df = new DecimalFormat("0.0");
        String formated = df.format(value);
        // Uses a strict comparison: 1534 becomes "1.5k", but exactly 1000 stays "1000.0" and 999
        // shows as "999.0".
        if (value > 1000) {
            formated = df.format(value / 1000);
            formated += "k";
        }
        viewHolder.tvPoints.setText(formated);
        viewHolder.tvName.setText(dataRanking.getName());

        // An empty byte array means the entry has no picture, so a default avatar picked by gender
        // is loaded instead.
        if (dataRanking.getImageProfile().length != 0) {


            Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(dataRanking.getImageProfile())
                    .into(viewHolder.ivProfile);

        } else {

            Glide.with(context).setDefaultRequestOptions(requestOptions)
                    .load(context.getResources().getDrawable(Functions.getUserProfile(dataRanking.isFemale())))
                    .into(viewHolder.ivProfile);

        }

        if (isLogged) {
            // Both branches set all three visual properties, so a recycled holder never keeps
            // another card's highlight.
            if (userNum == position) {
                viewHolder.view.setVisibility(View.VISIBLE);
                viewHolder.cardView.setBackground(context.getResources().getDrawable(R.drawable.gradient_background_card));
                viewHolder.star.setColorFilter(context.getResources().getColor(R.color.colorAccent));
            } else {
                viewHolder.view.setVisibility(View.GONE);
                // Restores the background captured when the holder was created, undoing the
                // gradient from an earlier highlighted bind.
                viewHolder.cardView.setBackground(viewHolder.cardBackground);
                viewHolder.star.clearColorFilter();
            }
        }

        // The lambda captures the entry bound now, so a click opens the profile of the entry shown
        // on this card.
        viewHolder.cardView.setOnClickListener(v -> {

            if (Functions.isNetworkAvailable(context)) {

                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("user_email", dataRanking.getEmail());
                intent.putExtra("period_type", period);
                context.startActivity(intent);

            } else {

                Toast.makeText(context, context.getResources().getString(R.string.you_re_in_offline_mode), Toast.LENGTH_LONG).show();
            }

        });
    }


    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Looks up the child views once per inflated card and keeps the card's original background so
     * highlights can be undone.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView Title, tvName, tvNick, tvPoints;
        private CircleImageView ivProfile;
        private ImageView star;
        private View view;
        private CardView cardView;
        private Drawable cardBackground;

        ViewHolder(View itemView) {
            super(itemView);

            Title = itemView.findViewById(R.id.textView40);
            cardView = itemView.findViewById(R.id.cardHolder);
            cardBackground = cardView.getBackground();
            view = itemView.findViewById(R.id.view6);
            tvName = itemView.findViewById(R.id.tvName);
            tvNick = itemView.findViewById(R.id.tvNick);
            star = itemView.findViewById(R.id.imageView15);
            tvPoints = itemView.findViewById(R.id.tvSmallInfo);
            ivProfile = itemView.findViewById(R.id.ivProfile);
        }
    }

}
