/*
 * Adapts a list of DataLastBooks to a RecyclerView with two row kinds. getItemViewType reports
 * each item's own ViewType, RecyclerView passes it to onCreateViewHolder to pick a layout, and
 * onBindViewHolder reads it back from the holder to pick the binding. listType only decides which
 * of two "no books" messages the placeholder row shows. The adapter keeps a reference to the
 * caller's list, and an empty list shows nothing at all.
 */
package pl.nordenex.bookshelf.debugrank.userprofile.lastactivity;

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

public class ListAdapterLastActivity extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<DataLastBooks> arrayList;
    /**
     * 0 selects the ranking_user_last_activity_no_curr message for the placeholder; any other
     * value selects ranking_user_last_activity_no_read_done.
     */
    private int listType = 0;

    public ListAdapterLastActivity(ArrayList<DataLastBooks> arrayList, Context context, int listtype) {
        this.context = context;
        this.arrayList = arrayList;
        this.listType = listtype;
    }

    /**
     * Holder for the placeholder row, which has only a message text.
     */
    class ViewHolderEmpty extends RecyclerView.ViewHolder {

        private TextView tvNoBooks;

        ViewHolderEmpty(View itemView) {
            super(itemView);

            tvNoBooks = itemView.findViewById(R.id.tvNoBooks);
        }
    }

    /**
     * Holder for a book row: title, author and cover image.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView Title;
        private TextView Author;
        private ImageView BookCover;

        ViewHolder(View itemView) {
            super(itemView);

            Title = itemView.findViewById(R.id.tvBookTitle);
            Author = itemView.findViewById(R.id.tvBookAuthor);
            BookCover = itemView.findViewById(R.id.ivBookCover);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        // Type 0 gets the placeholder layout and every other value gets the book layout.
        // onBindViewHolder fills only types 0 and 1, so a book row of any other type is inflated
        // but left unfilled.
        switch ( viewType) {
            case 0:
                viewHolder = new ViewHolderEmpty(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_last_activity_no_book, parent, false));
                break;
            case 1:
                viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_last_activity_books_item, parent, false));
                break;
            default:
                viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_last_activity_books_item, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The item is looked up even for the placeholder type, which ignores it, so the index must
        // still be valid for the list.
        DataLastBooks data = arrayList.get(holder.getAdapterPosition());

        switch (holder.getItemViewType()){
            case 0:
                ViewHolderEmpty holderEmpty = (ViewHolderEmpty) holder;
                if (listType == 0){
                    holderEmpty.tvNoBooks.setText(context.getResources().getString(R.string.ranking_user_last_activity_no_curr));
                } else {
                    holderEmpty.tvNoBooks.setText(context.getResources().getString(R.string.ranking_user_last_activity_no_read_done));
                }
                break;
            case 1:
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.Title.setText(data.getBookTitle());
                viewHolder.Author.setText(data.getBookAuthor());
                // Glide decodes the stored cover bytes and loads them into the ImageView
                // asynchronously.
                Glide.with(context)
                        .load(data.getBookCover())
                        .into(viewHolder.BookCover);
                break;
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * The view type comes straight from the data, so a placeholder appears only if the caller puts
     * an item with ViewType 0 into the list.
     */
    @Override
    public int getItemViewType(int position) {
        return arrayList.get(position).getViewType();
    }
}
