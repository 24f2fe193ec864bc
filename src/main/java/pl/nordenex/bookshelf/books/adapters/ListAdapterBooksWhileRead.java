/*
 * RecyclerView adapter that lists books currently being read as cards showing cover, page
 * progress, remaining pages, start date and estimated end. It filters by title and author, and a
 * long press opens a menu to delete the book, edit it, update the current page or abandon it. Two
 * lists are shared: the full list and the displayed list, which start as the same object until a
 * filter publishes a new list. Each change is written to the local database first. If the
 * "is_logged" preference is true, the change is then synced at once when the network is up, or
 * queued through SyncToOflline otherwise.
 */
package pl.nordenex.bookshelf.books.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.books.objects.DataBooksWhileRead;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncDelete;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.Variables;

public class ListAdapterBooksWhileRead extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Rows actually on screen; getItemCount and onBindViewHolder read only this list. While no
     * filter has run it is the same object as array, so the second removal in the delete and
     * abandon paths finds nothing more to remove.
     */
    ArrayList<DataBooksWhileRead> arrayFiltered = new ArrayList<>();
    Context context;
    DataBaseHelperBooks dataBaseHelperBooks;
    /**
     * Full unfiltered list; every filter pass starts from it, and an empty query restores it as
     * the displayed list.
     */
    private ArrayList<DataBooksWhileRead> array;

    public ListAdapterBooksWhileRead(ArrayList<DataBooksWhileRead> array, Context context) {
        this.context = context;
        this.array = array;
        // One database helper per adapter, reused by every dialog action below.
        dataBaseHelperBooks = new DataBaseHelperBooks(context);
        arrayFiltered = array;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed only so layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_adapter_while_read_book_item, parent, false);
        return new ViewHolderWhileRead(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolderWhileRead viewHolder = (ViewHolderWhileRead) holder;
        // The item is taken from the filtered list at the holder's adapter position rather than
        // the position argument.
        final DataBooksWhileRead dataBooksWhileRead = arrayFiltered.get(viewHolder.getAdapterPosition());

        viewHolder.mTitle.setText(dataBooksWhileRead.getmAuthor());
        viewHolder.mAutor.setText(dataBooksWhileRead.getmTitle());
        viewHolder.tvStartDate.setText(dataBooksWhileRead.getmStartDate());

        viewHolder.bookProgressBar.setMax(dataBooksWhileRead.getmPageCount());
        viewHolder.bookProgressBar.setProgress(dataBooksWhileRead.getmCurentPageCount());
        // Remaining pages are total minus current page; for example 320 pages with current page
        // 120 shows the label followed by 200.
        viewHolder.tvRemaningPages.setText(String.format(Locale.getDefault(), "%s %d", context.getString(R.string.remaning_pages), dataBooksWhileRead.getmPageCount() - dataBooksWhileRead.getmCurentPageCount()));

        viewHolder.tvEstimatedEnd.setText(String.format("%s: %s", context.getString(R.string.estimated_end_time), dataBooksWhileRead.getNiceInDays()));

        // The unsync label is hidden for every row in this adapter.
        viewHolder.mUnsyncTextView.setVisibility(View.GONE);

        // The "(current/total)" text, for example "(120/320)", is written only when getIsFinished
        // returns 1.
        if (dataBooksWhileRead.getIsFinished() == 1) {
            viewHolder.isInRead.setText(String.format(Locale.getDefault(), "(%d/%d)", dataBooksWhileRead.getmCurentPageCount(), dataBooksWhileRead.getmPageCount()));
        }

        byte[] dataImage = dataBooksWhileRead.getmImageByte();
        // Glide decodes the cover from the stored byte array, so no file or URL is needed.
        Glide.with(context).load(dataImage).into(viewHolder.ivThumbnali);

        // A tap opens the tabbed details screen and passes every field as an extra, with readState
        // fixed at 1.
        viewHolder.cardView.setOnClickListener(view -> {
            Intent intent = new Intent(context, ActivityDetailsTabbed.class);
            intent.putExtra("id", dataBooksWhileRead.getmID());
            intent.putExtra("readState", 1);
            intent.putExtra("estimatedEndTime", dataBooksWhileRead.getEstimatedEndTime());
            intent.putExtra("author", dataBooksWhileRead.getmAuthor());
            intent.putExtra("title", dataBooksWhileRead.getmTitle());
            intent.putExtra("pages_count", dataBooksWhileRead.getmPageCount());
            intent.putExtra("start_date", dataBooksWhileRead.getmStartDate());
            intent.putExtra("end_date", dataBooksWhileRead.getmEndDate());
            intent.putExtra("is_finished", dataBooksWhileRead.getIsFinished());
            intent.putExtra("current_page", dataBooksWhileRead.getmCurentPageCount());
            intent.putExtra("is_full_date", dataBooksWhileRead.getIsFullDate());
            intent.putExtra("rate_value", dataBooksWhileRead.getRatingBook());
            // If startActivity throws a RuntimeException with the cover bytes attached, the catch
            // drops only the image extra and starts the same intent again, so the details screen
            // still opens without the cover.
            try {
                intent.putExtra("image_byte", dataBooksWhileRead.getmImageByte());
                context.startActivity(intent);
            } catch (RuntimeException e) {
                intent.removeExtra("image_byte");
                context.startActivity(intent);
                // The exception is not rethrown or logged; only its stack trace is refilled.
                e.fillInStackTrace();
            }

        });

        // The long press passes the bound position to the menu; returning true consumes the event
        // so no click follows.
        viewHolder.cardView.setOnLongClickListener(view -> {
            dialog(dataBooksWhileRead, position);
            return true;
        });

    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so it shrinks while a query is active.
        return arrayFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter; by the Filter contract performFiltering runs on a worker
        // thread and publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                ArrayList<DataBooksWhileRead> result;
                if (charString.isEmpty()) {
                    result = array;
                } else {
                    ArrayList<DataBooksWhileRead> filteredList = new ArrayList<>();
                    for (DataBooksWhileRead lb : array) {
                        // A book matches when its title or author contains the query. Both sides
                        // are lower-cased, so the query "train" matches a title "Night Train". The
                        // exact-case checks are kept as further alternatives.
                        if (lb.getmTitle().toLowerCase().contains(charString.toLowerCase())
                                || lb.getmTitle().contains(constraint)
                                || lb.getmAuthor().toLowerCase().contains(charString.toLowerCase())
                                || lb.getmAuthor().contains(constraint)) {
                            filteredList.add(lb);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // The result list replaces the displayed list and the whole RecyclerView is
                // redrawn.
                arrayFiltered = (ArrayList<DataBooksWhileRead>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Menu items 0 and 1 are always added, and items 2 and 3 only when getIsFinished returns 1.
     * The click index maps directly to this insertion order, so reordering the adds changes which
     * branch each item triggers.
     */
    private void dialog(final DataBooksWhileRead dataBooksWhileRead, int pos) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(dataBooksWhileRead.getmAuthor());

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.select_dialog_singlechoice);

        arrayAdapter.add(context.getString(R.string.delete));
        arrayAdapter.add(context.getString(R.string.edit_book));
        if (dataBooksWhileRead.getIsFinished() == 1) {
            arrayAdapter.add(context.getString(R.string.book_eddit_current_page_number));
            arrayAdapter.add(context.getString(R.string.book_abond_select_dialog));
        }

        builder1.setAdapter(arrayAdapter, (dialog, which) -> {
            if (which == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.book_delete_dialog_messsage) + " " + dataBooksWhileRead.getmAuthor());
                builder.setTitle(context.getString(R.string.delete));
                builder.setPositiveButton(context.getString(R.string.delete), (dialog1, which1) -> {
                    // The row is removed from the displayed list by position and from the full
                    // list by object. The range notice then lets the following rows rebind with
                    // their shifted positions.
                    arrayFiltered.remove(pos);
                    array.remove(dataBooksWhileRead);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos, arrayFiltered.size());


                    // The local delete runs whether or not the user is logged in; remote handling
                    // follows only for logged-in users.
                    dataBaseHelperBooks.deleteBook(dataBooksWhileRead.getmID());
                    Toast.makeText(context, context.getString(R.string.data_synchronization), Toast.LENGTH_SHORT).show();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // If the network is available, SyncDelete is started at once with the id and
                    // title. Otherwise the id is queued with flag 1, while the page and abandon
                    // paths below queue with flag 0.
                    Boolean is_logged = sp.getBoolean("is_logged", false);
                    if (is_logged) {
                        if (Functions.isNetworkAvailable(context)) {
                            new SyncDelete(context, dataBooksWhileRead.getmID(), dataBooksWhileRead.getmTitle());
                        } else {
                            SyncToOflline syncToOffline = new SyncToOflline();
                            syncToOffline.insertBookToSync(context, dataBooksWhileRead.getmID(), 1);
                            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }

                });
                // A null listener means Cancel only dismisses the confirmation.
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                builder.show();
            }
            // Edit opens the add-book screen in edit mode, identified only by the book id.
            if (which == 1) {
                Intent eddit = new Intent(context, ActivityAddBook.class);
                eddit.putExtra("edit_mode", true);
                eddit.putExtra("id", dataBooksWhileRead.getmID());
                context.startActivity(eddit);
            }

            if (which == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The dialog view is inflated with no parent because AlertDialog supplies its own
                // container.
                @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.custom_dialog, null);
                builder.setView(promptsView);
                final TextView tvErrorCurPages = promptsView.findViewById(R.id.tvErrorCurPages);
                tvErrorCurPages.setVisibility(View.GONE);

                final EditText putSoldEditText = promptsView.findViewById(R.id.edit1);
                // The current page is shown as a hint, so the field starts empty and must be typed
                // into.
                putSoldEditText.setHint(String.valueOf(dataBooksWhileRead.getmCurentPageCount()));

                // The empty listener only makes the positive button exist; getButton below can
                // fetch it only after show().
                builder.setPositiveButton(context.getString(R.string.save), (dialog1, which1) -> {});
                builder.setNegativeButton(context.getString(R.string.cancel), null);


                final AlertDialog dial = builder.create();
                dial.show();

                // Replaced after show() so the dialog stays open on invalid input
                Button button = dial.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Nothing happens while the field is empty per Functions.isEmpty, and the
                        // dialog stays open.
                        if (!Functions.isEmpty(putSoldEditText)) {
                            int newPage = Integer.valueOf(putSoldEditText.getText().toString());
                            int currentPage = dataBooksWhileRead.getmCurentPageCount();

                            // A page is saved only when it is from 1 to total minus one. With 320
                            // pages, 150 is saved, 320 takes the next branch and 400 takes the
                            // error branch. Zero or a negative number matches no branch and leaves
                            // the dialog open with no message.
                            if (newPage > 0 && newPage < dataBooksWhileRead.getmPageCount() && currentPage < dataBooksWhileRead.getmPageCount()) {


                                // The new page is stored with a fresh timestamp; res reports
                                // whether the update succeeded.
                                boolean res = dataBaseHelperBooks.updateCurrentPage(dataBooksWhileRead.getmID(), newPage, Variables.getTimeStampString());
                                dataBaseHelperBooks.close();

                                if (res) {

                                    // The in-memory item is updated before notifying. The payload
                                    // is ignored by the two-argument onBindViewHolder, so the row
                                    // is fully rebound from the new value.
                                    dataBooksWhileRead.setmCurentPageCount(newPage);
                                    notifyItemChanged(pos, newPage);
                                    Toast.makeText(context, context.getString(R.string.data_synchronization), Toast.LENGTH_SHORT).show();

                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                    boolean is_logged = sp.getBoolean("is_logged", false);
                                    if (is_logged) {
                                        if (Functions.isNetworkAvailable(context)) {
                                            new Sync(context, dataBooksWhileRead.getmID());
                                        } else {
                                            SyncToOflline syncToOffline = new SyncToOflline();
                                            syncToOffline.insertBookToSync(context, dataBooksWhileRead.getmID(), 0);
                                            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, R.string.data_save_error, Toast.LENGTH_SHORT).show();
                                }
                                // The dialog closes after a save attempt whether or not the
                                // database write succeeded.
                                dial.dismiss();
                            } else if (newPage == dataBooksWhileRead.getmPageCount()) {

                                // Typing exactly the total page count saves nothing here; a long
                                // toast shows and the edit screen opens instead.
                                Toast.makeText(context, context.getResources().getString(R.string.books_w_read_dialog_read_book_toast_msg), Toast.LENGTH_LONG).show();
                                Intent eddit = new Intent(context, ActivityAddBook.class);
                                eddit.putExtra("edit_mode", true);
                                eddit.putExtra("id", dataBooksWhileRead.getmID());
                                context.startActivity(eddit);
                                dial.dismiss();
                            } else if (newPage > dataBooksWhileRead.getmPageCount()) {
                                // A page above the total resets the field to the total and shows
                                // an error built from the total and the typed value, keeping the
                                // dialog open. With 320 pages and 400 typed, the field becomes
                                // 320, so pressing Save again takes the equal-to-total branch.
                                putSoldEditText.setText(String.valueOf(dataBooksWhileRead.getmPageCount()));
                                tvErrorCurPages.setVisibility(View.VISIBLE);
                                tvErrorCurPages.setText(String.format(context.getResources().getString(R.string.book_w_read_dialog_max_pgs_error), dataBooksWhileRead.getmPageCount(), newPage));

                            }
                        }
                    }
                });

            }
            // Abandoning asks for confirmation first. It then calls abandonBook with the id, the
            // value 4, a timestamp, the total and current pages and the start date.
            if (which == 3) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.book_abond_confirm_dialog)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                boolean res = dataBaseHelperBooks.abandonBook(dataBooksWhileRead.getmID(), 4, Variables.getTimeStampString(), dataBooksWhileRead.getmPageCount(), dataBooksWhileRead.getmCurentPageCount(), dataBooksWhileRead.getmStartDate());

                                // Only a successful update syncs and removes the row. On failure
                                // the row stays in both lists and only an error toast appears.
                                if (res) {

                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                    boolean is_logged = sp.getBoolean("is_logged", false);
                                    if (is_logged) {
                                        if (Functions.isNetworkAvailable(context)) {
                                            new Sync(context, dataBooksWhileRead.getmID());
                                        } else {
                                            SyncToOflline syncToOffline = new SyncToOflline();
                                            syncToOffline.insertBookToSync(context, dataBooksWhileRead.getmID(), 0);
                                            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // The row is removed the same way as in delete, after the sync
                                    // step and the success toast.
                                    Toast.makeText(context, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                                    arrayFiltered.remove(pos);
                                    array.remove(dataBooksWhileRead);
                                    notifyItemRemoved(pos);
                                    notifyItemRangeChanged(pos, arrayFiltered.size());
                                } else {
                                    Toast.makeText(context, R.string.eror_while_updating_data, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();

            }
        });
        // The menu dialog is built and shown only after every item and the click handler are set.
        AlertDialog del = builder1.create();
        del.show();
    }

    /**
     * Caches each card's views once per inflated item, so binding does not repeat findViewById
     * lookups.
     */
    class ViewHolderWhileRead extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mAutor;
        private TextView mUnsyncTextView;
        private TextView isInRead;
        private ImageView ivThumbnali;
        private CardView cardView;
        private TextView tvRemaningPages;
        private NumberProgressBar bookProgressBar;
        private TextView tvStartDate;
        private TextView tvEstimatedEnd;

        ViewHolderWhileRead(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.book_list_title);
            mAutor = itemView.findViewById(R.id.book_list_author);
            mUnsyncTextView = itemView.findViewById(R.id.tvUnsync);
            isInRead = itemView.findViewById(R.id.book_list_isNotFinish);
            ivThumbnali = itemView.findViewById(R.id.imageViewThumbnali);
            cardView = itemView.findViewById(R.id.carddViewMain);
            tvRemaningPages = itemView.findViewById(R.id.tvRemaningPages);
            bookProgressBar = itemView.findViewById(R.id.bookProgressBar);
            tvStartDate = itemView.findViewById(R.id.tvStartDate);
            tvEstimatedEnd = itemView.findViewById(R.id.tvEstimatedEnd);
        }
    }
}
