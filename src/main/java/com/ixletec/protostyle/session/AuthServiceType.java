/*
 * Names the two sign-in providers and maps a provider name back to its constant.
 */
package com.ixletec.protostyle.session;

public enum AuthServiceType {
    GOOGLE("google"), BASIC("basic");

    private String serviceName;

    private AuthServiceType(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Matching ignores case, so "Google" gives GOOGLE, while null or any other name gives null.
     */
    public static AuthServiceType getByServiceName(String serviceName) {
        AuthServiceType serviceType = null;
        if (serviceName != null) {
            if (serviceName.equalsIgnoreCase("basic")) {
                serviceType = BASIC;
            }
            else if (serviceName.equalsIgnoreCase("google")) {
                serviceType = GOOGLE;
            }
        }
        return serviceType;
    }

}
