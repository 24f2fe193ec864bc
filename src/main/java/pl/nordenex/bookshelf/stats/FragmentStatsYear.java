/*
 * Shows reading statistics for the current calendar year: pages read, pages per day, finished and
 * in-progress counts, the shortest and longest finished book, average pages per book, books per
 * month, a pie chart and a monthly bar chart. onCreateView records today's date, opens a cursor
 * over all books and starts LoadYearAync. That task's doInBackground scans the cursor on a
 * background thread, adding totals into the fragment's fields, then queries a count for each month
 * so far. onPostExecute writes those fields into the views, wires dialogs that open a book's
 * details screen, and finally calls zeroVar to clear the shared counters and date fields.
 */
package pl.nordenex.bookshelf.stats;

import android.annotation.SuppressLint;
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
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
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
 * Holds state shared between onCreateView and the LoadYearAync task: today's date parts, the open
 * cursor, and the totals the task adds up and onPostExecute displays.
 */
public class FragmentStatsYear extends Fragment {

    private DataBaseHelperBooks dataBaseHelperBooks;
    private TextView textViewPagesCount;
    private TextView textViewPagesPerDay;
    private TextView textViewInReadBooks;
    private TextView longest;
    private TextView shortest;
    private TextView textViewReadBooks;
    private TextView textViewBooksMonth;
    private TextView textAvrPegesPerBook;

    private CardView viewBooksPerMoth;
    private CardView shortCard;
    private CardView longCard;
    private CardView viewAvrPegesPerBook;

