// Stand-in for the web services Zenbeto calls (Spotify accounts, Web API and image CDN, the mod's update/statistics server), behind a local CONNECT proxy.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.minecraft.client.Minecraft;

/**
 * One HTTPS server answering for every host name in {@link #HOSTS}, and a CONNECT proxy on
 * 127.0.0.1 that tunnels those names (port 443) to it. {@link #start()} points the JVM at both.
 */
public final class Web {
    static final List<String> HOSTS = List.of("accounts.spotify.com", "api.spotify.com", "i.scdn.co", "stats.example");
    private static final String PASSWORD = "standin";

    /** Every request served, as "METHOD host/path?query -> status", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Lifetime given to new access tokens, in seconds (lower it to make the mod refresh soon). */
    public static volatile int tokenSeconds = 3600;

    public record Ping(String id, String name, String version, String edition, String mc) {}

    private static final List<Ping> pings = new ArrayList<>();
    private static final Map<String, Ping> installs = new LinkedHashMap<>();
    private static String latest;
    private static String page;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static HttpsServer server;
    private static SSLContext ssl;

    private Web() {}

    /** Starts the server and the proxy once, then sets the proxy and trust store properties. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Path store = keystore();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(task -> daemon(task, "standin-web", false)));
            server.createContext("/", Web::handle);
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            daemon(server::start, "standin-web-start", true).join();

            ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    try {
                        Socket client = proxy.accept();
                        daemon(() -> tunnel(client), "standin-proxy", true);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "standin-proxy-accept", true);

            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("javax.net.ssl.trustStore", store.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("web stand-in did not start: " + e, e);
        }
    }

    /** The key store (also the trust store): target/standin-web.p12 under the working directory, made once. */
    private static Path keystore() throws IOException, InterruptedException {
        Path file = Path.of(System.getProperty("standin.web.keystore", "target/standin-web.p12"));
        if (Files.exists(file)) return file;
        Files.createDirectories(file.toAbsolutePath().getParent());
        StringBuilder names = new StringBuilder();
        for (String host : HOSTS) names.append(names.isEmpty() ? "SAN=" : ",").append("dns:").append(host);
        Path tmp = file.resolveSibling(file.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
        Files.deleteIfExists(tmp);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=Zenbeto web stand-in", "-ext", names.toString(), "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", tmp.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        try {
            Files.move(tmp, file);
        } catch (FileAlreadyExistsException e) {
            // another JVM made it first: everyone uses that one
            Files.delete(tmp);
        }
        return file;
    }

