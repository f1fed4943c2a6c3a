/*
 * Creates a session. setParams puts the application id and key with a fresh nonce and timestamp,
 * then adds their signature. On a successful answer, onResult stores the returned token in
 * BaseService, and every later Query sends it as the QB-Token header.
 */
package com.quickblox.internal.module.auth.query;

import com.google.gson.JsonParser;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.core.server.BaseService;

import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST session.json with the application's id and key, signed with HMAC-SHA1 under its secret
 * over the sorted "key=value&..." of the other parameters. A new token replaces the old one.
 */
public class QueryCreateSession extends Query {

    @Override
    protected String getUrl() {
        return buildQueryUrl("session");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        QBSettings settings = QBSettings.getInstance();
        Map<String, Object> parameters = request.getParameters();
        parameters.put("application_id", settings.getApplicationId());
        parameters.put("auth_key", settings.getAuthorizationKey());
        // The nonce is a random number from 0 up to Integer.MAX_VALUE, exclusive. The timestamp is
        // in whole Unix seconds.
        parameters.put("nonce", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
        parameters.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The four parameters are listed in alphabetical key order with raw, not URL-encoded,
        // values, for example "application_id=7&auth_key=k&nonce=42&timestamp=100". The signature
        // itself is left out.
        String signed = "application_id=" + parameters.get("application_id") + "&auth_key=" + parameters.get("auth_key")
                + "&nonce=" + parameters.get("nonce") + "&timestamp=" + parameters.get("timestamp");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(settings.getAuthorizationSecret()).getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(signed.getBytes("UTF-8"))) {
                // The 20-byte HMAC-SHA1 digest becomes 40 lowercase hex digits, two per byte.
                signature.append(String.format("%02x", b));
            }
            parameters.put("signature", signature.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Class getResultClass() {
        return SessionResult.class;
    }

    @Override
    protected void onResult(Result result) {
        if (result.isSuccess()) {
            // Only a successful answer replaces the token; a failed one keeps the previous token.
            BaseService.setToken(((SessionResult) result).token);
        }
    }

    /**
     * The raw answer, successful when it holds session.token.
     */
    public static class SessionResult extends Result {

        private String token;

        @Override
        protected void parse(Query query, String body) {
            // Throws when session or token is missing. Result.init catches that and marks the
            // result unsuccessful, so onResult keeps the old token.
            token = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("session").get("token").getAsString();
        }
    }
}
