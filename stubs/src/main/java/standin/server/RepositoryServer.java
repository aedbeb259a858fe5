/*
 * Stand-in for the repository server, which is not part of this program: a small HTTP server on
 * this machine. GET /default-profiles/<file> serves <root>/default-profiles/; GET /repositories,
 * /repositories/<r>/workspaces and /repositories/<r>/workspaces/<w>/items answer one name a line
 * for the users in <root>/users.properties (HTTP Basic). A repository is <root>/repositories/<r>/,
 * each workspace a directory in it, its items the files there.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepositoryServer {

    /**
     * Arguments: the root directory and the port.
     */
    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]);
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("users.properties"))) {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/default-profiles/", exchange -> {
            Path file = root.resolve("default-profiles").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            send(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
        });
        server.createContext("/repositories", exchange -> {
            if (!isUser(users, exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repositories\"");
                send(exchange, 401, new byte[0]);
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().split("/");
            Path repositories = root.resolve("repositories");
            if (parts.length == 2) {
                list(exchange, repositories, true);
            } else if (parts.length == 4 && parts[3].equals("workspaces")) {
                list(exchange, repositories.resolve(parts[2]), true);
            } else if (parts.length == 6 && parts[3].equals("workspaces") && parts[5].equals("items")) {
                list(exchange, repositories.resolve(parts[2]).resolve(parts[4]), false);
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Repository server for " + root.toAbsolutePath() + " on http://localhost:" + args[1] + "/");
    }

    private static boolean isUser(Properties users, String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 && login[1].equals(users.getProperty(login[0]));
    }

    /**
     * Answers the names of the directories, or of the files, in the directory, one a line.
     */
    private static void list(HttpExchange exchange, Path directory, boolean directories) throws IOException {
        if (!Files.isDirectory(directory)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        try (Stream<Path> paths = Files.list(directory)) {
            String names = paths.filter(path -> Files.isDirectory(path) == directories).map(path -> path.getFileName().toString())
                    .sorted().collect(Collectors.joining("\n"));
            send(exchange, 200, names.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
