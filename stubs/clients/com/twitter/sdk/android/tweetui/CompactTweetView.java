// Stand-in for the Twitter SDK's CompactTweetView (the SDK is not served here): author, text and date of one tweet in
// TextViews built in code (tags "tweet_author", "tweet_text", "tweet_date").
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CompactTweetView extends LinearLayout {
    public CompactTweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        String author = "";
        if (tweet.user != null) {
            author = tweet.user.name == null ? "" : tweet.user.name;
            if (tweet.user.screenName != null) {
                author += (author.isEmpty() ? "@" : " @") + tweet.user.screenName;
            }
        }
        addText(context, "tweet_author", author);
        addText(context, "tweet_text", tweet.text == null ? "" : tweet.text);
        addText(context, "tweet_date", formatDate(tweet.createdAt));
    }

    private void addText(Context context, String tag, String text) {
        TextView view = new TextView(context);
        view.setTag(tag);
        view.setText(text);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static String formatDate(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt);
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        } catch (Exception e) {
            return createdAt;
        }
    }
}
