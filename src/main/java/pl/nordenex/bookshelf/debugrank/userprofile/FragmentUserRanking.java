/*
 * Profile tab that lists a user's positions in three rankings: this month, this year and overall.
 * onCreateView inflates the layout, and initialize reads the email, sets up the list and starts a
 * background task. The task fetches a JSON array of ranking entries, reads them by fixed index and
 * builds one row per ranking. It hands the rows to ListAdapterLastUserRank on the UI thread.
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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.debugrank.userprofile.lastrank.DataLastUserRank;
import pl.nordenex.bookshelf.debugrank.userprofile.lastrank.ListAdapterLastUserRank;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentUserRanking extends Fragment {

    private View view;
    private String userEmail;
    private Context mContext;
    private RecyclerView recyclerView;
    /**
     * Fixed indexes into the server's "result" array. The response must hold at least five objects
     * in this order, or reading a missing index throws.
     */
    private static final int RANKING_THIS_MONTH = 0;
    private static final int RANKING_PREVIOUS_MONTH = 1;
    private static final int RANKING_THIS_YEAR = 2;
    private static final int RANKING_PREVIOUS_YEAR = 3;
    private static final int RANKING_GENERAL = 4;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fregment_user_ranking_tab, container, false);

        initialize();
        return view;
    }

    private void initialize() {
        mContext = view.getContext();
        userEmail = getArguments().getString("user_email");
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The task reads mContext and userEmail, so they have to be set before this call.
        new GetUserRankingHistory().execute();
    }

    private class GetUserRankingHistory extends AsyncTask<Void, Void, Void> {
        /**
         * Receives rows in a fixed order: month, year, then general. A row is added only after its
         * entries parse, so a failure part way leaves only the earlier rows.
         */
        private ArrayList<DataLastUserRank> arrayList = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A null email is sent as the text "null", because String.valueOf turns null into
                // that string.
                URL url = new URL("https://bookshelf-api.example/bookshelf_php/users/get_user_rankings.php?email=" + URLEncoder.encode(String.valueOf(userEmail), "UTF-8"));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                String response = Functions.convertStreamToString(in);
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("result");

                boolean thisMonthExist, prevMonthExist, thisYearExist, prevYearExist, generalExist;

                // -1 marks a ranking the user is not in. This value reaches the row unchanged when
                // "existInList" is false.
                int thisMonthRank = -1, prevThisMonthRank = -1,
                        thisYearRank = -1, prevYearRank = -1,
                        generalRank = -1;
                /* rankingu tego meisiaca istnieje */
                thisMonthExist = Boolean.valueOf(jsonArray.getJSONObject(RANKING_THIS_MONTH).getString("existInList"));

                // Boolean.valueOf is true only for the text "true", ignoring case, so any other
                // value counts as absent. The previous-month entry is only read when this month
                // exists. For example, this month {"existInList":"true","rankNum":"3"} with
                // previous month "false" gives a row with 3 and -1.
                if (thisMonthExist) {
                    prevMonthExist = Boolean.valueOf(jsonArray.getJSONObject(RANKING_PREVIOUS_MONTH).getString("existInList"));
                    // Integer.valueOf throws on non-numeric text. The catch below then ends
                    // parsing, so this row and the rows after it are never added.
                    thisMonthRank = Integer.valueOf(jsonArray.getJSONObject(RANKING_THIS_MONTH).getString("rankNum"));

                    if (prevMonthExist) {
                        prevThisMonthRank = Integer.valueOf(jsonArray.getJSONObject(RANKING_PREVIOUS_MONTH).getString("rankNum"));
                    }
                }

                arrayList.add(new DataLastUserRank(mContext.getString(R.string.ranking_user_ranking_this_month_title), mContext.getString(R.string.ranking_user_ranking_this_month_subtitle), thisMonthRank, prevThisMonthRank));

                /* rankingu z tego roku istnieje */
                thisYearExist = Boolean.valueOf(jsonArray.getJSONObject(RANKING_THIS_YEAR).getString("existInList"));

                // Same rule as the month block. The previous-year rank is only looked at when the
                // user is in this year's ranking.
                if (thisYearExist) {
                    prevYearExist = Boolean.valueOf(jsonArray.getJSONObject(RANKING_PREVIOUS_YEAR).getString("existInList"));
                    thisYearRank = Integer.valueOf(jsonArray.getJSONObject(RANKING_THIS_YEAR).getString("rankNum"));

                    if (prevYearExist) {
                        prevYearRank = Integer.valueOf(jsonArray.getJSONObject(RANKING_PREVIOUS_YEAR).getString("rankNum"));
                    }
                }

                arrayList.add(new DataLastUserRank(mContext.getString(R.string.ranking_user_ranking_this_year_title), mContext.getString(R.string.ranking_user_ranking_this_year_subtitle), thisYearRank, prevYearRank));

                /* rankingu ogolnego istnieje */
                generalExist = Boolean.valueOf(jsonArray.getJSONObject(RANKING_GENERAL).getString("existInList"));
                if (generalExist) {
                    generalRank = Integer.valueOf(jsonArray.getJSONObject(RANKING_GENERAL).getString("rankNum"));
                }

                // The general ranking has no previous period, so -2 is passed instead of -1 to
                // tell this case apart from "not ranked".
                arrayList.add(new DataLastUserRank(mContext.getString(R.string.ranking_user_ranking_general_title), mContext.getString(R.string.ranking_user_ranking_general_subtitle), generalRank, -2));

            } catch (Exception e) {
                // Failures are only logged. The adapter is still created with whatever rows were
                // added, possibly none.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ListAdapterLastUserRank adapterLastUserRank = new ListAdapterLastUserRank(arrayList, mContext);
            recyclerView.setAdapter(adapterLastUserRank);
        }
    }
}
