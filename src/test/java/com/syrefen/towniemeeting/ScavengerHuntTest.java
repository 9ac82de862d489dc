/*
 * Drives the scavenger hunt end to end under Robolectric. Entry info is asked for once and kept in
 * preferences. Each scan feeds a generated QR image to the camera path. After each step the test
 * checks the toasts, the Entry objects saved on the server, the local code database and the
 * today/total counters. freshHunt runs before and after every test, so login state, server entries
 * and the camera image never carry over from one test to the next. The last tests call the
 * fragment's scan handler and URLParser directly to pin the entries earned per code type and which
 * URLs are accepted.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrefen.towniemeeting.database.QRCodesDatabase;
import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.syrefen.towniemeeting.fragments.ScavengerHuntFragment;
import com.syrefen.towniemeeting.models.QRCode;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.URLParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** The scavenger hunt and the rules it rests on (entries per code type, URLParser). */
public class ScavengerHuntTest extends AppTest {
    /**
     * The first argument is the code and the second the type letter. The parser lowercases the
     * code, so Booth12 and booth12 count as one code.
     */
    private static final String APP_URL = "https://www.examplesite.example/scavenger-hunt?q=%s&t=%s";
    /**
     * The order matches fillEntryInfo's values: first name, last name, email, address, phone.
     */
    private static final int[] ENTRY_FIELDS = {R.id.entryFirstName, R.id.entryLastName, R.id.entryEmail, R.id.entryAddress, R.id.entryPhone};

    /**
     * Runs both before and after each test, so login, the shown flag, server entries and the
     * camera image property are reset at both ends of every test.
     */
    @Before
    @After
    public void freshHunt() {
        // Robolectric's MediaPlayer plays only media it is told about: the scan sounds in assets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        User.getInstance().logout();                                  // static, as the login dialog's shown flag
        LoginFragment.setShown(false);
        // Entries left by an earlier test would break the exact counts the tests wait for.
        server.clearEntries();
        // Clearing it leaves no image for the camera until scan sets one.
        System.clearProperty("stubs.camera.image");
    }

