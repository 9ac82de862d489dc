/*
 * Shows one social event's name, date/time/location line and HTML description, and can hand the
 * event to the device calendar. The event arrives either as a parcelable under EVENT or as a bare
 * id under EVENT_ID. onCreate renders whatever is already known, then getSocialEvent fetches the
 * full record from the server and replaces socialevent on success. setupEventView is the single
 * render step and also dismisses the progress dialog, so it runs before the request starts and
 * again in onFinish. The calendar action turns the event's date and its start and end times into
 * epoch milliseconds.
 */
package com.syrefen.towniemeeting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syrefen.towniemeeting.database.SocialEventsDatabase;
import com.syrefen.towniemeeting.models.SocialEvent;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SocialEventActivity extends AppCompatActivity {

    /**
     * Intent extra keys: a caller passes either a full event under EVENT or just its id under
     * EVENT_ID.
     */
    public static final String EVENT = "com.syrefen.towniemeeting.EVENT";
    public static final String EVENT_ID = "com.syrefen.towniemeeting.EVENT_ID";

    private TextView eventName;
    private TextView eventDateTimeLocation;
    private WebView eventDescription;
    private ImageView eventImage;

    /**
     * The event being displayed. It is null until one is passed in or fetched, and getSocialEvent
     * overwrites it with the parsed server response.
     */
    public SocialEvent socialevent;
    private LinearLayout socialEventLayout;
    private SocialEventsDatabase socialEventsDatabase;

    /**
     * Set only when no parcelable event was passed, so it is then the only source of the id for
     * the request and the page name.
     */
    private String passedEventId;
    /**
     * Non-null only while a fetch is in progress; setupEventView dismisses and clears it.
     */
    private ProgressDialog statusDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        socialEventLayout = (LinearLayout) findViewById(R.id.SocialEventLayout);
        eventName = (TextView) findViewById(R.id.EventName);
        eventDateTimeLocation = (TextView) findViewById(R.id.EventDateTimeLocation);
        eventDescription = (WebView) findViewById(R.id.EventDescription);
        socialEventsDatabase = new SocialEventsDatabase(this);

        // Retrieve the event object passed from the previous activity
        Intent intent = getIntent();
        socialevent = intent.getParcelableExtra(SocialEventActivity.EVENT);
        // Fall back to the bare id when no event object was passed; the layout then stays hidden
        // until the fetch returns.
        if (socialevent == null) {
            passedEventId = intent.getExtras().getString(SocialEventActivity.EVENT_ID);
        }

        // Render right away with the passed event, if any; with only an id, socialevent is null
        // and the layout is hidden.
        setupEventView();

        getSocialEvent();

        // Analytics for tracking screen views
        Tracker t = ((MainApplication) getApplication()).getTracker();
        String pageId = socialevent == null ? passedEventId : socialevent.eventId;
        t.setScreenName("Social Event - " + pageId);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Crashlytics logging
        Crashlytics.getInstance().core.setString("current_page", "Social Event - " + pageId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_course, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean defaultAction;

        switch (id) {
            // Opens the calendar editor but still lets the superclass decide the return value.
            case R.id.action_add_to_calendar:
                sendToCalendar();
                defaultAction = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                defaultAction = true;
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When Up should recreate the task, the parent chain is started fresh; otherwise
                // going back returns to the screen beneath.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    onBackPressed();
                }
                break;
            default:
                defaultAction = super.onOptionsItemSelected(item);
                break;
        }

        return defaultAction;
    }

    /**
     * Requests the event by "itemID" from jGetTMScheduleItemByID. With only a bare id, that id is
     * sent; with a passed event and no bare id, the event's eventId is sent. A non-cancelable
     * progress dialog stays up until onFinish re-renders and dismisses it.
     */
    public void getSocialEvent() {
        RequestParams params = new RequestParams();
        if (socialevent == null) {
            params.put("itemID", passedEventId);
            Log.d("Townie", "Get  Event from object: " + passedEventId);
        } else if (passedEventId == null) {
            Log.d("Townie", "Get  Event from string: " + socialevent.eventId);
            params.put("itemID", socialevent.eventId);
        }
        final RestClient client = new RestClient(SocialEventActivity.this);
        // Runs before the new dialog is shown so that any earlier dialog is dismissed and its
        // reference is not overwritten.
        setupEventView();
        statusDialog = ProgressDialog.show(this, "Please wait...", "Getting Course Information", true, false);

        final SocialEventActivity activity = this;
        client.get("jGetTMScheduleItemByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray eventDetails = response.getAsJsonArray("ScheduleItemDetails");
                // On success the displayed event becomes whatever parseSocialEvent returns for the
                // ScheduleItemDetails array; on failure the previous event stays in place.
                socialevent = socialEventsDatabase.parseSocialEvent(eventDetails);
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Event Failed");
                Toast.makeText(activity, "There was a problem getting the event information. Please try again later.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                // onFinish re-renders after both success and failure, and that render also
                // dismisses the progress dialog.
                super.onFinish();
                setupEventView();
            }
        });
    }

    /**
     * Renders socialevent into the views. Because it runs on every state change, it first
     * dismisses any pending progress dialog.
     */
    private void setupEventView() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }

        // An event with no name is treated like no event, so the whole layout is hidden rather
        // than showing blanks.
        if (socialevent == null || socialevent.eventName.isEmpty()) {
            socialEventLayout.setVisibility(View.GONE);
        } else {
            eventName.setText(socialevent.eventName);
            // The location gets a " - " prefix only when present: time "7:00 PM" and location
            // "Hall" give "... 7:00 PM  - Hall". An empty location leaves a trailing space.
            eventDateTimeLocation.setText(String.format("%s %s %s", socialevent.eventDate, socialevent.eventTime, socialevent.eventLocation.isEmpty() ? "" : " - " + socialevent.eventLocation));
            // The description is HTML and is loaded into the WebView as UTF-8 text.
            eventDescription.loadData(socialevent.eventDescription, "text/html; charset=UTF-8", null);
            socialEventLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the system calendar's new-event editor, prefilled from the current event; does nothing
     * when no event is loaded.
     */
    private void sendToCalendar() {
        if (socialevent != null) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, socialeventStartDate().getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, socialeventEndDate().getTime());
            intent.putExtra(CalendarContract.Events.ALL_DAY, false);
            intent.putExtra(CalendarContract.Events.TITLE, socialevent.eventName);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, socialevent.eventDescription);
            // The calendar gets a placeholder text when no location is known.
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, socialevent.eventLocation.isEmpty() ? "Location N/A" : socialevent.eventLocation);
            startActivity(intent);
        }
    }

    /**
     * Joins eventDate and eventStartTime and parses them as "MMM d, yyyy HHmm" with English month
     * names in the device's default time zone; a start time of "1930" yields 19:30 on that day.
     * Any parse failure is logged and falls back to the current time, so the entry always has a
     * start.
     */
    private Date socialeventStartDate() {
        String dateTime = socialevent.eventDate + " " + socialevent.eventStartTime;
        Date date;
        try {
            date = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH).parse(dateTime);
        } catch (Exception e) {
            Log.d("Townie", e.toString());
            date = new Date();
        }
        return date;
    }

    /**
     * Parses the same way as the start date but uses eventEndTime; on failure the end also becomes
     * the current time.
     */
    private Date socialeventEndDate() {
        String dateTime = socialevent.eventDate + " " + socialevent.eventEndTime;
        Date date;
        try {
            date = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH).parse(dateTime);
        } catch (Exception e) {
            Log.d("Townie", e.toString());
            date = new Date();
        }
        return date;
    }
}
