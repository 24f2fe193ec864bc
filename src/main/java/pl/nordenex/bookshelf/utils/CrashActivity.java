/*
 * Shows the screen that CustomActivityOnCrash opens after a crash. It reads the library's config
 * from the launching intent; the restart button relaunches the app with that config, and the
 * details button opens a dialog with the full error text from the same intent.
 */
package pl.nordenex.bookshelf.utils;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

/**
 * Error screen that CustomActivityOnCrash opens after a crash: error details and a restart.
 */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the layout inflates with the dark style.
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_error);

        // The config travels in the intent and is passed back to restartApplication unchanged.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        findViewById(R.id.buttonRestart).setOnClickListener(v -> CustomActivityOnCrash.restartApplication(CrashActivity.this, config));
        findViewById(R.id.buttonDetails).setOnClickListener(v -> new AlertDialog.Builder(CrashActivity.this)
                .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(CrashActivity.this, getIntent()))
                .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                .show());
    }
}
