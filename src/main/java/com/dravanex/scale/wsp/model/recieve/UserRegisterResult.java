/*
 * Carries the register outcome as an immutable Parcelable of two fields, written by writeToParcel
 * and restored by the Parcel constructor that CREATOR calls.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user-managing scale's answer to a register: whether it succeeded and the slot index the
 * scale gave the user. Sent in the register broadcasts.
 */
public class UserRegisterResult implements Parcelable {

    private final boolean success;
    /**
     * Stored as given, with no range check and no tie to success, so a failed result may still
     * carry any index.
     */
    private final int userIndex;

    public UserRegisterResult(boolean success, int userIndex) {
        this.success = success;
        this.userIndex = userIndex;
    }

    protected UserRegisterResult(Parcel in) {
        // Reads follow the write order, byte then int; reading the int first would misread both
        // fields of, say, a true result with index 3.
        success = in.readByte() != 0;
        userIndex = in.readInt();
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(userIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
