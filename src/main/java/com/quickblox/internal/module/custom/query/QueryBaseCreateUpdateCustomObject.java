package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.helper.GenericQueryRule;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.custom.request.QBCustomObjectUpdateBuilder;
import com.quickblox.internal.module.custom.request.QueryRule;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents HTTP base POST query for {@link com.quickblox.module.custom.model.QBCustomObject} to REST API.
 *
 *
 */

public class QueryBaseCreateUpdateCustomObject extends QueryBaseCustomObject {

    /**
     * Optional; when null, no update rules are added to the request.
     */
    protected QBCustomObjectUpdateBuilder requestBuilder;

    /**
     * Initializes instance of {@link com.quickblox.internal.module.custom.query.QueryBaseCustomObject }
     * Use it to make create or update {@link com.quickblox.module.custom.model.QBCustomObject} to REST API.
     *
     * To set update rules, call {@link #setRequestBuilder(QBCustomObjectUpdateBuilder)}
     *
     * Use {@link #getResultClass()} to get results of query
     * @param qbCustomObject to create or update
     */
    public QueryBaseCreateUpdateCustomObject(QBCustomObject qbCustomObject) {
        super(qbCustomObject);
    }

    /**
     * Writes fields, parent id and permissions of {@link com.quickblox.module.custom.model.QBCustomObject}
     * and the rules of the request builder to the request parameters.
     * @param request - rest objects to write params
     */
    @Override
    protected void setParams(RestRequest request){
        Map<String, Object> parametersMap = request.getParameters();

        // Each field is tried as a list first and written as a string only if that fails.
        Iterator<String> iterator = customObject.getFields().keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // a value that is not a list is written as a string
            if (!objectList(key, parametersMap)){
                stringValue(key, parametersMap);
            }
        }

        // A single object's parent id goes under the plain "_parent_id" key, with no record
        // prefix.
        if (customObject.getParentId() != null){
           parametersMap.put("_parent_id", customObject.getParentId());
        }

