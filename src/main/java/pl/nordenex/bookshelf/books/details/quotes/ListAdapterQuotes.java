/*
 * Binds each quote to a card that shows its page and text, and turns a tap on the card into an
 * edit dialog. The dialog's edit button writes the new page and text to the database and then
 * updates the in-memory item. Its delete button removes the row from the database and from the
 * list. For a logged-in user, delete then either removes the quote remotely or, when offline,
 * records it for later sync. The list object is shared with the fragment that built the adapter,
 * so removals here change that list as well.
 */
package pl.nordenex.bookshelf.books.details.quotes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.SyncDeleteQuote;
import pl.nordenex.bookshelf.sync.SyncToOfflineQuotes;
import pl.nordenex.bookshelf.utils.Functions;

public class ListAdapterQuotes extends RecyclerView.Adapter<ListAdapterQuotes.ViewHolder> {
    private ArrayList<DataQuotes> arrayList;
    /**
     * Created anew on each card tap and used by that dialog's buttons.
     */
    private DataBaseHelperBooks dataBaseHelperBooks;
    private Context mContext;

    public ListAdapterQuotes(ArrayList<DataQuotes> data, Context mContext) {
        this.mContext = mContext;
        this.arrayList = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_quotes_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The item is read at the holder's current adapter position, while the listeners below
        // keep the position passed to this bind.
        final DataQuotes selectedData = arrayList.get(holder.getAdapterPosition());
        holder.tvPageNumber.setText(selectedData.getPagesNumber());
        // Wrapped in spaced quote marks, so a stored quote abc shows as " abc ".
        holder.tvQuote.setText("\" " + selectedData.getQuote() + " \"");

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_add_quote, null);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setTitle(R.string.quote_edit_quote_dialog_title);
                TextInputLayout tilQuote = dialogView.findViewById(R.id.tilQuote);
                TextInputLayout tilPageNum = dialogView.findViewById(R.id.tilPageNum);
                // The dialog reuses the add-quote layout, prefilled with the current page and
                // quote so the user edits the existing values.
                Objects.requireNonNull(tilPageNum.getEditText()).setText(selectedData.getPagesNumber());
                Objects.requireNonNull(tilQuote.getEditText()).setText(selectedData.getQuote());
                dialogBuilder.setPositiveButton(R.string.edit, (dialog, whichButton) -> {
                    // Edit goes ahead when at least one of the two fields has text; only when both
                    // are empty is the user warned and nothing saved.
                    if (!Functions.isEmpty(Objects.requireNonNull(tilPageNum.getEditText())) ||
                            !Functions.isEmpty(Objects.requireNonNull(tilQuote.getEditText()))) {
                        // The update is keyed on quote id and book id, and the in-memory item
                        // changes only when it reports success, so list and database stay in step.
                        Boolean isEdited = dataBaseHelperBooks.updateQuote(
                                selectedData.getId(),
                                selectedData.getBookId(),
                                tilPageNum.getEditText().getText().toString(),
                                tilQuote.getEditText().getText().toString()
                        );
                        if (isEdited) {
                            Toast.makeText(mContext, R.string.update_succesfully, Toast.LENGTH_LONG).show();
                            // The item's fields are changed in place and the row is redrawn at the
                            // position captured at bind time.
                            selectedData.setQuote(tilQuote.getEditText().getText().toString());
                            notifyItemChanged(position, tilQuote.getEditText().getText().toString());
                            selectedData.setPagesNumber(tilPageNum.getEditText().getText().toString());
                            notifyItemChanged(position, tilPageNum.getEditText().getText().toString());
                        }
                    }
                    else{
                        Toast.makeText(mContext, mContext.getString(R.string.text_cant_be_empty), Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.setNeutralButton(mContext.getString(R.string.delete), (dialog, whichButton) -> {
                    // The local row is removed first, whatever the login or network state.
                    dataBaseHelperBooks.deleteQuote(selectedData.getId());
                    arrayList.remove(position);
                    notifyItemRemoved(position);
                    // Rows after the removed one shift up by one, so that range is rebound and
                    // their listeners capture their new positions.
                    notifyItemRangeChanged(position, arrayList.size());
                    // Remote deletion only applies to logged-in users. Without a network, the id
                    // is queued through SyncToOfflineQuotes and the user is told there is no connection.
                    Boolean isLogged = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_logged", false);
                    if (isLogged) {
                        if (Functions.isNetworkAvailable(mContext)) {
                            new SyncDeleteQuote(mContext, selectedData.getId());
                        } else {
                            new SyncToOfflineQuotes().insertQuoteToSync(mContext, selectedData.getId(), 1);
                            Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Cancel has no listener, so it only closes the dialog.
                dialogBuilder.setNegativeButton(mContext.getString(R.string.cancel), null);
                dialogBuilder.create().show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvPageNumber;
        private TextView tvQuote;
        private CardView cardView;

        /**
         * The page text, quote text and tappable card are looked up once per inflated row, so each
         * bind only sets values.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvPageNumber = itemView.findViewById(R.id.tvPageNumber);
            tvQuote = itemView.findViewById(R.id.tvQuote);
            cardView = itemView.findViewById(R.id.cardViewMain);
        }
    }
}
