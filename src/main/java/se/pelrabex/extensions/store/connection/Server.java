/*
 * Mutable holder for the host name, HTTP port and SSL flag that
 * MTConnectionFactory.connectToServer takes. The fields start as null, 0 and false until set, and
 * the setters check nothing.
 */
package se.pelrabex.extensions.store.connection;

public class Server {

    private String hostname;
    private int httpPort;
    private boolean ssl;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
}
