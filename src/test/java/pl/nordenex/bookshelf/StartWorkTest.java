/*
 * Checks the work the main screen does when it opens for a signed-in account on the test server.
 * That covers the page and book totals in the rank table, the launch counter, one more
 * account-details row per start, and the longest and shortest read-book badges. It also checks
 * that an account deleted on the server is signed out, with its local books cleared.
 */
package pl.nordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.nordenex.bookshelf.books.details.ActivityDetailsTabbed;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.databases.DataBaseUserRank;
import pl.nordenex.bookshelf.login.LoginActivity;

/** J47: the work MainActivity does on start. */
public class StartWorkTest extends AppTestBase {
    private static final String PHP = "https://bookshelf.example/bookshelf_php/";

    @Test
    public void j47RankBadgesPictureAndLaunchCountOnEachStart() throws Exception {
        String email = newEmail("starter");
        // The nanoTime suffix keeps nicknames apart between runs against the shared server.
        account(email, "secret1", "starter" + System.nanoTime() % 100000);
        post(PHP + "update_user_picture.php", "email", email, "image", "AQID");
        signedIn(email);
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        int shortest = book(db, 120, 0), longest = book(db, 480, 0);
        book(db, 900, 1); // being read, page 900 of 900 counts, but is no finished book

        // Two starts show that the counters grow by one each time rather than being set once.
        for (int start = 1; start <= 2; start++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            int starts = start;
            // Each start must add exactly one row; a count that jumps past the target never
            // matches and times out.
            waitFor("the picture", () -> count(new DataBaseAccountDetails(ctx()).getAccountDetails()) == starts);
            Cursor rank = new DataBaseUserRank(ctx()).getAllRankData();
            rank.moveToFirst();
            assertEquals(1500, rank.getInt(1)); // 120 + 480 + 900 pages
            assertEquals(3, rank.getInt(2));
            assertEquals(start, prefs().getInt("app_launch_count", 0));
            // Both badges are looked up again after each start, so the second start must keep
            // them.
            assertEquals(ctx().getString(R.string.book_details_your_longest_book), badge(longest));
            assertEquals(ctx().getString(R.string.bookt_details_your_shortest_book), badge(shortest));
        }
    }

    @Test
    public void j47DeletedAccountIsLoggedOut() throws Exception {
        String email = newEmail("leaver");
        account(email, "secret1", "leaver" + System.nanoTime() % 100000);
        // The account is deleted with its password before the sign-in, so the app finds it gone on
        // its first start.
        post(PHP + "delete_user.php", "email", email, "password", "secret1");
        signedIn(email);
        book(new DataBaseHelperBooks(ctx()), 100, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a default of true, a removed key keeps the wait going; the app must store false.
        waitFor("log out", () -> !prefs().getBoolean("is_logged", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The book inserted before the start must be gone from read_books.
        assertEquals(0, DatabaseUtils.queryNumEntries(new DataBaseHelperBooks(ctx()).getReadableDatabase(), "read_books"));
        assertFalse(email.equals(prefs().getString("user_email", "")));
    }

    private static int book(DataBaseHelperBooks db, int pages, int reading) {
        // Both numeric page arguments get the same value and the reading flag is passed through;
        // the new row id is read back after the insert.
        db.insertBookData("Author", "Book " + pages, pages, pages, 0, "2026-01-01", "2026-01-20", new byte[]{1}, reading, 4f, "1", "1");
        return db.getLastAddedRowId();
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The badge the details screen of a read book shows. */
    private static String badge(int id) {
        Intent intent = new Intent(ctx(), ActivityDetailsTabbed.class).putExtra("id", id).putExtra("readState", 0);
        ActivityDetailsTabbed details = Robolectric.buildActivity(ActivityDetailsTabbed.class, intent).setup().get();
        waitFor("details", () -> details.findViewById(R.id.constraint_header) != null);
        View header = details.findViewById(R.id.constraint_header);
        // Returns null when the header is hidden, so a book with no badge fails the equality with
        // the expected text.
        return header.getVisibility() == View.VISIBLE ? ((TextView) details.findViewById(R.id.tvInfoRecommendedAction)).getText().toString() : null;
    }
}
