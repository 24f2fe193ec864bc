/*
 * Shows the overall books ranking in a fragment. When a network is available at view creation, it
 * sets up the list, picks the endpoint, starts a background download and shows a banner ad unless
 * both the install and licence checks pass. Otherwise it shows the no-internet group and hides the
 * loading indicator. AsyncLoadRanking parses the JSON "result" array into DataRanking records and
 * hands a non-empty list to ListAdapterRanking.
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

public class FragmentRankingBooks extends Fragment {

    private Context mContext;
    private View view;
    private RecyclerView recyclerView;
    private Group groupLoading;
    private String URL_FOR_RANKING;
    /**
     * This one flag drives both the endpoint choice and whether avatars are decoded, which keeps
     * the two consistent: the no-avatar endpoint is never parsed for pictures.
     */
    private Boolean dataOptimize;

    public FragmentRankingBooks() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_ranking, container, false);

        mContext = view.getContext();
        // Reset on each view creation just before it is tested, so the shown code always picks the
        // endpoint with avatars.
        dataOptimize = false;
        Group groupNoInternet = view.findViewById(R.id.groupNoInternet);
        // Network availability is checked once, when the view is created; the list and ad are set
        // up only in this branch.
        if (Functions.isNetworkAvailable(mContext)) {
            recyclerView = view.findViewById(R.id.recycler_ranking_mian);
            LinearLayoutManager layoutManager7 = new LinearLayoutManager(view.getContext());
            layoutManager7.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager7);
            groupNoInternet.setVisibility(View.GONE);
            groupLoading = view.findViewById(R.id.groupLoading);
            if(dataOptimize) {
                URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking/ranking_no_avatars/ranking_main_books.php";
            } else {
                URL_FOR_RANKING = "https://ranking-host.example/bookshelf_php/ranking_main_books.php";
            }
            // Started only after recyclerView, groupLoading and URL_FOR_RANKING are set, because
            // the task reads all three.
            new AsyncLoadRanking().execute();

            AdView mAdView = view.findViewById(pl.nordenex.bookshelf.R.id.adView);
            boolean isAppInstalled = Functions.isAppInstalled(mContext);
            boolean isLicensed = Functions.verifyInstallerId(mContext);
            if(isAppInstalled && isLicensed)
                mAdView.setVisibility(View.GONE);
            else {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        } else {
            groupNoInternet.setVisibility(View.VISIBLE);
            // groupLoading is bound here too, so the loading indicator can be hidden even though
            // no task is started offline.
            groupLoading = view.findViewById(R.id.groupLoading);
            groupLoading.setVisibility(View.GONE);
        }

        return view;
    }

    private class AsyncLoadRanking extends AsyncTask<Void, Void, Void> {
        private ArrayList<DataRanking> arrayList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Filled off the main thread and read in onPostExecute. If an exception is thrown
            // mid-loop, the rows parsed before it are kept and still displayed.
            arrayList = new ArrayList<>();
            try {
                URL url = new URL(URL_FOR_RANKING);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String result = Functions.convertStreamToString(in);
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String user_id = jsonArray.getJSONObject(i).get("user_id").toString();
                    String email = jsonArray.getJSONObject(i).get("email").toString();
                    String name = jsonArray.getJSONObject(i).get("name").toString();
                    // The "count" field is parsed with Integer.valueOf further down; non-numeric
                    // text throws, which the catch below turns into a stop with the earlier rows
                    // kept.
                    String count = jsonArray.getJSONObject(i).get("count").toString();
                    // Stays an empty array when avatars are skipped, so every record still carries
                    // a non-null picture array.
                    byte[] ppByte = "".getBytes();
                    if(!dataOptimize)
                        ppByte = Base64.decode(jsonArray.getJSONObject(i).get("profile_picture").toString(), Base64.DEFAULT);
                    String male = jsonArray.getJSONObject(i).get("male").toString();

                    String twitter_profile = jsonArray.getJSONObject(i).get("twitter_profile").toString();
                    String instagram_profile = jsonArray.getJSONObject(i).get("instagram_profile").toString();
                    String yt_profile = jsonArray.getJSONObject(i).get("yt_profile").toString();
                    String web_page = jsonArray.getJSONObject(i).get("web_page").toString();
                    // premium is true only when the field's text is exactly "1"; "true" or any
                    // other value gives false.
                    Boolean premium = (jsonArray.getJSONObject(i).get("premium").toString().equals("1"));
                    DataRanking data = new DataRanking(Integer.valueOf(user_id), email,Integer.valueOf(count), name, ppByte, male, yt_profile, instagram_profile, twitter_profile, web_page, premium);
                    arrayList.add(data);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            groupLoading.setVisibility(View.GONE);
            // The adapter is built only for a non-empty list; on failure or an empty result a
            // toast is shown and the list stays without an adapter.
            if(arrayList.size()>0){
                ListAdapterRanking adapter7 = new ListAdapterRanking(arrayList, mContext, 0, false);
                recyclerView.setAdapter(adapter7);
            } else{
                Toast.makeText(mContext, R.string.error_loading_list, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
