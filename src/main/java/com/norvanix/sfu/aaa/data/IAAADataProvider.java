/*
 * Source of users and permissions: one user by id, all users, one user's permitted operations, and
 * those of anonymous users.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.util.List;

public interface IAAADataProvider {
    User getUser(String id);

    List<User> getUserList();

    List<OperationType> getPermissions(String id);

    List<OperationType> getAnonymousPermissions();
}
