package com.dravanex.scale.wsp.model.send;

/**
 * A user slot on a user-managing scale, as sent to it: the index of the slot.
 */
public class VisitUser {

    private int userIndex;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
