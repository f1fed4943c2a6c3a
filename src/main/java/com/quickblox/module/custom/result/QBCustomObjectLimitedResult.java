/*
 * Reads a page of custom objects. The class name comes from the QueryGetCustomObjects that made
 * the request and is handed to the deserializer. Each element of the items array becomes one
 * QBCustomObject, appended to the list in order.
 */
package com.quickblox.module.custom.result;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.module.custom.deserializer.QBCustomObjectDeserializer;
import com.quickblox.internal.module.custom.query.QueryGetCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;

import java.util.ArrayList;

/**
 * A page of custom objects ("items").
 */
public class QBCustomObjectLimitedResult extends Result {

    private final ArrayList<QBCustomObject> customObjects = new ArrayList<QBCustomObject>();

    @Override
    protected void parse(Query query, String body) {
        // This cast ties the result to QueryGetCustomObjects. Any other query throws a
        // ClassCastException here.
        String className = ((QueryGetCustomObjects) query).getClassName();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(className))
                .create();
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // A body without items makes the loop throw a NullPointerException. An empty array leaves
        // the list empty.
        for (JsonElement item : json.getAsJsonArray("items")) {
            customObjects.add(gson.fromJson(item, QBCustomObject.class));
        }
    }

    public ArrayList<QBCustomObject> getCustomObjects() {
        return customObjects;
    }
}