    /** A PNG file holding that text as a QR code, for the camera stand-in (stubs.camera.image). */
    static File qrImage(String text) throws Exception {
        // Builds a 240 by 240 module matrix. Set modules become black pixels (0) and clear ones
        // white (0xFFFFFF) in an RGB image of the same size.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        }
        // Each call gets its own temp file, deleted when the JVM exits, so several scans in one
        // test never share an image.
        File f = File.createTempFile("qrcode", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Taps Scan with that code in front of the camera; the window system's part (surfaceCreated) is done here. */
    private static void scan(MainActivity activity, String content) throws Exception {
        // The image path goes in the system property named in the javadoc. The toast record is
        // cleared so that getTextOfLatestToast afterwards reports only this scan's toast.
        System.setProperty("stubs.camera.image", qrImage(content).getPath());
        ShadowToast.reset();
        click(activity.findViewById(R.id.scanQRCode));
        SurfaceView camera = activity.findViewById(R.id.camera_view);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Robolectric never creates a real surface, so each callback the view registered gets
        // surfaceCreated by hand.
        for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(camera.getHolder());
        // The camera view returning to GONE ends the wait for accepted, repeated and invalid codes
        // alike, as the three scans in the first test show.
        waitFor("the scan", () -> camera.getVisibility() == View.GONE);
    }

    /**
     * Types the values into the entry-info fields in ENTRY_FIELDS order and taps OK. If fewer
     * values are given, the later fields keep their text. The dialog sits in the framework
     * fragment manager under the tag entryinfo and is returned so callers can check whether it
     * stayed open.
     */
    private static AlertDialog fillEntryInfo(MainActivity activity, String... values) {
        AlertDialog d = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("entryinfo")).getDialog();
        for (int i = 0; i < values.length; i++) ((EditText) d.findViewById(ENTRY_FIELDS[i])).setText(values[i]);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        return d;
    }

    /**
     * Returns today's and total counts as shown, e.g. 5/5 after a first scan of one s code.
     */
    private static String counters(MainActivity activity) {
        return text(activity, R.id.EntriesToday) + "/" + text(activity, R.id.EntriesTotal);
    }

    /**
     * Covers the whole hunt: entry-info validation, a first scan, a repeat and a wrong host, then
     * an admin login and a draw in which Ann is the only possible winner.
     */
    @Test
    public void scanningEarnsEntriesOnceAndAnAdminDrawsAWinner() throws Exception {
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_scavenger_hunt);
        assertEquals("0/0", counters(activity));

        click(activity.findViewById(R.id.scanQRCode));                 // no entry info yet: the dialog, not the camera
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view).getVisibility());
        // Only four values are given, so the phone field stays empty. The required-fields toast
        // appears and nothing is saved to preferences.
        AlertDialog info = fillEntryInfo(activity, "Ann", "Lee", "ann@example.com", "1 Main St");
        assertEquals("All fields are required in order to ensure you receive your prize from the mobile scavenger hunt.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("entryFirstName", ""));
        assertTrue(info.isShowing());                                    // still open, with what was typed
        // With all five fields filled, the values are saved to preferences and the dialog closes.
        fillEntryInfo(activity, "Ann", "Lee", "ann@example.com", "1 Main St", "555-0100");
        assertEquals("555-0100", prefs().getString("entryPhone", ""));
        assertFalse(info.isShowing());

        // Type s is worth 5 entries, each stored as its own Entry object carrying the saved
        // contact details.
        scan(activity, String.format(APP_URL, "Booth12", "s"));
        assertEquals("You have received 5 entries for the mobile scavenger hunt!", ShadowToast.getTextOfLatestToast());
        waitFor("5 saved entries", () -> server.parseObjects("Entry").size() == 5);
        // Index 4 is the fifth Entry. Its code comes out lowercased as booth12, while the type
        // stays s.
        JsonObject entry = server.parseObjects("Entry").get(4);
        assertEquals("Ann Lee|ann@example.com|555-0100|1 Main St|booth12|s", entry.get("Name").getAsString() + "|"
                + entry.get("Email").getAsString() + "|" + entry.get("Phone").getAsString() + "|" + entry.get("Address").getAsString()
                + "|" + entry.get("code").getAsString() + "|" + entry.get("type").getAsString());
        waitFor("the counters", () -> counters(activity).equals("5/5"));
        // The local database holds one row per scanned code, not one per entry.
        assertEquals(1, new QRCodesDatabase(activity).getAllQRCodes().size());

        // The same code in another case counts as already scanned.
        scan(activity, String.format(APP_URL, "booth12", "s"));
        assertEquals("You have already received your entries for scanning this code. Find another QR Code to scan!",
                ShadowToast.getTextOfLatestToast());
        // The path and parameters are valid but the host is another one, so the parser rejects the
        // code.
        scan(activity, "https://www.example.com/scavenger-hunt?q=booth13&t=v");
        assertEquals("Invalid QR Code. Try again.", ShadowToast.getTextOfLatestToast());
        // Four more seconds of main-looper time let any late save or counter update run. The
        // unchanged 5/5 and the 5 entries then show that neither rescan added entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("5/5", counters(activity));
        assertEquals(5, server.parseObjects("Entry").size());

        View table = activity.findViewById(R.id.entriesTable);
        table.performLongClick();                                        // not logged in: the login dialog
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = AccountTest.loginDialog(activity);
        AccountTest.type(login, R.id.username, "admin");
        AccountTest.type(login, R.id.password, "secret");
        click(login.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the login", () -> User.getInstance().isLoggedIn());
        // Logging in from the long-press only logs in; the draw dialog is not opened yet.
        assertNull(activity.getFragmentManager().findFragmentByTag("selectrandomwinner"));

        // Now logged in, the same long-press opens the draw dialog.
        table.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog draw = (AlertDialog) ((android.app.DialogFragment)
                activity.getFragmentManager().findFragmentByTag("selectrandomwinner")).getDialog();
        click(draw.findViewById(R.id.entrySelectWinner));
        // The winner fields fill in later. Ann's five entries are the only ones on the server, so
        // she must be drawn.
        waitFor("the winner", () -> ((TextView) draw.findViewById(R.id.entryName)).getText().length() > 0);
        assertEquals("Ann Lee ann@example.com 555-0100", SectionsTest.shown(draw.findViewById(R.id.entryName)) + " "
                + SectionsTest.shown(draw.findViewById(R.id.entryEmail)) + " " + SectionsTest.shown(draw.findViewById(R.id.entryPhone)));
    }

    /**
     * The dialog is closed before the draw's answer arrives, and the no-entries toast must still
     * appear.
     */
    @Test
    public void aDrawClosedBeforeItsAnswerStillSaysWhyThereIsNoWinner() {
        MainActivity activity = startMain();
        ResumeTest.storedLogin(activity, "admin", "secret");
        AccountTest.openSection(activity, R.id.item_scavenger_hunt);
        activity.findViewById(R.id.entriesTable).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog draw = (AlertDialog) ((android.app.DialogFragment)
                activity.getFragmentManager().findFragmentByTag("selectrandomwinner")).getDialog();
        synchronized (server) {                                           // the stand-in's answer waits until Close
            click(draw.findViewById(R.id.entrySelectWinner));             // nobody has scanned yet
            click(draw.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        waitForToast("No entries");
    }

    /** A camera denied once before is asked for again on Scan, and granting it opens the camera. */
    @Test
    public void scanAsksAgainForACameraDeniedBefore() {
        // Entry info is already saved, so Scan skips the dialog and goes straight to the camera
        // permission check.
        prefs().edit().putString("entryFirstName", "Bo").putString("entryLastName", "Ng").putString("entryEmail", "bo@example.com")
                .putString("entryAddress", "2 Elm St").putString("entryPhone", "555-0199").commit();
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_scavenger_hunt);
        // Denied, with the rationale flag set as after an earlier refusal.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(activity.findViewById(R.id.scanQRCode));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant by hand with the request code the activity used, as the system
        // permission dialog would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
    }

    /** e/c/s/v earn 1/2/5/10 entries (one Parse Entry each), any other type none; only today's scans count today. */
    @Test
    public void entriesPerCodeType() throws Exception {
        // A v code scanned three days ago counts in the total but not today, which is why the
        // counters start at 0/10.
        QRCode old = new QRCode();
        old.code = "vip1";
        old.type = "v";
        old.scanned = new Date(System.currentTimeMillis() - 3 * MainActivity.ONE_DAY);
        new QRCodesDatabase(context()).addQRCode(old);
        prefs().edit().putString("entryFirstName", "Bo").putString("entryLastName", "Ng").putString("entryEmail", "bo@example.com")
                .putString("entryAddress", "2 Elm St").putString("entryPhone", "555-0199").commit();
        MainActivity activity = startMain();
        AccountTest.openSection(activity, R.id.item_scavenger_hunt);
        assertEquals("0/10", counters(activity));

        ScavengerHuntFragment hunt = SectionsTest.fragment(activity, ScavengerHuntFragment.class);
        // Each pair is a type letter and the entry count its toast names; x earns 0 entries.
        String[][] cases = {{"e", "1 entry"}, {"c", "2 entries"}, {"s", "5 entries"}, {"v", "10 entries"}, {"x", "0 entries"}};
        for (String[] c : cases) {
            // Calls the scan handler directly, bypassing the camera. Each code is distinct, so
            // none counts as a repeat.
            hunt.handleScanResults(String.format(APP_URL, "code-" + c[0], c[0]));
            assertEquals("You have received " + c[1] + " for the mobile scavenger hunt!", ShadowToast.getTextOfLatestToast());
        }
        // 1 + 2 + 5 + 10 + 0 gives 18 new entries.
        waitFor("18 saved entries", () -> server.parseObjects("Entry").size() == 18);
        // Extra looper time lets any late save show up before the per-type counts are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<JsonObject> entries = server.parseObjects("Entry");
        String[] perType = {"e", "c", "s", "v"};
        int[] expected = {1, 2, 5, 10};
        for (int i = 0; i < perType.length; i++) {
            final String t = perType[i];
            assertEquals(t, expected[i], entries.stream().filter(e -> e.get("type").getAsString().equals(t)).count());
        }
        // Today shows 18; the total is 18 plus the old 10, which gives 28.
        assertEquals("18/28", counters(activity));
        // Switching to another section and back must show the same counts, not reset them.
        AccountTest.openSection(activity, R.id.item_about);
        AccountTest.openSection(activity, R.id.item_scavenger_hunt);
        assertEquals("18/28", counters(activity));
    }

    /**
     * Scheme, host, path and parameter names match without case. Parameter order and extra
     * parameters don't matter, and the code and type come out lowercased.
     */
    @Test
    public void urlParserTakesOnlyTheAppsScavengerHuntUrls() {
        QRCode code = URLParser.qrCodeFromUrl(context(), "HTTPS://www.ExampleSite.example/events/Scavenger-Hunt?t=C&q=Room-7&x=1");
        assertEquals("room-7/c", code.code + "/" + code.type);
        // Accepted: http, no scheme at all, and a scavenger-hunt segment in the middle of the
        // path.
        for (String ok : new String[] {"http://examplesite.example/scavenger-hunt?q=1&t=e", "examplesite.example/scavenger-hunt?q=1&t=e",
                "www.examplesite.example/a/scavenger-hunt/b?q=1&t=e"}) {
            assertTrue(ok, URLParser.isUrlForQRCode(context(), ok));
        }
        // Rejected: another host, a path without the scavenger-hunt segment, no t, no q, and an
        // ftp scheme. qrCodeFromUrl returns null for each of them.
        for (String bad : new String[] {"https://www.example.com/scavenger-hunt?q=1&t=e", "https://examplesite.example/scavenger?q=1&t=e",
                "https://examplesite.example/scavenger-hunt?q=1", "https://examplesite.example/scavenger-hunt?t=e",
                "ftp://examplesite.example/scavenger-hunt?q=1&t=e"}) {
            assertFalse(bad, URLParser.isUrlForQRCode(context(), bad));
            assertNull(bad, URLParser.qrCodeFromUrl(context(), bad));
        }
    }
}
