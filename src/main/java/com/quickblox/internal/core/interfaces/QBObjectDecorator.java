package com.quickblox.internal.core.interfaces;

/**
 * Rewrites request parameter names.
 */
public interface QBObjectDecorator {
}
