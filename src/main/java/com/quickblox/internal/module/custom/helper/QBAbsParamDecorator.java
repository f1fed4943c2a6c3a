package com.quickblox.internal.module.custom.helper;

import com.quickblox.internal.core.interfaces.QBObjectDecorator;

/**
 * Turns a parameter of type T into a request parameter name.
 */
public abstract class QBAbsParamDecorator<T> implements QBObjectDecorator {

    public abstract String decorate(T param, Object... otherParams);
}
