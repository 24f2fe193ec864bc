/*
 * Hosts the four book-state tabs in a ViewPager and fits the host activity's toolbar for
 * searching. FragmentPagerAdapter creates one fragment per position from getItem and labels each
 * tab from getPageTitle. Search text is sent to the current page's filterAdapter, but only for the
 * first two positions, so the casts rely on the position order in getItem.
 */
package pl.nordenex.bookshelf.books.tabs;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

import pl.nordenex.bookshelf.R;

public class FragmentBooksTabbed extends Fragment {
    private ViewPager viewPager;

    /**
     * Never assigned or read; onQueryTextChange uses its own local page variable.
     */
    private Fragment page;

    /**
     * Runs after onCreateView, so viewPager is already set when the query listener first fires. It
     * reads the toolbar views through the activity, which must exist or requireNonNull throws.
     */
    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.home_toolbar);
        TextView actionbarSubtitle = getActivity().findViewById(R.id.actionbar_subtitle);
        SearchView searchView = toolbar.findViewById(R.id.searchView);
        searchView.setVisibility(View.VISIBLE);
        actionbarSubtitle.setText("");
        actionbarSubtitle.setVisibility(View.GONE);

        ImageView actionbarSyncIcon = toolbar.findViewById(R.id.sync_data_ico);
        actionbarSyncIcon.setVisibility(View.GONE);

        TextView actionbarTitle = toolbar.findViewById(R.id.actionbar_title);
        ConstraintLayout.LayoutParams constraintLayoutParams =
                (ConstraintLayout.LayoutParams) searchView.getLayoutParams();

        // Opening the search field hides the title. Closing it shows the title again, and
        // returning false lets SearchView still run its default close handling.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionbarTitle.setVisibility(View.GONE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                actionbarTitle.setVisibility(View.VISIBLE);
                return false;
            }
        });

        SearchManager searchManager = (SearchManager) getContext().
                getSystemService(Context.SEARCH_SERVICE);
        // Uses the host activity's searchable configuration for the search field.
        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) { return false; }

            @Override
            public boolean onQueryTextChange(String query) {
                // instantiateItem returns the page fragment the adapter already holds for the
                // current position, or creates it. The fragment type is cast by position: 0 is
                // FragmentBookReadedTab and 1 is FragmentBookInReadTab. Positions 2 and 3 receive
                // no filter.
                Fragment page = (Fragment)viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                if (page != null) {
                    switch (viewPager.getCurrentItem()) {
                        case 0: {
                            FragmentBookReadedTab currentFragment = (FragmentBookReadedTab) page;
                            currentFragment.filterAdapter(query);
                            break;
                        }
                        case 1: {
                            FragmentBookInReadTab currentFragment = (FragmentBookInReadTab) page;
                            currentFragment.filterAdapter(query);
                            break;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_main_tabbed, container, false);

        viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);

        // The tabs fill from the adapter's page titles once it is attached two lines below.
        tabLayout.setupWithViewPager(viewPager);

        // Uses the child fragment manager because the pages live inside this fragment, not
        // directly in the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);


        return view;
    }


    public class ViewPagerAdapter extends FragmentPagerAdapter {
        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Called only when the pager has no fragment yet for a position. The default case is
         * unreachable while getCount returns 4.
         */
        @Override
        public Fragment getItem(int position) {
            //return a NEW fragment instance
            switch (position) {
                case 0:
                    return new FragmentBookReadedTab();
                case 1:
                    return new FragmentBookInReadTab();
                case 2:
                    return new FragmentBookToRead();
                case 3:
                    return new FragmentBookAbandoned();
                default:
                    return new FragmentBookReadedTab();
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; positions run from 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tabs_readed_allcaps);
                case 1:
                    return getString(R.string.tabs_inread_allcaps);
                case 2:
                    return getString(R.string.tabs_wishlist_allcaps);
                case 3: return getString(R.string.abandoned_books);
            }
            return getString(R.string.tabs_readed_allcaps);
        }
    }
}
