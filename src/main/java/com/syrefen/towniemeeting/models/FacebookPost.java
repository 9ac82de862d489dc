/*
 * Social media post record made Parcelable so it can travel between Android components.
 * writeToParcel flattens the fields in a fixed order, and the protected Parcel constructor reads
 * them back in exactly that order, so both must change together.
 */
package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FacebookPost implements Parcelable {
    public String postId;
    public String message;
    public String link;

    public boolean isHidden;
    public boolean isPublished;

    public String picture;
    public String fullPicture;
    public String type;
    public String objectId;
    public String from;
    public Date createdTime;
    public String userProfilePhoto;

    public FacebookPost() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.postId);
        dest.writeString(this.message);
        dest.writeString(this.link);
        // Parcel has no boolean writer, so each flag goes out as one byte, 1 for true and 0 for
        // false; the reader treats any nonzero byte as true.
        dest.writeByte(this.isHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPublished ? (byte) 1 : (byte) 0);
        dest.writeString(this.picture);
        dest.writeString(this.fullPicture);
        dest.writeString(this.type);
        dest.writeString(this.objectId);
        dest.writeString(this.from);
        // A null date is encoded as -1 epoch milliseconds and the reader maps -1 back to null, so
        // a date exactly one millisecond before the epoch would also come back as null.
        dest.writeLong(this.createdTime != null ? this.createdTime.getTime() : -1);
        dest.writeString(this.userProfilePhoto);
    }

    protected FacebookPost(Parcel in) {
        this.postId = in.readString();
        this.message = in.readString();
        this.link = in.readString();
        this.isHidden = in.readByte() != 0;
        this.isPublished = in.readByte() != 0;
        this.picture = in.readString();
        this.fullPicture = in.readString();
        this.type = in.readString();
        this.objectId = in.readString();
        this.from = in.readString();
        long tmpCreatedTime = in.readLong();
        this.createdTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        this.userProfilePhoto = in.readString();
    }

    /**
     * Static creator Android uses to build posts and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<FacebookPost> CREATOR = new Parcelable.Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel source) {
            return new FacebookPost(source);
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };
}
