/*
 * Drives the book details screen through Robolectric against seeded books: statistics for finished
 * books and books being read, replacing the cover from a picked image, and adding, editing and
 * deleting quotes. Most tests either start the main screen and tap a book's card in a list tab, or
 * build the tabbed details screen straight from an intent carrying the book id and readState.
 * Quote checks read the list on the second pager page and the quote rows in Books.db. For a
 * signed-in reader, they also poll the server's copy until it matches.
 */
package pl.nordenex.bookshelf.books.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ShelfTestBase;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

/** The book screen's jobs J25-J28: details, cover, quotes. */
public class BookDetailsJobsTest extends ShelfTestBase {

    /**
     * Taps the card of the row showing the given title in the main screen's list tab and takes the
     * details screen that tap started. It then waits until the pager's first page has a view, so
     * callers can read its fields at once.
     */
    private ActivityDetailsTabbed open(int tab, String shown) {
        row(rv(tab(tab)), shown).findViewById(R.id.carddViewMain).performClick();
        ActivityDetailsTabbed details = startNext(main, ActivityDetailsTabbed.class);
        waitFor("the details", () -> page(details, 0).getView() != null);
        return details;
    }

    /**
     * Builds the tabbed details screen directly, without the main list, for a book id with
     * readState 0; setup() runs it through create, start and resume.
     */
    private static ActivityDetailsTabbed open(int id) {
        return Robolectric.buildActivity(ActivityDetailsTabbed.class,
                new Intent(ctx(), ActivityDetailsTabbed.class).putExtra("id", id).putExtra("readState", 0)).setup().get();
    }

    /**
     * Pager pages are found by the tag the support FragmentPagerAdapter gives its fragments, built
     * from the pager's view id and the position; the result is null until that page has been
     * created.
     */
    private static Fragment page(ActivityDetailsTabbed details, int position) {
        return details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /**
     * Selecting page 1 makes the pager create the quotes page; the wait covers both the fragment
     * appearing and its list getting an adapter.
     */
    private static RecyclerView quotes(ActivityDetailsTabbed details) {
        ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor("the quotes tab", () -> page(details, 1) != null && rv(page(details, 1)).getAdapter() != null);
        return rv(page(details, 1));
    }

    @Test
    public void j25_detailsOfAReadAndOfAReadingBook() {
        seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        seed("Orwell", "1984", 120, 120, "2024-03-01", "2024-03-04", 0, 5f);
        // Dune started ten days before today with no end date, so its expected statistics are
        // computed from today's date rather than fixed.
        seed("Herbert", "Dune", 600, 120, LocalDate.now().minusDays(10).toString(), "null", 1, 3f);
        startMain();
        ActivityDetailsTabbed details = open(0, "Hobbit");
        // Hobbit's 2024-01-01 to 2024-01-10 counts both ends, 10 days, and 300 pages over 10 days
        // give 30.0. At 300 pages it outranks 1984's 120, hence the longest-book note.
        assertEquals(Arrays.asList("Hobbit", "2024-01-01", "2024-01-10", "10 days", "30.0", "Your longest book"),
                Arrays.asList(text(details, R.id.textViewBookTitle), text(details, R.id.textViewStartDate), text(details, R.id.textViewEndDate),
                        text(details, R.id.textViewDaysStats), text(details, R.id.textViewPagesPerDay), text(details, R.id.tvInfoRecommendedAction)));

        startMain();  // a later start updates longest and shortest
        assertEquals("Your shortest book", text(open(0, "1984"), R.id.tvInfoRecommendedAction));
        assertEquals("Your longest book", text(open(0, "Hobbit"), R.id.tvInfoRecommendedAction));

        ActivityDetailsTabbed reading = open(1, "Dune");
        RecyclerView stats = reading.findViewById(R.id.recyclerView);
        waitFor("the reading stats", () -> stats.getAdapter() != null && stats.getAdapter().getItemCount() == 5);
        // The expected end is traced from the seed: 120 pages in 10 days is 12 a day, so the 480
        // pages left take 40 more days. The finish is therefore 40 days of milliseconds after now,
        // written in the default locale's long form.
        String end = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(System.currentTimeMillis() + 40 * 86400000L);
        // Rows of the five-item stats list are read by index: 4 holds the page count, 2 the
        // expected end and 1 the pages a day.
        assertEquals(Arrays.asList("600 pages", end, "12 pages"), Arrays.asList(texts(stats, R.id.tvDetails).get(4),
                texts(stats, R.id.tvDetails).get(2), texts(stats, R.id.tvDetails).get(1)));
        assertEquals("Pages read: 120", text(reading, R.id.tvPagesCount));
    }

    @Test
    public void j25_endDateADayBeforeTheStart() {
        // The end date lies a day before the start; the expected rate of 300.0 equals the whole
        // page count, as if the book took a single day.
        int id = seed("Tolkien", "Hobbit", 300, 300, "2024-01-02", "2024-01-01", 0, 4f);
        // This variant builds the untabbed details screen, passing only the id extra.
        ActivityBookDetails details = Robolectric.buildActivity(ActivityBookDetails.class,
                new Intent(ctx(), ActivityBookDetails.class).putExtra("id", id)).setup().get();
        assertEquals("300.0", text(details, R.id.textViewPagesPerDay));
    }

    @Test
    public void j26_changeTheCover() throws Exception {
        int id = seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        // Storage permissions are granted up front; the test then expects the cover tap to start
        // an activity for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityDetailsTabbed details = open(id);
        details.findViewById(R.id.imageViewBook).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        File image = new File(ctx().getCacheDir(), "cover.png");
        // A real PNG from the app's resources is copied into the cache directory, and its file Uri
        // is returned as the picked image.
        Files.copy(Paths.get("src/main/res/drawable/image_template.png"), image.toPath());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The cover is read back from Books.db until its bytes no longer read as the text x.
        waitFor("the new cover in Books.db", () -> !"x".equals(new String(cover(id))));
    }

    @Test
    public void j26_coverPickedAfterTheScreenWasRecreated() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The image is copied once, before the loop, because Files.copy throws if the target file
        // already exists.
        File image = new File(ctx().getCacheDir(), "cover.png");
        Files.copy(Paths.get("src/main/res/drawable/image_template.png"), image.toPath());
        for (int readState = 0; readState < 3; readState++) {  // 2: the details screen without tabs
            // readState 0 and 1 open the tabbed screen, 2 the untabbed one; each pass seeds its
            // own book, so each waits on a fresh id.
            Class<? extends Activity> type = readState < 2 ? ActivityDetailsTabbed.class : ActivityBookDetails.class;
            int id = seed("Herbert", "Dune", 600, 120, "2024-01-01", "null", 1, 3f);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent(ctx(), type).putExtra("id", id).putExtra("readState", readState)).setup();
            screen.get().findViewById(R.id.imageViewBook).performClick();
            // The request code is saved before recreate() so the result can be delivered to the
            // new instance with the code the first instance used.
            int request = shadowOf(screen.get()).getNextStartedActivityForResult().requestCode;
            screen.recreate();  // rotated while the gallery is open
            shadowOf(screen.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            waitFor("the new cover in Books.db", () -> !"x".equals(new String(cover(id))));
        }
    }

