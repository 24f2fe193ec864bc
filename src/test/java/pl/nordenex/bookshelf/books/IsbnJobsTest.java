/*
 * Walks the ISBN jobs as a user would. The add-book form opens the scanner for a result, an ISBN
 * is typed into its dialog or read from a generated barcode image, and the scanner's result is
 * handed back to the form. Other tests add a missing book to the server's shared catalogue and
 * list the books a user added there. The catalogue scripts are also called directly, to seed rows
 * and to check what was saved. Fresh ISBNs and e-mails keep tests from meeting each other's rows
 * on the shared server.
 */
package pl.nordenex.bookshelf.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.serverisbn.ActivityAddBookToServer;
import pl.nordenex.bookshelf.books.serverisbn.ActivityBarCodeScannerAdding;

/** J17 look a book up by ISBN, J29 add a missing book to the shared catalogue, J30 the books I added. */
public class IsbnJobsTest extends AppTestBase {
    private static final String SERVER = "https://bookshelf.example/bookshelf_php/books/";

    @Test
    public void j17TypedIsbnComesBackFilledInTheAddForm() {
        ActivityAddBook form = addFormWithScanner();
        // The scanner is built from the very intent the form started, so its result goes back
        // under the form's own request.
        IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        ActivityBarCodeScanner scanner = Robolectric.buildActivity(ActivityBarCodeScanner.class, next.intent).setup().get();
        type(scanner, "9788300000036"); // Google Books alone knows it
        returnTo(form, next, scanner);
        assertForm(form, "Quo vadis", "Henryk Sienkiewicz", "560");
    }

    @Test
    public void j17ScannedBarcodeComesBackFilledInTheAddForm() throws Exception {
        ActivityAddBook form = addFormWithScanner();
        IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        // Takes twelve digits; scan appends the check digit before drawing the barcode.
        ActivityBarCodeScanner scanner = scan(ActivityBarCodeScanner.class, next.intent, "978830000004"); // data.bn alone
        returnTo(form, next, scanner);
        // The expected author keeps its trailing space, so the form must show the text exactly as
        // looked up.
        assertForm(form, "Pride and Prejudice", "Austen Jane ", "432");
    }

    @Test
    public void j17EachSourceIsAskedInTurnAndTheOwnCatalogueFirst() throws Exception {
        get(SERVER + "insert_book.php?isbn=9788300000050&book_title=Own%20Moby&book_author=Own&pages_count=7&added_by=x");
        // Each row holds ISBN, title, author and pages. The first ISBN was just put in the own
        // catalogue, so that entry must be the one returned. A null pages value means the result
        // must carry no pagesCount extra, since getStringExtra gives null for a missing one.
        String[][] cases = {{"9788300000050", "Own Moby", "Own", "7"}, {"9788300000029", "Pan Tadeusz", "Adam Mickiewicz", "340"},
                {"9788300000012", "Lalka", "Bolesław Prus", "680"}, {"9788300000067", "Bieguni", "Tokarczuk Olga", "420"},
                {"9788300000074", "Ferdydurke", "Gombrowicz Witold ", null}};
        for (String[] c : cases) {
            // Built with no caller intent; the lookup finishes the scanner, and its result intent
            // is read straight from it.
            ActivityBarCodeScanner scanner = Robolectric.buildActivity(ActivityBarCodeScanner.class).setup().get();
            type(scanner, c[0]);
            waitFor("look-up of " + c[0], scanner::isFinishing);
            Intent result = shadowOf(scanner).getResultIntent();
            // Every case must report the book as found, even the one without a page count.
            assertTrue(result.getBooleanExtra("doesBookExist", false));
            assertEquals(c[0], result.getStringExtra("isbn"));
            assertEquals(c[1], result.getStringExtra("bookTitle"));
            assertEquals(c[2], result.getStringExtra("bookAuthor"));
            assertEquals(c[3], result.getStringExtra("pagesCount"));
        }
    }

