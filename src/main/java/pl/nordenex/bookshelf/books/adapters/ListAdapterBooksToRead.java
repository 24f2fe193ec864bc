/*
 * Shows a filterable RecyclerView list of books marked to read, each card giving author, title and
 * the date the book was added. The filter searches a full list and swaps in a shown list that
 * binding and counting use, and deleting a book removes it from both. Tapping a card expands or
 * collapses its buttons. One button opens the add-book screen in edit mode, and the other asks for
 * confirmation, deletes the book locally and, for a logged-in user, syncs the deletion at once or
 * queues it when offline.
 */
package pl.nordenex.bookshelf.books.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.objects.DataBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.SyncDelete;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;

public class ListAdapterBooksToRead extends RecyclerView.Adapter<ListAdapterBooksToRead.ViewHolder> implements Filterable {
    private Context context;
    private DataBaseHelperBooks dataBaseHelperBooks;
    /**
     * Full list searched by the filter; it is the caller's list, so deletions also change the
     * caller's data.
     */
    private ArrayList<DataBooks> array;
    /**
     * Rows currently shown; it starts as the same object as array.
     */
    private ArrayList<DataBooks> arrayFiltered;


    public ListAdapterBooksToRead(ArrayList<DataBooks> array, Context ctx) {
        this.context = ctx;
        this.array = array;

        dataBaseHelperBooks = new DataBaseHelperBooks(context);


        this.arrayFiltered = array;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_to_read_recyclerview_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The book is found by the holder's current adapter position, while the delete handler
        // removes by the position parameter.
        final int realPosition = holder.getAdapterPosition();
        final DataBooks books = arrayFiltered.get(realPosition);

        holder.mTitle.setText(books.getmAuthor());
        holder.mAutor.setText(books.getmTitle());

        // The added-date comes from the book's timestamp via Functions.getDateFromTs and is
        // inserted into the added_to_list format string.
        holder.isInRead.setText(String.format(context.getString(R.string.added_to_list), Functions.getDateFromTs(books.getTimeStamp())));

        holder.cardView.setOnClickListener(view -> {

            // Each tap toggles the card's expandable section, so a second tap closes it.
            if (holder.expandableLayout.isExpanded()) {
                holder.expandableLayout.collapse();
            } else {
                holder.expandableLayout.expand();
            }


        });
        holder.buttonStartRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-book screen in edit mode with only the book's id.
                final Intent intent = new Intent(context, ActivityAddBook.class);

                intent.putExtra("edit_mode", true);
                intent.putExtra("id", books.getmID());

                context.startActivity(intent);
            }
        });
        holder.buttonMarkReaded.setOnClickListener(v -> {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            // Confirming uses the same delete title and message as the main list's delete action.
            builder1.setMessage(context.getString(R.string.book_delete_dialog_messsage) + " " + books.getmAuthor());
            builder1.setTitle(context.getString(R.string.delete));
            builder1.setPositiveButton(context.getString(R.string.delete), (dialog1, which1) -> {
                // Removes by index from the shown list, then by object from the full list; with no
                // filter active both are the same list.
                arrayFiltered.remove(position);
                array.remove(books);
                notifyItemRemoved(position);
                // Rows after the removed one are rebound so that their stored positions shift
                // down.
                notifyItemRangeChanged(position, arrayFiltered.size());
                dataBaseHelperBooks.deleteBook(books.getmID());
                Toast.makeText(context, context.getString(R.string.data_synchronization), Toast.LENGTH_SHORT).show();

                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                // Syncing happens only when the "is_logged" preference is true, defaulting to
                // false.
                Boolean is_logged = shared.getBoolean("is_logged", false);

                if (is_logged) {
                    if (Functions.isNetworkAvailable(context)) {
                        new SyncDelete(context, books.getmID(), books.getmTitle());
                    } else {
                        SyncToOflline syncToOflline = new SyncToOflline();
                        // Offline, the id is queued with flag 1 to be synced later.
                        syncToOflline.insertBookToSync(context, books.getmID(), 1);
                        Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            builder1.setNegativeButton(context.getString(R.string.cancel), null);
            builder1.show();


        });


    }


    @Override
    public int getItemCount() {
        return arrayFiltered.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                ArrayList<DataBooks> result;
                if (charString.isEmpty()) {
                    // An empty query restores the full list object itself, not a copy.
                    result = array;
                } else {
                    ArrayList<DataBooks> filteredList = new ArrayList<>();
                    for (DataBooks data : array) {

                        // Lowercasing both sides makes a query like "tol" match the author
                        // "Tolkien".
                        if (data.getmTitle().toLowerCase().contains(charString.toLowerCase()) || data.getmTitle().contains(charSequence) || data.getmAuthor().toLowerCase().contains(charString.toLowerCase()) || data.getmAuthor().contains(charSequence)) {
                            filteredList.add(data);
                        }
                    }

                    // A non-empty query gives a fresh list, so the delete handler removes the
                    // book from array too.
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {


                // The unchecked cast holds because performFiltering always stores an ArrayList of
                // DataBooks; all rows are rebound.
                arrayFiltered = (ArrayList<DataBooks>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Finds the card's views once per inflated layout, including the expandable section and its
     * two buttons.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, mAutor, isInRead;
        private CardView cardView;
        private Button buttonMarkReaded, buttonStartRead;
        private ExpandableLayout expandableLayout;

        ViewHolder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.book_list_title);
            mAutor = itemView.findViewById(R.id.book_list_author);
            isInRead = itemView.findViewById(R.id.book_list_isNotFinish);
            cardView = itemView.findViewById(R.id.carddViewMain);
            buttonMarkReaded = itemView.findViewById(R.id.buttonMarkReaded);
            buttonStartRead = itemView.findViewById(R.id.buttonStartRead);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);

        }


    }

}
