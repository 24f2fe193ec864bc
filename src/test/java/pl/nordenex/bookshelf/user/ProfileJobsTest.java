/*
 * Robolectric tests of the first-nickname prompt and the profile page's cards, run against the
 * server through the inherited account, post, get and signedIn helpers. profile() fills the fields
 * email and main: it creates an account with one 600-page book on the server, signs in, opens the
 * account page from the drawer and waits for the progress text. Tests then click a card and fill
 * the latest dialog with type() and dialog(), pressing its buttons with press() from
 * AccountJobsTest. Results are confirmed through toasts, shared preferences and direct log-in or
 * read-back calls to the server.
 */
package pl.nordenex.bookshelf.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.nordenex.bookshelf.login.AccountJobsTest.press;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.user.usertabs.ProfileUserActivity;

/** J8-J14: nickname, my profile and its cards (picture, details, password, social links, delete). */
public class ProfileJobsTest extends AppTestBase {
    /**
     * Prefix for seeding books and pictures and for reading activity; the log-in and social
     * scripts are reached through other prefixes written inline.
     */
    private static final String PHP = "https://bookshelf-server.example/bookshelf_php/";

    /**
     * Set by profile() or by the test itself; JUnit builds a new instance for each test method, so
     * values never carry over between tests.
     */
    private String email;
    private MainActivity main;

