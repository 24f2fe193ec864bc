/*
 * Shows the app's about screen, built with the AboutPage library: the launcher icon, a
 * description, the installed version, and a group of contact links, with the toolbar's up arrow
 * closing the screen.
 */
package pl.nordenex.bookshelf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import java.util.Objects;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark theme has to be set before super.onCreate so that it applies when the views are
        // inflated.
        if(ThemeHelper.isDarkThemeEnabled(this)) { setTheme(R.style.AppThemeDark); }
        super.onCreate(savedInstanceState);
        Element versionElement = new Element();
        // If the package lookup below fails, the version element keeps no title and the page still
        // opens.
        String version = "";

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Prefixes the localized "version" label to the manifest's versionName, for example
            // label plus " " plus the version string.
            version =  getString(R.string.version)+" "+pInfo.versionName;
            versionElement.setTitle(version);
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace();	}

        // requireNonNull throws at startup if the chosen theme provides no action bar, so both
        // themes must keep one.
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setImage(R.mipmap.ic_launcher)
                .setDescription(getString(R.string.about_app))
                .addItem(versionElement)
                .addGroup(getString(R.string.contact_title))
                .addFacebook("000000000000000")
                .addEmail("contact@bookshelf-dev.example")
                .addWebsite("http://bookshelf-dev.example/bookshelf/")
                .addTwitter("bookshelf_dev")
                .addYoutube("UC0000000000000000000000")
                .addPlayStore("pl.nordenex.bookshelf")
                .addInstagram("bookshelf.dev")
                .create();

        setContentView(aboutPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The up arrow only finishes this screen, which returns to the activity that started
            // it; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
