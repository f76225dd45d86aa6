/*
 * Shared JSON, MIME type and route strings; TOKEN_RESPONSE is a format pattern whose %s takes the
 * token, and KEY_TOKEN names the field those JSON replies carry.
 */
package com.ixletec.protostyle.discovery;

public interface DiscoveryConstants {

    public static final String MIME_JSON = "application/json";
    public static final String TOKEN_RESPONSE = "{\"token\": \"%s\"}";
    public static final String EMPTY_TOKEN_RESPONSE = "{\"token\": null}";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PORT = "port";

    public static final String PING_ROUTE = "/api/devices/ping";
    public static final String TOKEN_ROUTE = "/token";
    public static final String HASTOKEN_ROUTE = "/hastoken";
}