    @Test
    public void j25_leavingAReadingBookWhileItLoads() throws Exception {
        int id = seed("Herbert", "Dune", 600, 120, "2024-01-01", "null", 1, 3f);
        CountDownLatch slow = new CountDownLatch(1);  // the load waits until the screen is up
        // AsyncTask.execute(Runnable) runs on the default serial executor, so AsyncTasks later
        // queued on that executor cannot start until the latch opens.
        AsyncTask.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<ActivityDetailsTabbed> screen = Robolectric.buildActivity(ActivityDetailsTabbed.class,
                new Intent(ctx(), ActivityDetailsTabbed.class).putExtra("id", id).putExtra("readState", 1)).setup();
        slow.countDown();
        // The serial executor hands tasks one at a time to THREAD_POOL_EXECUTOR; the loop polls
        // until that pool has completed every task it was given, so the blocked task and those
        // queued behind it have run.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (tasks.getCompletedTaskCount() != tasks.getTaskCount())
            Thread.sleep(20);
        screen.pause().stop().destroy();  // left before the loaded stats are shown
        // There is no assertion: the test passes if destroying the screen and settling afterwards
        // raise nothing.
        settle();
    }

    /**
     * Column 8 of the row returned by getOneBooksData is what the cover tests read as the cover
     * blob; try-with-resources closes the cursor.
     */
    private static byte[] cover(int id) {
        try (Cursor c = new DataBaseHelperBooks(ctx()).getOneBooksData(id)) {
            c.moveToFirst();
            return c.getBlob(8);
        }
    }

