package com.ixletec.protostyle.discovery;

/**
 * Allows to know the name under which a NSD service has been registered
 */
public interface NSDServiceNameListener {

    /**
     * Android may rename a service to resolve a name conflict, so this name can differ from the
     * one requested.
     */
    public void onServiceRegistered(String serviceName);
}
