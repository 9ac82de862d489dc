/*
 * Lists one date section's schedule items under a header for each start time. The Section comes in
 * through the arguments and is saved and restored with the instance state. onViewCreated creates
 * the adapter and calls setupList, which regroups items by start time through setupSections and
 * fills the adapter with a header row followed by its items. Tapping an item opens a course screen
 * for type 2, looked up by course id, or else a social event screen built from the item's own
 * fields.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.towniemeeting.CourseActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.SocialEventActivity;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.SocialEventsDatabase;
import com.syrefen.towniemeeting.listadapters.ScheduleListAdapter;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.ScheduleItem;
import com.syrefen.towniemeeting.models.Section;
import com.syrefen.towniemeeting.models.SocialEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class ScheduleListFragment extends DT_ListFragment {

    /**
     * One key serves both the arguments bundle and the saved instance state.
     */
    private final static String ARG_SECTION = "param1";

    private ScheduleListAdapter adapter;
    public Section section;
    /**
     * Start-time subsections of the current section, rebuilt on each setupList call.
     */
    private ArrayList<Section> sections = new ArrayList<>();
    private CoursesDatabase coursesDatabase;
    private SocialEventsDatabase socialEventsDatabase;

    public ScheduleListFragment() {
    }

    public static ScheduleListFragment newInstance(Section section) {
        ScheduleListFragment f = new ScheduleListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SECTION, section);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            section = getArguments().getParcelable(ARG_SECTION);
        }

        // Read after the arguments, so a saved section takes precedence over the one first passed
        // in.
        if (savedInstance != null) {
            section = savedInstance.getParcelable(ARG_SECTION);
        }

        coursesDatabase = new CoursesDatabase(getActivity());
        socialEventsDatabase = new SocialEventsDatabase(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (adapter == null) {
            // The adapter is created once and reused when the view is re-created; setupSections
            // clears its rows before refilling so entries are not duplicated.
            adapter = new ScheduleListAdapter(getActivity(), R.layout.list_schedule, items);
        }

        setListAdapter(adapter);

        setupList(section);
        emptyView.setText("Nothing scheduled on this day....");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows are ignored; only item rows open a detail screen.
        if (adapter.isPositionTypeItem(position)) {
            ScheduleItem item = (ScheduleItem) adapter.getItem(position);
            // itemType is read as an integer: 2 means a course, any other value a social event.
            if (Integer.parseInt(item.itemType) == 2) {
                Course course = coursesDatabase.getCourse(item.courseId);
                // If the course is not in the local database, the tap does nothing.
                if (course != null) {
                    Intent intent = new Intent(getActivity(), CourseActivity.class);
                    intent.putExtra(CourseActivity.COURSE, course);
                    startActivity(intent);
                }
            }
            else {
                // The social event is built from the schedule item itself rather than read from a
                // database; the sponsor is set to an empty string.
                SocialEvent socialEvent = new SocialEvent();
                Intent intent = new Intent(getActivity(), SocialEventActivity.class);
                socialEvent.eventDescription = item.itemDescription;
                socialEvent.eventId = item.itemId;
                socialEvent.eventName = item.itemName;
                socialEvent.eventDate = item.itemDate;
                socialEvent.eventStartTime = item.itemStartTime;
                socialEvent.eventEndTime = item.itemEndTime;
                socialEvent.eventSponsor = "";
                socialEvent.eventLocation = item.itemLocation;

                intent.putExtra(SocialEventActivity.EVENT, socialEvent);
                intent.putExtra(SocialEventActivity.EVENT_ID, item.itemId);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // The refresh indicator is turned off straight away; this method reloads nothing itself.
        setRefreshing(false);
    }

    @Override
    public void loadMore() {

    }

    /**
     * A null section leaves the list without rows.
     */
    private void setupList(Section section) {
        if (section != null) {
            setupSections(section.items);

            for (Section sec : sections) {
                // Each time header comes first, followed by the items that start at that time.
                adapter.addSectionHeaderItem(sec.title);

                for (int i = 0; i < sec.items.size(); i++) {
                    // Add schedule item
                    ScheduleItem item = (ScheduleItem) sec.items.get(i);
                    adapter.addItem(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void setupSections(ArrayList<Object> scheduleItems) {
        HashMap<String, Integer> startTimes = new HashMap<>();

        // Both the subsection list and the adapter rows are emptied so a repeated call starts
        // clean.
        clearSections();
        adapter.clearItems();

        // First collect unique start times
        for (int i=0; i<scheduleItems.size(); i++) {
            ScheduleItem item = (ScheduleItem) scheduleItems.get(i);
            if (startTimes.containsKey(item.itemStartTime)) {
                startTimes.put(item.itemStartTime, startTimes.get(item.itemStartTime) + 1);
            }
            else {
                startTimes.put(item.itemStartTime, 1);
            }
        }

        // Next, sort them into order and build sections
        SortedSet<String> keys = new TreeSet<>(startTimes.keySet());
        // TreeSet orders keys as strings, which matches time order only for fixed-width four-digit
        // values: "0930" sorts before "1400", but "930" would sort after it.
        for (String key : keys) {
            Section sec = new Section();
            sec.sectionId = 0;
            sec.order = 1;
            sec.items = new ArrayList<>();
            Log.d("Townie", "key: "+key);
            try {
                // A key such as "1430" parses as HHmm and becomes the title "2:30 PM"; a key that
                // fails to parse is used as the title unchanged.
                Date date = new SimpleDateFormat("HHmm", Locale.ENGLISH).parse(key);
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                sec.title = sdf.format(date);
            }
            catch (Exception e) {
                sec.title = key;
            }

            // Add items starting at this time
            for (int i=0; i<scheduleItems.size(); i++) {
                ScheduleItem item = (ScheduleItem) scheduleItems.get(i);
                if (key.equalsIgnoreCase(item.itemStartTime)) {
                    sec.items.add(item);
                }
            }

            sections.add(sec);
        }
    }

    private void clearSections() {
        sections.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the section so onCreate can restore the same list after re-creation.
        outState.putParcelable(ARG_SECTION, section);
        super.onSaveInstanceState(outState);
    }
}
