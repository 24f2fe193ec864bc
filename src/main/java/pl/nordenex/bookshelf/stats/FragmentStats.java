/*
 * Hosts the statistics screen as three tabs (this month, this year, all time) and reworks the host
 * activity's toolbar for it. onCreateView inflates the tab layout, keeps its Context for later
 * dialogs and wires a ViewPager to a TabLayout. onActivityCreated runs after it, then shows a
 * subtitle, hides the search view and turns the toolbar icon into a button that opens an info
 * dialog.
 */
package pl.nordenex.bookshelf.stats;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.util.Objects;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.Functions;

public class FragmentStats extends Fragment {

    /**
     * Set in onCreateView and used by the click listeners, which can only fire after the view
     * exists.
     */
    private Context context;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar and subtitle belong to the activity, not this fragment; requireNonNull
        // throws if the fragment is no longer attached.
        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.home_toolbar);
        TextView tv = getActivity().findViewById(R.id.actionbar_subtitle);
        tv.setText(getString(R.string.stats));
        tv.setVisibility(View.VISIBLE);
        // The toolbar icon is reused here with an about image, and setOnClickListener replaces any
        // listener set on it before.
        ImageView about = toolbar.findViewById(R.id.sync_data_ico);
        SearchView sv = toolbar.findViewById(R.id.searchView);
        sv.setVisibility(View.GONE);
        about.setVisibility(View.VISIBLE);
        about.setImageDrawable(Objects.requireNonNull(getContext()).getDrawable(R.drawable.ic_menu_about));
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.stats_details)
                        .setMessage(R.string.dialog_stats_msg)
                        .setPositiveButton(getString(R.string.contact_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "in work..", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        });
        TextView actionBarTitle = toolbar.findViewById(R.id.actionbar_title);
        actionBarTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats_tabs, container, false);
        context = view.getContext();
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one. Tab labels come from the titles added here, in this order, once setupWithViewPager
        // links the tabs.
        Functions.ViewPagerAdapter adapter = new Functions.ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentStatsMonth(), getString(R.string.stats_this_month));
        adapter.addFragment(new FragmentStatsYear(), getString(R.string.stats_this_year));
        adapter.addFragment(new FragmentStatsAll(), getString(R.string.stats_all));
        viewPager.setAdapter(adapter);
    }
}
