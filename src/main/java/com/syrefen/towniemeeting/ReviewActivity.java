package com.syrefen.towniemeeting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.syrefen.towniemeeting.fragments.ReviewFragment;
import com.syrefen.towniemeeting.models.Course;

/**
 * Hosts the review form for the course passed under CourseActivity.COURSE.
 */
public class ReviewActivity extends AppCompatActivity {

    private Course course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_review);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        course = getIntent().getParcelableExtra(CourseActivity.COURSE);

        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            ReviewFragment fragment = ReviewFragment.newInstance(course.courseId);
            getSupportFragmentManager().beginTransaction().add(R.id.review_container, fragment, "review").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
