package se.pelrabex.mt.proxy;

public class ProxySetup {

    /**
     * Lets Java use the system's proxy settings.
     */
    public static void initialize() {
        // Java reads this only once, at startup, so call this before any network access.
        System.setProperty("java.net.useSystemProxies", "true");
    }
}
