/*
 * Hosts a book's screen as two tabs. The first is a details fragment chosen by the "readState"
 * extra, and the second is a quotes list. Both receive the book id through a shared argument
 * Bundle. The toolbar menu follows the selected tab: the details tab offers editing and the quotes
 * tab offers adding a quote. addQuote shows a dialog, inserts the quote through
 * DataBaseHelperBooks and refreshes the quotes fragment. For a logged-in user it then either syncs
 * the new quote at once or queues it for later when there is no network.
 */
package pl.nordenex.bookshelf.books.details;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.details.quotes.FragmentBookQuotes;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.sync.SyncQuote;
import pl.nordenex.bookshelf.sync.SyncToOfflineQuotes;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityDetailsTabbed extends AppCompatActivity {

    /**
     * Row id from the intent, passed to both fragments, to the quote insert and to the edit
     * screen.
     */
    private int id;
    private FragmentBookQuotes fragmentBookQuotes;
    private Menu menu;
    /**
     * 1 selects the while-reading details fragment; any other value selects the standard one.
     */
    private int readState;

    private DataBaseHelperBooks dataBaseHelperBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_tabbed);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        id = Objects.requireNonNull(getIntent().getExtras()).getInt("id");
        // A missing "readState" key yields 0, which selects the standard details fragment.
        readState = Objects.requireNonNull(getIntent().getExtras()).getInt("readState");

        ViewPager viewPager = findViewById(R.id.viewpager);
        // Must run after id and readState are read, because the fragments' arguments are built
        // from them.
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // menu is null until onCreateOptionsMenu has run, so a tab change before that
                // leaves the items alone.
                if (menu != null) {
                    // Position 0 is the details fragment, because setupViewPager adds it first.
                    if (tab.getPosition() == 0) {
                        menu.findItem(R.id.action_add_quote).setVisible(false);
                        menu.findItem(R.id.action_edit).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_add_quote).setVisible(true);
                        menu.findItem(R.id.action_edit).setVisible(false);
                    }
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupViewPager(ViewPager viewPager) {
        Fragment frag;
        Bundle bd = new Bundle();
        bd.putInt("id", id);
        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getSupportFragmentManager());

        // Case 0 and default build the same fragment; only 1 differs.
        switch (this.readState) {
            case 1:
                frag = new FragmentBookWhileReadDetails();
                break;
            case 0:
                frag = new FragmentBookDetails();
                break;
            default:
                frag = new FragmentBookDetails();
                break;
        }
        frag.setArguments(bd);
        // Adding order fixes the positions: details at 0 and quotes at 1, which the tab listener
        // and the ":1" tag lookup rely on.
        adapter.addFragment(frag, getString(R.string.details));

        // Kept in a field so addQuote can refresh the list after an insert. After a recreation the
        // pager shows the restored quotes fragment, so that one is kept.
        fragmentBookQuotes = (FragmentBookQuotes) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        if (fragmentBookQuotes == null) {
            fragmentBookQuotes = new FragmentBookQuotes();
        }
        // Arguments are set on a restored fragment as well as a new one, so both carry the current
        // id.
        fragmentBookQuotes.setArguments(bd);
        adapter.addFragment(fragmentBookQuotes, getString(R.string.quotes));
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_details, menu);
        this.menu = menu;
        // Hidden at first because the pager opens on the details tab.
        this.menu.findItem(R.id.action_add_quote).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())

        {
            case R.id.action_edit:
                edit();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_quote:
                addQuote();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void addQuote() {
        // A fresh helper is made for each dialog and used by the insert in the button handler.
        dataBaseHelperBooks = new DataBaseHelperBooks(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityDetailsTabbed.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_add_quote, null);
        alertDialog.setView(dialogLayout);

        alertDialog.setTitle(R.string.quote_add_quote_dialog_tittle);
        TextInputLayout tilQuote = dialogLayout.findViewById(R.id.tilQuote);
        TextInputLayout tilPageNum = dialogLayout.findViewById(R.id.tilPageNum);
        ActivityDetailsTabbed context = this;
        alertDialog.setPositiveButton(getString(R.string.add), (dialogInterface, i) -> {


            // The quote is accepted if either field has text, so a page number alone is enough;
            // only both empty shows the toast.
            if ((!Functions.isEmpty(Objects.requireNonNull(tilPageNum.getEditText()))) || (!Functions.isEmpty(Objects.requireNonNull(tilQuote.getEditText())))) {
                long quoteID = dataBaseHelperBooks.insertQuote(id, tilPageNum.getEditText().getText().toString(), tilQuote.getEditText().getText().toString());
                // -1 is treated as a failed insert, and then nothing is refreshed or synced.
                if (quoteID != -1) {
                    // onResume is called directly so the quotes fragment reloads its list with the
                    // new entry.
                    fragmentBookQuotes.onResume();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // Syncing happens only when the "is_logged" preference is true; otherwise the
                    // quote stays local.
                    if (sp.getBoolean("is_logged", false)) {
                        if (Functions.isNetworkAvailable(context)) {
                            new SyncQuote(context, quoteID);
                        } else {
                            // Without a network the quote id is queued for offline sync with flag
                            // 0, and the user is told to sync manually.
                            new SyncToOfflineQuotes().insertQuoteToSync(context, quoteID, 0);
                            Toast.makeText(context, R.string.no_internet_manualy_sync, Toast.LENGTH_SHORT).show();
                        }
                    }
                }


            } else {
                Toast.makeText(context, getString(R.string.text_cant_be_empty), Toast.LENGTH_SHORT).show();
            }

        });
        // A null listener makes Cancel just close the dialog.
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alert = alertDialog.create();
        alert.show();


    }

    private void edit() {
        // The same extras as in ActivityBookDetails.edit open ActivityAddBook on this book.
        Intent intent = new Intent(this, ActivityAddBook.class);
        intent.putExtra("edit_mode", true);
        intent.putExtra("id", id);
        startActivity(intent);

    }

}
