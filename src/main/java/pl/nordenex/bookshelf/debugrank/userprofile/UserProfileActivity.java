/*
 * Shows one user's profile: a header with avatar, nickname, rank name, book and page counts and
 * profile views, above three tabs. onCreate reads the email and period from the launching intent
 * and starts GetUserInfo, which fetches JSON on a background thread and fills the header in
 * onPostExecute on the main thread. The tab fragments get only the email, through a Bundle built
 * in setupViewPager. An interstitial ad is requested while the views are set up and may be shown
 * when the activity is destroyed.
 */
package pl.nordenex.bookshelf.debugrank.userprofile;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class UserProfileActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;

    private CircleImageView ivUserProfile;
    private TextView tvUserNickname, tvUserRangType,
            tvUserBooksCount, tvUserPagesCount,
            tvUserProfileVisits;

    private String userEmail, period;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated views pick up the dark styles.
        if (ThemeHelper.isDarkThemeEnabled(this)) setTheme(R.style.AppThemeDark_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title leaves only the up arrow over the transparent toolbar, so the profile
        // header underneath stays visible.
        toolbar.setTitle("");
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        // After setSupportActionBar an action bar is present, so requireNonNull passes here.
        // Enabling home-as-up makes the arrow send android.R.id.home to onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Let the header draw behind a transparent status bar
        Window window = getWindow();
        // setStatusBarColor is only available from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // The header views must be looked up before GetUserInfo can write into them in
        // onPostExecute.
        initializeViews();

        // The intent must carry extras. A missing key leaves the field null, which String.valueOf
        // later turns into the text "null" in the request query.
        userEmail = getIntent().getExtras().getString("user_email");
        period = getIntent().getExtras().getString("period_type");

        // The request runs off the main thread, so the header stays blank until onPostExecute
        // fills it.
        new GetUserInfo().execute();

        ViewPager viewPager = findViewById(R.id.viewpager);
        // This has to follow the read of userEmail, because the fragment arguments take the
        // email's value at this point.
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initializeViews() {
        ivUserProfile = findViewById(R.id.ivProfileImage);
        tvUserNickname = findViewById(R.id.tvNickname);
        tvUserRangType = findViewById(R.id.tvRangName);
        tvUserBooksCount = findViewById(R.id.tvBooksCount);
        tvUserPagesCount = findViewById(R.id.tvPagesCount);
        tvUserProfileVisits = findViewById(R.id.tvProfileVisits);

        mInterstitialAd = new InterstitialAd(UserProfileActivity.this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * All three fragments share one Bundle that holds only the email. Tab order follows the
     * addFragment calls: last activity, ranking, social.
     */
    private void setupViewPager(ViewPager viewPager) {

        Bundle args = new Bundle();
        args.putString("user_email", userEmail);

        FragmentUserLastActivity lastActivity = new FragmentUserLastActivity();
        lastActivity.setArguments(args);

        FragmentUserRanking userRanking = new FragmentUserRanking();
        userRanking.setArguments(args);

        FragmentUserSocial userSocial = new FragmentUserSocial();
        userSocial.setArguments(args);

        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(lastActivity, getString(R.string.last_activity_tab));
        adapter.addFragment(userRanking, getString(R.string.ranking));
        adapter.addFragment(userSocial, getResources().getString(R.string.ranking_user_profile_tab_social_media));

        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity and returns to whatever screen
        // launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fields carry parsed values from doInBackground to onPostExecute. isFemale starts as
     * true, so if the request fails before "male" is read, the female default avatar is chosen.
     */
    class GetUserInfo extends AsyncTask<Void, Void, Void> {
        private String userProfileVisits;
        private String userPagesCount;
        private String userBooksCount;
        private String userNickname;
        private String userRankgName;
        private byte[] userProfileBytes;
        private Boolean isFemale = true;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Both email and period are URL-encoded as UTF-8 so that characters such as "@" or
                // "+" survive in the query string.
                URL url = new URL("https://bookshelf.example/bookshelf_php/users/profile_user_data.php?email="
                        + URLEncoder.encode(String.valueOf(userEmail), "UTF-8")
                        + "&period=" + URLEncoder.encode(String.valueOf(period), "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = Functions.convertStreamToString(inputStream);

                // The response is expected to look like {"result":[{...}]}, and only the first
                // element is read.
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("result");

                userProfileVisits = jsonArray.getJSONObject(0).getString("account_views");
                userPagesCount = jsonArray.getJSONObject(0).getString("pages_count");
                userBooksCount = jsonArray.getJSONObject(0).getString("books_count");
                userNickname = jsonArray.getJSONObject(0).getString("nick_name");
                // profile_picture holds Base64 text that decodes to image bytes for Glide. An
                // empty value decodes to an empty array, which onPostExecute treats as no picture.
                userProfileBytes = Base64.decode(jsonArray.getJSONObject(0).get("profile_picture").toString(), Base64.DEFAULT);

                // Only the exact string "Female" sets isFemale. Any other value, including a
                // different letter case, selects the non-female avatar.
                isFemale = jsonArray.getJSONObject(0).getString("male").equals("Female");
                // user_rang_type arrives as a string and is parsed to an int before Functions maps
                // it to a display name.
                userRankgName = Functions.getUserRankName(Integer.valueOf(jsonArray.getJSONObject(0).getString("user_rang_type")), UserProfileActivity.this);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without a stored picture fall back to the default avatar
            if (userProfileBytes != null && userProfileBytes.length != 0){
                Glide.with(UserProfileActivity.this).load(userProfileBytes).into(ivUserProfile);
            } else {
                // Functions.getUserProfile returns a drawable resource id that depends on the
                // gender flag.
                Glide.with(UserProfileActivity.this).load(getResources().getDrawable(Functions.getUserProfile(isFemale))).into(ivUserProfile);
            }

            tvUserNickname.setText(userNickname);
            tvUserRangType.setText(userRankgName);
            tvUserBooksCount.setText(userBooksCount);
            tvUserPagesCount.setText(userPagesCount);
            tvUserProfileVisits.setText(userProfileVisits);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial is considered only when the user has not been rewarded.
        if (!Functions.isRewarded(this))
            loadAddFull();
    }

    /**
     * The ad is shown only when at least one of the two Functions checks fails. After it closes,
     * the listener requests a fresh ad. If no ad has finished loading yet, nothing is shown and
     * nothing is queued for later.
     */
    private void loadAddFull() {
        if (!Functions.isAppInstalled(this) ||
                !Functions.verifyInstallerId(this)) {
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
}
