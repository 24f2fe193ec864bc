/*
 * Lists the books whose column 9 equals 1, each with an estimated end date string computed in the
 * background. LoadBooksData loads them on view creation and on every resume, sorts them on the UI
 * thread and shows them through a new ListAdapterBooksWhileRead. The FAB menu and the empty-state
 * button open ActivityAddBook for manual or scanner entry. The host can narrow the shown list with
 * filterAdapter. An ad banner loads unless both install checks pass.
 */
package pl.nordenex.bookshelf.books.tabs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.FragmentDialogAddBook;
import pl.nordenex.bookshelf.books.adapters.ListAdapterBooksWhileRead;
import pl.nordenex.bookshelf.books.objects.DataBooksWhileRead;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.GetEstimatedBookEnd;

public class FragmentBookInReadTab extends Fragment {

    private View view;
    private RecyclerView recyclerView;
    private Context mContext;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private ArrayList<DataBooksWhileRead> arrayList;
    private ListAdapterBooksWhileRead listAdapter;
    private LinearLayoutManager linearLayoutManager;
    private FloatingActionMenu fab;
    private TextView textViewEmptyTitle;
    private Button buttonAdd;


    /**
     * The null check turns calls made before the first load finishes into no-ops.
     */
    public void filterAdapter(String filter) {
        if (listAdapter != null) listAdapter.getFilter().filter(filter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No onActivityResult is overridden here, so returning from ActivityAddBook refreshes the
        // list only through this reload.
        new LoadBooksData(2).execute();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_books_main, container, false);
        mContext = view.getContext();//Zapisanie referencji do Contextu

        //======================AD VIEW===============================
        AdView mAdView = view.findViewById(R.id.adView);
        // The banner is hidden only when both checks return true; otherwise a fresh ad request is
        // loaded.
        if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        initializeViews();
        new LoadBooksData(2).execute();
        return view;
    }

    private void initializeViews() {
        //==================RECYCLERVIEW==================================
        recyclerView = view.findViewById(R.id.recyclerview_books_main);

        linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverseLayout the last element of arrayList is drawn at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        //==============================================================

        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        fab = view.findViewById(R.id.fabAddBook);
        textViewEmptyTitle = view.findViewById(R.id.textViewEmptyTitle);
        buttonAdd = view.findViewById(R.id.buttonAdd);
        listeners(); //FAB and button click listeners
    }

    /**
     * which picks the sort: 1 sorts by end date, 2 by start date, and any other value leaves the
     * load order. Every instance created in this class passes 2.
     */
    private class LoadBooksData extends AsyncTask<Void, Void, Void> {

        private int which;
        /**
         * Overwritten for each row and read only inside the loop.
         */
        private int globalReadState;
        private ArrayList<DataBooksWhileRead> books;

