/*
 * Social event record made Parcelable for passing between Android components. Its ten string
 * fields are written by writeToParcel and read by the Parcel constructor in one shared order, so
 * any field change must be made in both places at the same position.
 */
package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialEvent implements Parcelable {

    public String eventId;
    public String eventName;
    public String eventDate;
    public String eventTime;
    public String eventStartTime;
    public String eventEndTime;
    public String eventLocation;
    public String eventDescription;
    public String eventImage;
    public String eventSponsor;

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventId);
        dest.writeString(this.eventName);
        dest.writeString(this.eventDate);
        dest.writeString(this.eventTime);
        dest.writeString(this.eventStartTime);
        dest.writeString(this.eventEndTime);
        dest.writeString(this.eventLocation);
        dest.writeString(this.eventDescription);
        dest.writeString(this.eventImage);
        dest.writeString(this.eventSponsor);
    }

    public SocialEvent() {
    }

    /**
     * Rebuilds an event by reading strings in the order writeToParcel wrote them; null strings
     * come back as null.
     */
    protected SocialEvent(Parcel in) {
        this.eventId = in.readString();
        this.eventName = in.readString();
        this.eventDate = in.readString();
        this.eventTime = in.readString();
        this.eventStartTime = in.readString();
        this.eventEndTime = in.readString();
        this.eventLocation = in.readString();
        this.eventDescription = in.readString();
        this.eventImage = in.readString();
        this.eventSponsor = in.readString();
    }

    /**
     * Static creator Android finds by name to rebuild events and typed arrays.
     */
    public static final Parcelable.Creator<SocialEvent> CREATOR = new Parcelable.Creator<SocialEvent>() {
        @Override
        public SocialEvent createFromParcel(Parcel source) {
            return new SocialEvent(source);
        }

        @Override
        public SocialEvent[] newArray(int size) {
            return new SocialEvent[size];
        }
    };
}
