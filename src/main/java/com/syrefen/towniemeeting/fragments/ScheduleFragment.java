/*
 * Shows the event schedule as swipeable tabs, one per date, built from schedule items kept in a
 * local database. getSchedule fetches items over REST, replaces the stored rows and calls
 * setupTabs. setupTabs reads the database, groups items into date sections through setupSections,
 * and gives the pager adapter one ScheduleListFragment per section. The shared sections list
 * decides whether the empty view or the pager is visible, and whether a fetch starts when the view
 * is created. The tab bar is inflated once and added to the activity's app bar only when at least
 * one section exists.
 */
package com.syrefen.towniemeeting.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.MainActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;
import com.syrefen.towniemeeting.models.ScheduleItem;
import com.syrefen.towniemeeting.models.Section;
import com.syrefen.towniemeeting.pageradapter.SchedulePagerAdapter;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ViewPager mViewPager;
    private SchedulePagerAdapter mPagerAdapter;

    private TabLayout tabLayout;
    private SwipeRefreshLayout emptySwipeLayout;
    private TextView emptyView;
    /**
     * Date sections in ascending date order; setupTabs replaces this list on every call, and its
     * size drives showHideEmptyView and the fetch check in onViewCreated.
     */
    private ArrayList<Section> sections;

    private ScheduleItemsDatabase scheduleItemsDatabase;

    public ScheduleFragment() {
    }

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Gives the list a value before the first setupTabs so the size checks in onViewCreated
        // and showHideEmptyView have something to read.
        if (sections == null) {
            sections = new ArrayList<>();
        }
        scheduleItemsDatabase = new ScheduleItemsDatabase(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

        mPagerAdapter = new SchedulePagerAdapter(getActivity().getSupportFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.schedule_pager);

        // Keeps up to four pages on each side of the current one alive, so nearby date tabs are
        // not rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mPagerAdapter);

        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
        emptySwipeLayout.setOnRefreshListener(this);
        emptySwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        emptyView = (TextView) emptySwipeLayout.findViewById(R.id.emptyView);

        // tabLayout is created here and must exist before it is linked to the pager or used by
        // setupTabs.
        setupTabLayout();
        tabLayout.setupWithViewPager(mViewPager);
        emptyView.setText("Nothing currently scheduled for this event....");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds tabs from whatever is already stored, so a cached schedule appears before any
        // network reply; the empty view is then chosen from the resulting sections.
        setupTabs();
        showHideEmptyView(false);

        // Fetches from the server only when the database yielded no dates.
        if (sections.size() <= 0) {
            getSchedule();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_schedule, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            getSchedule();
        }
        return super.onOptionsItemSelected(item);
    }

    public void getSchedule() {
        Log.d("Townie", "Get Schedule");
        RequestParams params = new RequestParams();
        RestClient client = new RestClient(getActivity());

        // Shows the spinner in the empty layout while the request runs.
        setRefreshing(true);

        client.get("jGetAllTMScheduleItems", params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject response) {
                // The reply can arrive after the fragment has left its activity; returning here
                // keeps the database and views untouched in that case.
                if (getActivity() == null) {
                    return;
                }

                // Existing rows are dropped before parsing, so the stored schedule holds only the
                // latest server list.
                scheduleItemsDatabase.dropTable(null);
                JsonArray itemsArray = response.getAsJsonArray("ScheduleItems");
                scheduleItemsDatabase.parseScheduleItems(itemsArray);

                setupTabs();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Schedule Failed");
            }

            @Override
            public void onFinish() {
                // Hides the spinner and re-checks the empty view when the request ends.
                setRefreshing(false);
            }
        });
    }

    /**
     * The tab bar is inflated without a parent and kept in the field, so it survives view
     * re-creation; setupTabs checks its parent before adding it to the app bar.
     */
    private void setupTabLayout() {
        MainActivity context = (MainActivity) getActivity();
        if (tabLayout == null) {
            tabLayout = (TabLayout) context.getLayoutInflater().inflate(R.layout.view_schedule_tab_bar, null);
        }
    }

    private void setupTabs() {
        MainActivity context = (MainActivity) getActivity();
        // Tabs are rebuilt from scratch on each call, from the full set of stored items.
        ArrayList<ScheduleItem> items = scheduleItemsDatabase.getAllScheduleItems();
        setupSections(items);

        // Build list of items included in each tab
        mPagerAdapter.removeAll();
        // Each item joins every section whose title equals its date, ignoring case. Titles come
        // from formatting the parsed date, so a stored date must match that format exactly: a day
        // written with a leading zero formats back without it, matches no title, and the item
        // appears in no tab.
        for(ScheduleItem item : items) {
            for (Section section : sections) {
                if (item.itemDate.equalsIgnoreCase(section.title)) {
                    section.items.add(item);
                }
            }
        }
        for (Section s : sections) {
            ScheduleListFragment fragment = ScheduleListFragment.newInstance(s);
            mPagerAdapter.add(fragment, s);
        }

        mPagerAdapter.notifyDataSetChanged();

        tabLayout.setupWithViewPager(mViewPager);
        // The tab bar is attached only once and only when there is at least one date to show.
        if (sections.size() > 0 && tabLayout.getParent() == null) {
            context.addAppBarExtraView(tabLayout);
        }
    }

    private void setupSections(ArrayList<ScheduleItem> items) {
        sections = new ArrayList<>();

        // First collect unique dates
        HashMap<String, Integer> itemDates = new HashMap<>();
        // Collects each distinct date string; the counts are not read later.
        for (ScheduleItem item : items) {
            if (itemDates.containsKey(item.itemDate)) {
                itemDates.put(item.itemDate, itemDates.get(item.itemDate)+1);
            }
            else {
                itemDates.put(item.itemDate, 1);
            }
        }

        // Next, sort them into date order
        ArrayList<Date> dates = new ArrayList<>();
        // Parsing and formatting share this formatter, so each section title is the canonical text
        // of its date.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("MST"));
        for (Map.Entry<String, Integer> entry : itemDates.entrySet()) {
            try {
                Date date = sdf.parse(entry.getKey());
                dates.add(date);
            }
            catch (Exception e) {
                Log.d("TownieMeeting", e.toString());
            }
        }
        // Orders the dates from earliest to latest, which sets the tab order.
        Collections.sort(dates, new Comparator<Date>() {
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });

        // Finally, build list of sections with titles being the date in Date order
        for(Date date : dates) {
            // Each section starts with an empty item list that setupTabs fills; every section gets
            // id 0 and order 1.
            Section sec = new Section();
            sec.sectionId = 0;
            sec.title = sdf.format(date);
            sec.order = 1;
            sec.items = new ArrayList<>();
            sections.add(sec);
        }
    }

    @Override
    public void onRefresh() {
        getSchedule();
    }

    /**
     * Applies the visibility at once, then sets the spinner state after a delay: 10 ms when
     * starting and 1000 ms when stopping, so the spinner stays up about a second after a request
     * ends.
     */
    public void setRefreshing(final boolean refreshing) {
        showHideEmptyView(refreshing);
        // Apply the spinner state after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                emptySwipeLayout.setRefreshing(refreshing);
                showHideEmptyView(refreshing);
            }
        }, refreshing ? 10 : 1000);
    }

    /**
     * While refreshing, the swipe layout is forced visible so its spinner can show and the text is
     * hidden; otherwise the swipe layout and the text are both shown only when there are no
     * sections.
     */
    public void showHideEmptyView(boolean refreshing) {
        if (refreshing) {
            emptySwipeLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            emptySwipeLayout.setVisibility(sections.size() > 0 ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(sections.size() <= 0 ? View.VISIBLE : View.GONE);
        }
    }
}
