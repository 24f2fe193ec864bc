package pl.nordenex.bookshelf.books.tabs;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.ActivityAddBook;
import pl.nordenex.bookshelf.books.ActivityBarCodeScanner;
import pl.nordenex.bookshelf.books.adapters.ListAdapterBooks;
import pl.nordenex.bookshelf.books.objects.DataBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.GetVersionCode;
import pl.nordenex.bookshelf.utils.ad.AdActivity;

/**
 * Fragment listing the books whose column 9 is 0. It also receives the version check result
 * through InterfaceSuccess.
 */
public class FragmentBookReadedTab extends Fragment implements Functions.InterfaceSuccess {

    private RecyclerView recyclerView;
    private ArrayList<DataBooks> arrayList;
    private FloatingActionMenu fab;
    private DataBaseHelperBooks dataBaseHelperBooks;
    private ConstraintLayout loadingData;
    private CardView cardNewVersion, cardFanPageLayout;
    private android.support.v7.widget.SearchView.OnQueryTextListener queryTextListener;
    private View view;
    private Context mContext;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CAMERA = 1;
    private android.support.v7.widget.SearchView searchView = null;
    private TextView textViewEmptyTitle;
    private Button buttonAdd;
    private ListAdapterBooks listAdapter;

    //constructor
    public FragmentBookReadedTab() {
        System.out.println("Fragment live: constructor");
    }

    //filter recyclerview
    public void filterAdapter(String string) {
        try {
            // listAdapter is null until the first load finishes. A filter call before then only
            // prints the error.
            listAdapter.getFilter().filter(string);
        } catch (Exception e) {
            System.out.println("get filter error: " + e);
        }
    }

