/*
 * Drives the main screen's drawer and checks three things: the about screen's texts and store
 * link, the fan page entry (hidden in the default locale and shown for Poland), and the card that
 * appears when the server reports a newer version. The private helpers find a TextView by its
 * exact text, depth-first, and tap its nearest clickable ancestor.
 */
package pl.nordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Locale;

/** J42 about, J43 the fan page entry, J44 the new-version card. */
public class InfoJobsTest extends AppTestBase {

    @Test
    public void aboutShowsVersionAndOpensTheLinks() {
        MainActivity main = launch();
        drawer(main, R.id.nav_about);
        ActivityAbout about = startNext(main, ActivityAbout.class);
        View content = about.findViewById(android.R.id.content);
        assertNotNull(find(content, about.getString(R.string.about_app)));
        assertNotNull(find(content, "Version 1.0"));
        // The row labels come from the about library's own string resources, so the check follows
        // the device language.
        click(find(content, about.getString(mehdi.sakout.aboutpage.R.string.about_play_store)));
        assertEquals("market://details?id=pl.nordenex.bookshelf", shadowOf(about).getNextStartedActivity().getDataString());
        click(find(content, about.getString(mehdi.sakout.aboutpage.R.string.about_facebook)));
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().contains("000000000000000"));
    }

    @Test
    public void fanPageEntryShowsForPolandAndOpensThePage() {
        NavigationView nav = launch().findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_fanpage).isVisible());
        // The drawer decides on the entry when the screen is created, so a fresh launch follows
        // the locale change. The finally puts the default back even when an assertion fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("pl", "PL"));
        try {
            MainActivity main = launch();
            nav = main.findViewById(R.id.nav_view);
            assertTrue(nav.getMenu().findItem(R.id.nav_fanpage).isVisible());
            drawer(main, R.id.nav_fanpage);
            assertEquals("https://www.facebook.com/000000000000000", shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void newVersionCardShowsOnlyForANewerVersion() {
        MainActivity main = launch();
        // Waiting for every background task lets the version check finish, so the hidden card is a
        // real answer and not a check still running.
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.cardNewVersion).getVisibility());
        // The server reads this property and reports this version name, which the test needs to be
        // newer than the installed one. It is cleared in finally so later tests get the default
        // again.
        System.setProperty("stubserver.version", "1.1");
        try {
            MainActivity later = launch();
            waitFor("new-version card", () -> later.findViewById(R.id.cardNewVersion).getVisibility() == View.VISIBLE);
            later.findViewById(R.id.cardNewVersion).performClick();
            assertEquals("market://details?id=pl.nordenex.bookshelf", shadowOf(later).getNextStartedActivity().getDataString());
        } finally {
            System.clearProperty("stubserver.version");
        }
    }

    private static TextView find(View view, String text) {
        // Needs whole-text equality; returns the first match in child order, or null when nothing
        // matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void click(View view) {
        // A label may not be clickable itself, so the tap goes to the nearest clickable ancestor
        // that owns it.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }
}
