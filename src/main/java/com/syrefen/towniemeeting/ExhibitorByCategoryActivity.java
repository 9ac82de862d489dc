/*
 * Hosts one exhibitor list fragment for the category passed in the intent, and forwards that
 * category to the fragment as its arguments. The fragment is created only on first launch; after
 * recreation the fragment manager restores it, and it is found again by its tag. Screen views are
 * reported to analytics and crash reporting under the category's name.
 */
package com.syrefen.towniemeeting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.syrefen.towniemeeting.fragments.ExhibitorsListFragment;
import com.syrefen.towniemeeting.models.ExhibitorCategory;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ExhibitorByCategoryActivity extends AppCompatActivity {
    public static final String EXHIBITOR_CATEGORY = "com.syrefen.towniemeeting.EXHIBITOR_CATEGORY";

    private ExhibitorsListFragment fragment;

    private ExhibitorCategory exhibitorCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Exhibitors");
        setContentView(R.layout.activity_exhibitor_by_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The category extra is expected to be present, because its categoryName is read below for
        // tracking.
        exhibitorCategory = getIntent().getParcelableExtra(EXHIBITOR_CATEGORY);

        Bundle b = new Bundle();
        b.putParcelable(EXHIBITOR_CATEGORY, exhibitorCategory);

        // Adding the fragment only when there is no saved state keeps a restored fragment from
        // being joined by a second copy in the container.
        if (savedInstanceState == null) {
            fragment = ExhibitorsListFragment.newInstance();
            if(b != null) {
                fragment.setArguments(b);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.exhibitor_container, fragment, "exhibitor").commit();
        } else {
            // The restored fragment keeps the arguments it was created with.
            fragment = (ExhibitorsListFragment) getSupportFragmentManager().findFragmentByTag("exhibitor");
        }

        // Get tracker.
        Tracker t = ((MainApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("Exhibitor by category - " + exhibitorCategory.categoryName);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        Crashlytics.getInstance().core.setString("current_page", "Exhibitor by category - " + exhibitorCategory.categoryName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, simply closes this screen and returns to whatever is
        // beneath it on the back stack.
        finish();
        return true;
    }
}
