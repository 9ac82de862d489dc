/*
 * Shows a speaker's bio, name, photo and a tappable list of their courses, all taken from a
 * Speaker passed as a parcelable extra. Courses come from the speaker object, or from the local
 * courses database by speakerId when that list is present but empty. Each row opens CourseActivity
 * with its own Course.
 */
package com.syrefen.towniemeeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.Speaker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class SpeakerActivity extends AppCompatActivity {

    /**
     * Intent extra key for the Speaker parcelable; without it setupSpeaker fills in nothing.
     */
    public static final String SPEAKER = "com.syrefen.towniemeeting.SPEAKER";

    private Speaker speaker;

    private TextView speakerBioTextView;
    private TextView speakerNameTextView;
    private CircleImageView speakerImageView;
    private ViewGroup coursesContainer;

    private CoursesDatabase coursesDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        speaker = intent.getParcelableExtra(SPEAKER);

        speakerBioTextView = (TextView) findViewById(R.id.SpeakerBio);
        speakerNameTextView = (TextView) findViewById(R.id.SpeakerName);
        speakerImageView = (CircleImageView) findViewById(R.id.SpeakerImage);
        coursesContainer = (ViewGroup) findViewById(R.id.SpeakerCoursesContainer);

        coursesDatabase = new CoursesDatabase(this);

        setupSpeaker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean defaultAction;

        switch (id) {
            // Up simply goes back to the previous screen, without rebuilding a parent stack.
            case android.R.id.home:
                onBackPressed();
                defaultAction = true;
                break;
            default:
                defaultAction = super.onOptionsItemSelected(item);
                break;
        }

        return defaultAction;
    }

    /**
     * Called once, from onCreate. Course rows are appended to coursesContainer without clearing it
     * first.
     */
    private void setupSpeaker() {
        if (speaker != null) {
            // An empty bio shows a fixed placeholder instead of blank text.
            speakerBioTextView.setText(speaker.bio.isEmpty() ? "No information has been provided for this speaker." : speaker.bio);
            speakerNameTextView.setText(speaker.name);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The shared ImageLoader instance fetches speaker.image into the circular view.
            imageLoader.displayImage(speaker.image, speakerImageView);

            // Get speaker's courses
            if (speaker.courses != null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A null course list skips the course section entirely, while an empty list
                // triggers a lookup in the local database. A speaker with no stored courses, or
                // with a null speakerId, gets an empty list and no rows.
                if (speaker.courses.size() <= 0) {
                    speaker.courses = coursesDatabase.getAllCoursesBySpeaker(speaker.speakerId);
                }

                for (int i = 0; i < speaker.courses.size(); i++) {
                    // Declared final so the click listener below captures this row's course; each
                    // row opens its own course.
                    final Course currentCourse = speaker.courses.get(i);
                    View courseView;
                    courseView = inflater.inflate(R.layout.list_course, null);
                    TextView courseTitle = (TextView) courseView.findViewById(R.id.CourseTitle);
                    // Prefixes a bullet, so a course named "Intro" shows as "• Intro".
                    courseTitle.setText(String.format("\u2022 %s", currentCourse.name));
                    coursesContainer.addView(courseView);

                    final SpeakerActivity activity = this;
                    courseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, CourseActivity.class);
                            intent.putExtra(CourseActivity.COURSE, currentCourse);
                            activity.startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
