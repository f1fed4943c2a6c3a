package com.quickblox.internal.core.helper;

/**
 * A rule of a request builder.
 */
public interface GenericQueryRule {
}
