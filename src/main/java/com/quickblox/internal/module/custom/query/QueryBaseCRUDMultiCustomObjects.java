package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.interfaces.QBObjectDecorator;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.custom.helper.QBAbsParamDecorator;
import com.quickblox.internal.module.custom.helper.QBRecordParameterQueryDecorator;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.model.QBPermissionsLevel;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents HTTP base multiCRUD query for {@link com.quickblox.module.custom.model.QBCustomObject} to REST API.
 *
 *
 */
public abstract class QueryBaseCRUDMultiCustomObjects extends QueryGetCustomObjects {

    protected List<QBCustomObject> qbCustomObjectList;

    /**
     * Must be set before setParams whenever any object has a parent id or permissions, since
     * getDefaultObjectsParameters calls it without a null check.
     */
    protected QBAbsParamDecorator qbAbsParamDecorator;

    /**
     * Initializes instance of {@link com.quickblox.internal.module.custom.query.QueryGetCustomObjects }
     * Takes the class name of the first object in {@param qbCustomObjectList} as {@param className}.
     * {@link #getResultClass()} - getting class of result
     */
    public QueryBaseCRUDMultiCustomObjects(List<QBCustomObject> qbCustomObjectList) {
        // The list must be non-empty. The first object's class name is used for the whole batch.
        super(qbCustomObjectList.get(0).getClassName());
        this.qbCustomObjectList = qbCustomObjectList;
    }


    /**
     * Returns REST url to execute the query,
     */
    @Override
    public String getUrl() {
        // The URL is built only from the first object's class name, so every object in the list is
        // sent under that class.
        String className = qbCustomObjectList.get(0).getClassName();
        return buildQueryUrl("data", className, "multi");
    }

    /**
     * Writes every object of {@link #qbCustomObjectList} to the request parameters,
     * numbering records from {@link QBRecordParameterQueryDecorator#INITIAL_RECORD_NUMBER}.
     * @param request - rest objects to write params
     */
    @Override
    protected void setParams(RestRequest request){
        Map<String, Object> parameters = request.getParameters();

        // Records are numbered in list order starting at 1, so three objects get 1, 2 and 3.
        int record = QBRecordParameterQueryDecorator.INITIAL_RECORD_NUMBER;
        for (QBCustomObject qbCustomObject  : qbCustomObjectList) {
            addObjectToRequest(qbCustomObject, record++, parameters);
        }
    }

    public Class getResultClass() {
        return QBCustomObjectLimitedResult.class;
    }

    public QBObjectDecorator getQbAbsParamDecorator() {
        return qbAbsParamDecorator;
    }

    /**
     * Sets absolute parameter decorator for query
     * @param qbAbsParamDecorator to set,
     * must be initialized and must implement {@link QBAbsParamDecorator}
     */
    public void setQbAbsParamDecorator(QBAbsParamDecorator qbAbsParamDecorator) {
        this.qbAbsParamDecorator = qbAbsParamDecorator;
    }

    /**
     * Iterates through the fields of {@link com.quickblox.module.custom.model.QBCustomObject}
     * and sets it to building request
     *
     * @param qbCustomObject to set fields
     * @param numRecord to number parameters of CO
     * @param parameters to building request
     */
    protected void addObjectToRequest(QBCustomObject qbCustomObject, int numRecord,
                                      Map<String, Object> parameters) {

        // Parent id and permission parameters are added before the fields, so field values are
        // written after them.
        Map<String, Object> defaultObjectsParameters =
                getDefaultObjectsParameters(qbCustomObject, numRecord);

        // Computed once per object and reused for every field of that object.
        Object[] decorParams = getParametersToDecorator(qbCustomObject, numRecord);

        if (defaultObjectsParameters != null && !defaultObjectsParameters.isEmpty()){
            parameters.putAll(defaultObjectsParameters);
        }

        for (Map.Entry<String, Object> entry : qbCustomObject.getFields().entrySet()) {
            Object value = entry.getValue();
            // Fields with a null value are skipped, so no parameter is sent for them.
            if (value != null) {
                String param = entry.getKey();
                // Without a decorator the raw field name is used, so the key carries no record
                // number.
                if (qbAbsParamDecorator != null){
                    param = qbAbsParamDecorator.decorate(param, decorParams);
                }
                this.putValue(parameters, param, value);
            }
        }
    }

