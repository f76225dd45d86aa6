/*
 * Lists the known host environments, each tied to its domain name, and supports lookup from a
 * domain string back to its constant.
 */
package com.ixletec.protostyle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Supported ixletec center hosts
 */
public enum IxletecHost {
    /**
     * Production
     */
    PRODUCTION("app.service.example"),
    /**
     * Staging
     */
    STAGING("staging-app.service.example"),
    /**
     * Dev
     */
    DEV("dev-app.service.example");

    private String domain;
    /**
     * Reverse index from domain to constant, filled once by the static block after all constants
     * are built; getHost returns null and contains returns false for any domain not listed, with
     * exact and case-sensitive matching.
     */
    private static Map<String, IxletecHost> hostByDomain = new HashMap<String, IxletecHost>();

    static {
        for (IxletecHost h : EnumSet.allOf(IxletecHost.class)) {
            hostByDomain.put(h.getDomain(), h);
        }
    }

    private IxletecHost(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public static IxletecHost getHost(String domain) {
        return hostByDomain.get(domain);
    }

    public static boolean contains(String domain) {
        return hostByDomain.containsKey(domain);
    }
}
