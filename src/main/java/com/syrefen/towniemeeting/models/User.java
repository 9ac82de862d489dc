/*
 * Process-wide session state for the signed-in user, kept in one shared instance. checkUserProfile
 * restores credentials from the UserPreferences store when needed and starts getUserProfile. That
 * method fetches the member record over REST, fills a UserProfile, then chains a message-count
 * request and a device registration tied to the Parse installation. Replies arrive in callbacks
 * that write into the shared instance, so userProfile and privateMessageCount change after the
 * calls return. logout resets the in-memory fields and leaves stored preferences untouched.
 */
package com.syrefen.towniemeeting.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.syrefen.towniemeeting.utils.AppProperties;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.parse.ParseInstallation;

import java.util.Date;
import java.util.Locale;

// holds the user data of a logged in user
public class User {

    /**
     * The single shared instance is created eagerly at class load, so getInstance never returns
     * null.
     */
    public static final User instance = new User();
    public String username;
    public String token;
    public String userId;
    public Date loginTime;
    public Boolean isAdmin = false;
    public Boolean isVerified = false;
    public String agdNumber;
    public String deviceToken;

    /**
     * Unread message count, updated asynchronously by getMessageCount.
     */
    public int privateMessageCount = 0;

    /**
     * Null means no profile has been requested or the last request failed; an empty placeholder
     * means a request is in flight or the reply held no rows.
     */
    public UserProfile userProfile = null;

    public Boolean isUpgradeNeeded = false;

    /**
     * Protected, so unrelated classes outside the package cannot construct a User and must go
     * through getInstance.
     */
    protected User() {
    }

    public static synchronized User getInstance() {
        return instance;
    }

    /**
     * Starts a profile load only when none is held. If the session fields are not all set, they
     * are first reloaded from the UserPreferences store. With nothing stored, username and token
     * become empty and userId becomes "0", which getUserProfile rejects, so no request is sent.
     */
    public static void checkUserProfile(Activity activity) {
        User u = User.getInstance();
        if (u.userProfile == null) {
            if (!u.isLoggedIn()) {
                SharedPreferences settings = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
                u.username = settings.getString("username", "");
                u.token = settings.getString("token", "");
                u.userId = settings.getString("memberId", "0");
            }

            u.getUserProfile(activity);
        }
    }

    /**
     * Returns true when no user is signed in or the user is an admin.
     */
    public static boolean adExempt() {
        User u = User.getInstance();

        return u == null || !u.isLoggedIn() || u.isAdmin;
    }

