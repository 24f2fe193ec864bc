/*
 * Lists one user's books for a single reading state. The reading_type extra sets the action bar
 * title and decides which rows of the server response are kept. A background task downloads the
 * rows, decodes each cover from Base64 and keeps the matching ones; on completion it sorts them by
 * date for states 1 and 2 and hands them to a new adapter. A banner ad appears unless both
 * installation checks pass. An interstitial is tried when the screen opens and again when it is
 * destroyed, for users who are not rewarded.
 */
package pl.nordenex.bookshelf.user.usertabs;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.books.objects.DataBooks;
import pl.nordenex.bookshelf.user.usertabs.adapters.AdapterUserBooksActivity;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class UserBooksActivity extends AppCompatActivity {
    private AdapterUserBooksActivity listAdapter;

    private Context mContext;

    private RecyclerView recyclerView;
    private String mUrl;
    /**
     * Compared with each book's is_finished value; 0 and 1 also choose the title, while 1 and 2
     * choose a date sort.
     */
    private int readingState = 0;
    /**
     * Replaced on every LoadBooksData run and passed to the adapter in onPostExecute.
     */
    private ArrayList<DataBooks> arrayList;
    private InterstitialAd mInterstitialAd;

    private ConstraintLayout loadingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_books);
        mContext = this;

        // getExtras() is not null-checked, so starting this screen without extras throws.
        readingState = getIntent().getExtras().getInt("reading_type");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (readingState == 0) {
                getSupportActionBar().setTitle(R.string.activity_user_books_title_readed_books);
            } else if (readingState == 1) {
                getSupportActionBar().setTitle(R.string.activity_user_books_title_in_read_books);
            }
        }

        // The request carries only the e-mail; filtering by reading state happens on the client in
        // doInBackground.
        mUrl = "https://bookshelf.example/bookshelf_php/getActivityUser_Books_readed.php?email=" + Uri.encode(getIntent().getExtras().getString("user_email"));

        initializeViews();
        new LoadBooksData().execute();

        AdView mAdView = findViewById(R.id.adView);
        // The banner is hidden only when both installation checks pass; otherwise it is shown and
        // an ad is requested.
        if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext))
            mAdView.setVisibility(View.GONE);
        else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest1 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest1);

        // loadAddFull shows the interstitial only if it has already finished loading by this
        // point.
        if (!Functions.isRewarded(mContext))
            loadAddFull();

    }

    private void initializeViews() {

        loadingData = findViewById(R.id.loadingData);

        recyclerView = findViewById(R.id.recyclerview_books_main);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout the adapter's last item is drawn at the top, so an ascending date
        // sort puts the latest date first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    class LoadBooksData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingData.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh list for each run; without network it stays empty and an empty adapter is
            // set.
            arrayList = new ArrayList<>();

            if (Functions.isNetworkAvailable(mContext)) {

                try {

                    URL url = new URL(mUrl);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String response = Functions.convertStreamToString(in);

                    JSONObject jObj = new JSONObject(response);
                    JSONArray items = jObj.getJSONArray("result");

                    for (int i = 0; i < items.length(); i++) {
                        String id = items.getJSONObject(i).get("id").toString();
                        String bookTitle = items.getJSONObject(i).get("title").toString();
                        String bookAuthor = items.getJSONObject(i).get("author").toString();
                        String pageCount = items.getJSONObject(i).get("page_count").toString();
                        String currentPage = items.getJSONObject(i).get("current_page").toString();
                        String isFullDate = items.getJSONObject(i).get("is_full_date").toString();
                        String readStart = items.getJSONObject(i).get("read_start").toString();
                        String readEnd = items.getJSONObject(i).get("read_end").toString();
                        // The cover arrives as Base64 text; malformed input throws and is handled
                        // like the other parse failures below.
                        byte[] byte_bookImage = Base64.decode(items.getJSONObject(i).get("image").toString(), Base64.DEFAULT);
                        String isFinished = items.getJSONObject(i).get("is_finished").toString();
                        String rating = items.getJSONObject(i).get("rating").toString();
                        String createDate = items.getJSONObject(i).get("create_date").toString();

                        // Rows whose is_finished differs from readingState are dropped; for
                        // example, with readingState 1 a row with is_finished 0 is skipped.
                        if (readingState == Integer.valueOf(isFinished))
                            arrayList.add(new DataBooks(Integer.valueOf(id), bookTitle, bookAuthor, Integer.valueOf(pageCount), Integer.valueOf(currentPage), Integer.valueOf(isFullDate), readStart, readEnd, byte_bookImage, Integer.valueOf(isFinished), Float.valueOf(rating), Long.valueOf(createDate)));

                    }

                } catch (Exception e) {

                    // A failure part way through ends the loop but keeps books already added, so a
                    // partial list can still be shown.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dates from the server are compared after parsing them with a year-month-day pattern.
            final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // State 1 orders by end date, oldest first. A parse failure is wrapped in
            // IllegalArgumentException and caught just below, so the adapter is still set.
            if (readingState == 1) {
                try {
                    Collections.sort(arrayList, (o1, o2) -> {
                        try {
                            return (sdf.parse(o1.getmEndDate()).compareTo(sdf.parse(o2.getmEndDate())));
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    });
                } catch (Exception e) {
                    e.fillInStackTrace();
                }

            } else if (readingState == 2) {

                // State 2 orders by start date, oldest first; state 0 keeps the order the server
                // sent.
                Collections.sort(arrayList, (o1, o2) -> {
                    try {
                        return (sdf.parse(o1.getmStartDate()).compareTo(sdf.parse(o2.getmStartDate())));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                });
            }

            // A new adapter is created on every load, even for an empty list.
            listAdapter = new AdapterUserBooksActivity(arrayList, mContext);
            recyclerView.setAdapter(listAdapter);

            loadingData.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Shows the ad when any of the three checks fails and an ad has already loaded. Closing it
     * triggers a new request so the next call has one ready.
     */
    private void loadAddFull() {
        if (!Functions.isAppInstalled(mContext) || !Functions.verifyInstallerId(mContext)
                || !Functions.isRewarded(mContext)) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving the screen is the second point where an already loaded interstitial may be shown
        // to users who are not rewarded.
        if (!Functions.isRewarded(mContext)) {
            loadAddFull();
        }
    }
}
