/*
 * Shows the yearly ranking tab. It first draws a shimmering skeleton list, then either downloads
 * fresh data and reads the database, or reads the stored yearly table directly, depending on the
 * arguments set by the parent. The download result comes back through YearRankingDownloaded, which
 * starts LoadYearRankingFromDatabase only on success. That task fills the shared arrayList on a
 * background thread. Back on the main thread it fills the user header, the top-three podium and a
 * RecyclerView over arrayListPartlly. A scroll listener then grows arrayListPartlly by up to 70
 * rows each time the NestedScrollView reaches its bottom.
 */
package pl.nordenex.bookshelf.debugrank;

import android.content.Context;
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
import android.view.ViewTreeObserver;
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
import pl.nordenex.bookshelf.debugrank.saverank.DownloadYearRanking;
import pl.nordenex.bookshelf.debugrank.sceleton.SceletonAdapter;
import pl.nordenex.bookshelf.utils.AnimateGradient;

/**
 * Implements InterfaceYearRanking so the DownloadYearRanking task it starts can report back, which
 * is why the task is given this fragment as its listener.
 */
public class FragmentRankYear extends Fragment implements DownloadYearRanking.InterfaceYearRanking {

    private View view;

    private TextView tvNoRanking;
    private TextView tvBigPos;
    private TextView tvRankValue;
    private TextView tvPosFirst;
    private TextView tvPosSec;
    private TextView tvPosThir;

    private ProgressBar progressBar;

    private ConstraintLayout layoutNoData;
    private ConstraintLayout layourRankMain;
    private ConstraintLayout layoutRankLoading;

    private View layoutLogged, layoutOffUser;

    private CircleImageView imageAvatar1, imageAvatar2, imageAvatar3;

    private TextView tvUserName1, tvUserName2, tvUserName3;

    TextView tvOptiDebug;

    /**
     * Every row read from TABLE_YEAR, in cursor order; positions 0, 1 and 2 fill the podium.
     */
    private ArrayList<DataRanking> arrayList;

    /**
     * Rows handed to the adapter. It starts with at most 70 rows, and is the very same list as
     * arrayList when there are 70 or fewer rows.
     */
    private ArrayList<DataRanking> arrayListPartlly;

    private RecyclerView recyclerView;

    private NestedScrollView nestedScroll;

    private Context mContext;

    /**
     * Kept as a field so onPostExecute can hide the placeholder rows once real data is bound.
     */
    private RecyclerViewSkeletonScreen skeletonScreen;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is taken from the inflated view and used by both tasks and by checkRankingSync,
        // so initialViews must run after it is set.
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
        // Turning off nested scrolling leaves all scrolling to the outer NestedScrollView, which
        // is the view the bottom-detection listener in onPostExecute watches.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        AnimateGradient.startAnimation(layoutRankLoading, getActivity());

        SceletonAdapter sceletonAdapter = new SceletonAdapter();
        // Placeholder rows stay visible until LoadYearRankingFromDatabase hides them in
        // onPostExecute, or a failed download removes them.
        skeletonScreen = Skeleton.bind(recyclerView).adapter(sceletonAdapter).load(R.layout.rank_recycler_item_sceleton_view).shimmer(true).show();

        // getArguments() must not be null here; FragmentRankingMain puts both keys into the bundle
        // before the tab is shown.
        boolean dataOptimize = getArguments().getBoolean("data_optimize");

