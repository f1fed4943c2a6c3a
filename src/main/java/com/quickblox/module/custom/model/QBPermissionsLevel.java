package com.quickblox.module.custom.model;

import com.quickblox.internal.core.helper.ToStringHelper;

import java.util.List;

/**
 * One permission level. access is "open", "owner", "not_allowed", "open_for_users_ids" (with
 * ids) or "open_for_groups" (with groups). Field names follow the service's JSON keys.
 */
public class QBPermissionsLevel {

    private String access;
    private List<String> ids;
    private List<String> groups;

    public QBPermissionsLevel(String access) {
        this.access = access;
    }

    /**
     * For "open_for_users_ids": the user ids allowed.
     */
    public QBPermissionsLevel(String access, List<String> ids) {
        this.access = access;
        this.ids = ids;
    }

    public String getAccess() {
        return access;
    }

    public String getIdsAsString() {
        return ids == null ? null : ToStringHelper.toString(ids, ",");
    }

    public String getGroupsAsString() {
        return groups == null ? null : ToStringHelper.toString(groups, ",");
    }
}
