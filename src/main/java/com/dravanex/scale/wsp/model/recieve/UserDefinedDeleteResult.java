/*
 * Carries one immutable boolean through an Android Parcel: writeToParcel stores it as a single
 * byte, and CREATOR rebuilds an instance through the protected Parcel constructor, which must read
 * fields in the same order they were written.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user-managing scale's answer to deleting users chosen by the app (or by a VA scale):
 * whether the delete succeeded.
 */
public class UserDefinedDeleteResult implements Parcelable {

    private final boolean deleteSuccess;

    public UserDefinedDeleteResult(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    protected UserDefinedDeleteResult(Parcel in) {
        // Any non-zero byte reads as true, so the 1 written for success round-trips.
        deleteSuccess = in.readByte() != 0;
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (deleteSuccess ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable machinery finds this public static field by name to unmarshal
     * instances.
     */
    public static final Creator<UserDefinedDeleteResult> CREATOR = new Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel in) {
            return new UserDefinedDeleteResult(in);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };
}
