/*
 * Gathers the static helpers that the screens share. Session data lives in the default shared
 * preferences under keys such as is_logged, user_email, user_name and ad_reward_timestamp.
 * checkIfUserExist reads the email from there and asks the server whether the account still
 * exists; on an explicit no, it wipes the local databases through deleteAllData and opens login.
 * The rank helpers map a page count to a tier through RANK_PAGES and RANK_NAMES, which share
 * indices, and InterfaceSuccess carries the result of ChangeNikcNameAsync.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseAccountDetails;
import pl.nordenex.bookshelf.databases.DataBaseHelperBooks;
import pl.nordenex.bookshelf.databases.DataBaseHelperMaths;
import pl.nordenex.bookshelf.databases.DataBaseHelperRanking;
import pl.nordenex.bookshelf.databases.DataBaseRanking;
import pl.nordenex.bookshelf.databases.DataBaseUserRank;
import pl.nordenex.bookshelf.login.LoginActivity;
import pl.nordenex.bookshelf.sync.AsyncGetUserISBNBooks;

/**
 * Helpers shared by the screens: session, network, pictures, text and time, rank tiers and the
 * premium checks.
 */
public class Functions {

    /**
     * Package name checked by isAppInstalled and verifyInstallerId.
     */
    private static final String UNLOCKER_PACKAGE = "com.example.bookshelfunlocker";

    // Rank tiers by pages read: tier i starts at RANK_PAGES[i] and ends at RANK_PAGES[i + 1]
    private static final int[] RANK_PAGES = {0, 100, 500, 1500, 3000, 6000, 12000, 25000};
    /**
     * String resources for the tiers, index for index with RANK_PAGES; both arrays hold eight
     * entries, so rank types run from 0 to 7.
     */
    private static final int[] RANK_NAMES = {R.string.rank_newcomer, R.string.rank_reader,
            R.string.rank_bookworm, R.string.rank_avid_reader, R.string.rank_book_lover,
            R.string.rank_scholar, R.string.rank_librarian, R.string.rank_legend};

    public interface AsyncBookExist {
        void processFinish(boolean output, int which, String bookTitle, String bookAuthor, String pagesCount);
    }

    public interface AsyncResponse {
        void processFinish(boolean rankChanged, int rankType);
    }

    public interface OnUserLogin {
        void onLoginResult(Boolean errorWhileLogging, int errorCase);
    }

    public interface LoadData {
        void refreshRecyclerConnector(String year);
    }

    public interface InterfaceSuccess {
        void processSuccess(boolean success);
    }

    public interface InterfaceAsyncNickName {
        void processFinish(boolean showDialog, String nickName);
    }

    /**
     * Declares no methods of its own, so it carries exactly the callback of
     * AsyncGetUserISBNBooks.OnTaskCompleted.
     */
    public interface OnTaskCompleted extends AsyncGetUserISBNBooks.OnTaskCompleted {
    }

    public interface InterfaceAsyncNickNameAvailability {
        void processFinish(boolean isAvailable);
    }

    /**
     * Backs a ViewPager with two parallel lists; addFragment appends to both, so a position
     * selects a fragment and its tab title together.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> titleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            titleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }
    }

    /**
     * Display data of one rank: the string resource of its name and the page count that its
     * progress bar fills up to.
     */
    public static class DataUserProgress {
        private int rankName;
        private int rankMaxProgress;

        DataUserProgress(int rankName, int rankMaxProgress) {
            this.rankName = rankName;
            this.rankMaxProgress = rankMaxProgress;
        }

        public int getRankName() {
            return rankName;
        }

        public int getRankMaxProgress() {
            return rankMaxProgress;
        }
    }

    public static class checkIfUserExist extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> weakContext;
        private String URL;
        /**
         * Starts true, so a failed request or an unreadable reply leaves the user logged in; only
         * an explicit false from the server leads to the log out.
         */
        private boolean exist = true;

