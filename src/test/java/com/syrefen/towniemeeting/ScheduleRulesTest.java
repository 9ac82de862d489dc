/*
 * Checks how the schedule screen groups stored items. openSchedule writes ITEMS through the same
 * parser the download uses, marks the data as fresh so no download replaces it, and opens Schedule
 * from the drawer. tabs and ScreensTest.rows then read back the tab titles and each page's headers
 * and titles. The default locale is restored after each test because one test switches it to
 * French.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The schedule's rules (ScheduleFragment, SchedulePagerAdapter, ScheduleListFragment): one tab per
 * day in date order, and on each day one section per start time in time order.
 */
public class ScheduleRulesTest extends AppTest {
    /**
     * Captured when the test instance is created, so restoreLocale can undo the French default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Items stored out of order; "Apr" sorts before "Mar" as text and "Mar 10" before "Mar 9". */
    private static final Object[][] ITEMS = {
            {"1", "Closing Lecture", 2016, 4, 1, "0900", "2"},
            {"2", "Afternoon Course", 2016, 3, 10, "1330", "2"},
            {"3", "Breakfast", 2016, 3, 10, "0900", "1"},
            {"4", "Gala", 2016, 3, 31, "1900", "3"},
            {"5", "Coffee", 2016, 3, 10, "0930", "1"},
            {"6", "Opening Lecture", 2016, 3, 9, "1000", "2"},
            {"7", "Morning Course", 2016, 3, 10, "0900", "2"},
    };

    /** Stores ITEMS as the schedule download does and opens Schedule from the drawer. */
    private MainActivity openSchedule() {
        // Each row has 13 columns: id, title, the date as /Date(ms)/, a time placeholder, the
        // start time from ITEMS, end 2359, location Hall and the type. Type 2 rows also get a
        // course id, e.g. 42 for item 2; the last four columns stay empty.
        JsonArray rows = new JsonArray();
        for (Object[] i : ITEMS) {
            // Noon at UTC-7 keeps the day unchanged in the event's zone; for example, a 2016-03-09
            // item is stored as 19:00 UTC that same day.
            long ms = LocalDate.of((int) i[2], (int) i[3], (int) i[4]).atTime(12, 0)
                    .toInstant(ZoneOffset.ofHours(-7)).toEpochMilli();
            String type = (String) i[6];
            rows.add(JsonParser.parseString(String.format(Locale.US,
                    "[\"%s\",\"%s\",\"/Date(%d)/\",\"time\",\"%s\",\"2359\",\"Hall\",\"%s\",\"%s\",\"\",\"\",\"\",\"\"]",
                    i[0], i[1], ms, i[5], type, type.equals("2") ? "4" + i[0] : "")));
        }
        new ScheduleItemsDatabase(context()).parseScheduleItems(rows);
        prefs().edit().putLong("last_update", System.currentTimeMillis()).commit(); // no download
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.item_schedule, 0);
        // Half a second of looper time lets the drawer's fragment switch and the pager's first
        // pages attach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    private static List<String> tabs(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // An empty list means no TabLayout has been added to the app bar's extra area.
        if (main.mAppBarExtraViewLayout.getChildCount() > 0) {
            TabLayout tabs = (TabLayout) main.mAppBarExtraViewLayout.getChildAt(0);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTabAt(i).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void tabsAreDaysInDateOrderAndSectionsStartTimesInTimeOrder() {
        MainActivity main = openSchedule();
        // Date order puts Mar 9 before Mar 10 and Apr 1 last, though text order would do neither.
        assertEquals(Arrays.asList("Mar 9, 2016", "Mar 10, 2016", "Mar 31, 2016", "Apr 1, 2016"), tabs(main));
        assertEquals(Arrays.asList("10:00 AM", "Opening Lecture"), ScreensTest.rows(
                ScreensTest.page(main, 0).getListView(), R.id.ScheduleSectionHeader, R.id.ScheduleItemTitle));
        // Mar 10's three start times give three sections. Breakfast and Morning Course share 9:00,
        // and every header after the first starts with a newline.
        assertEquals(Arrays.asList("9:00 AM", "Breakfast", "Morning Course", "\n9:30 AM", "Coffee",
                "\n1:30 PM", "Afternoon Course"), ScreensTest.rows(
                ScreensTest.page(main, 1).getListView(), R.id.ScheduleSectionHeader, R.id.ScheduleItemTitle));
        assertEquals(Arrays.asList("7:00 PM", "Gala"), ScreensTest.rows(
                ScreensTest.page(main, 2).getListView(), R.id.ScheduleSectionHeader, R.id.ScheduleItemTitle));
    }

    @Test
    public void aDeviceInAnotherLanguageStillGetsEveryDayAndItsItems() {
        // With a French default locale, the tabs still read in English and the last day still
        // lists its item.
        Locale.setDefault(Locale.FRANCE);
        MainActivity main = openSchedule();
        assertEquals(Arrays.asList("Mar 9, 2016", "Mar 10, 2016", "Mar 31, 2016", "Apr 1, 2016"), tabs(main));
        List<String> lastDay = ScreensTest.rows(ScreensTest.page(main, 3).getListView(), R.id.ScheduleItemTitle);
        assertTrue(lastDay.toString(), lastDay.contains("Closing Lecture"));
    }
}
