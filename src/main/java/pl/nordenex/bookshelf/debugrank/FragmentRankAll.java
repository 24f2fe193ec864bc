/*
 * Shows the full ranking as a list with a podium for the top three entries and a header for the
 * signed-in user's own position. When the view is built, a shimmering skeleton list and an
 * animated gradient stand in for the data. The arguments then choose the path: either download the
 * ranking first, with the database load running only if the download succeeds, or load straight
 * from the local database and show the hours since the last sync. The background load fills two
 * shared lists: the whole ranking, and the slice handed to the list adapter. A scroll listener
 * later grows that slice by 70 entries at a time.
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
import pl.nordenex.bookshelf.debugrank.saverank.DownloadAllRanking;
import pl.nordenex.bookshelf.debugrank.sceleton.SceletonAdapter;
import pl.nordenex.bookshelf.utils.AnimateGradient;

/**
 * Implements the download callback so the same instance can be handed to DownloadAllRanking and
 * then trigger the database load from the callback.
 */
public class FragmentRankAll extends Fragment implements DownloadAllRanking.InterfaceAllRanking {
    private View view;
    private Context mContext;
    private NestedScrollView nestedScroll;
    private CircleImageView imageAvatar1, imageAvatar2, imageAvatar3;
    private TextView tvUserName1, tvUserName2, tvUserName3;
    private TextView tvPosFirst, tvPosSec, tvPosThir;
    private TextView tvRankValue, tvBigPos, tvNoRanking;
    TextView tvOptiDebug;
    private View layoutLogged, layoutOffUser;
    private ConstraintLayout layoutNoData, layoutRankLoading, layourRankMain;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RecyclerViewSkeletonScreen skeletonScreen;
    /**
     * Every ranking row read from the database, in cursor order; rebuilt on each load.
     */
    private ArrayList<DataRanking> arrayList;
    /**
     * Rows currently given to the adapter, starting at the first 70. When the ranking has 70 rows
     * or fewer, this is the same list object as arrayList, so the scroll logic sees nothing left
     * to add.
     */
    private ArrayList<DataRanking> arrayListPartlly;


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
        // Nested scrolling is turned off so the enclosing NestedScrollView does all the scrolling;
        // this is why end-of-list detection later measures the scroll view and not the
        // RecyclerView.
        LinearLayoutManager layoutRankManager = new LinearLayoutManager(view.getContext());
        layoutRankManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutRankManager);

        // Stopped in onPostExecute only when at least one row loaded; otherwise the loading layout
        // is hidden in the download-failure callback.
        AnimateGradient.startAnimation(layoutRankLoading, getActivity());

        SceletonAdapter sceletonAdapter = new SceletonAdapter();
        // Placeholder rows stay bound until onPostExecute calls hide(), which happens whether or
        // not any data was found.
        skeletonScreen = Skeleton.bind(recyclerView)
                .adapter(sceletonAdapter)
                .load(R.layout.rank_recycler_item_sceleton_view)
                .shimmer(true)
                .show();

        // getArguments() must return a Bundle here, so the fragment has to be created with its
        // arguments set; a missing key reads as false, which selects the database path.
        final boolean isFirstOpen = getArguments().getBoolean("should_download_now");
        final boolean isOpimized = getArguments().getBoolean("data_optimize");

        if (isFirstOpen && !isOpimized) {
            // The table is reloaded only after a successful download. On failure the no-data layout
            // replaces the skeleton and loading gradient.
            new DownloadAllRanking(mContext, this::AllRankingDownloaded).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.GONE);
        } else {
            // Runs the database load straight away, without downloading; the sync age shown below
            // is computed synchronously on the UI thread.
            new LoadAllRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tvOptiDebug.setVisibility(View.VISIBLE);
            tvOptiDebug.setText(String.format(mContext.getString(R.string.ranking_header_last_sync), checkRankingSync(mContext)));
        }


    }

    // Hours elapsed since the last ranking sync; -1 on error
    private long checkRankingSync(Context context) {
        // When no sync time is stored, the fallback comes from a calendar moved to 8 o'clock with
        // its era set to BC and one day removed. It is formatted and re-parsed with this pattern
        // before use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 8);
        calendar.set(Calendar.ERA, GregorianCalendar.BC);
        calendar.add(Calendar.DATE, -1);// minus 1 day
        try {
            Date mDate = sdf.parse(sdf.format(calendar.getTime()));
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            long time = shared.getLong("last_ranking_sync", mDate.getTime());

            Calendar calendar1 = Calendar.getInstance();
            long mTime = calendar1.getTimeInMillis();
            System.out.println(TimeUnit.MILLISECONDS.toHours(mTime)+" - "+TimeUnit.MILLISECONDS.toHours(time)+" = "+(TimeUnit.MILLISECONDS.toHours(mTime)-TimeUnit.MILLISECONDS.toHours(time)));
            // Each timestamp is cut to whole hours before subtracting, so the result counts hour
            // boundaries crossed. For example, a sync at 9:59 read at 10:01 gives 1, while a sync
            // at 10:01 read at 10:59 gives 0.
            return (TimeUnit.MILLISECONDS.toHours(mTime)) - (TimeUnit.MILLISECONDS.toHours(time));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    class LoadAllRankingFromDatabase extends AsyncTask<Void, Void, Void> {
        /**
         * rankNum starts at "0" so the later numeric conversion still works when the user has no
         * ranked row.
         */
        private String email, rankNum = "0", rankValue;
        private boolean logged, existInList;
        /**
         * Created when the task is constructed on the UI thread, using the fragment's context
         * captured in onCreateView.
         */
        private DataBaseHelperRanking dataBaseHelperRanking = new DataBaseHelperRanking(mContext);
        private long startTime, endTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.nanoTime();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both lists are replaced before the try block, so onPostExecute finds empty lists
            // rather than null ones if a query throws.
            Cursor cursor = dataBaseHelperRanking.getAllBooksData("TABLE_ALL");
            arrayList = new ArrayList<>();
            arrayListPartlly = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    // Column 5 is read as a float and turned into text, and column 6 becomes true
                    // for any non-zero value.
                    arrayList.add(new DataRanking(String.valueOf(cursor.getFloat(5)), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getBlob(4), (cursor.getInt(6) != 0)));
                }
                dataBaseHelperRanking.close();
                cursor.close();

                // The helper was closed after the first query, so a new one is opened for the
                // user-info query.
                dataBaseHelperRanking = new DataBaseHelperRanking(mContext);
                Cursor curUser = dataBaseHelperRanking.getAllUserRankInfos("USER_ALL");
                // Each row overwrites the flags, so the last row decides logged. existInList and
                // the rank strings change only on rows where the user is logged in.
                while (curUser.moveToNext()) {
                    logged = (curUser.getInt(4) == 1);
                    if (logged) {
                        existInList = (curUser.getInt(5) == 1);
                        if (existInList) {
                            rankValue = curUser.getString(3);
                            rankNum = curUser.getString(2);
                        }
                    }
                }
                curUser.close();
                dataBaseHelperRanking.close();
                // The first page holds 70 rows. A copy is made so that rows appended later do not
                // change arrayList.
                if (arrayList.size() > 70) {
                    arrayListPartlly = new ArrayList<DataRanking>(arrayList.subList(0, 70));
                } else {
                    arrayListPartlly = arrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The header shows three states: logged in and ranked shows the position and value,
            // logged in but unranked asks for a first book, and otherwise asks the user to log in.
            skeletonScreen.hide();
            if (logged && existInList) {
                layoutLogged.setVisibility(View.VISIBLE);
                layoutOffUser.setVisibility(View.GONE);
                tvRankValue.setText(rankValue);
                tvBigPos.setText(rankNum);
            } else if (logged) {
                layoutLogged.setVisibility(View.GONE);
                layoutOffUser.setVisibility(View.VISIBLE);
                tvNoRanking.setText(mContext.getResources().getString(R.string.you_have_to_read_1book));
            } else {
                layoutLogged.setVisibility(View.GONE);
                layoutOffUser.setVisibility(View.VISIBLE);
                tvNoRanking.setText(mContext.getString(R.string.ranking_header_you_must_be_logged));
            }

            // The rank position is passed minus one. For example, "12" gives 11, and the default
            // "0" gives -1 when the user is not ranked.
            final AdapterRanking listAdapter = new AdapterRanking("general", arrayListPartlly, mContext, Integer.valueOf(rankNum) - 1);
            recyclerView.setAdapter(listAdapter);

            endTime = System.nanoTime();
            // Nanoseconds to milliseconds; for example, 250,000,000 ns logs as 250.
            long timeTook = (endTime - startTime) / 1000000;
            System.out.println("Time to load (1) = " + timeTook);

            // The loading gradient is replaced by the main layout only when there is data. An
            // empty table shows the no-data layout instead, and the first podium slot is left as
            // it is.
            if (arrayList.size() >= 1) {
                AnimateGradient.stopAnimation(layoutRankLoading, getActivity());
                layoutRankLoading.setVisibility(View.GONE);
                layourRankMain.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);
                SetupHeaderView setupHeaderView = new SetupHeaderView();
                setupHeaderView.setUpView(mContext, imageAvatar1, tvUserName1, arrayList.get(0).getNickName(),
                        arrayList.get(0).getEmail(), arrayList.get(0).getImageProfile(), arrayList.get(0).isFemale(), "general");
            } else {
                layoutNoData.setVisibility(View.VISIBLE);
                layourRankMain.setVisibility(View.GONE);
            }

            // Podium slots with no matching row are hidden together with their position label.
            if (arrayList.size() >= 2) {
                SetupHeaderView setupHeaderView2 = new SetupHeaderView();
                setupHeaderView2.setUpView(mContext, imageAvatar2, tvUserName2, arrayList.get(1).getNickName(),
                        arrayList.get(1).getEmail(), arrayList.get(1).getImageProfile(), arrayList.get(1).isFemale(), "general");
            } else {
                imageAvatar2.setVisibility(View.GONE);
                tvUserName2.setVisibility(View.GONE);
                tvPosSec.setVisibility(View.GONE);
            }

            if (arrayList.size() >= 3) {
                SetupHeaderView setupHeaderView3 = new SetupHeaderView();
                setupHeaderView3.setUpView(mContext, imageAvatar3, tvUserName3, arrayList.get(2).getNickName(),
                        arrayList.get(2).getEmail(), arrayList.get(2).getImageProfile(), arrayList.get(2).isFemale(), "general");
            } else {
                imageAvatar3.setVisibility(View.GONE);
                tvUserName3.setVisibility(View.GONE);
                tvPosThir.setVisibility(View.GONE);
            }

            nestedScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Distance between the bottom of the scroll view's last child and the bottom
                    // of the visible area; it is 0 only when scrolled fully to the end.
                    int diff = (nestedScroll.getChildAt(nestedScroll.getChildCount() - 1).getBottom() -
                            (nestedScroll.getHeight() + nestedScroll.getScrollY()));
                    if (diff == 0) {// we are at the end
                        if (arrayList.size() > arrayListPartlly.size()) {
                            progressBar.setVisibility(View.VISIBLE);
                            // After a 1500 ms pause with the progress bar showing, the next page
                            // is appended on the UI thread. onScrolledToBottom checks the sizes
                            // again, so a run that finds nothing left adds nothing.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onScrolledToBottom(listAdapter);
                                }
                            }, 1500);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void onScrolledToBottom(AdapterRanking listAdapter) {
        // Appends the next page of up to 70 rows from arrayList onto the shown list in place, then
        // tells the adapter the data changed.
        if (arrayListPartlly.size() < arrayList.size()) {

            int y = 0, x = 0;
            // With 200 rows and 70 shown, rows 70 to 139 are added. On the next call 60 remain, so
            // the else branch adds rows 140 to 199 and x equals arrayList.size().
            if ((arrayList.size() - arrayListPartlly.size()) >= 70) {
                y = arrayListPartlly.size();
                x = arrayListPartlly.size() + 70;
            } else {
                y = arrayListPartlly.size();
                x = arrayListPartlly.size() + (arrayList.size() - arrayListPartlly.size());
            }
            for (int i = y; i < x; i++) {
                arrayListPartlly.add(arrayList.get(i));
            }
            listAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void AllRankingDownloaded(Boolean isDownloaded) {
        if (isDownloaded) {
            new LoadAllRankingFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            recyclerView.setAdapter(null);
            layoutRankLoading.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }
}