    /** Logs a fresh account in and opens "my profile" from the drawer. */
    private View profile() throws Exception {
        email = newEmail("annie");
        account(email, "secret1", nick(email));
        // j9 expects progress "600/1500" with this single book, whose read pages equal its 600
        // total.
        post(PHP + "updateBooks.php", "email", email, "id", "1", "title", "Dune", "author", "Herbert", "pageCount", "600",
                "currentPage", "600", "isFullDate", "0", "readStart", "2026-01-02", "readEnd", "2026-02-03", "image", "",
                "isFinished", "0", "rating", "4.5", "creationDate", "1767312000", "updateDate", "1767312000");
        signedIn(email);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_account));
        // The progress view may not exist yet and loads its text asynchronously, so the wait needs
        // both the view and non-empty text.
        waitFor("profile data", () -> main.findViewById(R.id.tvProgresExp) != null
                && ((TextView) main.findViewById(R.id.tvProgresExp)).getText().length() > 0);
        // Root of the window holding that view, so later lookups cover the whole profile page.
        return main.findViewById(R.id.tvProgresExp).getRootView();
    }

    /**
     * Writes into the layout's EditText; the id must name a TextInputLayout, or the cast fails.
     */
    private static void type(View root, int layout, String value) {
        ((TextInputLayout) root.findViewById(layout)).getEditText().setText(value);
    }

    /**
     * Decor view of the most recently created dialog, so fields are looked up in whichever dialog
     * opened last.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Polls until the latest toast equals the resource text exactly; if a different toast came
     * last, it keeps waiting.
     */
    private static void toastSaying(int message) {
        String text = ctx().getString(message);
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the app's pending calls finish where a refusal leaves nothing to wait for. */
    private static void settleCalls() {
        // Deadline fixed once, two seconds ahead; the condition turns true only after it passes.
        long end = System.currentTimeMillis() + 2000;
        waitFor("calls to end", () -> System.currentTimeMillis() > end);
    }

    /**
     * Returns the raw response so tests can search the JSON text for fields.
     */
    private static String logIn(String email, String password) throws Exception {
        return post("https://bookshelf.example/bookshelf_php/login.php", "email", email, "password", password);
    }

    /** Starts the main screen after log-in and takes the first-nickname screen it opens. */
    private static Activity nickDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity has queued a start, then takes it as ActivityChangeNickDialog.
        waitFor("nickname screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main, ActivityChangeNickDialog.class);
    }

    /**
     * An account with an empty nickname gets the prompt on the main start. Saving a new nickname
     * toasts success, finishes the screen and sets registrated_with_nick to 1 on the server.
     */
    @Test
    public void j8_firstNicknamePromptAfterLogIn() throws Exception {
        email = newEmail("kimberly");
        account(email, "secret1", "");
        signedIn(email);
        Activity nick = nickDialog();
        // The first argument puts the actual description into the failure message.
        assertTrue(text(nick.getWindow().getDecorView(), R.id.tvDescFirst), text(nick.getWindow().getDecorView(), R.id.tvDescFirst).contains("reader"));
        type(nick, R.id.ilNickName, nick(email) + "x");
        nick.findViewById(R.id.buttonChangeNick).performClick();
        toastSaying(R.string.nickname_success_change);
        assertTrue(nick.isFinishing());
        assertTrue(get("https://bookshelf.example/bookshelf_php/registration/first_nick_dialog.php?email=" + Uri.encode(email))
                .contains("\"registrated_with_nick\":\"1\""));
    }

    /**
     * "Don't show again" stores false under check_user_first_nickname. From the profile card,
     * availability is then checked three times, and the screen stays open throughout.
     */
    @Test
    public void j8_dontShowAgainAndTheProfileCardChecks() throws Exception {
        email = newEmail("louise");
        account(email, "secret1", "");
        signedIn(email);
        nickDialog().findViewById(R.id.closeDontShow).performClick();
        assertFalse(prefs().getBoolean("check_user_first_nickname", true));

        View root = profile();
        root.findViewById(R.id.cardViewChangeNickName).performClick();
        Activity nick = startNext(main, ActivityChangeNickDialog.class);
        View n = nick.getWindow().getDecorView();
        String nickname = nick(email);
        assertTrue(text(n, R.id.tvDescFirst).endsWith(nickname));
        type(n, R.id.ilNickName, "abc");
        nick.findViewById(R.id.buttonCheckAvailability).performClick();
        // "abc" is too short and is refused locally with an error on the field, without a toast.
        assertEquals(ctx().getString(R.string.nickname_lenght_error), ((TextInputLayout) n.findViewById(R.id.ilNickName)).getError().toString());
        // The current nickname in upper case is still reported as taken.
        type(n, R.id.ilNickName, nickname.toUpperCase());
        nick.findViewById(R.id.buttonCheckAvailability).performClick();
        toastSaying(R.string.nickname_already_exist);
        type(n, R.id.ilNickName, nickname + "x");
        nick.findViewById(R.id.buttonCheckAvailability).performClick();
        toastSaying(R.string.nickname_is_avalible);
        assertFalse(nick.isFinishing());
    }

    /**
     * Name, email, rank and progress come from the account and its book, and the avatar loads
     * asynchronously.
     */
    @Test
    public void j9_myProfileShowsAccountAndRank() throws Exception {
        View root = profile();
        assertEquals("Reader", text(root, R.id.tvName));
        assertEquals(email, text(root, R.id.tvEmail));
        assertEquals(ctx().getString(R.string.rank_bookworm), text(root, R.id.tvUserRang));
        assertEquals("600/1500", text(root, R.id.tvProgresExp));
        waitFor("avatar", () -> ((ImageView) root.findViewById(R.id.profile_image)).getDrawable() != null);
    }

    /**
     * Grants storage access, clicks the avatar to get the picker intent and answers it with a
     * 40x40 PNG in the cache dir. It then waits for a non-empty blob in column 1 of the account
     * details row and for profile_picture in the server's activity data.
     */
    @Test
    public void j10_profilePictureIsStoredAndUploaded() throws Exception {
        View root = profile();
        shadowOf((android.app.Application) ctx()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root.findViewById(R.id.profile_image).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File png = new File(ctx().getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivers the file Uri as the picker's result for the intent the avatar click started.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        waitFor("picture stored", () -> {
            // The cursor is closed on every poll because the condition runs many times.
            try (Cursor c = new DataBaseAccountDetails(ctx()).getAccountDetails()) {
                return c.moveToFirst() && c.getBlob(1).length > 0;
            }
        });
        waitFor("picture uploaded", () -> {
            try {
                return get(PHP + "user_get_activity.php?email=" + Uri.encode(email)).contains("profile_picture");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * The gender is put in prefs before the dialog opens, and only the name is typed; the save
     * must keep "Female" both in prefs and in the server's log-in response.
     */
    @Test
    public void j11_editNameKeepsTheStoredGender() throws Exception {
        View root = profile();
        prefs().edit().putString("user_male", "Female").commit();
        root.findViewById(R.id.cardViewDetails).performClick();
        type(dialog(), R.id.inputName, "Ann Smith");
        // android.R.id.button1 is the dialog's positive button.
        press(android.R.id.button1);
        toastSaying(R.string.user_details_changes_succes);
        assertEquals("Ann Smith", prefs().getString("user_name", ""));
        assertEquals("Female", prefs().getString("user_male", ""));
        assertTrue(logIn(email, "secret1"), logIn(email, "secret1").contains("\"name\":\"Ann Smith\",\"email\":\"" + email + "\",\"male\":\"Female\""));
    }

    /**
     * Success is judged by the new password logging in without error.
     */
    @Test
    public void j12_changePassword() throws Exception {
        View root = profile();
        root.findViewById(R.id.cardViewChangePassword).performClick();
        type(dialog(), R.id.currentPswd, "secret1");
        type(dialog(), R.id.newPassword, "better22");
        type(dialog(), R.id.newPasswordReapeat, "better22");
        press(android.R.id.button1);
        toastSaying(R.string.user_password_changed_succes);
        assertTrue(logIn(email, "better22").contains("\"error\":false"));
    }

    /**
     * Mismatched new passwords are refused locally with a toast. With a wrong current password,
     * the changing-password toast is still the latest after the wait, and the old password still
     * logs in.
     */
    @Test
    public void j12_wrongCurrentPasswordOrMismatchIsRefused() throws Exception {
        View root = profile();
        root.findViewById(R.id.cardViewChangePassword).performClick();
        type(dialog(), R.id.currentPswd, "secret1");
        type(dialog(), R.id.newPassword, "better22");
        type(dialog(), R.id.newPasswordReapeat, "better23");
        press(android.R.id.button1);
        assertEquals(ctx().getString(R.string.passwords_dont_mach), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.cardViewChangePassword).performClick();
        type(dialog(), R.id.currentPswd, "wrong11");
        type(dialog(), R.id.newPassword, "better22");
        type(dialog(), R.id.newPasswordReapeat, "better22");
        press(android.R.id.button1);
        // The refusal leaves no toast to wait for, so fixed time lets the request return before
        // the checks.
        settleCalls();
        assertEquals(ctx().getString(R.string.user_changing_password), ShadowToast.getTextOfLatestToast());
        assertTrue(logIn(email, "secret1").contains("\"error\":false"));
    }

    /**
     * Each icon opens a dialog with the same inputName field. The toast is reset after each save
     * so the next toastSaying cannot match the previous one.
     */
    @Test
    public void j13_setSocialLinks() throws Exception {
        View root = profile();
        int[] icons = {R.id.ivTwitter, R.id.ivWeb, R.id.ivYoutube};
        // The YouTube value contains "+" and "#", so the server check also shows that they arrive
        // unchanged.
        String[] names = {"annreads", "https://ann.example/books", "https://youtube.example/c/Ann+Reads#about"};
        for (int i = 0; i < icons.length; i++) {
            root.findViewById(icons[i]).performClick();
            type(dialog(), R.id.inputName, names[i]);
            press(android.R.id.button1);
            toastSaying(R.string.saved_successfully);
            ShadowToast.reset();
        }
        // Only the Twitter and web preferences are read back locally; YouTube is checked on the
        // server only.
        assertEquals("annreads", prefs().getString("twitter_profile", ""));
        assertEquals("https://ann.example/books", prefs().getString("web_page", ""));
        String social = get("https://bookshelf-api.example/bookshelf_php/users/get_user_social_data.php?email=" + Uri.encode(email));
        assertTrue(social, social.contains("\"twitter\":\"annreads\"") && social.contains("\"web\":\"https://ann.example/books\"")
                && social.contains("\"youtube\":\"https://youtube.example/c/Ann+Reads#about\""));
    }

    @Test
    public void readerProfileWhoseDataCallFails() throws Exception {
        email = newEmail("ghost");
        account(email, "secret1", nick(email));
        // Gives the reader a server picture even though the intent below passes an empty one.
        post(PHP + "update_user_picture.php", "email", email, "image", "AQI=");
        // the stand-in has no user_get_specyfi_data.php: the call fails
        Intent intent = new Intent(ctx(), ProfileUserActivity.class).putExtra("user_email", email)
                .putExtra("user_formatted_email", "gh***@mail.example").putExtra("user_name", "Ghost").putExtra("user_profile_picture", new byte[0]);
        ProfileUserActivity reader = Robolectric.buildActivity(ProfileUserActivity.class, intent).setup().get();
        // Lets the failing request finish before the views are read.
        settle();
        assertEquals("Ghost", text(reader, R.id.tvUserName));
        // The pages text stays empty when the data call fails.
        assertEquals("", text(reader, R.id.tvPages));
    }

    /**
     * Deleting asks for confirmation, then for email and password. A wrong password leaves
     * is_logged true. The right one deletes the account, clears is_logged and makes log-in return
     * error_msg "2".
     */
    @Test
    public void j14_deleteAccount() throws Exception {
        View root = profile();
        root.findViewById(R.id.buttonDelete).performClick();
        // The first press confirms the warning; the one after the credentials submits the latest
        // dialog.
        press(android.R.id.button1);
        type(dialog(), R.id.email, email);
        type(dialog(), R.id.password, "wrong11");
        press(android.R.id.button1);
        settleCalls();
        assertTrue(prefs().getBoolean("is_logged", false));

        root.findViewById(R.id.buttonDelete).performClick();
        press(android.R.id.button1);
        type(dialog(), R.id.email, email);
        type(dialog(), R.id.password, "secret1");
        press(android.R.id.button1);
        toastSaying(R.string.account_was_deleted);
        assertFalse(prefs().getBoolean("is_logged", true));
        assertTrue(logIn(email, "secret1").contains("\"error_msg\":\"2\""));
    }
}