    @Test
    public void j17NotFoundOffersTheSharedCatalogueJ29() throws Exception {
        String isbn = newIsbn();
        // Signing in first sets the e-mail that the catalogue row will carry as added_by.
        signedIn(newEmail("adder"));
        ActivityAddBook form = addFormWithScanner();
        IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        ActivityBarCodeScanner scanner = Robolectric.buildActivity(ActivityBarCodeScanner.class, next.intent).setup().get();
        type(scanner, isbn);
        returnTo(form, next, scanner);
        assertEquals("", ((TextInputLayout) form.findViewById(R.id.editTextAddPagesCount)).getEditText().getText().toString());
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.no_book_found), shadowOf(offer).getTitle().toString());
        // Accepting the offer opens the catalogue form with the looked-up ISBN already in it.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals(isbn, text(add, R.id.tieISBN));
        fill(add, "Solaris", "Stanisław Lem", "204");
        ((android.app.AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is a server call, so the test waits for the toast rather than checking at once.
        waitFor("saved toast", () -> form.getString(R.string.saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        String row = get(SERVER + "get_book_by_isbn.php?isbn=" + isbn);
        // The stored row must carry the title, and the signed-in user's e-mail as added_by. The
        // row itself doubles as the failure message.
        assertTrue(row, row.contains("\"book_title\":\"Solaris\"") && row.contains("\"added_by\":\"" + prefs().getString("user_email", "")));
    }

    @Test
    public void j29AddTypedIsbnToTheCatalogueOnceAndEmptyFieldsRefused() throws Exception {
        // Two fresh ISBNs: one typed in the lookup, and another put in the form in its place.
        String email = newEmail("typer"), typo = newIsbn(), isbn = newIsbn();
        signedIn(email);
        ActivityAddBookToServer screen = Robolectric.buildActivity(ActivityAddBookToServer.class).setup().get();
        askFor(screen, typo);
        // The catalogue form appears only once the lookup has found nothing, so the wait is on its
        // title field.
        waitFor("the form", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tieBookTitle) != null);
        android.support.v7.app.AlertDialog form = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(typo, text(form, R.id.tieISBN));
        fill(form, "Ferdydurke", "", "300");
        // With the author empty, the positive button must not close the form: it stays open and a
        // fill-all-fields toast shows.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertEquals(screen.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.tieISBN)).setText(isbn); // the typo corrected in the form
        fill(form, "Ferdydurke", "Witold Gombrowicz", "300");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("saved toast", () -> screen.getString(R.string.saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The corrected ISBN, not the typed one, must be listed under this e-mail.
        assertTrue(get(SERVER + "get_books_by_user.php?email=" + email).contains("\"isbn\":\"" + isbn + "\""));

        askFor(screen, isbn);
        // Asking for the saved ISBN again must end in a refusal dialog. message gives null while
        // the latest dialog has no message view, so the wait goes on until one does.
        waitFor("refusal", () -> screen.getString(R.string.book_already_exist_msg).equals(message(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void j29ScannedIsbnAsksTheOwnCatalogueAlone() throws Exception {
        String email = newEmail("scanner");
        signedIn(email);
        // Grants the camera permission up front, so the app may open the scanner.
        shadowOf((android.app.Application) ctx()).grantPermissions(Manifest.permission.CAMERA);
        ActivityAddBookToServer screen = Robolectric.buildActivity(ActivityAddBookToServer.class).setup().get();
        screen.findViewById(R.id.buttonAdd).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The add dialog's negative button is the one that opens the scanner, which must be
        // started for a result under request code 19.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(19, next.requestCode);
        // OpenLibrary knows this one; the shared catalogue doesn't, so the form is offered
        ActivityBarCodeScannerAdding scanner = scan(ActivityBarCodeScannerAdding.class, next.intent, "978830000002");
        returnTo(screen, next, scanner);
        android.support.v7.app.AlertDialog form = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("9788300000029", text(form, R.id.tieISBN));
        // Cancelling the form leaves the catalogue without this ISBN, as the empty result list
        // shows.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"result\":[]}", get(SERVER + "get_book_by_isbn.php?isbn=9788300000029"));
    }

    @Test
    public void j30MyBooksInTheCatalogueListedFromTheDrawer() throws Exception {
        String email = newEmail("lister");
        account(email, "secret1", "lister" + System.nanoTime() % 100000);
        String isbn = newIsbn();
        get(SERVER + "insert_book.php?isbn=" + isbn + "&book_title=Ubik&book_author=Philip%20Dick&pages_count=202&added_by=" + email);
        get(SERVER + "insert_book.php?isbn=" + newIsbn() + "&book_title=Other&book_author=Else&pages_count=1&added_by=someone" + email);
        // The second seeded book's added_by ends with this e-mail but is a different address, so
        // listing just one book shows the match is on the whole e-mail.
        signedIn(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the drawer entry through the listener, then startNext checks which screen it
        // started.
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_isbn_add));
        ActivityAddBookToServer screen = startNext(main, ActivityAddBookToServer.class);
        TextView headline = screen.findViewById(R.id.tvHeadLine);
        // The headline is filled once the server answers, and it must count exactly one book.
        waitFor("headline", () -> String.format(screen.getString(R.string.books_youve_added_by_isbn), 1).equals(headline.getText().toString()));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Measured and laid out by hand so the list creates its first row view before it is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ubik", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Philip Dick", ((TextView) row.findViewById(R.id.tvAuthor)).getText().toString());
        assertEquals("ISBN: " + isbn, ((TextView) row.findViewById(R.id.tvIsbn)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tvScannCount).getVisibility());
    }

    @Test
    public void j30LoggedOutAndOfflineCases() throws Exception {
        // No one is signed in here, so the headline must say that logging in is needed.
        ActivityAddBookToServer screen = Robolectric.buildActivity(ActivityAddBookToServer.class).setup().get();
        TextView headline = screen.findViewById(R.id.tvHeadLine);
        waitFor("headline", () -> screen.getString(R.string.you_must_be_logged_to_add_books).equals(headline.getText().toString()));

        String email = newEmail("nobody");
        account(email, "secret1", "nobody" + System.nanoTime() % 100000);
        signedIn(email);
        // A signed-in account with no catalogue books must get the nothing-added headline instead.
        ActivityAddBookToServer none = Robolectric.buildActivity(ActivityAddBookToServer.class).setup().get();
        waitFor("headline", () -> none.getString(R.string.you_dont_add_any_book).equals(((TextView) none.findViewById(R.id.tvHeadLine)).getText().toString()));

        // With no active network the drawer entry must only show the offline dialog. A null next
        // activity shows that no screen was started.
        shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_isbn_add));
        assertEquals(main.getString(R.string.you_are_offline_msg), message(ShadowDialog.getLatestDialog()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    // ---- as the user does it ----

    private static ActivityAddBook addFormWithScanner() {
        shadowOf((android.app.Application) ctx()).grantPermissions(Manifest.permission.CAMERA);
        // Opened with the scanner flag, the form starts the scanner for a result as soon as it is
        // created.
        Intent intent = new Intent(ctx(), ActivityAddBook.class).putExtra("opened_from", false).putExtra("open_with_scanner", true);
        return Robolectric.buildActivity(ActivityAddBook.class, intent).setup().get();
    }

    private static void type(ActivityBarCodeScanner scanner, String isbn) {
        // The button opens the ISBN dialog; the text is set and confirmed as a user would do it.
        scanner.findViewById(R.id.fabAdd).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tietISBN)).setText(isbn);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void askFor(ActivityAddBookToServer screen, String isbn) {
        // Same steps as typing into the scanner, but through the catalogue screen's add button.
        screen.findViewById(R.id.buttonAdd).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tietISBN)).setText(isbn);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The scanner screen pointed at a barcode image of the ISBN (12 digits, the check digit is added). */
    private static <T extends Activity> T scan(Class<T> screen, Intent intent, String isbn12) throws Exception {
        // Computes the EAN-13 check digit: weights 1 and 3 alternate from the first digit, and the
        // check is (10 - sum mod 10) mod 10, where the outer mod turns 10 into 0. For 978830000002
        // the sum is 9+21+8+24+3+6 = 71, so the check is 9. Exactly twelve digit characters are
        // expected; a shorter string throws.
        int sum = 0;
        for (int i = 0; i < 12; i++)
            sum += (isbn12.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        // Draws a 300 by 120 bar pattern, black on white, pixel by pixel into an image the scanner
        // can read.
        BitMatrix bars = new EAN13Writer().encode(isbn12 + (10 - sum % 10) % 10, BarcodeFormat.EAN_13, 300, 120);
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < bars.getWidth(); x++)
            for (int y = 0; y < bars.getHeight(); y++)
                image.setRGB(x, y, bars.get(x, y) ? 0 : 0xFFFFFF);
        File file = File.createTempFile("isbn", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // The scanner reads the image path from this property while it is set up. Clearing it
        // right after keeps later screens from seeing it.
        System.setProperty("codescanner.image", file.getPath());
        try {
            return Robolectric.buildActivity(screen, intent).setup().get();
        } finally {
            System.clearProperty("codescanner.image");
        }
    }

    private static void returnTo(Activity caller, IntentForResult next, Activity scanner) {
        // The scanner finishes itself when the lookup ends. Its code and intent are then delivered
        // to the caller, as Android delivers an activity result.
        waitFor("the scanner's answer", scanner::isFinishing);
        shadowOf(caller).receiveResult(next.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static void assertForm(ActivityAddBook form, String title, String author, String pages) {
        // the form's fields are crossed: the one labelled "Title" is editTextAddAuthor
        assertEquals(form.getString(R.string.title), ((TextInputLayout) form.findViewById(R.id.editTextAddAuthor)).getHint().toString());
        assertEquals(title, ((TextInputLayout) form.findViewById(R.id.editTextAddAuthor)).getEditText().getText().toString());
        assertEquals(author, ((TextInputLayout) form.findViewById(R.id.editTextAddTitle)).getEditText().getText().toString());
        assertEquals(pages, ((TextInputLayout) form.findViewById(R.id.editTextAddPagesCount)).getEditText().getText().toString());
    }

    private static void fill(Dialog form, String title, String author, String pages) {
        ((EditText) form.findViewById(R.id.tieBookTitle)).setText(title);
        ((EditText) form.findViewById(R.id.tieBookAuthor)).setText(author);
        ((EditText) form.findViewById(R.id.tiePagesCount)).setText(pages);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns null when the dialog has no message view, so callers can compare the result
        // without a null check.
        return message == null ? null : message.getText().toString();
    }

    /** An ISBN no catalogue knows. */
    private static String newIsbn() {
        // Builds 97899 plus eight zero-padded digits of the microsecond clock, 13 characters in
        // all; a clock value of 1234567 gives 9789901234567. Two calls in one test differ as long
        // as they fall in different microseconds.
        return String.format("97899%08d", System.nanoTime() / 1000 % 100000000);
    }
}
