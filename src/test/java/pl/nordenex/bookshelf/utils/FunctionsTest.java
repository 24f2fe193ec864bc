/*
 * Unit checks of Functions covering four rules: rank tiers by page count with the tier-0 name and
 * progress ceiling, the ad reward deadline read from preferences, the percent-encoded email used
 * for ranking, and the k/M suffix for large counts.
 */
package pl.nordenex.bookshelf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.R;

/** The rules of Functions that the rank, ranking and ad-reward jobs rest on. */
public class FunctionsTest extends AppTestBase {
    @Test
    public void rankTiersChangeAtTheirFirstPage() {
        // The index is the tier and the value is its first page count; the loop checks each
        // boundary and the count just below it, e.g. 500 gives tier 2 and 499 gives tier 1.
        int[] firsts = {0, 100, 500, 1500, 3000, 6000, 12000, 25000};
        for (int tier = 0; tier < firsts.length; tier++) {
            assertEquals(tier, Functions.getUserRankType(firsts[tier]));
            if (tier > 0)
                assertEquals(tier - 1, Functions.getUserRankType(firsts[tier] - 1));
        }
        assertEquals(7, Functions.getUserRankType(1000000));
        assertEquals(R.string.rank_newcomer, Functions.getRangName(0));
        // The tier-0 progress ceiling is 100, which is the first page count of tier 1.
        assertEquals(100, Functions.setUpuserProgress(0).get(0).getRankMaxProgress());
    }

    @Test
    public void rewardHoldsUntilItsDeadline() {
        assertFalse(Functions.isRewarded(ctx()));
        prefs().edit().putLong("ad_reward_timestamp", Functions.getCurrentTimestamp() + 60000).commit();
        assertTrue(Functions.isRewarded(ctx()));
        prefs().edit().putLong("ad_reward_timestamp", Functions.getCurrentTimestamp() - 1).commit();
        assertFalse(Functions.isRewarded(ctx()));
    }

    @Test
    public void rankEmailOnlyWhenLoggedInAndEncoded() {
        // A stored email alone gives an empty string; the email is returned only after sign-in.
        prefs().edit().putString("user_email", "a+b@mail.example").commit();
        assertEquals("", Functions.getUserEmailForRank(ctx()));
        signedIn("a+b@mail.example");
        assertEquals("a%2Bb%40mail.example", Functions.getUserEmailForRank(ctx()));
    }

    @Test
    public void bigCountsGetASuffixCutNotRounded() {
        assertEquals("999", Functions.withSuffix(999));
        assertEquals("1.0k", Functions.withSuffix(1000));
        // 999999 is 999.999k, which is cut to 999.9k rather than rounded up to 1000.0k.
        assertEquals("999.9k", Functions.withSuffix(999999));
        assertEquals("1.5M", Functions.withSuffix(1500000));
    }
}