    private AlertDialog.Builder alertDialog;
    private PieChart chart;
    private View view;
    private BarChart barChart;
    private Context context;
    /**
     * Opened in onCreateView and closed by the task's doInBackground after one pass, so each
     * cursor serves a single task run.
     */
    private Cursor cursor;
    private SimpleDateFormat simpleDateFormat;
    private int day;
    private int month;
    private int year;
    /**
     * Zero-based month, only written to the log; the one-based month field sizes the monthly loop
     * and divides the books-per-month average.
     */
    private int monthGood;
    /**
     * Day number within the year, used as the divisor for pages per day; e.g. 300 pages on day 60
     * gives 5,0.
     */
    private int dayOfYear;
    // CARDS
    private int pagesCount;
    /**
     * Counts of books finished on or after the first day of the year and of in-progress books
     * whose column 6 date falls after it; zeroVar clears both after display.
     */
    private int readDone;
    private int inReadC;
    /**
     * First day of the current year as yyyy-MM-dd, the lower bound every book date is compared
     * against.
     */
    private String date = "";
    // longest and shortest book
    private String longestTitle = "";
    private String shortestTitle = "";
    /**
     * Passed as the "id" extra when the shortest and longest cards' dialogs open the details
     * screen; zeroVar leaves these ids and the titles intact, so the card listeners still work
     * after the reset.
     */
    private int longestBookId;
    private int shortestBookId;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_stats_main, container, false);
        context = view.getContext();

        AdView mAdView = view.findViewById(R.id.adView);
        // The ad banner is hidden only when both Functions checks pass; otherwise it is shown and
        // a request is loaded.
        if (Functions.isAppInstalled(context) && Functions.verifyInstallerId(context)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }



        // Databases and formats
        dataBaseHelperBooks = new DataBaseHelperBooks(context);
        // The cursor must exist before the task starts, since doInBackground iterates this field
        // rather than opening its own.
        cursor = dataBaseHelperBooks.getAllBooksData();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // get today's date
        Calendar calendar= Calendar.getInstance();
        // Calendar.MONTH is zero-based, so month is shifted to 1–12 for the loop over months so
        // far and for the per-month average.
        month = calendar.get(Calendar.MONTH) + 1;
        monthGood = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // start of the current year
        date = year + "-01-01";


        initializeView();
        // initializeView must run first, because the task's onPostExecute writes to the views and
        // the dialog builder it looks up.
        new LoadYearAync().execute();
        return view;
    }

    private void initializeView() {
        textViewPagesCount = view.findViewById(R.id.tvPagesCount);
        textViewPagesPerDay = view.findViewById(R.id.textViewPagesPerDay);
        shortest = view.findViewById(R.id.tvShortBookPages);
        shortCard = view.findViewById(R.id.cardViewShortestBook);
        longest = view.findViewById(R.id.tvPagesAllCount);
        longCard = view.findViewById(R.id.cardViewLongestBook);
        textViewInReadBooks = view.findViewById(R.id.textViewInReadBooks);
        textViewReadBooks = view.findViewById(R.id.textViewReadBooks);
        chart = view.findViewById(R.id.chart);
        textViewBooksMonth = view.findViewById(R.id.textViewBooksMonth);
        textAvrPegesPerBook = view.findViewById(R.id.textAvrPegesPerBook);
        // One builder is kept so the task can attach the list adapter later; clicking the
        // books-per-month card shows whatever adapter it holds at that moment.
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.readed_books);
        viewAvrPegesPerBook = view.findViewById(R.id.viewAvrPegesPerBook);
        viewBooksPerMoth = view.findViewById(R.id.viewBooksPerMoth);


        // dialog books per year
        viewBooksPerMoth.setOnClickListener(v -> alertDialog.show());

        // bar chart
        barChart = view.findViewById(R.id.barChart);

    }

    /**
     * Clears counters and date fields once results are shown, so onCreateView must set them again
     * before another LoadYearAync runs.
     */
    private void zeroVar() {
        readDone = 0;
        inReadC = 0;
        pagesCount = 0;
        year = 0;
        month = 0;
        dayOfYear = 0;
        day = 0;
        date = "";

    }

    @SuppressLint("SetTextI18n")
    @SuppressWarnings(value = "unchecked")
    private class LoadYearAync extends AsyncTask<Void,Void,Void> {
        /**
         * cLongestBook starts at 0 and cShortestBook at Integer.MAX_VALUE so the first finished
         * book sets both; onPostExecute also reads these starting values as "no finished book".
         */
        private int cLongestBook = 0;
        /**
         * Pages of finished books only, the numerator of the average pages per book; pagesCount
         * additionally includes in-progress books' current page.
         */
        private int pagesReaded = 0;
        private int cShortestBook = Integer.MAX_VALUE;

        private ArrayAdapter<DataStatsDialog> readedBooks;
        /**
         * Book ids kept in the same order as readedBooks, so a click at dialog position which maps
         * to list.get(which).
         */
        private List<Integer> list;
        private List<Map<String, String>> itemList;
        private Map<String, String> map;
        private SimpleAdapter adapter;
        private List<BarEntry> monthEntries;


        // chart
        private PieDataSet pieDataSet;
        private ArrayList<PieEntry> entries;

        // month names
        private String[] values;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            readedBooks = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
            list = new ArrayList<>();
            itemList = new ArrayList<>();
            entries = new ArrayList<>();
            monthEntries = new ArrayList<>();

            try {
                // The lower bound is parsed once. A parse failure here or on a finished book's
                // date jumps to the outer catch, which skips the remaining rows and the monthly
                // counts.
                final Date parse1 = simpleDateFormat.parse(date);
                while (cursor.moveToNext()) {
                    // Column 7 is the end date and column 9 the read state; state 0 counts as
                    // finished and state 1 as in progress, and rows in any other state are
                    // ignored.
                    String endReadDate = cursor.getString(7);
                    // read state
                    int readStateDB = cursor.getInt(9);
                    // end book
                    if (readStateDB == 0) {
                        // finished this year
                        Date parse2 = simpleDateFormat.parse(endReadDate);
                        // Inclusive comparison, so a book finished on the first day of the year
                        // still counts.
                        if (parse2.after(parse1) || parse2.equals(parse1)) {
                            readedBooks.add(new DataStatsDialog(cursor.getInt(0), cursor.getString(2), cursor.getString(1)));
                            // Get ids
                            list.add(cursor.getInt(0));
                            pagesCount += cursor.getInt(3);
                            readDone += 1;
                            // pages of finished books
                            pagesReaded += cursor.getInt(3);
                            // Strict comparisons keep the first book seen when two share the same
                            // page count.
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
                        // Else if book is incomplete
                    } else if (readStateDB == 1) {
                        // In-progress books are filtered on column 6 with a strict after, so a
                        // date equal to the first of the year is excluded; a bad date here only
                        // skips and logs this row.
                        String endDate = cursor.getString(6);
                        try {
                            // check filter date
                            Date parseView2 = simpleDateFormat.parse(endDate);
                            if (parseView2.after(parse1)) {
                                // In-progress books add their current page (column 4) to
                                // pagesCount only; pagesReaded holds finished books' pages.
                                pagesCount += cursor.getInt(4);
                                inReadC += 1;
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            System.out.println("id: " + cursor.getInt(0) + " name: + id: " + cursor.getString(1)
                            + "date: " + cursor.getString(6) + " read state: " + cursor.getInt(9));
                        }
                    }

                }
                // set size
                values = new String[month];
                int i;
                // month names
                String[] months = new DateFormatSymbols().getMonths();
                System.out.println("motnh Good " + monthGood + " , month = " + month);
                // Covers January through the current month; e.g. with month = 3, i runs 1 to 3,
                // and for i = 3 the range is year + "-03-01" to year + "-03-31". Every month uses
                // 31 as its end day.
                for (i = 1; i <= month; i++) {
                    String getDate;
                    String getDateEnd;
                    // zero-padded month
                    if (i < 10) {
                        getDate = year + "-0" + i + "-01";
                        getDateEnd = year + "-0" + i + "-31";
                    } else {
                        getDate = year + "-" + i + "-01";
                        getDateEnd = year + "-" + i + "-31";
                    }
                    // count books in this month
                    try (Cursor c = dataBaseHelperBooks.CountBookInMonth(getDate, getDateEnd)) {
                        while (c.moveToNext()) {
                            int count = c.getInt(0);
                            values[i - 1] = months[i - 1];
                            monthEntries.add(new BarEntry(i, count));
                            System.out.println(getDate + " count (*) = "
                                    + count + " i = " + i + " month = "+ months[i - 1]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closed after the single pass and not reopened here, so another run needs a fresh
            // cursor from onCreateView.
            cursor.close();

            // Copies each finished book's title and author into maps keyed "name" and "total", the
            // keys the SimpleAdapter binds to book_title and book_author.
            for (int i = 0, length = readedBooks.getCount(); i < length; i++) {
                map = new HashMap<>();
                map.put("name", Objects.requireNonNull(readedBooks.getItem(i)).getBookName());
                map.put("total", Objects.requireNonNull(readedBooks.getItem(i)).getBookAuthor());
                itemList.add(map);
            }
            adapter = new SimpleAdapter(context, itemList, R.layout.dialog_readed_books_layout, new String[]{"name", "total"}, new int[]{R.id.book_title, R.id.book_author});


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips every view update if the fragment is no longer attached, since getString and
            // getResources need an attached fragment.
            if (isAdded()) {
                // one decimal place with comma separator
                NumberFormat formatter = new DecimalFormat("#0.0");
                DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                decimalFormatSymbols.setDecimalSeparator(',');
                ((DecimalFormat) formatter).setDecimalFormatSymbols(decimalFormatSymbols);

                // calculate avg
                textViewPagesCount.setText(String.valueOf(pagesCount));
                // With no pages the result is 0 and the no-data text is shown instead of a number.
                double avgPages = (double) pagesCount / dayOfYear;
                if (avgPages > 0) {
                    String avgA = formatter.format(avgPages);
                    textViewPagesPerDay.setText(avgA);
                } else {
                    textViewPagesPerDay.setText(R.string.no_data);
                }

                // AVR PAGES PER BOOK
                if (readDone > 0) {
                    // Integer division: 700 pages over 3 books shows 233. The card is hidden when
                    // no book was finished, which also avoids dividing by zero.
                    textAvrPegesPerBook.setText(String.format("%s %s", (pagesReaded / readDone), context.getString(R.string.pages)));
                    viewAvrPegesPerBook.setVisibility(View.VISIBLE);
                } else {
                    viewAvrPegesPerBook.setVisibility(View.GONE);
                }

                // shortest book this year
                if (cShortestBook < Integer.MAX_VALUE) {
                    shortest.setText(String.format(Locale.getDefault(),"%d %s", cShortestBook, context.getString(R.string.pages)));
                } else{
                    shortest.setText(R.string.no_data);
                }
                // The listener reads shortestTitle and shortestBookId at click time, so it uses
                // the values left by the last completed run.
                shortCard.setOnClickListener(v -> {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle(context.getString(R.string.stats_shortest_book));
                    String msg = shortestTitle + " " + FragmentStatsYear.this.getString(R.string.stats_dialog_shortest_book_msg);
                    builder1.setMessage(msg);

                    builder1.setPositiveButton(
                            R.string.go_to_book,
                            (dialog, which) -> {
                                Intent intent = new Intent(context, ActivityDetailsTabbed.class);
                                intent.putExtra("id", shortestBookId);
                                context.startActivity(intent);
                            });


                    builder1.setNegativeButton(
                            context.getString(R.string.cancel),
                            null);

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                });


                // longest book this year
                if (cLongestBook > 0) {
                    longest.setText(String.format(Locale.getDefault(),"%d %s", cLongestBook, context.getString(R.string.pages)));
                } else{
                    longest.setText(R.string.no_data);
                }
                longCard.setOnClickListener(v -> {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle(context.getString(R.string.stats_longest_book));
                    String msg = longestTitle + " " + FragmentStatsYear.this.getString(R.string.stats_dialog_longest_book_msg);
                    builder1.setMessage(msg);

                    builder1.setPositiveButton(
                            R.string.go_to_book,
                            (dialog, which) -> {
                                Intent intent = new Intent(context, ActivityDetailsTabbed.class);
                                intent.putExtra("id", longestBookId);
                                context.startActivity(intent);
                            });


                    builder1.setNegativeButton(
                            context.getString(R.string.cancel),
                            null);

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                });

                // create dialog box
                alertDialog.setAdapter(adapter, (dialog, which) -> {
                    final Intent intent = new Intent(context, ActivityDetailsTabbed.class);
                    intent.putExtra("id", list.get(which));
                    context.startActivity(intent);
                });


                // create pie chart
                entries.add(new PieEntry(readDone, getString(R.string.readed_books)));
                entries.add(new PieEntry(inReadC, getString(R.string.in_read_books)));
                pieDataSet = new PieDataSet(entries, getString(R.string.books));
                pieDataSet.setSliceSpace(0);
                pieDataSet.setSelectionShift(5f);
                pieDataSet.setDrawValues(false);
                ArrayList<Integer> list1 = new ArrayList<>();
                list1.add(getResources().getColor(R.color.colorAccent));
                list1.add(getResources().getColor(R.color.accent2));
                pieDataSet.setColors(list1);
                chart.getLegend().setEnabled(false);

                PieData pieData = new PieData(pieDataSet);
                Description description = new Description();
                description.setEnabled(false);
                chart.setDescription(description);
                chart.setDrawEntryLabels(false); // hide labels
                chart.setHoleRadius(40);
                chart.setTransparentCircleRadius(0);
                chart.setData(pieData);
                chart.invalidate();
                // One bar per month from January to the current month, built from the counts
                // gathered in doInBackground.
                barChart.setData(new BarData(new BarDataSet(monthEntries, getString(R.string.books))));
                barChart.invalidate();


                textViewInReadBooks.setText(String.valueOf(inReadC));
                textViewReadBooks.setText(String.valueOf(readDone));

                // This text is replaced a few lines down by the books-per-month average.
                if (readDone > 0) {
                    textViewBooksMonth.setText(formatter.format(readDone));
                } else {
                    textViewBooksMonth.setText(String.valueOf(readDone));
                }

                // Average finished books per month so far; e.g. 6 books by April (month 4) gives
                // 1.5, shown as 1,5. With none, the raw double prints as 0.0 with a dot rather
                // than the comma format.
                double avgBooks = (double) readDone / month;

                if (avgBooks > 0) {
                    String ret = formatter.format(avgBooks);
                    textViewBooksMonth.setText(ret);
                } else {
                    textViewBooksMonth.setText(String.valueOf(avgBooks));
                }



                // reset
                zeroVar();

            }
        }
    }
}
