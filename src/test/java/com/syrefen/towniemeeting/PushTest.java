/*
 * Sends Parse push broadcasts to the app's own package and checks what its receiver does: a
 * received push sets the launcher badge, and an opened push starts an activity and resets the
 * badge. Badges are read back from the broadcasts the shadow application recorded, so
 * installLauncher must run first to give the badge broadcast a receiver.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.syrefen.towniemeeting.utils.DT_PushReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/** Parse pushes reach the manifest's DT_PushReceiver. */
public class PushTest extends AppTest {
    /**
     * The action that carries the "badge_count" extra; lastBadge picks recorded broadcasts by it.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A launcher that takes ShortcutBadger's default badge broadcast, so the badge can be read. */
    static void installLauncher() {
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        // The receiver must be registered before its filter is added; together they let the badge
        // broadcast resolve.
        pm.addReceiverIfNotPresent(launcher);
        pm.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
    }

    static int lastBadge() {
        List<Intent> sent = shadowOf((Application) context()).getBroadcastIntents();
        // Walks backwards so the newest badge wins; -1 means a badge intent without the extra, and
        // no badge intent at all fails the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        fail("no badge was set");
        return -1;
    }

    private static void push(String action, String data) {
        // The action is "com.parse.push.intent." plus RECEIVE or OPEN, limited to this package;
        // idling the looper runs the receiver before the caller checks.
        context().sendBroadcast(new Intent("com.parse.push.intent." + action)
                .setPackage(context().getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent opened(String data) {
        push("OPEN", data);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call to opened
        // sees only the start its own push caused.
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        // Every opened push is expected to reset the badge to 0, whatever it then starts.
        assertEquals(0, lastBadge());
        return started;
    }

    @Test
    public void receivedPushSetsTheBadgeToOne() {
        installLauncher();
        // Confirms the manifest routes RECEIVE to DT_PushReceiver before testing its effect.
        assertEquals(DT_PushReceiver.class.getName(), context().getPackageManager().queryBroadcastReceivers(
                new Intent("com.parse.push.intent.RECEIVE").setPackage(context().getPackageName()), 0)
                .get(0).activityInfo.name);
        push("RECEIVE", "{\"alert\":\"Doors open at 8\",\"title\":\"Townie Meeting\"}");
        assertEquals(1, lastBadge());
    }

    @Test
    public void openedPushOpensItsUrlOnlyForEventSix() {
        installLauncher();
        // The text ends after "event": so each case appends its own event number and closing
        // brace.
        String push = "{\"alert\":\"New photos\",\"title\":\"Townie\",\"url\":\"https://www.dentaltown.com/photos\","
                + "\"eventId\":\"7\",\"event\":";
        // With event 6 the push's url opens in a VIEW intent; with event 3 or no event
        // MainActivity starts instead.
        Intent browser = opened(push + "6}");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.dentaltown.com/photos", browser.getDataString());

        String main = MainActivity.class.getName();
        assertEquals(main, opened(push + "3}").getComponent().getClassName());
        assertEquals(main, opened("{\"alert\":\"Welcome\",\"title\":\"Townie\"}").getComponent().getClassName());
    }
}