    @Test
    public void j27_addAQuotePageOrTextRequired() throws Exception {
        // A fresh account is registered and signed in, so the added quote is expected on the
        // server as well.
        String email = newEmail("j27");
        account(email, "secret1", "reader27");
        signedIn(email);
        seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        startMain();
        ActivityDetailsTabbed details = open(0, "Hobbit");
        RecyclerView list = quotes(details);
        // The add button is looked up in the quotes page's own view, not the activity's.
        View add = page(details, 1).getView().findViewById(R.id.buttonAdd);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("This can't be empty", ShadowToast.getTextOfLatestToast());

        add.performClick();
        ((TextInputLayout) dialog().findViewById(R.id.tilPageNum)).getEditText().setText("12");
        ((TextInputLayout) dialog().findViewById(R.id.tilQuote)).getEditText().setText("In a hole in the ground");
        click(DialogInterface.BUTTON_POSITIVE);
        // The list shows each quote between quote marks padded with a space; quotes() is called on
        // every poll so the current list is read.
        waitFor("the quote listed", () -> texts(quotes(details), R.id.tvQuote).equals(Arrays.asList("\" In a hole in the ground \"")));
        assertEquals(Arrays.asList("12"), texts(quotes(details), R.id.tvPageNumber));
        // quoteRows joins id, book id, page and text; the first quote of book 1 is expected as row
        // 1.
        assertEquals(Arrays.asList("1:1:12:In a hole in the ground"), quoteRows());
        waitFor("the quote on the server", () -> onServer("getUserDataBooksQuotes.php", email).contains("In a hole in the ground"));
    }

    @Test
    public void j27_addAQuoteAfterTheScreenWasRecreated() {
        int id = seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        ActivityController<ActivityDetailsTabbed> screen = Robolectric.buildActivity(ActivityDetailsTabbed.class,
                new Intent(ctx(), ActivityDetailsTabbed.class).putExtra("id", id).putExtra("readState", 0)).setup();
        screen.recreate();  // rotated
        ActivityDetailsTabbed details = screen.get();
        quotes(details);
        // addQuote is called on the instance recreate() produced. Only the text is filled, and an
        // empty page still passes the check that rejected two empty fields.
        details.addQuote();
        ((TextInputLayout) dialog().findViewById(R.id.tilQuote)).getEditText().setText("In a hole in the ground");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor("the quote listed", () -> texts(quotes(details), R.id.tvQuote).equals(Arrays.asList("\" In a hole in the ground \"")));
    }

    /**
     * Reads every quote of book id 1, the id the single seeded book gets in these tests. Cursor
     * columns 0 to 3 (id, book id, page, text) are joined by colons.
     */
    static List<String> quoteRows() {
        List<String> rows = new java.util.ArrayList<>();
        try (Cursor c = new DataBaseHelperBooks(ctx()).getQuotes(1)) {
            while (c.moveToNext())
                rows.add(c.getInt(0) + ":" + c.getInt(1) + ":" + c.getString(2) + ":" + c.getString(3));
        }
        return rows;
    }

    @Test
    public void j28_editAndDeleteAQuote() throws Exception {
        String email = newEmail("j28");
        account(email, "secret1", "reader28");
        signedIn(email);
        int id = seed("Tolkien", "Hobbit", 300, 300, "2024-01-01", "2024-01-10", 0, 4f);
        // The quote is written to Books.db and posted to the server under its new row id, so both
        // copies start with the old text.
        long quote = new DataBaseHelperBooks(ctx()).insertQuote(id, "12", "Old text");
        post("https://bookshelf.example/bookshelf_php/updateQuotes.php", "email", email, "id", String.valueOf(quote),
                "book_id", String.valueOf(id), "pages", "12", "quote_text", "Old text");
        ActivityDetailsTabbed details = open(id);
        RecyclerView list = quotes(details);
        rows(list).get(0).findViewById(R.id.cardViewMain).performClick();
        ((TextInputLayout) dialog().findViewById(R.id.tilQuote)).getEditText().setText("New text");
        click(DialogInterface.BUTTON_POSITIVE);
        // The edit is checked right after the click, without waiting, so the local row and the
        // list are expected to hold the new text already.
        assertEquals(Arrays.asList("1:1:12:New text"), quoteRows());
        assertEquals(Arrays.asList("\" New text \""), texts(list, R.id.tvQuote));

        rows(list).get(0).findViewById(R.id.cardViewMain).performClick();
        // The neutral button of the same edit dialog deletes the quote, which is then expected
        // gone locally and on the server.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, quoteRows().size());
        assertEquals(0, list.getAdapter().getItemCount());
        // Polls until the server's quotes for this reader no longer contain the text posted at
        // setup.
        waitFor("gone from the server", () -> !onServer("getUserDataBooksQuotes.php", email).contains("Old text"));
    }
}
