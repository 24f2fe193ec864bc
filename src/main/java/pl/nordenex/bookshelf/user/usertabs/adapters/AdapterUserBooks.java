/*
 * Builds the collapsible book cards of the user tab: each DataUsersBooks entry becomes a card with
 * title, author, page count, rating and a rounded cover that Glide loads from its bytes. Tapping
 * the card header toggles an ExpandableLayout and turns an arrow. The expanded part's button opens
 * UserBooksActivity for the stored user email and the entry's reading state. The heading above
 * each card also switches on that reading state: 1 selects the in-reading text and every other
 * value the last-read text.
 */
package pl.nordenex.bookshelf.user.usertabs.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.user.usertabs.UserBooksActivity;
import pl.nordenex.bookshelf.user.usertabs.data.DataUsersBooks;

public class AdapterUserBooks extends RecyclerView.Adapter<AdapterUserBooks.ViewHolder> {

    private Context context;
    private ArrayList<DataUsersBooks> arrayList;
    private String userEmail;

    /**
     * The list is held by reference, and the email is passed unchanged to every button's Intent.
     */
    public AdapterUserBooks(ArrayList<DataUsersBooks> arrayList, Context context, String userEmail) {
        this.context = context;
        this.arrayList = arrayList;
        this.userEmail = userEmail;
    }


    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_horizontal_user_books, parent, false);
        return new ViewHolder(view);

    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        final DataUsersBooks selected = arrayList.get(holder.getAdapterPosition());

        holder.textViewAuthor.setText(selected.getAuthor());
        holder.textViewBookTitle.setText(selected.getTitle());
        // Page count is a String, so setText shows it as text; an int here would be read as a
        // resource id.
        holder.textViewPagesCountNumber.setText(selected.getPagesCount());
        // setRating takes a primitive float, so a null Rating in the entry fails when it is
        // unboxed.
        holder.ratingBar2.setRating(selected.getRating());

        if (selected.getReadingState() == 1) {
            holder.tvLastReaded.setText(context.getString(R.string.user_activity_book_in_read));
        } else {
            holder.tvLastReaded.setText(context.getString(R.string.last_readed_book));
        }


        // Crop first, then round, so the 16 pixel corners are cut from the cropped image that
        // fills the view.
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(16));

        Glide.with(context.getApplicationContext())
                .load(selected.getImageByte())
                .apply(options)
                .into(holder.imageViewBook);


        // Listeners are set again on each bind, replacing those of the row's earlier entry; the
        // expanded or collapsed state lives in the recycled layout itself and is not reset here,
        // so a reused row keeps the state it had.
        holder.cardViewTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The arrow angle follows the layout: 180 degrees while expanded, 0 while
                // collapsed, animated from wherever it currently is.
                if (holder.expandableLayout.isExpanded()) {
                    holder.expandableLayout.collapse();
                    holder.ivArrow.animate().rotation(0);
                } else {
                    holder.expandableLayout.expand();
                    holder.ivArrow.animate().rotation(180);
                }
            }
        });

        holder.bViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the adapter's email and the reading state of the entry captured through
                // the final selected variable at bind time.
                Intent intent = new Intent(context, UserBooksActivity.class);
                intent.putExtra("user_email", userEmail);
                intent.putExtra("reading_type", selected.getReadingState());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Tolerates a null list by reporting no rows.
        return (arrayList == null) ? 0 : arrayList.size();
    }

    /**
     * Looks up every child view once per inflated row, so binds only set values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewBookTitle, textViewAuthor, textViewPagesCountNumber, tvLastReaded;
        private Button bViewMore;
        private RatingBar ratingBar2;
        private ImageView imageViewBook, ivArrow;
        private CardView cardViewTop;
        private ConstraintLayout container;
        private ExpandableLayout expandableLayout;

        ViewHolder(View itemView) {
            super(itemView);

            textViewBookTitle = itemView.findViewById(R.id.textViewBookTitle);
            textViewAuthor = itemView.findViewById(R.id.textViewAuthor);
            textViewPagesCountNumber = itemView.findViewById(R.id.textViewPagesCountNumber);
            ratingBar2 = itemView.findViewById(R.id.ratingBar2);
            imageViewBook = itemView.findViewById(R.id.imageViewBook);
            cardViewTop = itemView.findViewById(R.id.cardViewTop);
            container = itemView.findViewById(R.id.container);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            bViewMore = itemView.findViewById(R.id.buttonViewMore);
            tvLastReaded = itemView.findViewById(R.id.tvLastReaded);
        }
    }
}
