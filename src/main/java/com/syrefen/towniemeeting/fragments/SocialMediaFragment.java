/*
 * Builds one list that mixes tweets and Facebook posts mentioning the meeting, sorted newest
 * first. Loading is a chain of asynchronous callbacks: a guest Twitter login, then a Parse cloud
 * function that returns the Facebook app token, then a Twitter search, then a Graph API request
 * for tagged posts, and finally a sort and an adapter refresh. Each step starts the next one from
 * its callback, so the session and token fields are already set when later requests read them. The
 * inherited items list holds both Tweet and FacebookPost objects, and the sorter and click handler
 * tell them apart with instanceof.
 */
package com.syrefen.towniemeeting.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.listadapters.SocialMediaListAdapter;
import com.syrefen.towniemeeting.models.FacebookPost;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.GuestCallback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaFragment extends DT_ListFragment {

    /**
     * Created in onViewCreated, so finishSocialMediaCalls can only notify it once the view exists.
     */
    public SocialMediaListAdapter adapter;
    /**
     * Filled from the Parse cloud response and read when getFacebookPosts builds its AccessToken.
     */
    String appAccessToken;

    public SocialMediaFragment() {
        // Must have empty constructor
    }
    public static SocialMediaFragment newInstance() {
        SocialMediaFragment fragment = new SocialMediaFragment();

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null) {
            // Handle any arguments when fragment initiated
        }

        // Set to retain instance during orientation
        setRetainInstance(true);

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SocialMediaListAdapter(getActivity(), R.layout.list_speaker, items);
        setListAdapter(adapter);

        // After a rotation the retained items are shown again without any network calls.
        if (items.size() <= 0) {
            setRefreshing(true);
            getGuestSession();
        }

        emptyView.setText("Nothing found related to Townie Meeting in social media....");

    }


    private void getGuestSession() {

        // Both success and failure continue to getAppAccessToken, so a failed Twitter login still
        // lets the Facebook posts load; guestAppSession is left unset in that case.
        TwitterCore.getInstance().logInGuest(new Callback<AppSession>() {
            @Override
            public void success(Result<AppSession> result) {
                guestAppSession = result.data;

                getAppAccessToken();

            }

            @Override
            public void failure(TwitterException exception) {

                Log.d("Townie",exception.toString());

                getAppAccessToken();
            }
        });

    }
    /**
     * The guest session passed to getApiClient in getTweets; it is assigned only by a successful
     * guest login.
     */
    AppSession guestAppSession;
    private void getTweets() {


        final TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient(guestAppSession);
        // The query ORs the hashtag, mentions of the account and tweets from it, asking for up to
        // 50 recent results. Success adds the tweets to items and failure only logs, but both go
        // on to getFacebookPosts, so the Facebook step always runs once the search returns.
        twitterApiClient.getSearchService().tweets("#towniemeeting2018 OR @towniemeeting OR from:towniemeeting", null,null,null,"recent",50,null,null,null,true,new GuestCallback<>(new Callback<Search>() {
            @Override
            public void success(Result<Search> result) {
                Search search = result.data;

                items.addAll(search.tweets);

                getFacebookPosts();

            }

            @Override
            public void failure(TwitterException exception) {
                Log.d("Townie",exception.toString());
                getFacebookPosts();
            }
        }));

    }

    private void getAppAccessToken() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        // On success the result is parsed as JSON for access_token and the chain moves on to
        // getTweets. A Parse error shows a toast and jumps straight to finishSocialMediaCalls, so
        // neither tweets nor posts are fetched.
        ParseCloud.callFunctionInBackground("getFacebookAppAccessToken", params, new FunctionCallback<String>() {

            public void done(String result, ParseException e) {
                if (e == null) {

                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        appAccessToken = jsonObj.getString("access_token");


                    } catch (JSONException exep) {
                        Toast toast = Toast.makeText(getActivity(), exep.getMessage(), Toast.LENGTH_LONG);
                        toast.show();

                        finishSocialMediaCalls();
                    }


                    getTweets();

                } else {


                    Log.d("TownieMeeting", "Error: " + e.getMessage());

                    Toast toast = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();

                    finishSocialMediaCalls();
                }
            }
        });

    }

    private void getFacebookPosts() {



        Bundle params = new Bundle();

        // The nested from{name,picture} selection supplies the author name and profile photo that
        // parseFacebookData reads.
        params.putString("fields","message,from{name,picture},link,is_hidden,is_published,message_tags,name,object_id,picture,full_picture,type,updated_time,created_time");

        // Generate Token
        AccessToken token = new AccessToken(appAccessToken,getString(R.string.facebook_app_id),"FACEBOOK_USER_ID",null,null,null,null,null);

        // Requests the posts tagged with the TownieMeeting page, sending the app token built
        // above.
        GraphRequest gr = new GraphRequest(

                token,
                "/TownieMeeting/tagged",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {




                        // If the response carries no JSON object or no data key, the getJSONArray
                        // call throws into the catch below. That leaves dataArray null, and the
                        // list is finished with tweets only.
                        JSONObject jsonObject = response.getJSONObject();
                        JSONArray dataArray = null;
                        try {
                            dataArray = jsonObject.getJSONArray("data");
                        } catch (Exception ex) {
                            Log.d("Townie", ex.toString());
                        }

                        if (dataArray != null) {
                            parseFacebookData(dataArray);
                        } else {
                            finishSocialMediaCalls();
                        }


                    }

                }

        );

        gr.executeAsync();

    }

    /**
     * The keys id, type, is_hidden, is_published, created_time and from are read as required. A
     * post missing one of them throws, which ends the loop but keeps the posts already added.
     * Optional keys, such as the message of a photo-only post, default to "".
     */
    private void parseFacebookData(JSONArray dataArray) {

        try {

            for (int i = 0; i < dataArray.length(); i++) {

                // A non-object entry throws here, which the outer catch turns into the end of the
                // loop.
                JSONObject obj = (JSONObject) dataArray.get(i);

                JSONObject fromObj = obj.getJSONObject("from");



                FacebookPost externalPost = new FacebookPost();
                externalPost.postId = obj.getString("id");
                externalPost.message = obj.has("message") ? obj.getString("message") : "";
                externalPost.type = obj.getString("type");
                externalPost.from = fromObj.has("name") ? fromObj.getString("name") : "";
                externalPost.isHidden = obj.getBoolean("is_hidden");
                externalPost.isPublished = obj.getBoolean("is_published");
                externalPost.objectId = obj.has("object_id") ? obj.getString("object_id") : "";
                externalPost.picture = obj.has("picture") ? obj.getString("picture") : "";
                externalPost.fullPicture = obj.has("full_picture") ? obj.getString("full_picture") : "";
                externalPost.link = obj.has("link") ? obj.getString("link") : "";
                externalPost.userProfilePhoto = "";
                if (fromObj.has("picture")) {
                    // The profile photo sits at from.picture.data.url in the Graph response.
                    JSONObject picture = fromObj.getJSONObject("picture").getJSONObject("data");
                    externalPost.userProfilePhoto = (picture.has("url") ? picture.getString("url") : "");
                }




                // Starts as the current time, so a post whose date cannot be parsed sorts as the
                // newest.
                Date createdDate = new Date();

                // 'Z' accepts offsets without a colon, so "2018-03-01T14:05:00+0000" parses to
                // 14:05 UTC on that day.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ", Locale.US);
                String createdPlainDate = obj.getString("created_time");
                if (!createdPlainDate.isEmpty()) {
                    try {
                        createdDate = dateFormat.parse(createdPlainDate);
                    } catch (Exception ex) {
                        // Error
                        Log.d("Townie",ex.toString());
                    }
                } else {
                    Log.d("Townie","Created time is empty");
                }

                externalPost.createdTime = createdDate;

                items.add(externalPost);

            }


        } catch (Exception ex) {
            Log.d("Townie", ex.toString());
        }

        // Runs whether the loop finished or stopped early, so the spinner is always cleared and
        // the list refreshed.
        finishSocialMediaCalls();
    }

    private void finishSocialMediaCalls() {

        setRefreshing(false);

        // Sort newest first
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {

                int compare = 1;

                // This Twitter date pattern matches strings like "Wed Aug 27 13:08:45 +0000 2008";
                // a new formatter is built for every comparison.
                DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd kk:mm:ss Z yyyy",Locale.US);


                Date date1 = null,date2 = null;

                try {

                    if (o1 instanceof Tweet) {
                        date1 = dateFormat.parse(((Tweet)o1).createdAt);
                    } else {
                        date1 = ((FacebookPost)o1).createdTime;
                    }

                    if (o2 instanceof Tweet) {
                        date2 = dateFormat.parse(((Tweet)o2).createdAt);
                    } else {
                        date2 = ((FacebookPost) o2).createdTime;
                    }
                    if (date1.getTime() > date2.getTime()) {
                        compare = -1;
                    }

                } catch (Exception ex) {
                    Log.d("Townie", ex.toString());
                }


                return compare;
            }
        });

        // Called after sorting so the adapter draws the final order.
        adapter.notifyDataSetChanged();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

        Object selectedItem = items.get(position);

        // Only Facebook posts react to a tap, and only when they have a link. That link opens in
        // whatever app handles ACTION_VIEW for the URI. Tapping a tweet does nothing.
        if (selectedItem instanceof FacebookPost) {

            FacebookPost post = (FacebookPost)selectedItem;

            if (!post.link.isEmpty()) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(post.link));
                startActivity(intent);

            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A refresh skips the login and token steps and goes straight to getTweets, reusing the
        // guestAppSession and appAccessToken from the first load.
        items.clear();

        getTweets();
    }
    public void loadMore(){

    }

}
