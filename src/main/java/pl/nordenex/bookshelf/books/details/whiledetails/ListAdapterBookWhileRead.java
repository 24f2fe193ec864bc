/*
 * Shows a list of label and value pairs, one row per DataDetailWRead, using the while-read item
 * layout. Rows are display-only: binding copies the title and details into two text views and sets
 * no listeners. The list is held by reference, so items added to it later appear only after the
 * caller notifies the adapter.
 */
package pl.nordenex.bookshelf.books.details.whiledetails;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;

public class ListAdapterBookWhileRead extends RecyclerView.Adapter<ListAdapterBookWhileRead.ViewHolder> {

    private ArrayList<DataDetailWRead> arrayList;
    private Context mContext;

    public ListAdapterBookWhileRead(ArrayList<DataDetailWRead> data, Context mContext) {
        this.mContext = mContext;
        this.arrayList = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_while_read_data_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Reads the item at the holder's current adapter position rather than the position
        // argument.
        final DataDetailWRead selectedData = arrayList.get(holder.getAdapterPosition());
        holder.tvTitle.setText(selectedData.getTitle());
        holder.tvDetails.setText(selectedData.getDetails());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvDetails;

        /**
         * Both text views are found once per inflated row, so each bind only sets text.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDetails = itemView.findViewById(R.id.tvDetails);
        }
    }
}
