/*
 * Shows a filterable RecyclerView list of books as cards, each with author, title and thumbnail,
 * plus a formatted end date and rating when the finished flag is 0. Two lists are kept: the full
 * one that the filter searches, and the shown one that binding and counting read. Filtering swaps
 * the shown list, and deleting or abandoning a book removes it from both. A tap opens the details
 * screen with the book's fields as extras, and a long press opens a menu. Deleting, changing the
 * page and abandoning write to the local database and, for a logged-in user, sync at once when
 * online or queue the book otherwise.
 */
package pl.nordenex.bookshelf.books.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.books.objects.DataBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncDelete;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class ListAdapterBooks extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The rows actually on screen; getItemCount and onBindViewHolder index into this list, so
     * positions always refer to it.
     */
    ArrayList<DataBooks> arrayFiltered = new ArrayList<>();
    Context context;
    DataBaseHelperBooks dataBaseHelperBooks;
    /**
     * Full, unfiltered list that performFiltering searches; it is the caller's own list, so
     * removals here change the caller's data too.
     */
    private ArrayList<DataBooks> array;


    /**
     * Both fields start as the same list object and stay that way until a non-empty query is
     * published.
     */
    public ListAdapterBooks(ArrayList<DataBooks> array, Context ctx) {
        this.context = ctx;
        this.array = array;

        // One helper serves the delete, page-update and abandon handlers in the long-press menu.
        dataBaseHelperBooks = new DataBaseHelperBooks(context);

        this.arrayFiltered = array;


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_adapter_add_book_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int realPosition) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        // The row is looked up by the holder's current adapter position, while the realPosition
        // parameter is what the long-press menu receives.
        final int position = viewHolder.getAdapterPosition();

        final DataBooks books = arrayFiltered.get(position);

        holder.mTitle.setText(books.getmAuthor());
        holder.mAutor.setText(books.getmTitle());
        // Hidden on every bind, so a recycled view never shows the label.
        holder.mUnsyncTextView.setVisibility(View.GONE);


        String date;
        // This method sets the date text and shows the rating group only when getIsFinished() is
        // 0, and otherwise clears the date and hides the group.
        if (books.getIsFinished() == 0) {

            date = books.getmEndDate();
            // Full-date case: the stored end date is parsed as year-month-day and shown as the
            // standalone full month name followed by the year in the default locale, e.g. a month
            // part of 03 reads "March" plus the year in an English locale.
            if (books.getIsFullDate() == 1) {

                SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                Date finalDate = null;
                try {
                    finalDate = oldFormat.parse(books.getmEndDate());

                    SimpleDateFormat oldFormat2 = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
                    date = oldFormat2.format(finalDate);
                } catch (ParseException e) {
                    // If parsing fails, date keeps the raw end date assigned above, so the row
                    // still shows text.
                    e.printStackTrace();

                }


            } else {
                date = books.getmEndDate();
            }
            holder.groupRate.setVisibility(View.VISIBLE);
            // Float.toString gives e.g. "4.5" for 4.5f and "4.0" for a whole value.
            holder.tvRate.setText(Float.toString(books.getRatingBook()));
            holder.isInRead.setText(date);
        } else {
            holder.groupRate.setVisibility(View.GONE);
            // Cleared explicitly because RecyclerView reuses views, and a recycled row would
            // otherwise keep another book's date.
            holder.isInRead.setText("");
        }

        byte[] image = books.getmImageByte();
        // Glide decodes the stored image bytes off the main thread and places them in the
        // thumbnail.
        Glide.with(context).load(image).into(holder.ivThumbnali);


        //Kliknicie  na elemnt listy
        holder.cardView.setOnClickListener(view -> {

            Intent intent = new Intent(context, ActivityDetailsTabbed.class);
            // Every field the row holds travels as an extra, with readState fixed at 0 for this
            // list.
            intent.putExtra("id", books.getmID());
            intent.putExtra("readState", 0);
            intent.putExtra("author", books.getmAuthor());
            intent.putExtra("title", books.getmTitle());
            intent.putExtra("pages_count", books.getmPageCount());
            intent.putExtra("start_date", books.getmStartDate());
            intent.putExtra("end_date", books.getmEndDate());
            intent.putExtra("is_finished", books.getIsFinished());
            intent.putExtra("current_page", books.getmCurentPageCount());
            intent.putExtra("image_byte", books.getmImageByte());
            intent.putExtra("is_full_date", books.getIsFullDate());
            intent.putExtra("rate_value", books.getRatingBook());

            context.startActivity(intent);


        });


        holder.cardView.setOnLongClickListener(view -> {

            // Returning true consumes the long press, so the tap listener does not also fire.
            dialog(books, realPosition);
            return true;
        });


    }


    @Override
    public int getItemCount() {
        // An empty shown list, e.g. after a query with no matches, gives zero rows.
        return arrayFiltered.size();
    }


    @Override
    public Filter getFilter() {


        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                ArrayList<DataBooks> result;
                // An empty query hands back the full list object itself, not a copy, so both
                // fields again refer to one list.
                if (charString.isEmpty()) {
                    result = array;
                } else {
                    ArrayList<DataBooks> filteredList = new ArrayList<>();
                    for (DataBooks data : array) {

                        // Both sides are lowercased, so the query "tol" matches an author
                        // "Tolkien"; the extra exact-case checks can only match where the
                        // lowercased ones already do.
                        if (data.getmTitle().toLowerCase().contains(charString.toLowerCase()) || data.getmTitle().contains(charSequence) || data.getmAuthor().toLowerCase().contains(charString.toLowerCase()) || data.getmAuthor().contains(charSequence)) {
                            filteredList.add(data);
                        }
                    }

                    // A non-empty query yields a fresh list, so the delete and abandon handlers
                    // remove a row from array too.
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {


                // The unchecked cast relies on performFiltering always storing an ArrayList of
                // DataBooks; every row is then rebound from the new list.
                arrayFiltered = (ArrayList<DataBooks>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Looks up the card's child views once per inflated layout so that binding only sets their
     * contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, mAutor, mUnsyncTextView, isInRead;
        private ImageView ivThumbnali;
        private CardView cardView;
        private TextView tvRate;
        private Group groupRate;

        ViewHolder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.book_list_title);
            mAutor = itemView.findViewById(R.id.book_list_author);
            mUnsyncTextView = itemView.findViewById(R.id.tvUnsync);
            isInRead = itemView.findViewById(R.id.book_list_isNotFinish);
            ivThumbnali = itemView.findViewById(R.id.imageViewThumbnali);
            cardView = itemView.findViewById(R.id.carddViewMain);
            tvRate = itemView.findViewById(R.id.tvRate);
            groupRate = itemView.findViewById(R.id.groupRate);

        }


    }

    /**
     * Builds the long-press menu, whose entry index selects the action: 0 delete, 1 edit, and only
     * for books whose finished flag is 1, 2 change the current page and 3 abandon.
     */
    private void dialog(final DataBooks books, final int position) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(books.getmAuthor());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.select_dialog_singlechoice);
        arrayAdapter.add(context.getString(R.string.delete));
        arrayAdapter.add(context.getString(R.string.edit_book));

        if (books.getIsFinished() == 1) {
            arrayAdapter.add(context.getString(R.string.book_eddit_current_page_number));
            arrayAdapter.add(context.getString(R.string.book_abond_select_dialog));
        }

        // The index checks are separate ifs, but exactly one matches the chosen entry.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {

            //Delete
            if (which == 0) {

                final AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setMessage(context.getString(R.string.book_delete_dialog_messsage) + " " + books.getmAuthor());
                builder1.setTitle(context.getString(R.string.delete));
                builder1.setPositiveButton(context.getString(R.string.delete), (dialog1, which1) -> {

                    // Removes by index from the shown list, then by object from the full one; with
                    // no filter active both are one list, so the second call acts on a list the
                    // book has already left.
                    arrayFiltered.remove(position);
                    array.remove(books);
                    notifyItemRemoved(position);
                    // Rebinding the rows after the gap refreshes the positions their listeners
                    // captured.
                    notifyItemRangeChanged(position, arrayFiltered.size());
                    // The row leaves the screen before the database call, whatever that call does.
                    dataBaseHelperBooks.deleteBook(books.getmID());
                    Toast.makeText(context, context.getString(R.string.data_synchronization), Toast.LENGTH_SHORT).show();

                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                    // Without a stored "is_logged" value the default false skips all syncing.
                    Boolean is_logged = shared.getBoolean("is_logged", false);

                    if (is_logged) {
                        if (Functions.isNetworkAvailable(context)) {

                            new SyncDelete(context, books.getmID(), books.getmTitle());

                        } else {

                            SyncToOflline syncToOflline = new SyncToOflline();
                            // The delete path queues the book with 1; the page and abandon paths
                            // pass 0.
                            syncToOflline.insertBookToSync(context, books.getmID(), 1);
                            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                builder1.setNegativeButton(context.getString(R.string.cancel), null);
                builder1.show();


            }

            //Edytuj
            if (which == 1) {

                Intent intent = new Intent(context, ActivityAddBook.class);

                intent.putExtra("edit_mode", true);
                // Only the id is passed; the add-book screen in edit mode gets nothing else from
                // here.
                intent.putExtra("id", books.getmID());

                context.startActivity(intent);

            }

            //Edytuj aktualna strone
            if (which == 2) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams")
                final View inflatedView = inflater.inflate(R.layout.custom_dialog, null);
                builder1.setView(inflatedView);

                final EditText et1 = inflatedView.findViewById(R.id.edit1);
                // Prefilled with the stored current page so the user edits from that value.
                et1.setText(String.valueOf(books.getmCurentPageCount()));


                builder1.setPositiveButton(context.getString(R.string.save), (dialog12, which12) -> {

                    // An empty field saves nothing.
                    if (!Functions.isEmpty(et1)) {
                        int code = Integer.valueOf(et1.getText().toString());
                        // Stores the new page with the current timestamp; the returned flag
                        // decides between the success path and the error toast.
                        boolean dupa = dataBaseHelperBooks.updateCurrentPage(books.getmID(), code, Variables.getTimeStampString());
                        dataBaseHelperBooks.close();
                        if (dupa) {


                            books.setmCurentPageCount(code);
                            // The page is passed as a payload, but only the two-argument
                            // onBindViewHolder is overridden, so the whole row rebinds.
                            notifyItemChanged(position, code);
                            Toast.makeText(context, context.getString(R.string.data_synchronization), Toast.LENGTH_SHORT).show();


                            SharedPreferences shared1 = PreferenceManager.getDefaultSharedPreferences(context);
                            Boolean is_logged1 = shared1.getBoolean("is_logged", false);

                            if (is_logged1) {
                                if (Functions.isNetworkAvailable(context)) {

                                    new Sync(context, books.getmID());

                                } else {
                                    SyncToOflline syncToOflline = new SyncToOflline();
                                    syncToOflline.insertBookToSync(context, books.getmID(), 0);
                                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, R.string.data_save_error, Toast.LENGTH_SHORT).show();

                        }
                        dialog12.dismiss();
                    }
                });
                builder1.setNegativeButton(context.getString(R.string.cancel), null);

                AlertDialog dialog1 = builder1.create();
                dialog1.show();
            }

            //porzucenie
            if (which == 3) {

                new AlertDialog.Builder(context)
                        .setMessage(R.string.book_abond_confirm_dialog)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Passes 4 with the book's page count, current page and start
                                // date; the row is removed only if this returns true.
                                boolean result = dataBaseHelperBooks.abandonBook(books.getmID(), 4, Variables.getTimeStampString(), books.getmPageCount(), books.getmCurentPageCount(), books.getmStartDate());
                                if (result) {
                                    SharedPreferences shared1 = PreferenceManager.getDefaultSharedPreferences(context);
                                    Boolean is_logged1 = shared1.getBoolean("is_logged", false);

                                    if (is_logged1) {
                                        if (Functions.isNetworkAvailable(context)) {

                                            new Sync(context, books.getmID());

                                        } else {
                                            SyncToOflline syncToOflline = new SyncToOflline();
                                            syncToOflline.insertBookToSync(context, books.getmID(), 0);
                                            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    Toast.makeText(context, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                                    // Unlike delete, the row leaves the list only after the
                                    // database reports success.
                                    arrayFiltered.remove(position);
                                    array.remove(books);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, arrayFiltered.size());
                                } else {
                                    Toast.makeText(context, R.string.eror_while_updating_data, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }).show();

            }
        });
        builder.show();
    }

}
