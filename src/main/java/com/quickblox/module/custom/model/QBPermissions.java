/*
 * Holds the read, update and delete levels of one custom object, together with its id. Each getter
 * returns its level as set. The setters are named set...Permission while the getters are named
 * get...Level, so look for both names when renaming.
 */
package com.quickblox.module.custom.model;

/**
 * Who may read, update and delete a custom object. A level left null is not sent.
 */
public class QBPermissions {

    private String customObjectId;
    private QBPermissionsLevel readLevel;
    private QBPermissionsLevel updateLevel;
    private QBPermissionsLevel deleteLevel;

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public QBPermissionsLevel getReadLevel() {
        return readLevel;
    }

    public void setReadPermission(QBPermissionsLevel readLevel) {
        this.readLevel = readLevel;
    }

    public QBPermissionsLevel getUpdateLevel() {
        return updateLevel;
    }

    public void setUpdatePermission(QBPermissionsLevel updateLevel) {
        this.updateLevel = updateLevel;
    }

    public QBPermissionsLevel getDeleteLevel() {
        return deleteLevel;
    }

    public void setDeletePermission(QBPermissionsLevel deleteLevel) {
        this.deleteLevel = deleteLevel;
    }
}
