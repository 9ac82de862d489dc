/*
 * Drives MainActivity under Robolectric into the Exhibitors, Social Media, Hotel and Tuition
 * sections and checks what each one shows. Lists are read by drawing every adapter row and
 * flattening its visible texts, and taps are checked through the activity intent that the tap
 * starts. The last test drives the exhibitor and category databases directly with JSON rows. It
 * checks how fields are mapped, what happens when an id repeats, and how a category links to its
 * exhibitors.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syrefen.towniemeeting.database.ExhibitorCategoriesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorsDatabase;
import com.syrefen.towniemeeting.fragments.ExhibitorCategoriesListFragment;
import com.syrefen.towniemeeting.fragments.ExhibitorsListFragment;
import com.syrefen.towniemeeting.fragments.SocialMediaFragment;
import com.syrefen.towniemeeting.models.Exhibitor;
import com.syrefen.towniemeeting.models.ExhibitorCategory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Exhibitors, Social Media, Hotel and Tuition, each opened from the drawer. */
public class SectionsTest extends AppTest {

    /**
     * Returns the first fragment in the support manager's list that is an instance of type, so
     * subclasses also match. It fails the test rather than returning null when none is found.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The non-empty texts a view shows, trimmed, joined with " | ". */
    static String shown(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join(" | ", out);
    }

    /**
     * Walks the view tree depth first, a parent's own text before its children's. A row with a
     * name and a booth gives "Floss & Co. | Booth 31". A row whose location text is blank gives
     * just "Apex Dental Supply".
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && !((TextView) v).getText().toString().trim().isEmpty()) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Each row of the list as its adapter draws it. */
    static List<String> rows(ListFragment f) {
        ListView l = f.getListView();
        List<String> out = new ArrayList<>();
        // A null convertView makes the adapter inflate a fresh view for each row, so no view is
        // recycled. Header rows such as "Sponsors" count as rows too.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(shown(l.getAdapter().getView(i, null, l)));
        return out;
    }

