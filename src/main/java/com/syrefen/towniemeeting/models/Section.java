package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A titled group of list items. Only a section whose items are all Parcelable (such as
 * ScheduleItem) can be written to a Parcel.
 */
public class Section implements Parcelable {

    public int sectionId;
    public String title;
    public int order;
    public ArrayList<Object> items;

    public Section() { }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor exactly. The items are written with
     * their class names, so they come back as the same types.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sectionId);
        dest.writeString(this.title);
        dest.writeInt(this.order);
        dest.writeList(this.items);
    }

    @SuppressWarnings("unchecked")
    protected Section(Parcel in) {
        this.sectionId = in.readInt();
        this.title = in.readString();
        this.order = in.readInt();
        this.items = in.readArrayList(Section.class.getClassLoader());
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
