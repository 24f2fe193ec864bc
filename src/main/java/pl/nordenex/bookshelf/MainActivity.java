/*
 * Hosts the app's main screen: a navigation drawer whose items either swap a fragment into the
 * content area or launch other activities. onCreate reads the "is_logged" preference once and uses
 * it to choose which background tasks start (nickname check, profile picture sync, premium state),
 * which drawer items are visible, and whether pending offline changes are offered for upload
 * through initializeUnsynched. The activity is also the callback for several asynchronous pieces.
 * The image picker result feeds the avatar and the stored profile picture, the nickname task can
 * open the nickname dialog, and the statement task can replace this screen with a statement
 * screen.
 */
package pl.nordenex.bookshelf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.rafaelbarbosatec.archivimentview.AchievementView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.nordenex.bookshelf.books.serverisbn.ActivityAddBookToServer;
import pl.nordenex.bookshelf.books.tabs.FragmentBooksTabbed;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.debugrank.FragmentRankingMain;
import pl.nordenex.bookshelf.login.LoginActivity;
import pl.nordenex.bookshelf.settings.SettingsActivity;
import pl.nordenex.bookshelf.stats.FragmentStats;
import pl.nordenex.bookshelf.sync.Sync;
import pl.nordenex.bookshelf.sync.SyncDelete;
import pl.nordenex.bookshelf.sync.SyncDeleteQuote;
import pl.nordenex.bookshelf.sync.SyncProfilePicture;
import pl.nordenex.bookshelf.sync.SyncQuote;
import pl.nordenex.bookshelf.sync.SyncToOfflineQuotes;
import pl.nordenex.bookshelf.sync.SyncToOflline;
import pl.nordenex.bookshelf.sync.SyncUpdateProfilePicture;
import pl.nordenex.bookshelf.sync.check.CheckSyncActivity;
import pl.nordenex.bookshelf.user.ActivityChangeNickDialog;
import pl.nordenex.bookshelf.user.FragmentUserProfile;
import pl.nordenex.bookshelf.utils.AsyncUpdatePremState;
import pl.nordenex.bookshelf.utils.CrashActivity;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.MarkReadedBooks;
import pl.nordenex.bookshelf.utils.NickNameFirstDialogAsync;
import pl.nordenex.bookshelf.utils.ad.AdActivity;
import pl.nordenex.bookshelf.utils.statement.DataStatement;
import pl.nordenex.bookshelf.utils.statement.GetStatementFromServer;
import pl.nordenex.bookshelf.utils.statement.StatementActivity;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        Functions.AsyncResponse,
        ImagePickerCallback,
        Functions.InterfaceAsyncNickName,
        GetStatementFromServer.StatementInterface {

    /**
     * Created in onCreate; when logged in, it is used to tag the user's name as a user property.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as a field so the result delivered to onActivityResult reaches the same picker and
     * callback; it is created in setUpPicker or, if null, in onActivityResult.
     */
    private ImagePicker imagePicker;
    private ImageView imageAvatar;
    /**
     * Decoded from the larger thumbnail of the chosen image before it is turned into bytes for
     * storage.
     */
    private Bitmap bitmap;
    private SharedPreferences preferences;
    private SearchView searchView;
    /**
     * Always points at this activity; GetStatementFromServer reports back through getStatement.
     */
    private GetStatementFromServer.StatementInterface statementInterface;
    private AchievementView achievementView;
    private ImageView syncIco;
    /**
     * Created only in onCreate's logged-in branch. initializeUnsynched dereferences it, and the
     * drawer item that calls that method is shown only when areUnsynched is true, which is set
     * only on that same branch.
     */
    private SyncToOflline syncToOflline;
    private SyncToOfflineQuotes syncToOfflineQuotes;
    /**
     * Number of pending book changes. It is filled in onCreate and read again each time
     * initializeUnsynched runs, so the dialog title reflects the current count.
     */
    private int uns = 0;
    /**
     * Number of pending quote changes, refreshed in the same way as uns.
     */
    private int unsQuotes = 0;
    /**
     * Kept so the synchronize dialogs can hide the unsynced-elements drawer item once their rows
     * are processed.
     */
    private Menu nav_Menu;
    /**
     * Read once in onCreate and not reloaded in onResume, so a login finished elsewhere shows only
     * after this activity is recreated.
     */
    private Boolean isLogged = false;
    /**
     * True when either pending count was above zero at startup; it decides whether the
     * unsynced-elements drawer item is shown.
     */
    private boolean areUnsynched = false;
    /**
     * Byte form of the chosen profile picture, starting empty; it is overwritten in onImagesChosen
     * before it is stored and uploaded.
     */
    private byte[] arr = "".getBytes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before setContentView so that the
        // inflated layout uses it.
        if(ThemeHelper.isDarkThemeEnabled(this)) { setTheme(R.style.AppThemeDark_NoActionBar); }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Defaults to false, so a fresh install behaves as offline until a login sets the flag.
        isLogged = preferences.getBoolean("is_logged", false);

        getDataFromBackgroundNotification();

        if(isLogged) {
            // The nickname check runs only while this flag is still true (its default) and the
            // network is up. Its answer comes back through processFinish(boolean, String).
            Boolean showNickDialog = preferences.getBoolean("check_user_first_nickname", true);
            if(showNickDialog && Functions.isNetworkAvailable(this)) {
                new NickNameFirstDialogAsync(this, Functions.getUserEmail(this)).execute();
            }
        }

        // Runs asynchronously; if an active statement that has not been shown yet comes back,
        // getStatement finishes this activity.
        checkStatements();

        // Installs the crash handler: a crash opens CrashActivity with error details and a restart
        // button. Crashes closer together than 2000 ms are treated by the library as a crash loop.
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
                .enabled(true)
                .showErrorDetails(true)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .errorActivity(CrashActivity.class)
                .apply();

        // This activity is passed both as the context and as the callback; the matching
        // processFinish(boolean, int) does nothing.
        new MarkReadedBooks(this, this).execute();

        achievementView = findViewById(R.id.achievementView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Both server calls need a logged-in email and a network connection; without either, the
        // cached profile data stays as it is.
        if(Functions.isNetworkAvailable(MainActivity.this) && isLogged) {
            new SyncProfilePicture(this).execute();
            new AsyncUpdatePremState(this, Functions.getUserEmail(this), Functions.isAppInstalled(this)).execute();
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation icon; syncState makes the icon match
        // whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();




        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        // A null outline provider removes the elevation shadow that the app bar would otherwise
        // cast.
        appBarLayout.setOutlineProvider(null);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        TextView logoutView = navigationView.findViewById(R.id.logout);
        // The logout text view is hidden, but its text is still set to match the login state.
        logoutView.setVisibility(View.GONE);
        if(isLogged) logoutView.setText(getString(R.string.log_out));
        else logoutView.setText(getString(R.string.log_in));

        LinearLayout linearLoginBut = navigationView.findViewById(R.id.linearLoginBut);
        // Behaves in two ways. Logged in: a confirmation dialog deletes all local data, resets the
        // profile preferences to their offline defaults, and opens the login screen. Logged out:
        // it only leaves offline mode and opens the login screen. This activity is not finished in
        // either case.
        linearLoginBut.setOnClickListener(v -> {
            if(isLogged) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.log_out)
                        .setMessage(R.string.log_out_title)
                        .setPositiveButton(R.string.log_out, (dialogInterface, i1) -> {
                            Functions.deleteAllData(MainActivity.this);
                            preferences.edit()
                                    .putBoolean("offline_mode", false)
                                    .putString("user_name", getString(R.string.offline_title))
                                    .putString("user_email", getString(R.string.offline_subtitle))
                                    .putString("user_male", "")
                                    .putBoolean("is_logged", false)
                                    .apply();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                preferences.edit().putBoolean("offline_mode", false).apply();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });




        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.tvNavName);
        TextView navEmail = headerView.findViewById(R.id.tvNavMail);
        ImageView headerBackground = headerView.findViewById(R.id.header_background);
        // The header picture comes from Functions.getSeasonBg, which returns a drawable resource
        // id.
        headerBackground.setImageDrawable(getDrawable(Functions.getSeasonBg()));

        imageAvatar = headerView.findViewById(R.id.imageView);
        // Picks the avatar from the stored "user_male" value, falling back to "Female" when
        // nothing is stored.
        String male = PreferenceManager.getDefaultSharedPreferences(this).getString("user_male","Female");
        Functions.setAvatar(this, imageAvatar, male);
        imageAvatar.setOnClickListener(v -> {
            // The picker opens only when both read and write storage permissions are already
            // granted. Otherwise, from API 23 on, both are requested with request code 1; below 23
            // such permissions are granted at install.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setUpPicker();
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]
                            {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });

        // The offline title and subtitle strings are the defaults, and they are the same values
        // the logout paths write back.
        String userName = preferences.getString("user_name", getString(R.string.offline_title));
        String userEmail = preferences.getString("user_email", getString(R.string.offline_subtitle));

        navUsername.setText(userName);
        navEmail.setText(userEmail);

        ImageView openDrawerIco = findViewById(R.id.open_drawer_ico);
        openDrawerIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        syncIco = findViewById(R.id.sync_data_ico);
        searchView = findViewById(R.id.searchView);

        if(isLogged) {
            // This check runs only for logged-in users.
            new Functions.checkIfUserExist(MainActivity.this).execute();
            mFirebaseAnalytics.setUserProperty("name", userName);
            syncToOflline = new SyncToOflline();
            // Both counts are taken here to decide on areUnsynched. initializeUnsynched counts
            // again and shows its dialogs right away at startup when anything is pending and the
            // network is up.
            uns = syncToOflline.getUnsynchedCount(this);
            syncToOfflineQuotes = new SyncToOfflineQuotes();
            unsQuotes = syncToOfflineQuotes.getUnsynchedCount(this);

            if(uns > 0 || unsQuotes > 0) {
                areUnsynched = true;
            }

            initializeUnsynched();
        }

        //set books fragment
        ConstraintLayout constraintLayout = findViewById(R.id.contentmain);
        // Existing views are cleared before the fragment replace. The same pattern is used in each
        // drawer branch that swaps content.
        constraintLayout.removeAllViews();
        Fragment fragment = new FragmentBooksTabbed();
        getSupportFragmentManager().beginTransaction().replace(R.id.contentmain, fragment).commit();

        nav_Menu = navigationView.getMenu();

        // Drawer visibility rules: sign-in is hidden when logged in, and sync management only
        // shows when logged in and online. Log out is always hidden because the drawer's login
        // button covers it. Account shows only when logged in.
        if (isLogged) nav_Menu.findItem(R.id.nav_sing_in).setVisible(false);
        if (!isLogged  || !Functions.isNetworkAvailable(this)) nav_Menu.findItem(R.id.nav_synchronization_mng).setVisible(false);
        nav_Menu.findItem(R.id.nav_log_out).setVisible(false);
        if (!isLogged) nav_Menu.findItem(R.id.nav_account).setVisible(false);
        else nav_Menu.findItem(R.id.nav_account).setVisible(true);

        if (areUnsynched) nav_Menu.findItem(R.id.nav_unsyched_elements).setVisible(true);
        else nav_Menu.findItem(R.id.nav_unsyched_elements).setVisible(false);

        // When both checks pass, the header gets a "[VIP] " prefix before the name and the
        // unlocker item is hidden, for example "[VIP] Anna".
        if(Functions.isAppInstalled(this) && Functions.verifyInstallerId(this)) {
            navUsername.setText(String.format("[VIP] %s", userName));
            nav_Menu.findItem(R.id.nav_unlocker).setVisible(false);
        }

        // The fan page item is made visible only when the default locale's country is PL;
        // otherwise the menu's own setting stays.
        if(Locale.getDefault().getCountry().equals("PL")) {
            nav_Menu.findItem(R.id.nav_fanpage).setVisible(true);
        }

        // Counts app launches; the first launch stores 1 (0 + 1).
        int count = preferences.getInt("app_launch_count", 0);
        preferences.edit().putInt("app_launch_count", count+1).apply();
    }

    private void checkStatements() {
        statementInterface = this;
        // The task receives this activity as its callback, and the result arrives in getStatement.
        new GetStatementFromServer(statementInterface).execute();
    }

    //Get data from onBackgroundNotifications
    private void getDataFromBackgroundNotification() {
        // Prints every extra of the launching intent. Bundle.getString yields null for extras that
        // are not strings, so those print as null.
        if (getIntent().getExtras() != null) {
            System.out.println("getDataFromBackgroundNotification : not null");
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                System.out.println("Key: " + key + " Value: " + value);
            }
        }
    }

    //set up the image picker and open it
    private void setUpPicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        // Thumbnails are needed because onImagesChosen reads both the small and the regular
        // thumbnail paths instead of the original file.
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
    }

    //Create dialogs if is unsychronized elements
    private void initializeUnsynched() {
        // Needs syncToOflline and syncToOfflineQuotes, which exist only after the logged-in branch
        // of onCreate. The counts are taken again because earlier syncs may have changed them.
        if(Functions.isNetworkAvailable(this)) {
            uns = syncToOflline.getUnsynchedCount(this);
            unsQuotes = syncToOfflineQuotes.getUnsynchedCount(this);
            if(uns > 0) {
                // Each map supplies the "name" and "author" keys that the SimpleAdapter binds to
                // the title and author views of each row.
                ArrayList<Map<String, String>> booksTitles = syncToOflline.bookList(this);

                SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                        booksTitles,
                        R.layout.dialog_readed_books_layout,
                        new String[]{"name","author"},
                        new int[]{R.id.book_title, R.id.book_author});

                AlertDialog.Builder builderList = new AlertDialog.Builder(this);
                builderList.setAdapter(simpleAdapter, (dialog, which) -> {
                    // Tapping a row only shows its zero-based position as a toast, for example "0"
                    // for the first book.
                    Toast.makeText(MainActivity.this, which+"", Toast.LENGTH_SHORT).show();
                });
                // The title puts the count before the label, for example "3 " followed by the
                // unsynchronized-elements text.
                builderList.setTitle(uns + " " + getString(R.string.unsychronized_elements))
                        .setPositiveButton(getString(R.string.synchronize), (dialog, which) -> {
                            DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(MainActivity.this);
                            Cursor cur = dataBaseHelperBooks.getAllUnsynchedData();
                            // Column 1 holds the book id. In column 2, 0 means push the book; any
                            // other value means delete it on the server (the device's row is
                            // already gone).
                            while(cur.moveToNext()) {
                                if(cur.getInt(2) == 0) {
                                    new Sync(MainActivity.this, cur.getInt(1));
                                } else {
                                    new SyncDelete(MainActivity.this, cur.getInt(1), null);
                                }
                                // Each book id is removed from the pending records inside the
                                // loop, right after its push or delete has been started.
                                syncToOflline.deleteSynchedIds(MainActivity.this, cur.getInt(1));
                            }
                            // The cursor and the helper are closed only after the loop has read
                            // every row.
                            cur.close();
                            dataBaseHelperBooks.close();
                            // Hides the drawer entry once the book rows are processed, without
                            // checking the quote count.
                            nav_Menu.findItem(R.id.nav_unsyched_elements).setVisible(false);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

            // Uses a separate dialog, so with both kinds pending, two dialogs open and the quotes
            // dialog appears on top of the books dialog.
            if(unsQuotes > 0) {
                AlertDialog.Builder builderQuotes = new AlertDialog.Builder(this);
                builderQuotes.setMessage(unsQuotes + " " + getString(R.string.unsyched_quotes));
                builderQuotes.setPositiveButton(getString(R.string.synchronize), (dialog, which) -> {
                    DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(MainActivity.this);
                    Cursor cur = dataBaseHelperBooks.getAllUnsynchedQuotes();
                    while(cur.moveToNext()) {
                        // Same column layout as the books: column 2 equal to 0 pushes the quote
                        // with the id in column 1, and any other value deletes it on the server.
                        if(cur.getInt(2) == 0)
                            new SyncQuote(MainActivity.this, cur.getInt(1));
                        else
                            new SyncDeleteQuote(MainActivity.this, cur.getInt(1));
                        // Pending quote records are removed through the books' SyncToOflline
                        // instance, one per cursor row.
                        syncToOflline.deleteSynchedQuotesItd(MainActivity.this, cur.getInt(1));
                    }
                    cur.close();
                    dataBaseHelperBooks.close();
                    nav_Menu.findItem(R.id.nav_unsyched_elements).setVisible(false);
                });
                builderQuotes.setNegativeButton(getString(R.string.cancel), null);
                builderQuotes.show();
            }
        } else {
            // Offline, nothing is counted or shown except this toast.
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    //Override back button if navigation drawer is active
    @Override
    public void onBackPressed() { DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, Back only closes it; otherwise the default handling runs, which
        // finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Override buttons click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The stats action is consumed here with no effect, so the superclass never sees it.
        if (id == R.id.action_stats) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent still returns the intent that launched the activity, so the same extras are
        // printed again on every resume.
        getDataFromBackgroundNotification();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the books branch makes the search view visible. The other branches collapse it with
        // setIconified(true) but do not hide it.
        if (id == R.id.nav_books) {
            ConstraintLayout constraintLayout = findViewById(R.id.contentmain);
            constraintLayout.removeAllViews();
            Fragment fragment = new FragmentBooksTabbed();
            searchView.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.contentmain, fragment).commit();
        } else if (id == R.id.nav_stats) {
            searchView.setIconified(true);
            ConstraintLayout constraintLayout = findViewById(R.id.contentmain);
            constraintLayout.removeAllViews();
            Fragment fragment = new FragmentStats();
            getSupportFragmentManager().beginTransaction().replace(R.id.contentmain, fragment).commit();
        } else if (id == R.id.nav_sing_in) {
            searchView.setIconified(true);
            preferences.edit()
                    .putBoolean("offline_mode", false)
                    .apply();
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        } else if(id == R.id.nav_account) {
            searchView.setIconified(true);
            // The account screen requires a login, but the item is already hidden when logged out,
            // so the toast is the fallback.
            if(isLogged) {
                ConstraintLayout constraintLayout = findViewById(R.id.contentmain);
                constraintLayout.removeAllViews();
                Fragment fragment = new FragmentUserProfile();
                getSupportFragmentManager().beginTransaction().replace(R.id.contentmain, fragment).commit();
            } else {
                Toast.makeText(MainActivity.this, R.string.you_are_not_logged, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_log_out) {
            searchView.setIconified(true);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.log_out)
                    .setMessage(R.string.log_out_title)
                    .setPositiveButton(R.string.log_out, (dialog, which) -> {
                        // Unlike the drawer's login button, this path resets the preferences
                        // without calling Functions.deleteAllData.
                        preferences.edit()
                                .putBoolean("offline_mode", false)
                                .putString("user_name", getString(R.string.offline_title))
                                .putString("user_email", getString(R.string.offline_subtitle))
                                .putString("user_male", "")
                                .putBoolean("is_logged", false)
                                .apply();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else if(id == R.id.nav_unlocker) {
            searchView.setIconified(true);
            startActivity(new Intent(MainActivity.this, AdActivity.class));
        } else if (id == R.id.nav_about) {
            searchView.setIconified(true);
            startActivity(new Intent(MainActivity.this, ActivityAbout.class));
        } else if (id == R.id.nav_rank) {
            searchView.setIconified(true);
            ConstraintLayout constraintLayout = findViewById(R.id.contentmain);
            constraintLayout.removeAllViews();
            Fragment fragment = new FragmentRankingMain();
            getSupportFragmentManager().beginTransaction().replace(R.id.contentmain, fragment).commit();
        } else if (id == R.id.nav_unsyched_elements) {
            initializeUnsynched();
        } else if (id == R.id.nav_isbn_add) {
            // Adding a book to the server needs a connection; offline, an explanation dialog is
            // shown instead.
            if(Functions.isNetworkAvailable(this)) {
                startActivity(new Intent(MainActivity.this, ActivityAddBookToServer.class));
            } else {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.you_are_offilne)
                        .setMessage(R.string.you_are_offline_msg)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_fanpage) {
            Intent facebookIntent = Functions.getOpenFacebookIntentFanpage(this);
            startActivity(facebookIntent);
        } else if (id == R.id.nav_synchronization_mng) {
            startActivity(new Intent(MainActivity.this, CheckSyncActivity.class));
        }

        // Checked separately from the chain above, so it runs independently of it.
        if(id == R.id.nav_udebug) {
            startActivity(new Intent(MainActivity.this, StatementActivity.class));
        }

        // The drawer closes for every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the device image picker is handled; cancelled or other
        // requests fall through.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Picker.PICK_IMAGE_DEVICE:
                    // The picker field can be null here when the activity was recreated while the
                    // picker was open, so a new picker with this callback is made before submit
                    // delivers the images.
                    if (imagePicker == null) {
                        imagePicker = new ImagePicker(this);
                        imagePicker.setImagePickerCallback(this);
                    }
                    imagePicker.submit(data);
                    break;
            }
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Expects at least one image and uses only the first one. When it has no small thumbnail,
        // nothing is changed.
        ChosenImage image = images.get(0);
        if (image.getThumbnailSmallPath() != null) {
            // The avatar shows the small thumbnail through Glide, while the larger thumbnail is
            // decoded and converted to bytes for storage.
            Glide.with(this)
                    .load(Uri.fromFile(new File(image.getThumbnailSmallPath())))
                    .into(imageAvatar);

            try {
                bitmap = BitmapFactory.decodeFile(image.getThumbnailPath());
                arr = Functions.getBytes(bitmap);

                DataBaseAccountDetails db = new DataBaseAccountDetails(this);
                // Tries to insert the picture as row id 0. A return of -1 means the insert failed,
                // so the existing row is updated instead. The upload starts after either the
                // insert or the update succeeds, and a failed update only shows an error toast.
                long idLong = db.insertProfilePicture(0, arr);
                if(idLong == -1) {
                    if(db.updateProfilePicture(0, arr)){
                        new SyncUpdateProfilePicture(this, arr);
                    } else {
                        Toast.makeText(this, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
                    }
                } else {
                    new SyncUpdateProfilePicture(this, arr);
                }
                db.close();
            } catch (Exception e) {
                System.out.println("Error in code: " + e.toString());
                Toast.makeText(this, R.string.error_cant_save_picture, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onError(String message) {
        // Errors reported by the image picker are shown to the user with the message text.
        Toast.makeText(this, "error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void processFinish(boolean showDialog, int output) {}

    @Override
    public void processFinish(boolean showDialog, String nickName) {
        // The nickname task decides whether to ask. The dialog is told it was not opened from the
        // user profile and gets the current nickname to prefill.
        if(showDialog) {
            Intent intent = new Intent(this, ActivityChangeNickDialog.class);
            intent.putExtra("open_from_user_profile", false);
            intent.putExtra("nickname", nickName);
            startActivity(intent);
        }
    }

    @Override
    public void getStatement(ArrayList<DataStatement> data) {
        // An empty list does nothing. Only the first statement is checked: it opens only when
        // active and when no preference under its message id is true.
        if(data.size() > 0) {
            boolean isAlreadyShowed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(data.get(0).getMessageID(), false);
            boolean isActive = data.get(0).isStatementActive();
            if(isActive && !isAlreadyShowed) {
                Intent intent = new Intent(this, StatementActivity.class);
                Bundle args = new Bundle();
                // The whole list is passed as a Serializable inside a nested bundle under "bundle"
                // and "arraylist", and the statement screen must read it back with those keys.
                args.putSerializable("arraylist", data);
                intent.putExtra("bundle", args);
                startActivity(intent);
                // Finishing here leaves the statement screen in place of this activity.
                finish();
            }
        }
    }
}
