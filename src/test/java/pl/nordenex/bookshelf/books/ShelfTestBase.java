/*
 * Helpers the shelf tests share, on top of AppTestBase. startMain builds MainActivity and keeps it
 * in mainCtl and main, which tab and showTab read, so it must run before them. The list helpers
 * lay a RecyclerView out at a fixed size so every row is bound, then read the rows top first. The
 * dialog helpers act on Robolectric's latest alert or date dialog and then run the main looper's
 * pending tasks. seed, book and queue go straight to Books.db, and onServer reads the test server.
 */
package pl.nordenex.bookshelf.books;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.tabs.FragmentBooksTabbed;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

/** What the shelf tests share: the main screen and its four tabs, the add form, dialogs, Books.db. */
public abstract class ShelfTestBase extends AppTestBase {
    /**
     * Set by startMain; tests pause and resume the main screen through it.
     */
    protected ActivityController<MainActivity> mainCtl;
    protected MainActivity main;

    /** The main screen as the launcher forwards to it: offline mode unless a log-in was stored. */
    protected MainActivity startMain() {
        // Without a stored log-in, offline mode is written with commit before the activity is
        // built, so it is already in place when MainActivity starts.
        if (!prefs().getBoolean("is_logged", false))
            prefs().edit().putBoolean("offline_mode", true).commit();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        // The pager builds only the current page and its neighbour, so tabs 0 and 1 exist after
        // start, while tabs 2 and 3 need showTab.
        waitFor("the read and reading shelves", () -> tab(0) != null && rv(tab(0)).getAdapter() != null
                && tab(1) != null && rv(tab(1)).getAdapter() != null);
        return main;
    }

    protected Fragment tab(int position) {
        FragmentBooksTabbed tabs = (FragmentBooksTabbed) main.getSupportFragmentManager().findFragmentById(R.id.contentmain);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; the lookup
        // is null until that page has been created.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    protected Fragment showTab(int position) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        waitFor("tab " + position, () -> tab(position) != null && rv(tab(position)).getAdapter() != null);
        return tab(position);
    }

    protected static RecyclerView rv(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.recyclerview_books_main);
        // Tabs without the book list fall back to the rvQuotes list.
        return list != null ? list : tab.getView().findViewById(R.id.rvQuotes);
    }

    /** The rows of a list, top first (the shelves are laid out reversed). */
    protected static List<View> rows(RecyclerView list) {
        // An exact 1080 by 8000 size lets the list bind every row that fits, so
        // findViewHolderForAdapterPosition finds a holder for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        // Walking from the last position to the first gives top-first order on the reversed
        // layout.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list))
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    protected static View row(RecyclerView list, String shown) {
        for (View row : rows(list))
            if (((TextView) row.findViewById(R.id.book_list_title)).getText().toString().equals(shown))
                return row;
        // A title that is not on the list fails the test at once.
        throw new AssertionError("no row " + shown);
    }

    /** Long press on a row and pick an entry of its menu. */
    protected static void longPress(RecyclerView list, String shown, int entry) {
        // The long press opens the row's menu, and entry picks an item by position; in the job
        // tests 0 deletes, 1 edits, 2 sets the current page and 3 abandons.
        row(list, shown).findViewById(R.id.carddViewMain).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    protected static void confirm() {
        click(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void click(int button) {
        // Acts on the most recently shown alert dialog, then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void pickDate(View button, int year, int month, int day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as in DatePicker, so passing 4 stores a May date.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void idle() {
        // Runs every task now queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.action_save);
    }

    protected static int seed(String title, String author, int pages, int page, String start, String end, int state, float rating) {
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        // Fixed values fill the rest of the row: 0 in column 5, the bytes of x in column 8 and the
        // same timestamp string twice.
        db.insertBookData(title, author, pages, page, 0, start, end, "x".getBytes(), state, rating, "1700000000", "1700000000");
        // Ids start at 1 in a fresh Books.db, which the tests that read book(1, ...) rely on.
        return db.getLastAddedRowId();
    }

    /** One column of the book's row in Books.db, null when the row is gone. */
    protected static String book(int id, int column) {
        // try-with-resources closes the cursor; every column is read as a string, so numbers come
        // back as text such as 300 or 3.5.
        try (Cursor c = new DataBaseHelperBooks(ctx()).getOneBooksData(id)) {
            return c.moveToFirst() ? c.getString(column) : null;
        }
    }

    protected static List<String> queue(String table) {
        List<String> rows = new ArrayList<>();
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        // Any table name other than UNSYNCHED_BOOKS reads the quote queue.
        try (Cursor c = table.equals("UNSYNCHED_BOOKS") ? db.getAllUnsynchedData() : db.getAllUnsynchedQuotes()) {
            // Each row becomes column 1, a colon, then column 2.
            while (c.moveToNext())
                rows.add(c.getInt(1) + ":" + c.getInt(2));
        }
        return rows;
    }

    protected static String onServer(String what, String email) {
        try {
            // Checked failures from get become AssertionError, so this can be called inside
            // waitFor lambdas.
            return get("https://bookshelf.example/bookshelf_php/" + what + "?email=" + email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
