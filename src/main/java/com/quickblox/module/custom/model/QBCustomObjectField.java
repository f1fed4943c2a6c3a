package com.quickblox.module.custom.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The file attached to a field of a custom object: its id and the other values the service sent.
 */
public class QBCustomObjectField {

    private String id;
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public QBCustomObjectField() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
