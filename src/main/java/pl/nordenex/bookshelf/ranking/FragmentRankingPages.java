/*
 * Lists the full pages ranking in a RecyclerView. When Functions reports a network, onCreateView
 * sets up a vertical list, starts AsyncLoadRanking and shows or hides the ad banner; otherwise it
 * shows the no-internet group and hides the loading group. The task turns each entry of the JSON
 * "result" array into a DataRanking in the background. Back on the UI thread, it hands the list to
 * ListAdapterRanking, or shows an error toast when nothing was parsed.
 */
package pl.nordenex.bookshelf.ranking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.ranking.adapters.ListAdapterRanking;
import pl.nordenex.bookshelf.ranking.objects.DataRanking;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentRankingPages extends Fragment {

    private Context mContext;
    private RecyclerView recyclerView;
    private View view;
    private Group groupLoading;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ranking, container, false);
        mContext = view.getContext();

        Group groupNoInternet = view.findViewById(R.id.groupNoInternet);

        if (Functions.isNetworkAvailable(mContext)) {

            recyclerView = view.findViewById(R.id.recycler_ranking_mian);
            LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.setAutoMeasureEnabled(false);
            recyclerView.setLayoutManager(llm);

            groupNoInternet.setVisibility(View.GONE);

            groupLoading = view.findViewById(R.id.groupLoading);
            new AsyncLoadRanking().execute();

            AdView mAdView = view.findViewById(R.id.adView);

            // The banner is hidden only when both Functions checks pass; otherwise it is shown and
            // loaded.
            if (Functions.isAppInstalled(mContext) && Functions.verifyInstallerId(mContext)) {
                mAdView.setVisibility(View.GONE);
            } else
            {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        } else {
            groupNoInternet.setVisibility(View.VISIBLE);

            // Offline, the loading group is hidden here, since no task runs to hide it.
            groupLoading = view.findViewById(R.id.groupLoading);
            groupLoading.setVisibility(View.GONE);

        }

        return view;
    }

    private class AsyncLoadRanking extends AsyncTask<Void, Void, Void> {

        private static final String URL_FOR_RANKING = "https://api.example/bookshelf_php/ranking_main_pages.php";
        private ArrayList<DataRanking> arrayList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list is created before the try, so onPostExecute always finds a list, even when
            // the request fails at once.
            arrayList = new ArrayList<>();
            try {
                URL url = new URL(URL_FOR_RANKING);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject response = new JSONObject(result);
                JSONArray list = response.getJSONArray("result");
                // Entries keep the response order. A failure midway keeps the entries already
                // added and drops the rest, because the catch ends the loop.
                for (int i = 0; i < list.length(); i++) {

                    String user_id = list.getJSONObject(i).get("user_id").toString();
                    String email = list.getJSONObject(i).get("email").toString();
                    String name = list.getJSONObject(i).get("name").toString();
                    String book_count = list.getJSONObject(i).get("pages_count").toString();
                    String imageString = list.getJSONObject(i).get("profile_picture").toString();
                    String male = list.getJSONObject(i).get("male").toString();
                    String twitter = list.getJSONObject(i).get("twitter_profile").toString();
                    String instagram = list.getJSONObject(i).get("instagram_profile").toString();
                    String youtube = list.getJSONObject(i).get("yt_profile").toString();
                    String webPage = list.getJSONObject(i).get("web_page").toString();
                    // Only the exact text "1" counts as premium.
                    Boolean isPremiumUser = list.getJSONObject(i).get("premium").toString().equals("1");

                    byte[] avatarJava = Base64.decode(imageString, Base64.DEFAULT);

                    // The constructor takes youtube, instagram and twitter in that order, not the
                    // order they are read above. user_id and pages_count must parse as integers,
                    // or the loop stops here.
                    arrayList.add(new DataRanking(Integer.valueOf(user_id), email, Integer.valueOf(book_count), name, avatarJava, male, youtube, instagram, twitter, webPage, isPremiumUser));
                }

            } catch (Exception ex) {
                System.out.println("ERROR LOADING");
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loading group is hidden whatever the outcome.
            groupLoading.setVisibility(View.GONE);
            // An empty list, whether from an empty array or a failure on the first entry, shows a
            // toast and leaves the RecyclerView without an adapter.
            if (arrayList.size() > 0) {
                ListAdapterRanking adapter = new ListAdapterRanking(arrayList, mContext, 1, false);
                recyclerView.setAdapter(adapter);
            } else
                Toast.makeText(mContext, R.string.error_loading_list, Toast.LENGTH_SHORT).show();
        }
    }
}
