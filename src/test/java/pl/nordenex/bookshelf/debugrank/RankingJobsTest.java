/*
 * Exercises the reading ranking end to end. Readers are registered and their books posted to the
 * server's book upload endpoint; the signed-in app then opens the ranking from the drawer, and the
 * month, year and all-time tabs are compared with the nicknames saved in Ranking.db. The four main
 * readers are registered once and kept in static fields, while each test gets its own main screen,
 * opened on first use. Further tests follow a ranking row to another reader's profile and book
 * lists. Others cover the header for readers without a place, data-saving modes that reuse the
 * downloaded tables, and a server that can't be reached.
 */
package pl.nordenex.bookshelf.debugrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperRanking;
import pl.nordenex.bookshelf.debugrank.userprofile.FragmentUserRanking;
import pl.nordenex.bookshelf.debugrank.userprofile.FragmentUserSocial;
import pl.nordenex.bookshelf.debugrank.userprofile.UserProfileActivity;
import pl.nordenex.bookshelf.login.LoginActivity;
import pl.nordenex.bookshelf.settings.SettingsActivity;
import pl.nordenex.bookshelf.user.usertabs.UserBooksActivity;
import pl.nordenex.bookshelf.utils.Variables;

/** J36-J38: the ranking from the drawer, computed by the server stand-in from readers' uploaded books, and other readers' screens. */
public class RankingJobsTest extends AppTestBase {
    /**
     * Books dated TODAY count for the month, the year and all time. LAST_YEAR falls in mid-June of
     * the previous calendar year, so it counts only for all time.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String LAST_YEAR = (LocalDate.now().getYear() - 1) + "-06-15";
    /** Emails of the readers: A (30000 pages this month in 3 books, 3 being read), B (20000), C (10000, and 50000 last year), V (1000, the viewer). */
    private static String a, b, c, v;
    /**
     * Created on the first openRanking call of each test, since JUnit builds a new test instance
     * per method.
     */
    private MainActivity main;

    /** A registered reader; each book as Sync uploads it (the app's AUTHOR column, the typed title, goes as "author"). */
    private static String reader(String name, String... books) throws Exception {
        String email = newEmail(name);
        account(email, "secret1", nick(email));
        for (int i = 0; i < books.length; i++) {
            // Each book string holds page count, pages read, start, end and the isFinished value,
            // comma separated. The books here use 0 for finished, 1 for being read, and the text
            // null as the end of an unfinished one.
            String[] f = books[i].split(",");
            String ts = Variables.getTimeStampString();
            // Each book gets id i+1, so a reader's books are numbered from 1; creation and update
            // times share one timestamp.
            post("https://bookshelf.example/bookshelf_php/updateBooks.php", "email", email, "id", String.valueOf(i + 1),
                    "title", "Writer", "author", name + " book " + (i + 1), "pageCount", f[0], "currentPage", f[1],
                    "isFullDate", "0", "readStart", f[2], "readEnd", f[3], "image", "", "isFinished", f[4], "rating", "4.0",
                    "creationDate", ts, "updateDate", ts);
        }
        return email;
    }

    private static void readers() throws Exception {
        // Readers are registered only once: while a is set the call returns at once, so every test
        // sees the same accounts and books.
        if (a != null)
            return;
        // A finished book counts 10000 pages read today; a book being read has 100 of 400 pages
        // and no end date.
        String done = "10000,10000," + TODAY + "," + TODAY + ",0", reading = "400,100," + TODAY + ",null,1";
        // a gets three finished books (30000 pages), three being read, and two social links: a
        // handle in slot 0 and a web address in slot 3.
        a = reader("ace", done, done, done, reading, reading, reading);
        get("https://bookshelf-server.example/bookshelf_php/user_set_social.php?email=" + a + "&i=0&name=ace_tw");
        get("https://bookshelf-server.example/bookshelf_php/user_set_social.php?email=" + a + "&i=3&name=http://ace.example");
        b = reader("bee", "20000,20000," + TODAY + "," + TODAY + ",0");
        // c trails a and b this month with 10000 pages but leads all time with 60000, through the
        // 50000 pages of last year.
        c = reader("cee", "10000,10000," + TODAY + "," + TODAY + ",0", "50000,50000," + LAST_YEAR + "," + LAST_YEAR + ",0");
        // v, the viewer, has 1000 finished pages this month and a 300-page book being read, 40
        // pages in.
        v = reader("vee", "1000,1000," + TODAY + "," + TODAY + ",0", "300,40," + TODAY + ",null,1");
    }

