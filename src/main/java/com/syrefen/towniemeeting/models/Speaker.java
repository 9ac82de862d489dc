package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * courses is not stored with the speaker. It travels in the Parcel as a typed list, and a null
 * list comes back null.
 */
public class Speaker implements Parcelable {

    public String speakerId;
    public String name;
    public String bio;
    public String image;
    public ArrayList<Course> courses;

    public Speaker() { }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.speakerId);
        dest.writeString(this.name);
        dest.writeString(this.bio);
        dest.writeString(this.image);
        dest.writeTypedList(this.courses);
    }

    protected Speaker(Parcel in) {
        this.speakerId = in.readString();
        this.name = in.readString();
        this.bio = in.readString();
        this.image = in.readString();
        this.courses = in.createTypedArrayList(Course.CREATOR);
    }

    public static final Parcelable.Creator<Speaker> CREATOR = new Parcelable.Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel source) {
            return new Speaker(source);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
}
