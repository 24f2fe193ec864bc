/*
 * Hosts the ranking screen as tabs and adapts the host activity's toolbar to it. onCreateView
 * builds a ViewPager with the year, month, pages and books ranking fragments and binds the
 * TabLayout to it. onActivityCreated, which the fragment lifecycle calls after onCreateView, then
 * sets the toolbar subtitle and hides the search view. It also turns the sync icon into an info
 * button that opens a ranking dialog, using the context saved in onCreateView.
 */
package pl.nordenex.bookshelf.ranking;

import android.content.Context;
import android.os.Bundle;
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

import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Connectivity;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentRankingTabbet extends Fragment {

    /**
     * This is set in onCreateView, and the info icon's listener reads it when clicked.
     */
    private Context context;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requireNonNull throws if the fragment has no activity. The toolbar and its views are
        // looked up in the activity, not in this fragment's layout.
        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.home_toolbar);
        TextView tw = getActivity().findViewById(R.id.actionbar_subtitle);
        tw.setText(getString(R.string.ranking));
        SearchView svView = toolbar.findViewById(R.id.searchView);
        svView.setVisibility(View.GONE);
        tw.setVisibility(View.VISIBLE);
        // The sync icon is reused here. It is made visible, given the about drawable and a
        // listener that opens a dialog whose only button closes it.
        ImageView imageView = toolbar.findViewById(R.id.sync_data_ico);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(Objects.requireNonNull(getContext()).getDrawable(R.drawable.ic_menu_about));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.ranking_details)
                        .setMessage(R.string.dialog_ranking_message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

        // The title is made visible alongside the subtitle set above.
        TextView tvActionbar = (TextView) toolbar.findViewById(R.id.actionbar_title);
        tvActionbar.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking_main_tabbed, container, false);
        // The context is saved here for the info dialog that onActivityCreated wires up later.
        context = view.getContext();

        final ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        TabLayout tablayout = view.findViewById(R.id.tabs);
        // The TabLayout takes its tab count and titles from the adapter set in setupViewPager, so
        // that method must run first.
        tablayout.setupWithViewPager(viewPager);

        boolean fastConnection = false;

        if(fastConnection){
            if (Connectivity.isConnectedMobile(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Mobile internet connection")
                        .setMessage("We has detected that you use mobile data connection. To optimize time of list loading and internet usage some data (avatars, images) won't be load. You can change this option in settings menu.")
                        .setPositiveButton("Ok", null)
                        .setNegativeButton("Change settings", null)
                        .show();
            } else {
                System.out.println("INTERNET CONNECTION = FAST");
            }
        }

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager keeps the tab fragments under this fragment rather than under
        // the activity. Each addFragment call pairs a new ranking fragment with its tab title
        // string.
        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentRankingYear(), getString(R.string.best_of_year));
        adapter.addFragment(new FragmentRankingMonth(), getString(R.string.tab_name_ranking_month));
        adapter.addFragment(new FragmentRankingPages(), getString(R.string.tab_name_ranking_pages));
        adapter.addFragment(new FragmentRankingBooks(), getString(R.string.tab_name_stats_readedbooks));

        viewPager.setAdapter(adapter);
    }
}