        if(getArguments().getBoolean("should_download_now") && !dataOptimize) {
            // The result comes back through YearRankingDownloaded. Only a true result loads the
            // table; a false one replaces the skeleton with the no-data layout.
            new DownloadYearRanking(mContext, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.GONE);
        } else {
            // Stored-data path: no download happens, and the header shows how many hours have
            // passed since the last sync.
            new LoadYearRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.VISIBLE);
            tvOptiDebug.setText(String.format(mContext.getString(R.string.ranking_header_last_sync), checkRankingSync(mContext)));
        }
    }


    /**
     * Returns whole hours between now and the stored last_ranking_sync, counted on epoch-hour
     * boundaries, so a sync at 9:59 checked at 10:01 gives 1, while 10:01 checked at 10:59 gives
     * 0. Returns -1 if building the fallback date throws.
     */
    private long checkRankingSync(Context context) {
        // Fallback for a missing last sync: yesterday, 8 o'clock
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        String dateToday;
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 8);
        cal.set(Calendar.ERA, GregorianCalendar.BC);
        cal.add(Calendar.DATE, -1);
        dateToday = simpleDateFormat.format(cal.getTime());

        Date date;
        try {
            date = simpleDateFormat.parse(dateToday);

            // The computed fallback is used only when no last_ranking_sync value has been stored
            // yet.
            long lastSynchronize = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_ranking_sync", date.getTime());
            long currentSynchronize = Calendar.getInstance().getTimeInMillis();
            System.out.println(TimeUnit.MILLISECONDS.toHours(currentSynchronize) + " - "
                    + TimeUnit.MILLISECONDS.toHours(lastSynchronize) + " = "
                    + (TimeUnit.MILLISECONDS.toHours(currentSynchronize) - TimeUnit.MILLISECONDS.toHours(lastSynchronize)));
            return TimeUnit.MILLISECONDS.toHours(currentSynchronize) - TimeUnit.MILLISECONDS.toHours(lastSynchronize);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies the next slice of up to 70 rows from arrayList into the shown list. Example: with 200
     * rows and 70 shown it adds rows 70 to 139; the next call sees 60 left and adds rows 140 to
     * 199.
     */
    private void onScrolledToBottom(AdapterRanking listAdapter) {
        if(arrayListPartlly.size() < arrayList.size()) {

            int size1 = 0;
            int size2 = 0;


            if (arrayList.size() - arrayListPartlly.size() >= 70) {
                size1 =  arrayListPartlly.size();
                size2 = size1 + 70;
            } else {
                size1 =  arrayListPartlly.size();
                // This sum equals arrayList.size(), so the loop copies every remaining row.
                size2 = arrayListPartlly.size() + (arrayList.size() - arrayListPartlly.size());
            }
             for(int i = size1; i < size2; i++) {
                arrayListPartlly.add(arrayList.get(i));
            }
            // Refreshes the whole data set rather than only the added range.
            listAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void YearRankingDownloaded(Boolean rankingDownloaded) {
        if(rankingDownloaded) {
            new LoadYearRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            recyclerView.setAdapter(null);
            // On failure the loading layout is hidden and the no-data layout shown; the table is
            // not read.
            layoutRankLoading.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Reads TABLE_YEAR and USER_YEAR off the main thread, then binds the results on it. Each
     * instance opens its own DataBaseHelperRanking.
     */
    class LoadYearRankingFromDatabase extends AsyncTask<Void, Void, Void> {

        DataBaseHelperRanking dataBaseHelperRanking;

        private long startTime;
        private long endTime;

        /**
         * These defaults stand when the user is not logged in or not ranked; with rankNum left at
         * "0" the adapter receives -1.
         */
        String rankNum = "0";
        String rankValue = "";
        String email = "";
        boolean logged = false;
        boolean existInList = false;

        public LoadYearRankingFromDatabase() {
            dataBaseHelperRanking = new DataBaseHelperRanking(mContext);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startTime = System.nanoTime();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor cursor = dataBaseHelperRanking.getAllBooksData("TABLE_YEAR");

            // Fresh lists are assigned before reading, so a repeated load replaces the rows rather
            // than appending to them.
            arrayList = new ArrayList<>();
            arrayListPartlly = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {
                    arrayList.add(new DataRanking(
                            String.valueOf(cursor.getFloat(5)),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getBlob(4),
                            cursor.getInt(6) != 0
                    ));
                }

                dataBaseHelperRanking.close();
                cursor.close();

                // A new helper is opened for the second query because the first one was closed
                // just above.
                dataBaseHelperRanking = new DataBaseHelperRanking(mContext);

                Cursor cursor1 = dataBaseHelperRanking.getAllUserRankInfos("USER_YEAR");

                // Each row overwrites logged, so the last row decides it; existInList, rankValue
                // and rankNum change only on rows where logged is true.
                while(cursor1.moveToNext()) {
                    logged = cursor1.getInt(4) == 1;
                    if(logged) {
                        existInList = cursor1.getInt(5) == 1;
                        if (existInList) {
                            rankValue = cursor1.getString(3);
                            rankNum = cursor1.getString(2);
                        }
                    }
                }

                cursor1.close();
                dataBaseHelperRanking.close();

                // Example: 230 rows give a copy of the first 70; 50 rows make both fields the same
                // list, so the scroll listener never pages.
                if(arrayList.size() > 70) {
                    arrayListPartlly = new ArrayList<>(arrayList.subList(0, 70));
                } else {
                    arrayListPartlly = arrayList;
                }

                return null;
            } catch (Exception e) {
                // After an exception onPostExecute still runs with whatever rows were read;
                // arrayListPartlly stays empty if the failure came before the split.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            skeletonScreen.hide();

            // Three header states: logged and ranked, logged but unranked, and not logged.
            if(logged) {
                if(existInList) {
                    layoutLogged.setVisibility(View.VISIBLE);
                    layoutOffUser.setVisibility(View.GONE);

                    tvRankValue.setText(rankValue);
                    tvBigPos.setText(rankNum);
                } else {
                    layoutLogged.setVisibility(View.GONE);
                    layoutOffUser.setVisibility(View.VISIBLE);

                    tvNoRanking.setText(mContext.getResources().getString(R.string.you_have_to_read_1book));
                }
            } else {
                layoutLogged.setVisibility(View.GONE);
                layoutOffUser.setVisibility(View.VISIBLE);

                tvNoRanking.setText(mContext.getString(R.string.ranking_header_you_must_be_logged));
            }

            // Integer.valueOf throws NumberFormatException if the stored rank text is not a whole
            // number.
            final AdapterRanking listAdapter = new AdapterRanking("year", arrayListPartlly, mContext, Integer.valueOf(rankNum) - 1);
            recyclerView.setAdapter(listAdapter);

            endTime = System.nanoTime();
            long duration = (endTime - startTime);  //total time in nanoseconds
            long durationMs = duration / 1000000;   //total time in milliseconds
            System.out.println("Time to load (1) = " + durationMs);



            // Podium slots beyond the row count are hidden; with one row, only the first slot is
            // filled.
            if(arrayList.size() >= 1) {
                AnimateGradient.stopAnimation(layoutRankLoading, getActivity());

                layoutRankLoading.setVisibility(View.GONE);
                layourRankMain.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);

                SetupHeaderView header1 = new SetupHeaderView();
                header1.setUpView(mContext, imageAvatar1, tvUserName1, arrayList.get(0).getNickName(), arrayList.get(0).getEmail(), arrayList.get(0).getImageProfile(), arrayList.get(0).isFemale(), "year");
            } else {
                layoutNoData.setVisibility(View.VISIBLE);
                layourRankMain.setVisibility(View.GONE);
            }

            if(arrayList.size() >= 2) {
                SetupHeaderView header2 = new SetupHeaderView();
                header2.setUpView(mContext, imageAvatar2, tvUserName2, arrayList.get(1).getNickName(), arrayList.get(1).getEmail(), arrayList.get(1).getImageProfile(), arrayList.get(1).isFemale(), "year");
            } else {
                imageAvatar2.setVisibility(View.GONE);
                tvUserName2.setVisibility(View.GONE);

                tvPosSec.setVisibility(View.GONE);
            }

            if(arrayList.size() >= 3) {
                SetupHeaderView header3 = new SetupHeaderView();
                header3.setUpView(mContext, imageAvatar3, tvUserName3, arrayList.get(2).getNickName(), arrayList.get(2).getEmail(), arrayList.get(2).getImageProfile(), arrayList.get(2).isFemale(), "year");
            } else {
                imageAvatar3.setVisibility(View.GONE);
                tvUserName3.setVisibility(View.GONE);

                tvPosThir.setVisibility(View.GONE);
            }

            nestedScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The bottom is reached when the last child's bottom equals the visible height
                    // plus the scroll offset, e.g. child bottom 3000 = height 1200 + scrollY 1800.
                    if(nestedScroll.getChildAt(nestedScroll.getChildCount() - 1).getBottom() - (nestedScroll.getHeight() + nestedScroll.getScrollY()) == 0) {

                        // Shows the progress bar and appends the next slice 1500 ms later on the
                        // main thread; the bar hides on the next scroll event away from the
                        // bottom.
                        if(arrayList.size() > arrayListPartlly.size()) {
                            progressBar.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    onScrolledToBottom(listAdapter);
                                }
                            };
                            handler.postDelayed(runnable, 1500);
                        }

                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


}
