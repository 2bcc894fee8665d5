/*
 * Drives the Spotify Web API for an in-game music player: it runs a PKCE authorization with a
 * client ID the player types in, keeps the refresh token in a JSON file in the Fabric config
 * directory, and sends playback, queue, playlist and library requests. Every API request goes
 * through call, which first gets a bearer token from token(); that token is cached until shortly
 * before it expires, and only one refresh runs at a time. command adds one retry on another device
 * after a 404. tick polls /me/player on a timer and writes the shared volatile fields (now,
 * volume, shuffle, repeat, context) that the screen reads. Most result callbacks run on the client
 * thread through Minecraft.execute, and the parsing helpers only turn JSON text into records.
 */
package fr.zenbeto.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.Blaze3D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Client de l'API Spotify : connexion en PKCE avec le « Client ID » du joueur,
 * commandes de lecture, playlists et titres « likés ».
 */
public final class Spotify {

    /**
     * Fixed loopback port of the authorization callback. REDIRECT is built from it and sent both
     * in the authorize URL and in the code exchange, and OAuth requires both to match the redirect
     * URI registered for the client ID.
     */
    public static final int PORT = 43879;
    public static final String REDIRECT = "http://127.0.0.1:" + PORT + "/callback";
    public static final String DASHBOARD = "https://developer.spotify.com/dashboard";

    /**
     * Space-separated scopes requested at authorization. A token only covers the scopes granted
     * when the player connected, so explain turns an "Insufficient client scope" reply into advice
     * to disconnect and reconnect.
     */
    private static final String SCOPES = "user-read-playback-state user-modify-playback-state user-read-currently-playing"
            + " playlist-read-private playlist-read-collaborative playlist-modify-private playlist-modify-public user-library-read";
    private static final String ACCOUNTS = "https://accounts.spotify.com";
    private static final String API = "https://api.spotify.com/v1";

    /**
     * A client ID must be exactly 32 hex characters. The two URI patterns accept only letters and
     * digits after the prefix, so the IDs they pass can be put into paths and hand-built JSON
     * bodies as they are; calls that get a non-matching URI return without doing anything.
     */
    private static final Pattern CLIENT_ID = Pattern.compile("^[0-9a-fA-F]{32}$");
    private static final Pattern TRACK_URI = Pattern.compile("^spotify:track:[A-Za-z0-9]{10,40}$");
    private static final Pattern PLAYLIST_URI = Pattern.compile("^spotify:playlist:[A-Za-z0-9]{10,40}$");

    private static final Gson GSON = new Gson();
    /**
     * One shared client with a 10 s connect timeout; each request adds its own 15 s overall
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Un titre, avec ses pochettes (la plus petite, et une d'au moins 250 px). */
    public record Track(String uri, String title, String artists, int durationMs, String cover, String art) {}

    /**
     * total is -1 when the API entry has no count (see playlistsFrom); create builds one with
     * total 0 and an empty owner and cover.
     */
    public record Playlist(String uri, String name, String owner, int total, String cover) {}

    /** Lecture en cours, relevée à l'instant {@code at}. */
    public record Now(Track track, boolean playing, int progressMs, long at) {
        /**
         * Extrapolates the position from the last reading: while playing, the time elapsed since
         * at is added, then the result is clamped to [0, duration]. Example: progressMs 30000, at
         * 1000, now 6000 → 35000; with a 32000 ms track that becomes 32000; when paused it stays
         * 30000. No track gives 0.
         */
        public int progress(long now) {
            if (track == null) return 0;
            long p = progressMs + (playing ? now - at : 0);
            return (int) Math.max(0, Math.min(track.durationMs(), p));
        }
    }

    /**
     * Persisted by Gson as the whole content of the config file; after saved() runs, both fields
     * are non-null.
     */
    private static final class Saved {
        String clientId = "";
        String refreshToken = "";
    }

    /**
     * saved is loaded lazily. accessToken, accessUntil and refreshing are read and written under
     * the Spotify.class monitor (synchronized methods and blocks). refreshing holds the refresh in
     * flight, so concurrent callers share one request.
     */
    private static Saved saved;
    private static String accessToken = "";
    private static long accessUntil = 0L;
    private static CompletableFuture<String> refreshing;

    /**
     * These volatile fields are written from HTTP completion threads and read by the game thread.
     * A Now with a null track means nothing is playing.
     */
    private static volatile Now now = new Now(null, false, 0, 0);
    private static volatile String status = "";
    private static volatile String authUrl = "";
    /**
     * The listening socket of the current authorization, kept so that a new connect, or
     * disconnect, can close it; closing it ends the waitForCode loop.
     */
    private static volatile ServerSocket server;
    /**
     * nextPoll is the epoch time in ms before which tick does not poll, and 0 means poll on the
     * next tick. polling stops a poll from starting while another is in flight.
     */
    private static volatile long nextPoll = 0;
    private static volatile boolean polling = false;

    /** Volume confirmé par Spotify, ou -1 s'il est inconnu (appareil sans volume logiciel). */
    private static volatile int volume = -1;
    /** Heure du dernier réglage local, pour ne pas l'écraser tout de suite par l'état de l'API. */
    private static long volumeSetAt = 0;

    /** Titres « likés », gardés en cache. */
    private static volatile List<Track> likedCache = List.of();
    /** Heure de la dernière relance automatique. */
    private static long resumedAt = 0;
    /** Lecture aléatoire et répétition, remontées depuis Spotify. */
    private static volatile boolean shuffle = false;
    /** 0 : pas de répétition, 1 : playlist, 2 : le titre. */
    private static volatile int repeat = 0;
    /** Heure du dernier changement de mode, pour ne pas l'écraser tout de suite par l'état de l'API. */
    private static long modesSetAt = 0;

    private Spotify() {}

    // Connexion

    private static Path file() {
        // Path of the JSON file that holds the client ID and refresh token.
        return FabricLoader.getInstance().getConfigDir().resolve("zenbeto-spotify.json");
    }

