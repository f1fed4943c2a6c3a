/*
 * Holds one custom object as requests send it and as result parsers fill it. The class name and id
 * locate the object, while the user id, parent id, times and permission describe it. The fields
 * map carries the object's own key/value data. The map is created once, and getFields returns that
 * same map, so callers add and read fields through it.
 */
package com.quickblox.module.custom.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A record of a custom class: its id, owner, parent, times, permissions and fields (each a
 * String, a List of Strings or null).
 */
public class QBCustomObject {

    private String className;
    private String customObjectId;
    /**
     * There is a setter but no getter in this class. The value stays 0 until it is set.
     */
    private int userId;
    private String parentId;
    private Date createdAt;
    private Date updatedAt;
    private QBPermissions permission;
    /**
     * Final and never null, and a new object starts with no fields.
     */
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public QBCustomObject() {
    }

    public QBCustomObject(String className) {
        this.className = className;
    }

    public QBCustomObject(String className, String customObjectId) {
        this.className = className;
        this.customObjectId = customObjectId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public QBPermissions getPermission() {
        return permission;
    }

    public void setPermission(QBPermissions permission) {
        this.permission = permission;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
