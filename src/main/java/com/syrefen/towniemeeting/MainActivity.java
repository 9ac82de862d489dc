/*
 * Hosts a navigation drawer whose menu items swap a fragment into the container and set the
 * toolbar title, analytics screen name and Crashlytics page key. On each resume, and when the "get
 * info" action is chosen, it may run a chain of REST downloads: event info, sponsors, sponsor
 * categories, sponsors per category, schedule items, then speakers and courses. Each step starts
 * the next from its success callback. statusDialog stays non-null while a download runs and blocks
 * a second one. The "UserPreferences" store holds the event text and last_update. Drawer-triggered
 * actions are posted DRAWER_CLOSE_DELAY_MS later so they run after the drawer has closed.
 */
package com.syrefen.towniemeeting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorCategoriesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorsDatabase;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;
import com.syrefen.towniemeeting.database.SpeakersDatabase;
import com.syrefen.towniemeeting.fragments.AboutFragment;
import com.syrefen.towniemeeting.fragments.ExhibitorsFragment;
import com.syrefen.towniemeeting.fragments.FeedbackFragment;
import com.syrefen.towniemeeting.fragments.HotelFragment;
import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.syrefen.towniemeeting.fragments.ReviewFragment;
import com.syrefen.towniemeeting.fragments.ScavengerHuntFragment;
import com.syrefen.towniemeeting.fragments.ScheduleFragment;
import com.syrefen.towniemeeting.fragments.SocialEventsFragment;
import com.syrefen.towniemeeting.fragments.SocialMediaFragment;
import com.syrefen.towniemeeting.fragments.SpeakersFragment;
import com.syrefen.towniemeeting.fragments.TuitionFragment;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.ExhibitorCategory;
import com.syrefen.towniemeeting.models.Speaker;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LoginFragment.LoginDialogListener, FeedbackFragment.FeedbackDialogListener {
    /**
     * Bundle key for the selected drawer item. onSaveInstanceState writes it and onCreate reads it
     * back after recreation.
     */
    private static final String NAV_ITEM_ID = "navItemId";
    /**
     * Holds views added through addAppBarExtraView. navigate empties it before each fragment swap,
     * so views from the previous section don't stay in the app bar.
     */
    public LinearLayout mAppBarExtraViewLayout;
    public final static int QR_SCAN = 1;

    /**
     * Durations in milliseconds. ONE_DAY is 24 × 60 × 60 × 1000 = 86,400,000 and is the refresh
     * interval that getAllEventData checks.
     */
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long ONE_HOUR   = 60 * ONE_MINUTE;
    public static final long ONE_DAY    = 24 * ONE_HOUR;
    /**
     * A month is counted as 30 days, 2,592,000,000 ms. The product 30*24 is an int, and
     * multiplying it by the long ONE_HOUR gives a long.
     */
    public static final long ONE_MONTH =30*24 * ONE_HOUR;

    /**
     * Runs the delayed drawer actions: navigation and opening the feedback dialog.
     */
    private final Handler mDrawerActionHandler = new Handler();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    /**
     * Menu id of the section now shown. It is saved across recreation and passed to navigate again
     * once a download finishes, so the current section is rebuilt.
     */
    private int mNavItemId;
    /**
     * 250 ms gives the drawer time to close before a fragment swap or dialog starts.
     */
    private static final long DRAWER_CLOSE_DELAY_MS = 250;

    /**
     * Shared by the asynchronous callbacks in getEventSpeakers and getCourse and never closed
     * here. It is created in onCreate, so it exists before onResume starts any download.
     */
    private CoursesDatabase coursesDatabase;

    /**
     * Non-null only while a download is in progress. It is cleared by showEventDataDownloadError
     * at once, or by finishEventDataDownload after its 3,000 ms delay.
     */
    private ProgressDialog statusDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup drawer view
        if (savedInstanceState == null) {
            // A fresh launch opens the About section.
            mNavItemId = R.id.item_about;
        } else {
            // Restores the section that was showing before the activity was recreated.
            mNavItemId = savedInstanceState.getInt(NAV_ITEM_ID);
        }
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Checks the current item so the drawer highlights the section on screen.
            navigationView.getMenu().findItem(mNavItemId).setChecked(true);
        }

        // Setup toggle to display hamburger icon with nice animation
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Brings the hamburger icon into line with the drawer's present open or closed state.
        mDrawerToggle.syncState();

        mAppBarExtraViewLayout = (LinearLayout) findViewById(R.id.appBarExtraViewLayout);

        // On a fresh start navigate adds the first fragment. After recreation the FragmentManager
        // restores the fragment itself, so only the title, analytics and Crashlytics key are
        // reapplied.
        if (savedInstanceState == null) {
            navigate(mNavItemId);
        }
        else {
            setTitle(mNavItemId);
        }


        // The footer and the feedback button both open the feedback dialog. The null checks let a
        // layout without either view still load.
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
        if (footerLayout != null) {
            footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    // Same delayed open as the feedback button, so the dialog appears after the
                    // drawer has closed.
                    mDrawerActionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFeedbackDialog();
                        }
                    }, DRAWER_CLOSE_DELAY_MS);
                }
            });
        }

        Button feedbackButton = (Button) findViewById(R.id.feedbackButton);
        if (feedbackButton != null) {
            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    mDrawerActionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFeedbackDialog();
                        }
                    }, DRAWER_CLOSE_DELAY_MS);
                }
            });
        }

        // Created last in onCreate. onResume, which can start the download that uses it, runs
        // after onCreate.
        coursesDatabase = new CoursesDatabase(this);
    }


    /**
     * Replaces the container's fragment with a new instance for the given menu id, under a tag
     * named after the section. An id that matches no case replaces nothing, but setTitle still
     * runs.
     */
    private void navigate(int id) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Must run before the new fragment is attached, so views added by the old section are gone
        // before the new one adds its own.
        resetAppBarExtraViews();

        switch(id) {
            case R.id.item_about: {
                fragmentManager.beginTransaction().replace(R.id.container, AboutFragment.newInstance(), "about").commit();
                break;
            }
            case R.id.item_social_events: {
                fragmentManager.beginTransaction().replace(R.id.container, SocialEventsFragment.newInstance(), "socialevents").commit();
                break;
            }
            case R.id.item_schedule: {
                fragmentManager.beginTransaction().replace(R.id.container, ScheduleFragment.newInstance(), "schedule").commit();
                break;
            }
            case R.id.item_speakers: {
                fragmentManager.beginTransaction().replace(R.id.container, SpeakersFragment.newInstance(), "speakers").commit();
                break;
            }
            case R.id.item_exhibitors:{
                fragmentManager.beginTransaction().replace(R.id.container, ExhibitorsFragment.newInstance(), "exhibitors").commit();
                break;
            }
            case R.id.item_social_media:{
                fragmentManager.beginTransaction().replace(R.id.container, SocialMediaFragment.newInstance(), "socialmedia").commit();
                break;
            }
            case R.id.item_hotel:{
                fragmentManager.beginTransaction().replace(R.id.container, HotelFragment.newInstance(), "hotel").commit();
                break;
            }
            case R.id.item_tuition:{
                fragmentManager.beginTransaction().replace(R.id.container, TuitionFragment.newInstance(), "tuition").commit();
                break;
            }
            case R.id.item_review_event:{
                fragmentManager.beginTransaction().replace(R.id.container, ReviewFragment.newInstance("-1"), "reviewevent").commit();
                break;
            }
            case R.id.item_scavenger_hunt:{
                fragmentManager.beginTransaction().replace(R.id.container, ScavengerHuntFragment.newInstance(), "scavengerhunt").commit();
                break;
            }
        }

        // Runs for every id. For an unmatched id, mTitle keeps its previous value.
        setTitle(id);
    }


    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        // Items with no id report 0 and are ignored. mNavItemId changes at once, so state saved
        // during the 250 ms delay already records the new section.
        if (menuItem.getItemId() > 0) {
            mNavItemId = menuItem.getItemId();
            menuItem.setChecked(true);

            mDrawerLayout.closeDrawer(GravityCompat.START);

            mDrawerActionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigate(menuItem.getItemId()); // Switch to the fragment on a delay
                }
            }, DRAWER_CLOSE_DELAY_MS);
        }

        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    @Override
    public void setTitle(int id) {
        switch(id) {
            case R.id.item_about: {
                // The About title is the event_description that getEventInfo stores. Until the
                // first successful download, the string resource is used.
                SharedPreferences settings = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
                mTitle = settings.getString("event_description", getString(R.string.title_section_about));
                break;
            }
            case R.id.item_social_events:{
                mTitle = getString(R.string.title_section_social_events);
                break;
            }
            case R.id.item_schedule:{
                mTitle = getString(R.string.title_section_schedule);
                break;
            }
            case R.id.item_speakers:{
                mTitle = getString(R.string.title_section_speakers);
                break;
            }
            case R.id.item_exhibitors:{
                mTitle = getString(R.string.title_section_exhibitors);
                break;
            }
            case R.id.item_social_media:{
                mTitle = getString(R.string.title_section_social_media);
                break;
            }
            case R.id.item_hotel:{
                mTitle = getString(R.string.title_section_hotel);
                break;
            }
            case R.id.item_tuition:{
                mTitle = getString(R.string.title_section_tuition);
                break;
            }
            case R.id.item_review_event:{
                mTitle = getString(R.string.title_section_review_event);
                break;
            }
            case R.id.item_scavenger_hunt:{
                mTitle = getString(R.string.title_section_scavenger_hunt);
                break;
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }

        // Analytics
        Tracker t = ((MainApplication) getApplication()).getTracker();
        t.setScreenName(mTitle.toString());
        t.send(new HitBuilders.AppViewBuilder().build());

        // Crashlytics
        Crashlytics.getInstance().core.setString("current_page", mTitle.toString());
    }

    @Override
    public void onLoginSuccessful(AppCompatDialogFragment dialog) {

    }

    @Override
    public void onLoginCanceled(AppCompatDialogFragment dialog) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();

        // The hamburger press is handed to the toggle, which opens or closes the drawer.
        if (id == R.id.home) { // The home or hamburger icon was pressed
            retValue = mDrawerToggle.onOptionsItemSelected(item);
        } else if (id == R.id.action_get_info) {
            // Forces a download whatever the age of last_update, unless one is already running.
            getAllEventData(true);
        }
        else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, back will close it
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Otherwise, it may return to the previous fragment stack
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save currently selected nav item id
        outState.putInt(NAV_ITEM_ID, mNavItemId);
    }

    private void resetAppBarExtraViews() {
        // Unlike addAppBarExtraView, this has no null check. It relies on onCreate having looked
        // up the layout before the first navigate.
        mAppBarExtraViewLayout.removeAllViews();
    }

    /**
     * Lets the current section add views to the app bar. They stay until the next navigate call
     * clears them.
     */
    public void addAppBarExtraView(View v) {
        if (mAppBarExtraViewLayout != null) {
            mAppBarExtraViewLayout.addView(v);
        }
    }

    private void openFeedbackDialog() {
        FeedbackFragment feedbackFragment = new FeedbackFragment();
        // The listener is set on the field directly, so onFeedbackSent is called back on this
        // activity.
        feedbackFragment.mListener = this;
        feedbackFragment.show(getFragmentManager(), "feedback");
    }

    @Override
    public void onFeedbackSent() {
        // Called through FeedbackDialogListener once the dialog reports that the feedback was
        // sent.
        Toast.makeText(this, "Your feedback has been submitted. Please allow us time to respond accordingly....", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        // Restores a stored login and loads the member's profile, which also registers the device.
        User.checkUserProfile(this);
        // Runs on every resume. The one-day check inside keeps most resumes from downloading
        // anything.
        getAllEventData(false);

        // Clear Badge on app open
        ShortcutBadger.applyCount(this, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Downloads when forced or when last_update is at least ONE_DAY old. A last_update of
     * 86,400,000 ms ago qualifies. A missing last_update reads as 0, so the first launch always
     * downloads and shows the "Downloading" text instead of "Updating". The dialog is
     * indeterminate and can't be cancelled. Only a completed schedule step moves last_update
     * forward. While a download's dialog is up, no second download starts.
     */
    private void getAllEventData(final boolean forceUpdate) {
        SharedPreferences settings = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        final long currentTime = new Date().getTime();
        final long lastUpdate = settings.getLong("last_update", 0);

        // Download when forced or when the last update is at least a day old, unless one is running
        if (statusDialog == null && (forceUpdate || (currentTime - lastUpdate) >= ONE_DAY)) {
            if (lastUpdate <= 0) {
                statusDialog = ProgressDialog.show(MainActivity.this, "Please wait...",
                        "Downloading Event Information", true, false);
            } else {
                statusDialog = ProgressDialog.show(MainActivity.this, "Please wait...",
                        "Updating Event Information", true, false);
            }

            // Starts the download chain. Every step's failure path clears statusDialog, and the
            // finish step clears it as well.
            getEventInfo();
        }
    }

    /**
     * Reads the first EventInfo row as a positional array and stores it in preferences. Index 0 is
     * the short description, 1–3 are the long, social events and tuition texts, 6 is the event id
     * (default 0) and 7 is the start date. It then updates the drawer and moves on to
     * getExhibitors.
     */
    private void getEventInfo() {
        RequestParams params = new RequestParams();
        RestClient client = new RestClient(this);
        final SharedPreferences settings = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        client.get("jGetTMEventInfo", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                SharedPreferences.Editor editor = settings.edit();

                JsonArray t = response.getAsJsonArray("EventInfo").get(0).getAsJsonArray();

                // Event Description
                String eventDescription = JsonUtility.parseHtml(t, 0);

                // Event Long Description
                String eventLongDescription = JsonUtility.parseHtmlandDecodeOnly(t, 1);

                // Event Social Events Description
                String eventSocialEventsDescription = JsonUtility.parseHtmlandDecodeOnly(t, 2);

                // Event Tuition Description
                String eventTuitionDescription = JsonUtility.parseHtmlandDecodeOnly(t, 3);

                // Event Start Date
                String eventStartDate = JsonUtility.parseDate(t, 7, new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH), TimeZone.getTimeZone("MST"));

                // Event id
                int eventId = JsonUtility.parseInt(t, 6, 0);

                editor.putString("event_description", eventDescription);
                editor.putString("event_long_description", eventLongDescription);
                editor.putString("event_social_events_description", eventSocialEventsDescription);
                editor.putString("event_tuition_description", eventTuitionDescription);
                editor.putString("event_start_date", eventStartDate);
                editor.putInt("event_id", eventId);
                // commit writes synchronously, so event_description is stored before the next
                // navigate re-reads it through setTitle.
                editor.commit();

                Date currentTime = Calendar.getInstance().getTime();

                NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
                Menu menu = navigationView.getMenu();

                // Hide event-day items until the event has started
                if (eventStartDate(eventStartDate).after(currentTime)) {
                    menu.findItem(R.id.item_scavenger_hunt).setVisible(false);
                    menu.findItem(R.id.item_review_event).setVisible(false);
                } else {
                    menu.findItem(R.id.item_scavenger_hunt).setVisible(true);
                    menu.findItem(R.id.item_review_event).setVisible(true);
                }

                // The next step starts only after a successful response, so one failed call stops
                // the rest of the chain.
                getExhibitors();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Event Info Failed");
                showEventDataDownloadError();
            }
        });
    }

    /**
     * Replaces the whole exhibitors table with the server's sponsor list, then continues with the
     * categories.
     */
    private void getExhibitors() {
        final ExhibitorsDatabase exhibitorsDatabase = new ExhibitorsDatabase(this);

        RequestParams params = new RequestParams();
        RestClient client = new RestClient(this);

        client.get("jGetAllTMSponsors", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // The table is dropped only inside onSuccess, so a failed request leaves the
                // previous exhibitors in place.
                exhibitorsDatabase.dropTable(null);

                JsonArray sponsorsArray = response.getAsJsonArray("Sponsors");
                exhibitorsDatabase.parseExhibitors(sponsorsArray);
                exhibitorsDatabase.close();
                getExhibitorCategories();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Exhibitor Categories Failed");
                showEventDataDownloadError();
            }
        });
    }

    /**
     * Replaces the categories table and then links exhibitors to each category through
     * mapExhibitors.
     */
    private void getExhibitorCategories() {
        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(this);

        RequestParams params = new RequestParams();
        RestClient client = new RestClient(this);

        client.get("jGetAllTMSponsorCategories", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                exhibitorCategoriesDatabase.dropTable(null);

                JsonArray categoriesArray = response.getAsJsonArray("Categories");
                exhibitorCategoriesDatabase.parseExhibitorCategories(categoriesArray);
                exhibitorCategoriesDatabase.close();
                mapExhibitors();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Exhibitor Categories Failed");
                showEventDataDownloadError();
            }
        });
    }

    /**
     * Reads back the categories just stored and starts one request for each. The requests are not
     * awaited. getEventSchedule starts at once, so category results can arrive after the download
     * is marked done. With no categories, the loop is skipped and the schedule is still fetched.
     */
    private void mapExhibitors() {
        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(this);

        ArrayList<Object> categories = exhibitorCategoriesDatabase.getAllExhibitorCategories();
        exhibitorCategoriesDatabase.close();

        final int cCount = categories.size();
        if (cCount > 0) {
            for (int i = 0; i < cCount; i++) {
                ExhibitorCategory cat = (ExhibitorCategory) categories.get(i);
                getExhibitorsForCategory(cat);
            }
        }
        getEventSchedule();
    }

    /**
     * Fetches the sponsors of one category and attaches them to it. Each call opens its own
     * database helper, which onSuccess closes.
     */
    private void getExhibitorsForCategory(final ExhibitorCategory category) {
        final ExhibitorCategoriesDatabase exhibitorCategoriesDatabase = new ExhibitorCategoriesDatabase(this);

        RequestParams params = new RequestParams();
        params.add("categoryID", category.categoryId);
        RestClient client = new RestClient(this);

        client.get("jGetTMSponsorsByCategoryID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray exhibitorsArray = response.getAsJsonArray("SponsorsByCategory");
                exhibitorCategoriesDatabase.parseExhibitorsToCategory(category, exhibitorsArray);
                exhibitorCategoriesDatabase.close();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Speakers Failed");
                showEventDataDownloadError();
            }
        });
    }

    /**
     * Replaces the speakers table and parses the response's course list into coursesDatabase. It
     * then copies speaker details onto each stored course and starts a detail request per course.
     */
    private void  getEventSpeakers() {
        final SpeakersDatabase speakersDatabase = new SpeakersDatabase(this);

        RequestParams params = new RequestParams();
        RestClient client = new RestClient(this);

        client.get("jGetAllTMSpeakers", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // Get the speakers
                speakersDatabase.dropTable(null);

                JsonArray speakersArray = response.getAsJsonArray("Speakers");
                Log.d("SPEAKERS", speakersArray.toString());

                speakersDatabase.parseSpeakers(speakersArray);

                JsonArray coursesArray = response.getAsJsonArray("Courses");
                coursesDatabase.parseCourses(coursesArray);

                // Reads back every stored course, including those just parsed, so each gets its
                // speaker details and a getCourse request.
                ArrayList<Course> courses = coursesDatabase.getAllCourses();
                // Copies the speaker's image and name onto each course, then fetches its details. A
                // missing speaker or null field leaves the course's own value.
                for (Course course: courses) {
                    Speaker speaker = speakersDatabase.getSpeaker(course.speakerId);

                    Log.d("COURSES", coursesArray.toString());

                    if (speaker != null) {
                        if (speaker.image != null) {
                            course.speakerImage = speaker.image;
                        }

                        if (speaker.name != null) {
                            course.speaker = speaker.name;
                        }
                    }

                    // Saves the merged speaker fields before the detail request, whose reply
                    // overwrites the course with the server's details.
                    coursesDatabase.updateCourse(course);
                    getCourse(course);
                }
                // Closed after the loop because getSpeaker is needed for each course. The
                // getCourse callbacks use only coursesDatabase.
                speakersDatabase.close();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Speakers Failed");
                showEventDataDownloadError();
            }
        });
    }

    /**
     * Replaces the schedule items table, then hands off to getEventCourses.
     */
    private void getEventSchedule() {
        final ScheduleItemsDatabase scheduleItemsDatabase = new ScheduleItemsDatabase(this);

        RequestParams params = new RequestParams();
        RestClient client = new RestClient(this);

        client.get("jGetAllTMScheduleItems", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // Dropped only on success, so a failed fetch keeps the previous schedule.
                scheduleItemsDatabase.dropTable(null);

                JsonArray itemsArray = response.getAsJsonArray("ScheduleItems");
                scheduleItemsDatabase.parseScheduleItems(itemsArray);
                scheduleItemsDatabase.close();
                getEventCourses();
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Schedule Failed");
                showEventDataDownloadError();
            }
        });
    }

    private void getEventCourses() {
        // Runs before the speaker fetch. last_update moves forward and the 3,000 ms dismissal is
        // scheduled while speakers and courses are still loading. If that fetch fails within the
        // delay, showEventDataDownloadError clears statusDialog and the delayed navigate is
        // skipped.
        finishEventDataDownload();

        // The course details are fetched by getEventSpeakers, once it has stored this download's
        // course list.
        getEventSpeakers();
    }

    /**
     * Stamping last_update with now means a resume within the next 86,400,000 ms skips the
     * download. The dialog then shows a success message for 3,000 ms before it closes.
     */
    private void finishEventDataDownload() {
        final SharedPreferences settings = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("last_update", new Date().getTime());
        editor.commit();

        if (statusDialog != null) {
            statusDialog.setMessage("All Event Info Downloaded Successfully");

            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // The null check covers an error path that already dismissed the
                            // dialog during the delay.
                            if (statusDialog != null) {
                                statusDialog.dismiss();
                                statusDialog = null;

                                // Re-creates the current section so its fragment loads the newly
                                // stored data.
                                navigate(mNavItemId);
                            }
                        }
                    },
                    3000);
        }
    }

    /**
     * Clearing statusDialog lets the next resume or "get info" action try again. last_update is
     * left alone, so an early failure is retried on the next resume.
     */
    private void showEventDataDownloadError() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }

        Toast.makeText(this, "There was a problem downloading the event information. Please try again later.", Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches one course's details by courseId and stores the parsed result. A failure is ignored
     * and leaves the stored course as it was.
     */
    public void getCourse(final Course course) {

        Log.d("Townie", "Get Course (MAIN): "+ course.courseId);
        RequestParams params = new RequestParams();
        params.put("courseID", course.courseId);
        RestClient client = new RestClient(this);

        client.get("jGetTMCourseByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray courseDetails = response.getAsJsonArray("CourseDetails");
                Course c = coursesDatabase.parseCourse(courseDetails);

                // A course the server no longer has comes back with no rows, and c is null.
                if (c != null) {
                    coursesDatabase.updateCourse(c);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Parses a string written with the same pattern getEventInfo uses: an abbreviated English
     * month, day, year and a 24-hour time with no colon. Any exception, including one from a null
     * string, is logged, and the current time is returned instead.
     */
    private Date eventStartDate(String startDate) {
        Date date;

        try {
            date = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH).parse(startDate);
        } catch (Exception e) {
            Log.d("Townie", e.toString());
            date = new Date();
        }

        return date;
    }
}
