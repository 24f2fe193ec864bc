/*
 * Robolectric tests fill Books.db with books dated relative to today and open the month, year and
 * all-time statistics tabs through offline mode and the drawer. They compare the shown figures,
 * charts and cards with values worked out from those dates. book inserts one row and shelf a fixed
 * set; tab opens a tab and waits for its figures, cards lays out the all-time grid and reads it,
 * and goToBook follows a card's dialog to the details screen. Expected values switch on whether
 * today is in January or is the first day of the year, since then the month and year boundaries
 * coincide.
 */
package pl.nordenex.bookshelf.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.login.LoginActivity;
import pl.nordenex.bookshelf.stats.object.ActivityDialogStatsAll;
import pl.nordenex.bookshelf.utils.Variables;

/** J33-J35: the statistics tabs as a reader opens them from the drawer, on the books of Books.db. */
public class StatsJobsTest extends AppTestBase {
    /**
     * Fixed once when the class loads, so every stored date and every expected value use the same
     * day; MONTH_START and YEAR_START are the first days of the current month and year.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate MONTH_START = TODAY.withDayOfMonth(1);
    private static final LocalDate YEAR_START = TODAY.withDayOfYear(1);
    /**
     * Set by tab and used by goToBook and the all-time test as the activity that starts the next
     * screens.
     */
    private MainActivity main;

    /** Saves a book as ActivityAddBook saves it: the "title" field lands in AUTHOR (content_add_book.xml). */
    private static int book(String title, int pages, int current, LocalDate start, LocalDate end, int state) {
        // A null start or end date is stored as the text null, because String.valueOf(Object)
        // turns null into that string. In these tests state 0 marks a finished book, 1 one being
        // read and 3 a wishlist entry.
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        db.insertBookData("Author", title, pages, current, 0, String.valueOf(start), String.valueOf(end), "ajj".getBytes(),
                state, 4f, Variables.getTimeStampString(), Variables.getTimeStampString());
        return db.getLastAddedRowId();
    }

