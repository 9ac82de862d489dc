/*
 * Carries one course's details between screens: ReviewActivity reads one from its intent extras,
 * and Speaker writes a list of them with writeTypedList and rebuilds it through CREATOR. Every
 * field round-trips unchanged, null strings included, because writeString and readString keep
 * null.
 */
package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The date and times are kept as strings, exactly as CoursesDatabase stores them.
 */
public class Course implements Parcelable {

    public String courseId;
    public String name;
    public String speaker;
    public String speakerId;
    public String date;
    public String location;
    public String time;
    public String speakerImage;
    public String startTime;
    public String endTime;
    public String shortDescription;

    public Course() { }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    /**
     * All eleven fields are strings written in declaration order. The Parcel constructor must read
     * them in the same order, because Parcel data carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.courseId);
        dest.writeString(this.name);
        dest.writeString(this.speaker);
        dest.writeString(this.speakerId);
        dest.writeString(this.date);
        dest.writeString(this.location);
        dest.writeString(this.time);
        dest.writeString(this.speakerImage);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.shortDescription);
    }

    /**
     * If writeToParcel gains a field that is not read here at the same position, every later field
     * receives its neighbour's string, e.g. date would then hold the speakerId value.
     */
    protected Course(Parcel in) {
        this.courseId = in.readString();
        this.name = in.readString();
        this.speaker = in.readString();
        this.speakerId = in.readString();
        this.date = in.readString();
        this.location = in.readString();
        this.time = in.readString();
        this.speakerImage = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.shortDescription = in.readString();
    }

    /**
     * Android finds this static field by name when unparceling; both Speaker's
     * createTypedArrayList and ReviewActivity's getParcelableExtra go through it.
     */
    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel source) {
            return new Course(source);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
