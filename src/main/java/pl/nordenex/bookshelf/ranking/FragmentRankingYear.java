/*
 * Shows two yearly reading leaders, one ranked by pages read and one by books read, each fetched
 * from its own HTTP endpoint by an AsyncTask when a network is available. onCreateView starts both
 * tasks, shows or hides the banner ad and wires the cards and buttons through setUpCards; offline
 * it hides the ranking views and shows the no-internet group instead. Each task parses the first
 * entry of the JSON "result" array on a background thread into fragment fields, then on the main
 * thread masks the email and fills the labels, avatar and formatted strings. Taps read those
 * fields at click time and pass them to ActivityRankingMonthDetails.
 */
package pl.nordenex.bookshelf.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentRankingYear extends Fragment {

    private int booksCount = 0;
    private int userId = 0;
    private String userName = "";
    private String userEmail = "";
    private String countFormattedPages = "";
    private String userFormattedPages = "reader@mail.example";
    private String countFormattedBooks = "";
    private String userFormattedBooks = "reader@mail.example";
    private Group groupLoading;
    private ProgressBar progressBarLoadPages, progressBarLoadBooks;
    private TextView tvRankingNamePages, tvRankingCountPages, tvRankingNameBooks, tvRankingCountBooks, tvRankingTitle;
    private CircleImageView profilePicture3Pages, profilePicture4Books;
    private Context mContext;
    private View view;
    /**
     * An empty array means no picture; onPostExecute then falls back to Functions.setRankingAvatar
     * instead of loading bytes through Glide.
     */
    private byte[] profilePictureBooks = "".getBytes();
    private byte[] profilePicturePages = "".getBytes();
    /**
     * Filled by the background tasks (emails, names, male) or by onPostExecute (formattedMail*);
     * emailPages, emailBooks and the userName* fields stay null until a task succeeds.
     */
    private String malePages = "", maleBooks = "", emailPages, emailBooks, userNamePages, userNameBooks, formattedMailPages = "", formattedMailBooks = "";
    private Boolean premiumUserPages = false, premiumUserBooks = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_ranking_month, container, false);
        mContext = view.getContext();

        tvRankingNamePages = view.findViewById(R.id.tvRankingNamePages);
        tvRankingCountPages = view.findViewById(R.id.tvRankingCountPages);
        tvRankingNameBooks = view.findViewById(R.id.tvRankingNameBooks);
        tvRankingCountBooks = view.findViewById(R.id.tvRankingCountBooks);
        tvRankingTitle = view.findViewById(R.id.tvRankingTitle);
        progressBarLoadPages = view.findViewById(R.id.progressBarLoadPages);
        progressBarLoadBooks = view.findViewById(R.id.progressBarLoadBooks);
        profilePicture3Pages = view.findViewById(R.id.profilePicture3);
        profilePicture4Books = view.findViewById(R.id.profilePicture4);

        // The year comes from Functions.getYear and is appended after the localized title text.
        tvRankingTitle.setText(String.format("%s %s", mContext.getString(R.string.best_readed_of_month_by_readed_pages), String.valueOf(Functions.getYear())));

        Group groupNoInternet = view.findViewById(R.id.groupNoInternet);

        if (Functions.isNetworkAvailable(mContext)) {

            groupNoInternet.setVisibility(View.GONE);

            groupLoading = view.findViewById(R.id.groupLoading);

            // onPreExecute of each task shows its progress bar on the main thread; results are
            // applied only in onPostExecute, and with the default AsyncTask executor the two tasks
            // run one after the other.
            new AsyncRankingUserPages().execute();
            new AsyncRankingUserBooks().execute();

            AdView mAdView = view.findViewById(R.id.adView);
            // The ad is hidden only when both Functions checks pass; otherwise it is made visible
            // and a request is loaded.
            if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }


            // Listeners are attached right after the tasks start, but the lambdas read the fields
            // at click time, so a tap before a task finishes passes the initial values, such as an
            // empty picture array and null email.
            setUpCards();

        } else {
            CardView cardViewBooks = view.findViewById(R.id.cardViewBooks);
            CardView cardViewPages = view.findViewById(R.id.cardViewPages);

            TextView textView21 = view.findViewById(R.id.textView21);
            TextView textView22 = view.findViewById(R.id.textView22);

            tvRankingTitle = view.findViewById(R.id.tvRankingTitle);

            // Offline, neither task nor any click listener is set up, so the cards and title are
            // hidden rather than left empty.
            cardViewPages.setVisibility(View.GONE);
            cardViewBooks.setVisibility(View.GONE);
            tvRankingTitle.setVisibility(View.GONE);
            textView21.setVisibility(View.GONE);
            textView22.setVisibility(View.GONE);
            groupNoInternet.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void setUpCards() {

        CardView cardViewPages = view.findViewById(R.id.cardViewPages);
        // A card and its "more" button open the same screen with identical arguments; case 4 marks
        // the pages ranking and case 3 the books ranking, and the card is the shared transition
        // element in both.
        cardViewPages.setOnClickListener(v -> startAct(4, userNamePages, userFormattedPages, countFormattedPages, cardViewPages, profilePicturePages, emailPages, malePages, formattedMailPages, premiumUserPages));

        CardView cardViewBooks = view.findViewById(R.id.cardViewBooks);
        cardViewBooks.setOnClickListener(v -> startAct(3, userNameBooks, userFormattedBooks, countFormattedBooks, cardViewBooks, profilePictureBooks, emailBooks, maleBooks, formattedMailBooks, premiumUserBooks));

        Button buttonMorePg = view.findViewById(R.id.buttonMorePg);
        buttonMorePg.setOnClickListener(v -> startAct(4, userNamePages, userFormattedPages, countFormattedPages, cardViewPages, profilePicturePages, emailPages, malePages, formattedMailPages, premiumUserPages));

        Button buttonMoreBk = view.findViewById(R.id.buttonMoreBk);
        buttonMoreBk.setOnClickListener(v -> startAct(3, userNameBooks, userFormattedBooks, countFormattedBooks, cardViewBooks, profilePictureBooks, emailBooks, maleBooks, formattedMailBooks, premiumUserBooks));
    }

    /**
     * Packs the leader's data into extras under fixed keys that the details screen reads, then
     * starts it with a scene transition from the given view.
     */
    private void startAct(int mcase, String topName, String userNameFormatted, String topCount, View view, byte[] profilePictureByte, String email, String male, String formattedMail, Boolean premiumUser) {
        Intent intent = new Intent(mContext, ActivityRankingMonthDetails.class);
        intent.putExtra("top_name", topName);
        intent.putExtra("top_count", topCount);
        intent.putExtra("case", mcase);
        intent.putExtra("profilePictureByte", profilePictureByte);
        intent.putExtra("male", male);
        intent.putExtra("email", email);
        intent.putExtra("formattedMail", formattedMail);
        intent.putExtra("userNameFormatted", userNameFormatted);
        intent.putExtra("premiumUser", premiumUser);
        // requireNonNull throws if the fragment has no activity; the transition uses whatever
        // transition name the passed view carries.
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(Objects.requireNonNull(getActivity()), view, ViewCompat.getTransitionName(view)).toBundle());
    }

    private class AsyncRankingUserPages extends AsyncTask<Void, Void, Void> {

        static final private String URL_FOR_MONTH_RANKING_PAGES = "https://ranking.example/bookshelf_php/ranking/year_pages_best_of.php";

        // Kept per task so the pages ranking does not share state with the books ranking
        private int booksCount = 0;
        private int userId = 0;
        private String userName = "";
        private String userEmail = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarLoadPages.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // One GET request; the response body is read whole into a string and parsed as a
                // JSON object holding a "result" array.
                URL url = new URL(URL_FOR_MONTH_RANKING_PAGES);

                // Create HttpURLConnection
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");

                InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                String result = Functions.convertStreamToString(inputStream);
                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArray = jsonObject.getJSONArray("result");

                // Only the first array entry is read; an empty array or a missing key throws
                // inside the try, and because the assignments below come after all parsing, every
                // field then keeps its earlier value.
                String user_id = jsonArray.getJSONObject(0).get("user_id").toString();
                String email = jsonArray.getJSONObject(0).get("email").toString();
                String name = jsonArray.getJSONObject(0).get("name").toString();
                String pages_count = jsonArray.getJSONObject(0).get("pages_count").toString();
                String maleLocal = jsonArray.getJSONObject(0).get("male").toString();
                String urlProfilePicture = jsonArray.getJSONObject(0).get("profile_picture").toString();
                // An empty string decodes to an empty array, which later selects the fallback
                // avatar; malformed Base64 throws and is caught below.
                byte[] profilePictureFinal = Base64.decode(urlProfilePicture, Base64.DEFAULT);
                // Boolean.valueOf yields true only for the text "true" in any case; the books task
                // instead compares the same key with "1".
                Boolean premiumUserLocal = Boolean.valueOf(jsonArray.getJSONObject(0).get("premium").toString());

                // The task-local booksCount holds the pages_count value here; a non-numeric count
                // or id throws at this point and stops the remaining assignments.
                booksCount = Integer.valueOf(pages_count);
                userId = Integer.valueOf(user_id);
                userName = name;
                userNamePages = name;
                userEmail = email;
                emailPages = email;
                profilePicturePages = profilePictureFinal;
                malePages = maleLocal;
                premiumUserPages = premiumUserLocal;

            } catch (Exception e) {
                // Failures are only logged; onPostExecute still runs and shows whatever values the
                // fields hold, for example a count of 0 and the no-first-place text.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // getString and view updates need an attached fragment, so everything is skipped when
            // the fragment has been removed before the task ends.
            if (isAdded()) {

                progressBarLoadPages.setVisibility(View.GONE);

                String emailBeforeFormat = userEmail;
                // index points to the character just before '@'; with no '@' it becomes -2 and
                // Math.max clamps the end to 1, so ".." is simply inserted after the first
                // character.
                int index = emailBeforeFormat.indexOf("@");
                index--;
                StringBuilder builder = new StringBuilder(emailBeforeFormat);
                formattedMailPages = getString(R.string.no_first_place);
                // Emails of three characters or fewer keep the no-first-place text. Example: a
                // 10-character email with '@' at position 4 gives index 3, so positions 1 and 2
                // become "..", keeping the first character and everything from position 3 on.
                if (builder.length() > 3) {
                    formattedMailPages = builder.replace(1, Math.max(1, index), "..").toString();
                }
                // The localized pattern receives the pages count as its argument; the result is
                // kept in a field so a later tap can pass it on.
                countFormattedPages = String.format(getString(R.string.raning_month_readed_pages), booksCount);
                userFormattedPages = String.format("%s (%s)", userNamePages, formattedMailPages);

                tvRankingCountPages.setText(countFormattedPages);
                tvRankingNamePages.setText(userFormattedPages);


                // Glide loads the decoded bytes directly; with no bytes, setRankingAvatar picks
                // the avatar from the male value, which is "" if the fetch failed.
                if (profilePicturePages.length != 0) {
                    Glide.with(mContext).load(profilePicturePages).into(profilePicture3Pages);
                } else {
                    Functions.setRankingAvatar(mContext, profilePicture3Pages, malePages);
                }
                profilePicture3Pages.setVisibility(View.VISIBLE);
            }
        }
    }

    private class AsyncRankingUserBooks extends AsyncTask<Void, Void, Void> {

        /**
         * Unlike the pages task, this task declares no fields of its own, so booksCount, userId
         * and userEmail below are the fragment's fields.
         */
        static final private String URL_FOR_MONTH_RANKING_BOOKS = "https://ranking.example/bookshelf_php/ranking_main_best_of_year_by_books.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarLoadBooks.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(URL_FOR_MONTH_RANKING_BOOKS);

                // Create HttpURLConnection
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");

                InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                String result = Functions.convertStreamToString(inputStream);
                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArray = jsonObject.getJSONArray("result");

                String user_id = jsonArray.getJSONObject(0).get("user_id").toString();
                String email = jsonArray.getJSONObject(0).get("email").toString();
                String name = jsonArray.getJSONObject(0).get("name").toString();
                // The count shown for the books ranking is still read from the "pages_count" key
                // of the response.
                String pages_count = jsonArray.getJSONObject(0).get("pages_count").toString();
                String maleLocal = jsonArray.getJSONObject(0).get("male").toString();
                // Premium is true only when the value's text is exactly "1".
                Boolean premiumUserLocal = jsonArray.getJSONObject(0).get("premium").toString().equals("1");
                String urlProfilePicture = jsonArray.getJSONObject(0).get("profile_picture").toString();

                byte[] profilePictureFinal = Base64.decode(urlProfilePicture, Base64.DEFAULT);

                // These assignments write the fragment-level fields, which the pages task never
                // touches because it has its own copies.
                booksCount = Integer.valueOf(pages_count);
                userId = Integer.valueOf(user_id);
                userNameBooks = name;
                userEmail = email;
                emailBooks = email;
                profilePictureBooks = profilePictureFinal;
                maleBooks = maleLocal;
                premiumUserBooks = premiumUserLocal;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {

                progressBarLoadBooks.setVisibility(View.GONE);

                // Reads the fragment-level userEmail set above and applies the same masking rule
                // as the pages task, including the three-character minimum.
                String emailBeforeFormat = userEmail;
                int index = emailBeforeFormat.indexOf("@");
                index--;
                StringBuilder builder = new StringBuilder(emailBeforeFormat);
                formattedMailBooks = getString(R.string.no_first_place);
                if (builder.length() > 3) {
                    formattedMailBooks = builder.replace(1, Math.max(1, index), "..").toString();
                }
                // Same pattern as the pages card, but with the books string resource and the
                // fragment-level booksCount.
                countFormattedBooks = String.format(getString(R.string.ranking_month_readed_books), booksCount);
                userFormattedBooks = String.format("%s (%s)", userNameBooks, formattedMailBooks);

                tvRankingCountBooks.setText(countFormattedBooks);
                tvRankingNameBooks.setText(userFormattedBooks);

                // An empty picture array, which is the default when the fetch failed or sent an
                // empty string, selects the fallback avatar.
                if (profilePictureBooks.length != 0) {
                    Glide.with(mContext).load(profilePictureBooks).into(profilePicture4Books);
                } else {
                    Functions.setRankingAvatar(mContext, profilePicture4Books, maleBooks);
                }
                profilePicture4Books.setVisibility(View.VISIBLE);
            }
        }
    }

}
