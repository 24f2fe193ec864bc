/*
 * Checks the crash screen that MainActivity sets up with CustomActivityOnCrash. It reads the
 * library's global config after MainActivity is built. It then gives CrashActivity the extras the
 * library's handler would send: a stack trace string and that same config. The restart button must
 * be visible, and the details button must open an AlertDialog whose message holds the exception
 * line.
 */
package pl.nordenex.bookshelf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

/** J46: the crash screen as MainActivity configures the crash handler (its restart ends the process, not run here). */
public class CrashJobsTest extends AppTestBase {

    @Test
    public void crashScreenShowsDetailsAndRestart() {
        // The config is read only after a full setup of MainActivity, so the two asserts below
        // check what that launch left in the library.
        Robolectric.buildActivity(MainActivity.class).setup();
        CaocConfig config = CustomActivityOnCrash.getConfig();
        assertEquals(CrashActivity.class, config.getErrorActivityClass());
        assertTrue(config.isShowRestartButton());

        // what the library's handler hands to the error activity before it ends the crashed process
        StringWriter trace = new StringWriter();
        // printStackTrace begins with "java.lang.IllegalStateException: shelf on fire", which is
        // the text the dialog check at the end looks for.
        new IllegalStateException("shelf on fire").printStackTrace(new PrintWriter(trace));
        Intent crashed = new Intent(ctx(), config.getErrorActivityClass())
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", trace.toString())
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", config);
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, crashed).setup().get();
        assertEquals(View.VISIBLE, crash.findViewById(R.id.buttonRestart).getVisibility());
        crash.findViewById(R.id.buttonDetails).performClick();
        // Drains the main looper so work posted by the click, such as showing the dialog, has run
        // before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString()
                .contains("IllegalStateException: shelf on fire"));
    }
}
