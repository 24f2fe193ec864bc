/*
 * Lists books from DataBooks entries as cards with two text lines, a thumbnail, a status line and
 * an optional rating. The status line depends on two flags: when getIsFinished is 1 it shows the
 * start date with current and total pages and hides the rating group. Otherwise it shows the end
 * date, reformatted to month and year when getIsFullDate is 1, and shows the rating. Tapping a
 * card opens ActivityDetailsTabbed with the entry's fields passed as Intent extras.
 */
package pl.nordenex.bookshelf.user.usertabs.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.books.objects.DataBooks;

public class AdapterUserBooksActivity extends RecyclerView.Adapter<AdapterUserBooksActivity.ViewHolder> {

    private Context context;
    private ArrayList<DataBooks> arrayList;

    public AdapterUserBooksActivity(ArrayList<DataBooks> arrayList, Context context) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_adapter_add_book_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        final DataBooks dataBooks = arrayList.get(holder.getAdapterPosition());

        holder.mTitle.setText(dataBooks.getmAuthor());
        holder.mAutor.setText(dataBooks.getmTitle());
        // The unsynced marker is hidden for every row in this list.
        holder.mUnsyncTextView.setVisibility(View.GONE);

        if (dataBooks.getIsFinished() == 1) {
            // Example: start date S, current page 120 and 300 pages give "S (120/300)".
            holder.isInRead.setText(dataBooks.getmStartDate() + " ("+dataBooks.getmCurentPageCount()+"/"+dataBooks.getmPageCount()+")");
            holder.groupRate.setVisibility(View.GONE);

        } else {
            // Starts as the raw end date, so if parsing fails below, the row still shows the
            // unformatted string.
            String finalString = dataBooks.getmEndDate();
            if (dataBooks.getIsFullDate() == 1) {
                // Both formats use the device locale; "LLLL" is the standalone month name, so a
                // year-month-day input becomes the full month name followed by the year, dropping
                // the day.
                SimpleDateFormat inSA = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    Date date = inSA.parse(dataBooks.getmEndDate());
                    finalString = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                finalString = dataBooks.getmEndDate();
            }
            // Visibility is set in both branches because rows are recycled; a row that hid the
            // group for an earlier entry would otherwise stay hidden.
            holder.groupRate.setVisibility(View.VISIBLE);
            // Float.toString gives forms such as 4.5 or 4.0, with no rounding applied.
            holder.tvRate.setText(Float.toString(dataBooks.getRatingBook()));
            holder.isInRead.setText(finalString);
        }
        byte[] byteImage = dataBooks.getmImageByte();
        // Glide decodes the thumbnail straight from the stored bytes.
        Glide.with(context).load(byteImage).into(holder.ivThumbnali);

        // Copies the entry's fields into extras under fixed keys, including the raw image bytes
        // and both flags.
        holder.cardView.setOnClickListener(view -> {
            Intent intent = new Intent(context, ActivityDetailsTabbed.class);
            intent.putExtra("id", dataBooks.getmID());
            intent.putExtra("author", dataBooks.getmAuthor());
            intent.putExtra("title", dataBooks.getmTitle());
            intent.putExtra("pages_count", dataBooks.getmPageCount());
            intent.putExtra("start_date", dataBooks.getmStartDate());
            intent.putExtra("end_date", dataBooks.getmEndDate());
            intent.putExtra("is_finished", dataBooks.getIsFinished());
            intent.putExtra("current_page", dataBooks.getmCurentPageCount());
            intent.putExtra("image_byte", dataBooks.getmImageByte());
            intent.putExtra("is_full_date", dataBooks.getIsFullDate());
            intent.putExtra("rate_value", dataBooks.getRatingBook());
            context.startActivity(intent);
        });

        // Returning false leaves the long press unconsumed, so it has no effect of its own here.
        holder.cardView.setOnLongClickListener(view -> {
            return false;
        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle, mAutor, mUnsyncTextView, isInRead, tvRate;
        private ImageView ivThumbnali;
        private CardView cardView;
        private Group groupRate;

        ViewHolder(View itemView) {
            super(itemView);
            mTitle    = itemView.findViewById(R.id.book_list_title);
            mAutor    = itemView.findViewById(R.id.book_list_author);
            mUnsyncTextView= itemView.findViewById(R.id.tvUnsync);
            isInRead  = itemView.findViewById(R.id.book_list_isNotFinish);
            ivThumbnali = itemView.findViewById(R.id.imageViewThumbnali);
            cardView = itemView.findViewById(R.id.carddViewMain);
            tvRate = itemView.findViewById(R.id.tvRate);
            groupRate = itemView.findViewById(R.id.groupRate);
        }

    }
}