        // Only levels that are set are written; missing levels send no parameters.
        if (customObject.getPermission() != null) {
            if (customObject.getPermission().getReadLevel() != null){
                applyReadPermissions(parametersMap);
            }

            if (customObject.getPermission().getUpdateLevel() != null){
                applyUpdatePermissions(parametersMap);
            }

            if (customObject.getPermission().getDeleteLevel() != null){
                applyDeletePermissions(parametersMap);
            }

        }
        // Rules are applied after the fields and permissions, so a rule can meet a value already
        // stored under its parameter name.
        if (requestBuilder != null) {
            for (GenericQueryRule gqr : requestBuilder.getRules()) {
                QueryRule qr = (QueryRule) gqr;
                // If the key is already used, a list value gets the rule value appended. Any other
                // value becomes text joined with "&name=value", so existing "a", name "p" and rule
                // value "b" give "a&p=b".
                Object value = parametersMap.get(qr.getRulesAsRequestParamUpdateQuery());
                if (value != null) {
                    if (value instanceof ArrayList) {
                        ((ArrayList) value).add(qr.getRuleAsRequestValue());
                    } else {
                        String va = value.toString();
                        va += "&" + qr.getRulesAsRequestParamUpdateQuery() + "=" + qr.getRuleAsRequestValue();
                        parametersMap.put(qr.getRulesAsRequestParamUpdateQuery(), va);
                    }
                } else {
                    // With no existing value, the rule value is stored under its own key.
                    parametersMap.put(qr.getRulesAsRequestParamUpdateQuery(), qr.getRuleAsRequestValue());
                }
            }
        }
    }

    /**
     * To write permissions to building request, for type permission is open for users or groups
     * @param parametersMap to build request
     */
    private void applyReadPermissions(Map<String, Object> parametersMap) {

        // access must not be null. Keys take the form "permissions[read][access]", plus "[groups]"
        // or "[ids]" for the two open-for kinds.
        String access = customObject.getPermission().getReadLevel().getAccess();

        if (access.equals("open_for_groups")) {
            parametersMap.put(String.format("permissions[%s][%s]", "read", "access"), "open_for_groups");
            parametersMap.put(String.format("permissions[%s][%s]", "read", "groups"), customObject.getPermission().getReadLevel().getGroupsAsString());
        } else if (access.equals("open_for_users_ids")) {
            parametersMap.put(String.format("permissions[%s][%s]", "read", "access"), "open_for_users_ids");
            parametersMap.put(String.format("permissions[%s][%s]", "read", "ids"), customObject.getPermission().getReadLevel().getIdsAsString());
        } else {
            parametersMap.put(String.format("permissions[%s][%s]", "read", "access"), access);
        }
    }

    /**
     * To write permissions to building request, for type permission is open for users or groups
     * @param parametersMap to build request
     */

    private void applyUpdatePermissions(Map<String, Object> parametersMap) {

        // Same layout as the read level, under "permissions[update][...]".
        String access = customObject.getPermission().getUpdateLevel().getAccess();

        if (access.equals("open_for_groups")) {
            parametersMap.put(String.format("permissions[%s][%s]", "update", "access"), "open_for_groups");
            parametersMap.put(String.format("permissions[%s][%s]", "update", "groups"), customObject.getPermission().getUpdateLevel().getGroupsAsString());
        } else if (access.equals("open_for_users_ids")) {
            parametersMap.put(String.format("permissions[%s][%s]", "update", "access"), "open_for_users_ids");
            parametersMap.put(String.format("permissions[%s][%s]", "update", "ids"), customObject.getPermission().getUpdateLevel().getIdsAsString());
        } else {
            parametersMap.put(String.format("permissions[%s][%s]", "update", "access"), access);
        }
    }

    /**
     * To write permissions to building request, for type permission is open for users or groups
     * @param parametersMap to build request
     */
    private void applyDeletePermissions(Map<String, Object> parametersMap) {

        // Same layout as the read level, under "permissions[delete][...]".
        String access = customObject.getPermission().getDeleteLevel().getAccess();

        if (access.equals("open_for_groups")) {
            parametersMap.put(String.format("permissions[%s][%s]", "delete", "access"), "open_for_groups");
            parametersMap.put(String.format("permissions[%s][%s]", "delete", "groups"), customObject.getPermission().getDeleteLevel().getGroupsAsString());
        } else if (access.equals("open_for_users_ids")) {
            parametersMap.put(String.format("permissions[%s][%s]", "delete", "access"), "open_for_users_ids");
            parametersMap.put(String.format("permissions[%s][%s]", "delete", "ids"), customObject.getPermission().getDeleteLevel().getIdsAsString());
        } else {
            parametersMap.put(String.format("permissions[%s][%s]", "delete", "access"), access);
        }
    }

    /**
     * Returns QBCustomObjectResult class
     */
    @Override
    public Class getResultClass() {
        return QBCustomObjectResult.class;
    }

    /**
     * To write object to building request
     * @param key to store in map of rest request
     * @param parametersMap request
     * @return true if succeed to write list, or false if an exception is caught
     */
    private boolean objectList(String key, Map<String, Object> parametersMap){
        try {
            // is it list of something
            List<Object> objectList = (List<Object>) customObject.getFields().get(key);
            StringifyArrayList<Object> objectStringifyArrayList = new StringifyArrayList<Object>(objectList);
            putValue(parametersMap, key, objectStringifyArrayList.getItemsAsString());
            return true;
        } catch (Exception ex){
            return false;
        }
    }

    /**
     * To write string value to building request
     * @param key to store in map of rest request
     * @param parametersMap request
     * @return true if succeed
     */
    private boolean stringValue(String key, Map<String, Object> parametersMap){
        // Null values are skipped. Other values are sent as their toString text.
        Object value = customObject.getFields().get(key);
        if (value != null){
            putValue(parametersMap, key, value.toString());
        }

        // Always returns true.
        return true;
    }

    public void setRequestBuilder(QBCustomObjectUpdateBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public QBCustomObjectUpdateBuilder getRequestBuilder() {
        return requestBuilder;
    }
}
