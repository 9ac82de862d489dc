/*
 * Starts the app and prints the action bar title, the visible drawer items, the latest toast and
 * the About text to standard output. It then draws the whole window into
 * target/screenshots/start.png, and native graphics mode makes that drawing produce real pixels.
 * The first test then checks the title, the About text, two drawer items and the stored schedule.
 * The second test waits for course 402's details to be stored.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start; also the README's start command: prints what the screen shows and writes
 * target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startDownloadsTheEventAndShowsAbout() throws Exception {
        MainActivity activity = startMain();

        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        StringBuilder sections = new StringBuilder();
        // Only visible items are printed, each followed by " | ", so the printed list ends with a
        // separator.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                sections.append(menu.getItem(i).getTitle()).append(" | ");
            }
        }
        String about = ((TextView) activity.findViewById(R.id.text)).getText().toString();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + sections);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("About: " + about);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so they are made first. The path is relative
        // to the working directory.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The title shown is the event_description value held in the app's preferences.
        assertEquals(prefs().getString("event_description", ""), activity.getSupportActionBar().getTitle().toString());
        assertFalse(about.isEmpty());
        assertTrue(menu.findItem(R.id.item_scavenger_hunt).isVisible());
        assertTrue(menu.findItem(R.id.item_review_event).isVisible());
        assertFalse(new ScheduleItemsDatabase(activity).getAllScheduleItems().isEmpty());
    }

    @Test
    public void theFirstDownloadStoresTheDetailsOfTheCoursesItBrings() {
        MainActivity activity = startMain();
        CoursesDatabase courses = new CoursesDatabase(activity);
        // The null check comes first, so shortDescription is only read once the course row exists.
        waitFor("course 402's details", () -> courses.getCourse("402") != null && !courses.getCourse("402").shortDescription.isEmpty());
        assertTrue(courses.getCourse("402").shortDescription.startsWith("Numbers every owner"));
    }
}