    /** Launcher -> MainActivity -> drawer "ranking". */
    private void openRanking() {
        // The main screen is reached through LoginActivity, and the activity it starts is kept as
        // main.
        if (main == null)
            main = startNext(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer item is selected by a direct call; idling the main looper lets the fragment
        // switch complete before the tab is looked up.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rank));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ranking tab at the position once its list is shown, its rows laid out. */
    private View tab(int position) {
        Fragment ranking = main.getSupportFragmentManager().findFragmentById(R.id.contentmain);
        ((ViewPager) ranking.getView().findViewById(R.id.viewpager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Positions 0, 1 and 2 map to the month, year and all-time fragments.
        Class<?> type = new Class<?>[]{FragmentRankMonth.class, FragmentRankYear.class, FragmentRankAll.class}[position];
        for (Fragment f : ranking.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) {
                RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
                // The wait ends only when an AdapterRanking is attached, so a list with any other
                // adapter still counts as loading.
                waitFor("ranking list", () -> rv.getAdapter() instanceof AdapterRanking);
                laidOut(rv);
                return f.getView();
            }
        throw new AssertionError("no tab " + position);
    }

    /** Nicknames of a table of Ranking.db, in order. */
    private static List<String> table(String name) {
        List<String> nicks = new ArrayList<>();
        // Column 1 of each row holds the nickname; the cursor's order is what the tests treat as
        // ranking order.
        try (Cursor cursor = new DataBaseHelperRanking(ctx()).getAllBooksData(name)) {
            while (cursor.moveToNext())
                nicks.add(cursor.getString(1));
        }
        return nicks;
    }

    /**
     * getChildAt gives the laid-out child at that index. This equals the adapter position here
     * because laidOut makes the list tall enough for every row and nothing has scrolled.
     */
    private static View row(View tab, int index) {
        return ((RecyclerView) tab.findViewById(R.id.recyclerView)).getChildAt(index);
    }

    @Test
    public void j36RankingMonthYearAllTime() throws Exception {
        readers();
        signedIn(v);
        openRanking();
        View month = tab(0);
        List<String> months = table("TABLE_MONTH");
        // The month table lists a, b and c first by pages read: 30000, 20000 and 10000.
        assertEquals(List.of(nick(a), nick(b), nick(c)), months.subList(0, 3));
        assertEquals(nick(a), text(month, R.id.tvUserNameFirst));
        assertEquals(nick(b), text(month, R.id.tvUserNameSec));
        assertEquals(nick(c), text(month, R.id.tvUserNameThird));
        // The viewer's place is the 1-based index of v's nickname in the month table; the header,
        // the rank value and the highlighted row are all checked at that place.
        int place = months.indexOf(nick(v)) + 1;
        assertEquals(View.VISIBLE, month.findViewById(R.id.user_header_layout).getVisibility());
        assertEquals(String.valueOf(place), text(month, R.id.tvBigPos));
        assertEquals("1000", text(month, R.id.tvRankValue));
        assertEquals(nick(v), text(row(month, place - 1), R.id.tvNick));
        assertEquals("1000.0", text(row(month, place - 1), R.id.tvSmallInfo));
        assertEquals(View.VISIBLE, row(month, place - 1).findViewById(R.id.view6).getVisibility());
        // the reader's own card, reused for another row, drops the highlight
        RecyclerView list = month.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder own = list.getChildViewHolder(row(month, place - 1));
        // Binding the viewer's holder to position 0 simulates recycling; the highlight is expected
        // to be cleared on rebind, not only set for the viewer.
        list.getAdapter().bindViewHolder(own, 0);
        assertEquals(View.GONE, own.itemView.findViewById(R.id.view6).getVisibility());
        assertEquals("1", text(row(month, 0), R.id.textView40));
        // 30000 pages show as 30.0k, thousands with one decimal, while the viewer's 1000 shows as
        // 1000.0.
        assertEquals("30.0k", text(row(month, 0), R.id.tvSmallInfo));
        // The last-download note is hidden on this first open.
        assertEquals(View.GONE, month.findViewById(R.id.tvOptiDebug).getVisibility());

        View year = tab(1);
        List<String> years = table("TABLE_YEAR");
        // Every month entry also appears in the year table, since all of this month's books fall
        // in the current year.
        assertTrue(years.containsAll(months));
        assertEquals(String.valueOf(years.indexOf(nick(v)) + 1), text(year, R.id.tvBigPos));
        View all = tab(2);
        List<String> general = table("TABLE_ALL");
        // All time, c leads with 60000 pages (10000 now plus 50000 last year), ahead of a and b.
        assertEquals(List.of(nick(c), nick(a), nick(b)), general.subList(0, 3));
        assertEquals(nick(c), text(all, R.id.tvUserNameFirst));
        assertEquals("60.0k", text(row(all, 0), R.id.tvSmallInfo));
        assertEquals(String.valueOf(general.indexOf(nick(v)) + 1), text(all, R.id.tvBigPos));
        // The viewer's all-time value adds the 40 pages read of the unfinished book to the 1000
        // finished pages, while the month value stays at 1000.
        assertEquals("1040", text(all, R.id.tvRankValue));
    }

    /** Opens the profile from a ranking row and reads its header once loaded. */
    private UserProfileActivity profile(View tap) {
        tap.performClick();
        UserProfileActivity profile = startNext(main, UserProfileActivity.class);
        // The header fills in after the profile starts; a non-empty nickname marks the profile as
        // loaded.
        waitFor("profile", () -> text(profile.getWindow().getDecorView(), R.id.tvNickname).length() > 0);
        return profile;
    }

    @Test
    public void j37OtherReadersProfile() throws Exception {
        readers();
        signedIn(v);
        openRanking();
        View month = tab(0);
        UserProfileActivity profile = profile(row(month, 0).findViewById(R.id.cardHolder));
        View p = profile.getWindow().getDecorView();
        assertEquals(nick(a), text(p, R.id.tvNickname));
        // a's profile shows the rank name Legend, 3 books and 30000 pages, so the three books
        // being read add to neither number.
        assertEquals("Legend", text(p, R.id.tvRangName));
        assertEquals("3", text(p, R.id.tvBooksCount));
        assertEquals("30000", text(p, R.id.tvPagesCount));
        int visits = Integer.parseInt(text(p, R.id.tvProfileVisits));
        // the podium's first avatar opens the same profile
        View again = profile(month.findViewById(R.id.ivFirst)).getWindow().getDecorView();
        // Opening the same profile a second time raises the visit count by one, so each open is
        // counted as a visit.
        assertEquals(String.valueOf(visits + 1), text(again, R.id.tvProfileVisits));

        // The profile lists two of a's three finished books, and the more button leads to the full
        // list.
        RecyclerView done = laidOut(p.findViewById(R.id.recyclerViewDoneRead));
        assertEquals(2, done.getAdapter().getItemCount());
        assertTrue(text(done.getChildAt(0), R.id.tvBookTitle).startsWith("ace book "));
        assertEquals(View.VISIBLE, p.findViewById(R.id.buttonDoneReadMore).getVisibility());
        // The ranking tab's three rows show places 1, 1 and 2, the 2 matching a's second place
        // behind c in the all-time table; the first row has no earlier period to compare with.
        RecyclerView ranks = tabList(profile, 1, FragmentUserRanking.class);
        assertEquals("1", text(ranks.getChildAt(0), R.id.tvThisMonth));
        assertEquals("No data for the previous period", text(ranks.getChildAt(0), R.id.tvLastMonth));
        assertEquals("1", text(ranks.getChildAt(1), R.id.tvThisMonth));
        assertEquals("2", text(ranks.getChildAt(2), R.id.tvThisMonth));
        // Social links appear in slot order, 0 before 3, and only the two filled slots are listed.
        RecyclerView links = tabList(profile, 2, FragmentUserSocial.class);
        assertEquals(2, links.getAdapter().getItemCount());
        assertEquals("ace_tw", text(links.getChildAt(0), R.id.ivUserName));
        assertEquals("http://ace.example", text(links.getChildAt(1), R.id.ivUserName));
    }

    /**
     * The list is measured 720 pixels wide and up to 20000 tall, then laid out at that size, so
     * Robolectric creates child views for every row that fits and getChildAt can reach them.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        waitFor("list", () -> rv.getAdapter() != null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 720, rv.getMeasuredHeight());
        return rv;
    }

    /** The list of the profile's tab at the position. */
    private static RecyclerView tabList(UserProfileActivity profile, int position, Class<? extends Fragment> type) {
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Idling the main looper lets the pager create the page's fragment, which is then found by
        // class among the activity's fragments.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : profile.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return laidOut(f.getView().findViewById(R.id.recyclerView));
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void j38OtherReadersBookLists() throws Exception {
        readers();
        // The profile is built from an intent with the reader's email and a period type, without
        // signing in or going through the ranking.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(ctx(), UserProfileActivity.class).putExtra("user_email", a).putExtra("period_type", "month")).setup().get();
        View p = profile.getWindow().getDecorView();
        waitFor("more buttons", () -> p.findViewById(R.id.buttonInReadMore).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.buttonDoneReadMore).performClick();
        UserBooksActivity read = startNext(profile, UserBooksActivity.class);
        RecyclerView list = laidOut(read.findViewById(R.id.recyclerview_books_main));
        // The full list holds all three finished books; a finished row shows its date, here today.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(TODAY, text(list.getChildAt(0), R.id.book_list_isNotFinish));
        assertTrue(text(list.getChildAt(0), R.id.book_list_title).startsWith("ace book "));
        list.getChildAt(0).findViewById(R.id.carddViewMain).performClick();
        Intent details = shadowOf(read).getNextStartedActivity();
        assertEquals(ActivityDetailsTabbed.class.getName(), details.getComponent().getClassName());
        // The tapped row opens the details screen with the uploaded book's id, 1 to 3 for a's
        // finished books.
        assertTrue(details.getIntExtra("id", 0) >= 1 && details.getIntExtra("id", 0) <= 3);

        p.findViewById(R.id.buttonInReadMore).performClick();
        UserBooksActivity reading = startNext(profile, UserBooksActivity.class);
        RecyclerView list2 = laidOut(reading.findViewById(R.id.recyclerview_books_main));
        assertEquals(3, list2.getAdapter().getItemCount());
        // An unfinished row shows its start date, followed by pages read over page count: 100 of
        // 400.
        assertEquals(TODAY + " (100/400)", text(list2.getChildAt(0), R.id.book_list_isNotFinish));
        assertEquals("Books being read", reading.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void headerAsksToReadABookOrToLogIn() throws Exception {
        readers();
        // idle has one 10-page book from last year: no place this month, but a place all time.
        String idle = reader("idle", "10,10," + LAST_YEAR + "," + LAST_YEAR + ",0");
        // With data saving off, the ranking opened next is expected to include idle's fresh
        // upload.
        prefs().edit().putBoolean("data_usage_optimization", false).commit();
        signedIn(idle);
        openRanking();
        View month = tab(0);
        assertEquals(View.VISIBLE, month.findViewById(R.id.user_header_layout_no_logged).getVisibility());
        assertEquals("Finish at least one book to get a place", text(month, R.id.tvNoRanking));
        assertFalse(table("TABLE_MONTH").contains(nick(idle)));
        assertTrue(text(tab(2), R.id.tvBigPos).length() > 0);

        // Marking the app logged out changes the header text, while the podium still shows the top
        // of the month table.
        prefs().edit().putBoolean("is_logged", false).commit();
        openRanking();
        month = tab(0);
        assertEquals("Log in to take part in the ranking", text(month, R.id.tvNoRanking));
        assertEquals(table("TABLE_MONTH").get(0), text(month, R.id.tvUserNameFirst));
    }

    @Test
    public void dataSavingShowsTheCachedRanking() throws Exception {
        readers();
        signedIn(v);
        openRanking();
        // tab(0) waits for the first download, so the later reader is registered after it.
        tab(0);
        String late = reader("late", "1,1," + TODAY + "," + TODAY + ",0");

        // on mobile data within the sync period: the cached tables, and once a dialog pointing to the settings
        openRanking();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To save data the ranking is downloaded again every 4 hours. You can change this in the settings.",
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        View month = tab(0);
        assertFalse(table("TABLE_MONTH").contains(nick(late)));
        assertEquals(View.VISIBLE, month.findViewById(R.id.tvOptiDebug).getVisibility());
        // The count is 0 hours because the download was made moments earlier in this test.
        assertEquals("Last downloaded 0 hours ago", text(month, R.id.tvOptiDebug));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openRanking();
        // A third open leaves the same dialog as the latest one, so the dialog is shown only once.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // without a network the cache is shown too, and a row tells that the profile needs one
        online(false);
        openRanking();
        month = tab(0);
        row(month, 0).findViewById(R.id.cardHolder).performClick();
        assertEquals("You're in offline mode", ShadowToast.getTextOfLatestToast());
        // No profile is started while offline.
        assertNull(shadowOf(main).getNextStartedActivity());

        // on Wi-Fi the ranking is downloaded again
        online(true);
        openRanking();
        tab(0);
        assertTrue(table("TABLE_MONTH").contains(nick(late)));
    }

    @Test
    public void aFailedDownloadShowsNoData() throws Exception {
        readers();
        signedIn(v);
        // With data saving off the ranking is expected to download on every open, so the open
        // after the server goes away tries the network.
        prefs().edit().putBoolean("data_usage_optimization", false).commit();
        openRanking();
        // A first open while the server is reachable lets the tables download and settle before
        // the failure is simulated.
        tab(0);
        settle();
        // the server can't be reached: each tab ends its loading with "no data", not a header asking to log in
        reachable(false);
        try {
            openRanking();
            Fragment ranking = main.getSupportFragmentManager().findFragmentById(R.id.contentmain);
            // Each tab is selected in turn, and after each switch every page fragment with a view
            // is checked, including pages kept alive beside the current one.
            for (int i = 0; i < 3; i++) {
                ((ViewPager) ranking.getView().findViewById(R.id.viewpager)).setCurrentItem(i);
                settle();
                for (Fragment f : ranking.getChildFragmentManager().getFragments())
                    if (f.getView() != null) {
                        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layout_no_data).getVisibility());
                        assertEquals(View.GONE, f.getView().findViewById(R.id.user_header_layout_no_logged).getVisibility());
                        RecyclerView.Adapter<?> rows = ((RecyclerView) f.getView().findViewById(R.id.recyclerView)).getAdapter();
                        assertTrue(rows == null || rows.getItemCount() == 0);
                    }
            }
        } finally {
            // Reachability is restored even when an assertion fails, because later tests reuse the
            // readers registered once.
            reachable(true);
        }
    }

    @Test
    public void savingModesDownloadOnWiFiAndEveryConnectionKeepsItsPeriod() throws Exception {
        readers();
        signedIn(v);
        online(true);
        // slow mobile data, all mobile data, every connection: on Wi-Fi, on a device that never downloaded it, downloaded
        for (String mode : new String[]{"0", "1", "2"}) {
            // Removing last_ranking_sync makes the device look as if it had never downloaded; the
            // assertion message names the mode.
            prefs().edit().putString("data_usage_optimization_data_type", mode).remove("last_ranking_sync").commit();
            openRanking();
            tab(0);
            // A download is shown by the sync time being saved and the viewer's nickname appearing
            // in the month table.
            assertTrue(mode, prefs().contains("last_ranking_sync") && table("TABLE_MONTH").contains(nick(v)));
        }

        // every connection: the saved copy within the period, a new download once it has passed
        prefs().edit().putString("data_usage_optimization_data_type", "2").commit();
        String late = reader("later", "1,1," + TODAY + "," + TODAY + ",0");
        openRanking();
        tab(0);
        // The reader registered just after the download is missing, because the saved copy is
        // still within its period.
        assertFalse(table("TABLE_MONTH").contains(nick(late)));
        // Moving the last sync five hours back passes the 4-hour period named in the data-saving
        // dialog, so the next open downloads again and includes the new reader.
        prefs().edit().putLong("last_ranking_sync", System.currentTimeMillis() - 5 * 3600000L).commit();
        openRanking();
        tab(0);
        assertTrue(table("TABLE_MONTH").contains(nick(late)));
    }
}
