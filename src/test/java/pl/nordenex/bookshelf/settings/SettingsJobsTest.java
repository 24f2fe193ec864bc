/*
 * Robolectric tests change the theme and the ranking's data-saving preferences in SettingsActivity
 * and check their effect on freshly launched screens. They look at the primary colour resolved
 * from a new MainActivity's theme, at whether opening the ranking records a later
 * last_ranking_sync, and at whether a saved ranking shows its dialog. tap clicks preferences by
 * key in the settings list, and primaryColour reads the theme attribute.
 */
package pl.nordenex.bookshelf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

/** J41: settings of the theme and of the ranking's data saving, and the screens that read them. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Toggling app_theme_dark twice switches a new MainActivity between the dark and normal
     * primary colours. The ranking is then opened once to record a sync time, and a second opening
     * is expected to ask through a dialog. After that dialog's negative button leads to settings
     * and data_usage_optimization is toggled, a further opening must record a later sync time.
     */
    @Test
    public void darkThemeAndRankingDataSavingAreSetInSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_settings);
        SettingsActivity settings = startNext(main, SettingsActivity.class);

        tap(settings, "app_theme_dark");
        assertEquals(main.getColor(R.color.colorPrimaryDarkTheme), primaryColour(launch()));
        tap(settings, "app_theme_dark");
        assertEquals(main.getColor(R.color.colorPrimary), primaryColour(launch()));

        drawer(launch(), R.id.nav_rank);
        settle();
        long firstSync = prefs().getLong("last_ranking_sync", 0);
        MainActivity again = launch();
        drawer(again, R.id.nav_rank);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message resource is formatted with the argument 4 and must equal the dialog's text
        // exactly.
        assertEquals(again.getString(R.string.ranking_data_usage_optimization_dialog_msg, "4"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = startNext(again, SettingsActivity.class);
        tap(settings, "data_usage_optimization");
        settle();
        drawer(launch(), R.id.nav_rank);
        assertTrue(prefs().getLong("last_ranking_sync", 0) > firstSync);
    }

    @Test
    public void savingOnEveryConnectionShowsTheSavedRanking() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_settings);
        tap(startNext(main, SettingsActivity.class), "data_usage_optimization_data_type");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 2 of the list is clicked, which is expected to store the string 2 as the
        // preference value.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        // the list closes its dialog from a runnable posted to the dialog's window, which Robolectric does not run
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", prefs().getString("data_usage_optimization_data_type", ""));
        // downloaded on first use, then saved for its period
        drawer(launch(), R.id.nav_rank);
        assertTrue(prefs().contains("last_ranking_sync"));
        drawer(launch(), R.id.nav_rank);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Finds the preference fragment's list inside android.R.id.content and clicks every row whose
     * key equals the given one, as a user tap would. A key that matches no row clicks nothing.
     */
    static void tap(Activity settings, String key) {
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static int primaryColour(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows a colour reference to its value, so data holds the colour int
        // that is compared with getColor.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