    /**
     * Loads the file once. A missing or unreadable file, or a file that parses to null, leaves an
     * empty Saved. An explicit null in the file would leave a field null, so both are reset to
     * empty strings; callers rely on non-null strings for isEmpty and for form encoding.
     */
    private static synchronized Saved saved() {
        if (saved == null) {
            saved = new Saved();
            try {
                // When TestMode.offline() is true the file is never read, so that run starts with
                // empty credentials.
                if (!TestMode.offline() && Files.exists(file())) {
                    Saved read = GSON.fromJson(Files.readString(file()), Saved.class);
                    if (read != null) {
                        saved = read;
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Zenbeto] Fichier Spotify illisible : " + e.getClass().getSimpleName());
            }
            if (saved.clientId == null) saved.clientId = "";
            if (saved.refreshToken == null) saved.refreshToken = "";
        }
        return saved;
    }

    /**
     * Rewrites the whole file from the in-memory Saved and creates the config directory if needed.
     * A write failure is only printed, so the token still works for this session but will be gone
     * on the next launch.
     */
    private static synchronized void store() {
        if (TestMode.offline()) return;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(saved()));
        } catch (IOException e) {
            System.err.println("[Zenbeto] Impossible d'enregistrer la connexion Spotify : " + e);
        }
    }

    /**
     * Having a refresh token is the only test: an expired access token still counts as connected,
     * because token() can refresh it.
     */
    public static boolean connected() {
        return !saved().refreshToken.isEmpty();
    }

    public static String clientId() {
        return saved().clientId;
    }

    public static Now now() {
        return now;
    }

    public static String status() {
        return status;
    }

    public static String authUrl() {
        return authUrl;
    }

    /**
     * Trims before matching, so spaces around a pasted ID are accepted; connect stores the trimmed
     * form.
     */
    public static boolean validClientId(String id) {
        return CLIENT_ID.matcher(id.trim()).matches();
    }

    /**
     * Closes any pending authorization first, then clears the tokens under the lock. Setting
     * refreshing to null makes the next token() start afresh. The client ID is kept so the player
     * can reconnect without typing it again. The empty refresh token is written to disk, and every
     * cached view of playback is reset.
     */
    public static void disconnect() {
        closeServer();
        synchronized (Spotify.class) {
            saved().refreshToken = "";
            accessToken = "";
            accessUntil = 0;
            refreshing = null;
        }
        store();
        now = new Now(null, false, 0, 0);
        volume = -1;
        likedCache = List.of();
        lastList = List.of();
        context = "";
        shuffle = false;
        repeat = 0;
        status = "";
        authUrl = "";
    }

    // PKCE

    private static String random() {
        // 48 random bytes encode to 64 URL-safe base64 characters without padding, which is within
        // the 43–128 characters PKCE allows for a verifier. The same generator also makes the
        // state value.
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * PKCE S256 challenge: base64url without padding of the SHA-256 of the ASCII verifier. Every
     * Java platform must provide SHA-256, so the checked exception is only rethrown as unchecked.
     */
    public static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins key=value pairs with '&', URL-encoding only the values; the keys are written as they
     * are, so each key used here must already be URL-safe. Example: {"a":"x y"} → "a=x+y". Pair
     * order follows the map's iteration order; LinkedHashMap keeps insertion order, and Map.of has
     * no fixed order, which a form body does not need.
     */
    private static String form(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        values.forEach((k, v) -> out.append(out.isEmpty() ? "" : "&")
                .append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return out.toString();
    }

    // Autorisation

    public static void connect(String id) {
        // Validation happens before anything else. In offline test mode the method then stops
        // before touching the file or the network.
        if (!validClientId(id)) {
            status = "Client ID invalide : 32 caractères";
            return;
        }
        if (TestMode.offline()) return;
        // Frees the port held by an earlier attempt, and stores the client ID before authorization
        // completes, so the ID is kept even if the player never accepts.
        closeServer();
        synchronized (Spotify.class) {
            saved().clientId = id.trim();
        }
        store();

        String verifier = random();
        String state = random();
        ServerSocket socket;
        try {
            // Binds to the loopback address only, with a backlog of 4. If another process holds
            // the port, the bind throws and the player is told to close it.
            socket = new ServerSocket(PORT, 4, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            status = "Port " + PORT + " occupé : ferme les autres jeux et réessaie";
            return;
        }
        server = socket;

        // LinkedHashMap keeps the parameters in this order in the URL.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("client_id", id.trim());
        query.put("response_type", "code");
        query.put("redirect_uri", REDIRECT);
        query.put("scope", SCOPES);
        query.put("state", state);
        query.put("code_challenge_method", "S256");
        query.put("code_challenge", challenge(verifier));
        // Kept so the screen can read it back through authUrl() while waiting; it is cleared when
        // a matching callback arrives, on timeout, or by closeServer.
        authUrl = ACCOUNTS + "/authorize?" + form(query);
        status = "Accepte dans ton navigateur...";

        // The verifier and state live only in this closure, never in fields. The thread is a
        // daemon so it does not keep the JVM alive while it waits.
        Thread thread = new Thread(() -> waitForCode(socket, state, verifier, id.trim()), "zenbeto-spotify");
        thread.setDaemon(true);
        thread.start();
        // Asks the platform to open the authorization page in the player's browser.
        Blaze3D.openUri(URI.create(authUrl));
    }

    /** Lit « GET /callback?code=...&state=... HTTP/1.1 » et renvoie les paramètres. */
    public static Map<String, String> callback(String line, String state) {
        // Parses only the request line. end is the first space after "GET ", i.e. the end of the
        // request target. Example: "GET /callback?code=abc&state=xyz HTTP/1.1" gives {code=abc,
        // state=xyz}. Pairs without '=' or with an empty name are dropped, values that fail URL
        // decoding are skipped, and for a repeated key the last one wins. The map is returned only
        // if its state equals the expected one, otherwise null.
        if (line == null || !line.startsWith("GET /callback?")) return null;
        int end = line.indexOf(' ', 4);
        if (end < 0) return null;
        Map<String, String> out = new HashMap<>();
        for (String part : line.substring("GET /callback?".length(), end).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                try {
                    out.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException ignored) { }
            }
        }
        return state.equals(out.get("state")) ? out : null;
    }

    /**
     * Waits up to 180 s. The 1 s accept timeout lets the loop recheck the deadline and whether the
     * socket was closed. try-with-resources closes the server socket on every exit. Each
     * connection gets an HTML reply, but only a request with the matching state ends the wait.
     */
    private static void waitForCode(ServerSocket socket, String state, String verifier, String id) {
        long until = System.currentTimeMillis() + 180_000;
        try (socket) {
            socket.setSoTimeout(1000);
            // When closeServer closes the socket, accept throws an IOException that is caught per
            // connection; the loop test then sees isClosed and exits.
            while (System.currentTimeMillis() < until && !socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // A client that sends nothing times out after 5 s. That SocketTimeoutException,
                    // like any other failure of this one connection, is caught below and the loop
                    // goes on.
                    client.setSoTimeout(5000);
                    // Only the first line of the request is read; headers and anything after are
                    // ignored.
                    String line = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    Map<String, String> params = callback(line, state);
                    String page = params == null ? "Page inconnue."
                            : params.containsKey("code") ? "Spotify est connecté à Zenbeto. Tu peux retourner sur Minecraft."
                            : "Connexion refusée. Tu peux fermer cette page.";
                    // The page text is always one of three fixed strings, never text taken from
                    // the request.
                    byte[] body = ("<!doctype html><meta charset=utf-8><body style='font-family:sans-serif'><h2>"
                            + page + "</h2>").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = client.getOutputStream();
                    // Content-Length is the UTF-8 byte count of the body, not its character count,
                    // because accented letters take two bytes each. Connection: close matches the
                    // socket being closed at the end of the try block.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    if (params == null) continue;
                    // A matching callback ends the authorization whether the player accepted (code
                    // present) or refused (no code).
                    authUrl = "";
                    if (params.containsKey("code")) {
                        exchange(params.get("code"), verifier, id);
                    } else {
                        status = "Connexion refusée sur Spotify";
                    }
                    return;
                } catch (IOException ignored) {
                    // on retente jusqu'à expiration
                }
            }
            // The timeout message is skipped when the socket was closed on purpose: closeServer
            // has already reset authUrl, and a newer connect must not be overwritten by the old
            // thread.
            if (!socket.isClosed()) {
                authUrl = "";
                status = "Pas de réponse de Spotify : réessaie";
            }
        } catch (IOException ignored) {
            // serveur fermé
        }
    }

    /**
     * Clears the field before closing, so later code that checks server no longer sees the socket
     * being shut down. The waiting thread notices the closed socket and exits.
     */
    private static void closeServer() {
        ServerSocket old = server;
        server = null;
        if (old != null) {
            try {
                old.close();
            } catch (IOException ignored) { }
        }
        authUrl = "";
    }

    // Jetons

    private static HttpRequest tokenRequest(Map<String, String> values) {
        // Form-encoded POST to the token endpoint. No client secret is sent; PKCE identifies the
        // app by client_id and code_verifier alone.
        return HttpRequest.newBuilder(URI.create(ACCOUNTS + "/api/token")).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(values))).build();
    }

    /** Range la réponse et renvoie le jeton, ou vide si Spotify a refusé. */
    private static synchronized String keep(HttpResponse<String> response) {
        // A non-200 reply returns "" and leaves the stored tokens untouched. Expiry is pulled 60 s
        // early: expires_in 3600 makes the token count as valid for 3540 s. The refresh token is
        // replaced and written to disk only when the reply carries a new one. The method is
        // synchronized so the token fields change together with respect to token().
        if (response.statusCode() != 200) return "";
        var json = JsonParser.parseString(response.body()).getAsJsonObject();
        accessToken = json.get("access_token").getAsString();
        accessUntil = System.currentTimeMillis() + (json.get("expires_in").getAsInt() - 60) * 1000L;
        if (json.has("refresh_token")) {
            saved().refreshToken = json.get("refresh_token").getAsString();
            store();
        }
        return accessToken;
    }

    /**
     * Trades the one-time code and the verifier for tokens. On success it clears the status and
     * sets nextPoll to 0, so the next tick reads the player state at once. exceptionally catches
     * both network failures and any exception thrown while reading the reply.
     */
    private static void exchange(String code, String verifier, String id) {
        HTTP.sendAsync(tokenRequest(Map.of(
                        "grant_type", "authorization_code",
                        "code", code,
                        "redirect_uri", REDIRECT,
                        "client_id", id,
                        "code_verifier", verifier)), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (keep(response).isEmpty()) {
                        status = "Spotify a refusé la connexion (" + response.statusCode() + ")";
                    } else {
                        status = "";
                        nextPoll = 0;
                    }
                })
                .exceptionally(e -> {
                    status = "Spotify ne répond pas";
                    return null;
                });
    }

    /**
     * Has three cases: a token still valid is returned at once; a refresh already in flight is
     * shared; otherwise a new refresh starts. A 400 from the token endpoint means Spotify rejected
     * the refresh token, so the player is disconnected. Any other failure yields "" without
     * disconnecting, so the next call tries again.
     */
    private static synchronized CompletableFuture<String> token() {
        if (System.currentTimeMillis() < accessUntil) {
            return CompletableFuture.completedFuture(accessToken);
        }
        if (refreshing != null && !refreshing.isDone()) {
            return refreshing;
        }
        refreshing = HTTP.sendAsync(tokenRequest(Map.of(
                        "grant_type", "refresh_token",
                        "refresh_token", saved().refreshToken,
                        "client_id", saved().clientId)), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    String token = keep(response);
                    if (token.isEmpty() && response.statusCode() == 400) {
                        // disconnect clears status, so the expiry message has to be set after it.
                        disconnect(); // jeton refusé par Spotify : il faut se reconnecter
                        status = "Connexion expirée : reconnecte-toi";
                    }
                    return token;
                });
        return refreshing;
    }

    // Appels à l'API

    private static CompletableFuture<HttpResponse<String>> call(String method, String path, String body) {
        // An empty token turns into a failed future, which reaches the caller's exceptionally
        // handler. GET is sent without a body; every other method always sends one, an empty
        // string when body is null, and a JSON Content-Type is added only when a body is given.
        // Replies are decoded as UTF-8.
        return token().thenCompose(token -> {
            if (token.isEmpty()) {
                return CompletableFuture.failedFuture(new IOException("sans jeton"));
            }
            var request = HttpRequest.newBuilder(URI.create(API + path)).timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + token);
            if (body != null) request.header("Content-Type", "application/json");
            request.method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
            return HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        });
    }

    /** Explique en français les erreurs qu'un joueur peut corriger. */
    public static String explain(int code, String body) {
        // The body is checked before the status code because it names the cause more precisely: a
        // 403 whose body contains PREMIUM_REQUIRED gives the Premium message, not the generic 403
        // one. The word "premium" matches in any case. A null body counts as empty, and the order
        // of the checks decides which message wins.
        String text = body == null ? "" : body;
        if (text.contains("PREMIUM_REQUIRED") || text.toLowerCase().contains("premium")) {
            return "Spotify Premium est nécessaire";
        }
        if (text.contains("Insufficient client scope")) {
            return "Déconnecte-toi puis reconnecte-toi pour autoriser les nouvelles fonctions";
        }
        if (text.contains("not registered")) {
            return "Ajoute ton compte dans « User Management » de ton appli Spotify";
        }
        if (code == 404) return "Ouvre Spotify sur ton PC ou ton téléphone";
        if (code == 429) return "Trop de demandes : patiente un peu";
        if (code == 403) return "Spotify refuse cette action pour le moment";
        return "Erreur Spotify " + code;
    }

    /** Signale un échec en jeu, sous forme de toast si l'on a quitté l'écran. */
    private static void fail(String message) {
        // The status is always set. The screen check runs on the client thread, and a toast is
        // shown only when the Spotify screen is not open, since that screen already shows the
        // status.
        status = message;
        Minecraft.getInstance().execute(() -> {
            if (!(Minecraft.getInstance().gui.screen() instanceof SpotifyScreen)) {
                spotifyToast("Spotify", message);
            }
        });
    }

    /**
     * Same as the full form, with a no-op completion action.
     */
    private static void command(String method, String path, String body) {
        command(method, path, body, () -> { });
    }

    /** Envoie une commande et, sur un 404, la renvoie vers un appareil disponible. */
    private static void command(String method, String path, String body, Runnable done) {
        // On a 404, it fetches the device list, chooses one with device(), and sends the same
        // method, path and body once more with device_id added. If the list cannot be read or
        // holds no usable device, the original 404 goes on and gives the "open Spotify" message.
        // Success clears the status, schedules a poll 600 ms later and runs done on the client
        // thread. After a failure, nothing is shown once connected() is false, which keeps the
        // expiry message set by token().
        call(method, path, body).thenCompose(response -> {
            if (response.statusCode() != 404) return CompletableFuture.completedFuture(response);
            // Aucun appareil actif : on demande la liste et on reprend sur l'un d'eux.
            return call("GET", "/me/player/devices", null).thenCompose(devices -> {
                String device = devices.statusCode() == 200 ? device(devices.body()) : "";
                if (device.isEmpty()) return CompletableFuture.completedFuture(response);
                // The separator depends on the path: "/me/player/next" gets "?device_id=…", while
                // "/me/player/queue?uri=…" gets "&device_id=…".
                return call(method, path + (path.contains("?") ? "&" : "?")
                        + "device_id=" + URLEncoder.encode(device, StandardCharsets.UTF_8), body);
            });
        }).thenAccept(response -> {
            if (response.statusCode() >= 300) {
                fail(explain(response.statusCode(), response.body()));
            } else {
                status = "";
                // On redemande l'état bientôt pour voir l'effet de la commande.
                nextPoll = System.currentTimeMillis() + 600;
                Minecraft.getInstance().execute(done);
            }
        }).exceptionally(e -> {
            if (connected()) fail("Spotify ne répond pas");
            return null;
        });
    }

    /** Retient l'appareil actif, à défaut le premier non restreint, sinon rien. */
    public static String device(String json) {
        String first = "";
        try {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonArray("devices")) {
                JsonObject d = element.getAsJsonObject();
                if (!d.has("id") || d.get("id").isJsonNull() || d.get("is_restricted").getAsBoolean()) continue;
                if (d.get("is_active").getAsBoolean()) return d.get("id").getAsString();
                if (first.isEmpty()) first = d.get("id").getAsString();
            }
            return first;
        } catch (RuntimeException e) {
            return first;
        }
    }

    /** Vrai si une commande a des chances d'aboutir ; sinon, le joueur voit pourquoi. */
    private static boolean ready() {
        // Returns false with no message in offline test mode; when not connected, it tells the
        // player where to connect.
        if (TestMode.offline()) return false;
        if (connected()) return true;
        fail("Pas connecté : ouvre le menu Spotify");
        return false;
    }

    public static void next() {
        if (ready()) command("POST", "/me/player/next", null);
    }

    public static void previous() {
        if (ready()) command("POST", "/me/player/previous", null);
    }

    /**
     * Updates local state first: the new Now freezes the position at its extrapolated value and
     * restarts the clock, so the bar stops or moves on at once, before the next poll confirms.
     * With no track known there is nothing to toggle, so playback restarts from the liked tracks.
     */
    public static void playPause() {
        if (!ready()) return;
        Now current = now;
        long time = System.currentTimeMillis();
        if (current.track() == null) {
            // Rien à reprendre : on relance en piochant dans les « likés ».
            resume(null);
            return;
        }
        boolean play = !current.playing();
        now = new Now(current.track(), play, current.progress(time), time);
        command("PUT", play ? "/me/player/play" : "/me/player/pause", null);
    }

    /** Lance un titre et, en mode auto, enchaîne sur un mix à partir de ceux que tu apprécies. */
    public static void play(Track track, List<Track> others) {
        // Track URIs that do not match are ignored. With autoplay off only the chosen track is
        // sent. With it on, the liked tracks are used when there are more than one, else the other
        // tracks of the list; the chosen track goes first, and urisBody caps the request at 100
        // URIs.
        if (!ready() || !TRACK_URI.matcher(track.uri()).matches()) return;
        if (!ZenbetoConfig.INSTANCE.spotifyAutoplay) {
            command("PUT", "/me/player/play", urisBody(List.of(track), 0));
            return;
        }
        // On part de tes « likés » ; s'il y en a moins de deux, des autres titres de la liste.
        withLiked(liked -> command("PUT", "/me/player/play",
                urisBody(mix(track, liked.size() > 1 ? liked : others), 0)));
    }

    /** Le titre choisi en tête, les autres mélangés derrière. */
    public static List<Track> mix(Track first, List<Track> pool) {
        // Shuffles a copy, so pool is not modified. Duplicates by URI are dropped and the chosen
        // track is placed first. Example: first A, pool [B, A, C] → [A, then B and C in random
        // order]. With first null, the result is just the deduplicated pool, shuffled.
        List<Track> rest = new ArrayList<>(pool);
        Collections.shuffle(rest);
        List<Track> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (first != null && seen.add(first.uri())) out.add(first);
        for (Track track : rest) {
            if (seen.add(track.uri())) out.add(track);
        }
        return out;
    }

    /** Donne les « likés », depuis le cache ou en chargeant les 50 premiers. */
    private static void withLiked(Consumer<List<Track>> use) {
        // With a non-empty cache, use runs at once on the calling thread. Otherwise only the first
        // 50 liked tracks are fetched, with no paging, and use then runs on the client thread,
        // even with an empty list when the reply is not 200 or the library is empty. An empty
        // cache is therefore fetched again on every call.
        if (!likedCache.isEmpty()) {
            use.accept(likedCache);
            return;
        }
        call("GET", "/me/tracks?limit=50", null).thenAccept(response -> Minecraft.getInstance().execute(() -> {
            if (response.statusCode() == 200) likedCache = entries(response.body());
            use.accept(likedCache);
        })).exceptionally(e -> {
            fail("Spotify ne répond pas");
            return null;
        });
    }

    /** Relance la lecture sur les « likés » mélangés, sans le titre donné s'il en reste d'autres. */
    private static void resume(Track except) {
        // resumedAt is set before the request, and tick uses it to restart autoplay at most once
        // every 15 s. The excluded track is removed only when the mix has more than one entry:
        // with liked [A, B] and except A, only B is sent, but with liked [A] alone, A plays again.
        resumedAt = System.currentTimeMillis();
        withLiked(liked -> {
            List<Track> list = mix(null, liked);
            if (except != null && list.size() > 1) {
                list.removeIf(track -> track.uri().equals(except.uri()));
            }
            if (list.isEmpty()) {
                fail("Like quelques titres pour que la musique enchaîne");
            } else {
                command("PUT", "/me/player/play", urisBody(list, 0));
            }
        });
    }

    /**
     * Vrai quand on était en lecture, que le titre arrivait à sa fin, et que Spotify
     * ne joue plus rien ou s'est arrêté au début d'un titre.
     */
    public static boolean ranOut(Now before, Now after, long time) {
        // Example: a 200000 ms track read at 199000 ms passes the end test (199000 ≥ 198500). If
        // the new reading shows nothing, or a pause under 1 s into a track, playback ran out. If
        // the new reading is playing the next track, the result is false, so autoplay leaves
        // Spotify's own continuation alone.
        if (!before.playing() || before.track() == null) return false;
        if (before.progress(time) < before.track().durationMs() - 1500) return false;
        return after.track() == null || (!after.playing() && after.progressMs() < 1000);
    }

    /** Ajoute un titre à la file de Spotify. */
    public static void queue(Track track) {
        // The URI is encoded into the query string, and a toast with the title confirms the add
        // once Spotify accepts it.
        if (!ready() || !TRACK_URI.matcher(track.uri()).matches()) return;
        command("POST", "/me/player/queue?uri=" + URLEncoder.encode(track.uri(), StandardCharsets.UTF_8),
                null, () -> spotifyToast("Ajouté à la file", track.title()));
    }

    /**
     * Reads only the "queue" array, not the currently playing item. Entries whose uri does not
     * match TRACK_URI are skipped, and on a parse failure the tracks read so far are returned.
     */
    public static List<Track> queueFrom(String json) {
        List<Track> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("queue")) {
                if (!e.isJsonObject()) continue;
                Track found = track(e.getAsJsonObject());
                if (TRACK_URI.matcher(found.uri()).matches()) out.add(found);
            }
        } catch (RuntimeException ignored) { }
        return out;
    }

    /** La file réelle de Spotify : ceux qu'on a mis en attente et la suite de la liste. */
    public static void queued(Consumer<List<Track>> results) {
        // results is called only on a 200 reply; any other status only updates the status text.
        if (!ready()) return;
        status = "Chargement...";
        call("GET", "/me/player/queue", null).thenAccept(response -> Minecraft.getInstance().execute(() -> {
            if (response.statusCode() != 200) {
                status = explain(response.statusCode(), response.body());
                return;
            }
            status = "";
            results.accept(queueFrom(response.body()));
        })).exceptionally(e -> {
            status = "Spotify ne répond pas";
            return null;
        });
    }

    /**
     * Clamped to [0, duration − 1000]: with a 180000 ms track, 200000 → 179000 and -5 → 0; a track
     * shorter than 1 s gives 0. The local position changes before ready() is checked, so the bar
     * moves even when no command is sent.
     */
    public static void seek(int ms) {
        Now current = now;
        if (current.track() == null) return;
        int position = Math.max(0, Math.min(current.track().durationMs() - 1000, ms));
        now = new Now(current.track(), current.playing(), position, System.currentTimeMillis());
        if (ready()) command("PUT", "/me/player/seek?position_ms=" + position, null);
    }

    /** Lance une playlist. */
    public static void play(Playlist playlist) {
        // Plain mode hands the playlist to Spotify as a context and clears lastList, since Spotify
        // then drives the order. Smart mode loads up to 500 tracks and mixes them locally; an
        // empty result or a refused request falls back to plain mode.
        if (!ready() || !PLAYLIST_URI.matcher(playlist.uri()).matches()) return;
        Runnable plain = () -> {
            // Lecture directe de la playlist par Spotify.
            lastList = List.of();
            command("PUT", "/me/player/play", "{\"context_uri\":\"" + playlist.uri() + "\"}");
        };
        // En mode intelligent, on mélange nous-mêmes.
        if (ZenbetoConfig.INSTANCE.spotifySmart) {
            String id = playlist.uri().substring("spotify:playlist:".length());
            trackPage("/playlists/" + id + "/items", 0, new ArrayList<>(), list -> {
                if (list.isEmpty()) plain.run();
                else playSmart(list, null, 0);
            }, plain);
        } else {
            plain.run();
        }
    }

    // Demandes à l'API

    /** Les playlists de l'utilisateur, par pages de 50, 200 au plus. */
    public static void playlists(Consumer<List<Playlist>> results) {
        // Pages of 50 accumulate in one list that is passed on to each next call.
        if (!ready()) return;
        status = "Chargement des playlists...";
        page(0, new ArrayList<>(), results);
    }

    /**
     * Pages are requested at offsets 0, 50, 100 and 150, and paging stops when "next" is null or
     * after offset 150, so at most 200 playlists are read. If a later page fails, only the status
     * changes and results is never called, so the pages already read are not delivered.
     */
    private static void page(int offset, List<Playlist> found, Consumer<List<Playlist>> results) {
        call("GET", "/me/playlists?limit=50&offset=" + offset, null)
                .thenAccept(response -> Minecraft.getInstance().execute(() -> {
                    if (response.statusCode() != 200) {
                        status = explain(response.statusCode(), response.body());
                        return;
                    }
                    found.addAll(playlistsFrom(response.body()));
                    var json = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (json.get("next") != null && !json.get("next").isJsonNull() && offset < 150) {
                        page(offset + 50, found, results);
                    } else {
                        status = found.isEmpty() ? "Aucune playlist" : "";
                        results.accept(found);
                    }
                }))
                .exceptionally(e -> {
                    status = "Spotify ne répond pas";
                    return null;
                });
    }

    /**
     * A blank query returns before ready(), so it shows no message; at most 10 tracks are
     * requested.
     */
    public static void search(String text, Consumer<List<Track>> results) {
        if (text.isBlank() || !ready()) return;
        status = "Recherche...";
        call("GET", "/search?type=track&limit=10&q=" + URLEncoder.encode(text.trim(), StandardCharsets.UTF_8), null)
                .thenAccept(response -> Minecraft.getInstance().execute(() -> {
                    if (response.statusCode() != 200) {
                        status = explain(response.statusCode(), response.body());
                        return;
                    }
                    List<Track> found = tracks(response.body());
                    status = found.isEmpty() ? "Aucun résultat" : "";
                    results.accept(found);
                }))
                .exceptionally(e -> {
                    status = "Spotify ne répond pas";
                    return null;
                });
    }

    // Mode des boutons.

    public static int shuffleMode() {
        // 0 : en ordre, 1 : aléatoire de Spotify, 2 : mélange d'Zenbeto
        return ZenbetoConfig.INSTANCE.spotifySmart ? 2 : shuffle ? 1 : 0;
    }

    /**
     * Missing, null or unreadable state counts as shuffle off.
     */
    public static boolean shuffleFrom(String json) {
        try {
            var node = JsonParser.parseString(json).getAsJsonObject().get("shuffle_state");
            return node != null && !node.isJsonNull() && node.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static int repeatMode() {
        return repeat;
    }

    /**
     * Maps "context" to 1 and "track" to 2; "off", a missing field or any other value gives 0.
     * cycleRepeat uses the reverse mapping.
     */
    public static int repeatFrom(String json) {
        try {
            String state = text(JsonParser.parseString(json).getAsJsonObject(), "repeat_state");
            return state.equals("context") ? 1 : state.equals("track") ? 2 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** L'adresse du contexte en cours chez Spotify, ou vide. */
    public static String contextFrom(String json) {
        // The uri of the context object, or "" when the context is null, missing or not an object.
        try {
            var node = JsonParser.parseString(json).getAsJsonObject().get("context");
            return node != null && node.isJsonObject() ? text(node.getAsJsonObject(), "uri") : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The local value and modesSetAt are set first, so tick ignores the API's shuffle and repeat
     * state for 2 s while the change takes effect.
     */
    private static void sendShuffle(boolean on) {
        shuffle = on;
        modesSetAt = System.currentTimeMillis();
        command("PUT", "/me/player/shuffle?state=" + on, null);
    }

    /** Passe au mode suivant parmi les trois, puis reboucle. */
    public static void cycleShuffle() {
        // Cycles 0 → 1 → 2 → 0. Going from 1 to 2 turns smart mode on, tells Spotify to stop its
        // own shuffle, and restarts playback with a local mix. Going from 2 to 0 turns smart mode
        // off and keeps Spotify's shuffle off. The config is saved on every change.
        if (!ready()) return;
        int next = (shuffleMode() + 1) % 3;
        // En mode « intelligent », l'aléatoire de Spotify est coupé et c'est Zenbeto qui mélange.
        ZenbetoConfig.INSTANCE.spotifySmart = next == 2;
        ZenbetoConfig.INSTANCE.save();
        sendShuffle(next == 1);
        if (next == 2) reorderNow();
    }

    public static void cycleRepeat() {
        if (!ready()) return;
        // Cycles 0 → 1 → 2 → 0, sent as off, context and track.
        repeat = (repeat + 1) % 3;
        modesSetAt = System.currentTimeMillis();
        command("PUT", "/me/player/repeat?state=" + (repeat == 1 ? "context" : repeat == 2 ? "track" : "off"), null);
    }

    /**
     * La liste mélangée, avec une suggestion inédite après chaque groupe de trois titres,
     * 100 titres au plus.
     */
    public static List<Track> smartMix(List<Track> list, Track first, List<Track> suggestions) {
        // Suggestions already in the list, or repeated, are dropped. One suggestion goes after
        // every third list track, with at most 100 in total. Example: list a…g and suggestions [x,
        // y] → a b c x d e f y g. With fewer than three list tracks, suggestions are appended
        // until the result has 20: one track plus 30 suggestions gives 1 + 19.
        List<Track> base = mix(first, list);
        Set<String> seen = new HashSet<>();
        for (Track track : base) seen.add(track.uri());
        List<Track> extra = new ArrayList<>(suggestions);
        Collections.shuffle(extra);
        extra.removeIf(track -> !seen.add(track.uri()));
        List<Track> out = new ArrayList<>();
        int next = 0;
        for (int i = 0; i < base.size() && out.size() < 100; i++) {
            out.add(base.get(i));
            if (i % 3 == 2 && next < extra.size() && out.size() < 100) out.add(extra.get(next++));
        }
        // Moins de trois titres : on complète avec des suggestions, jusqu'à 20.
        while (base.size() < 3 && next < extra.size() && out.size() < 20) out.add(extra.get(next++));
        return out;
    }

    /** Des titres de trois artistes du lot au plus, pris au hasard. */
    private static void suggestions(List<Track> list, Consumer<List<Track>> use) {
        // Takes the text before the first ", " of each artist string. Quotes are removed because
        // the name goes inside an artist:"…" search filter. Names are deduplicated in order,
        // blanks dropped, then shuffled; up to three are searched one after another, and each 200
        // reply adds up to 10 tracks to the same list. use always runs on the client thread, with
        // an empty list if any step fails.
        List<String> artists = new ArrayList<>(new LinkedHashSet<>(list.stream()
                .map(track -> track.artists().split(", ")[0].replace("\"", ""))
                .filter(name -> !name.isBlank()).toList()));
        Collections.shuffle(artists);
        CompletableFuture<List<Track>> found = CompletableFuture.completedFuture(new ArrayList<>());
        for (String artist : artists.subList(0, Math.min(3, artists.size()))) {
            found = found.thenCompose(all -> call("GET", "/search?type=track&limit=10&q="
                            + URLEncoder.encode("artist:\"" + artist + "\"", StandardCharsets.UTF_8), null)
                    .thenApply(response -> {
                        if (response.statusCode() == 200) all.addAll(tracks(response.body()));
                        return all;
                    }));
        }
        found.thenAccept(all -> Minecraft.getInstance().execute(() -> use.accept(all)))
                .exceptionally(e -> {
                    Minecraft.getInstance().execute(() -> use.accept(List.of()));
                    return null;
                });
    }

    /**
     * lastList is set before the suggestions arrive, so reorderNow can recognise this list.
     * position_ms is added only when positive, which is how reorderNow keeps the current position;
     * other callers pass 0 and start at the beginning.
     */
    private static void playSmart(List<Track> list, Track first, int positionMs) {
        lastList = List.copyOf(list);
        suggestions(list, extra -> {
            var body = JsonParser.parseString(urisBody(smartMix(list, first, extra), 0)).getAsJsonObject();
            if (positionMs > 0) body.addProperty("position_ms", positionMs);
            command("PUT", "/me/player/play", body.toString());
        });
    }

    /** Remet la liste en marche pour que l'ordre mélangé prenne tout de suite. */
    private static void reorderNow() {
        // Chooses the tracks to reshuffle: lastList if it contains the current track, else the
        // Spotify context when it is a playlist (falling back to the liked tracks if the playlist
        // is refused), else the liked tracks. The position is computed when the list is ready,
        // from the snapshot taken here, so a slow fetch still resumes close to the live position.
        Now current = now;
        Track playingNow = current.track();
        if (playingNow == null) return;
        Consumer<List<Track>> use = list -> {
            if (!list.isEmpty()) playSmart(list, playingNow, current.progress(System.currentTimeMillis()));
        };
        if (lastList.stream().anyMatch(track -> track.uri().equals(playingNow.uri()))) {
            use.accept(lastList);
        } else if (PLAYLIST_URI.matcher(context).matches()) {
            trackPage("/playlists/" + context.substring("spotify:playlist:".length()) + "/items", 0,
                    new ArrayList<>(), use, () -> withLiked(use));
        } else {
            withLiked(use);
        }
    }

    // Volume

    /** 0-100, ou -1 si l'appareil ne le prend pas en charge. */
    public static int volume() {
        return volume;
    }

    /**
     * Returns -1 when the device reports no volume support, when volume_percent is missing or
     * null, or when there is no device object; a missing object makes the next line throw, which
     * ends in the catch.
     */
    public static int volumeFrom(String json) {
        try {
            JsonObject d = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("device");
            if (d.has("supports_volume") && !d.get("supports_volume").getAsBoolean()) return -1;
            return d.has("volume_percent") && !d.get("volume_percent").isJsonNull()
                    ? d.get("volume_percent").getAsInt() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Clamps to 0–100 (130 gives 100), shows the value locally at once, and starts the 2 s window
     * during which polling does not overwrite it.
     */
    public static void setVolume(int percent) {
        int value = Math.max(0, Math.min(100, percent));
        volume = value;
        volumeSetAt = System.currentTimeMillis();
        if (ready()) command("PUT", "/me/player/volume?volume_percent=" + value, null);
    }

    /** Le titre est sous « item » ou sous « track » selon la réponse. */
    public static List<Track> entries(String json) {
        List<Track> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("items")) {
                if (!e.isJsonObject()) continue;
                JsonObject entry = e.getAsJsonObject();
                for (String key : new String[] {"item", "track"}) {
                    if (entry.has(key) && entry.get(key).isJsonObject()) {
                        Track found = track(entry.getAsJsonObject(key));
                        if (TRACK_URI.matcher(found.uri()).matches()) out.add(found);
                        break;
                    }
                }
            }
        } catch (RuntimeException ignored) { }
        return out;
    }

    /** Les titres d'une playlist, dans l'ordre. */
    public static void playlistTracks(Playlist playlist, Consumer<List<Track>> results) {
        // The ID after the prefix goes straight into the path, since the pattern has already
        // checked it.
        if (!ready() || !PLAYLIST_URI.matcher(playlist.uri()).matches()) return;
        String id = playlist.uri().substring("spotify:playlist:".length());
        status = "Chargement...";
        trackPage("/playlists/" + id + "/items", 0, new ArrayList<>(), results);
    }

    /** Les titres « likés », qui remplissent aussi le cache. */
    public static void liked(Consumer<List<Track>> results) {
        // trackPage refills likedCache because the path is exactly "/me/tracks".
        if (!ready()) return;
        status = "Chargement...";
        trackPage("/me/tracks", 0, new ArrayList<>(), results);
    }

    /**
     * Without a fallback, a refusal is shown as a status message.
     */
    private static void trackPage(String path, int offset, List<Track> found, Consumer<List<Track>> results) {
        trackPage(path, offset, found, results, null);
    }

    /**
     * Charge les titres par pages de 50, 500 au plus. Si Spotify refuse et que {@code refused}
     * est donné, on l'appelle à la place d'afficher l'erreur.
     */
    private static void trackPage(String path, int offset, List<Track> found, Consumer<List<Track>> results,
            Runnable refused) {
        // Pages are requested at offsets 0 to 450 in steps of 50, so at most 500 tracks are read;
        // path must have no query string, since "?limit" is appended. A 403 on a playlist whose
        // body does not mention a scope is shown as a playlist of another owner. After any refusal
        // results is not called.
        call("GET", path + "?limit=50&offset=" + offset, null)
                .thenAccept(response -> Minecraft.getInstance().execute(() -> {
                    if (response.statusCode() != 200) {
                        if (refused != null) {
                            refused.run();
                        } else {
                            status = response.statusCode() == 403 && path.startsWith("/playlists/")
                                    && !response.body().contains("scope")
                                    ? "Playlist d'un autre : « Tout lire » seulement"
                                    : explain(response.statusCode(), response.body());
                        }
                        return;
                    }
                    found.addAll(entries(response.body()));
                    // The cache is replaced after each page, so withLiked can already use a
                    // partial list while later pages load.
                    if (path.equals("/me/tracks")) likedCache = List.copyOf(found);
                    var json = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (json.get("next") != null && !json.get("next").isJsonNull() && offset < 450) {
                        trackPage(path, offset + 50, found, results, refused);
                    } else {
                        status = found.isEmpty() ? "Aucun titre" : "";
                        results.accept(found);
                    }
                }))
                .exceptionally(e -> {
                    status = "Spotify ne répond pas";
                    return null;
                });
    }

    /**
     * In smart mode a valid track starts a local mix of list with that track first, and the
     * playlist context is not used. Otherwise lastList is recorded before the checks, and Spotify
     * plays the playlist as a context starting at that track's URI, so the playlist continues
     * after it.
     */
    public static void playIn(Playlist playlist, Track track, List<Track> list) {
        // En mode intelligent, le clic sur un titre lance la liste et mélange derrière.
        if (ready() && ZenbetoConfig.INSTANCE.spotifySmart && TRACK_URI.matcher(track.uri()).matches()) {
            playSmart(list, track, 0);
            return;
        }
        lastList = List.copyOf(list);
        if (!ready() || !PLAYLIST_URI.matcher(playlist.uri()).matches()
                || !TRACK_URI.matcher(track.uri()).matches()) return;
        // Le clic vise ce titre précis, et la playlist tourne ensuite.
        command("PUT", "/me/player/play",
                "{\"context_uri\":\"" + playlist.uri()
                        + "\",\"offset\":{\"uri\":\"" + track.uri() + "\"}}");
    }

    /** La dernière liste lancée depuis Zenbeto. */
    private static volatile List<Track> lastList = List.of();
    /** Le contexte en cours chez Spotify (adresse), ou vide. */
    private static volatile String context = "";

    /** Corps « uris » à partir de l'index donné, 100 titres au plus. */
    public static String urisBody(List<Track> list, int from) {
        // from is clamped at 0; tracks with non-matching URIs are skipped without counting, and
        // collection stops at 100 URIs. Example: 150 valid tracks and from 20 → the tracks at
        // indices 20 to 119. A from past the end gives an empty array.
        JsonArray uris = new JsonArray();
        for (int i = Math.max(0, from); i < list.size() && uris.size() < 100; i++) {
            if (TRACK_URI.matcher(list.get(i).uri()).matches()) uris.add(list.get(i).uri());
        }
        JsonObject body = new JsonObject();
        body.add("uris", uris);
        return body.toString();
    }

    /**
     * In smart mode the index is clamped to the list and that track leads the mix. Otherwise only
     * the tracks from index on are sent, so earlier ones are not in Spotify's play order.
     */
    public static void playFrom(List<Track> list, int index) {
        if (!ready() || list.isEmpty()) return;
        if (ZenbetoConfig.INSTANCE.spotifySmart) {
            playSmart(list, list.get(Math.max(0, Math.min(list.size() - 1, index))), 0);
            return;
        }
        lastList = List.copyOf(list);
        command("PUT", "/me/player/play", urisBody(list, index));
    }

    /** Corps de création d'une playlist privée. */
    public static String createBody(String name) {
        // The name goes through JsonObject, so Gson escapes quotes and other special characters;
        // it is trimmed the same way as elsewhere in create.
        JsonObject body = new JsonObject();
        body.addProperty("name", name.trim());
        body.addProperty("public", false);
        body.addProperty("description", "Créée depuis Minecraft avec Zenbeto");
        return body.toString();
    }

    /** Crée une playlist privée, et y ajoute le titre choisi si on en donne un. */
    public static void create(String name, Track first, Runnable done) {
        // The new playlist's URI is read from the reply. If a track is given, add() adds it and
        // shows its own toast; otherwise a creation toast is shown. done runs only after the
        // creation succeeded, without waiting for the add.
        if (name.isBlank() || !ready()) return;
        status = "Création...";
        call("POST", "/me/playlists", createBody(name)).thenAccept(response -> Minecraft.getInstance().execute(() -> {
            if (response.statusCode() >= 300) {
                status = explain(response.statusCode(), response.body());
                return;
            }
            status = "";
            String uri = text(JsonParser.parseString(response.body()).getAsJsonObject(), "uri");
            if (first != null) {
                add(new Playlist(uri, name.trim(), "", 0, ""), first);
            } else {
                spotifyToast("Playlist créée", name.trim());
            }
            done.run();
        })).exceptionally(e -> {
            status = "Spotify ne répond pas";
            return null;
        });
    }

    /**
     * A 403 whose body does not mention a scope is reported as a playlist the player does not own;
     * other failures go through explain.
     */
    public static void add(Playlist playlist, Track track) {
        if (!ready() || !PLAYLIST_URI.matcher(playlist.uri()).matches()
                || !TRACK_URI.matcher(track.uri()).matches()) return;
        String id = playlist.uri().substring("spotify:playlist:".length());
        call("POST", "/playlists/" + id + "/items", "{\"uris\":[\"" + track.uri() + "\"]}")
                .thenAccept(response -> Minecraft.getInstance().execute(() -> {
                    if (response.statusCode() >= 300) {
                        // Un refus sans problème de scope : la playlist n'appartient pas au compte.
                        fail(response.statusCode() == 403 && !response.body().contains("scope")
                                ? "Tu ne peux modifier que tes playlists"
                                : explain(response.statusCode(), response.body()));
                    } else {
                        status = "";
                        spotifyToast("Ajouté à " + playlist.name(), track.title());
                    }
                }))
                .exceptionally(e -> {
                    fail("Spotify ne répond pas");
                    return null;
                });
    }

    // Horloge

    /** Avance le prochain relevé de l'état à au plus {@code ms} millisecondes. */
    public static void refreshWithin(long ms) {
        // Can only bring the next poll forward: with nextPoll at now + 5000 and ms 500, it becomes
        // now + 500, and a larger ms leaves it as it is.
        nextPoll = Math.min(nextPoll, System.currentTimeMillis() + ms);
    }

    /**
     * Returns early offline, when not connected or without a player. Outside the Spotify screen it
     * polls only when spotifyHud is set and Server.onSao() returns true. A poll also starts early
     * when the local bar has reached the end and the reading is over 1.5 s old. nextPoll is pushed
     * forward before the request is sent, so ticks during the request do not start another.
     */
    public static void tick(Minecraft mc) {
        boolean menu = mc.gui.screen() instanceof SpotifyScreen;
        if (TestMode.offline() || !connected() || mc.player == null) return;
        // Hors du menu, l'état n'est relevé que pour l'encart, et seulement sur le serveur.
        if (!menu && (!ZenbetoConfig.INSTANCE.spotifyHud || !Server.onSao())) return;
        long time = System.currentTimeMillis();
        Now current = now;
        // La barre a parcouru tout le titre : on relève l'état sans attendre.
        boolean ended = current.playing() && current.track() != null
                && current.progress(time) >= current.track().durationMs()
                && time - current.at() > 1500;
        if (polling || (time < nextPoll && !ended)) return;
        polling = true;
        // Plus souvent quand le menu est ouvert.
        nextPoll = time + (menu ? 3000 : 5000);
        // The autoplay check compares the old now with the fresh reading, so it has to run before
        // now is overwritten below. The 204 reply is a reading with nothing playing.
        call("GET", "/me/player", null).thenAccept(response -> {
            if (response.statusCode() == 200 || response.statusCode() == 204) {
                long at = System.currentTimeMillis();
                Now after = response.statusCode() == 200 ? player(response.body(), at)
                        : new Now(null, false, 0, at);
                // Autoplay : la lecture s'est arrêtée en fin de titre, on relance sur les « likés »,
                // pas plus d'une fois toutes les 15 secondes.
                if (ZenbetoConfig.INSTANCE.spotifyAutoplay && at - resumedAt > 15000
                        && ranOut(now, after, at)) {
                    // The track that just ended is passed so it is left out of the restart when
                    // other liked tracks exist.
                    resume(now.track());
                }
            }
            if (response.statusCode() == 200) {
                now = player(response.body(), System.currentTimeMillis());
                // Juste après un réglage local, Spotify peut encore renvoyer l'ancienne valeur.
                if (System.currentTimeMillis() - volumeSetAt > 2000) {
                    volume = volumeFrom(response.body());
                }
                // De même pour les modes.
                if (System.currentTimeMillis() - modesSetAt > 2000) {
                    shuffle = shuffleFrom(response.body());
                    repeat = repeatFrom(response.body());
                }
                // The context has no grace window and always follows the API.
                context = contextFrom(response.body());
            } else if (response.statusCode() == 204) {
                now = new Now(null, false, 0, System.currentTimeMillis());
            } else {
                status = explain(response.statusCode(), response.body());
                // On respecte Retry-After, avec 10 secondes au moins.
                long wait = response.headers().firstValueAsLong("Retry-After").orElse(30);
                nextPoll = System.currentTimeMillis() + Math.max(10, wait) * 1000;
            }
        }).exceptionally(e -> {
            // After a network failure or a token problem, polling pauses 15 s; whenComplete then
            // clears polling in every case.
            nextPoll = System.currentTimeMillis() + 15000;
            return null;
        }).whenComplete((ok, e) -> polling = false);
    }

    // Décodage

    private static String text(JsonObject o, String key) {
        // Missing and JSON null both give ""; a non-primitive value would make getAsString throw,
        // which the callers' catch blocks absorb.
        var e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Artist names are joined with ", ", which suggestions splits again. A missing album gives
     * empty covers and a missing duration gives 0. cover is the smallest image, art the smallest
     * of at least 250 px.
     */
    private static Track track(JsonObject item) {
        List<String> artists = new ArrayList<>();
        if (item.has("artists")) {
            for (JsonElement a : item.getAsJsonArray("artists")) {
                artists.add(text(a.getAsJsonObject(), "name"));
            }
        }
        JsonObject album = item.has("album") && item.get("album").isJsonObject()
                ? item.getAsJsonObject("album") : new JsonObject();
        return new Track(text(item, "uri"), text(item, "name"), String.join(", ", artists),
                item.has("duration_ms") ? item.get("duration_ms").getAsInt() : 0,
                image(album, 0), image(album, 250));
    }

    /** La plus petite image d'au moins {@code wanted} px de haut, sinon la plus grande. */
    private static String image(JsonObject owner, int wanted) {
        // A missing or null height counts as 640. Example with heights 640, 300 and 64: wanted 250
        // gives 300, wanted 0 gives 64, and wanted 1000 fits none, so the largest (640) is
        // returned. With equal heights the first image is kept, since both comparisons are strict.
        if (!owner.has("images") || !owner.get("images").isJsonArray()) return "";
        String fit = "", largest = "";
        int fitSize = Integer.MAX_VALUE, largestSize = -1;
        for (JsonElement i : owner.getAsJsonArray("images")) {
            JsonObject image = i.getAsJsonObject();
            int size = image.has("height") && !image.get("height").isJsonNull()
                    ? image.get("height").getAsInt() : 640;
            if (size >= wanted && size < fitSize) {
                fitSize = size;
                fit = text(image, "url");
            }
            if (size > largestSize) {
                largestSize = size;
                largest = text(image, "url");
            }
        }
        return fit.isEmpty() ? largest : fit;
    }

    /** Décode une page de playlists ; sans effet de bord. */
    public static List<Playlist> playlistsFrom(String json) {
        // The cover is the smallest image. Entries read before a parse failure are kept.
        List<Playlist> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("items")) {
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                // On ignore les entrées sans adresse de playlist valide.
                if (!PLAYLIST_URI.matcher(text(p, "uri")).matches()) continue;
                // Le nombre de titres vient de « items » ou de « tracks ».
                int total = -1;
                // The first of the two keys with an object holding "total" wins; if neither has
                // one, total stays -1.
                for (String key : new String[] {"items", "tracks"}) {
                    if (total < 0 && p.has(key) && p.get(key).isJsonObject()
                            && p.getAsJsonObject(key).has("total")) {
                        total = p.getAsJsonObject(key).get("total").getAsInt();
                    }
                }
                String owner = p.has("owner") && p.get("owner").isJsonObject()
                        ? text(p.getAsJsonObject("owner"), "display_name") : "";
                out.add(new Playlist(text(p, "uri"), text(p, "name"), owner, total, image(p, 0)));
            }
        } catch (RuntimeException ignored) {
            // liste entamée gardée telle quelle
        }
        return out;
    }

    /**
     * Any parse failure gives an empty Now, so a malformed reply looks the same as nothing
     * playing.
     */
    public static Now player(String json, long at) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            boolean playing = o.has("is_playing") && o.get("is_playing").getAsBoolean();
            int progress = o.has("progress_ms") && !o.get("progress_ms").isJsonNull()
                    ? o.get("progress_ms").getAsInt() : 0;
            Track track = o.has("item") && o.get("item").isJsonObject()
                    ? track(o.getAsJsonObject("item")) : null;
            return new Now(track, playing, progress, at);
        } catch (RuntimeException e) {
            return new Now(null, false, 0, at);
        }
    }

    /**
     * Reads the search reply shape tracks.items. Unlike entries, URIs are not checked here; play
     * and queue check them before sending.
     */
    public static List<Track> tracks(String json) {
        List<Track> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonObject("tracks").getAsJsonArray("items")) {
                if (e.isJsonObject()) out.add(track(e.getAsJsonObject()));
            }
        } catch (RuntimeException ignored) {
            // résultat entamé : on garde ce qui se lit
        }
        return out;
    }

    /** « m:ss ». */
    public static String clock(int ms) {
        // Negative input is clamped to 0, and minutes are not split into hours: 125500 gives
        // "2:05" and 3600000 gives "60:00".
        int s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** Hors ligne seulement : simule une connexion. */
    public static void testConnected(boolean on) {
        // Has an effect only offline: a non-empty refresh token makes connected() true without any
        // network exchange.
        if (TestMode.offline()) saved().refreshToken = on ? "test" : "";
    }

    /**
     * Sets the mode fields directly, only offline, without sending anything to Spotify.
     */
    public static void testModes(boolean random, int loop) {
        if (!TestMode.offline()) return;
        shuffle = random;
        repeat = loop;
    }

    /**
     * Offline only; sets the volume field without sending anything.
     */
    public static void testVolume(int value) {
        if (TestMode.offline()) volume = value;
    }

    /**
     * Offline only; replaces the current reading without sending anything.
     */
    public static void testNow(Now value) {
        if (TestMode.offline()) now = value;
    }

    /** Notifie, sauf si le mode streamer cache Spotify. */
    private static void spotifyToast(String title, String sub) {
        // Every toast in this class goes through here, so Streamer.hides("spotify") can silence
        // them all.
        if (!Streamer.hides("spotify")) Notify.toast(title, sub);
    }

}
