/*
 * Computes reading statistics for the current calendar month and fills the stats screen with them.
 * onCreateView opens a cursor over all books, sets today's date fields and the first-of-month
 * reference date, binds the views, then starts LoadMonthAync. The task scans the cursor in the
 * background, totals finished and in-progress books into shared fields, and builds the list of
 * finished books. onPostExecute then writes those totals into text views, a pie chart and click
 * dialogs that open a book's details. zeroVar runs last so the shared counters start from zero on
 * the next load.
 */
package pl.nordenex.bookshelf.stats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.stats.object.DataStatsDialog;
import pl.nordenex.bookshelf.utils.Functions;

/**
 * The fields are shared between the fragment and its inner task: onCreateView and initializeView
 * set them before the task starts, doInBackground fills the counters, and onPostExecute reads them
 * on the UI thread.
 */
public class FragmentStatsMonth extends Fragment {
    Cursor cursor;
    private BarChart barChart;
    private CardView viewAvrPegesPerBook;
    private TextView shortest;
    private CardView shortCard;
    private TextView longest;
    private CardView longCard;
    private int dayOfMonth;
    private SimpleDateFormat simpleDateFormat;
    private int year, month, day;
    private String date;
    private TextView textViewPagesPerDay;
    private TextView textAvrPegesPerBook;
    private TextView textViewReadBooks;
    private TextView textViewInReadBooks;
    private TextView textViewPagesCount;
    private TextView textViewBooksMonth;
    /**
     * Running totals written by the background scan and displayed afterwards; they are plain
     * fields, so zeroVar must reset them or a second load would add onto the first.
     */
    private int readDone, inReadC, pagesCount;
    private PieChart chart;
    private CardView viewBooksPerMoth;
    private AlertDialog.Builder alertDialog;
    private Context context;
    private View view;
    /**
     * Title and id of the extreme books found by the scan, read later when the shortest or longest
     * card is tapped; zeroVar does not reset these.
     */
    private String longestTitle = "", shortestTitle = "";
    private int shortestBookId, longestBookId;

