/*
 * Extends the Parse push receiver with logging, an app icon badge and custom open handling.
 * Receiving a push sets the badge to 1. Opening a push clears the badge and reads the JSON in the
 * "com.parse.Data" extra to decide between a browser URL and MainActivity.
 */
package com.syrefen.towniemeeting.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syrefen.towniemeeting.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DT_PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d("Towniemeeting","onReceive: "+intent.getExtras().toString());
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);

        // The badge is set to 1 rather than incremented, so three unopened pushes still show 1.
        ShortcutBadger.applyCount(context, 1);

        Log.d("Towniemeeting", "onPushReceive: " + intent.getExtras().toString());

    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);

        Log.d("Towniemeeting","onPushDismiss: "+intent.getExtras().toString());
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // super.onPushOpen is not called, so the launches below replace the Parse default open
        // handling; only the open is reported to analytics.
        ParseAnalytics.trackAppOpenedInBackground(intent);

        try {
            JsonElement je = (new JsonParser()).parse(intent.getExtras().getString("com.parse.Data"));
            if(je == null){
                ShortcutBadger.applyCount(context, 0);
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }

            // If any key read below is missing, getAsJsonPrimitive yields null and the call
            // throws. That sends control to the catch block, which opens MainActivity; a push
            // without "url" takes this path.
            JsonObject jo = je.getAsJsonObject();
            String alert = jo.getAsJsonPrimitive("alert").getAsString();
            String title = jo.getAsJsonPrimitive("title").getAsString();
            String push_url = jo.getAsJsonPrimitive("url").getAsString();// Not always available
            int event = jo.getAsJsonPrimitive("event").getAsInt();
            String eventId = jo.getAsJsonPrimitive("eventId").getAsString();

            // If there is a url to open, an event that should be allowed to open in the browser, open it
            Log.d("Towniemeeting", "onPushOpen: event: "+event);
            // The browser opens only when the URL is non-empty and event equals 6. For example, a
            // push with event 3 and a URL still lands on MainActivity.
            if(push_url.length() > 0
                && event == 6
                    ) {

                ShortcutBadger.applyCount(context, 0);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(push_url));
                // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver's context is not
                // an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                ShortcutBadger.applyCount(context, 0);
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        } catch(Exception e) {
            Log.d("Towniemeeting", "onPushOpen Exception: "+e.toString());
            // Any failure still clears the badge and opens the app, so tapping a push always
            // launches something.
            ShortcutBadger.applyCount(context, 0);
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }

    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }


}
