/*
 * Wraps the scale's int result code in an immutable Android Parcelable: writeToParcel writes the
 * int, and the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WSP scale's answer to deleting users: its result code (1 = deleted, anything else = failed).
 */
public class UserDeleteResult implements Parcelable {

    /**
     * Kept as the raw int instead of a boolean, so any failure code other than 1 is passed on
     * unchanged; for example, 2 stays 2.
     */
    private final int deleteResult;

    public UserDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }

    protected UserDeleteResult(Parcel in) {
        deleteResult = in.readInt();
    }

    public int getDeleteResult() {
        return deleteResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deleteResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };
}
