/*
 * Robolectric tests drive the login, registration, password-recovery, offline and log-out screens
 * end to end. They post to the server scripts under PHP to seed accounts, books and quotes, then
 * press views and read shared preferences, dialogs, the local SQLite tables and the mails the test
 * server records. The helpers logIn, click, press, dialogSaying, error and rows are shared by the
 * tests. Each screen is built with setup() and its views are clicked. Results that arrive later
 * are awaited with waitFor, checked against the latest dialog or an input layout's error. Several
 * tests expect preferences to start without flags and expect server.mails to gain one entry per
 * mail sent.
 */
package pl.nordenex.bookshelf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;

/** J1-J7: start, log in, offline mode, register, recover, resend the link, log out. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Base address of the server scripts that the tests post to when they seed accounts, books and
     * quotes; each script path is appended to it.
     */
    private static final String PHP = "https://bookshelf.example/bookshelf_php/";

    /**
     * Builds a fresh LoginActivity through create, start and resume, fills both input layouts and
     * clicks the login button without idling the main looper. Any answer therefore arrives later,
     * and callers wait for it with waitFor or dialogSaying. The activity is returned so the same
     * form can be reused or inspected.
     */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.ilEmailLogin, email);
        type(login, R.id.ilEmailPwd, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /**
     * Clicks and then runs the tasks waiting on the main looper, so a dialog dismissed or an
     * activity started by posted work is in place for the next assertion.
     */
    public static void click(android.view.View button) {
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the error text of the TextInputLayout with that id, or null when none is set, so
     * assertEquals can compare it with a string resource or with null directly.
     */
    private static String error(android.app.Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /** Waits for a dialog showing the given message (framework or support kind), and returns it. */
    public static Dialog dialogSaying(int message) {
        // The condition matches only while the latest dialog is still showing and its
        // android.R.id.message text equals the resource exactly, so a dismissed earlier dialog
        // with the same text cannot satisfy the wait.
        String text = ctx().getString(message);
        waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog: android.R.id.button1 positive, button2 negative, button3 neutral. */
    public static void press(int button) {
        // Goes through click so the looper is idled after the press, and the dialog's result is in
        // place before the caller checks it.
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Counts rows by opening the named database file and selecting everything from the table. The
     * cursor is closed by try-with-resources, and an empty table gives 0, as the log-out test
     * expects.
     */
    private static int rows(String db, String table) {
        try (Cursor c = ctx().openOrCreateDatabase(db, 0, null).rawQuery("select * from " + table, null)) {
            return c.getCount();
        }
    }

    /**
     * With no flag stored, the form stays open and starts nothing. Then offline_mode and is_logged
     * are each set alone, and either one makes the launcher finish itself and start MainActivity.
     */
    @Test
    public void j1_launcherShowsFormOrForwards() {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());

        for (String flag : new String[]{"offline_mode", "is_logged"}) {
            // clear() before each put keeps the two flags apart, so the second pass proves that
            // is_logged forwards without help from offline_mode.
            prefs().edit().clear().putBoolean(flag, true).commit();
            LoginActivity forwards = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertTrue(forwards.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(forwards).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Seeds an account whose server copy holds book 7 and one quote on it, logs in, and checks the
     * session flag, the drawer e-mail and both local tables filled from the download.
     */
    @Test
    public void j2_logInBringsTheUsersBooksAndQuotesDown() throws Exception {
        String email = newEmail("ann");
        account(email, "secret1", nick(email));
        post(PHP + "updateBooks.php", "email", email, "id", "7", "title", "Dune", "author", "Herbert", "pageCount", "600",
                "currentPage", "600", "isFullDate", "0", "readStart", "2026-01-02", "readEnd", "2026-02-03", "image", "",
                "isFinished", "0", "rating", "4.5", "creationDate", "1767312000", "updateDate", "1767312000");
        // The quote points at the book through book_id 7, which is how getQuotes(7) finds it
        // locally next to getOneBooksData(7).
        post(PHP + "updateQuotes.php", "email", email, "id", "1", "book_id", "7", "pages", "12", "quote_text", "Fear is the mind-killer");

        LoginActivity login = logIn(email, "secret1");
        // peekNextStartedActivity leaves the intent queued, so startNext can still take it on the
        // following line.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = startNext(login, MainActivity.class);
        assertTrue(prefs().getBoolean("is_logged", false));
        assertEquals(email, ((TextView) main.findViewById(R.id.tvNavMail)).getText().toString());

        DataBaseHelperBooks books = new DataBaseHelperBooks(ctx());
        // The download completes after MainActivity opens, so the counts are awaited; exactly one
        // row in each table also shows nothing was stored twice.
        waitFor("book and quote in Books.db", () -> rows("Books.db", "read_books") == 1 && rows("Books.db", "QUOTES") == 1);
        try (Cursor book = books.getOneBooksData(7); Cursor quote = books.getQuotes(7)) {
            assertTrue(book.moveToFirst());
            // In the row for id 7, column 1 holds the title and column 3 the page count; the quote
            // text is column 3 of its own table.
            assertEquals("Dune", book.getString(1));
            assertEquals(600, book.getInt(3));
            assertTrue(quote.moveToFirst());
            assertEquals("Fear is the mind-killer", quote.getString(3));
        }
    }

    /**
     * Four refused log-ins are each expected to show their own dialog: an account registered but
     * never activated, one deleted on the server, an address never registered, and a wrong
     * password. The same attempt is then repeated with the server unreachable.
     */
    @Test
    public void j2_eachLoginErrorShowsItsMessage() throws Exception {
        String inactive = newEmail("new"), deleted = newEmail("gone"), wrong = newEmail("bob");
        post(PHP + "registration/register.php", "name", "New", "email", inactive, "nickname", nick(inactive), "password", "secret1",
                "region", "Poland", "male", "Male", "permission", "1");
        account(deleted, "secret1", nick(deleted));
        post("https://bookshelf-server.example/bookshelf_php/delete_user.php", "email", deleted, "password", "secret1");
        account(wrong, "secret1", nick(wrong));

        LoginActivity login = logIn(inactive, "secret1");
        dialogSaying(R.string.error_account_not_activated);
        // cases and messages are parallel arrays, so entry i of one pairs with entry i of the
        // other; for example, the deleted account pairs with error_accoubt_has_deleted.
        String[][] cases = {{deleted, "secret1"}, {newEmail("nobody"), "secret1"}, {wrong, "wrong11"}};
        int[] messages = {R.string.error_accoubt_has_deleted, R.string.error_account_not_exist, R.string.login_data_wrong};
        for (int i = 0; i < cases.length; i++) {
            // Each pass dismisses the previous dialog because dialogSaying looks only at the
            // latest one. The unreachable case below needs the same dismissal, since it expects
            // the very text the wrong-password dialog shows.
            ShadowDialog.getLatestDialog().dismiss();
            type(login, R.id.ilEmailLogin, cases[i][0]);
            type(login, R.id.ilEmailPwd, cases[i][1]);
            login.findViewById(R.id.buttonLogin).performClick();
            dialogSaying(messages[i]);
        }
        // no answer from the server: the form comes back with the error
        ShadowDialog.getLatestDialog().dismiss();
        // Reachability is restored in finally, so a failed wait does not leave later tests without
        // a server.
        reachable(false);
        try {
            type(login, R.id.ilEmailLogin, wrong);
            type(login, R.id.ilEmailPwd, "secret1");
            login.findViewById(R.id.buttonLogin).performClick();
            dialogSaying(R.string.login_data_wrong);
        } finally {
            reachable(true);
        }
        // After every failure the form is still in place, no session flag was stored and no
        // activity was started.
        assertNotNull(login.findViewById(R.id.buttonLogin));
        assertFalse(prefs().getBoolean("is_logged", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * An empty address, one with no at sign and one with nothing after it each get invalid_email
     * from the local check, and an empty password gets its own error. The button still being found
     * shows the form remained.
     */
    @Test
    public void j2_badEmailOrEmptyPasswordIsRefusedBeforeAnyCall() throws Exception {
        for (String email : new String[]{"", "ann.mail.example", "ann@"}) {
            LoginActivity login = logIn(email, "secret1");
            assertEquals(ctx().getString(R.string.invalid_email), error(login, R.id.ilEmailLogin));
            assertNotNull("still the form, no log-in started", login.findViewById(R.id.buttonLogin));
        }
        LoginActivity login = logIn(newEmail("ann"), "");
        assertEquals(ctx().getString(R.string.pwd_cant_be_empty), error(login, R.id.ilEmailPwd));
        assertNotNull(login.findViewById(R.id.buttonLogin));
    }

    /**
     * Choosing offline mode through the neutral button of its dialog stores offline_mode and opens
     * MainActivity with the signed-out drawer: no account item, a sign-in item and the offline
     * subtitle under the header.
     */
    @Test
    public void j3_offlineModeOpensTheLoggedOutMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonOffline).performClick();
        press(android.R.id.button3);
        assertTrue(prefs().getBoolean("offline_mode", false));
        MainActivity main = startNext(login, MainActivity.class);

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_account).isVisible());
        assertTrue(menu.findItem(R.id.nav_sing_in).isVisible());
        assertEquals(ctx().getString(R.string.offline_subtitle), ((TextView) main.findViewById(R.id.tvNavMail)).getText().toString());
        // A later launch of the login screen is expected to forward straight to MainActivity,
        // because offline_mode stays stored.
        startNext(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
    }

    /**
     * Registers through the form, confirms the success dialog and opens the activation link from
     * the newest mail. It then logs in and checks that the name and gender chosen at registration
     * were stored locally.
     */
    @Test
    public void j4_registerActivateAndLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonRegister).performClick();
        RegisterActivity register = startNext(login, RegisterActivity.class);
        String email = newEmail("cara");
        fill(register, "Cara", nick(email), email, "secret1", "secret1");
        ((Spinner) register.findViewById(R.id.spinnerMale)).setSelection(1);
        register.findViewById(R.id.buttonReg).performClick();

        dialogSaying(R.string.register_dialog_created_acc_succes_message);
        press(android.R.id.button1);
        assertTrue(register.isFinishing());

        // The newest mail is the one this registration produced. Its text is expected to start
        // with the address and the words activation link, and the URL begins at the first http.
        String mail = server.mails.get(server.mails.size() - 1);
        assertTrue(mail, mail.startsWith(email + " activation link "));
        get(mail.substring(mail.indexOf("http")));
        LoginActivity again = logIn(email, "secret1");
        waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        startNext(again, MainActivity.class);
        assertEquals("Female", prefs().getString("user_male", ""));
        assertEquals("Cara", prefs().getString("user_name", ""));
    }

    /**
     * Overwrites all five text fields each time, so one RegisterActivity can serve several cases
     * with no value left over from the previous one.
     */
    private static void fill(RegisterActivity r, String name, String nick, String email, String pwd, String pwd2) {
        type(r, R.id.inputLayoutName, name);
        type(r, R.id.inputLayoutNickName, nick);
        type(r, R.id.inputLayoutEmail, email);
        type(r, R.id.inputLayoutPswd, pwd);
        type(r, R.id.inputLayoutPswdReapet, pwd2);
    }

    /**
     * Four form rules are checked locally, then two server answers: a taken e-mail and a taken
     * nickname, each shown on its own field, with no mail sent in any case.
     */
    @Test
    public void j4_registerFormAndServerChecks() throws Exception {
        String taken = newEmail("dan");
        account(taken, "secret1", nick(taken));
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String fresh = newEmail("eve");
        // Each row holds name, nickname, e-mail, password, repeated password, the layout that
        // should show the error, and the expected text. Each row breaks one rule: no at sign, a
        // three-letter nickname, a four-character password, or repeats that differ.
        Object[][] local = {
                {"Eve", nick(fresh), "eve.mail.example", "secret1", "secret1", R.id.inputLayoutEmail, ctx().getString(R.string.wrong_email_addres)},
                {"Eve", "eve", fresh, "secret1", "secret1", R.id.inputLayoutNickName, "User nickname must be at least 4 characters long"},
                {"Eve", nick(fresh), fresh, "1234", "1234", R.id.inputLayoutPswd, ctx().getString(R.string.register_password_error)},
                {"Eve", nick(fresh), fresh, "secret1", "secret2", R.id.inputLayoutPswdReapet, ctx().getString(R.string.passwords_dont_mach)}};
        // The mail count is read before any attempt; an unchanged count afterwards is the proof
        // that nothing was registered.
        int mails = server.mails.size();
        for (Object[] c : local) {
            fill(r, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            r.findViewById(R.id.buttonReg).performClick();
            assertEquals(c[6], error(r, (Integer) c[5]));
        }
        assertEquals("nothing was registered", mails, server.mails.size());

        fill(r, "Eve", nick(fresh), taken, "secret1", "secret1");
        r.findViewById(R.id.buttonReg).performClick();
        String used = ctx().getString(R.string.register_email_already_in_use);
        // The in-use errors come from the server, so they are awaited instead of asserted right
        // after the click.
        waitFor("e-mail in use", () -> used.equals(error(r, R.id.inputLayoutEmail)));
        fill(r, "Eve", nick(taken), fresh, "secret1", "secret1");
        r.findViewById(R.id.buttonReg).performClick();
        String nickUsed = ctx().getString(R.string.register_nickname_is_already_in_use);
        waitFor("nickname in use", () -> nickUsed.equals(error(r, R.id.inputLayoutNickName)));
        assertEquals(mails, server.mails.size());
    }

    /**
     * Requests a new password for a known address and logs in with the one taken from the mail. It
     * then asks again for an unknown address and expects the no-email result.
     */
    @Test
    public void j5_recoverPasswordThenLogInWithTheMailedOne() throws Exception {
        String email = newEmail("fay");
        account(email, "secret1", nick(email));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgotPwd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.tieEmail)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogSaying(R.string.result_success);

        String mail = server.mails.get(server.mails.size() - 1);
        assertTrue(mail, mail.startsWith(email + " new password "));
        // The mailed text ends with the password, so everything after the last space is used as
        // the password.
        LoginActivity again = logIn(email, mail.substring(mail.lastIndexOf(' ') + 1));
        waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);

        // The first login form is reused; its forgot-password link opens a fresh dialog, which
        // getLatestAlertDialog then returns.
        login.findViewById(R.id.tvForgotPwd).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.tieEmail)).setText(newEmail("nobody"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogSaying(R.string.result_recovery_no_email);
    }

    /**
     * For an account that is registered but not activated, the error dialog's positive button
     * resends the link. Exactly one new mail must follow, and its link activates the account so
     * the same credentials then log in.
     */
    @Test
    public void j6_resendActivationLinkFromTheLoginError() throws Exception {
        String email = newEmail("gus");
        post(PHP + "registration/register.php", "name", "Gus", "email", email, "nickname", nick(email), "password", "secret1",
                "region", "Poland", "male", "Male", "permission", "1");
        int mails = server.mails.size();
        LoginActivity login = logIn(email, "secret1");
        dialogSaying(R.string.error_account_not_activated);
        press(android.R.id.button1);
        dialogSaying(R.string.email_sent_succes_msg);

        assertEquals(mails + 1, server.mails.size());
        // Index mails is the first entry added after the count was taken, that is, the resent
        // mail.
        String mail = server.mails.get(mails);
        assertTrue(mail, mail.startsWith(email + " activation link "));
        get(mail.substring(mail.indexOf("http")));
        LoginActivity again = logIn(email, "secret1");
        waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
    }

    /**
     * A signed-in user with a local book and profile picture logs out through the drawer's login
     * entry and its confirmation. The session flag, the books table and the user details table are
     * cleared, and the login form opens and stays.
     */
    @Test
    public void j7_logOutWipesLocalDataAndShowsTheForm() throws Exception {
        String email = newEmail("hal");
        account(email, "secret1", nick(email));
        signedIn(email);
        new DataBaseHelperBooks(ctx()).insertBookData("Dune", "Herbert", 600, 600, 0, "2026-01-01", "2026-02-01", null, 0, 4f, "1", "1");
        new DataBaseAccountDetails(ctx()).insertProfilePicture(0, new byte[]{1, 2, 3});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.linearLoginBut).performClick();
        press(android.R.id.button1);
        // The default true lets this pass only if false was actually stored, not if the key was
        // merely absent.
        assertFalse(prefs().getBoolean("is_logged", true));
        assertEquals(0, rows("Books.db", "read_books"));
        assertEquals(0, rows("UserDetails.db", "USER_DETAILS"));
        LoginActivity login = startNext(main, LoginActivity.class);
        // The new form does not forward, since no flag is left to send it on.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
