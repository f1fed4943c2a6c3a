package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.helper.StringUtils;
import com.quickblox.internal.core.helper.ToStringHelper;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.custom.request.QueryRule;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectPermissionResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;

import java.util.List;
import java.util.Map;

/**
 * Execute HTTP GET query to REST API. This class is used for get {@link com.quickblox.module.custom.model.QBCustomObject}
 * objects using REST query.
 *
 *
 */
public class QueryGetCustomObject extends QueryBaseCustomObject {

    private boolean checkPermissionQuery;
    /**
     * Stays null unless a non-empty list of output fields yields non-empty text.
     */
    QueryRule outputRule;

    /**
     * Initializes new instance of QueryBaseCustomObject with specific{@link com.quickblox.module.custom.model.QBCustomObject}.
     *
     * @param checkPermissionQuery - if true - get permission too, else - only values
     *
     * @param qbCustomObject - instance of {@link com.quickblox.module.custom.model.QBCustomObject}
     */
    public QueryGetCustomObject(QBCustomObject qbCustomObject, boolean checkPermissionQuery) {
        this(qbCustomObject, checkPermissionQuery, null);
    }

    /**
     * Initializes new instance of QueryBaseCustomObject with specific{@link com.quickblox.module.custom.model.QBCustomObject}.
     *
     * @param checkPermissionQuery - if true - get permission too, else - only values
     *
     * @param qbCustomObject - instance of {@link com.quickblox.module.custom.model.QBCustomObject}
     *
     * @param outputValues - list of fields to retrieve from {@link com.quickblox.module.custom.model.QBCustomObject}
     */
    public QueryGetCustomObject(QBCustomObject qbCustomObject, boolean checkPermissionQuery, List<Object> outputValues) {
        super(qbCustomObject);
        this.checkPermissionQuery = checkPermissionQuery;
        // A null or empty list adds no output rule. Otherwise values are joined with commas, so
        // ["name","age"] gives "name,age".
        if (outputValues != null && outputValues.size() > 0){
        String checkValues = ToStringHelper.toString(outputValues, ",");
            if (!StringUtils.isEmpty(checkValues)){
                outputRule = new QueryRule("output", "", checkValues);
            }
        }
    }

    /**
     *  Builds REST url to execute the query.
     */
    @Override
    public String getUrl() {
        String className = customObject.getClassName();
        String cid = customObject.getCustomObjectId();
        // Without the permission check, the URL is just data, class name and object id.
        if (!checkPermissionQuery) {
            return buildQueryUrl("data", className, cid);
        } else {
            // The permissions flag is put on the URL itself as a query string, not in the request
            // parameters.
            return buildQueryUrl("data", className, cid) + "?" +
                    "permissions" + "=1";
        }
    }

    /**
     * Builds list of parameters for GET query, adding the output rule if one is set.
     * @param request - rest incoming query
     */
    @Override
    protected void setParams(RestRequest request){
        // Base parameters are written first, so the output rule is put after them.
        super.setParams(request);

        Map<String, Object> parametersMap = request.getParameters();
        if (outputRule != null){
            parametersMap.put(outputRule.getRuleAsRequestParamGetQuery(), outputRule.getRuleAsRequestValue());
        }
    }

    /**
     * Returns QBCustomObjectResult class, or QBCustomObjectPermissionResult class if permissions are requested
     */
    @Override
    public Class getResultClass() {
        // The result class must match the URL choice, because the permission query returns
        // QBCustomObjectPermissionResult.
        if (!checkPermissionQuery) {
            return QBCustomObjectResult.class;
        } else {
            return QBCustomObjectPermissionResult.class;
        }
    }

    /**
     * Sets GET as the method of the request.
     * @param request - rest request
     */
    protected void setMethod(RestRequest request){
        request.setMethod(RestMethod.GET);
    }
}
