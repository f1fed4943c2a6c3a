/*
 * Builds and sends one blocking HTTP request over HttpURLConnection. Set the method, URL,
 * parameters and headers first, then call send(); after it returns, the status and body hold the
 * answer. Query creates one RestRequest per run on its worker thread and reads the status and body
 * into a Result.
 */
package com.quickblox.internal.core.rest;

import com.quickblox.internal.core.RestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * One HTTP request. GET and DELETE parameters go in the query string, POST and PUT parameters
 * form-encoded in the body (or the multipart entity when one is set); a List value repeats its key.
 */
public class RestRequest {

    /**
     * GET is the default, so a query that does not set a method sends GET.
     */
    private RestMethod method = RestMethod.GET;
    private String url;
    /**
     * The map keeps insertion order, so parameters are encoded in the order they were put.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private MultipartEntity multipartEntity;
    /**
     * Status and body are only set once send() has returned.
     */
    private int statusCode;
    private String responseBody;

    public void setMethod(RestMethod method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setMultipartEntity(MultipartEntity multipartEntity) {
        this.multipartEntity = multipartEntity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Any IOException goes to the caller; Query then reports status 0 with no body.
     */
    public void send() throws IOException {
        String query = encodeParameters();
        boolean inUrl = method == RestMethod.GET || method == RestMethod.DELETE;
        String target = url;
        if (inUrl && query.length() > 0) {
            // If the URL already has a query string, the parameters are joined with "&". For
            // example, ".../data/Note.json" with limit=10 becomes ".../data/Note.json?limit=10".
            target += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (!inUrl) {
            connection.setDoOutput(true);
            if (multipartEntity != null) {
                // The multipart content type carries the part boundary. When a multipart entity is
                // set, the form-encoded parameters are not written.
                connection.setRequestProperty("Content-Type", multipartEntity.getContentType().getValue());
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
            OutputStream out = connection.getOutputStream();
            if (multipartEntity != null) {
                multipartEntity.writeTo(out);
            } else {
                // The form body uses the same encoding as a query string.
                out.write(query.getBytes("UTF-8"));
            }
            out.close();
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read then; it may be null, hence the check below.
        statusCode = connection.getResponseCode();
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // The body is always decoded as UTF-8 and is empty when there was no stream.
        responseBody = body.toString("UTF-8");
    }

    /**
     * Each List item repeats its key: {"ids": ["a","b"], "limit": 10} gives
     * "ids=a&ids=b&limit=10". Keys and values are URL-encoded, so a space becomes "+". A null
     * value would be sent as the text "null"; Query.putValue leaves nulls out.
     */
    private String encodeParameters() throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            Object value = parameter.getValue();
            for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(item), "UTF-8"));
            }
        }
        return query.toString();
    }
}
