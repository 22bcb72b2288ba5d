package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the users that QNBleApi asks a user-managing scale to delete on the next connection;
 * the WSP connection classes read it. One per process.
 */
public class WspUserDeleteConfig {

    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();

    private final List<VisitUser> deleteUser = new ArrayList<>();

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    /** Replaces the list with a copy of the given one; null clears it. */
    public synchronized void setDeleteUser(List<VisitUser> users) {
        deleteUser.clear();
        if (users != null) {
            deleteUser.addAll(users);
        }
    }

    /** A copy of the list (never null); empty when no user is to be deleted. */
    public synchronized List<VisitUser> getDeleteUser() {
        return new ArrayList<>(deleteUser);
    }
}
