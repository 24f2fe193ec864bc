/*
 * Drives the main screen through Robolectric the way a user would for each shelf job. Rows are
 * seeded straight into Books.db, startMain builds MainActivity, and each test then clicks,
 * long-presses, types and saves before checking the rows shown and the stored columns read through
 * book. In these tests the state column (index 9) decides the tab: 0 is tab 0, 1 is tab 1, 3 is
 * tab 2 and 4 is tab 3. Dates go in through the date picker with a zero-based month, and the tests
 * pause and resume mainCtl before reading shelves that a second activity changed.
 */
package pl.nordenex.bookshelf.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import pl.nordenex.bookshelf.R;

/** The shelf jobs J15-J24 as a user runs them from the main screen. */
public class ShelfJobsTest extends ShelfTestBase {

    /**
     * Five books, one per state plus a second read one, check which tab lists each; then the
     * search box filters the tab in view, and each filtered result is awaited with waitFor rather
     * than asserted at once.
     */
    @Test
    public void j15_browseTheFourShelvesAndSearch() {
        // The second argument is what the row's book_list_title shows, so this row reads Hobbit,
        // and state 0 puts it on tab 0.
        seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-20", 0, 4f);
        seed("Orwell", "1984", 320, 320, "2024-03-01", "2024-03-10", 0, 5f);
        // A reading book at page 120 of 600, with the end date stored as the string null; tab 1
        // shows its progress as (120/600).
        seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        seed("Lem", "Solaris", 0, 0, "null", "null", 3, 3f);
        seed("Joyce", "Ulysses", 700, 50, "2024-02-01", "2024-02-01", 4, 3f);
        startMain();

        // Hobbit was seeded first yet is listed second, because rows walks adapter positions from
        // last to first.
        assertEquals(Arrays.asList("1984", "Hobbit"), texts(rv(tab(0)), R.id.book_list_title));
        assertEquals(Arrays.asList("Dune"), texts(rv(tab(1)), R.id.book_list_title));
        assertEquals(Arrays.asList("(120/600)"), texts(rv(tab(1)), R.id.book_list_isNotFinish));
        // startMain only waits for tabs 0 and 1, so showTab moves the pager to tabs 2 and 3 before
        // their lists are read.
        assertEquals(Arrays.asList("Solaris"), texts(rv(showTab(2)), R.id.book_list_title));
        assertEquals(Arrays.asList("Ulysses"), texts(rv(showTab(3)), R.id.book_list_title));

        SearchView search = main.findViewById(R.id.searchView);
        showTab(0);
        search.setQuery("tolk", false);
        waitFor("filtered read shelf", () -> texts(rv(tab(0)), R.id.book_list_title).equals(Arrays.asList("Hobbit")));
        showTab(1);
        search.setQuery("herb", false);
        waitFor("filtered reading shelf", () -> texts(rv(tab(1)), R.id.book_list_title).equals(Arrays.asList("Dune")));
        // A query that matches no book empties the reading list; it does not fall back to showing
        // every row.
        search.setQuery("zzz", false);
        waitFor("nothing found", () -> rv(tab(1)).getAdapter().getItemCount() == 0);
    }

    /**
     * Signed in with a server account, a book added by hand from tab 1 must reach the server; the
     * form is checked to open in reading mode, then saved, and the server listing is polled for
     * the book.
     */
    @Test
    public void j16_addABookByHandGoesToTheServer() throws Exception {
        String email = newEmail("j16");
        account(email, "secret1", "reader16");
        signedIn(email);
        startMain();
        tab(1).getView().findViewById(R.id.fabAddManually).performClick();
        ActivityAddBook form = startNext(main, ActivityAddBook.class);
        assertTrue(((Switch) form.findViewById(R.id.switchReadState)).isChecked());
        // Dune goes into editTextAddAuthor and is later expected as the row's title, matching how
        // seed's second argument is shown.
        type(form, R.id.editTextAddAuthor, "Dune");
        type(form, R.id.editTextAddTitle, "Herbert");
        type(form, R.id.editTextAddPagesCount, "600");
        type(form, R.id.editTextAddCurrentPagesCount, "120");
        // The picker's month is zero-based, so month 4 stores 2024-05-01, the string checked on
        // the server below.
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 4, 1);
        save(form);
        waitFor("the form closes", form::isFinishing);
        // The server listing is polled until it names the book, since only eventual upload is
        // checked.
        waitFor("the book on the server", () -> onServer("getUserDataBooks.php", email).contains("Dune"));
        assertTrue(onServer("getUserDataBooks.php", email).contains("2024-05-01"));

