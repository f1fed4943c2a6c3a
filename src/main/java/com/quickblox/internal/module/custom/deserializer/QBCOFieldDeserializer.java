/*
 * Builds a QBCustomObjectField subclass from a JSON object by creating a fresh instance of the
 * configured class and copying every top-level key into it. The "_id" key becomes the field's id,
 * and every other key goes into its fields map as a string. Gson calls deserialize once for each
 * element it maps to T.
 */
package com.quickblox.internal.module.custom.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quickblox.module.custom.model.QBCustomObjectField;

import java.lang.reflect.Type;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserializer Json Object into {@link QBCustomObjectField}
 *
 *
 * @param <T> QBCustomObjectField
 *            Java Object
 */
public class QBCOFieldDeserializer<T extends QBCustomObjectField> implements
        JsonDeserializer<T> {

    /**
     * The concrete class created for each deserialized element; it must have an accessible
     * no-argument constructor.
     */
    private Class<? extends QBCustomObjectField> qbcoFieldClass;

    /**
     * Constructor of QBCOFieldDeserializer.
     *
     * @param qbcoFieldClass
     *            class of {@link QBCustomObjectField} to instantiate
     */

    public QBCOFieldDeserializer(Class<? extends QBCustomObjectField> qbcoFieldClass) {
        this.qbcoFieldClass = qbcoFieldClass;
    }

    /**
     * The JSON is converted to text and re-parsed with org.json instead of being walked through
     * Gson's tree, so context and typeOfT go unused.
     */
    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        T coField = null;

        try {
            // If the class can't be instantiated, the exception is printed and coField stays null.
            coField = (T)qbcoFieldClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // A failed instantiation returns null to Gson rather than throwing.
        if (coField == null){
            return coField;
        }

        try {
            JSONObject jsonObject = new JSONObject(json.toString());

            Iterator keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = (String) keys.next();
                // Each value is read as a string.
                String value = jsonObject.getString(key);
                if ("_id".equals(key)) {
                    coField.setId(value);
                } else {
                    // The literal text "null" is stored as a Java null, so callers see a missing
                    // value rather than the word.
                    if ("null".equals(value)) {
                        value = null;
                    }
                    coField.getFields().put(key, value);
                }

            }
        }catch (JSONException e){
            // On a parse error the entries already copied are kept, and the partly filled object
            // is still returned.
            e.printStackTrace();
        }

        return coField;
    }
}
