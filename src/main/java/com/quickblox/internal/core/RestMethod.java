/*
 * HTTP verbs for a RestRequest; send() uses each constant's name as the request method.
 */
package com.quickblox.internal.core;

public enum RestMethod {
    GET, POST, PUT, DELETE
}
