/*
 * Parses the body of a file-upload answer into one QBCustomObjectField, using a
 * QBCOFieldDeserializer registered for that type. The query argument is not used.
 */
package com.quickblox.module.custom.result;

import com.google.gson.GsonBuilder;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.module.custom.deserializer.QBCOFieldDeserializer;
import com.quickblox.module.custom.model.QBCustomObjectField;

/**
 * The file field the service stored for an upload.
 */
public class QBCOFileUploadResult extends Result {

    private QBCustomObjectField field;

    @Override
    protected void parse(Query query, String body) {
        // A new Gson is built on each parse. A body of JSON null leaves the field null.
        field = new GsonBuilder()
                .registerTypeAdapter(QBCustomObjectField.class, new QBCOFieldDeserializer(QBCustomObjectField.class))
                .create().fromJson(body, QBCustomObjectField.class);
    }

    public QBCustomObjectField getField() {
        return field;
    }
}
