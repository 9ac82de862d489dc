// Stand-in for the Facebook SDK's AccessToken (its Graph host cannot be had here): holds the token the app builds.
package com.facebook;

import java.util.Collection;
import java.util.Date;

public class AccessToken {
    private final String token;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, String tokenSource, Date expirationTime,
                       Date lastRefreshTime) {
        this.token = accessToken;
    }

    public String getToken() {
        return token;
    }
}
