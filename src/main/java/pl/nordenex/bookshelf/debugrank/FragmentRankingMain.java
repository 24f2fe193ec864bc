/*
 * Hosts the three ranking tabs and decides, before creating them, whether they should download
 * fresh data or read stored tables. onCreateView reads the data-usage preferences and runs
 * manageRankingSync or setUpDownloader to set shouldNowOptimize and downloadNewData. Only then
 * does it build the pager, because setupViewPager copies both flags into the arguments bundle
 * shared by the month, year and all tabs. onActivityCreated adapts the activity's toolbar for this
 * screen. The last sync time is kept in last_ranking_sync and is written whenever a download is
 * set up.
 */
package pl.nordenex.bookshelf.debugrank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.databases.DataBaseHelperRanking;
import pl.nordenex.bookshelf.settings.SettingsActivity;
import pl.nordenex.bookshelf.utils.Connectivity;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentRankingMain extends Fragment {

    /**
     * Values of the data_usage_optimization_data_type preference, stored as strings and parsed in
     * manageRankingSync.
     */
    private static final int SLOW_MOBILE_DATA = 0;
    private static final int ALL_MOBILE_DATA = 1;
    private static final int ALL_INTERNET_CONNECTION = 2;

    /**
     * Both flags are read by setupViewPager, so they must hold their final values before it runs.
     */
    private boolean shouldNowOptimize = false;
    private boolean downloadNewData = false;

    private Context context;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.home_toolbar);
        TextView toolInfo = getActivity().findViewById(R.id.actionbar_subtitle);
        toolInfo.setText(getString(R.string.ranking));
        SearchView searchView = toolbar.findViewById(R.id.searchView);
        searchView.setVisibility(View.GONE);
        toolInfo.setVisibility(View.VISIBLE);
        ImageView imageView = toolbar.findViewById(R.id.sync_data_ico);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(Objects.requireNonNull(getContext()).getDrawable(R.drawable.ic_menu_about));
        // Reuses the toolbar sync icon as an info button. context is set in onCreateView, which
        // runs before onActivityCreated, so the dialog has a context.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.ranking_details)
                        .setMessage(R.string.dialog_ranking_message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
        TextView tvTitle = toolbar.findViewById(R.id.actionbar_title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking_main_tabbed_d, container, false);
        context = view.getContext();

        // Defaults to true, so the optimization rules apply unless the user has turned them off.
        boolean dataUsageSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("data_usage_optimization", true);

        if(dataUsageSync) {
            manageRankingSync();
        } else {
            setUpDownloader();
        }

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private void manageRankingSync() {
        // Defaults to "1" (all mobile data); a non-numeric value throws, and values outside 0 to 2
        // match no case and leave shouldNowOptimize false.
        int dataType = Integer.valueOf(Objects.requireNonNull(PreferenceManager.getDefaultSharedPreferences(context).getString("data_usage_optimization_data_type", "1")));
        switch (dataType) {
            case SLOW_MOBILE_DATA:
                // Slow-data mode downloads on a fast connection, or on any connection once a sync
                // is due.
                if(Connectivity.isConnectedFast(context) || timeToSyncRanking(context)) {
                    shouldNowOptimize = false;
                } else {
                    shouldNowOptimize = true;
                }
                break;
            case ALL_MOBILE_DATA:
                // On mobile data the download waits until a sync is due; with neither mobile nor
                // Wi-Fi the flag keeps its earlier value.
                if(Connectivity.isConnectedMobile(context)) {
                    shouldNowOptimize = !timeToSyncRanking(context);
                } else if(Connectivity.isConnectedWifi(context)){
                    shouldNowOptimize = false;
                }
                break;
            case ALL_INTERNET_CONNECTION:
                // Downloads only when both a connection exists and a sync is due.
                if(Connectivity.isConnected(context) && timeToSyncRanking(context)) {
                    shouldNowOptimize = false;
                } else {
                    shouldNowOptimize = true;
                }
                break;
        }

        // Without a network, stored data is used even when optimization did not ask for it.
        if(shouldNowOptimize || !Functions.isNetworkAvailable(context)) {
            loadDataFromDatabase();
        } else {
            setUpDownloader();
        }
    }

    /**
     * Records now as the last sync before any download runs, so timeToSyncRanking and the tab
     * headers count from this moment. The tables are cleared, and downloadNewData is true only if
     * deleteTable reports success; otherwise the tabs read stored data.
     */
    private void setUpDownloader() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_ranking_sync", Functions.getCurrentTimestamp()).apply();

        DataBaseHelperRanking dataBaseHelperRanking = new DataBaseHelperRanking(context);
        boolean deleteTables = dataBaseHelperRanking.deleteTable();
        dataBaseHelperRanking.close();

        if(deleteTables) {
            downloadNewData = true;
        } else {
            downloadNewData = false;
        }
    }

    private void loadDataFromDatabase() {
        // Cleared so the tabs read the database instead of downloading.
        downloadNewData = false;
        // The dialog is shown at most once, because the flag is written as false right after it is
        // shown.
        boolean showDialogMsg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_optimization_dialog", true);

        if(showDialogMsg) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.ranking_data_usage_optimization_dialog_title))
                    .setMessage(String.format(context.getString(R.string.ranking_data_usage_optimization_dialog_msg),
                            PreferenceManager.getDefaultSharedPreferences(context).getString("data_usage_optimization_frequency", "4")))
                    .setPositiveButton("Ok", null)
                    .setNegativeButton(context.getString(R.string.ranking_data_usage_optimization_dialog_button), (dialogInterface, i) -> {
                        Intent intent = new Intent(context, SettingsActivity.class);
                        context.startActivity(intent);
                    })
                    .show();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_optimization_dialog", false).apply();
        }
    }

    private void setupViewPager(@NonNull ViewPager viewPager) {
        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getChildFragmentManager());

        FragmentRankMonth fragmentRankMonth = new FragmentRankMonth();
        FragmentRankYear fragmentRankYear = new FragmentRankYear();
        FragmentRankAll fragmentRankAll = new FragmentRankAll();

        // One Bundle object is shared by all three fragments; tabs appear in the order month,
        // year, all.
        Bundle bundle = new Bundle();
        bundle.putBoolean("data_optimize", shouldNowOptimize);
        bundle.putBoolean("should_download_now", downloadNewData);

        fragmentRankAll.setArguments(bundle);
        fragmentRankYear.setArguments(bundle);
        fragmentRankMonth.setArguments(bundle);

        adapter.addFragment(fragmentRankMonth, context.getString(R.string.ranking_tabs_title_month));
        adapter.addFragment(fragmentRankYear, context.getString(R.string.ranking_tabs_title_year));
        adapter.addFragment(fragmentRankAll, context.getString(R.string.ranking_tabs_title_all));

        viewPager.setAdapter(adapter);
    }

    /**
     * True when the whole epoch hours since last_ranking_sync reach
     * data_usage_optimization_frequency (default 4). Example: a last sync at 13:10 checked at
     * 17:05 gives 17 - 13 = 4, so true. A ParseException gives false.
     */
    private boolean timeToSyncRanking(Context context) {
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
            long lastSynchronize = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_ranking_sync", date.getTime());
            long currentSynchronize = Calendar.getInstance().getTimeInMillis();
            // A non-numeric frequency throws NumberFormatException, which the ParseException
            // handler does not catch.
            int howManyHoursShouldSync = Integer.valueOf(Objects.requireNonNull(PreferenceManager.getDefaultSharedPreferences(context).getString("data_usage_optimization_frequency", "4")));

            long rankingSync = TimeUnit.MILLISECONDS.toHours(currentSynchronize) - TimeUnit.MILLISECONDS.toHours(lastSynchronize);

            return rankingSync >= howManyHoursShouldSync;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
