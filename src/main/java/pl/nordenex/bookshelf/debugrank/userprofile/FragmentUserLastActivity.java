/*
 * Profile tab that lists the books a user has recently read and the books they are reading now.
 * onCreateView reads the email from the fragment arguments, sets up both lists and the ad banner,
 * then starts a background task. The task makes two GET requests in turn, keeps at most two books
 * from each JSON result and flags when more exist. Back on the UI thread it shows or hides the two
 * "more" buttons and gives each list its own adapter. The buttons open UserBooksActivity for the
 * same email.
 */
package pl.nordenex.bookshelf.debugrank.userprofile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.debugrank.userprofile.lastactivity.DataLastBooks;
import pl.nordenex.bookshelf.debugrank.userprofile.lastactivity.ListAdapterLastActivity;
import pl.nordenex.bookshelf.user.usertabs.UserBooksActivity;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentUserLastActivity extends Fragment {

    private View view;
    private Context context;
    private RecyclerView recyclerViewCurrRead;
    private RecyclerView recyclerViewDoneRead;
    private Button buttonInReadMore, buttonReadMore;
    private String userEmail;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable  final ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_last_activity, container, false);
        context = view.getContext();
        // The arguments must carry "user_email"; with no arguments bundle this call throws before
        // any view is set up.
        userEmail = getArguments().getString("user_email");

        // This must run before the task starts, because onPostExecute sets adapters on the lists
        // and buttons found here.
        initializeViews();
        // userEmail is already set at this point, which matters because the task builds both
        // request URLs from it when it is constructed.
        new AsyncTaskGetActivity().execute();
        return view;
    }

    private void initializeViews() {
        recyclerViewCurrRead = (RecyclerView) view.findViewById(R.id.recyclerViewCurrRead);
        recyclerViewDoneRead = (RecyclerView) view.findViewById(R.id.recyclerViewDoneRead);
        {
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(view.getContext());
            mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerViewCurrRead.setLayoutManager(mLinearLayoutManager);
        }
        {
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(view.getContext());
            mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerViewDoneRead.setLayoutManager(mLinearLayoutManager);
        }
        buttonInReadMore = (Button) view.findViewById(R.id.buttonInReadMore);
        buttonReadMore = (Button) view.findViewById(R.id.buttonDoneReadMore);
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        // When both Functions checks pass, the banner is hidden and no ad is requested; otherwise
        // a default AdRequest is loaded into it.
        if (Functions.isAppInstalled(context) && Functions.verifyInstallerId(context)) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    // koduje wartosc do uzycia w parametrze zapytania URL
    private static String encodeQueryValue(String value) {
        try {
            // String.valueOf turns a null email into the text "null" rather than throwing. For
            // example, "a b@c" becomes "a+b%40c".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * doInBackground fills the two lists and flags off the UI thread. onPostExecute then reads
     * them on the UI thread, so no other code touches them while the task runs.
     */
    private class AsyncTaskGetActivity extends AsyncTask<Void, Void, Void> {
        /**
         * Field initializers run when the task is constructed, so both URLs capture the email as
         * it was at that moment.
         */
        private final String URL_FOR_ACTIVITY = "https://bookshelf-api.example/bookshelf_php/users/last_activity/last_read_books.php?email=" + encodeQueryValue(userEmail);
        private final String URL_FOR_ACTIVITY_IN_READ = "https://bookshelf-api.example/bookshelf_php/users/last_activity/last_in_read_books.php?email=" + encodeQueryValue(userEmail);

        /**
         * listBookNowRead holds the in-read books and listBookRead holds the finished books. Each
         * ends with one to two rows, or one placeholder row, unless a request fails.
         */
        private ArrayList<DataLastBooks> listBookNowRead = new ArrayList<>();
        private ArrayList<DataLastBooks> listBookRead = new ArrayList<>();

        /**
         * showMoreButton1 belongs to the in-read list and showMoreButton2 to the finished list,
         * which is the reverse of the request order below.
         */
        private boolean showMoreButton1 = false;
        private boolean showMoreButton2 = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // wczytywanie ksiazek przeczytanych
                URL url = new URL(URL_FOR_ACTIVITY);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                // wczytywanie wyniku php
                InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject jsonObj = new JSONObject(result);

                // wczytanie pobranych danych
                JSONArray jsonArray = jsonObj.getJSONArray("result");

                System.out.println(" = books read = ");
                int length;
                // Keeps at most two rows. For example, 5 results add 2 rows and set the flag,
                // while 2 results add both rows and leave the flag false.
                if (jsonArray.length() > 2) {
                    length = 2;
                    showMoreButton2 = true;
                } else {
                    length = jsonArray.length();
                }
                // dodanie do listy danych
                for (int i = 0; i < length; i++) {
                    // Each row takes author, title and Base64-decoded image bytes from the JSON
                    // object. A missing key or bad Base64 throws and ends the whole task at the
                    // catch.
                    listBookRead.add(new DataLastBooks(  // layout type = 1
                            jsonArray.getJSONObject(i).get("author").toString(),
                            jsonArray.getJSONObject(i).get("title").toString(),
                            Base64.decode(jsonArray.getJSONObject(i).get("image").toString(), Base64.DEFAULT),
                            1));
                }
                // gdy list nie zawiera danych
                if (listBookRead.size() < 1)
                    listBookRead.add(new DataLastBooks(
                            "empty",
                            "list",
                            "".getBytes(),
                            0));

                // wczytywanie ksiazek w trakcie czytania
                url = new URL(URL_FOR_ACTIVITY_IN_READ);
                // The second request only runs once the first one has been fully parsed, so a
                // failure above leaves the in-read list empty and without its placeholder.
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                // wczytywanie wyniku php
                in = new BufferedInputStream(httpURLConnection.getInputStream());
                result = Functions.convertStreamToString(in);
                jsonObj = new JSONObject(result);

                // wczytanie pobranych danych
                jsonArray = jsonObj.getJSONArray("result");
                System.out.println(" = books in read = ");
                // Same two-row cap as above. Here the extra results reveal the in-read "more"
                // button.
                if (jsonArray.length() > 2) {
                    length = 2;
                    showMoreButton1 = true;
                } else {
                    length = jsonArray.length();
                }
                // dodanie do listy danych
                for (int i = 0; i < length; i++) {
                    listBookNowRead.add(new DataLastBooks(  // layout type = 1
                            jsonArray.getJSONObject(i).get("author").toString(),
                            jsonArray.getJSONObject(i).get("title").toString(),
                            Base64.decode(jsonArray.getJSONObject(i).get("image").toString(), Base64.DEFAULT),
                            1));
                }
                // gdy list nie zawiera danych
                if (listBookNowRead.size() < 1)
                    listBookNowRead.add(new DataLastBooks(
                            "empty",
                            "list",
                            "".getBytes(),
                            0));
            } catch (Exception e) {
                // Any network or JSON failure is only logged. Each list keeps whatever rows were
                // added before the failure, which may be none.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The in-read button opens UserBooksActivity with reading_type 1, and the
            // finished-books button opens it with reading_type 0.
            if (showMoreButton1) {
                buttonInReadMore.setVisibility(View.VISIBLE);
                buttonInReadMore.setOnClickListener(v -> {
                    Intent intent = new Intent(FragmentUserLastActivity.this.context, UserBooksActivity.class);
                    intent.putExtra("user_email", userEmail);
                    intent.putExtra("reading_type", 1);
                    FragmentUserLastActivity.this.context.startActivity(intent);
                });
            } else
                buttonInReadMore.setVisibility(View.GONE);

            if (showMoreButton2) {
                buttonReadMore.setVisibility(View.VISIBLE);
                buttonReadMore.setOnClickListener(v -> {
                    Intent intent = new Intent(FragmentUserLastActivity.this.context, UserBooksActivity.class);
                    intent.putExtra("user_email", userEmail);
                    intent.putExtra("reading_type", 0);
                    FragmentUserLastActivity.this.context.startActivity(intent);
                });
            } else
                buttonReadMore.setVisibility(View.GONE);

            // ustawianie adaptera z pozyskanymi danymi
            recyclerViewDoneRead.setAdapter(new ListAdapterLastActivity(listBookRead, context, 1));
            // The finished list gets adapter mode 1 and the in-read list mode 0. Both are set even
            // when a list is empty after a failure.
            recyclerViewCurrRead.setAdapter(new ListAdapterLastActivity(listBookNowRead, context, 0));
        }
    }
}