    /**
     * Returns parameters for decoration in {@link #addObjectToRequest(QBCustomObject, int, java.util.Map)}
     * By default returns array of {@link Integer} with record number.
     * To overwrite this method, if you need to redefine params
     * @param qbCustomObject {@link QBCustomObject}
     * @param numRecord {@link int} number of current record
     * @return array of parameters {@link Object}
     */
    protected Object[] getParametersToDecorator(QBCustomObject qbCustomObject, int numRecord){
        // Override point. The default single Integer is what
        // QBRecordParameterQueryDecorator.decorate reads as its first extra parameter.
        Object[] objects = new Object[1];
        objects[0] = new Integer(numRecord);
        return objects;
    }

    /**
     * Always returns a map, which is empty when the object has no parent id and no permissions.
     */
    protected Map<String, Object> getDefaultObjectsParameters(QBCustomObject qbCustomObject,
                                                              int numRecord){

        String parentId = qbCustomObject.getParentId();
        Map<String, Object> defaultParam = new HashMap<String, Object>();

        Object[] decorParams = getParametersToDecorator(qbCustomObject, numRecord);

        if (parentId != null){
            // With the record decorator and record 2 this key is "record[2][_parent_id]".
            String objParentIdParam = qbAbsParamDecorator.decorate("_parent_id", decorParams);
            defaultParam.put(objParentIdParam, parentId);
        }

        if (qbCustomObject.getPermission() != null) {

            // Base key such as "record[2][permissions]"; each level appends its name and a sub-key
            // to it.
            String objPermissionParam = qbAbsParamDecorator.decorate("permissions", decorParams);
            // Only levels that are set are written; a missing level sends nothing for it.
            if (qbCustomObject.getPermission().getReadLevel() != null) {
                applyPermissions(defaultParam, qbCustomObject.getPermission().getReadLevel(),
                        "read", objPermissionParam);
            }

            if (qbCustomObject.getPermission().getUpdateLevel() != null) {
                applyPermissions(defaultParam, qbCustomObject.getPermission().getUpdateLevel(),
                        "update", objPermissionParam);
            }

            if (qbCustomObject.getPermission().getDeleteLevel() != null) {
                applyPermissions(defaultParam, qbCustomObject.getPermission().getDeleteLevel(),
                        "delete", objPermissionParam);
            }

        }

        return defaultParam;
    }

    /**
     * To write permissions to building request
     * @param parametersMap to build request
     * @param permissionsLevel class permissions level to getting permission and get groups
     *                         if type permission is open for groups
     * @param permission string, which enlists such levels {@link QBPermissionsLevel}:
     *                   <ul>
     *                   <li> {@code delete}
     *                   <li> {@code update}
     *                   <li> {@code read}
     *                   </ul>
     */
    private void applyPermissions(Map<String, Object> parametersMap,
                                  QBPermissionsLevel permissionsLevel, String permission, String objPermissionParam) {

        String access = permissionsLevel.getAccess();

        StringBuilder accessLabel = new StringBuilder();

        // For example, "record[2][permissions]" with "read" gives
        // "record[2][permissions][read][access]".
        String simpleAccessPattern = accessLabel.append(objPermissionParam).
                append(String.format("[%s][%s]", permission, "access")).toString();

        // access must not be null. "open_for_groups" also writes a groups key and
        // "open_for_users_ids" an ids key; any other value is written only as the access value.
        if (access.equals("open_for_groups")) {
            parametersMap.put(simpleAccessPattern, "open_for_groups");

            // Clears the builder so the second key is built again from the base key, not appended
            // to the access key.
            accessLabel.setLength(0);
            String groups = accessLabel.append(objPermissionParam).
                    append(String.format("[%s][%s]", permission, "groups")).toString();
            parametersMap.put(groups, permissionsLevel.getGroupsAsString());

        } else if (access.equals("open_for_users_ids")) {
            parametersMap.put(simpleAccessPattern, "open_for_users_ids");

            accessLabel.setLength(0);
            String usersIds = accessLabel.append(objPermissionParam).
                    append(String.format("[%s][%s]", permission, "ids")).toString();

            parametersMap.put(usersIds, permissionsLevel.getIdsAsString());
        } else {
            parametersMap.put(simpleAccessPattern, access);
        }
    }
}