        LoadBooksData(int which) {
            this.which = which;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            books = new ArrayList<>();
            Cursor res = dataBaseHelperBooks.getAllBooksData();
            while (res.moveToNext()) {
                globalReadState = res.getInt(9);
                if (globalReadState == 1) {
                    // The estimate uses columns 6, 4 and 3 with the "yyyy-MM-dd" pattern, the same
                    // pattern onPostExecute parses, so these strings can be compared there.
                    String mEndDate = new GetEstimatedBookEnd().GetEstimatedBookEndAsString(mContext, res.getString(6), res.getInt(4), res.getInt(3), "yyyy-MM-dd");
                    // The estimated string is passed as both of the last two constructor
                    // arguments.
                    books.add(new DataBooksWhileRead(res.getInt(0), res.getString(1), res.getString(2), res.getInt(3), res.getInt(4), res.getInt(5), res.getString(6), res.getString(7), res.getBlob(8), res.getInt(9), res.getFloat(10), Long.valueOf(res.getString(11)), mEndDate, mEndDate));
                }
            }
            dataBaseHelperBooks.close();
            res.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            arrayList = books;

            // One formatter is shared by both comparators; SimpleDateFormat is not thread-safe,
            // but the sort runs only on the UI thread.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (which == 1) {
                Collections.sort(arrayList, (one, two) -> {
                    try {
                        // A pair where either date is that literal compares as 0, and so does a
                        // pair where either string fails to parse.
                        if (one.getmEndDate().equals("DATA ROZPOCZĘCIA") || two.getmEndDate().equals("DATA ROZPOCZĘCIA")) {
                            return 0;
                        } else {
                            // Sorts ascending by parsed date, so with the reversed layout the
                            // latest date is drawn at the top.
                            return df.parse(one.getmEndDate()).compareTo(df.parse(two.getmEndDate()));
                        }
                    } catch (ParseException e) {
                        return 0;
                    }
                });
            } else if (which == 2) {
                //If there are temporal variables for mStartDate or mEndDate I cant sort.
                try {
                    Collections.sort(arrayList, (one, two) -> {
                        try {
                            if (one.getmStartDate().equals("DATA ROZPOCZĘCIA") || two.getmStartDate().equals("DATA ROZPOCZĘCIA")) {
                                return 0;
                            } else {
                                return df.parse(one.getmStartDate()).compareTo(df.parse(two.getmStartDate()));
                            }
                        } catch (ParseException e) {
                            return 0;
                        }
                    });
                } catch (ConcurrentModificationException e) {
                    e.fillInStackTrace();
                }

            }

            // A new adapter replaces the old one on each load, so a filter applied through
            // filterAdapter to the previous adapter does not carry over.
            listAdapter = new ListAdapterBooksWhileRead(arrayList, mContext);
            recyclerView.setAdapter(listAdapter);

            // The empty-state text and add button show only when the loaded list is empty.
            if (arrayList.isEmpty()) {
                //no books to show
                textViewEmptyTitle.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
            } else {
                textViewEmptyTitle.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.GONE);
            }
        }
    }


    private void openFragment() {

        Bundle args = new Bundle();
        args.putBoolean("opened_from", true);
        FragmentManager fm = getFragmentManager();
        FragmentDialogAddBook dialogFragment = new FragmentDialogAddBook();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeDialogFragment);
        dialogFragment.setArguments(args);
        dialogFragment.show(fm, "");
        dialogFragment.setOnDismissListener(dialog -> new LoadBooksData(2).execute());

    }

    private void listeners() {

        //================================================Set FAB
        //OnClick listener for floating action button
        fab.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean b) {
                if (b) {
                    fab.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.red));
                } else {
                    fab.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.colorAccent));
                }
            }
        });

        fab.setClosedOnTouchOutside(true);
        FloatingActionButton fabAddManually = view.findViewById(R.id.fabAddManually);
        fabAddManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual entry sends opened_from true and open_with_scanner false, under
                // request code 17.
                Intent intent = new Intent(mContext, ActivityAddBook.class);
                intent.putExtra("opened_from", true);
                intent.putExtra("open_with_scanner", false);
                startActivityForResult(intent, 17);
                fab.close(true);
            }
        });
        FloatingActionButton fabAddByISBN = view.findViewById(R.id.fabAddByISBN);
        fabAddByISBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Checking network connecvtion
                if (Functions.isNetworkAvailable(mContext)) {
                    Intent intent = new Intent(mContext, ActivityAddBook.class);
                    intent.putExtra("opened_from", false);
                    intent.putExtra("open_with_scanner", true);
                    startActivityForResult(intent, 17);
                    fab.close(true);
                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        //================================================End Set FAB

        buttonAdd.setOnClickListener(view -> {
            // Sends only opened_from and uses startActivity, so a result is never delivered; the
            // list refreshes through onResume.
            Intent intent = new Intent(mContext, ActivityAddBook.class);
            intent.putExtra("opened_from", true);
            startActivity(intent);
        });
    }
}
