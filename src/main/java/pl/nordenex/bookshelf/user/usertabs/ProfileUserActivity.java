/*
 * Shows another user's profile. The name, formatted e-mail, avatar bytes and premium flag come
 * from the launching intent. Page and book counts, rank, view count and rank progress are fetched
 * in a background task and written into the views when it finishes. A single-tab pager hosts the
 * user's social activity fragment, keyed by the e-mail extra, and a separate page-counting task
 * reports back through onTaskCompleted. An interstitial ad is requested for every visit but only
 * shown, if already loaded, for users who are not rewarded.
 */
package pl.nordenex.bookshelf.user.usertabs;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.GetAllPagesOfUser;
import pl.nordenex.bookshelf.utils.ProgressBarAnimation;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ProfileUserActivity extends AppCompatActivity implements Functions.OnTaskCompleted {

    private ScrollView container;

    private String userEmail, userFormattedMail, userName, userRang;
    /**
     * Stays false when the intent has no user_premium entry, since Bundle.getBoolean returns false
     * for a missing key.
     */
    private Boolean userPremium = false;
    /**
     * Raw picture bytes from the intent; an empty array means no picture, and the rank-based
     * avatar is then set after the data loads.
     */
    private byte[] profilePictureByte;
    private CircleImageView ivAvatar;
    private TextView tvBooks, tvPages, tvUserRang, tvProgresExp, tvViewsCount;
    private ProgressBar progressBarExp;
    /**
     * Holds the last value delivered through onTaskCompleted.
     */
    private int bCount;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up the dark styles.
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_user_layout);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Extras are read before initializeViews and setupViewPager because both use these fields;
        // starting the screen without extras throws NullPointerException here.
        userEmail = Objects.requireNonNull(getIntent().getExtras()).getString("user_email");
        userFormattedMail = Objects.requireNonNull(getIntent().getExtras()).getString("user_formatted_email");
        userName = Objects.requireNonNull(getIntent().getExtras()).getString("user_name");
        profilePictureByte = Objects.requireNonNull(getIntent().getExtras()).getByteArray("user_profile_picture");
        userPremium = getIntent().getExtras().getBoolean("user_premium");
        initializeViews();

        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Both background tasks start here and run independently; this activity is passed as the
        // listener that receives the page count.
        GetAllPagesOfUser getAllPagesOfUser = new GetAllPagesOfUser(this, this);
        getAllPagesOfUser.execute();
        new AsyncLoadUserData().execute();

        // The ad request starts here, so loadAddFull can only show the ad if loading has already
        // finished when isLoaded is checked.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        if (!Functions.isRewarded(this))
            loadAddFull();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the ad only when isAppInstalled or verifyInstallerId fails. The listener requests a
     * new ad after each close so the same instance can show again.
     */
    private void loadAddFull() {
        if (!Functions.isAppInstalled(this) || !Functions.verifyInstallerId(this)) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
            // An ad that is still loading is not queued; the call only logs.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
    }

    private void initializeViews() {
        container = findViewById(R.id.container);

        tvBooks = findViewById(R.id.tvBooks);
        tvPages = findViewById(R.id.tvPages);
        tvUserRang = findViewById(R.id.tvUserRang);
        TextView tvUserEmail = findViewById(R.id.tvEmail);
        tvUserEmail.setText(userFormattedMail);
        TextView tvUserName = findViewById(R.id.tvUserName);
        tvUserName.setText(userName);
        ivAvatar = findViewById(R.id.ivAvatar);
        progressBarExp = findViewById(R.id.progressBarExp);
        tvProgresExp = findViewById(R.id.tvProgresExp);
        tvViewsCount = findViewById(R.id.tvViewsCount);

        // Placeholder and error image are the same drawable, so a pending load and a failed decode
        // of the bytes look the same.
        RequestOptions options = new RequestOptions().centerCrop()
                .placeholder(R.drawable.avatar_female)
                .error(R.drawable.avatar_female)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);

        TextView tvPrem = findViewById(R.id.tvPrem);
        tvPrem.setVisibility(View.GONE);
        // Premium users get the badge and a 10 px gold avatar border; others get no border.
        if (userPremium) {
            tvPrem.setVisibility(View.VISIBLE);
            ivAvatar.setBorderWidth(10);
            ivAvatar.setBorderColor(getResources().getColor(R.color.gold500));
        } else {
            tvPrem.setVisibility(View.GONE);
            ivAvatar.setBorderWidth(0);
        }

        Glide.with(ProfileUserActivity.this).load(profilePictureByte)
                .apply(options)
                .into(ivAvatar);

    }

    private void setupViewPager(ViewPager viewPager) {
        // The adapter holds one tab whose fragment receives the profile e-mail as its user_email
        // argument.
        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getSupportFragmentManager());

        Bundle args = new Bundle();

        args.putString("user_email", userEmail);

        FragmentUserSocial fragmentUserSocial = new FragmentUserSocial();
        fragmentUserSocial.setArguments(args);
        adapter.addFragment(fragmentUserSocial, getString(R.string.last_activity_tab));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onTaskCompleted(int bCount) {
        this.bCount = bCount;
    }

    private class AsyncLoadUserData extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task object is created, so userEmail must already be set. Uri.encode
         * escapes characters such as @ and + in the query value.
         */
        private final String URL_FOR_RANKING = "https://bookshelf.example/bookshelf_php/user_get_specyfi_data.php?email=" + Uri.encode(userEmail);

        /**
         * Written on the background thread in doInBackground and read in onPostExecute, which
         * AsyncTask runs afterwards on the UI thread.
         */
        private String pagesCount, booksCount, viewsCount, pcount, male;
        private int pagesProgress, userRangType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                URL url = new URL(URL_FOR_RANKING);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String response = Functions.convertStreamToString(in);

                JSONObject jObj = new JSONObject(response);
                JSONArray items = jObj.getJSONArray("result");

                // Every element overwrites the same fields, so with several entries only the last
                // one reaches the views.
                for (int i = 0; i < items.length(); i++) {
                    male = items.getJSONObject(i).get("male").toString();
                    pagesCount = items.getJSONObject(i).get("pages_count").toString();
                    booksCount = items.getJSONObject(i).get("books_count").toString();
                    userRang = items.getJSONObject(i).get("user_rang").toString();
                    userRangType = Integer.valueOf(items.getJSONObject(i).get("user_rang_type").toString());
                    viewsCount = items.getJSONObject(i).get("account_views").toString();
                }

                // The page count is shortened with a suffix for display. The rank type selects a
                // progress entry, whose max progress and rank-name resource replace the raw
                // user_rang text.
                pcount = Functions.withSuffix(Long.valueOf(pagesCount));

                Functions.DataUserProgress dataUserProgress = Functions.setUpuserProgress(userRangType).get(0);
                pagesProgress = dataUserProgress.getRankMaxProgress();
                userRang = getResources().getString(dataUserProgress.getRankName());

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // pagesCount is still null when the request or parsing failed before that field, and
            // the views are then left untouched.
            if (pagesCount == null)
                return;

            tvPages.setText(String.valueOf(pcount));
            tvBooks.setText(booksCount);
            tvUserRang.setText(userRang);

            // Only when no picture bytes were passed does the avatar fall back to the rank avatar
            // chosen from the male field.
            if (profilePictureByte.length == 0)
                Functions.setRankingAvatar(ProfileUserActivity.this, ivAvatar, male);

            // Example: 350 pages with a rank maximum of 500 animates the bar from 0 to 350 out of
            // 500 over one second and shows "350/500".
            progressBarExp.setMax(pagesProgress);
            ProgressBarAnimation anim = new ProgressBarAnimation(progressBarExp, 0, Integer.valueOf(pagesCount));
            anim.setDuration(1000);
            progressBarExp.startAnimation(anim);
            tvProgresExp.setText(String.format(Locale.getDefault(), "%d/%d", Integer.valueOf(pagesCount), pagesProgress));
            tvViewsCount.setText(viewsCount);

            setViewVisibilityWithAnim(tvPages, 1f, View.VISIBLE);
            setViewVisibilityWithAnim(tvBooks, 1f, View.VISIBLE);
            setViewVisibilityWithAnim(tvUserRang, 1f, View.VISIBLE);
            setViewVisibilityWithAnim(tvViewsCount, 1f, View.VISIBLE);
        }
    }

    /**
     * Applies the visibility directly, without any animation.
     */
    private void setViewVisibilityWithAnim(final View view, float alpha, int visibility) {
        view.setVisibility(visibility);
    }
}