    public FragmentStatsMonth() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_stats_main, container, false);
        context = view.getContext();
        DataBaseHelperBooks db = new DataBaseHelperBooks(context);
        // The cursor stays open until the task's doInBackground walks it once and closes it, so
        // each cursor supports a single load.
        cursor = db.getAllBooksData();
        AdView mAdView = view.findViewById(R.id.adView);
        // The ad is hidden only when both Functions checks return true; otherwise an ad request is
        // built and loaded into the view.
        if (Functions.isAppInstalled(context) && Functions.verifyInstallerId(context)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added to get the human month number used in the
        // date string.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);
        // Number of days elapsed so far this month, later used as the divisor for pages per day.
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Month is not zero-padded, so March gives "-3-01"; the "yyyy-MM-dd" parser still accepts
        // the single digit.
        date =  year + "-" + month + "-01";
        initializeView();
        // The task and chart refresh start only when the fragment is attached, because
        // onPostExecute needs resources and the context.
        if (isAdded()) {
            new LoadMonthAync().execute();
            chart.refreshDrawableState();
        }
        return view;
    }

    /**
     * Binds every view the task writes to; it must run before the task starts, since onPostExecute
     * dereferences these fields.
     */
    private void initializeView() {
        textViewPagesCount = view.findViewById(R.id.tvPagesCount);
        textViewPagesPerDay = view.findViewById(R.id.textViewPagesPerDay);
        shortest = view.findViewById(R.id.tvShortBookPages);
        shortCard = view.findViewById(R.id.cardViewShortestBook);
        longest = view.findViewById(R.id.tvPagesAllCount);
        longCard = view.findViewById(R.id.cardViewLongestBook);
        textViewInReadBooks = view.findViewById(R.id.textViewInReadBooks);
        textViewReadBooks = view.findViewById(R.id.textViewReadBooks);
        textAvrPegesPerBook = view.findViewById(R.id.textAvrPegesPerBook);
        chart = view.findViewById(R.id.chart);
        textViewBooksMonth = view.findViewById(R.id.textViewBooksMonth);
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.readed_books);
        viewBooksPerMoth = view.findViewById(R.id.viewBooksPerMoth);
        viewAvrPegesPerBook = view.findViewById(R.id.viewAvrPegesPerBook);
        // The builder is shown as is; its item adapter is attached only in onPostExecute, so a tap
        // before loading finishes shows the dialog without the book list.
        viewBooksPerMoth.setOnClickListener(view -> alertDialog.show());
        barChart = view.findViewById(R.id.barChart);
        // The bar chart is never shown on this monthly screen.
        barChart.setVisibility(View.GONE);
    }

    private class LoadMonthAync extends AsyncTask<Void, Void, Void> {
        private int pagesReaded = 0;
        private int pagesRead = 0;
        private int cLongestBook = 0;
        /**
         * Integer.MAX_VALUE marks "no finished book yet"; onPostExecute checks this value to
         * decide whether to show a page count or no data.
         */
        private int cShortestBook = Integer.MAX_VALUE;


        private List<Map<String, String>> itemList;
        private SimpleAdapter adapter;
        private Map<String, String> map;
        private List<Integer> list;
        private ArrayAdapter<DataStatsDialog> readedBooks;

        private ArrayList<PieEntry> entries;
        private PieDataSet pieDataSet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The ArrayAdapter serves here only as an ordered holder of finished books, which is
            // later turned into the dialog's rows.
            readedBooks = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
            list = new ArrayList<>();
            itemList = new ArrayList<>();
            entries = new ArrayList<>();
            try {

                Date refDate = simpleDateFormat.parse(date);

                while (cursor.moveToNext()) {
                    Date cDate;
                    // Column 7 holds the date of finished books, column 9 the read state, column 3
                    // the page count and column 0 the book id.
                    String cDateString = cursor.getString(7);
                    int readState = cursor.getInt(9);
                    // Read state 0 counts a book as finished this month, and read state 1 counts
                    // it as in progress; any other state is ignored.
                    if(readState == 0){
                        cDate = simpleDateFormat.parse(cDateString);
                        // The date must be on or after the first of the month. For example, a book
                        // finished on the 10th passes, while one from the last day of the previous
                        // month does not.
                        if (cDate.after(refDate) || cDate.equals(refDate)) {
                            readedBooks.add(new DataStatsDialog(cursor.getInt(0), cursor.getString(2), cursor.getString(1)));
                            list.add(cursor.getInt(0));
                            // pagesCount sums the full page counts of finished books, and
                            // pagesRead keeps the same sum separately for the per-book average.
                            pagesCount = pagesCount + cursor.getInt(3);
                            ++readDone;
                            pagesReaded += cursor.getInt(3);
                            pagesRead += cursor.getInt(3);
                            // A strict comparison keeps the first book found when two books have
                            // the same length; the same applies to the shortest-book check below.
                            if (cLongestBook < cursor.getInt(3)) {
                                cLongestBook = cursor.getInt(3);
                                longestTitle = cursor.getString(2);
                                longestBookId = cursor.getInt(0);
                            }
                            if (cShortestBook > cursor.getInt(3)) {
                                cShortestBook = cursor.getInt(3);
                                shortestTitle = cursor.getString(2);
                                shortestBookId = cursor.getInt(0);
                            }
                        }
                    } else if (readState == 1){
                        // For in-progress books, column 6 supplies the date and column 4 the pages
                        // added to pagesCount.
                        String cDateStringInRead = cursor.getString(6);
                        try {
                            Date cDateInRead = simpleDateFormat.parse(cDateStringInRead);
                            if (cDateInRead.after(refDate) || cDateInRead.before(refDate) || cDateInRead.equals(refDate)) {
                            pagesReaded += cursor.getInt(3);
                            pagesCount += cursor.getInt(4);
                            ++inReadC;
                            }
                        } catch (Exception e){
                            // A bad or missing date on an in-progress row is caught here, so only
                            // that row is skipped and the scan continues.
                            e.fillInStackTrace();
                            System.out.println("id: " + cursor.getInt(0) + " name: + id: " + cursor.getString(1)+ "date: " +
                                    cursor.getString(6) + " read state: " +cursor.getInt(9));
                        }


                    }
                }
            } catch (Exception e) {
                // A parse failure on a finished book's date lands here and ends the whole loop,
                // keeping only the totals gathered before that row.
                e.printStackTrace();
            }
            // The cursor is closed whether or not the scan finished.
            cursor.close();


            // Each finished book becomes a map whose "name" and "total" keys match the from-array
            // of the SimpleAdapter below, in the same order as the id list.
            for (int i = 0, count = readedBooks.getCount(); i < count; i++) {
                map = new HashMap<>();
                map.put("name", Objects.requireNonNull(readedBooks.getItem(i)).getBookName());
                map.put("total", Objects.requireNonNull(readedBooks.getItem(i)).getBookAuthor());
                itemList.add(map);
            }

            adapter = new SimpleAdapter(context, itemList,
                    R.layout.dialog_readed_books_layout,
                    new String[]{"name", "total"},
                    new int[]{R.id.book_title, R.id.book_author});
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Views are touched only if the fragment is still attached when the background work
            // ends.
            if (isAdded()) {
                DecimalFormat df = new DecimalFormat("#0.0");
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                // Forces a comma decimal separator regardless of locale, so 12.5 displays as
                // "12,5".
                symbols.setDecimalSeparator(',');
                df.setDecimalFormatSymbols(symbols);
                textViewPagesCount.setText(String.valueOf(pagesCount));
                // For example, 450 pages by day 15 gives 30.0, which is shown as "30,0"; a zero
                // result shows no data instead.
                double avrPagesPerDay = (double) pagesCount / dayOfMonth;
                if (avrPagesPerDay > 0)
                    textViewPagesPerDay.setText(df.format(avrPagesPerDay));
                else
                    textViewPagesPerDay.setText(R.string.no_data);
                if (readDone > 0) {
                    // Integer division: 700 pages over 3 finished books shows 233 pages.
                    textAvrPegesPerBook.setText(String.format("%s %s", pagesRead / readDone, context.getString(R.string.pages)));
                    viewAvrPegesPerBook.setVisibility(View.VISIBLE);
                } else {
                    viewAvrPegesPerBook.setVisibility(View.GONE);
                }
                // The sentinel survives only when no finished book was found, and in that case no
                // data is shown.
                if (cShortestBook < Integer.MAX_VALUE) {
                    shortest.setText(String.format(Locale.getDefault(), "%d %s", cShortestBook, context.getString(R.string.pages)));
                } else {
                    shortest.setText(R.string.no_data);
                }
                // The listener reads shortestTitle and shortestBookId at tap time, so it shows
                // whatever the last scan stored.
                shortCard.setOnClickListener(view -> {
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);
                    ab.setTitle(context.getString(R.string.stats_shortest_book));
                    ab.setMessage(shortestTitle + " " + getString(R.string.stats_dialog_shortest_book_msg));
                    ab.setPositiveButton(R.string.go_to_book, (dialog, which) -> {
                        Intent i = new Intent(context, ActivityDetailsTabbed.class);
                        i.putExtra("id", shortestBookId);
                        context.startActivity(i);
                    });
                    ab.setNegativeButton(context.getString(R.string.cancel), null);
                    ab.show();
                });

                if (cLongestBook > 0) {
                    longest.setText(String.format(Locale.getDefault(), "%d %s", cLongestBook, context.getString(R.string.pages)));
                } else {
                    longest.setText(R.string.no_data);
                }
                longCard.setOnClickListener(view -> {
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);
                    ab.setTitle(context.getString(R.string.stats_longest_book));
                    ab.setMessage(longestTitle + " " + getString(R.string.stats_dialog_longest_book_msg));
                    ab.setPositiveButton(R.string.go_to_book, (dialog, which) -> {
                        Intent i = new Intent(context, ActivityDetailsTabbed.class);
                        i.putExtra("id", longestBookId);
                        context.startActivity(i);
                    });
                    ab.setNegativeButton(context.getString(R.string.cancel), null);
                    ab.show();
                });
                // Dialog row positions index into list, which was filled in the same order as the
                // adapter rows, so row "which" opens that book's id.
                alertDialog.setAdapter(adapter, (dialog, which) -> {
                    Intent detailsIntent = new Intent(context, ActivityDetailsTabbed.class);
                    detailsIntent.putExtra("id", list.get(which));
                    context.startActivity(detailsIntent);
                });
                //prepare chart
                entries.add(new PieEntry(readDone, getString(R.string.readed_books)));
                entries.add(new PieEntry(inReadC, getString(R.string.in_read_books)));
                pieDataSet = new PieDataSet(entries, getString(R.string.books));
                pieDataSet.setSliceSpace(0f);
                pieDataSet.setSelectionShift(5f);
                pieDataSet.setDrawValues(false);
                ArrayList<Integer> colors = new ArrayList<>();
                colors.add(getResources().getColor(R.color.colorAccent));
                colors.add(getResources().getColor(R.color.accent2));
                pieDataSet.setColors(colors);
                Legend legend = chart.getLegend();
                legend.setEnabled(false);
                PieData pieData = new PieData(pieDataSet);
                Description description = new Description();
                description.setEnabled(false);
                chart.setDescription(description);
                chart.setDrawEntryLabels(false);
                chart.setHoleRadius(40f);
                chart.setTransparentCircleRadius(0f);
                chart.setData(pieData);
                chart.invalidate();
                textViewInReadBooks.setText(String.valueOf(inReadC));
                textViewReadBooks.setText(String.valueOf(readDone));
                if (readDone > 0) {
                    // A positive count is formatted with one decimal, so 3 shows as "3,0"; zero is
                    // shown as plain "0".
                    textViewBooksMonth.setText(df.format(readDone));
                } else {
                    textViewBooksMonth.setText(String.valueOf(readDone));
                }
                //zero variables
                zeroVar();
            }
        }

    }

    /**
     * Clears the date fields and counters; onCreateView sets the date fields again before the next
     * task, and the titles and ids are left as they are.
     */
    private void zeroVar() {
        year = 0;
        month = 0;
        dayOfMonth = 0;
        day = 0;
        readDone = 0;
        inReadC = 0;
        pagesCount = 0;
        date = "";
    }
}
