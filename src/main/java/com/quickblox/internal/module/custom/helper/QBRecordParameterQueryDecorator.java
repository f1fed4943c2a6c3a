package com.quickblox.internal.module.custom.helper;

import java.util.Map;

/**
 * Decorator for parameter query with {@link com.quickblox.module.custom.model.QBCustomObject}
 * Formats params like <br>
 * <code>
 *      record[x][value]={}
 * </code> <br> , where is x equals to number record, and {} is a string param.
 *
 *
 */
public class QBRecordParameterQueryDecorator extends QBAbsParamDecorator<String> {

    /**
     * Initial key to access of additional params
     */
    public static final String RECORD_ITEM = "record";

    /**
     * Holds the number from the last decorate call; each call replaces it.
     */
    private int recordNumber;

    /**
     * Index from which record number starts
     */
    public static final int INITIAL_RECORD_NUMBER = 1;

    public static final String LEFT_BRACKET = "[";
    public static final String RIGHT_BRACKET = "]";

    /**
     * Pattern of record, that decorates params
     */
    public static final String RECORD_FORMAT = "record" + LEFT_BRACKET + "%d" + RIGHT_BRACKET + LEFT_BRACKET +"%s"+RIGHT_BRACKET;

    /**
     * Pattern for decoration, need to follow {@link #RECORD_FORMAT} and {@link #recordNumber}
     */
    private String decoratePattern;

    /**
     * Creates Query Decorator for {@link com.quickblox.module.custom.model.QBCustomObject}
     * By default calls constructor {@link #QBRecordParameterQueryDecorator(int, String)} with params <br>
     *          <ul>
     *          <li> INITIAL_RECORD_NUMBER <br>
     *          <li> RECORD_FORMAT
     *          </ul>
     */
    public QBRecordParameterQueryDecorator() {
        // With these defaults, decorate("name") gives "record[1][name]".
        this(INITIAL_RECORD_NUMBER, RECORD_FORMAT);
    }

    /**
     * Creates query Decorator for {@link com.quickblox.module.custom.model.QBCustomObject} with Init Record Number
     * and decorate pattern params.
     * @param initNumber initial number of record, to start decorate parameters with value.
     * @param pattern is a pattern for parameter which will be generated in
     *                {@link #decorate(String, Object...)}
     */
    public QBRecordParameterQueryDecorator(int initNumber, String pattern) {
        // The pattern must take an integer and then a string, in that order, because decorate
        // formats the record number before the parameter name.
        recordNumber = initNumber;
        decoratePattern = pattern;
    }

    /**
     * Sets additional parameters for decorate {@link com.quickblox.module.custom.model.QBCustomObject} fields
     * To calls after {@link #QBRecordParameterQueryDecorator}
     *
     * @param additionalInfo must have {@link #RECORD_ITEM} key
     */
    public void setAdditionalInfo(Map<String, Object> additionalInfo) {
        // The map must hold an Integer under RECORD_ITEM; a missing key fails on unboxing and
        // another type fails the cast.
        recordNumber = (Integer)additionalInfo.get(RECORD_ITEM);
    }

    /**
     * Sets {@link #recordNumber} to {@link #INITIAL_RECORD_NUMBER}
     */
    public void resetNumber() {
        recordNumber = INITIAL_RECORD_NUMBER;
    }

    /**
     * Prepares point of {@link com.quickblox.module.custom.model.QBCustomObject} fields to be as parameters
     * for REST. For example:
     * <code>
     *      decorate("test", 4) - returns "record[4][test]"
     *  </code>
     * @param param {@link String} - to decorate
     * @param otherParams {@link int} - record number, you can't change order of params
     * @return string in view "record[{@param otherParams[]}][{@param param}]", if otherParams equals null, then
     * will be substituted {@link #INITIAL_RECORD_NUMBER}
     */
    @Override
    public String decorate(String param, Object... otherParams) {
        // Only the first extra parameter is read and it must be an Integer; null or no extras fall
        // back to INITIAL_RECORD_NUMBER.
        recordNumber = otherParams != null && otherParams.length > 0 ? (Integer)otherParams[0] : INITIAL_RECORD_NUMBER;
        // For example, with the default pattern, decorate("test", 4) gives "record[4][test]".
        return String.format(decoratePattern, recordNumber, param);
    }
}
