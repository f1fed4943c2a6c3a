/*
 * Turns a custom-object JSON record into a QBCustomObject. Known keys (id, owner, parent,
 * timestamps, and permissions when enabled) are mapped onto typed setters, arrays become string
 * lists, and every other key is stored as a string field. Permissions are parsed by a separate
 * Gson instance that uses QBPermissionsDeserializer and is given the whole record. The class name
 * supplied at construction is stamped onto each result after parsing.
 */
package com.quickblox.internal.module.custom.deserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.model.QBPermissions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserializer Json Object into {@link QBCustomObject}
 *
 *
 */
public class QBCustomObjectDeserializer implements JsonDeserializer<QBCustomObject> {

    /**
     * Stored as-is on every QBCustomObject this deserializer produces, because the record JSON is
     * not read for a class name.
     */
    private String className;
    /**
     * When false, a "permissions" key is not treated specially and drops into the generic field
     * branch like any other key.
     */
    private final boolean extractPermissions;


    /**
     * Constructor of QBCustomObjectDeserializer.
     *
     * @param className
     *            name of class
     */

    public QBCustomObjectDeserializer(String className) {
        this(className, false);
    }

    /**
     * Constructor of QBCustomObjectDeserializer.
     *
     * @param className
     *            name of class
     * @param extractPermissions
     *              if true, extract permissions from json and placed it to {@link QBCustomObject#
     *              getPermission()}, otherwise - doesn't exctract permissions.
     */

    public QBCustomObjectDeserializer(String className, boolean extractPermissions) {
        this.className = className;
        this.extractPermissions = extractPermissions;
    }

    /**
     * Like the field deserializer, it re-parses the element's text with org.json, handling one
     * record per call.
     */
    public QBCustomObject deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

         QBCustomObject co = new QBCustomObject();

        try {
            JSONObject jsonObject = new JSONObject(json.toString());

            Iterator keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = (String) keys.next();
                // Every value is first read as text, and the branches below convert it as needed.
                String value = jsonObject.getString(key);

                if (key.equals("_id")) {
                    co.setCustomObjectId(value);
                }else if (key.equals("user_id")) {
                    // "user_id" is parsed as a decimal int, for example "42" becomes 42.
                    int userId = Integer.parseInt(value);
                    co.setUserId(userId);
                }else if (key.equals("_parent_id")) {
                    co.setParentId(value);
                }else if (key.equals("created_at")) {
                    // Timestamps arrive in seconds and Date needs milliseconds, so 1400000000
                    // becomes new Date(1400000000000L).
                    co.setCreatedAt(new Date((Long.valueOf(value) * 1000)));
                }else if (key.equals("updated_at")) {
                    co.setUpdatedAt(new Date((Long.valueOf(value) * 1000)));
                }else if ("permissions".equals(key) && extractPermissions){
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(QBPermissions.class, new QBPermissionsDeserializer());
                    Gson gson = gsonBuilder.create();
                    // The whole record, not just the permissions value, is passed because
                    // QBPermissionsDeserializer looks for the "permissions" key itself.
                    QBPermissions qbPermissions = gson.fromJson(json.toString(), QBPermissions.class);
                    co.setPermission(qbPermissions);
                    // Copies whatever id co holds at this moment, which the "_id" branch sets only
                    // if that key was visited earlier in the loop.
                    qbPermissions.setCustomObjectId(co.getCustomObjectId());
                } else{
                    // Checking if Value is Collection of Strings or Numbers
                    JSONArray array = jsonObject.optJSONArray(key);
                    // optJSONArray returns null for non-array values, which routes them to the
                    // plain string branch.
                    if (array != null){
                        String[] values = new String[array.length()];
                        for (int i = 0; i < values.length; i++) {
                            // Each array element is read as a string, so numbers in an array are
                            // stored as their text.
                            values[i] = array.getString(i);
                        }
                        stringValues(values, co, key);

                    }else {
                        // The text "null" becomes a Java null in the fields map.
                        if (value.equals("null")) {
                            value = null;
                        }
                        co.getFields().put(key, value);
                    }
                }
            }
        }catch (JSONException e){
            // On a parse error the fields read so far stay on co, and the object is still
            // returned.
            e.printStackTrace();
        }


        // Set after the loop, so even a partly parsed object carries the configured class name.
        co.setClassName(className);

        return co;
    }

    /**
     * Copies the array's items into a list stored under key; always returns true.
     */
    private boolean stringValues(String[] values, QBCustomObject co, String key){
        // The array's items are copied in their original order into a fresh ArrayList, which
        // replaces any earlier value under the key.
        List<String> vl = new ArrayList<String>();
        for (String value : values){
            vl.add(value);
        }

        co.getFields().put(key, vl);
        return true;
    }
}