    /**
     * Returns without a request when activity is null or userId is null, empty or "0". Otherwise
     * it installs an empty placeholder profile first, so a repeat checkUserProfile call sees a
     * non-null profile and starts no second fetch. It then reloads the admin and verified flags
     * from preferences and asks the server for the member by id.
     */
    public void getUserProfile(final Activity activity) {
        if (activity == null || userId == null || userId.isEmpty() || "0".equals(userId))
            return;

        User.getInstance().userProfile = new UserProfile();

        Log.d("Townie", "Get User Profile");

        SharedPreferences settings = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        isAdmin = settings.getBoolean("isAdmin", false);
        isVerified = settings.getBoolean("isVerified", false);

        RequestParams params = new RequestParams();
        params.put("userID", userId);

        RestClient client = new RestClient(activity);
        client.get("jGetUserByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // MemberInfo is an array of rows, each an array of columns read by position. Every
                // row overwrites userProfile, so with several rows the last one wins, and each row
                // also triggers a message count and a device registration.
                JsonArray userProfileArray = response.getAsJsonArray("MemberInfo");
                if (userProfileArray != null && userProfileArray.size() > 0) {
                    for(int i=0;i<userProfileArray.size();i++) {
                        JsonArray t = userProfileArray.get(i).getAsJsonArray();

                        UserProfile profile = new UserProfile();
                        // Each JSON null becomes an empty string or false; columns 10 to 12 are
                        // not read.
                        profile.userId = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();
                        profile.username = t.get(1).isJsonNull() ? "" : t.get(1).getAsString();
                        profile.email = t.get(2).isJsonNull() ? "" : t.get(2).getAsString();
                        profile.displayName = t.get(3).isJsonNull() ? "" : t.get(3).getAsString();
                        profile.name = t.get(4).isJsonNull() ? "" : t.get(4).getAsString();
                        profile.location = t.get(5).isJsonNull() ? "" : t.get(5).getAsString();
                        profile.occupation = t.get(6).isJsonNull() ? "" : t.get(6).getAsString();
                        profile.homePage = t.get(7).isJsonNull() ? "" : t.get(7).getAsString();
                        profile.graduationSchool = t.get(8).isJsonNull() ? "" : t.get(8).getAsString();
                        profile.companyName = t.get(9).isJsonNull() ? "" : t.get(9).getAsString();
                        profile.showSignatureText = t.get(13).isJsonNull() ? false : t.get(13).getAsBoolean();
                        profile.showSignatureImage = t.get(14).isJsonNull() ? false : t.get(14).getAsBoolean();
                        profile.avatar = t.get(15).isJsonNull() ? "" : t.get(15).getAsString();
                        profile.postsPerPage = t.get(16).isJsonNull() ? "" : t.get(16).getAsString();
                        profile.isDecending = t.get(17).isJsonNull() ? false : t.get(17).getAsBoolean();
                        profile.allowEmail = t.get(18).isJsonNull() ? false : t.get(18).getAsBoolean();
                        profile.meritBadges = t.get(19).isJsonNull() ? "" : t.get(19).getAsString();
                        profile.isBanned = t.get(20).isJsonNull() ? false : t.get(20).getAsBoolean();
                        profile.isActive = t.get(21).isJsonNull() ? false : t.get(21).getAsBoolean();
                        profile.lastPostDate = t.get(22).isJsonNull() ? "" : t.get(22).getAsString();
                        profile.joinDate = t.get(23).isJsonNull() ? "" : t.get(23).getAsString();
                        profile.lastVisitedDate = t.get(24).isJsonNull() ? "" : t.get(24).getAsString();
                        profile.bannedDate = t.get(25).isJsonNull() ? "" : t.get(25).getAsString();
                        profile.postCount = t.get(26).isJsonNull() ? "" : t.get(26).getAsString();
                        profile.pm_email = t.get(27).isJsonNull() ? false : t.get(27).getAsBoolean();
                        profile.showImageTab = t.get(28).isJsonNull() ? false : t.get(28).getAsBoolean();
                        profile.hasDirectory = t.get(29).isJsonNull() ? "" : t.get(29).getAsString();
                        profile.isVerified = t.get(30).isJsonNull() ? false : t.get(30).getAsBoolean();

                        User.getInstance().userProfile = profile;

                        // Runs only after the profile is stored, and uses this user's userId.
                        getMessageCount(activity);

                        // Tags the Parse installation with the member id and saves it in the
                        // background; the installation's device token is then sent to the server
                        // along with device and locale details.
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        String deviceToken = (String)installation.get("deviceToken");
                        installation.put("userId", User.getInstance().userProfile.userId);
                        installation.saveInBackground();

                        RequestParams params = new RequestParams();
                        params.put("deviceID", deviceToken);
                        params.put("memberID", profile.userId);
                        params.put("siteID", AppProperties.property(activity, "SiteId"));
                        params.put("deviceType", "2");
                        params.put("deviceName", Build.DEVICE + " " + Build.MODEL + " " + Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                        params.put("deviceLanguage", Locale.getDefault().toString());

                        RestClient client = new RestClient(activity);
                        // Both outcomes of the device registration are ignored.
                        client.post("jAddUpdateDevice", params, new RestClientResponseHandler() {

                            @Override
                            public void onSuccess(JsonObject response) {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                }
                else {
                    // Leaves the empty placeholder in place, so checkUserProfile will not retry.
                    Log.d("Townie", "User Profile Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get User Profile Failed");
                // Resetting to null lets the next checkUserProfile call start another fetch.
                User.getInstance().userProfile = null;
            }
        });
    }

    /**
     * Fetches the unread private message count for the current userId and stores it on the shared
     * instance when the reply arrives; on failure the old count is kept.
     */
    public void getMessageCount(final Activity activity) {
        Log.d("Townie", "Get Message Count: " + userId);

        RequestParams params = new RequestParams();
        params.put("userId", userId);

        RestClient client = new RestClient(activity);
        client.get("jGetNewMessageCount", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // Expects a numeric messageCnt field in the reply.
                int count = response.getAsJsonPrimitive("messageCnt").getAsInt();
                User.getInstance().privateMessageCount = count;
                Log.d("Townie", "Get Message Count -> " + privateMessageCount);
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Message Count Failed");
            }
        });
    }

    /**
     * True only when username, token and userId are all non-null and non-empty.
     */
    public Boolean isLoggedIn() {
        return username != null && username.length() > 0 && token != null && !token.isEmpty() && userId != null && userId.length() > 0;
    }

    /**
     * Clears the in-memory session, but isUpgradeNeeded and deviceToken are left as they are. The
     * UserPreferences store is not touched, so checkUserProfile can restore the stored credentials
     * later.
     */
    public void logout() {
        username = "";
        userId = "";
        token = "";
        isAdmin = false;
        isVerified = false;
        privateMessageCount = 0;
        userProfile = null;
        loginTime = null;
        agdNumber = "";
    }
}
