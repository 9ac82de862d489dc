/*
 * Shows the details of one course passed in through the intent, first from that parcel and then
 * again after the server's copy replaces it. From this screen the user can open the speaker,
 * review the course, claim credit or add the course to the calendar. setupCourseView is the single
 * render step, and it also dismisses the shared statusDialog, so the course fetch ends by calling
 * it; the member-data fetch ends with closeDialog instead. Claiming credit goes through
 * isLoggedIn, which opens a login dialog when needed; a successful login then loads member data,
 * and the user taps claim again. The start and end dates used for enabling buttons and for the
 * calendar are parsed from the course's text fields.
 */
package com.syrefen.towniemeeting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.SpeakersDatabase;
import com.syrefen.towniemeeting.fragments.ClaimCreditFragment;
import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.syrefen.towniemeeting.models.Course;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for both the login and the claim-credit dialogs, which report back through
 * the callbacks near the end of the class.
 */
public class CourseActivity extends AppCompatActivity implements LoginFragment.LoginDialogListener, ClaimCreditFragment.ClaimCreditDialogListener {
  /**
   * Intent extra key holding the Parcelable course; reviewCourse reuses it when handing the course
   * to ReviewActivity.
   */
  public static final String COURSE = "com.syrefen.towniemeeting.COURSE";

  private LinearLayout courseLayout;
  private LinearLayout courseSpeakerLayout;
  private TextView courseName;
  private TextView courseSpeaker;
  private TextView courseDateTimeLocation;
  private CircleImageView courseSpeakerImage;
  private TextView courseDescription;
  private Button courseClaimCredit;
  private Button courseReviewCourse;

  private CoursesDatabase coursesDatabase;
  private SpeakersDatabase speakersDatabase;

  /**
   * Single progress dialog shared by the course fetch and the member-data fetch; it is set to null
   * whenever it is dismissed, so later checks can tell whether one is showing.
   */
  private ProgressDialog statusDialog;

