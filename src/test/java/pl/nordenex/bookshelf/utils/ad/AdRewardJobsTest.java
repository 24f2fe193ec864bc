/*
 * Drives the reward screen with the ads service whose every load fails. The first test opens
 * AdActivity from the drawer. It checks that the watch click grants no reward and opens no new
 * screen, while the Play Store button opens a market link. The second test follows the reward card
 * on MainActivity across launches: hidden on the first, shown on the second, and hidden again once
 * the reward screen has been opened.
 */
package pl.nordenex.bookshelf.utils.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

/** J40: the ad-reward screen, with an ads service that never loads a video. */
public class AdRewardJobsTest extends AppTestBase {

    @Test
    public void watchButtonStaysWithoutRewardWhenNoVideoLoads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_unlocker);
        AdActivity ad = startNext(main, AdActivity.class);
        View watch = ad.findViewById(R.id.bOpenSponsoredAd);
        TextView countDown = ad.findViewById(R.id.tvCountDown);
        assertEquals(View.VISIBLE, watch.getVisibility());
        assertEquals("0:00:00", countDown.getText().toString());
        // Just opening the screen records this flag in preferences, before any button is pressed.
        assertTrue(prefs().getBoolean("activity_reward_opened", false));

        watch.performClick();
        settle();
        assertFalse(prefs().contains("ad_reward_timestamp"));
        assertEquals("0:00:00", countDown.getText().toString());
        assertNull(shadowOf(ad).getNextStartedActivity());

        ad.findViewById(R.id.bOppenPlayStore).performClick();
        assertEquals("market://details?id=com.example.bookshelfunlocker", shadowOf(ad).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardCardShowsFromTheSecondLaunchUntilTheRewardScreenIsOpened() {
        // The first launch hides the card and the second shows it, so whatever decides this
        // outlives each MainActivity instance.
        assertEquals(View.GONE, readTabCard(launch()));
        MainActivity second = launch();
        assertEquals(View.VISIBLE, readTabCard(second));
        second.findViewById(R.id.cardRewardAd).performClick();
        startNext(second, AdActivity.class);
        assertEquals(View.GONE, readTabCard(launch()));
    }

    private static int readTabCard(MainActivity main) {
        // Pending work is settled first so the visibility read is the final one, not the state
        // before it was decided.
        settle();
        return main.findViewById(R.id.cardRewardAd).getVisibility();
    }
}
