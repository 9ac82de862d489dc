/*
 * Member profile data that User.getUserProfile fills from the server's member record; the Boolean
 * wrapper fields stay null until assigned.
 */
package com.syrefen.towniemeeting.models;

// holds the user profile data of a logged in user
public class UserProfile {

    public String username;
    public String userId;
    public String avatar;
    public String displayName;
    public String location;
    public String occupation;
    public String companyName;
    public String name;

    /**
     * signature, signatureImage and signatureImageUrl are not filled by User.getUserProfile.
     */
    public String signature;
    public Boolean showSignatureText;
    public String signatureImage;
    public Boolean showSignatureImage;
    public String signatureImageUrl;

    public String email;
    public Boolean allowEmail;
    public String hasDirectory;

    /**
     * isFollowed is not set by User.getUserProfile and stays null unless other code assigns it.
     */
    public Boolean isFollowed;
    public Boolean isActive;
    public Boolean isBanned;
    public String bannedDate;
    public Boolean isVerified;

    /**
     * Dates and counts here are kept as the server's text, not parsed.
     */
    public String lastPostDate;
    public String postCount;
    public String homePage;
    public String joinDate;
    public String lastVisitedDate;

    public String meritBadges;

    public String graduationSchool;
    public String postsPerPage;
    public Boolean pm_email;
    public Boolean isDecending;
    public Boolean showImageTab;
}