    /** Launcher (offline) -> MainActivity -> drawer "statistics" -> the tab at the position, its figures loaded. */
    private <T extends Fragment> T tab(int position, Class<T> type) {
        // Offline mode makes the launcher forward straight to MainActivity, so no log-in is
        // needed.
        prefs().edit().putBoolean("offline_mode", true).commit();
        main = startNext(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer item is selected by calling the listener directly, and the looper is idled so
        // the stats fragment is committed before it is looked up.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_stats));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment stats = main.getSupportFragmentManager().findFragmentById(R.id.contentmain);
        ((ViewPager) stats.getView().findViewById(R.id.viewpager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The wanted tab is found by type among the pager's child fragments. Tabs with
        // tvPagesCount fill it after loading, so the wait applies to them, while a tab without
        // that view is returned at once.
        for (Fragment f : stats.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) {
                if (f.getView().findViewById(R.id.tvPagesCount) != null)
                    waitFor("figures", () -> text(f.getView(), R.id.tvPagesCount).length() > 0);
                return type.cast(f);
            }
        throw new AssertionError("no tab " + type);
    }

    /**
     * Uses one decimal and a comma separator; for example, 470 pages over 10 days gives 47,0.
     */
    private static String oneDecimal(double value) {
        DecimalFormat df = new DecimalFormat("#0.0");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df.format(value);
    }

    /** A shelf over several months and years: finished books, one being read, one on the wishlist. */
    private void shelf() {
        // Alpha ends on the first of this month and Beta today, Gamma on the first of the year and
        // Delta on the day before it. Reading started today with 50 of 400 pages, and Wish has no
        // dates.
        book("Alpha", 300, 300, MONTH_START.minusDays(9), MONTH_START, 0);
        book("Beta", 120, 120, MONTH_START, TODAY, 0);
        book("Gamma", 500, 500, YEAR_START, YEAR_START, 0);
        book("Delta", 800, 800, YEAR_START.minusDays(20), YEAR_START.minusDays(1), 0);
        book("Reading", 400, 50, TODAY, null, 1);
        book("Wish", 999, 0, null, null, 3);
    }

    /** Taps a card and the dialog's "go to book" (checking its message): the details screen shows that book. */
    private ActivityDetailsTabbed goToBook(View card, String message) {
        card.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message names the book and its role, and the positive button then opens the
        // details screen from main.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityDetailsTabbed details = startNext(main, ActivityDetailsTabbed.class);
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /**
     * The month's pages are Alpha's 300 and Beta's 120 finished, plus 50 read of the current book,
     * plus Gamma's 500 in January. On day 10 of a month other than January that is 470 pages, 47,0
     * per day, 2 books, 210 pages per finished book, shortest 120 and longest 300.
     */
    @Test
    public void j33MonthStatistics() {
        shelf();
        View v = tab(0, FragmentStatsMonth.class).getView();
        boolean january = TODAY.getMonthValue() == 1;
        assertEquals(String.valueOf(420 + 50 + (january ? 500 : 0)), text(v, R.id.tvPagesCount));
        int done = january ? 3 : 2;
        assertEquals(oneDecimal((420 + 50 + (january ? 500 : 0)) / (double) TODAY.getDayOfMonth()), text(v, R.id.textViewPagesPerDay));
        assertEquals(String.valueOf(done), text(v, R.id.textViewReadBooks));
        assertEquals("1", text(v, R.id.textViewInReadBooks));
        assertEquals(oneDecimal(done), text(v, R.id.textViewBooksMonth));
        assertEquals((420 + (january ? 500 : 0)) / done + " pages", text(v, R.id.textAvrPegesPerBook));
        assertEquals("120 pages", text(v, R.id.tvShortBookPages));
        assertEquals((january ? 500 : 300) + " pages", text(v, R.id.tvPagesAllCount));
        // The pie holds finished books at index 0 and books being read at index 1.
        PieDataSet pie = ((PieChart) v.findViewById(R.id.chart)).getData().getDataSet();
        assertEquals(done, pie.getEntryForIndex(0).getValue(), 0);
        assertEquals(1, pie.getEntryForIndex(1).getValue(), 0);

        ActivityDetailsTabbed details = goToBook(v.findViewById(R.id.cardViewShortestBook), "Beta is your shortest book in this period.");
        assertEquals("120", text(details.getWindow().getDecorView(), R.id.textViewPagesCountNumber));

        // The books-per-month list has one row per finished book. Position 1 is expected to be
        // Beta, whose read end is today, checked through the id in the started intent.
        v.findViewById(R.id.viewBooksPerMoth).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(done, list.getAdapter().getCount());
        list.clickOnItem(1);
        assertEquals(TODAY.toString(), readEnd(shadowOf(main).getNextStartedActivity().getIntExtra("id", -1)));
    }

    /**
     * Reads column 7, the read-end date, of the book with that id, and closes the cursor before
     * returning.
     */
    private static String readEnd(int id) {
        android.database.Cursor c = new DataBaseHelperBooks(ctx()).getOneBooksData(id);
        c.moveToFirst();
        String end = c.getString(7);
        c.close();
        return end;
    }

    /**
     * The year's finished pages are Alpha, Beta and Gamma, 920, since Delta ends before the year.
     * The average is 920 / 3 = 306 whole pages, and books per month divide 3 by the month number,
     * so in May that is 0,6.
     */
    @Test
    public void j34YearStatistics() {
        shelf();
        View v = tab(1, FragmentStatsYear.class).getView();
        // in-read books count for the year only when started after 1 January
        boolean newYear = TODAY.equals(YEAR_START);
        assertEquals(String.valueOf(920 + (newYear ? 0 : 50)), text(v, R.id.tvPagesCount));
        assertEquals("3", text(v, R.id.textViewReadBooks));
        assertEquals(newYear ? "0" : "1", text(v, R.id.textViewInReadBooks));
        assertEquals(oneDecimal(3.0 / TODAY.getMonthValue()), text(v, R.id.textViewBooksMonth));
        assertEquals("306 pages", text(v, R.id.textAvrPegesPerBook));
        assertEquals("500 pages", text(v, R.id.tvPagesAllCount));
        // There is one bar per month up to the current one, with x counted from 1. Month 1 gets
        // Gamma and the current month gets Alpha and Beta, so in May bars 1 and 5 hold 1 and 2,
        // and in January bar 1 holds 3.
        BarDataSet bars = ((BarChart) v.findViewById(R.id.barChart)).getData().getDataSetByIndex(0);
        assertEquals(TODAY.getMonthValue(), bars.getEntryCount());
        int[] perMonth = new int[12];
        perMonth[0]++;
        perMonth[MONTH_START.getMonthValue() - 1]++;
        perMonth[TODAY.getMonthValue() - 1]++;
        for (int i = 0; i < bars.getEntryCount(); i++) {
            assertEquals(i + 1, bars.getEntryForIndex(i).getX(), 0);
            assertEquals("month " + (i + 1), perMonth[i], bars.getEntryForIndex(i).getY(), 0);
        }
        ActivityDetailsTabbed details = goToBook(v.findViewById(R.id.cardViewLongestBook), "Gamma is your longest book in this period.");
        assertEquals("500", text(details.getWindow().getDecorView(), R.id.textViewPagesCountNumber));
    }

    /** The cards of the all-time grid: big number by card title. */
    private static List<String[]> cards(View v) {
        // An exact 720 by 5000 measure and layout gives the grid room to bind every card as a
        // child. Each entry then holds the card's title, its big figure and its small line.
        RecyclerView rv = v.findViewById(R.id.recycler_grid_stats_all);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 5000);
        List<String[]> cards = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            cards.add(new String[]{text(rv.getChildAt(i), R.id.tvBook), text(rv.getChildAt(i), R.id.tvContent), text(rv.getChildAt(i), R.id.tvSmallInfo)});
        return cards;
    }

    /**
     * Three books finished in one month of an old year join the shelf, making seven finished
     * books. That gives 2870 pages plus 50 being read, so 2920; 2870 / 7 = 410.0 per book; a best
     * month of 3 books and 1000 + 90 + 60 = 1150 pages; longest 1000 and shortest 60.
     */
    @Test
    public void j35AllTimeStatisticsAndYearPicker() {
        shelf();
        book("Old", 1000, 1000, LocalDate.of(2019, 3, 1), LocalDate.of(2019, 3, 20), 0);
        book("Older", 90, 90, LocalDate.of(2019, 3, 2), LocalDate.of(2019, 3, 25), 0);
        book("Oldest", 60, 60, LocalDate.of(2019, 3, 3), LocalDate.of(2019, 3, 31), 0);
        View v = tab(2, FragmentStatsAll.class).getView();
        // The spinner is expected to start with Everything, then the oldest book's year, and to
        // end with the current year.
        Spinner spinner = v.findViewById(R.id.spinnerSelectYear);
        assertEquals("Everything", spinner.getAdapter().getItem(0));
        assertEquals("2019", spinner.getAdapter().getItem(1));
        assertEquals(String.valueOf(TODAY.getYear()), spinner.getAdapter().getItem(spinner.getAdapter().getCount() - 1));
        // books, pages, average length, reading, best month by books, best month by pages, longest, shortest
        String[] want = {"7", "2920", "410.0", "1", "3", "1150", "1000", "60"};
        List<String[]> all = cards(v);
        assertEquals(want.length, all.size());
        for (int i = 0; i < want.length; i++)
            assertEquals(all.get(i)[0], want[i], all.get(i)[1]);
        assertEquals("From the beginning", all.get(0)[2]);

        // a book being read since 10 January 2019 counts in that year's second load too
        book("January", 200, 30, LocalDate.of(2019, 1, 10), null, 1);
        // Selecting that year reloads the grid. Old, Older and Oldest are its finished books; 1150
        // pages plus 30 read of the January book gives 1180, and 1150 / 3 is expected as 383.0.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        String[] want2019 = {"3", "1180", "383.0", "1", "3", "1150", "1000", "60"};
        List<String[]> y2019 = cards(v);
        for (int i = 0; i < want2019.length; i++)
            assertEquals(y2019.get(i)[0], want2019[i], y2019.get(i)[1]);
        assertEquals("in 2019", y2019.get(0)[2]);

        RecyclerView rv = v.findViewById(R.id.recycler_grid_stats_all);
        // scrolled down and back, a plain figure's card opens nothing, though it may show again in a clickable one's holder
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 100);
        rv.scrollBy(0, 5000);
        rv.scrollBy(0, -5000);
        rv.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Laying out at full height again brings every card back as a child. Index 4 is then the
        // best month by books and index 6 the longest book, each opening ActivityDialogStatsAll
        // with its figure.
        cards(v);
        rv.getChildAt(4).performClick();
        View card = startNext(main, ActivityDialogStatsAll.class).getWindow().getDecorView();
        assertEquals("3", text(card, R.id.tvContent));
        assertEquals("in March 2019", text(card, R.id.tvBook));
        rv.getChildAt(6).performClick();
        card = startNext(main, ActivityDialogStatsAll.class).getWindow().getDecorView();
        assertEquals("1000", text(card, R.id.tvContent));
        assertEquals("Old", text(card, R.id.tvBook));

        // The sync icon shows a dialog explaining where the statistics come from.
        main.findViewById(R.id.sync_data_ico).performClick();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Statistics are counted from the books on this device.", about.getText().toString());
    }

    /**
     * Books end on the day before and on the first day of the month and year, and only the first
     * days count. Outside January the month has 200 and the year 100 + 200 + 800 = 1100 across
     * three books. In January both periods start together, giving 200 + 800 = 1000 and two books.
     */
    @Test
    public void monthAndYearEdges() {
        book("LastOfPreviousMonth", 100, 100, MONTH_START.minusDays(5), MONTH_START.minusDays(1), 0);
        book("FirstOfMonth", 200, 200, MONTH_START.minusDays(5), MONTH_START, 0);
        book("LastOfPreviousYear", 400, 400, YEAR_START.minusDays(5), YEAR_START.minusDays(1), 0);
        book("FirstOfYear", 800, 800, YEAR_START.minusDays(5), YEAR_START, 0);
        View month = tab(0, FragmentStatsMonth.class).getView();
        boolean january = TODAY.getMonthValue() == 1;
        assertEquals(january ? "1000" : "200", text(month, R.id.tvPagesCount));
        View year = tab(1, FragmentStatsYear.class).getView();
        assertEquals(january ? "1000" : "1100", text(year, R.id.tvPagesCount));
        assertEquals(january ? "2" : "3", text(year, R.id.textViewReadBooks));
    }

    @Test
    public void emptyShelfShowsNoData() {
        View month = tab(0, FragmentStatsMonth.class).getView();
        assertEquals("0", text(month, R.id.tvPagesCount));
        assertEquals("No data", text(month, R.id.textViewPagesPerDay));
        assertEquals("No data", text(month, R.id.tvShortBookPages));
        assertEquals("No data", text(month, R.id.tvPagesAllCount));
        assertEquals(View.GONE, month.findViewById(R.id.viewAvrPegesPerBook).getVisibility());
        assertEquals("0", text(month, R.id.textViewBooksMonth));
        View year = tab(1, FragmentStatsYear.class).getView();
        assertEquals("0.0", text(year, R.id.textViewBooksMonth));
        assertEquals(0, ((BarChart) year.findViewById(R.id.barChart)).getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        List<String[]> all = cards(tab(2, FragmentStatsAll.class).getView());
        String[] want = {"0", "0", "0.0", "0", "0", "0"};
        assertEquals(want.length, all.size());
        for (int i = 0; i < want.length; i++)
            assertEquals(all.get(i)[0], want[i], all.get(i)[1]);
    }
}
