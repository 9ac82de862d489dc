/*
 * Category record that can be passed between Android components as a Parcelable; writeToParcel and
 * the Parcel constructor move the three string fields in the same fixed order.
 */
package com.syrefen.towniemeeting.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExhibitorCategory implements Parcelable {

    public String categoryId;
    public String categoryName;
    public String categoryCount;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeString(this.categoryCount);
    }

    public ExhibitorCategory() {
    }

    protected ExhibitorCategory(Parcel in) {
        this.categoryId = in.readString();
        this.categoryName = in.readString();
        this.categoryCount = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ExhibitorCategory> CREATOR = new Parcelable.Creator<ExhibitorCategory>() {
        @Override
        public ExhibitorCategory createFromParcel(Parcel source) {
            return new ExhibitorCategory(source);
        }

        @Override
        public ExhibitorCategory[] newArray(int size) {
            return new ExhibitorCategory[size];
        }
    };
}