    private static Thread daemon(Runnable task, String name, boolean start) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        if (start) thread.start();
        return thread;
    }

    // CONNECT proxy

    private static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // The request head is read byte by byte, so nothing of the tunnelled stream is taken.
            while (head.size() < 8192 && !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
            String target = line.length == 3 && line[0].equals("CONNECT") ? line[1] : "";
            if (!target.endsWith(":443") || !HOSTS.contains(target.substring(0, target.length() - 4))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                requests.add("CONNECT " + target + " -> 403");
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = daemon(() -> pipe(upstream, client), "standin-proxy", true);
                pipe(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // the tunnel ends with its connection
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) { }
        }
    }

    // HTTPS server

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(value).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Reply error(int status, String message) {
        return json(status, obj("error", obj("status", status, "message", message)));
    }

    static Reply empty(int status) {
        return new Reply(status, "text/plain", new byte[0], Map.of());
    }

    static Reply html(int status, String text) {
        return new Reply(status, "text/html; charset=utf-8",
                ("<!doctype html><meta charset=utf-8><p>" + text + "</p>").getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Reply redirect(String location) {
        return new Reply(302, "text/plain", new byte[0], Map.of("Location", location));
    }

    /** A JSON object from name/value pairs, in order. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** Decodes "a=1&b=2" (a query or a form body). */
    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq), value = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            synchronized (Web.class) {
                try {
                    Map<String, String> query = form(rawQuery);
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    reply = switch (host) {
                        case "accounts.spotify.com" -> SpotifyService.accounts(method, path, query, body);
                        case "api.spotify.com" -> SpotifyService.api(method, path, query, body, auth);
                        case "i.scdn.co" -> method.equals("GET") ? Catalogue.image(path) : error(405, "Method not allowed");
                        case "stats.example" -> stats(method, path, query, body);
                        default -> error(421, "Misdirected request");
                    };
                } catch (RuntimeException e) {
                    // A runtime failure such as unparsable JSON, a missing field or a non-numeric
                    // limit becomes a 400 carrying the Java exception message. The real services
                    // answer with their own error bodies instead.
                    reply = error(400, "Malformed request: " + e.getMessage());
                }
            }
            requests.add(method + " " + host + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + reply.status());
            reply.headers().forEach(exchange.getResponseHeaders()::set);
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            byte[] data = reply.body();
            exchange.sendResponseHeaders(reply.status(), data.length == 0 ? -1 : data.length);
            if (data.length > 0) exchange.getResponseBody().write(data);
        }
    }

    // Update and statistics server (stats.example)

    private static Reply stats(String method, String path, Map<String, String> query, String body) {
        switch (method + " " + path) {
            case "GET /version" -> {
                if (latest == null) return error(404, "No release yet");
                Map<String, Object> out = obj("latest", latest, "page", page);
                if (query.containsKey("e")) out.put(query.get("e"), latest);
                return json(200, out);
            }
            case "POST /ping" -> {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                Ping ping = new Ping(UUID.fromString(o.get("id").getAsString()).toString(), o.get("name").getAsString(),
                        o.get("version").getAsString(), o.get("edition").getAsString(), o.get("mc").getAsString());
                pings.add(ping);
                installs.put(ping.id(), ping);
                Minecraft.show("[ping] " + ping.id() + " " + ping.name() + " zenbeto " + ping.version() + " (" + ping.edition()
                        + ") minecraft " + ping.mc());
                return empty(204);
            }
            case "POST /forget" -> {
                String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
                Minecraft.show("[forget] " + id + (installs.remove(id) == null ? " (unknown id)" : ""));
                return empty(204);
            }
            default -> {
                if (method.equals("GET") && path.equals("/download/" + latest)) {
                    return html(200, "Zenbeto " + latest + " : téléchargement");
                }
                return error(404, "Not found");
            }
        }
    }

    /** The update server's latest release (console: update <version> [page]); page may be null. */
    public static synchronized void setLatest(String version, String page) {
        latest = version;
        Web.page = page != null ? page : "https://stats.example/download/" + version;
    }

    /** Every ping received, in order. */
    public static synchronized List<Ping> pings() {
        return List.copyOf(pings);
    }

    /** The install ids kept (pinged and not forgotten since), with their last ping. */
    public static synchronized Map<String, Ping> installs() {
        return Map.copyOf(installs);
    }

    /** The player's Spotify apps all close: no active device and nothing loaded. */
    public static synchronized void idle() {
        SpotifyService.idle();
    }

    // The player's browser

    /**
     * Visits the URI as the player's browser would: https through the proxy, plain http directly,
     * following redirects. Returns the text of the last page, without its markup.
     */
    public static String browse(String uri) {
        start();
        HttpClient browser = HttpClient.newBuilder().sslContext(ssl).followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(5)).proxy(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI target) {
                        return List.of(!"https".equals(target.getScheme()) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort"))));
                    }

                    @Override
                    public void connectFailed(URI target, SocketAddress address, IOException e) { }
                }).build();
        URI at = URI.create(uri);
        try {
            for (int hop = 0; hop < 10; hop++) {
                HttpResponse<String> page = browser.send(HttpRequest.newBuilder(at).timeout(Duration.ofSeconds(10))
                        .GET().build(), HttpResponse.BodyHandlers.ofString());
                String next = page.headers().firstValue("Location").orElse(null);
                if (page.statusCode() / 100 != 3 || next == null) {
                    return page.statusCode() + " " + page.body().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                }
                at = at.resolve(next);
            }
            return "too many redirects";
        } catch (IOException e) {
            return "cannot reach " + at + ": " + e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }
}
