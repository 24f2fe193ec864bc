/*
 * Fills a user's social tab with a horizontal, page-snapping list of books and four icons that
 * link to the user's profiles. onCreateView reads user_email from the arguments and starts two
 * AsyncTasks that share the dataUsersBooks list. LoadUserBooksInRead appends one entry per book
 * from the multiple-activity endpoint. LoadUserActivity appends one more from the activity
 * endpoint, then on the main thread sets the adapter and colours or greys each icon. Under
 * AsyncTask's default serial executor, the first task's background work finishes before the
 * second's starts, so the adapter sees entries from both.
 */
package pl.nordenex.bookshelf.user.usertabs;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.user.usertabs.adapters.AdapterUserBooks;
import pl.nordenex.bookshelf.user.usertabs.data.DataUsersBooks;
import pl.nordenex.bookshelf.utils.CirclePagerIndicatorDecoration;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentUserSocial extends Fragment {

    private View view;
    private RecyclerView recyclerView;
    private Context context;
    ArrayList<DataUsersBooks> dataUsersBooks;
    private Group groupLoading;
    private String userEmail;
    private ImageView ivYoutube, ivTiwtter, ivInstagram, ivWeb;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_fragment_activity_social, container, false);
        context = view.getContext();
        // The fragment must be created with an arguments bundle holding user_email; it is read
        // here, before the tasks exist, because each task encodes it into its URL field when
        // constructed.
        userEmail = getArguments().getString("user_email");
        initializeViews();

        // LoadUserBooksInRead has no onPostExecute, so its entries reach the screen only through
        // the adapter that LoadUserActivity sets.
        new LoadUserBooksInRead().execute();
        new LoadUserActivity().execute();
        return view;

    }

    private void initializeViews() {
        dataUsersBooks = new ArrayList<>();

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Snaps the horizontal list so that one book at a time settles in view.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new CirclePagerIndicatorDecoration(recyclerView, context));

        groupLoading = view.findViewById(R.id.groupLoading);

        ivYoutube = view.findViewById(R.id.ivYoutube);
        ivTiwtter = view.findViewById(R.id.ivTwitter);
        ivInstagram = view.findViewById(R.id.ivInstagram);
        ivWeb = view.findViewById(R.id.ivWeb);


        Functions.setVectorColor(context, ivWeb, R.color.cardview_dark_background);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the fragment is destroyed, the Twitter, Instagram and YouTube icons are recoloured
        // to their brand colours; the web icon is left as it is.
        Functions.setVectorColor(context, ivTiwtter, R.color.about_twitter_color);
        Functions.setVectorColor(context, ivInstagram, R.color.about_instagram_color);
        Functions.setVectorColor(context, ivYoutube, R.color.about_youtube_color);

    }

    class LoadUserActivity extends AsyncTask<Void, Void, Void> {

        private String title, pagesCount, author;
        private int readingState;
        private byte[] imageByte;
        private Float rating;
        private final String URL_FOR_MONTH_RANKING_PAGES = "https://bookshelf-api.example/bookshelf_php/user_get_activity.php?email=" + Uri.encode(userEmail);
        private boolean isSomething = true;

        //social profiles
        private String twitterProfile = "-1", igProfile = "-1", ytProfile = "-1", webPage = "-1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts and hidden again at the end of onPostExecute.
            groupLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String line;
            try {
                URL url = new URL(URL_FOR_MONTH_RANKING_PAGES);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                line = Functions.convertStreamToString(in);

                JSONObject jsonObject = new JSONObject(line);

                JSONArray jsonArray = jsonObject.getJSONArray("result");

                // Each pass overwrites the same fields, so only the last array element's values
                // survive; with an empty array, nothing is assigned and the book fields keep their
                // defaults of null and 0.
                for (int i = 0; i < jsonArray.length(); i++) {

                    this.title = jsonArray.getJSONObject(i).get("title").toString();
                    this.author = jsonArray.getJSONObject(i).get("author").toString();
                    this.pagesCount = jsonArray.getJSONObject(i).get("pages_count").toString();
                    this.imageByte = Base64.decode(jsonArray.getJSONObject(i).get("image").toString(), Base64.DEFAULT);
                    // Float.valueOf and Integer.valueOf throw NumberFormatException on non-numeric
                    // text, which the catch below handles.
                    this.rating = Float.valueOf(jsonArray.getJSONObject(i).get("rating").toString());
                    this.twitterProfile = jsonArray.getJSONObject(i).get("twitter_profile").toString();
                    this.igProfile = jsonArray.getJSONObject(i).get("instagram_profile").toString();
                    this.ytProfile = jsonArray.getJSONObject(i).get("yt_profile").toString();
                    this.webPage = jsonArray.getJSONObject(i).get("web_page").toString();
                    this.readingState = Integer.valueOf(jsonArray.getJSONObject(i).get("is_finished").toString());
                    this.isSomething = true;
                }


                // A single entry is added after the loop, built from whatever the fields hold at
                // this point.
                dataUsersBooks.add(new DataUsersBooks(title, author, pagesCount, rating, imageByte, readingState));


            } catch (Exception e) {
                // Any failure, such as a network error, a missing key, bad Base64 or a bad number,
                // skips the add; profile fields not yet assigned keep their -1 default, so their
                // icons are greyed.
                this.isSomething = false;
                System.out.println("userIsNOT: " + ytProfile + " | " + isSomething);


                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // The adapter wraps the shared list, which by now holds the entries from both tasks.
            AdapterUserBooks adapterUserBooks = new AdapterUserBooks(dataUsersBooks, context, userEmail);
            recyclerView.setAdapter(adapterUserBooks);

            if (twitterProfile.length() > 2) {
                Functions.setVectorColor(context, ivTiwtter, R.color.about_twitter_color);
                Functions.browserOpener(context, ivTiwtter, "https://twitter.com/" + twitterProfile);
            } else {
                Functions.setVectorColor(context, ivTiwtter, R.color.grey);
            }
            if (igProfile.length() > 2) {
                Functions.setVectorColor(context, ivInstagram, R.color.about_instagram_color);
                Functions.browserOpener(context, ivInstagram, "https://www.instagram.com/" + igProfile);
            } else {
                Functions.setVectorColor(context, ivInstagram, R.color.grey);
            }
            if (ytProfile.length() > 2) {
                Functions.setVectorColor(context, ivYoutube, R.color.about_youtube_color);
                Functions.browserOpener(context, ivYoutube, "https://www.youtube.com/" + ytProfile);
            } else {
                Functions.setVectorColor(context, ivYoutube, R.color.grey);
            }
            if (webPage.length() > 2) {
                Functions.setVectorColor(context, ivWeb, R.color.cardview_dark_background);
                // Unlike the other three, the web page value is used as the full address rather
                // than being appended to a base URL.
                Functions.browserOpener(context, ivWeb, webPage);
            } else {
                Functions.setVectorColor(context, ivWeb, R.color.grey);

            }



            groupLoading.setVisibility(View.GONE);

            // After the icons are set, the profile fields are put back to their -1 default.
            this.webPage = "-1";
            this.ytProfile = "-1";
            this.igProfile = "-1";
            this.twitterProfile = "-1";
            this.isSomething = false;
        }
    }

    class LoadUserBooksInRead extends AsyncTask<Void, Void, Void> {

        private String title, pagesCount, author;
        private int readingState;
        private byte[] imageByte;
        private Float rating;
        /**
         * Uses the same encoded e-mail as LoadUserActivity, but requests the multiple-activity
         * endpoint.
         */
        private final String URL_FOR_MONTH_RANKING_PAGES = "https://bookshelf-api.example/bookshelf_php/user_get_activity_MULTIPLE.php?email=" + Uri.encode(userEmail);

        @Override
        protected Void doInBackground(Void... voids) {
            String line;
            try {
                URL url = new URL(URL_FOR_MONTH_RANKING_PAGES);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                line = Functions.convertStreamToString(in);

                JSONObject jsonObject = new JSONObject(line);

                JSONArray jsonArray = jsonObject.getJSONArray("result");

                // Adds one entry per array element; if an element fails to parse, the exception
                // ends the loop and any entries already added stay in the shared list.
                for (int i = 0; i < jsonArray.length(); i++) {

                    this.title = jsonArray.getJSONObject(i).get("title").toString();
                    this.author = jsonArray.getJSONObject(i).get("author").toString();
                    this.pagesCount = jsonArray.getJSONObject(i).get("pages_count").toString();
                    this.imageByte = Base64.decode(jsonArray.getJSONObject(i).get("image").toString(), Base64.DEFAULT);
                    this.rating = Float.valueOf(jsonArray.getJSONObject(i).get("rating").toString());

                    this.readingState = Integer.valueOf(jsonArray.getJSONObject(i).get("is_finished").toString());

                    dataUsersBooks.add(new DataUsersBooks(title, author, pagesCount, rating, imageByte, readingState));
                }


            } catch (Exception e) {


                e.printStackTrace();
            }


            return null;
        }
    }


}
