/*
 * Shows the ranking details screen. A header card shows one user's avatar, formatted name and
 * count, all taken from the launching Intent. Meanwhile a background task downloads the full
 * ranking list for the chosen period and metric and hands it to the ranking adapter. The integer
 * "case" extra picks both the action bar title and the endpoint the task queries. A banner ad
 * appears unless both the install and licence checks in Functions pass, and an interstitial is
 * offered when the rewarded flag is not set. Tapping the header card opens that user's profile
 * with a shared-element transition on the avatar.
 */
package pl.nordenex.bookshelf.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.ranking.adapters.ListAdapterRanking;
import pl.nordenex.bookshelf.ranking.objects.DataRanking;
import pl.nordenex.bookshelf.user.usertabs.ProfileUserActivity;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityRankingMonthDetails extends AppCompatActivity {

    private RecyclerView recyclerView;
    private Group groupLoading;
    /**
     * name, email and profilePictureByte are filled from the Intent in onCreate and read again
     * later by the header card's click listener when it builds the profile Intent.
     */
    private String name = "";
    private String email = "";
    private byte[] profilePictureByte = "".getBytes();
    private Context mContext;
    /**
     * Selects the title and the ranking endpoint: 0 and 1 are monthly, 3 and 4 yearly. Any other
     * value keeps the layout's title and the task's default pages-of-month endpoint. It is also
     * passed on to the list adapter.
     */
    private int caseList = 0;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before the views are inflated by setContentView, otherwise
        // the dark style would not reach them.
        if(ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_month_details);
        mContext = this;

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Every extra is read through requireNonNull, so launching this screen without extras
        // fails at once with a NullPointerException. topCount is displayed as given, not parsed.
        final String topCount = Objects.requireNonNull(getIntent().getExtras()).getString("top_count");
        email = Objects.requireNonNull(getIntent().getExtras()).getString("email");
        profilePictureByte = Objects.requireNonNull(getIntent().getExtras()).getByteArray("profilePictureByte");
        name = Objects.requireNonNull(getIntent().getExtras()).getString("top_name");
        caseList = Objects.requireNonNull(getIntent().getExtras()).getInt("case");
        final String male = Objects.requireNonNull(getIntent().getExtras()).getString("male");
        final String formattedMail = Objects.requireNonNull(getIntent().getExtras()).getString("formattedMail");
        final String userNameFormatted = Objects.requireNonNull(getIntent().getExtras()).getString("userNameFormatted");

        // For example, with case 0 the title becomes "Ranking " followed by the current month
        // formatted for the default locale, a space and the current year. Cases 3 and 4 show only
        // the year.
        if(caseList==0 || caseList == 1) {
            getSupportActionBar().setTitle("Ranking "+ Functions.formatMonth(Functions.getMonth(), Locale.getDefault()) + ' ' + Functions.getYear());
        } else if(caseList==3 || caseList == 4) {
            getSupportActionBar().setTitle("Ranking "+ Functions.getYear());
        }

        CircleImageView profilePicture2 = findViewById(R.id.profilePicture2);
        // An empty array stands for a user without an uploaded picture; the fallback avatar is
        // then chosen from the male extra.
        if(profilePictureByte.length != 0)
            Glide.with(mContext).load(profilePictureByte).into(profilePicture2);
        else
            Functions.setRankingAvatar(mContext, profilePicture2, male);

        TextView tvNameBooks = findViewById(pl.nordenex.bookshelf.R.id.tvRankingNameBooks);
        tvNameBooks.setText(userNameFormatted);

        TextView tvCountBooks = findViewById(pl.nordenex.bookshelf.R.id.tvRankingCountBooks);
        tvCountBooks.setText(topCount);

        groupLoading = findViewById(pl.nordenex.bookshelf.R.id.groupLoading);

        recyclerView = findViewById(pl.nordenex.bookshelf.R.id.recyclerView);
        LinearLayoutManager layoutManager7 = new LinearLayoutManager(mContext);
        layoutManager7.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager7);

        AdView mAdView = findViewById(pl.nordenex.bookshelf.R.id.adView);
        boolean isAppInstalled = Functions.isAppInstalled(this);
        boolean isLicensed = Functions.verifyInstallerId(this);
        // The banner is hidden only when both checks pass; if either fails, a banner request is
        // made.
        if(isAppInstalled && isLicensed)
            mAdView.setVisibility(View.GONE);
        else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // The interstitial is requested on every start, whatever the rewarded flag says. loadAd
        // works asynchronously, so the isLoaded check that loadAddFull runs moments later may find
        // it not yet ready and only log.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequestFull = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestFull);

        if(!Functions.isRewarded(mContext))
            loadAddFull();

        // Started only after recyclerView and groupLoading are bound, because the task's
        // onPreExecute and onPostExecute touch both.
        new loadOtherUsers(caseList).execute();

        CardView cardView = findViewById(R.id.cardViewBooks);
        // The listener reads the email, name and profilePictureByte fields and the captured
        // formattedMail, so it forwards whatever onCreate stored.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityRankingMonthDetails.this, ProfileUserActivity.class);
                intent.putExtra("user_email", email);
                intent.putExtra("user_formatted_email", formattedMail);
                intent.putExtra("user_name", name);
                intent.putExtra("user_profile_picture", profilePictureByte);

                // Animates the avatar view into the profile screen under the transition name
                // "profilePicture".
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(ActivityRankingMonthDetails.this, profilePicture2, "profilePicture");
                startActivity(intent, options.toBundle());
            }
        });
    }

    /**
     * Registers a listener that requests a fresh interstitial each time one is closed, so a later
     * show has an ad ready. It then shows the current ad only if it has finished loading. onCreate
     * calls this only when the user is not rewarded, which makes the condition below true on that
     * path.
     */
    private void loadAddFull(){
        boolean isAppInstalled = Functions.isAppInstalled(mContext);
        boolean isLicensed = Functions.verifyInstallerId(mContext);
        if(!isAppInstalled || !isLicensed || !Functions.isRewarded(mContext)) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            else{
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // supportFinishAfterTransition lets a shared-element transition run in reverse when
            // going back, instead of closing abruptly.
            supportFinishAfterTransition();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private class loadOtherUsers extends AsyncTask<Void, Void, Void> {
        /**
         * This default is kept when the case passed in matches none of the switch branches, for
         * example 2.
         */
        private String URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_best_of_month_by_pages.php";
        private ArrayList<DataRanking> arrayList;

        loadOtherUsers(int _case){
            switch (_case){
                case 0:
                    URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_best_of_month_by_books.php";
                    break;
                case 1:
                    URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_best_of_month_by_pages.php";
                    break;
                case 3:
                    URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_best_of_year_by_books.php";
                    break;
                case 4:
                    URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_best_of_year_by_pages.php";
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new list is built on the background thread, and onPostExecute reads it only after
            // this method returns. If an exception is thrown part-way (network failure, malformed
            // JSON, missing key, non-numeric id), the records parsed before it stay in the list
            // and are still shown.
            arrayList = new ArrayList<>();
            try {
                URL url = new URL(URL_FOR_RANKING);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String user_id = jsonArray.getJSONObject(i).get("user_id").toString();
                    String email = jsonArray.getJSONObject(i).get("email").toString();
                    String name = jsonArray.getJSONObject(i).get("name").toString();
                    // The displayed value is read from pages_count for every case, including the
                    // by-books endpoints.
                    String rate = jsonArray.getJSONObject(i).get("pages_count").toString();
                    // The picture arrives as Base64 text and is decoded with default flags into
                    // raw image bytes.
                    byte[] ppByte = Base64.decode(jsonArray.getJSONObject(i).get("profile_picture").toString(),Base64.DEFAULT);
                    String male = jsonArray.getJSONObject(i).get("male").toString();

                    String twitter_profile = jsonArray.getJSONObject(i).get("twitter_profile").toString();
                    String instagram_profile = jsonArray.getJSONObject(i).get("instagram_profile").toString();
                    String yt_profile = jsonArray.getJSONObject(i).get("yt_profile").toString();
                    String web_page = jsonArray.getJSONObject(i).get("web_page").toString();
                    // Boolean.valueOf gives true only for the text "true", ignoring case; any
                    // other value, such as "1", gives false.
                    String premium = jsonArray.getJSONObject(i).get("premium").toString();
                    // Integer.valueOf throws NumberFormatException for non-numeric user_id or
                    // pages_count, which ends parsing through the catch below.
                    DataRanking data = new DataRanking(Integer.valueOf(user_id), email,Integer.valueOf(rate), name, ppByte, male, yt_profile, instagram_profile, twitter_profile, web_page, Boolean.valueOf(premium));
                    arrayList.add(data);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // The loading indicator is hidden whether or not any records arrived.
            groupLoading.setVisibility(View.GONE);
            // An empty list, whether from an empty "result" array or a failure before the first
            // record, shows the error toast and leaves the list without an adapter.
            if(arrayList.size()>0){
                ListAdapterRanking adapter = new ListAdapterRanking(arrayList, mContext, caseList, true);
                recyclerView.setAdapter(adapter);
            } else{
                Toast.makeText(mContext, R.string.error_loading_list, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
