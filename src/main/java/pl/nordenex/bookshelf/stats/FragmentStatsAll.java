/*
 * Shows reading statistics as cards, for one calendar year or for the whole history, computed from
 * the books database. onCreateView decides whether to show an ad, then calls getData once so the
 * year list is filled before the spinner adapter is built over it. Choosing a spinner entry, or a
 * refreshRecyclerConnector call, reruns getData. getData makes three passes: one over every book
 * for totals, one to find the oldest year for the spinner, and one query per month for records. It
 * then hands the cards to a grid adapter.
 */
package pl.nordenex.bookshelf.stats;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.stats.adapter.RecyclerViewAdapterStats;
import pl.nordenex.bookshelf.stats.object.DataStats;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentStatsAll extends Fragment implements Functions.LoadData {

    private Spinner spinner;
    private Context context;
    private View view;
    private SimpleDateFormat simpleDateFormat;
    private ArrayList<String> yearsList;
    private int year;
    /**
     * Running totals kept as fields: getData adds to them and sets them back to zero at its end,
     * so each call starts from zero only because of that reset.
     */
    private int readDone, pagesCount, inReadC, pagesReaded = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_stats_all, container, false);

        context = view.getContext();
        spinner = view.findViewById(R.id.spinnerSelectYear);

        AdView mAdView = view.findViewById(R.id.adView);
        // The ad stays hidden only when both checks pass; otherwise it is shown and a request is
        // loaded.
        if (Functions.isAppInstalled(context) && Functions.verifyInstallerId(context)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        yearsList = new ArrayList<>();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        year = Calendar.getInstance().get(Calendar.YEAR);
        // Either branch in getData turns this argument into cY = "1970", which the rest of getData
        // treats as the whole history, ending at December 31 of the current year.
        getData("1970");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, yearsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String year = adapterView.getSelectedItem().toString();
                getData(year);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        return view;
    }

    private void getData(String currentYear) {

        DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(context);
        Cursor cursor = dataBaseHelperBooks.getAllBooksData();
        DataStats dataStats;
        ArrayList<DataStats> dataStatsList = new ArrayList<>();

        // "1970" stands for the whole reading history
        String cY;
        int cY2;
        // The all-time label maps to "1970"; any other entry must be a number, or Integer.valueOf
        // throws NumberFormatException.
        if (currentYear.equals(getString(R.string.stats_everything))) {
            cY = "1970";
            cY2 = 0;
        } else {
            cY = currentYear;
            cY2 = Integer.valueOf(currentYear);
        }

        Date firstDay = null;
        Date lastDay = null;
        Date d;

        String data = cY + "-01-01";
        while (cursor.moveToNext()) {
            try {
                // The window runs from January 1 of cY to December 31 of the same year, or, for
                // "1970", to December 31 of the current year; for 2021 that is 2021-01-01 to
                // 2021-12-31.
                firstDay = simpleDateFormat.parse(data);
                if (cY.equals("1970")) {
                    lastDay = simpleDateFormat.parse(year + "-12-31");
                } else {
                    lastDay = simpleDateFormat.parse(cY + "-12-31");
                }

                // Column 9 decides how a row counts: 0 uses the date in column 7 and adds to
                // readDone, 1 uses the date in column 6 and adds to inReadC, and other values are
                // ignored.
                int readed = cursor.getInt(9);
                if (readed == 0) {
                    String dIA = cursor.getString(7);
                    // A date string that does not match yyyy-MM-dd throws ParseException, caught
                    // below, so the row is skipped.
                    d = simpleDateFormat.parse(dIA);
                    // && binds tighter than ||, so a date counts when it lies after January 1 and
                    // not after December 31, or when it equals January 1; with 2021, both
                    // 2021-01-01 and 2021-12-31 count.
                    if (d.after(firstDay) && !d.after(lastDay) || d.equals(firstDay)) {
                        pagesCount += cursor.getInt(3);
                        // A finished row adds column 3 to both totals. A row in progress adds
                        // column 4 to pagesCount only.
                        pagesReaded += cursor.getInt(3);
                        readDone++;
                    }
                } else if (readed == 1) {
                    String dB = cursor.getString(6);
                    // Here any exception skips only this row after printing its id, name, date and
                    // state, and the loop goes on.
                    try {
                        Date date = simpleDateFormat.parse(dB);
                        // The start comparison is strict, so a date on January 1 is not counted
                        // here, unlike the check above.
                        if (date.after(firstDay) && !date.after(lastDay)) {
                            pagesCount += cursor.getInt(4);
                            inReadC++;
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        System.out.println("id: " + cursor.getInt(0) + " name: + id: " + cursor.getString(1) + "date: " + cursor.getString(6) + " read state: " + cursor.getInt(9));
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        double av = 0;
        if (pagesReaded > 0 && readDone > 0) {
            // Both operands are int, so the division truncates before widening: 1000 pages over 3
            // books gives 333, shown as "333.0". The guard avoids division by zero.
            av = pagesReaded / readDone;
        }

        // Four type 0 cards follow, in this order: finished books, pages, average length and books
        // in progress; their last two arguments are empty.
        dataStats = new DataStats(
                0,
                getString(R.string.stats_readed_book_title),
                getString(R.string.stats_all_books),
                String.valueOf(readDone),
                "",
                ""
        );
        dataStatsList.add(dataStats);
        dataStats = new DataStats(
                0,
                getString(R.string.stats_readed_pages_title),
                getString(R.string.stats_all_pages),
                String.valueOf(pagesCount),
                "",
                ""
        );
        dataStatsList.add(dataStats);
        dataStats = new DataStats(
                0,
                getString(R.string.avf_book_lenght),
                getString(R.string.stats_all_pages),
                String.valueOf(av),
                "",
                ""
        );
        dataStatsList.add(dataStats);
        dataStats = new DataStats(
                0,
                getString(R.string.curr_read_books),
                getString(R.string.stats_all_books),
                String.valueOf(inReadC),
                "",
                ""
        );
        dataStatsList.add(dataStats);

        int maxBooks = 0;
        int currentYear1 = Calendar.getInstance().get(Calendar.YEAR);
        int oldestYear = 1970;
        // The loop keeps the year from column 7 of the last row whose date parses; with no such
        // row, oldestYear stays 1970.
        Cursor cursor2 = dataBaseHelperBooks.selectOldesBook(0);
        while (cursor2.moveToNext()) {

            String d2 = cursor2.getString(7);
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date readedDate = simpleDateFormat.parse(d2);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(readedDate);

                oldestYear = calendar.get(Calendar.YEAR);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Rebuilt on every call: the all-time label first, then each year from oldestYear up to
        // the current one, so oldest 2019 in 2021 gives [all, 2019, 2020, 2021]. The spinner's
        // adapter was built over this same list.
        yearsList.clear();
        yearsList.add(getString(R.string.stats_everything));
        for (int i = oldestYear; i <= currentYear1; i++) {
            yearsList.add(String.valueOf(i));
        }

        // From here on, a single selected year narrows the month loop to that year; for all time
        // it covers oldestYear through the current year.
        if (!cY.equals("1970")) {
            oldestYear = cY2;
            currentYear1 = cY2;
        }

        // Integer.MAX_VALUE marks that no shortest book has been found yet, so the first
        // qualifying book always replaces it; it is set back to 0 below if nothing qualified.
        int bPages = Integer.MAX_VALUE;
        int lBPages = 0;
        int pPages = 0;

        String pYear = "";
        String bYear = "";

        String lBAuthor = "";
        String lBTitle = "";

        String sBAuthor = "";
        String sBTitle = "";


        for (int i = oldestYear; i <= currentYear1; i++) {
            for (int j = 1; j <= 12; j++) {
                String yearStr;
                // Months are padded to two digits, so j = 3 gives "2021-03" and j = 11 gives
                // "2021-11"; selectPerYear receives this year-month string.
                if (j >= 10) {
                    yearStr = i + "-" + j;
                } else {
                    yearStr = i + "-0" + j;
                }
                Cursor cursor3 = dataBaseHelperBooks.selectPerYear(yearStr);
                int pagesCounter = 0;
                int booksC = 0;
                while (cursor3.moveToNext()) {
                    booksC++;
                    int readState = cursor3.getInt(9);
                    // State 0 rows add their column 3 page count to the month total; every other
                    // state adds column 4 instead.
                    if (readState == 0) {
                        pagesCounter += cursor3.getInt(3);

                        // Only state 0 rows with more than one page take part in the longest and
                        // shortest book records. The comparisons are strict, so on a tie the book
                        // met first keeps the record.
                        if (cursor3.getInt(3) > 1) {
                            int lb = cursor3.getInt(3);
                            int sb = cursor3.getInt(3);

                            String bA = cursor3.getString(2);
                            String bT = cursor3.getString(1);

                            if (bPages > sb) {
                                bPages = sb;
                                sBTitle = bT;
                                sBAuthor = bA;
                            }

                            if (lBPages < lb) {
                                lBPages = lb;
                                lBTitle = bT;
                                lBAuthor = bA;
                            }
                        }

                    } else {
                        pagesCounter += cursor3.getInt(4);
                    }
                }

                // maxBooks holds the highest book count in any month, counting rows of every read
                // state. The first month that reaches a value keeps it.
                if (maxBooks < booksC) {
                    maxBooks = booksC;
                    bYear = yearStr;
                }

                // The strict comparison keeps the first month with the highest page total; a month
                // with zero pages never sets pYear.
                if (pPages < pagesCounter) {
                    pPages = pagesCounter;
                    pYear = yearStr;
                }

                cursor3.close();
            }
        }

        if (bPages == Integer.MAX_VALUE) bPages = 0;

        // This local yyyy-MM format shadows the yyyy-MM-dd field for the rest of the method. The
        // second format prints a standalone month name and year, such as "March 2021" in an
        // English locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

        try {
            // If no month had any book, bYear is still empty and parsing throws; the same holds
            // for pYear. Both cards are built only after both parses, so either failure drops
            // both.
            Date bDay = simpleDateFormat.parse(bYear);
            Date pDay = simpleDateFormat.parse(pYear);
            dataStats = new DataStats(
                    1,
                    getString(R.string.stats_the_most_books),
                    getString(R.string.stats_all_books),
                    String.valueOf(maxBooks),
                    getString(R.string.ib) + " " + simpleDateFormat2.format(bDay),
                    "elo"
            );
            dataStatsList.add(dataStats);
            dataStats = new DataStats(
                    1,
                    getString(R.string.stats_the_most_pages),
                    getString(R.string.stats_all_pages),
                    String.valueOf(pPages),
                    getString(R.string.ib) + " " + simpleDateFormat2.format(pDay),
                    "elo"
            );
            dataStatsList.add(dataStats);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Type 2 cards add the record book's author and title; with no qualifying book both are
        // empty and the page count is 0.
        dataStats = new DataStats(
                2,
                getString(R.string.longest_readed_book),
                getString(R.string.stats_all_pages),
                String.valueOf(lBPages),
                lBAuthor,
                lBTitle
        );
        dataStatsList.add(dataStats);
        dataStats = new DataStats(
                2,
                getString(R.string.shortest_readed_book),
                getString(R.string.stats_all_pages),
                String.valueOf(bPages),
                sBAuthor,
                sBTitle
        );
        dataStatsList.add(dataStats);

        DecimalFormat natFormat = new DecimalFormat("#.0");
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
        sym.setDecimalSeparator(',');
        natFormat.setDecimalFormatSymbols(sym);

        RecyclerView rv = view.findViewById(R.id.recycler_grid_stats_all);
        rv.setLayoutManager(new GridLayoutManager(context, 2));

        RecyclerViewAdapterStats recyclerViewAdapterStats = new RecyclerViewAdapterStats(context, dataStatsList, cY);
        recyclerViewAdapterStats.notifyDataSetChanged();
        rv.setAdapter(recyclerViewAdapterStats);

        inReadC = 0;
        readDone = 0;
        pagesCount = 0;
        pagesReaded = 0;
    }

    @Override
    public void refreshRecyclerConnector(String year) {
        getData(year);
    }
}
