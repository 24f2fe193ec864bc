/*
 * Shows the settings screen. onCreate picks the dark or light theme, enables the up arrow and, on
 * a fresh start, places SettingsFragment, which inflates the preferences from XML; the up arrow
 * closes the activity.
 */
package pl.nordenex.bookshelf.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

/**
 * Settings screen. The preferences are read where they are used; a changed theme shows on the
 * next screen opened.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the chosen style applies to the views created
        // afterwards.
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // After a rotation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferences);
        }
    }
}
