/*
 * Holds the user map read from the YAML users config and checks it before use. Validate first
 * rejects any user whose PMI is not exactly nine digits, then rejects the whole config when two
 * users share a PMI.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.access.data.exceptions.DataProviderException;
import com.norvanix.sfu.aaa.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ConfigRoot {
    private Map<String, User> users = new HashMap<>();

    public Map<String, User> getUsers() {
        return users;
    }

    public void setUsers(Map<String, User> users) {
        this.users = users;
    }

    public void validate() throws DataProviderException {
        List<String> pmis = new ArrayList<>();
        users.values().forEach(user -> {
            // For example, 123456789 passes, 12345678 fails the length test and 12a456789 fails
            // the digit pattern. A null PMI is caught before matches is called.
            if (user.getPmi() == null || !user.getPmi().matches("[0-9]+") || user.getPmi().length() != 9) {
                throw new RuntimeException("BAD ZCLIENT CONFIG. BAD PMI " + user.getPmi() + " FOR USER " + user.getNickName());
            }
            pmis.add(user.getPmi());
        });
        // HashSet.add returns false on a repeated PMI
        if (!(pmis.stream().allMatch(new HashSet<>()::add))) {
            throw new DataProviderException("BAD ZCLIENT CONFIG. EACH USER SHOULD HAVE UNIQUE PMI");
        }
    }
}
