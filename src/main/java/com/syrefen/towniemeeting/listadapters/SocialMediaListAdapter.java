/*
 * Displays a mixed social feed in which each element is a FacebookPost or, for anything else, a
 * Tweet. getItemViewType picks the row kind with instanceof. getViewTypeCount reports two kinds,
 * so ListView recycles a row only into the same kind. Tweet rows empty a container and add a fresh
 * CompactTweetView on each bind. Facebook rows fill the author, message, date, an optional post
 * picture and the author photo. getCount, getItem and getView read the list field directly rather
 * than ArrayAdapter's storage.
 */
package com.syrefen.towniemeeting.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.FacebookPost;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SocialMediaListAdapter extends ArrayAdapter<Object> {

    private final Context context;

    private final List<Object> items;

    private static final int TYPE_TWITTER = 0;
    private static final int TYPE_FACEBOOK = 1;

    /**
     * There are two row kinds, so this equals 2.
     */
    private static final int TYPE_MAX_COUNT = TYPE_FACEBOOK + 1;

    public SocialMediaListAdapter(Context context, int resource, List<Object> objects) {
        // Only the resource goes to ArrayAdapter, which leaves its internal list empty; the
        // overrides below use items instead.
        super(context, resource);
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        int rowType = getItemViewType(position);

        switch (rowType) {
            case TYPE_TWITTER:
                // Replaced by the tagged holder when a recycled row is supplied.
                TwitterTweetViewHolder twitterTweetViewHolder = new TwitterTweetViewHolder();
                // Any element that is not a FacebookPost lands here, so it must be a Tweet or the
                // cast fails.
                Tweet twitterTweet = (Tweet) items.get(position);

                if (rowView == null) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_tweet, parent, false);

                    twitterTweetViewHolder.contentView = (LinearLayout) rowView.findViewById(R.id.contentView);

                    rowView.setTag(twitterTweetViewHolder);
                } else {
                    twitterTweetViewHolder = (TwitterTweetViewHolder) rowView.getTag();
                }

                // clear previous views first as cells might have been recycled
                twitterTweetViewHolder.contentView.removeAllViews();
                // Requests a redraw after the old tweet view is removed.
                twitterTweetViewHolder.contentView.invalidate();

                if (twitterTweet != null) {
                    // A new CompactTweetView is built for each bind, replacing the one removed
                    // above, so the container holds at most one child after this point.
                    CompactTweetView compactTweetView = new CompactTweetView(this.context, twitterTweet);
                    twitterTweetViewHolder.contentView.addView(compactTweetView);
                }
                break;
            case TYPE_FACEBOOK:
                FacebookPostViewHolder facebookPostViewHolder = new FacebookPostViewHolder();
                // Reached only for FacebookPost elements, so this cast matches getItemViewType.
                FacebookPost fbPost = (FacebookPost) items.get(position);

                if (rowView == null) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_facebook_post, parent, false);

                    facebookPostViewHolder.fromText = (TextView) rowView.findViewById(R.id.fromText);
                    facebookPostViewHolder.messageText = (TextView) rowView.findViewById(R.id.messageText);
                    facebookPostViewHolder.postImage = (ImageView) rowView.findViewById(R.id.postImage);
                    facebookPostViewHolder.dateText = (TextView) rowView.findViewById(R.id.dateText);
                    facebookPostViewHolder.fromPicture = (ImageView) rowView.findViewById(R.id.fromPicture);

                    rowView.setTag(facebookPostViewHolder);
                } else {
                    facebookPostViewHolder = (FacebookPostViewHolder) rowView.getTag();
                }

                if (fbPost != null) {
                    facebookPostViewHolder.fromText.setText(fbPost.from);
                    facebookPostViewHolder.messageText.setText(fbPost.message);

                    // Locale.US fixes the month abbreviations in English. The pattern gives the
                    // short month and a two-digit day, so day 5 prints as 05.
                    DateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
                    // DateFormat.format accepts a Date or a Number of milliseconds for
                    // createdTime; other types throw IllegalArgumentException.
                    facebookPostViewHolder.dateText.setText(dateFormat.format(fbPost.createdTime));

                    // Set on every bind so that a recycled row that showed a picture hides the
                    // view when the new post has none; fullPicture must not be null.
                    facebookPostViewHolder.postImage.setVisibility(fbPost.fullPicture.isEmpty() ? View.GONE : View.VISIBLE);
                    if (!fbPost.fullPicture.isEmpty()) {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(fbPost.fullPicture, facebookPostViewHolder.postImage);
                    }

                    // default to the FB logo until a profile photo is loaded; a load still pending
                    // for the row's earlier post is dropped
                    ImageLoader.getInstance().cancelDisplayTask(facebookPostViewHolder.fromPicture);
                    facebookPostViewHolder.fromPicture.setImageResource(R.drawable.facebook);
                    if(!fbPost.userProfilePhoto.isEmpty()) {
                        ImageLoader userImageLoader = ImageLoader.getInstance();
                        userImageLoader.displayImage(fbPost.userProfilePhoto, facebookPostViewHolder.fromPicture);
                    }
                }
                break;
            default:
                break;
        }
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a FacebookPost maps to TYPE_TWITTER; position must be in range, or
        // List.get throws.
        return this.items.get(position) instanceof FacebookPost ? TYPE_FACEBOOK : TYPE_TWITTER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Holds the container that receives the tweet view built in getView.
     */
    public static class TwitterTweetViewHolder {
        LinearLayout contentView;
    }

    /**
     * Holds the Facebook row's views, looked up once at inflation and reused when the row is
     * recycled.
     */
    public static class FacebookPostViewHolder {
        TextView fromText;
        TextView dateText;
        TextView messageText;
        ImageView fromPicture;
        ImageView postImage;
    }
}
