/*
 * Wraps the login result code in an immutable Android Parcelable: the int goes out through
 * writeToParcel and comes back through the Parcel constructor that CREATOR calls.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user-managing scale's answer to a user logging in with index and key: its result code
 * (1 = accepted, anything else = refused).
 */
public class UserVisitResult implements Parcelable {

    /**
     * The raw code is kept, so a refusal keeps its own value rather than becoming false.
     */
    private final int visitResult;

    public UserVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }

    protected UserVisitResult(Parcel in) {
        visitResult = in.readInt();
    }

    public int getVisitResult() {
        return visitResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(visitResult);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel in) {
            return new UserVisitResult(in);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };
}
