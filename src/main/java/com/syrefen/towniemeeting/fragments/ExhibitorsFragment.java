/*
 * Hosts the exhibitors screen as a two-page ViewPager, one page listing all exhibitors and one
 * listing exhibitor categories, with a TabLayout for switching between them. The tab bar is
 * inflated on its own and handed to the host MainActivity's app bar. The pages are rebuilt on
 * every onViewCreated. The swipe-to-refresh empty view is hidden after setup, and
 * showHideEmptyView and setRefreshing show it again only while refreshing or when sections is
 * empty.
 */
package com.syrefen.towniemeeting.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.MainActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.Section;
import com.syrefen.towniemeeting.pageradapter.ExhibitorsPagerAdapter;

import java.util.ArrayList;

public class ExhibitorsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created once in onCreate; showHideEmptyView treats an empty list as nothing to show.
     */
    private ArrayList<Section> sections;

    private ViewPager mViewPager;
    private ExhibitorsPagerAdapter mPagerAdapter;
    private TabLayout tabLayout;

    private SwipeRefreshLayout emptySwipeLayout;
    private TextView emptyView;


    public ExhibitorsFragment(){
        //empty constructor
    }

    public static ExhibitorsFragment newInstance(){
        ExhibitorsFragment fragment = new ExhibitorsFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        if(sections == null){
            sections = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.fragment_exhibitors, container, false);

        mPagerAdapter = new ExhibitorsPagerAdapter(getActivity().getSupportFragmentManager());

        mViewPager = (ViewPager) rootView.findViewById(R.id.exhibitors_pager);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // destroy the other page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);

        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptySwipeLayout.setOnRefreshListener(this);

        emptySwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        emptyView = (TextView) emptySwipeLayout.findViewById(R.id.emptyView);

        setupTabLayout();

        // Called again in setupTabs after the pages are added, so the tabs match the adapter's
        // final contents.
        tabLayout.setupWithViewPager(mViewPager);

        emptyView.setText("Nothing currently scheduled for this event....");

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs();

        showHideEmptyView(false);
        emptySwipeLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the exhibitors menu
        // does not appear.
        setHasOptionsMenu(true);
    }

    //add exhibitors menu items
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_exhibitors, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    private void setupTabLayout(){
        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        MainActivity context = (MainActivity)getActivity();
        if(tabLayout == null){
            // Inflated with no parent and kept in the field, so the same tab bar is reused if the
            // view is recreated; setupTabs checks its parent before adding it to the app bar.
            tabLayout = (TabLayout)context.getLayoutInflater().inflate(R.layout.view_exhibitors_tab_bar, null);
        }
    }

    private void setupTabs(){
        MainActivity context = (MainActivity)getActivity();

        // Old pages are removed first so a second onViewCreated does not add the two fragments
        // again.
        mPagerAdapter.removeAll();

        ExhibitorsListFragment exhibitorsListFragment = ExhibitorsListFragment.newInstance();
        Section section1 = new Section();
        mPagerAdapter.add(exhibitorsListFragment, section1);

        ExhibitorCategoriesListFragment exhibitorCategoriesListFragment = ExhibitorCategoriesListFragment.newInstance();
        Section section2 = new Section();
        mPagerAdapter.add(exhibitorCategoriesListFragment, section2);

        mPagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(mViewPager);

        // A view can have only one parent, and adding one that already has a parent throws
        // IllegalStateException, so the bar is added only the first time.
        if(tabLayout.getParent() == null){
            context.addAppBarExtraView(tabLayout);
        }

        emptySwipeLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /*RESPONSE METHODS */
    @Override
    public void onRefresh(){
    }

    /**
     * The empty view is switched at once, and the spinner state follows after 10 ms when starting
     * or 1000 ms when finishing, so a finished refresh keeps the spinner up for about a second.
     */
    public void setRefreshing(final boolean isRefreshing) {

        showHideEmptyView(isRefreshing);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                emptySwipeLayout.setRefreshing(isRefreshing);
                showHideEmptyView(isRefreshing);
            }
        },
        isRefreshing ? 10 : 1000); // delay 1 seconds, refresh finished
    }

    public void showHideEmptyView(boolean isRefreshing){
        if(isRefreshing){
            emptySwipeLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else{
            // For example, with sections empty both the swipe layout and its text become visible;
            // with one or more sections both are hidden.
            emptySwipeLayout.setVisibility(sections.size() > 0 ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(sections.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

}
