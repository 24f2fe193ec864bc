/*
 * Robolectric tests for two sync journeys. The first queues book and quote changes made offline
 * and pushes them on a later online start or from the drawer. The second is the sync check screen,
 * which compares device and server book counts, then downloads, uploads or reports failure. Each
 * test signs in a fresh account through user(), seeds books locally with book() and on the server
 * with serverBook(), and switches connectivity with inherited helpers. It then drives dialogs and
 * activities and polls the server or the local database with waitFor until the expected state
 * appears; shown() and snackbar() read the UI by walking shown dialogs and the view tree.
 */
package pl.nordenex.bookshelf.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.check.CheckSyncActivity;

/** J31 sync pending offline changes, J32 manage synchronisation. */
public class SyncJobsTest extends AppTestBase {
    /**
     * Prefix shared by every server script this file posts to or reads back, so seeding and
     * verification go through the same endpoints.
     */
    private static final String PHP = "https://bookshelf.example/bookshelf_php/";

    /**
     * Builds a pending queue while offline: a new book from the form, a removed book and an added
     * quote. The next online MainActivity start is expected to offer the books and quotes dialogs,
     * upload everything and empty both queue tables.
     */
    @Test
    public void j31OfflineChangesAreSentOnTheNextOnlineStart() throws Exception {
        String email = user("queue");
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        // The book exists locally and on the server under the same id, so removing it offline must
        // later drop it from the server listing.
        int old = book(db, "Gone", 100, 0);
        serverBook(email, old, "Gone");
        // From here the app sees no connection, so saving the form ends with the manual-sync toast
        // instead of an upload.
        online(false);
        // offline: a book added on the add form, the old one deleted and a quote added as the list and details screens do
        ActivityAddBook form = Robolectric.buildActivity(ActivityAddBook.class).setup().get();
        type(form, R.id.editTextAddAuthor, "Solaris");
        type(form, R.id.editTextAddTitle, "Stanislaw Lem");
        type(form, R.id.editTextAddPagesCount, "204");
        type(form, R.id.editTextAddCurrentPagesCount, "20");
        // Opening the start-date picker and accepting it fills a date; idling the main looper lets
        // the picker's callback run before the save.
        form.findViewById(R.id.buttonStartDate).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.no_internet_manualy_sync), ShadowToast.getTextOfLatestToast());
        // Row id of the book the form just saved; the quote below is attached to it.
        int added = db.getLastAddedRowId();
        db.deleteBook(old);
        // The removal is queued by hand with flag 1, while the quote and the Ubik book in the next
        // test use 0.
        new SyncToOflline().insertBookToSync(ctx(), old, 1);
        long quote = db.insertQuote(added, "12", "Not to be solved");
        new SyncToOfflineQuotes().insertQuoteToSync(ctx(), quote, 0);
        // Two book rows are expected: the form's offline entry and the queued removal; the quote
        // sits in UNSYNCHED_QUOTES.
        assertEquals(2, rows("UNSYNCHED_BOOKS"));

        online(true);
        // Back online, starting MainActivity is expected to show the drawer entry and open the
        // pending-books dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_unsyched_elements).isVisible());
        // The title is the pending count, a space, then the resource text, so two queued books
        // give "2 " plus that string.
        AlertDialog books = shown("2 " + main.getString(R.string.unsychronized_elements));
        ListView list = books.getListView();
        // A ListView in a shown dialog has no child views until it is measured and laid out, so
        // getChildAt(0) would be null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        assertEquals("Solaris", ((TextView) row.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Stanislaw Lem", ((TextView) row.findViewById(R.id.book_author)).getText().toString());
        // Confirming the books dialog leads to the quotes dialog once the looper has run;
        // shown(null) then picks the last dialog still showing.
        books.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the quotes dialog
        // The upload is asynchronous, so the server listings are polled: the new book must appear,
        // the removed one must be gone and the quote must be listed.
        waitFor("the server", () -> has(PHP + "getUserDataBooks.php?email=" + email, "\"author\":\"Solaris\"")
                && !has(PHP + "getUserDataBooks.php?email=" + email, "Gone")
                && has(PHP + "getUserDataBooksQuotes.php?email=" + email, "Not to be solved"));
        // Success leaves both queue tables empty and hides the drawer entry that was visible
        // before.
        assertEquals(0, rows("UNSYNCHED_BOOKS") + rows("UNSYNCHED_QUOTES"));
        assertFalse(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_unsyched_elements).isVisible());
    }

    /**
     * An offline start only toasts and opens no dialog; the queued Ubik book is pushed later, when
     * the drawer entry is chosen after connectivity returns.
     */
    @Test
    public void j31OfflineStartOnlyWarnsAndTheDrawerEntrySyncsLater() throws Exception {
        String email = user("later");
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        new SyncToOflline().insertBookToSync(ctx(), book(db, "Ubik", 202, 0), 0);
        online(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        online(true);
        // Invokes the activity's drawer handler directly with the unsynchronised-elements item.
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_unsyched_elements));
        // With one queued book, the dialog title starts with "1 ".
        shown("1 " + main.getString(R.string.unsychronized_elements)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the server", () -> has(PHP + "getUserDataBooks.php?email=" + email, "\"author\":\"Ubik\""));
        assertEquals(0, rows("UNSYNCHED_BOOKS"));
    }

    /**
     * The server holds two books and the device none, so the check screen recommends a sync. Its
     * button downloads both, after which the screen reports everything up to date, hides the
     * button and shows the done snackbar.
     */
    @Test
    public void j32DownloadFromTheServerWhenItHoldsMore() throws Exception {
        String email = user("pull");
        serverBook(email, 7, "Lalka");
        serverBook(email, 8, "Emancypantki");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_synchronization_mng));
        CheckSyncActivity check = startNext(main, CheckSyncActivity.class);
        // Counts load asynchronously, so the server label is polled before the other labels are
        // read.
        waitFor("counts", () -> text(check, R.id.tvBooksOnServer).equals("Books on the server: 2"));
        assertEquals("Books on this device: 0", text(check, R.id.tvBooksOnDevice));
        assertEquals(check.getString(R.string.activity_check_sync_recommended_sync), text(check, R.id.tvInfoRecommendedAction));
        check.findViewById(R.id.btnSynchronize).performClick();
        waitFor("counts", () -> text(check, R.id.tvBooksOnDevice).equals("Books on this device: 2"));
        assertEquals(check.getString(R.string.activity_check_sync_everything_up_to_date), text(check, R.id.tvInfoRecommendedAction));
        assertEquals(View.GONE, check.findViewById(R.id.btnSynchronize).getVisibility());
        assertEquals(check.getString(R.string.activity_check_sync_sync_done), snackbar(check));
        // "Emancypantki" is looked up in AUTHOR because serverBook sends the given title in the
        // author field.
        assertEquals(1, DatabaseUtils.queryNumEntries(books(), "read_books", "AUTHOR = ?", new String[]{"Emancypantki"}));
    }

    /**
     * Two local books face one on the server. The manual button with no option chosen only warns,
     * and the main button uploads until the server counts two. Choosing the second radio option
     * after a third server book is added downloads it.
     */
    @Test
    public void j32SendFromTheDeviceAndTheManualChoices() throws Exception {
        String email = user("push");
        DataBaseHelperBooks db = new DataBaseHelperBooks(ctx());
        int first = book(db, "Dune", 600, 0);
        // Inserted directly rather than through book(), since this book's id is not needed.
        db.insertBookData("Author", "Emma", 400, 400, 0, "2026-01-01", "2026-01-20", new byte[]{1, 2}, 0, 4f, "1", "1");
        // counting the device's books keeps the connection, and with it the id of the book just added
        assertEquals(2, db.getRowsCount());
        // With first = n, the second insert is expected to have id n + 1.
        assertEquals(first + 1, db.getLastAddedRowId());
        // Only the first book goes to the server, under its local id, which gives the counts of 2
        // on the device and 1 on the server below.
        serverBook(email, first, "Dune");
        CheckSyncActivity check = Robolectric.buildActivity(CheckSyncActivity.class).setup().get();
        waitFor("counts", () -> text(check, R.id.tvBooksOnDevice).equals("Books on this device: 2"));
        assertEquals("Books on the server: 1", text(check, R.id.tvBooksOnServer));
        check.findViewById(R.id.bSynchronizationManual).performClick();
        assertEquals(check.getString(R.string.activity_check_sync_select_one_of_option), snackbar(check));
        check.findViewById(R.id.btnSynchronize).performClick();
        // The server's row-count script is polled until the upload has brought it to two books.
        waitFor("the server", () -> has(PHP + "users/synchro_check/get_bcount_on_server.php?email=" + email, "\"rowCount\":2"));
        serverBook(email, 99, "Ada");
        RadioGroup choice = check.findViewById(R.id.radioGroup);
        // Selects the group's second option through its child's id.
        choice.check(choice.getChildAt(1).getId());
        check.findViewById(R.id.bSynchronizationManual).performClick();
        // The expected 3 is the device's two books plus Ada.
        waitFor("the download", () -> DatabaseUtils.queryNumEntries(books(), "read_books") == 3);
    }

    /**
     * A second server book is posted with an empty rating, where serverBook sends 4.0. The
     * download then ends with the failure snackbar and read_books holds one row. The second half
     * repeats the screen with the server unreachable.
     */
    @Test
    public void j32FailuresAreToldAsFailures() throws Exception {
        String email = user("fail");
        serverBook(email, 7, "Lalka");
        // Same fields as serverBook, but with id 8 and an empty rating.
        post(PHP + "updateBooks.php", "email", email, "id", "8", "title", "Author", "author", "Unrated", "pageCount", "300",
                "currentPage", "300", "isFullDate", "0", "readStart", "2026-01-01", "readEnd", "2026-01-20", "image", "AQI=",
                "isFinished", "0", "rating", "", "creationDate", "1", "updateDate", "1");
        CheckSyncActivity check = Robolectric.buildActivity(CheckSyncActivity.class).setup().get();
        waitFor("counts", () -> text(check, R.id.tvBooksOnServer).equals("Books on the server: 2"));
        check.findViewById(R.id.btnSynchronize).performClick();
        waitFor("failure", () -> check.getString(R.string.activity_check_sync_sync_failure).equals(snackbar(check)));
        assertEquals(1, rows("read_books"));

        // With the server unreachable, the screen shows the generic error snackbar without the
        // support button, and a manual send fails as well.
        reachable(false);
        try {
            CheckSyncActivity away = Robolectric.buildActivity(CheckSyncActivity.class).setup().get();
            waitFor("error", () -> away.getString(R.string.unknown_error_msg).equals(snackbar(away)));
            assertEquals(null, away.findViewById(R.id.btnContact));
            RadioGroup choice = away.findViewById(R.id.radioGroup);
            choice.check(choice.getChildAt(0).getId()); // send from the device
            away.findViewById(R.id.bSynchronizationManual).performClick();
            waitFor("failure", () -> away.getString(R.string.activity_check_sync_sync_failure).equals(snackbar(away)));
        } finally {
            // Restored in finally so a failed assertion above cannot leave the server unreachable
            // for later tests.
            reachable(true);
        }
    }

    /**
     * The account is only marked signed in, with no user() call creating it on the server. The
     * check screen then shows the support layout, whose contact button starts an intent wrapping a
     * mail intent.
     */
    @Test
    public void j32MissingServerTableShowsTheSupportScreen() {
        signedIn(newEmail("notable"));
        CheckSyncActivity check = Robolectric.buildActivity(CheckSyncActivity.class).setup().get();
        waitFor("error screen", () -> check.findViewById(R.id.btnContact) != null);
        check.findViewById(R.id.btnContact).performClick();
        // The started intent wraps the mail intent, which is read back from its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(check).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@bookshelf.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail text must carry the signed-in email read from the user_email preference.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(prefs().getString("user_email", "")));
    }

    /**
     * Creates the server account with a nickname of the name plus nanoTime modulo 100000 (for
     * example "queue" plus 4821), then marks it signed in. Returns the email for server URL
     * checks.
     */
    private static String user(String name) throws Exception {
        String email = newEmail(name);
        account(email, "secret1", name + System.nanoTime() % 100000);
        signedIn(email);
        return email;
    }

    /**
     * Inserts a local book with read pages equal to the total and returns its row id through
     * getLastAddedRowId, so no other insert may happen in between.
     */
    private static int book(DataBaseHelperBooks db, String title, int pages, int isFinished) {
        db.insertBookData("Author", title, pages, pages, 0, "2026-01-01", "2026-01-20", new byte[]{1, 2}, isFinished, 4f, "1", "1");
        return db.getLastAddedRowId();
    }

    /**
     * Posts a book straight to the server under the given id. The title field is "Author" and the
     * author field is the given title, which is why server text checks look for "author".
     */
    private static void serverBook(String email, int id, String title) throws Exception {
        post(PHP + "updateBooks.php", "email", email, "id", String.valueOf(id), "title", "Author", "author", title,
                "pageCount", "300", "currentPage", "300", "isFullDate", "0", "readStart", "2026-01-01", "readEnd", "2026-01-20",
                "image", "AQI=", "isFinished", "0", "rating", "4.0", "creationDate", "1", "updateDate", "1");
    }

    /**
     * Any network or parsing failure becomes an AssertionError, so the waitFor conditions calling
     * this fail the test at once.
     */
    private static boolean has(String url, String part) {
        try {
            return get(url).contains(part);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads through a new helper on each call instead of keeping one open across the test.
     */
    private static SQLiteDatabase books() {
        return new DataBaseHelperBooks(ctx()).getReadableDatabase();
    }

    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(books(), table);
    }

    /** The showing dialog with this title (null: the last one shown). */
    private static AlertDialog shown(String title) {
        Dialog found = null;
        // Later matches overwrite earlier ones, so the most recently shown match is returned.
        // Dismissed dialogs are skipped by isShowing, and the result is null when none match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The title view comes from the appcompat alert layout; when it is absent, t is null
            // and the dialog matches only a null title.
            TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (d.isShowing() && (title == null || t != null && title.equals(t.getText().toString())))
                found = d;
        }
        return (AlertDialog) found;
    }

    private static String snackbar(android.app.Activity a) {
        // Idling first lets a pending Snackbar show run. The search then starts at the decor view
        // so the whole window is covered, and the result is null when no snackbar text view
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Depth-first search that walks children from last to first, so the most recently added match
     * wins; the cast assumes the id belongs to a TextView.
     */
    private static TextView find(View v, int id) {
        if (v.getId() == id)
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = find(((ViewGroup) v).getChildAt(i), id);
                if (t != null)
                    return t;
            }
        return null;
    }
}
