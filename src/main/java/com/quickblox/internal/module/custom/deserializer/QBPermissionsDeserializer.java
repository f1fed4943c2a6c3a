/*
 * Pulls the read, update and delete access levels out of the "permissions" sub-object of a record
 * and builds a QBPermissions from them. Only the "permissions" key of the outer object is
 * examined. Each level's JSON text is mapped to QBPermissionsLevel by a plain Gson instance with
 * no custom adapters.
 */
package com.quickblox.internal.module.custom.deserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quickblox.module.custom.model.QBPermissions;
import com.quickblox.module.custom.model.QBPermissionsLevel;

import java.lang.reflect.Type;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserializer Json Object into {@link QBPermissions}
 *
 *
 */
public class QBPermissionsDeserializer implements JsonDeserializer<QBPermissions> {


    /**
     * Constructor of QBPermissionsDeserializer.
     *
     */

    public QBPermissionsDeserializer() {
    }

    /**
     * Expects the enclosing record, for example {"_id":..., "permissions":{"read":{...}}}, not the
     * bare permissions object.
     */
    public QBPermissions deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        // A level that never appears in the JSON leaves that permission unset on the returned
        // object.
        QBPermissions permissions = new QBPermissions();

        try {
            JSONObject jsonObject = new JSONObject(json.toString());

            Iterator keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = (String) keys.next();

                if (key.equals("permissions")){
                    // The nested object is re-parsed from its string form so that its level keys
                    // can be iterated.
                    JSONObject permissonsObject = new JSONObject(jsonObject.getString(key));
                    Iterator permissionsLevelKeys = permissonsObject.keys();

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Built once, outside the loop, and reused for every level.
                    Gson gson = gsonBuilder.create();
                    while (permissionsLevelKeys.hasNext()){
                        String permissionLevel = (String) permissionsLevelKeys.next();
                        // Each level is read back as JSON text and then handed to Gson for
                        // mapping.
                        String permissionLevelValue = permissonsObject.getString(permissionLevel);

                        if (permissionLevel.equals("read")){
                            permissions.setReadPermission(gson.fromJson(permissionLevelValue,
                                    QBPermissionsLevel.class));
                        } else if (permissionLevel.equals("update")){
                            permissions.setUpdatePermission(gson.fromJson(permissionLevelValue,
                                    QBPermissionsLevel.class));
                        } else{
                            // Any level name other than "read" or "update" is treated as delete.
                            permissions.setDeletePermission(gson.fromJson(permissionLevelValue,
                                    QBPermissionsLevel.class));
                        }
                    }
                }
            }
        }catch (JSONException e){
            // On a parse error, the levels already set remain and the object is still returned.
            e.printStackTrace();
        }

        return permissions;
    }
}
