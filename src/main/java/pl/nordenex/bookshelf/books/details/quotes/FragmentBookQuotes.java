/*
 * Shows the quotes saved for one book as a scrolling list. The book id comes from the fragment
 * arguments. When the view is created and again when the fragment resumes, the views are looked up
 * afresh and a background task reads that book's quotes from the database. The task builds a new
 * list and hands it to a new ListAdapterQuotes. When the book has no quotes, an empty-state title
 * and an add button appear instead, and the button asks the host activity to add a quote.
 */
package pl.nordenex.bookshelf.books.details.quotes;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

public class FragmentBookQuotes extends Fragment {
    /**
     * Replaced by each load, and the adapter receives this same list object, so changes made by
     * the adapter show here too.
     */
    private ArrayList<DataQuotes> arrayList;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TextView textViewEmptyTitle;
    private Button buttonAdd;
    private int selectedID;
    private ConstraintLayout loadingData;
    private Context mContext;

    private View view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_book_quotes, container, false);
        mContext = view.getContext();
        // Requires an arguments bundle holding the book id; with no bundle this call throws.
        selectedID = getArguments().getInt("id");
        initializeViews();
        new loadQuotes().execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views and quotes are reloaded on resume so the list reflects any changes made while the
        // fragment was in the background.
        initializeViews();
        new loadQuotes().execute();
    }

    private void initializeViews() {
        loadingData = view.findViewById(R.id.loadingData);
        recyclerView = view.findViewById(R.id.rvQuotes);
        linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Reversed layout combined with stack-from-end shows the last row returned by the cursor
        // first, at the top of the list.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        textViewEmptyTitle = view.findViewById(R.id.textViewEmptyTitle);
        buttonAdd = view.findViewById(R.id.buttonAdd);
    }

    private class loadQuotes extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingData.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            arrayList = new ArrayList<>();
            // Columns are read by position: 0 id, 1 book id, 2 page, 3 quote text, the order
            // DataQuotes' constructor expects.
            Cursor cursor = dataBaseHelperBooks.getQuotes(selectedID);
            while (cursor.moveToNext()) {
                arrayList.add(new DataQuotes(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread only after doInBackground has finished, so the list is
            // complete before the adapter sees it.
            ListAdapterQuotes listAdapter = new ListAdapterQuotes(arrayList, mContext);
            recyclerView.setAdapter(listAdapter);
            loadingData.setVisibility(View.GONE);

            // Visibility is set in both branches because the same views are reused across reloads
            // and may still show the previous state.
            if (arrayList.isEmpty()) {
                textViewEmptyTitle.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
                // The host activity must be ActivityDetailsTabbed; any other host makes this cast
                // fail when the button is tapped.
                buttonAdd.setOnClickListener(v -> ((ActivityDetailsTabbed) getActivity()).addQuote());
            } else {
                textViewEmptyTitle.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.GONE);
            }
        }
    }
}
