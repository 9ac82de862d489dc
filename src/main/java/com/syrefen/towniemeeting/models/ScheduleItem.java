/*
 * Schedule entry holding all its data as strings, made Parcelable so it can be handed between
 * Android components. The thirteen fields are written by writeToParcel and read by the Parcel
 * constructor in the same order, so adding a field means putting it at the same position in both
 * methods.
 */
package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleItem implements Parcelable {

    public String itemId;
    public String itemName;
    public String itemDate;
    public String itemTime;
    public String itemStartTime;
    public String itemEndTime;
    public String itemLocation;
    public String itemType;
    public String courseId;
    public String speaker;
    public String sponsor;
    public String speakerImage;
    public String itemDescription;

    /**
     * No-argument constructor for building items field by field; every field starts as null.
     */
    public ScheduleItem() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields survive the round trip as null rather than as
        // empty text.
        dest.writeString(this.itemId);
        dest.writeString(this.itemName);
        dest.writeString(this.itemDate);
        dest.writeString(this.itemTime);
        dest.writeString(this.itemStartTime);
        dest.writeString(this.itemEndTime);
        dest.writeString(this.itemLocation);
        dest.writeString(this.itemType);
        dest.writeString(this.courseId);
        dest.writeString(this.speaker);
        dest.writeString(this.sponsor);
        dest.writeString(this.speakerImage);
        dest.writeString(this.itemDescription);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; any mismatch would shift values
     * into the wrong fields.
     */
    protected ScheduleItem(Parcel in) {
        this.itemId = in.readString();
        this.itemName = in.readString();
        this.itemDate = in.readString();
        this.itemTime = in.readString();
        this.itemStartTime = in.readString();
        this.itemEndTime = in.readString();
        this.itemLocation = in.readString();
        this.itemType = in.readString();
        this.courseId = in.readString();
        this.speaker = in.readString();
        this.sponsor = in.readString();
        this.speakerImage = in.readString();
        this.itemDescription = in.readString();
    }

    /**
     * Android looks up this static field by name to recreate items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel source) {
            return new ScheduleItem(source);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
