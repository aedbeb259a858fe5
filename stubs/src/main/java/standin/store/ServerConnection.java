/*
 * Stand-in store: a connection to the stand-in repository server over HTTP, logging in with
 * HTTP Basic. While open, it is the store's server.
 */
package standin.store;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;

public class ServerConnection implements MTServerConnection {

    private final Store store;
    private final Server server;
    private String username;
    private String password;
    private StoreServer storeServer;

    ServerConnection(Store store, Server server) {
        this.store = store;
        this.server = server;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void open() throws MTAccessException {
        lines("/repositories");
        storeServer = new StoreServer(this);
        store.setConnectedServer(storeServer);
    }

    @Override
    public void close() {
        if (storeServer != null && store.getServer() == storeServer) {
            store.setConnectedServer(null);
        }
        storeServer = null;
    }

    /**
     * The lines of the server's answer to a GET of the path. A refused login is an
     * MTAccessException.
     */
    List<String> lines(String path) throws MTAccessException {
        String url = (server.isSsl() ? "https://" : "http://") + server.getHostname() + ":" + server.getHttpPort() + path;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            String login = username + ":" + password;
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
            int status = http.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new MTAccessException("Login refused for " + username);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MTAccessException("The server answered " + status + " for " + path);
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            }
        } catch (IOException ex) {
            throw new MTAccessException("Can not reach " + url, ex);
        }
    }

    static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