    /** Taps a row; returns the activity it started, or null. */
    static Intent tapRow(ListFragment f, int position) {
        ListView l = f.getListView();
        // After the click, the main looper is idled so that work posted by the click listener
        // runs. getNextStartedActivity then takes the intent off the queue, giving null when
        // nothing was started.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    @Test
    public void exhibitorsListSponsorsAndExhibitorsAndTheirCategories() {
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_exhibitors);
        TabLayout tabs = (TabLayout) activity.mAppBarExtraViewLayout.getChildAt(0);
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Categories", tabs.getTabAt(1).getText().toString());

        ExhibitorsListFragment all = fragment(activity, ExhibitorsListFragment.class);
        // Position 3 is the "Exhibitors" header, so tapping it starts nothing. Position 5 is Floss
        // & Co., whose tap carries its link as the intent data.
        assertEquals(Arrays.asList("Sponsors", "BrightSmile Implants | Booth 12", "Apex Dental Supply",
                "Exhibitors", "ClearView Imaging | Booth 20", "Floss & Co. | Booth 31"), rows(all));
        assertNull(tapRow(all, 3));
        assertEquals("https://flossco.example.com", tapRow(all, 5).getDataString());

        tabs.getTabAt(1).select();
        // Idling lets the tab switch's fragment change finish before the categories fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ExhibitorCategoriesListFragment categories = fragment(activity, ExhibitorCategoriesListFragment.class);
        assertEquals(Arrays.asList("Implants & Surgery (1)", "Equipment (3)"), rows(categories));
        // Row 1 is "Equipment (3)". The intent it starts is reused below to build the activity,
        // which then sees the same extras.
        Intent open = tapRow(categories, 1);
        assertEquals(ExhibitorByCategoryActivity.class.getName(), open.getComponent().getClassName());

        ExhibitorByCategoryActivity byCategory = Robolectric.buildActivity(ExhibitorByCategoryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sponsors - Equipment", "Apex Dental Supply", "Exhibitors - Equipment",
                "ClearView Imaging | Booth 20", "Floss & Co. | Booth 31"), rows(fragment(byCategory, ExhibitorsListFragment.class)));
    }

    @Test
    public void socialMediaMergesTweetsAndPostsNewestFirst() {
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_social_media);
        SocialMediaFragment feed = fragment(activity, SocialMediaFragment.class);
        // The feed fills in asynchronously, so the test polls until five rows exist. It then lets
        // two more seconds of queued main-thread work run so that the sixth row can arrive.
        waitFor("the feed", () -> feed.getListAdapter() != null && feed.getListAdapter().getCount() >= 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<String> rows = rows(feed);
        String[] newestFirst = {"Thanks @TownieMeeting for the coffee", "Slides from my implant lecture",
                "Great first day at #TownieMeeting2018", "Ben Ortiz", "Checked in at the Townie Meeting", "Doors open tomorrow"};
        assertEquals(rows.toString(), newestFirst.length, rows.size());
        for (int i = 0; i < newestFirst.length; i++) {
            assertTrue(rows.get(i), rows.get(i).contains(newestFirst[i]));
        }
        assertTrue(rows.get(1).startsWith("Dr. Maria Lopez"));
        assertFalse(rows.toString().contains("Lunch time"));              // a tweet that does not match the search
        assertFalse(rows.toString().contains("another page"));            // a post tagged with another page

        assertEquals("https://www.example.com/implant-slides", tapRow(feed, 1).getDataString());
        assertNull(tapRow(feed, 3));                                       // a photo-only post: no text, no link
        assertNull(tapRow(feed, 0));                                       // a tweet
    }

    @Test
    public void hotelShowsTheHotelInformation() {
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_hotel);
        assertEquals("Hotel", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.hotel_information), text(activity, R.id.text));
        assertTrue(text(activity, R.id.text).startsWith("Grand Desert Resort"));
    }

    @Test
    public void tuitionShowsTheDownloadedTuitionDescription() {
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_tuition);
        assertEquals("Tuition", activity.getSupportActionBar().getTitle().toString());
        String shown = text(activity, R.id.text);
        assertTrue(shown, shown.startsWith("Dentist: $995 \u00b7 Team member: $495. Tuition includes all lectures"));
        assertEquals(Html.fromHtml(prefs().getString("event_tuition_description", "")).toString(), shown);
    }

    /**
     * Single quotes are turned into double quotes so the JSON fits in Java literals. Test data
     * therefore can't hold an apostrophe.
     */
    private static JsonArray json(String rows) {
        return JsonParser.parseString(rows.replace('\'', '"')).getAsJsonArray();
    }

    /** The exhibitors' fields, in id order. */
    private static String describe(List<Object> exhibitors) {
        List<String> out = new ArrayList<>();
        for (Object o : exhibitors) {
            Exhibitor e = (Exhibitor) o;
            out.add(String.join(",", e.exhibitorId, e.name, e.link, e.floorLocation, e.isSponsor + "", e.isExhibitor + "") + ";");
        }
        // A null comparator sorts by natural string order, so "1,…" comes before "2,…" whatever
        // order the database returns.
        out.sort(null);
        return String.join("", out);
    }

    /** Sponsor rows read by position (flags, HTML names), a known id updated not added, categories map their exhibitors once. */
    @Test
    public void exhibitorDatabasesMapRowsAndCategories() {
        ExhibitorsDatabase exhibitors = new ExhibitorsDatabase(context());
        // The table is dropped first so the assertions see only the rows parsed here.
        exhibitors.dropTable(null);
        // Row fields, read by position: id, HTML name, link, then floor location at index 7. The
        // sponsor and exhibitor flags are at indexes 5 and 6, where '1' counts as true. A null
        // location gives "".
        exhibitors.parseExhibitors(json("[['1','A &amp; B','https://a','','d',true,false,'Booth 1'],['2','C','https://c',null,'',false,'1',null]]"));
        assertEquals("1,A & B,https://a,Booth 1,true,false;2,C,https://c,,false,true;", describe(exhibitors.getAllExhibitors()));
        // Id 2 is already present, so its row is replaced: the count stays at two and every field
        // takes the new values.
        exhibitors.parseExhibitors(json("[['2','C2','https://c2','','',true,true,'Booth 9']]"));
        assertEquals("1,A & B,https://a,Booth 1,true,false;2,C2,https://c2,Booth 9,true,true;", describe(exhibitors.getAllExhibitors()));

        ExhibitorCategoriesDatabase categories = new ExhibitorCategoriesDatabase(context());
        categories.dropTable(null);
        // Id 10 comes twice. The list keeps two categories, and the later row's name and count
        // ("X", 2) win.
        categories.parseExhibitorCategories(json("[['10','X &amp; Y','1'],['11','Z','0'],['10','X','2']]"));
        List<Object> all = categories.getAllExhibitorCategories();
        assertEquals(2, all.size());
        ExhibitorCategory x = (ExhibitorCategory) all.get(0);
        assertEquals("10 X 2", x.categoryId + " " + x.categoryName + " " + x.categoryCount);
        // Exhibitor 2 is mapped twice here and exhibitor 1 again below, yet each comes back once.
        // The fields come from the exhibitors table ("C2"), not from the mapping row's "C".
        categories.parseExhibitorsToCategory(x, json("[['2','C'],['1','A'],['2','C']]"));
        categories.parseExhibitorsToCategory(x, json("[['1','A']]"));
        assertEquals("1,A & B,https://a,Booth 1,true,false;2,C2,https://c2,Booth 9,true,true;",
                describe(categories.getExhibitorsFromCategoryID("10")));
        assertTrue(categories.getExhibitorsFromCategoryID("11").isEmpty());

        // Dropping the categories also empties the category-to-exhibitor mapping, but the two
        // exhibitors stay.
        categories.dropTable(null);
        assertTrue(categories.getExhibitorsFromCategoryID("10").isEmpty());
        assertEquals(2, exhibitors.getAllExhibitors().size());
    }
}
