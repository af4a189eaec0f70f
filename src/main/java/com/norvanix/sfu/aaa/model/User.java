/*
 * Mutable bean for one user, built through its constructors or setters. AnonymousUser overrides
 * isAnonymous to mark users without an id of their own. clone gives a shallow copy, so a clone and
 * its original share the same permissions list.
 */
package com.norvanix.sfu.aaa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the zclient users file: id, nickname, password, personal meeting id (pmi) and the
 * operations the user may do.
 */
public class User implements Cloneable {
    private String id;
    private String nickName;
    private String password;
    private String pmi;
    /**
     * Starts as an empty mutable list; setPermissions may replace it with any list, null included.
     */
    private List<OperationType> permissions = new ArrayList<>();

    /**
     * Leaves every field null except permissions, which is an empty list.
     */
    public User() {
    }

    /**
     * Same as the full constructor with pmi left null.
     */
    public User(String id, String nickName, String password) {
        this(id, nickName, password, null);
    }

    public User(String id, String nickName, String password, String pmi) {
        this.id = id;
        this.nickName = nickName;
        this.password = password;
        this.pmi = pmi;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPmi() {
        return pmi;
    }

    public void setPmi(String pmi) {
        this.pmi = pmi;
    }

    public List<OperationType> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<OperationType> permissions) {
        this.permissions = permissions;
    }

    /**
     * False for every plain user; AnonymousUser returns true.
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * Object.clone copies field references, so the permissions list is shared: adding an operation
     * to the clone's list also changes the original's.
     */
    @Override
    public User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; wrapped unchecked so callers
            // need no catch.
            throw new IllegalStateException(e);
        }
    }
}
