/*
 * Shows a screen where the user can watch a rewarded video ad, and tracks a one-hour wait between
 * rewards. onCreate applies the theme and calls initializeViews, which marks the screen as opened,
 * starts loading an ad, wires both buttons and starts the countdown. The countdown reads its end
 * time from the "ad_reward_timestamp" key in the default shared preferences. onRewarded writes now
 * plus one hour there and restarts the countdown, and onRewardedVideoAdClosed asks for another ad.
 */
package pl.nordenex.bookshelf.utils.ad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class AdActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private RewardedVideoAd mRewardedVideoAd;
    private CountDownTimer countDownTimer;
    private Button bOpenSponsoredAd;
    private TextView tvCountDown;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView, or the inflated views keep
        // the default theme.
        if (ThemeHelper.isDarkThemeEnabled(this))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // Throws NullPointerException when the theme has no action bar, which also covers the
        // unchecked call on the next line.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.activity_ads_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initializeViews();
    }

    private void initializeViews() {
        // Kept in a field so that startCountDown and onRewarded use the same preferences object.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //set that activity opened
        if (!sharedPreferences.getBoolean("activity_reward_opened", false))
            sharedPreferences.edit().putBoolean("activity_reward_opened", true).apply();

        /*ADS*/
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The activity receives the ad callbacks itself, so onRewarded and onRewardedVideoAdClosed
        // drive the countdown and the reloading.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // A tap on the ad button before loading finishes does nothing, because the click handler
        // checks isLoaded first.
        loadRewardedVideoAd();

        bOpenSponsoredAd = (Button) findViewById(R.id.bOpenSponsoredAd);
        // A button hidden here is still made visible later by the countdown's onFinish.
        if (!Functions.isRewarded(this)) {
            bOpenSponsoredAd.setVisibility(View.VISIBLE);
            bOpenSponsoredAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show();
                    }
                }
            });
        } else {
            bOpenSponsoredAd.setVisibility(View.GONE);
        }

        // The market URI opens the store app. When no activity handles it,
        // ActivityNotFoundException is caught and the same listing opens as a web page, and that
        // second call is not guarded.
        Button bOppenPlayStore = (Button) findViewById(R.id.bOppenPlayStore);
        bOppenPlayStore.setOnClickListener(v -> {
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.bookshelfunlocker")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.bookshelfunlocker")));
            }
        });

        // Must be assigned before startCountDown, because the timer callbacks write to it and
        // onFinish can run at once.
        tvCountDown = (TextView) findViewById(R.id.tvCountDown);

        //start countdown
        startCountDown();


    }

    /**
     * Counts down from now to the stored end time in one-second ticks. With no stored time the
     * default equals now, so the length is 0, and a time in the past gives a negative length. In
     * both cases CountDownTimer.start calls onFinish at once and no tick is shown.
     */
    private void startCountDown() {
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long finishDate = sharedPreferences.getLong("ad_reward_timestamp", currentDate);

        long miliseconds = finishDate - currentDate;
        countDownTimer = new CountDownTimer(miliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time without zero padding. For example, 3,725,000 ms gives
                // 1 hour, the 125,000 ms left gives 2 minutes, and the 5,000 ms left gives 5
                // seconds, shown as "1:2:5".
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long minutes = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                minutes = TimeUnit.MILLISECONDS.toMinutes(minutes);
                long seconds = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                seconds = seconds - TimeUnit.MINUTES.toMillis(minutes);
                seconds = TimeUnit.MILLISECONDS.toSeconds(seconds);
                tvCountDown.setText(hours + ":" + minutes + ":" + seconds);
            }

            @Override
            public void onFinish() {
                // Makes the ad button visible and clickable, whatever initializeViews did with it.
                bOpenSponsoredAd.setVisibility(View.VISIBLE);
                tvCountDown.setText("0:00:00");
                bOpenSponsoredAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                        }
                    }
                });
            }
        };
        countDownTimer.start();
    }

    private void loadRewardedVideoAd() {
        // Skips the request while an ad is already loaded, so repeated calls do not replace a
        // ready ad.
        if (!mRewardedVideoAd.isLoaded())
            mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate simply closes this screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Requests another ad once the shown one is closed, so the button can show a new one.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The new end time is one hour after now. apply() updates the in-memory preferences at
        // once, so startCountDown below already reads the new value.
        Date currentDate = Calendar.getInstance().getTime();
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(currentDate);
        newDate.add(Calendar.HOUR, 1);
        sharedPreferences.edit().putLong("ad_reward_timestamp", newDate.getTimeInMillis()).apply();
        // Stops the old timer before a new one starts, so two timers never write to tvCountDown.
        countDownTimer.cancel();
        startCountDown();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onResume() {
        // Each lifecycle call is passed on to the ad instance created in initializeViews.
        mRewardedVideoAd.resume(this);
        super.onResume();

    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

}