    //create fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_books_main, container, false);
        mContext = view.getContext();
        cardFanPageLayout = view.findViewById(R.id.cardFanPageLayout);
        AdView mAdView = view.findViewById(R.id.adView);
        // Ads are hidden only when both install checks pass. Otherwise a banner ad is requested.
        if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        if (Functions.isNetworkAvailable(mContext)) {
            if (Functions.isNetworkAvailable(mContext)) {

                try {
                    String versionName = (mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0)).versionName;
                    // The version check reports back through processSuccess on this fragment.
                    new GetVersionCode(mContext, versionName, this).execute();
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    nameNotFoundException.printStackTrace();
                }
            }
        }
        initializeViews();// initialize views
        // The first load sorts by end date.
        new LoadBooksData(1).execute();//load data

        return view;
    }

    //process success with new version check
    @Override
    public void processSuccess(boolean b) {
        if (b) {
            cardNewVersion.setVisibility(View.VISIBLE);
            cardNewVersion.setOnClickListener(v1 -> {
                String packageName = mContext.getPackageName();
                try {
                    // The store app URI is tried first. The web page is the fallback when no
                    // activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            });
        } else {
            cardNewVersion.setVisibility(View.GONE);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (!(Functions.isAppInstalled(mContext)) || !Functions.verifyInstallerId(mContext)) {
                // The reward card shows only when the install check fails, the app has been
                // launched at least twice, and the reward screen has not been opened yet.
                if (sharedPreferences.getInt("app_launch_count", 0) >= 2 && !sharedPreferences.getBoolean("activity_reward_opened", false)) {
                    CardView cardView = view.findViewById(R.id.cardRewardAd);
                    cardView.setVisibility(View.VISIBLE);
                    System.out.println("reward = true");
                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, AdActivity.class);
                            mContext.startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    //display facebook banner
    private void facebookBanner() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The banner needs at least two launches and is never shown again once it has been
        // clicked.
        if (sharedPreferences.getInt("app_launch_count", 0) >= 2 && !sharedPreferences.getBoolean("facebook_banner_clicked", false)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(System.currentTimeMillis()));
            cal.add(Calendar.DAY_OF_MONTH, -2);
            // With no saved value, the default is two days back, so the first check gives days = 2
            // and the banner shows. toDays truncates, so 47 hours counts as 1 day and keeps it
            // hidden.
            long savedTime = sharedPreferences.getLong("facebook_saved_date", cal.getTime().getTime());
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - savedTime;
            long days = TimeUnit.MILLISECONDS.toDays(diff);
            if (days >= 2) {
                cardFanPageLayout.setVisibility(View.VISIBLE);
                ImageView imageView = view.findViewById(R.id.imageLike);
                cardFanPageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharedPreferences.edit().putBoolean("facebook_banner_clicked", true).apply();
                        Intent intent = Functions.getOpenFacebookIntentFanpage(mContext);
                        startActivity(intent);
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cardFanPageLayout.setVisibility(View.GONE);
                        // Closing the banner stores the current time, which hides it for at least
                        // two more days.
                        sharedPreferences.edit().putLong("facebook_saved_date", System.currentTimeMillis()).apply();
                    }
                });
            }
        }
    }

    //check permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA:
                // An empty grantResults means the request was cancelled, so the scanner is started
                // only on an explicit grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent barcodeIntent;
                    barcodeIntent = new Intent(mContext, ActivityBarCodeScanner.class);
                    startActivity(barcodeIntent);
                }
                break;
        }
    }

    //loading data set
    private class LoadBooksData extends AsyncTask<Void, Void, Void> {

        /**
         * which selects the order: 1 sorts by end date, 2 by start date, and any other value keeps
         * the database order.
         */
        private int which, isFinished;

        LoadBooksData(int which) {
            this.which = which;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading view stays visible until onPostExecute hides it.
            loadingData.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The list is rebuilt off the UI thread. The adapter is only created from it in
            // onPostExecute, on the UI thread.
            arrayList = new ArrayList<>();
            Cursor data = dataBaseHelperBooks.getAllBooksData();

            while (data.moveToNext()) {
                // Only rows whose integer in column 9 is 0 are listed. Every other row is skipped.
                isFinished = data.getInt(9);
                if (isFinished == 0) {
                    long seconds;
                    try {
                        // Column 11 holds seconds. If it is not numeric, the current time in
                        // seconds is used instead, so 5,000 ms becomes 5.
                        seconds = Long.valueOf(data.getString(11));
                    } catch (NumberFormatException e) {
                        seconds = System.currentTimeMillis() / 1000L;
                    }
                    arrayList.add(new DataBooks(data.getInt(0), data.getString(1),
                            data.getString(2), data.getInt(3), data.getInt(4), data.getInt(5), data.getString(6), data.getString(7), data.getBlob(8), data.getInt(9), data.getFloat(10), seconds));
                }
            }
            // The helper is closed once all rows have been copied into the list.
            dataBaseHelperBooks.close();
            data.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (which == 1) {
                try {
                    // A date that fails to parse ends the sort through the wrapped exception. The
                    // outer catch then leaves the list in whatever order the sort had reached.
                    Collections.sort(arrayList, (books, t1) -> {
                        try {
                            return format.parse(books.getmEndDate()).compareTo(format.parse(t1.getmEndDate()));
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    });
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            } else {
                if (which == 2) {
                    // Unlike the end-date branch, a parse failure here is not caught inside
                    // onPostExecute.
                    Collections.sort(arrayList, (books, t1) -> {
                        try {
                            return format.parse(books.getmStartDate()).compareTo(format.parse(t1.getmStartDate()));
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    });
                }
            }
            listAdapter = new ListAdapterBooks(arrayList, mContext);
            recyclerView.setAdapter(listAdapter);
            loadingData.setVisibility(View.GONE);

            if (arrayList.isEmpty()) {
                textViewEmptyTitle.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
            } else {
                textViewEmptyTitle.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.GONE);
            }
        }
    }

    //initialize views
    private void initializeViews() {
        loadingData = view.findViewById(R.id.loadingData);
        recyclerView = view.findViewById(R.id.recyclerview_books_main);
        LinearLayoutManager lm = new LinearLayoutManager(view.getContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout with stack-from-end puts the last list element at the top. An ascending
        // sort is therefore shown newest first.
        lm.setReverseLayout(true);
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
        dataBaseHelperBooks = new DataBaseHelperBooks(mContext);
        fab = view.findViewById(R.id.fabAddBook);
        textViewEmptyTitle = view.findViewById(R.id.textViewEmptyTitle);
        buttonAdd = view.findViewById(R.id.buttonAdd);
        cardNewVersion = view.findViewById(R.id.cardNewVersion);
        listeners();
    }

    //on back from add activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 17 is the request code used by both add-book buttons. The list is reloaded only when the
        // returned data reads "true".
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                // requireNonNull throws if RESULT_OK arrives without data.
                if (Objects.requireNonNull(intent.getData()).toString().equals("true")) {
                    new LoadBooksData(1).execute();
                }
            }
        }
    }

    //listeners
    private void listeners() {
        // The menu button turns red while the menu is open and returns to the accent colour when
        // it closes.
        fab.setOnMenuToggleListener(opened -> {
            if (opened) {
                fab.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.red));
            } else {
                fab.setMenuButtonColorNormal(mContext.getResources().getColor(R.color.colorAccent));
            }
        });
        fab.setClosedOnTouchOutside(true);
        FloatingActionButton fabAddManually = view.findViewById(R.id.fabAddManually);
        fabAddManually.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, ActivityAddBook.class);
            intent.putExtra("opened_from", false);
            intent.putExtra("open_with_scanner", false);
            startActivityForResult(intent, 17);
            fab.close(true);
        });
        FloatingActionButton fabISBN = view.findViewById(R.id.fabAddByISBN);
        fabISBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding by ISBN needs a connection. Without one only a toast is shown and the
                // menu stays open.
                if (Functions.isNetworkAvailable(mContext)) {
                    Intent intent = new Intent(mContext, ActivityAddBook.class);
                    intent.putExtra("opened_from", false);
                    // This differs from the manual button only in open_with_scanner being true.
                    intent.putExtra("open_with_scanner", true);
                    startActivityForResult(intent, 17);
                    fab.close(true);
                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            PERMISSION_CAMERA);
                } else {
                    Intent intent = new Intent(mContext, ActivityBarCodeScanner.class);
                    startActivity(intent);
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        // Started without a result, so onActivityResult does not reload the list after it.
        buttonAdd.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, ActivityAddBook.class);
            intent.putExtra("opened_from", false);
            startActivity(intent);
        });
    }
}
