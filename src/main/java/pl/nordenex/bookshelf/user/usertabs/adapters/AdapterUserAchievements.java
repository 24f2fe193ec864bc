/*
 * Supplies a RecyclerView with one row per DataTemplate entry, each row being a single text view
 * that shows the entry's title with its count appended. The list passed to the constructor is kept
 * by reference and read on every bind, so the owner must call a notify method after changing it.
 */
package pl.nordenex.bookshelf.user.usertabs.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.DataTemplate;

public class AdapterUserAchievements extends RecyclerView.Adapter<AdapterUserAchievements.ViewHolder> {

    private Context context;
    private ArrayList<DataTemplate> arrayList;

    public AdapterUserAchievements(ArrayList<DataTemplate> arrayList, Context context) {
        this.context = context;
        this.arrayList = arrayList;
    }


    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.achievments_recycler_item_view, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DataTemplate dataTemplate = arrayList.get(holder.getAdapterPosition());
        // Plain concatenation with no separator: a count of 5 is joined straight onto the title,
        // so any spacing must come from the title itself.
        holder.Title.setText(dataTemplate.getTitle() + dataTemplate.getCount());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView Title;

        ViewHolder(View itemView) {
            super(itemView);
            Title = itemView.findViewById(R.id.tvSmallInfo);
        }

    }
}