        public checkIfUserExist(Context context) {
            this.weakContext = new WeakReference<>(context);
            // The email is read from preferences when the task is built, and it is encoded so it
            // stays one query value.
            this.URL = "https://bookshelf.example/bookshelf_php/users/user_exist.php?email=" + Uri.encode(getUserEmail(context));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(URL).openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                JSONObject reader = new JSONObject(convertStreamToString(in));
                exist = reader.getBoolean("exist");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Context context = weakContext.get();
            if (exist || context == null) return;
            // Same log out as the drawer header's
            deleteAllData(context);
            // Resets the session keys to their offline values and marks the user as logged out
            // before the login screen opens.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("offline_mode", false)
                    .putString("user_name", context.getString(R.string.offline_title))
                    .putString("user_email", context.getString(R.string.offline_subtitle))
                    .putString("user_male", "")
                    .putBoolean("is_logged", false)
                    .apply();
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return Connectivity.isConnected(context);
    }

    public static boolean isLogged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_logged", false);
    }

    public static String getUserEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_email", "");
    }

    /**
     * Encoded email for ranking queries, or an empty string when no one is logged in.
     */
    public static String getUserEmailForRank(Context context) {
        return isLogged(context) ? Uri.encode(getUserEmail(context)) : "";
    }

    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", "");
    }

    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(UNLOCKER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean verifyInstallerId(Context context) {
        try {
            // getInstallerPackageName throws IllegalArgumentException when the package is not
            // installed, which counts as false; a null installer also fails the equals.
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(UNLOCKER_PACKAGE));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isRewarded(Context context) {
        // The stored value is the moment a reward ends, so the reward counts while that moment
        // lies ahead; the default of 0 means no reward.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_reward_timestamp", 0) > getCurrentTimestamp();
    }

    /**
     * Clears the six local stores one after another, closing each helper right after its clear.
     */
    public static void deleteAllData(Context context) {
        DataBaseHelperBooks dataBaseHelperBooks = new DataBaseHelperBooks(context);
        dataBaseHelperBooks.deleteTables();
        dataBaseHelperBooks.close();
        DataBaseAccountDetails dataBaseAccountDetails = new DataBaseAccountDetails(context);
        dataBaseAccountDetails.deleteTables();
        dataBaseAccountDetails.close();
        DataBaseHelperMaths dataBaseHelperMaths = new DataBaseHelperMaths(context);
        dataBaseHelperMaths.deleteTables();
        dataBaseHelperMaths.close();
        DataBaseUserRank dataBaseUserRank = new DataBaseUserRank(context);
        dataBaseUserRank.deleteTables();
        dataBaseUserRank.close();
        DataBaseHelperRanking dataBaseHelperRanking = new DataBaseHelperRanking(context);
        dataBaseHelperRanking.deleteTable();
        dataBaseHelperRanking.close();
        DataBaseRanking dataBaseRanking = new DataBaseRanking(context);
        dataBaseRanking.deleteTables();
        dataBaseRanking.close();
    }

    public static int getSeasonBg() {
        int[] seasons = {R.drawable.bg_winter, R.drawable.bg_spring, R.drawable.bg_summer, R.drawable.bg_autumn};
        // Calendar months start at 0, so adding 1 and taking the remainder by 12 moves December to
        // 0; dividing by 3 then puts December to February in winter, and so on through autumn.
        // Example: June is 5, and (5 + 1) % 12 / 3 = 2, which is summer.
        return seasons[(getMonth() + 1) % 12 / 3];
    }

    public static void setAvatar(Context context, ImageView imageView, String male) {
        byte[] profilePicture = null;
        DataBaseAccountDetails dataBaseAccountDetails = new DataBaseAccountDetails(context);
        Cursor cursor = dataBaseAccountDetails.getAccountDetails();
        // The last row with a non-empty picture in column 1 wins; with no such row, the gendered
        // default avatar is used.
        while (cursor.moveToNext()) {
            byte[] picture = cursor.getBlob(1);
            if (picture != null && picture.length > 0) profilePicture = picture;
        }
        cursor.close();
        dataBaseAccountDetails.close();

        if (profilePicture != null) Glide.with(context).load(profilePicture).into(imageView);
        else setRankingAvatar(context, imageView, male);
    }

    public static void setRankingAvatar(Context context, ImageView imageView, String male) {
        // Only the exact text Female selects the female avatar; any other value, null included,
        // gives the placeholder.
        Glide.with(context).load(getUserProfile("Female".equals(male))).into(imageView);
    }

    public static int getUserProfile(boolean isFemale) {
        return isFemale ? R.drawable.avatar_female : R.drawable.avatar_placeholder;
    }

    public static Intent getOpenFacebookIntentFanpage(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
    }

    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Reads the stream as UTF-8 in 4096-character chunks and closes it through try-with-resources.
     * On an IOException it returns what was read so far; an empty string then fails the JSON parse
     * in callers such as checkIfUserExist.
     */
    public static String convertStreamToString(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        try (Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) stringBuilder.append(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    public static long getCurrentTimestamp() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getDateFromTs(long timestamp) {
        return GetEstimatedBookEnd.getDate(timestamp);
    }

    public static String getEmojiByUnicode(int unicode) {
        // Character.toChars yields a surrogate pair for code points above U+FFFF, so such emoji
        // come out whole; an invalid code point throws IllegalArgumentException.
        return new String(Character.toChars(unicode));
    }

    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String formatMonth(int month, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        // The day is set to 1 first: on the 31st, setting the month to February would otherwise
        // roll the date into March and print the wrong name.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        return new SimpleDateFormat("LLLL", locale).format(calendar.getTime());
    }

    public static int getUserRankType(int pages) {
        int rankType = 0;
        while (rankType + 1 < RANK_PAGES.length && pages >= RANK_PAGES[rankType + 1]) rankType++;
        return rankType;
    }

    public static int getRangName(int rankType) {
        // A rank type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return RANK_NAMES[rankType];
    }

    public static String getUserRankName(int rankType, Context context) {
        return context.getString(getRangName(rankType));
    }

    public static ArrayList<DataUserProgress> setUpuserProgress(int rankType) {
        // The last tier has no end: its bar is full from its start
        int maxProgress = RANK_PAGES[Math.min(rankType + 1, RANK_PAGES.length - 1)];
        ArrayList<DataUserProgress> arrayList = new ArrayList<>();
        arrayList.add(new DataUserProgress(getRangName(rankType), maxProgress));
        return arrayList;
    }

    public static void setVectorColor(Context context, ImageView imageView, int colorRes) {
        imageView.setColorFilter(ContextCompat.getColor(context, colorRes));
    }

    public static void browserOpener(Context context, ImageView imageView, String url) {
        imageView.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    public static String withSuffix(long count) {
        // Counts below 1000, negative ones included, come back as plain digits.
        if (count < 1000) return String.valueOf(count);
        String suffixes = "kMGTPE";
        int exp = 0;
        long divisor = 1;
        // Grows the divisor by 1000 until the quotient drops under 1000, and exp picks the suffix.
        // Example: 1500 stops at divisor 1000 and exp 1, and tenths is 1500 / 100 = 15, giving
        // 1.5k; 1000000 reaches divisor 1000000 and exp 2, giving 1.0M.
        while (count / divisor >= 1000) {
            divisor *= 1000;
            exp++;
        }
        // Cut, not rounded, so 999999 stays "999.9k"
        long tenths = count / (divisor / 10);
        // tenths / 10 is the whole part and tenths % 10 the single decimal digit.
        return String.format(Locale.getDefault(), "%d.%d%c", tenths / 10, tenths % 10, suffixes.charAt(exp - 1));
    }
}
