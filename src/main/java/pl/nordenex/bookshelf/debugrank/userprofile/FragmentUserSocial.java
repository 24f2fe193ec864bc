/*
 * Profile tab that lists a user's social links. The view is inflated and a background task is
 * started that fetches the user's social data as JSON. The task keeps each of four channels whose
 * value is not "0" and, on the UI thread, either fills the list or shows the no-data text.
 */
package pl.nordenex.bookshelf.debugrank.userprofile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.debugrank.userprofile.lastsocial.DataLastSocial;
import pl.nordenex.bookshelf.debugrank.userprofile.lastsocial.ListAdapterLastUserSocial;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentUserSocial extends Fragment {

    private View view;
    private String userEmail;
    private RecyclerView rvAchievements;
    private TextView tvNoData;
    private Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_social, container, false);

        // The task starts inside initializeViews before context is assigned on the next line.
        // onPostExecute reads context, and it runs on the UI thread after onCreateView has
        // returned, so by then context is set.
        initializeViews();
        context = view.getContext();
        return view;
    }

    private void initializeViews() {
        rvAchievements = (RecyclerView) view.findViewById(R.id.recyclerView);
        rvAchievements.setLayoutManager(new LinearLayoutManager(context));
        tvNoData = (TextView) view.findViewById(R.id.tvNoData);
        // Requires a "user_email" argument. The task reads this field when it runs, so it is set
        // before execute.
        userEmail = getArguments().getString("user_email");

        new LoadUserSocial().execute();
    }

    class LoadUserSocial extends AsyncTask<Void, Void, Void> {
        /**
         * Rows are added in a fixed order: Twitter, Instagram, YouTube, then web page. That order
         * is the order the list shows.
         */
        ArrayList<DataLastSocial> arrayList = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only the first object of "result" is read below. An empty array throws and
                // leaves the list empty.
                URL url = new URL("https://bookshelf-api.example/bookshelf_php/users/get_user_social_data.php?email=" + URLEncoder.encode(String.valueOf(userEmail), "UTF-8"));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                String response = Functions.convertStreamToString(in);
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("result");

                // kanal twittera
                String twitter = jsonArray.getJSONObject(0).getString("twitter");
                // "0" marks a channel the user has not set. For example, twitter "0" with
                // instagram "abc" yields just one Instagram row.
                if (!twitter.equals("0"))
                    arrayList.add(new DataLastSocial(DataLastSocial.SOCIAL_TYPE_TWITTER, twitter));

                // kanal instagram
                String instagram = jsonArray.getJSONObject(0).getString("instagram");
                if (!instagram.equals("0"))
                    arrayList.add(new DataLastSocial(DataLastSocial.SOCIAL_TYPE_INSTAGRAM, instagram));

                // kanal youtube
                String youtube = jsonArray.getJSONObject(0).getString("youtube");
                if (!youtube.equals("0"))
                    arrayList.add(new DataLastSocial(DataLastSocial.SOCIAL_TYPE_YOUTUBE, youtube));

                // strona internetowa
                String web = jsonArray.getJSONObject(0).getString("web");
                if (!web.equals("0"))
                    arrayList.add(new DataLastSocial(DataLastSocial.SOCIAL_TYPE_WEBPAGE, web));

            } catch (Exception e) {
                // A missing key throws from getString, so that channel and the ones after it are
                // skipped while earlier rows are kept.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With at least one row, the list gets its adapter and the no-data text is hidden.
            if (arrayList.size() > 0) {
                ListAdapterLastUserSocial adapterSocial = new ListAdapterLastUserSocial(arrayList, context);
                rvAchievements.setAdapter(adapterSocial);
                tvNoData.setVisibility(View.GONE);
            } else {
                // When there are no rows, including after a failed request, the no-data text
                // replaces the list.
                tvNoData.setVisibility(View.VISIBLE);
                rvAchievements.setVisibility(View.GONE);
            }
        }
    }
}
