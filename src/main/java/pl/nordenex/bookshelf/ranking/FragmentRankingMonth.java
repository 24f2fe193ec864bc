/*
 * Shows the month's top reader by pages and by books on two cards. Each card is filled by its own
 * AsyncTask, which fetches the first entry of a JSON ranking and stores it in the fragment's
 * fields. onCreateView starts the tasks and sets up the ad only when Functions reports a network;
 * otherwise it hides the cards and the title and shows the no-internet group. Click listeners read
 * those shared fields when clicked and pass them to startAct, which opens
 * ActivityRankingMonthDetails with a shared-element transition from the card. A click made before
 * a task finishes sends the fields' initial values.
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
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentRankingMonth extends Fragment {

    private View view;
    private Context mContext;
    private TextView tvRankingNamePages, tvRankingCountPages;
    private TextView tvRankingNameBooks, tvRankingCountBooks;
    private TextView tvRankingTitle;
    private ProgressBar progressBarLoadPages, progressBarLoadBooks;
    private Group groupLoading;
    private CircleImageView profilePicture3Pages, profilePicture4Books;

    /**
     * AsyncRankingUserBooks declares no fields of its own, so it writes booksCount, userId and
     * userEmail here. AsyncRankingUserPages has its own fields with these names, so its values
     * never land in these.
     */
    private int booksCount = 0;
    private int userId = 0;
    private String userName = "";
    /**
     * These e-mails stay null until the matching task succeeds, and the listeners pass them as
     * they are.
     */
    private String emailPages;
    private String emailBooks;
    private String userEmail = "";
    /**
     * These names are null until a task assigns them, so a click before then sends a null
     * "top_name".
     */
    private String userNamePages;
    private String userNameBooks;
    /**
     * The detail screen receives these initial texts if a card is clicked before its task's
     * onPostExecute replaces them.
     */
    private String countFormattedPages = "";
    private String userFormattedPages = "user@mail.example";
    private String countFormattedBooks = "";
    private String userFormattedBooks = "user@mail.example";
    /**
     * Both start as zero-length arrays, and onPostExecute treats zero length as no picture,
     * drawing a default avatar from the male value instead.
     */
    private byte[] profilePictureBooks = "".getBytes();
    private byte[] profilePicturePages = "".getBytes();
    private String malePages = "";
    private String maleBooks = "";
    private String formattedMailPages = "";
    private String formattedMailBooks = "";
    /**
     * The two tasks set these differently: the pages task uses Boolean.valueOf, which is true only
     * for the text "true" in any case, while the books task is true only for the exact text "1".
     */
    private Boolean premiumUserPages = false;
    private Boolean premiumUserBooks = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ranking_month, container, false);
        // mContext comes from the inflated view. It is used afterwards for the intent, for Glide
        // and for the default avatars.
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

        // The title is the resource text, then the current month formatted for the default locale,
        // then the year, joined by single spaces.
        tvRankingTitle.setText(String.format("%s %s %s", mContext.getString(R.string.best_readed_of_month_by_readed_pages), Functions.formatMonth(Functions.getMonth(), Locale.getDefault()), String.valueOf(Functions.getYear())));

        Group groupNoInternet = view.findViewById(R.id.groupNoInternet);
        // The network is checked only once, here. When it is unavailable, no task, ad or listener
        // is set up for this view's life.
        if (Functions.isNetworkAvailable(mContext)) {
            groupNoInternet.setVisibility(View.GONE);

            groupLoading = view.findViewById(R.id.groupLoading);

            // The two tasks are independent and each fills only its own card and fields; neither
            // reads the other's results.
            new AsyncRankingUserPages().execute();
            new AsyncRankingUserBooks().execute();

            AdView mAdView = view.findViewById(R.id.adView);

            // The banner is hidden only when both Functions checks pass; in every other case it is
            // shown and a fresh request is loaded.
            if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
                mAdView.setVisibility(View.GONE);
            } else
            {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

            // Listeners are wired before the tasks finish. Because they read the fields when
            // clicked, they pick up later task results without being wired again.
            setUpCards();
        } else {
            // In the offline branch, the cards, the title and two text views are hidden, and only
            // the no-internet group is shown.
            CardView cardViewPages = view.findViewById(R.id.cardViewPages);
            CardView cardViewBooks = view.findViewById(R.id.cardViewBooks);
            tvRankingTitle = view.findViewById(R.id.tvRankingTitle);
            TextView textView21 = view.findViewById(R.id.textView21);
            TextView textView22 = view.findViewById(R.id.textView22);

            cardViewPages.setVisibility(View.GONE);
            cardViewBooks.setVisibility(View.GONE);
            tvRankingTitle.setVisibility(View.GONE);
            textView21.setVisibility(View.GONE);
            textView22.setVisibility(View.GONE);

            groupNoInternet.setVisibility(View.VISIBLE);

        }
        return view;
    }

    /**
     * Each ranking has two entry points, its card and its "more" button, and both pass identical
     * arguments. Case 1 marks the pages ranking and case 0 the books ranking.
     */
    private void setUpCards() {
        CardView cardViewPages = view.findViewById(R.id.cardViewPages);

        cardViewPages.setOnClickListener(v -> startAct(1, userNamePages, userFormattedPages,  countFormattedPages, cardViewPages, profilePicturePages, emailPages, malePages, formattedMailPages, premiumUserPages));

        CardView cardViewBooks = view.findViewById(R.id.cardViewBooks);

        cardViewBooks.setOnClickListener(v -> startAct(0, userNameBooks, userFormattedBooks, countFormattedBooks, cardViewBooks, profilePictureBooks, emailBooks, maleBooks, formattedMailBooks, premiumUserBooks));

        Button btnReadedPages = view.findViewById(R.id.buttonMorePg);
        // The button passes the card, not itself, as the transition view, so both entry points
        // animate the same element.
        btnReadedPages.setOnClickListener(v -> startAct(1, userNamePages, userFormattedPages,  countFormattedPages, cardViewPages, profilePicturePages, emailPages, malePages, formattedMailPages, premiumUserPages));

        Button btnReadedBooks = view.findViewById(R.id.buttonMoreBk);
        btnReadedBooks.setOnClickListener(v -> startAct(0, userNameBooks, userFormattedBooks, countFormattedBooks, cardViewBooks, profilePictureBooks, emailBooks, maleBooks, formattedMailBooks, premiumUserBooks));

    }

    /**
     * formattedCount carries the formatted count text and is sent as "top_count". The extras keys
     * are the contract with ActivityRankingMonthDetails.
     */
    private void startAct(int Case, String userName, String userNameFormatted, String formattedCount, View cardView, byte[] profilePicture, String userEmail, String userSex, String formatMail, Boolean premiumUser) {

        // Each value goes under a fixed string key. userNameFormatted carries the displayed "name
        // (masked mail)" line, and formattedMail carries the masked e-mail alone.
        Intent intent = new Intent(mContext, ActivityRankingMonthDetails.class);
        intent.putExtra("top_name", userName);
        intent.putExtra("top_count", formattedCount);
        intent.putExtra("case", Case);
        intent.putExtra("profilePictureByte", profilePicture);
        intent.putExtra("male", userSex);
        intent.putExtra("email", userEmail);
        intent.putExtra("formattedMail", formatMail);
        intent.putExtra("userNameFormatted", userNameFormatted);
        intent.putExtra("premiumUser", premiumUser);
        // requireNonNull throws if the fragment is no longer attached to an activity. The card's
        // transition name is the shared-element name given to the animation.
        startActivity(intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(Objects.requireNonNull(getActivity()), cardView, ViewCompat.getTransitionName(cardView)).toBundle()
        );

    }

    /**
     * Fetches the pages ranking and fills the pages card. doInBackground writes the results into
     * fields, and onPostExecute, on the UI thread, formats and shows them.
     */
    private class AsyncRankingUserPages extends AsyncTask<Void, Void, Void> {

        private static final String URL_FOR_MONTH_RANKING_PAGES = "https://api.example/bookshelf_php/ranking_main_best_of_month_by_pages.php";

        // This task keeps its own count and e-mail, apart from the books task
        private int booksCount = 0;
        private int userId = 0;
        private String userName = "";
        private String userEmail = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before the request, so the spinner shows while the fetch
            // is under way.
            progressBarLoadPages.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The whole fetch and parse sits in one try. Any failure, such as an empty result
                // array or a non-numeric count, is printed and leaves every field unchanged,
                // because all assignments come after the last parse.
                URL url = new URL(URL_FOR_MONTH_RANKING_PAGES);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject response = new JSONObject(result);
                JSONArray list = response.getJSONArray("result");

                // Only the first entry of "result" is read, as the month's leader.
                String user_id = list.getJSONObject(0).get("user_id").toString();
                String email = list.getJSONObject(0).get("email").toString();
                String name = list.getJSONObject(0).get("name").toString();
                String book_count = list.getJSONObject(0).get("pages_count").toString();
                String male = list.getJSONObject(0).get("male").toString();
                String imageString = list.getJSONObject(0).get("profile_picture").toString();
                Boolean premiumUser = Boolean.valueOf(list.getJSONObject(0).get("premium").toString());
                // The decoded bytes are kept as they are; onPostExecute chooses between Glide and
                // the default avatar by their length.
                byte[] avatarJava = Base64.decode(imageString, Base64.DEFAULT);

                booksCount = Integer.valueOf(book_count);
                userId = Integer.valueOf(user_id);
                // The name goes both to the fragment field and to this task's own field. The card
                // text and the listeners use the fragment field.
                userNamePages = name;
                userName = name;
                emailPages = email;
                userEmail = email;
                profilePicturePages = avatarJava;
                malePages = male;
                premiumUserPages = premiumUser;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // isAdded guards getString, which throws once the fragment is detached. When detached,
            // the results stay in the fields but nothing is shown.
            if (isAdded()) {
                progressBarLoadPages.setVisibility(View.GONE);
                int mailIndex = userEmail.indexOf("@");
                StringBuilder builder = new StringBuilder(userEmail);
                formattedMailPages = getString(R.string.no_first_place);
                if (builder.length() > 3)
                    formattedMailPages = builder.replace(1, Math.max(1, mailIndex - 1), "..").toString();

                // booksCount here is this task's own count, so the pages card never shows the
                // books task's number.
                countFormattedPages = String.format(getString(R.string.raning_month_readed_pages), booksCount);
                // This text is kept for the listeners as well as shown. After a failed fetch it
                // reads "null (...)", because userNamePages is still null.
                userFormattedPages = String.format("%s (%s)", userNamePages, formattedMailPages);
                tvRankingCountPages.setText(countFormattedPages);
                tvRankingNamePages.setText(userFormattedPages);
                // Zero length means no picture was received, so the fallback picks an avatar from
                // the male value.
                if (profilePicturePages.length != 0) {
                    Glide.with(mContext).load(profilePicturePages)

                            .into(profilePicture3Pages);
                } else {
                    Functions.setRankingAvatar(mContext, profilePicture3Pages, malePages);
                }
                profilePicture3Pages.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows the same flow for the books ranking but has no fields of its own. Its count, id and
     * e-mail go to the fragment's fields, and it reads the count from the "pages_count" key of the
     * books endpoint.
     */
    private class AsyncRankingUserBooks extends AsyncTask<Void, Void, Void> {

        private static final String URL_FOR_MONTH_RANKING_BOOKS = "https://api.example/bookshelf_php/ranking_main_best_of_month_by_books.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarLoadBooks.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(URL_FOR_MONTH_RANKING_BOOKS);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject response = new JSONObject(result);
                JSONArray list = response.getJSONArray("result");

                String user_id = list.getJSONObject(0).get("user_id").toString();
                String email = list.getJSONObject(0).get("email").toString();
                String name = list.getJSONObject(0).get("name").toString();
                String book_count = list.getJSONObject(0).get("pages_count").toString();
                String male = list.getJSONObject(0).get("male").toString();
                Boolean premiumUser = list.getJSONObject(0).get("premium").toString().equals("1");
                String imageString = list.getJSONObject(0).get("profile_picture").toString();
                byte[] avatarJava = Base64.decode(imageString, Base64.DEFAULT);

                // These write the fragment-level booksCount, userId and userEmail, which
                // onPostExecute reads back below.
                booksCount = Integer.valueOf(book_count);
                userId = Integer.valueOf(user_id);
                userNameBooks = name;
                emailBooks = email;
                userEmail = email;
                profilePictureBooks = avatarJava;
                maleBooks = male;
                premiumUserBooks = premiumUser;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The guard and masking are the same as in the pages task. Here userEmail and
            // booksCount are the fragment's fields, so after a failed fetch they still hold "" and
            // 0.
            if (isAdded()) {
                progressBarLoadBooks.setVisibility(View.GONE);
                int mailIndex = userEmail.indexOf("@");
                StringBuilder builder = new StringBuilder(userEmail);
                formattedMailBooks = getString(R.string.no_first_place);
                if (builder.length() > 3)
                    formattedMailBooks = builder.replace(1, Math.max(1, mailIndex - 1), "..").toString();

                countFormattedBooks = String.format(getString(R.string.ranking_month_readed_books), booksCount);
                userFormattedBooks = String.format("%s (%s)", userNameBooks, formattedMailBooks);
                tvRankingCountBooks.setText(countFormattedBooks);
                tvRankingNameBooks.setText(userFormattedBooks);
                if (profilePictureBooks.length != 0) {
                    Glide.with(mContext).load(profilePictureBooks)

                            .into(profilePicture4Books);
                } else {
                    Functions.setRankingAvatar(mContext, profilePicture4Books, maleBooks);
                }
                profilePicture4Books.setVisibility(View.VISIBLE);
            }
        }
    }
}
