/*
 * Binds a list of DataBooksISBN records to RecyclerView rows, one inflated row per item, filling
 * title, author, ISBN and page count. A scan count is shown only when Functions.isAppInstalled
 * returns true for the stored context. The adapter keeps the caller's list reference, so row count
 * and contents follow that list.
 */
package pl.nordenex.bookshelf.books.serverisbn;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class ListAdapterISBN extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<DataBooksISBN> arrayList;

    public ListAdapterISBN(Context mContext, ArrayList<DataBooksISBN> list) {
        arrayList = list;
        context = mContext;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params while leaving RecyclerView to attach it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_adapter_books_added_by_isbn, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder holderView = (ViewHolder) holder;
        // The row is looked up by the position argument, which is current while the row binds.
        final DataBooksISBN object = arrayList.get(position);

        holderView.mAutor.setText(object.getBookAuthor());
        holderView.mIsbn.setText(String.format("ISBN: %s", object.getISBN()));
        // The label text comes from the pages_count resource, so a row reads "<label>: <count>".
        holderView.mPageCount.setText(String.format("%s: %s", context.getString(R.string.pages_count), object.getPagesCount()));
        holderView.mTitle.setText(object.getBookTitle());
        if (Functions.isAppInstalled(context)) {
            // scanned_x_times is used as the format string itself, so it must contain one
            // specifier for the scan count.
            holderView.mScannCount.setText(String.format(context.getString(R.string.scanned_x_times), object.getScannCount()));
            holderView.mScannCount.setVisibility(View.VISIBLE);
        } else {
            // Both branches set text and visibility, so a recycled holder never keeps state from
            // the other branch.
            holderView.mScannCount.setText("");
            holderView.mScannCount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, mAutor, mPageCount, mScannCount, mIsbn;

        ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.tvTitle);
            mAutor = view.findViewById(R.id.tvAuthor);
            mPageCount = view.findViewById(R.id.tvPagesCount);
            mScannCount = view.findViewById(R.id.tvScannCount);
            mIsbn = view.findViewById(R.id.tvIsbn);
        }
    }
}
