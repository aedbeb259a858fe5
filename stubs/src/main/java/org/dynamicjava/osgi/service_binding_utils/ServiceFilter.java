/*
 * Stand-in for the OSGi service binding utilities, which no registry here serves: a filter on
 * the services' interface name.
 */
package org.dynamicjava.osgi.service_binding_utils;

public class ServiceFilter {

    private final String interfaceName;

    private ServiceFilter(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter(interfaceName);
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
