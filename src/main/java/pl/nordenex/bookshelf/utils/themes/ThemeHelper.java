package pl.nordenex.bookshelf.utils.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ThemeHelper {
    /**
     * If dark theme is set return true else return false
     */
    public static boolean isDarkThemeEnabled(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);

        return shp.getBoolean("app_theme_dark", false);
    }
}