        // Pausing and resuming the main screen is how the test gets the reading shelf to show the
        // book the form saved.
        mainCtl.pause().resume();
        waitFor("the reading shelf", () -> texts(rv(tab(1)), R.id.book_list_isNotFinish).equals(Arrays.asList("(120/600)")));
        assertEquals(Arrays.asList("Dune"), texts(rv(tab(1)), R.id.book_list_title));
    }

    /**
     * Adding from the wishlist tab and from the abandoned tab both store state 3, so the second
     * book lands on the wishlist and not on tab 3.
     */
    @Test
    public void j18_addToTheWishlistFromItsTabAndFromTheAbandonedTab() {
        startMain();
        showTab(2).getView().findViewById(R.id.fabAddManually).performClick();
        wishDialog("Lem", "Solaris");
        waitFor("the wishlist", () -> texts(rv(tab(2)), R.id.book_list_title).equals(Arrays.asList("Solaris")));
        // Column 9 is the state, column 3 the page count and column 6 the start date; a wish is
        // stored with 3, 0 and the string null.
        assertEquals(Arrays.asList("3", "0", "null"), Arrays.asList(book(1, 9), book(1, 3), book(1, 6)));

        showTab(3).getView().findViewById(R.id.fabAddManually).performClick();
        wishDialog("Hesse", "Siddhartha");
        // Added from tab 3, the book still gets state 3, and tab 3 stays empty.
        assertEquals("3", book(2, 9));
        assertEquals(0, rv(tab(3)).getAdapter().getItemCount());
        // After the resume the wishlist holds both books, the newer one (id 2) at the top.
        mainCtl.pause().resume();
        waitFor("both on the wishlist", () -> texts(rv(tab(2)), R.id.book_list_title).equals(Arrays.asList("Siddhartha", "Solaris")));
    }

    /**
     * The scan button only asks for a permission; answering that request with a grant is what
     * starts the scanner activity.
     */
    @Test
    public void j18_theWishlistScannerOpensOnceTheCameraIsAllowed() {
        startMain();
        showTab(2).getView().findViewById(R.id.fabAddByISBN).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main).clearNextStartedActivities(); // the system's permission prompt
        // The request code and permissions are passed back as asked, so the answer reaches main
        // under the code it requested with.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        startNext(main, ActivityBarCodeScanner.class);
    }

    private static void wishDialog(String author, String title) {
        ((TextInputLayout) dialog().findViewById(R.id.book_author)).getEditText().setText(author);
        ((TextInputLayout) dialog().findViewById(R.id.book_title)).getEditText().setText(title);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Menu entry 1 opens the edit form filled from Books.db; changing pages and rating must leave
     * the dates and the state as stored.
     */
    @Test
    public void j19_editABookFromItsLongPressMenu() {
        int id = seed("Orwell", "1984", 320, 320, "2024-03-01", "2024-03-10", 0, 5f);
        startMain();
        longPress(rv(tab(0)), "1984", 1);
        ActivityAddBook form = startNext(main, ActivityAddBook.class);
        // The form shows the row's title 1984 in editTextAddAuthor, the same field the add tests
        // type the title into.
        assertEquals("1984", ((TextInputLayout) form.findViewById(R.id.editTextAddAuthor)).getEditText().getText().toString());
        assertEquals("2024-03-10", ((Button) form.findViewById(R.id.buttonEndDate)).getText().toString());
        type(form, R.id.editTextAddPagesCount, "328");
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(3.5f);
        save(form);
        waitFor("the form closes", form::isFinishing);
        // Only pages (column 3, now 328) and rating (column 10, now 3.5) change; start, end and
        // state 0 stay as seeded.
        assertEquals(Arrays.asList("328", "2024-03-01", "2024-03-10", "0", "3.5"),
                Arrays.asList(book(id, 3), book(id, 6), book(id, 7), book(id, 9), book(id, 10)));
    }

    /**
     * Holding a row with a real touch must open only its menu, titled with the book, and start no
     * activity; both the read and the reading tab are checked.
     */
    @Test
    public void j19_holdingARowOpensOnlyItsMenu() {
        seed("Orwell", "1984", 320, 320, "2024-03-01", "2024-03-10", 0, 5f);
        seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        startMain();
        hold(row(rv(tab(0)), "1984").findViewById(R.id.carddViewMain));
        assertEquals("1984", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        hold(row(rv(tab(1)), "Dune").findViewById(R.id.carddViewMain));
        assertEquals("Dune", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Touches a view and keeps the finger on it past the long-press time. */
    private static void hold(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper's clock past the long-press timeout lets the view's pending
        // long-press callback run before the finger lifts; the extra 200 ms stays clear of the
        // exact boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up event keeps the down time, so the view takes both events as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Opening the edit form and saving with no change must keep the string null in an unset start
     * or end date rather than filling it in.
     */
    @Test
    public void j19_editingKeepsAnUnsetDateUnset() {
        int reading = seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        int noStart = seed("Orwell", "1984", 320, 320, "null", "2024-03-10", 0, 5f);
        startMain();
        longPress(rv(tab(1)), "Dune", 1);
        ActivityAddBook first = startNext(main, ActivityAddBook.class);
        save(first);
        waitFor("the form closes", first::isFinishing);
        longPress(rv(tab(0)), "1984", 1);
        ActivityAddBook second = startNext(main, ActivityAddBook.class);
        save(second);
        waitFor("the form closes", second::isFinishing);
        // Dune keeps start 2024-05-01 and no end; 1984 keeps no start and end 2024-03-10.
        assertEquals(Arrays.asList("2024-05-01", "null", "null", "2024-03-10"),
                Arrays.asList(book(reading, 6), book(reading, 7), book(noStart, 6), book(noStart, 7)));
    }

    /**
     * Menu entry 2 is the current-page dialog: page 200 of 600 is stored and shown, while page 700
     * is refused and the dialog is left open.
     */
    @Test
    public void j20_updateTheCurrentPageOutOfRangeRefused() {
        int id = seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        startMain();
        longPress(rv(tab(1)), "Dune", 2);
        pageDialog("200");
        // Column 4 holds the current page.
        assertEquals("200", book(id, 4));
        assertEquals(Arrays.asList("(200/600)"), texts(rv(tab(1)), R.id.book_list_isNotFinish));

        longPress(rv(tab(1)), "Dune", 2);
        pageDialog("700");
        // 700 exceeds the 600 pages, so the dialog is still showing with its error, and column 4
        // keeps 200.
        assertTrue(dialog().isShowing());
        assertEquals("The book has 600 pages, so page 700 is not possible",
                ((TextView) dialog().findViewById(R.id.tvErrorCurPages)).getText().toString());
        assertEquals("200", book(id, 4));
    }

    private static void pageDialog(String page) {
        ((EditText) dialog().findViewById(R.id.edit1)).setText(page);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Entering the last page of a reading book shows a toast and opens the edit form, where the
     * user ends the book.
     */
    @Test
    public void j21_finishABookAtItsLastPage() {
        int id = seed("Herbert", "Dune", 600, 550, "2024-05-01", "null", 1, 3f);
        startMain();
        longPress(rv(tab(1)), "Dune", 2);
        // 600 equals the book's page count, which brings the toast and the form.
        pageDialog("600");
        assertEquals("Last page reached: set the end date of the book", ShadowToast.getTextOfLatestToast());
        ActivityAddBook form = startNext(main, ActivityAddBook.class);
        Switch reading = form.findViewById(R.id.switchReadState);
        // The form opens still in reading mode; unchecking the switch is what turns the book into
        // a finished one, state 0 below.
        assertTrue(reading.isChecked());
        reading.setChecked(false);
        // Month 5 is June for the zero-based picker, so the end date is stored as 2024-06-20.
        pickDate(form.findViewById(R.id.buttonEndDate), 2024, 5, 20);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4.5f);
        save(form);
        waitFor("the form closes", form::isFinishing);
        assertEquals(Arrays.asList("0", "2024-05-01", "2024-06-20", "4.5"),
                Arrays.asList(book(id, 9), book(id, 6), book(id, 7), book(id, 10)));
    }

    /**
     * The wishlist card is tapped before its start-reading button is pressed; the form opens in
     * reading mode, and saving moves the book from tab 2 to tab 1.
     */
    @Test
    public void j22_startReadingAWishlistBook() {
        int id = seed("Lem", "Solaris", 0, 0, "null", "null", 3, 3f);
        startMain();
        View row = row(rv(showTab(2)), "Solaris");
        row.findViewById(R.id.carddViewMain).performClick();
        row.findViewById(R.id.buttonStartRead).performClick();
        ActivityAddBook form = startNext(main, ActivityAddBook.class);
        assertTrue(((Switch) form.findViewById(R.id.switchReadState)).isChecked());
        type(form, R.id.editTextAddPagesCount, "204");
        type(form, R.id.editTextAddCurrentPagesCount, "10");
        pickDate(form.findViewById(R.id.buttonStartDate), 2024, 6, 1);
        save(form);
        waitFor("the form closes", form::isFinishing);
        // State 1, 204 pages, page 10, and a start date whose month 6 is stored as July.
        assertEquals(Arrays.asList("1", "204", "10", "2024-07-01"), Arrays.asList(book(id, 9), book(id, 3), book(id, 4), book(id, 6)));
        mainCtl.pause().resume();
        waitFor("on the reading shelf", () -> texts(rv(tab(1)), R.id.book_list_title).equals(Arrays.asList("Solaris")));
        waitFor("off the wishlist", () -> rv(tab(2)).getAdapter().getItemCount() == 0);
    }

    /**
     * Menu entry 3 abandons the book: the state becomes 4 and the unset end date is set equal to
     * the start date, so the book moves from tab 1 to tab 3.
     */
    @Test
    public void j23_abandonABook() {
        int id = seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        startMain();
        longPress(rv(tab(1)), "Dune", 3);
        confirm();
        assertEquals(Arrays.asList("4", "2024-05-01", "2024-05-01"), Arrays.asList(book(id, 9), book(id, 6), book(id, 7)));
        assertEquals(0, rv(tab(1)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Dune"), texts(rv(showTab(3)), R.id.book_list_title));
    }

    /**
     * Menu entry 0 deletes the book: the row leaves Books.db and tab 0, and the copy put on the
     * server beforehand disappears too.
     */
    @Test
    public void j24_deleteABookAlsoFromTheServer() throws Exception {
        String email = newEmail("j24");
        account(email, "secret1", "reader24");
        signedIn(email);
        int id = seed("Orwell", "1984", 320, 320, "2024-03-01", "2024-03-10", 0, 5f);
        // The book is first posted to the server under the same id, title and author, so that a
        // server copy exists to be deleted.
        post("https://bookshelf.example/bookshelf_php/updateBooks.php", "email", email, "id", String.valueOf(id), "title", "Orwell", "author", "1984");
        assertTrue(onServer("getUserDataBooks.php", email).contains("1984"));
        startMain();
        longPress(rv(tab(0)), "1984", 0);
        confirm();
        // book returns null once the row is gone from Books.db.
        assertEquals(null, book(id, 0));
        assertEquals(0, rv(tab(0)).getAdapter().getItemCount());
        waitFor("gone from the server", () -> !onServer("getUserDataBooks.php", email).contains("1984"));
    }

    /**
     * Books removed while a search filters the list must not come back when the query changes or
     * is cleared; the read tab checks a delete, and the reading tab checks an abandon and a delete
     * under two different queries.
     */
    @Test
    public void j23_j24_aBookRemovedDuringASearchStaysGoneAfterIt() {
        seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-20", 0, 4f);
        seed("Orwell", "1984", 320, 320, "2024-03-01", "2024-03-10", 0, 5f);
        seed("Herbert", "Dune", 600, 120, "2024-05-01", "null", 1, 3f);
        seed("Lem", "Solaris", 300, 10, "2024-05-02", "null", 1, 3f);
        seed("Joyce", "Ulysses", 700, 50, "2024-05-03", "null", 1, 3f);
        startMain();
        SearchView search = main.findViewById(R.id.searchView);
        search.setQuery("tolk", false);
        waitFor("filtered read shelf", () -> texts(rv(tab(0)), R.id.book_list_title).equals(Arrays.asList("Hobbit")));
        longPress(rv(tab(0)), "Hobbit", 0);
        confirm();
        // Clearing the query shows the whole read shelf again, without Hobbit.
        search.setQuery("", false);
        waitFor("the read shelf without Hobbit", () -> texts(rv(tab(0)), R.id.book_list_title).equals(Arrays.asList("1984")));

        showTab(1);
        search.setQuery("herb", false);
        waitFor("filtered reading shelf", () -> texts(rv(tab(1)), R.id.book_list_title).equals(Arrays.asList("Dune")));
        longPress(rv(tab(1)), "Dune", 3);
        confirm();
        search.setQuery("lem", false);
        waitFor("filtered reading shelf", () -> texts(rv(tab(1)), R.id.book_list_title).equals(Arrays.asList("Solaris")));
        longPress(rv(tab(1)), "Solaris", 0);
        confirm();
        search.setQuery("", false);
        // Of the three reading books only Ulysses remains, since Dune moved to tab 3 and Solaris
        // was deleted.
        waitFor("the reading shelf with Ulysses only", () -> texts(rv(tab(1)), R.id.book_list_title).equals(Arrays.asList("Ulysses")));
    }
}
