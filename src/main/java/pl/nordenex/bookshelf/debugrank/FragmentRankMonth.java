/*
 * Shows the monthly reading ranking: a header with the signed-in user's own rank, a podium for the
 * top three entries and a paged list of everyone else. When the fragment's arguments ask for a
 * fresh download, DownloadMonthRanking runs first and reports back through MonthRankingDownloaded;
 * otherwise, or after a successful download, LoadMonthRankingFromDatabase reads the cached tables
 * off the main thread. Its onPostExecute fills the views and hands the first 70 entries to
 * AdapterRanking. The fields arrayList (every entry) and arrayListPartlly (the prefix handed to
 * the adapter) are shared with onScrolledToBottom, which grows the prefix by 70 each time the
 * scroll view hits bottom.
 */
package pl.nordenex.bookshelf.debugrank;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperRanking;
import pl.nordenex.bookshelf.debugrank.saverank.DownloadMonthRanking;
import pl.nordenex.bookshelf.debugrank.sceleton.SceletonAdapter;
import pl.nordenex.bookshelf.utils.AnimateGradient;

public class FragmentRankMonth extends Fragment implements DownloadMonthRanking.InterfaceMonthRanking {
    private Context mContext;
    private TextView tvNoRanking, tvBigPos, tvRankValue;
    /**
     * Shows how many hours have passed since the last sync, and only when the ranking is read from
     * the database without downloading.
     */
    TextView tvOptiDebug;
    private CircleImageView imageAvatar1, imageAvatar2, imageAvatar3;
    private TextView tvUserName1, tvUserName2, tvUserName3, tvPosFirst, tvPosSec, tvPosThir;
    private View layoutLogged;
    private View layoutOffUser;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ConstraintLayout layoutNoData, layourRankMain, layoutRankLoading;
    private View view;
    private NestedScrollView nestedScroll;
    /**
     * arrayList holds every loaded entry, while arrayListPartlly is the growing prefix given to
     * the adapter; when there are 70 or fewer entries both fields point to the same list object.
     */
    private ArrayList<DataRanking> arrayList, arrayListPartlly;
    private RecyclerViewSkeletonScreen skeletonScreen;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ranking_best_of_test, container, false);
        mContext = view.getContext();
        initialViews();
        return view;
    }

    private void initialViews() {
        tvOptiDebug = view.findViewById(R.id.tvOptiDebug);
        layoutLogged = view.findViewById(R.id.user_header_layout);
        layoutOffUser = view.findViewById(R.id.user_header_layout_no_logged);
        tvNoRanking = view.findViewById(R.id.tvNoRanking);
        tvBigPos = view.findViewById(R.id.tvBigPos);
        tvRankValue = view.findViewById(R.id.tvRankValue);

        layoutNoData = view.findViewById(R.id.layout_no_data);
        layourRankMain = view.findViewById(R.id.layoutRankMain);
        layoutRankLoading = view.findViewById(R.id.layoutRankLoading);

        progressBar = view.findViewById(R.id.progressBar);

        imageAvatar1 = view.findViewById(R.id.ivFirst);
        imageAvatar2 = view.findViewById(R.id.ivSec);
        imageAvatar3 = view.findViewById(R.id.ivThird);
        tvUserName1 = view.findViewById(R.id.tvUserNameFirst);
        tvUserName2 = view.findViewById(R.id.tvUserNameSec);
        tvUserName3 = view.findViewById(R.id.tvUserNameThird);
        tvPosFirst = view.findViewById(R.id.tvPosFirst);
        tvPosSec = view.findViewById(R.id.tvPosSec);
        tvPosThir = view.findViewById(R.id.tvPosThir);

        nestedScroll = view.findViewById(R.id.nestedScroll);
        recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The gradient on the loading layout keeps running until onPostExecute finds at least one
        // entry; with an empty ranking it is never stopped here.
        AnimateGradient.startAnimation(layoutRankLoading, getActivity());
        SceletonAdapter sceletonAdapter = new SceletonAdapter();
        // The shimmering placeholder rows stay in the RecyclerView until onPostExecute hides them
        // or a failed download clears the adapter.
        skeletonScreen = Skeleton.bind(recyclerView)
                .adapter(sceletonAdapter)
                .load(R.layout.rank_recycler_item_sceleton_view)
                .shimmer(true)
                .show();

        // getArguments() is null when the fragment was created without a Bundle, so callers must
        // always supply one; a missing key reads as false, which selects the database branch.
        boolean isOptimezeOncePerDay = getArguments().getBoolean("data_optimize");
        boolean shouldUpdate = getArguments().getBoolean("should_download_now");
        // A download happens only when it is requested and the once-per-day flag is off, so any
        // other combination shows cached data with its age.
        if (shouldUpdate && !isOptimezeOncePerDay) {
            new DownloadMonthRanking(mContext, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.GONE);
        } else {
            new LoadMonthRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.VISIBLE);
            tvOptiDebug.setText(String.format(mContext.getString(R.string.ranking_header_last_sync), checkRankingSync(mContext)));
        }
    }

    // Hours elapsed since the last ranking sync, or -1 on failure
    private long checkRankingSync(Context context) {
        long time;
        // The calendar built below only supplies the default for a missing last_ranking_sync
        // entry; formatting and parsing it with this same pattern keeps only the fields the
        // pattern holds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);

        cal.set(Calendar.HOUR, 8);
        cal.set(Calendar.ERA, GregorianCalendar.BC);

        cal.add(Calendar.DAY_OF_MONTH, -1);

        try {
            Date date = formatter.parse(formatter.format(cal.getTime()));
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored value is read as epoch milliseconds.
            time = sharedPref.getLong("last_ranking_sync", date.getTime());

            long today = Calendar.getInstance().getTimeInMillis();
            System.out.println(TimeUnit.MILLISECONDS.toHours(today) + " - " + TimeUnit.MILLISECONDS.toHours(time) + " = " + (TimeUnit.MILLISECONDS.toHours(today) - TimeUnit.MILLISECONDS.toHours(time)));
            // Both instants are truncated to whole hours since the epoch before subtracting, so a
            // sync at 09:59 seen at 10:01 gives 1 even though two minutes passed, while 10:00 to
            // 10:59 gives 0.
            return TimeUnit.MILLISECONDS.toHours(today) - TimeUnit.MILLISECONDS.toHours(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads the month ranking and the user's own rank from the local database in the background,
     * then builds every view on the UI thread. It writes the fragment's shared lists, so only one
     * instance should run at a time.
     */
    class LoadMonthRankingFromDatabase extends AsyncTask<Void, Void, Void> {

        private DataBaseHelperRanking dataBaseHelperRanking;
        private String email, rankNum = "0", rankValue;
        private boolean logged, existInList;
        private long startTime, endTime;

        LoadMonthRankingFromDatabase() {
            dataBaseHelperRanking = new DataBaseHelperRanking(mContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with endTime in onPostExecute to log the total load time.
            startTime = System.nanoTime();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Column layout assumed below: 1 nick, 2 name, 3 email, 4 avatar blob, 5 rank value, 6
            // female flag. The rows are used in cursor order, so index 0 becomes first place on
            // the podium.
            Cursor cursor = dataBaseHelperRanking.getAllBooksData("TABLE_MONTH");
            arrayList = new ArrayList<>();
            // Both lists are created before the try, so even when an exception stops the reading
            // onPostExecute still receives non-null lists.
            arrayListPartlly = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    // The rank value is stored as a float, so 3 is shown as "3.0".
                    String value = String.valueOf(cursor.getFloat(5));
                    String nick = cursor.getString(1);
                    String name = cursor.getString(2);
                    String email = cursor.getString(3);
                    byte[] image = cursor.getBlob(4);
                    boolean isFemale = cursor.getInt(6) != 0;
                    arrayList.add(new DataRanking(value, nick, name, email, image, isFemale));
                }
                dataBaseHelperRanking.close();
                cursor.close();

                dataBaseHelperRanking = new DataBaseHelperRanking(mContext);
                Cursor cursor1 = dataBaseHelperRanking.getAllUserRankInfos("USER_MONTH");
                // Every row overwrites logged, so its final value comes from the last row;
                // rankValue and rankNum change only on rows where both flags are 1, otherwise
                // rankNum keeps its default "0".
                while (cursor1.moveToNext()) {
                    logged = cursor1.getInt(4) == 1;
                    if (logged) {
                        existInList = cursor1.getInt(5) == 1;
                        if (existInList) {
                            rankValue = cursor1.getString(3);
                            rankNum = cursor1.getString(2);
                        }
                    }
                }
                cursor1.close();
                dataBaseHelperRanking.close();

                // Only the first 70 entries are shown at first. For 200 entries the prefix is a
                // separate copy of 70, and onScrolledToBottom appends the rest from arrayList.
                if (arrayList.size() > 70) {
                    arrayListPartlly = new ArrayList<>(arrayList.subList(0, 70));
                } else {
                    // Sharing the object is harmless because the scroll listener and
                    // onScrolledToBottom add entries only while arrayList is larger than
                    // arrayListPartlly.
                    arrayListPartlly = arrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            skeletonScreen.hide();

            // Three header states: ranked user (rank value and position), signed-in user without a
            // rank (read-one-book hint), and no signed-in user (login hint).
            if (logged && existInList) {
                layoutLogged.setVisibility(View.VISIBLE);
                layoutOffUser.setVisibility(View.GONE);
                tvRankValue.setText(rankValue);
                tvBigPos.setText(rankNum);
            } else if (logged) {
                layoutLogged.setVisibility(View.GONE);
                layoutOffUser.setVisibility(View.VISIBLE);
                tvNoRanking.setText(mContext.getResources()
                        .getString(R.string.you_have_to_read_1book));
            } else {
                layoutLogged.setVisibility(View.GONE);
                layoutOffUser.setVisibility(View.VISIBLE);
                tvNoRanking.setText(mContext.getString(R.string.ranking_header_you_must_be_logged));
            }

            // The stored position is 1-based, so it is turned into a list index; the default "0"
            // yields -1 when the user has no rank. A rankNum that is not an integer makes
            // Integer.valueOf throw here.
            final AdapterRanking adapter = new AdapterRanking("month", arrayListPartlly, mContext, Integer.valueOf(rankNum) - 1);
            recyclerView.setAdapter(adapter);

            endTime = System.nanoTime();
            // Nanoseconds divided by 1,000,000 give milliseconds.
            long difference = (endTime - startTime) / 1000000;
            System.out.println("Time to load (1) = " + difference);

            // The podium is filled from the full list, not the shown prefix. Each of the three
            // places is set up only when that many entries exist; missing second and third places
            // have their avatar, name and position hidden.
            if (arrayList.size() >= 1) {
                AnimateGradient.stopAnimation(layoutRankLoading, getActivity());
                layoutRankLoading.setVisibility(View.GONE);
                layourRankMain.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);
                SetupHeaderView setupHeaderView = new SetupHeaderView();
                setupHeaderView.setUpView(mContext, imageAvatar1, tvUserName1, arrayList.get(0).getNickName(),
                        arrayList.get(0).getEmail(), arrayList.get(0).getImageProfile(), arrayList.get(0).isFemale(), "month");
            } else {
                layoutNoData.setVisibility(View.VISIBLE);
                layourRankMain.setVisibility(View.GONE);
            }
            if (arrayList.size() >= 2) {
                SetupHeaderView setupHeaderView = new SetupHeaderView();
                setupHeaderView.setUpView(mContext, imageAvatar2, tvUserName2, arrayList.get(1).getNickName(),
                        arrayList.get(1).getEmail(), arrayList.get(1).getImageProfile(), arrayList.get(1).isFemale(), "month");
            } else {
                imageAvatar2.setVisibility(View.GONE);
                tvUserName2.setVisibility(View.GONE);
                tvPosSec.setVisibility(View.GONE);
            }
            if (arrayList.size() >= 3) {
                SetupHeaderView setupHeaderView = new SetupHeaderView();
                setupHeaderView.setUpView(mContext, imageAvatar3, tvUserName3, arrayList.get(2).getNickName(),
                        arrayList.get(2).getEmail(), arrayList.get(2).getImageProfile(), arrayList.get(2).isFemale(), "month");
            } else {
                imageAvatar3.setVisibility(View.GONE);
                tvUserName3.setVisibility(View.GONE);
                tvPosThir.setVisibility(View.GONE);
            }

            // Load the next page once the scroll view reaches its bottom
            nestedScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
                View view = nestedScroll.getChildAt(nestedScroll.getChildCount() - 1);
                // diff is 0 exactly when the bottom of the scroll view's last child lines up with
                // the visible bottom edge.
                int diff = (view.getBottom() - (nestedScroll.getHeight() + nestedScroll.getScrollY()));
                if (diff == 0) {
                    if (arrayList.size() > arrayListPartlly.size()) {
                        progressBar.setVisibility(View.VISIBLE);
                        // The next page is appended after 1.5 seconds, during which the progress
                        // bar shows. Further scroll events at the bottom can queue more calls, and
                        // each one checks the sizes again when it runs.
                        new Handler().postDelayed(
                                () -> onScrolledToBottom(adapter),
                                1500);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of up to 70 entries from arrayList to arrayListPartlly and refreshes
     * the adapter. It does nothing once the prefix already holds every entry.
     */
    private void onScrolledToBottom(final AdapterRanking adapter) {
        if (arrayListPartlly.size() < arrayList.size()) {
            int position = arrayListPartlly.size();
            int where = 0;

            // where is the exclusive end index of the new page: with 200 entries and 70 shown it
            // is 140; with 140 shown only 60 remain, so it is 200.
            if (arrayList.size() - arrayListPartlly.size() >= 70) {
                where = arrayListPartlly.size() + 70;
            } else if (arrayList.size() - arrayListPartlly.size() < 70) {
                where = arrayListPartlly.size() + (arrayList.size() - arrayListPartlly.size());
            }

            for (int i = position; i < where; i++) {
                arrayListPartlly.add(arrayList.get(i));
                progressBar.setVisibility(View.GONE);
            }

            // The whole data set is refreshed, not just the inserted range.
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void MonthRankingDownloaded(Boolean isDownloaded) {
        // Only a successful download reloads from the database. On false, the skeleton gives way to
        // the no-data layout.
        if (isDownloaded) {
            new LoadMonthRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Removing the adapter also removes the skeleton rows, because skeletonScreen.hide()
            // is not reached on this path.
            recyclerView.setAdapter(null);
            layoutRankLoading.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }
}
