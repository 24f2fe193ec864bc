/*
 * Binds a list of DataLastSocial entries to RecyclerView rows, each showing the user name beside a
 * logo chosen from the entry's social type. The adapter keeps the list it was given and reads it
 * on every bind, so changes to that list appear only after the RecyclerView is told to rebind.
 * Rows come from a single layout, and each holder looks up its three views once when it is
 * created.
 */
package pl.nordenex.bookshelf.debugrank.userprofile.lastsocial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;

public class ListAdapterLastUserSocial extends RecyclerView.Adapter<ListAdapterLastUserSocial.ViewHolder> {
    private Context context;
    private ArrayList<DataLastSocial> arrayList;

    public ListAdapterLastUserSocial(ArrayList<DataLastSocial> arrayList, Context context) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ListAdapterLastUserSocial.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_last_user_social_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListAdapterLastUserSocial.ViewHolder holder, int position) {
        // Looks up the entry by the holder's current adapter position.
        DataLastSocial dataLastSocial = arrayList.get(holder.getAdapterPosition());
        holder.ivUserName.setText(dataLastSocial.getUserName());

        // Stays null for a type code outside the four constants, so Glide receives null for that
        // row instead of a logo.
        Drawable logoToSet = null;
        switch (dataLastSocial.getSocialType()) {
            case DataLastSocial.SOCIAL_TYPE_INSTAGRAM:
                logoToSet = context.getDrawable(R.drawable.instagram);
                break;
            case DataLastSocial.SOCIAL_TYPE_TWITTER:
                logoToSet = context.getDrawable(R.drawable.twitter_blue);
                break;
            case DataLastSocial.SOCIAL_TYPE_WEBPAGE:
                logoToSet = context.getDrawable(R.drawable.web);
                break;
            case DataLastSocial.SOCIAL_TYPE_YOUTUBE:
                logoToSet = context.getDrawable(R.drawable.youtube);
                break;
        }
        // Loading through Glide into the holder's image view replaces whatever logo a recycled
        // holder showed before.
        Glide.with(context)
                .load(logoToSet)
                .into(holder.ivLogo);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivLogo;
        private ConstraintLayout ivBackground;
        private TextView ivUserName;

        /**
         * Runs once per inflated row, so binding only sets text and image on views already found
         * here.
         */
        ViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            ivBackground = itemView.findViewById(R.id.ivBackground);
            ivUserName = itemView.findViewById(R.id.ivUserName);
        }
    }
}
