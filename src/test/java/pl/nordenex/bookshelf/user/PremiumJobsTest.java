/*
 * Robolectric tests of premium status granted through a separate unlocker package. install()
 * registers that package with a launcher activity in the shadow package manager and can record its
 * installer. lastStarted() drains the queue of started activities to read the last intent. The
 * tests show premium granted when the installer is com.android.vending and withheld when it is
 * another package. After an install, MainActivity is rebuilt so the new state is read.
 */
package pl.nordenex.bookshelf.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.nordenex.bookshelf.AppTestBase;
import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

/** J39: premium comes from the unlocker app, installed from the Play Store. */
public class PremiumJobsTest extends AppTestBase {
    /**
     * Package name registered by install() and expected both in the store link and in the launch
     * intent.
     */
    private static final String UNLOCKER = "com.example.bookshelfunlocker";

    /**
     * Without the unlocker, the premium card opens the store page for it. After an install from
     * com.android.vending, a new MainActivity shows the [VIP] prefix and hides both the unlocker
     * item and the ad. The card then toasts that premium is active and launches the unlocker.
     */
    @Test
    public void premiumCardOpensTheStoreUntilTheUnlockerIsInstalledFromPlay() throws Exception {
        String email = newEmail("vip");
        account(email, "secret1", "vip" + email.hashCode());
        signedIn(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_account);
        main.findViewById(R.id.cardViewPremium).performClick();
        assertEquals("market://details?id=" + UNLOCKER, lastStarted(main).getDataString());

        install("com.android.vending");
        // The earlier activity was built before the install, so a new one is created, and the
        // looper is idled to let its queued work run.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("[VIP] Reader", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvNavName)).getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.nav_unlocker).isVisible());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        drawer(main, R.id.nav_account);
        main.findViewById(R.id.cardViewPremium).performClick();
        assertEquals(main.getString(R.string.premium_user_already), ShadowToast.getTextOfLatestToast());
        assertEquals(UNLOCKER, lastStarted(main).getComponent().getPackageName());
    }

    @Test
    public void unlockerNotInstalledFromPlayGivesNoPremium() {
        // Same package, but recorded with a different installer: no [VIP] prefix, the unlocker
        // item stays visible and the ad is shown.
        install("com.android.packageinstaller");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(((TextView) nav.getHeaderView(0).findViewById(R.id.tvNavName)).getText().toString().startsWith("[VIP]"));
        assertTrue(nav.getMenu().findItem(R.id.nav_unlocker).isVisible());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Adds the package plus a MAIN/LAUNCHER activity so a launch intent for it can resolve. The
     * installer is recorded only when non-null.
     */
    static void install(String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = UNLOCKER;
        shadowOf(ctx().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(UNLOCKER, UNLOCKER + ".MainActivity");
        shadowOf(ctx().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        if (installer != null)
            ctx().getPackageManager().setInstallerPackageName(UNLOCKER, installer);
    }

    /**
     * Pops every queued started intent and returns the last one, or null when none; the queue is
     * left empty, so later calls see only newer starts.
     */
    static Intent lastStarted(MainActivity main) {
        Intent last = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            last = next;
        return last;
    }
}
