/*
 * Builds a POST request that uploads a file for a custom object as a multipart body. The
 * constructor keeps the file and passes the object and field name to the base query. setParams
 * fills a multipart entity with an optional "field_name" text part, then a "file" part, and
 * attaches it to the request, while setMethod picks POST.
 */
package com.quickblox.internal.module.custom.query.files;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCOFileUploadResult;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("rawtypes")
public class QueryUploadCOFile extends QueryBaseFileCustomObject {

    /**
     * Set only by the constructor and wrapped in a FileBody when the request body is built.
     */
    private File file;
    private String fileName;
    Lo lo = new Lo(this);

    public QueryUploadCOFile(File file, QBCustomObject customObject, String fieldName) {
		super(customObject, fieldName);
		this.file = file;
	}

    @Override
    protected void setParams(final RestRequest r) {
        MultipartEntity multipartEntity = new MultipartEntity();
        // When fieldName is null, no field_name part is added and the body holds only the file.
        if (fieldName != null){
            final BasicNameValuePair fieldParam = new BasicNameValuePair("field_name", fieldName);
            try {
                addPart(multipartEntity, fieldParam.getName(), fieldParam.getValue());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The file part is added after the optional field name, so it is the last part in the
        // body.
        multipartEntity.addPart("file", new FileBody(file));
        r.setMultipartEntity(multipartEntity);
    }

    /**
     * StringBody's constructor declares UnsupportedEncodingException, which is why the caller has
     * to catch it.
     */
    private void addPart(MultipartEntity multipartEntity, String paramName, String paramValue) throws UnsupportedEncodingException {
        multipartEntity.addPart(paramName, new StringBody(paramValue));
        lo.g(paramName + "=" + paramValue);
    }

    @Override
    protected void setMethod(final RestRequest r) {
        r.setMethod(RestMethod.POST);
    }

	@Override
	public Class getResultClass() {
		return QBCOFileUploadResult.class;
	}

	
	
}