  /**
   * Starts as the intent's copy and is replaced by the parsed server reply in getCourse, so
   * readers should go through this field rather than keep their own reference.
   */
  public Course course;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_course);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    courseLayout = (LinearLayout) findViewById(R.id.CourseLayout);
    courseSpeakerLayout = (LinearLayout) findViewById(R.id.CourseSpeakerLayout);
    courseName = (TextView) findViewById(R.id.CourseName);
    courseSpeaker = (TextView) findViewById(R.id.CourseSpeaker);
    courseDateTimeLocation = (TextView) findViewById(R.id.CourseDateTimeLocation);
    courseDescription = (TextView) findViewById(R.id.CourseDescription);
    courseSpeakerImage = (CircleImageView) findViewById(R.id.CourseSpeakerImage);
    courseClaimCredit = (Button) findViewById(R.id.CourseClaimCredit);
    courseReviewCourse = (Button) findViewById(R.id.CourseReviewCourse);

    coursesDatabase = new CoursesDatabase(this);
    speakersDatabase = new SpeakersDatabase(this);

    // Later lines read course.courseId directly, so the intent is expected to carry this extra.
    course = getIntent().getParcelableExtra(COURSE);

    // Renders the intent's copy right away, so the screen is filled while the server request runs.
    setupCourseView();

    // Refresh the course details from the server
    getCourse();

    // Get tracker.
    Tracker t = ((MainApplication) getApplication()).getTracker();
    // Set screen name.
    t.setScreenName("Course - " + course.courseId);
    // Send a screen view.
    t.send(new HitBuilders.AppViewBuilder().build());
    // Tags crash reports with the same screen name that is sent to analytics.
    Crashlytics.getInstance().core.setString("current_page", "Course - " + course.courseId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_course, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays true only for the Up branch; every other item ends up with the superclass result.
    boolean retval = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          // This activity is NOT part of this app's task, so create a new task
          // when navigating up, with a synthesized back stack.
          TaskStackBuilder.create(this)
              // Add all of this activity's parents to the back stack
              .addNextIntentWithParentStack(upIntent)
              // Navigate up to the closest parent
              .startActivities();
        } else {
          // This activity is part of this app's task, so simply
          // navigate up to the logical parent activity.
          onBackPressed();
        }
        break;
      // Opens the calendar editor and then, by falling through, also lets the superclass handle
      // the item and supply the return value.
      case R.id.action_add_to_calendar:
        sendToCalendar();
        // falls through to the default handling
      default:
        retval = super.onOptionsItemSelected(item);
    }
    return retval;
  }

  /**
   * Asks the server for the current course details; the dialog shown here is closed by
   * setupCourseView in onFinish, whether the request succeeded or failed.
   */
  public void getCourse() {
    Log.d("Townie", "Get Course: " + course.courseId);
    RequestParams params = new RequestParams();
    params.put("courseID", course.courseId);

    final Context activity = this;
    RestClient client = new RestClient(this);
    setupCourseView();
    // Indeterminate and not cancelable, so the user waits until onFinish removes it.
    statusDialog = ProgressDialog.show(activity, "Please wait...", "Getting Course Information", true, false);
    client.get("jGetTMCourseByID", params, new RestClientResponseHandler() {
      @Override
      public void onSuccess(JsonObject response) {
        JsonArray courseDetails = response.getAsJsonArray("CourseDetails");
        // On failure this assignment is skipped and the intent's copy stays on screen.
        course = coursesDatabase.parseCourse(courseDetails);
      }

      @Override
      public void onFailure() {
        Log.d("Townie", "Get Course Failed");
        Toast.makeText(activity, "There was a problem getting the course information. Please try again later.", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onFinish() {
        super.onFinish();
        // Runs after onSuccess or onFailure, redrawing with whichever course is now held and
        // dismissing the progress dialog.
        setupCourseView();
      }
    });
  }

  /**
   * Dismisses any progress dialog first. It then either fills the views, or hides the whole course
   * layout when there is no course or its name is empty.
   */
  private void setupCourseView() {
    if (statusDialog != null) {
      statusDialog.dismiss();
      statusDialog = null;
    }

    if (course != null && !course.name.isEmpty()) {
      courseName.setText(course.name);
      courseSpeaker.setText(course.speaker);
      courseDateTimeLocation.setText(String.format("%s %s - %s", course.date, course.time, course.location.isEmpty() ? "Location N/A" : course.location));
      courseDescription.setText(course.shortDescription);

      ImageLoader imageLoader = ImageLoader.getInstance();
      imageLoader.displayImage(course.speakerImage, courseSpeakerImage);

      courseLayout.setVisibility(View.VISIBLE);

      // The speaker is looked up in the local speakers database at render time and captured by the
      // click listener below.
      final Speaker speaker = speakersDatabase.getSpeaker(course.speakerId);
      final Context activity = this;
      courseSpeakerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, SpeakerActivity.class);
          intent.putExtra(SpeakerActivity.SPEAKER, speaker);
          activity.startActivity(intent);
        }
      });

      /*Reviewing the course and claiming credit stay disabled until the course has started*/
      Date currentTime = Calendar.getInstance().getTime();
      // If the start cannot be parsed, courseStartDate returns the current time, which is not
      // after currentTime, so the buttons stay enabled.
      if (courseStartDate().after(currentTime)) {
        courseReviewCourse.setEnabled(false);
        courseClaimCredit.setEnabled(false);
      }

      courseReviewCourse.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          reviewCourse();
        }
      });

      courseClaimCredit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          claimCredit();
        }
      });
    } else {
      courseLayout.setVisibility(View.GONE);
    }
  }

  private void reviewCourse() {
    Intent intent = new Intent(this, ReviewActivity.class);
    intent.putExtra(COURSE, course);
    startActivity(intent);
  }

  /**
   * When the user is not logged in, isLoggedIn has already shown the login dialog and no claim
   * dialog opens; the user taps again after logging in.
   */
  private void claimCredit() {
    if(isLoggedIn()) {
      ClaimCreditFragment claimCreditFragment = new ClaimCreditFragment();
      claimCreditFragment.show(getSupportFragmentManager(), "claimcredit");
    }
  }

  /**
   * Loads the logged-in user's member record for this course and stores one field of it on the
   * User singleton; it runs after a successful login.
   */
  private void getMemberDemographics() {
    Log.d("Dentaltown", "Get Member Demographics Info");
    RequestParams params = new RequestParams();
    params.put("userID", User.getInstance().userId);
    params.put("courseID", course.courseId);

    RestClient client = new RestClient(this);
    // Creates the shared progress dialog with no title, or only updates its message if one is
    // already showing.
    setStatusDialog(null, "Loading Member Information");

    client.get("jCEGetMemberData", params, new RestClientResponseHandler() {
      @Override
      public void onSuccess(JsonObject response) {
        Log.d("Dentaltown", response.toString());
        JsonArray memberArray = response.getAsJsonArray("Member Data");

        if(memberArray != null && memberArray.size() > 0) {
          // Each row overwrites agdNumber, so when several rows arrive, the value at index 42 of
          // the last row is the one kept.
          for(int i=0; i<memberArray.size(); i++) {
            JsonArray t = memberArray.get(i).getAsJsonArray();
            User.getInstance().agdNumber = JsonUtility.parseString(t, 42);
          }
        } else {
          Log.d("Dentaltown", "Member Array is null");
          Log.d("Dentaltown", response.toString());
        }
      }

      @Override
      public void onFailure() {
        Log.d("Dentaltown", "Get Member Demographics Info Failed");
      }

      @Override
      public void onFinish() {
        // Only closes the dialog; the course view is not redrawn here.
        closeDialog();
      }
    });
  }

  /**
   * Reports whether the user is logged in and, as a side effect, shows the login dialog when they
   * are not, so callers need no separate prompt.
   */
  private boolean isLoggedIn() {
    boolean retval = true;

    if(!User.getInstance().isLoggedIn()) {
      retval = false;
      LoginFragment loginFragment = new LoginFragment();
      loginFragment.show(getSupportFragmentManager(), "login");
    }

    return retval;
  }

  /**
   * Prefills a calendar event editor with the course times, title, description and location; the
   * event is saved from the calendar app.
   */
  private void sendToCalendar() {
    if(course != null) {
      Intent intent = new Intent(Intent.ACTION_EDIT);
      intent.setType("vnd.android.cursor.item/event");
      intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, courseStartDate().getTime());
      intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, courseEndDate().getTime());
      intent.putExtra(CalendarContract.Events.ALL_DAY, false);
      intent.putExtra(CalendarContract.Events.TITLE, course.name);
      intent.putExtra(CalendarContract.Events.DESCRIPTION, course.shortDescription);
      intent.putExtra(CalendarContract.Events.EVENT_LOCATION, course.location.isEmpty() ? "Location N/A" : course.location);

      startActivity(intent);
    }
  }

  /**
   * Joins the date and start-time text and parses them with the pattern "MMM d, yyyy HHmm" in
   * English, so a start time of "0930" gives 09:30. On any parse error it logs and falls back to
   * the current time.
   */
  private Date courseStartDate() {
    String start = course.date + " " + course.startTime;
    Date startDate;

    try {
      startDate = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH).parse(start);
    } catch (Exception ex) {
      Log.d("Townie", ex.toString());
      startDate = new Date();
    }
    return startDate;
  }

  /**
   * Uses the same parsing as courseStartDate but with endTime. If both parses fail, start and end
   * both become the current time, so a calendar event can begin and end at the same moment.
   */
  private Date courseEndDate() {
    String end = course.date + " " + course.endTime;
    Date endDate;

    try {
      endDate = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH).parse(end);
    } catch (Exception ex) {
      Log.d("Townie", ex.toString());
      endDate = new Date();
    }
    return endDate;
  }

  //region Login Functionality

  @Override
  public void onLoginSuccessful(AppCompatDialogFragment dialog) {
    // A login from the claim flow leads straight into fetching member data; the claim dialog is
    // not reopened here.
    getMemberDemographics();
  }

  @Override
  public void onLoginCanceled(AppCompatDialogFragment dialog) {

  }

  private void closeDialog() {
    if (statusDialog != null) {
      statusDialog.dismiss();
      statusDialog = null;
    }
  }

  /**
   * The title applies only when a new dialog is created; an existing dialog keeps its title and
   * just gets the new text.
   */
  public void setStatusDialog(String title, String text) {
    if (statusDialog != null) {
      statusDialog.setMessage(text);
    } else {
      statusDialog = ProgressDialog.show(this, title, text, true, false);
    }
  }

  //endregion Login Functionality

  //region Claim Credit Functionality

  @Override
  public void onConfirmLectureCodeFailed(AppCompatDialogFragment dialog) {
    // If the user is still logged in, the request itself failed, so the dialog stays open with an
    // error toast. Otherwise isLoggedIn has shown the login dialog and the claim dialog is closed.
    if(isLoggedIn()) {
      Toast.makeText(this, "There was a problem requesting credit for the course. Please try again later.", Toast.LENGTH_LONG).show();
    } else {
      dialog.dismiss();
    }
  }

  @Override
  public void onConfirmLectureCodeSuccess(AppCompatDialogFragment dialog) {
    // Closes the claim dialog before confirming success, leaving the course screen visible.
    dialog.dismiss();
    Toast.makeText(this, "Your CE credit was successfully recorded.", Toast.LENGTH_LONG).show();
  }

  //endregion Claim Credit Functionality
}
