// Stand-in for Spotify's accounts service (accounts.spotify.com) and Web API (api.spotify.com), on its own state.
package standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.web.Catalogue.Track;
import standin.web.Web.Reply;

/** Sign-in with PKCE, tokens, and one player's library and playback. Called under the Web lock. */
final class SpotifyService {
    private static final String API = "https://api.spotify.com/v1";
    private static final Pattern ARTIST = Pattern.compile("artist:\"([^\"]*)\"");
    private static final Pattern ITEMS = Pattern.compile("/playlists/([A-Za-z0-9]+)/items");

    /** What a code, a refresh token or an access token was issued for. */
    private record Grant(String client, String redirect, String challenge, String scope, long until) {}

    private static final Map<String, Grant> codes = new HashMap<>();
    private static final Map<String, Grant> refreshTokens = new HashMap<>();
    private static final Map<String, Grant> accessTokens = new HashMap<>();

    private static final class Device {
        final String id, name, type;
        final boolean restricted, hasVolume;
        int volume;

        Device(String id, String name, String type, boolean restricted, boolean hasVolume, int volume) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.restricted = restricted;
            this.hasVolume = hasVolume;
            this.volume = volume;
        }
    }

    private static final class Playlist {
        final String id, name, owner;
        final boolean isPublic;
        final List<Track> tracks;

        Playlist(String id, String name, String owner, boolean isPublic, List<Track> tracks) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.isPublic = isPublic;
            this.tracks = new ArrayList<>(tracks);
        }

        boolean mine() {
            return owner.equals(USER);
        }
    }

    private static final String USER = "Joueur Zenbeto";
    private static final List<Device> devices = List.of(
            new Device("zenbetoDevSpeaker", "Enceinte du salon", "Speaker", true, true, 40),
            new Device("zenbetoDevPC", "PC de jeu", "Computer", false, true, 65),
            new Device("zenbetoDevPhone", "Téléphone", "Smartphone", false, false, 100));
    private static final List<Playlist> playlists = new ArrayList<>(List.of(
            new Playlist("zenbetoPl01", "Soirée Zenbeto", USER, true, Catalogue.tracks(1, 4, 7, 10, 2, 8, 12)),
            new Playlist("zenbetoPl02", "Découvertes de la semaine", "Radio Zenbeto", true,
                    Catalogue.tracks(3, 5, 9, 11, 6))));
    private static final List<Track> liked = new ArrayList<>(Catalogue.tracks(7, 2, 10, 5, 12, 8));
    private static int created = 2;

    // Playback: the current track, the list it plays in (in play order and as given) and the queue.
    private static Device active = devices.get(1);
    private static Track current = playlists.get(0).tracks.get(0);
    private static List<Track> given = List.copyOf(playlists.get(0).tracks), order = new ArrayList<>(given);
    private static int index = 0;
    private static String context = "spotify:playlist:zenbetoPl01";
    private static final List<Track> queue = new ArrayList<>();
    private static boolean playing = true, shuffle = false;
    private static String repeat = "off";
    /** Progress in ms at the time {@code at}. */
    private static long progress = 0, at = System.currentTimeMillis();

    private SpotifyService() {}

    static void idle() {
        advance();
        active = null;
        current = null;
        given = order = new ArrayList<>();
        index = -1;
        context = null;
        queue.clear();
        playing = false;
        progress = 0;
    }

    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).replace('-', 'x').replace('_', 'y');
    }

    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // accounts.spotify.com

    static Reply accounts(String method, String path, Map<String, String> query, String body) {
        if (method.equals("GET") && path.equals("/authorize")) return authorize(query);
        if (method.equals("POST") && path.equals("/api/token")) return token(Web.form(body));
        return Web.error(404, "Not found");
    }

    /** The player consents at once: back to the redirect URI with a code for this challenge. */
    private static Reply authorize(Map<String, String> q) {
        String client = q.getOrDefault("client_id", ""), redirect = q.getOrDefault("redirect_uri", "");
        String challenge = q.getOrDefault("code_challenge", "");
        if (!client.matches("[0-9a-fA-F]{32}")) return Web.html(400, "INVALID_CLIENT: Invalid client");
        if (!redirect.startsWith("http://127.0.0.1:")) return Web.html(400, "INVALID_CLIENT: Invalid redirect URI");
        if (!"code".equals(q.get("response_type"))) return Web.html(400, "unsupported_response_type");
        if (!"S256".equals(q.get("code_challenge_method")) || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            return Web.html(400, "invalid_request: code_challenge");
        }
        String code = random();
        codes.put(code, new Grant(client, redirect, challenge, q.getOrDefault("scope", ""),
                System.currentTimeMillis() + 600_000));
        String state = q.get("state");
        return Web.redirect(redirect + "?code=" + code + (state == null ? "" : "&state=" + Web.encode(state)));
    }

    private static Reply refused(String error, String description) {
        return Web.json(400, Web.obj("error", error, "error_description", description));
    }

    private static Reply token(Map<String, String> form) {
        String client = form.getOrDefault("client_id", "");
        if (!client.matches("[0-9a-fA-F]{32}")) return refused("invalid_client", "Invalid client");
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            // A code is good once, for ten minutes, for its client, redirect URI and challenge.
            Grant code = codes.remove(form.getOrDefault("code", ""));
            if (code == null || code.until() < System.currentTimeMillis()) {
                return refused("invalid_grant", "Invalid authorization code");
            }
            if (!code.client().equals(client)) return refused("invalid_client", "Invalid client");
            if (!code.redirect().equals(form.get("redirect_uri"))) return refused("invalid_grant", "Invalid redirect URI");
            String verifier = form.getOrDefault("code_verifier", "");
            if (!verifier.matches("[A-Za-z0-9._~-]{43,128}") || !challenge(verifier).equals(code.challenge())) {
                return refused("invalid_grant", "code_verifier was incorrect");
            }
            String refresh = random();
            refreshTokens.put(refresh, new Grant(client, "", "", code.scope(), Long.MAX_VALUE));
            return issue(client, code.scope(), refresh);
        }
        if (grant.equals("refresh_token")) {
            Grant refresh = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (refresh == null || !refresh.client().equals(client)) return refused("invalid_grant", "Invalid refresh token");
            return issue(client, refresh.scope(), null);
        }
        return refused("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
    }

    private static Reply issue(String client, String scope, String refresh) {
        String access = random();
        int seconds = Web.tokenSeconds;
        accessTokens.put(access, new Grant(client, "", "", scope, System.currentTimeMillis() + seconds * 1000L));
        var out = Web.obj("access_token", access, "token_type", "Bearer", "scope", scope, "expires_in", seconds);
        if (refresh != null) out.put("refresh_token", refresh);
        return Web.json(200, out);
    }

    // api.spotify.com

    /** The scope a call needs, or null. */
    private static String scope(String method, String path) {
        if (path.startsWith("/me/player")) {
            return method.equals("GET") ? "user-read-playback-state" : "user-modify-playback-state";
        }
        if (path.equals("/me/tracks")) return "user-library-read";
        // Any GET on a playlist or its items needs playlist-read-private here, and any other
        // method needs playlist-modify-private. The real Web API reads public playlists without a
        // playlist scope, and it accepts playlist-modify-public as well for public playlists.
        if (path.equals("/me/playlists") || path.startsWith("/playlists/")) {
            return method.equals("GET") ? "playlist-read-private" : "playlist-modify-private";
        }
        return null;
    }

    static Reply api(String method, String path, Map<String, String> q, String body, String authorization) {
        if (!path.startsWith("/v1/")) return Web.error(404, "Service not found");
        String p = path.substring(3);
        Grant token = authorization == null || !authorization.startsWith("Bearer ") ? null
                : accessTokens.get(authorization.substring(7));
        if (token == null) return Web.error(401, "Invalid access token");
        if (token.until() < System.currentTimeMillis()) return Web.error(401, "The access token expired");
        String needed = scope(method, p);
        if (needed != null && !(" " + token.scope() + " ").contains(" " + needed + " ")) {
            return Web.error(403, "Insufficient client scope");
        }
        advance();
        if (p.startsWith("/me/player")) return player(method, p, q, body);
        Matcher items = ITEMS.matcher(p);
        if (items.matches()) return items(method, items.group(1), q, body);
        switch (method + " " + p) {
            case "GET /me/playlists" -> {
                List<Object> mine = new ArrayList<>();
                for (Playlist list : playlists) mine.add(json(list));
                return Web.json(200, page("/me/playlists", mine, q));
            }
            case "POST /me/playlists" -> {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                String name = o.has("name") ? o.get("name").getAsString().trim() : "";
                if (name.isEmpty()) return Web.error(400, "Missing required field: name");
                Playlist list = new Playlist(String.format("zenbetoPl%02d", ++created), name, USER,
                        !o.has("public") || o.get("public").getAsBoolean(), List.of());
                playlists.add(0, list);
                return Web.json(201, json(list));
            }
            case "GET /me/tracks" -> {
                List<Object> entries = new ArrayList<>();
                for (Track track : liked) entries.add(Web.obj("track", Catalogue.json(track)));
                return Web.json(200, page("/me/tracks", entries, q));
            }
            case "GET /search" -> {
                return search(q);
            }
            default -> {
                return Web.error(404, "Service not found");
            }
        }
    }

    private static Map<String, Object> json(Playlist list) {
        return Web.obj("id", list.id, "uri", "spotify:playlist:" + list.id, "name", list.name,
                "public", list.isPublic, "collaborative", false, "owner", Web.obj("display_name", list.owner),
                "items", Web.obj("href", API + "/playlists/" + list.id + "/items", "total", list.tracks.size()),
                "images", list.tracks.isEmpty() ? List.of() : Catalogue.images(list.tracks.get(0).album()));
    }

    /** One page of items, with limit (1-50, default 20) and offset from the query. */
    private static Map<String, Object> page(String href, List<Object> all, Map<String, String> q) {
        int limit = Integer.parseInt(q.getOrDefault("limit", "20")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        if (limit < 1 || limit > 50 || offset < 0) throw new IllegalArgumentException("limit or offset out of range");
        int from = Math.min(offset, all.size()), to = Math.min(offset + limit, all.size());
        String base = API + href + (href.contains("?") ? "&" : "?");
        return Web.obj("href", base + "offset=" + offset + "&limit=" + limit, "items", all.subList(from, to),
                "limit", limit, "offset", offset, "total", all.size(),
                "next", to < all.size() ? base + "offset=" + to + "&limit=" + limit : null,
                "previous", offset > 0 ? base + "offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
    }

    private static Reply items(String method, String id, Map<String, String> q, String body) {
        Playlist list = null;
        for (Playlist each : playlists) if (each.id.equals(id)) list = each;
        if (list == null) return Web.error(404, "Resource not found");
        // Only the owner reads or changes a playlist's items here.
        if (!list.mine()) return Web.error(403, "Forbidden");
        if (method.equals("GET")) {
            List<Object> entries = new ArrayList<>();
            for (Track track : list.tracks) entries.add(Web.obj("item", Catalogue.json(track)));
            return Web.json(200, page("/playlists/" + id + "/items", entries, q));
        }
        if (!method.equals("POST")) return Web.error(405, "Method not allowed");
        List<Track> added = new ArrayList<>();
        // No cap on the number of URIs is applied here, unlike the real Web API, which takes at
        // most 100 items in one add request.
        for (JsonElement uri : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("uris")) {
            Track track = Catalogue.track(uri.getAsString());
            if (track == null) return Web.error(400, "Invalid track uri: " + uri.getAsString());
            added.add(track);
        }
        list.tracks.addAll(added);
        return Web.json(201, Web.obj("snapshot_id", random()));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Tracks whose title, artists and album hold every word, and the artist given as artist:"name". */
    private static Reply search(Map<String, String> q) {
        if (!q.getOrDefault("type", "").contains("track")) return Web.error(400, "Bad search type field");
        String text = q.getOrDefault("q", "");
        if (text.isBlank()) return Web.error(400, "No search query");
        Matcher artist = ARTIST.matcher(text);
        String wanted = artist.find() ? plain(artist.group(1)) : null;
        String[] words = plain(artist.replaceAll(" ")).trim().split("\\s+");
        List<Object> found = new ArrayList<>();
        for (Track track : Catalogue.TRACKS) {
            String artists = plain(String.join(" ", track.artists()));
            String all = plain(track.name() + " " + track.album().name()) + " " + artists;
            boolean match = wanted == null || track.artists().stream().anyMatch(a -> plain(a).equals(wanted));
            for (String word : words) match &= all.contains(word);
            if (match) found.add(Catalogue.json(track));
        }
        return Web.json(200, Web.obj("tracks", page("/search?type=track&q=" + Web.encode(text), found, q)));
    }

    // Playback

    /** Brings playback up to now: tracks that ran out give way to the next ones. */
    private static void advance() {
        long time = System.currentTimeMillis();
        if (playing && current != null) {
            progress += time - at;
            while (playing && progress >= current.ms()) {
                long over = progress - current.ms();
                skip(true);
                if (playing) progress = over;
            }
        }
        at = time;
    }

    /** To the next track: the queue first, then the list; the end of the list pauses on its first track. */
    private static void skip(boolean ended) {
        progress = 0;
        if (ended && repeat.equals("track")) return;
        if (!queue.isEmpty()) {
            current = queue.remove(0);
        } else if (!order.isEmpty()) {
            index = (index + 1) % order.size();
            if (index == 0 && !repeat.equals("context")) playing = false;
            current = order.get(index);
        } else {
            playing = false;
        }
    }

    /** Sets the play order from the list as given, shuffled after the list's current track if shuffle is on. */
    private static void reorder() {
        if (order.isEmpty()) return;
        Track from = order.get(index);
        order = new ArrayList<>(given);
        if (shuffle) {
            order.remove(from);
            Collections.shuffle(order);
            order.add(0, from);
        }
        index = order.indexOf(from);
    }

    private static Map<String, Object> json(Device device) {
        return Web.obj("id", device.id, "is_active", device == active, "is_restricted", device.restricted,
                "name", device.name, "type", device.type, "supports_volume", device.hasVolume,
                "volume_percent", device.hasVolume ? device.volume : null);
    }

    private static Reply player(String method, String p, Map<String, String> q, String body) {
        switch (method + " " + p) {
            case "GET /me/player" -> {
                if (active == null || current == null) return Web.empty(204);
                return Web.json(200, Web.obj("device", json(active), "shuffle_state", shuffle, "repeat_state", repeat,
                        "timestamp", at, "context", context == null ? null : Web.obj("type", "playlist", "uri", context),
                        "progress_ms", progress, "is_playing", playing, "item", Catalogue.json(current),
                        "currently_playing_type", "track"));
            }
            case "GET /me/player/devices" -> {
                List<Object> out = new ArrayList<>();
                for (Device device : devices) out.add(json(device));
                return Web.json(200, Web.obj("devices", out));
            }
            case "GET /me/player/queue" -> {
                List<Object> next = new ArrayList<>();
                for (Track track : queue) next.add(Catalogue.json(track));
                for (int i = index + 1; i < order.size() && next.size() < 20; i++) next.add(Catalogue.json(order.get(i)));
                return Web.json(200, Web.obj("currently_playing", Catalogue.json(current), "queue", next));
            }
            default -> { }
        }
        // Every command acts on the device named, which becomes the active one, or on the active one.
        if (q.containsKey("device_id")) {
            Device named = devices.stream().filter(d -> d.id.equals(q.get("device_id"))).findFirst().orElse(null);
            if (named == null) return Web.error(404, "Device not found");
            if (named.restricted) return Web.error(403, "Player command failed: Restriction violated");
            active = named;
        }
        if (active == null) {
            return Web.json(404, Web.obj("error", Web.obj("status", 404,
                    "message", "Player command failed: No active device found", "reason", "NO_ACTIVE_DEVICE")));
        }
        Reply restricted = Web.error(403, "Player command failed: Restriction violated");
        switch (method + " " + p) {
            case "PUT /me/player/play" -> {
                return play(body);
            }
            case "PUT /me/player/pause" -> {
                if (current == null) return restricted;
                // Pausing while already paused still answers 204 here, unlike the real Web API,
                // which refuses it with a 403 restriction error.
                playing = false;
            }
            case "POST /me/player/next" -> {
                if (current == null) return restricted;
                skip(false);
            }
            case "POST /me/player/previous" -> {
                if (current == null) return restricted;
                // Early in a track, back to the one before it in the list; later, back to its start.
                if (progress < 3000 && index >= 0) {
                    int back = current == order.get(index) ? index - 1 : index;
                    if (back >= 0) current = order.get(index = back);
                }
                progress = 0;
            }
            case "PUT /me/player/seek" -> {
                int position = Integer.parseInt(q.getOrDefault("position_ms", "-1"));
                if (position < 0) return Web.error(400, "Missing or invalid position_ms");
                if (current == null) return restricted;
                progress = Math.min(position, current.ms());
                advance();
            }
            case "PUT /me/player/volume" -> {
                int volume = Integer.parseInt(q.getOrDefault("volume_percent", "-1"));
                if (volume < 0 || volume > 100) return Web.error(400, "volume_percent must be 0-100");
                if (!active.hasVolume) return Web.json(403, Web.obj("error", Web.obj("status", 403,
                        "message", "Player command failed: Cannot control device volume",
                        "reason", "VOLUME_CONTROL_DISALLOW")));
                active.volume = volume;
            }
            case "PUT /me/player/shuffle" -> {
                String state = q.getOrDefault("state", "");
                if (!state.equals("true") && !state.equals("false")) return Web.error(400, "state must be true or false");
                shuffle = state.equals("true");
                reorder();
            }
            case "PUT /me/player/repeat" -> {
                String state = q.getOrDefault("state", "");
                if (!List.of("track", "context", "off").contains(state)) return Web.error(400, "Invalid repeat state");
                repeat = state;
            }
            case "POST /me/player/queue" -> {
                Track track = Catalogue.track(q.getOrDefault("uri", ""));
                if (track == null) return Web.error(400, "Invalid track uri");
                queue.add(track);
            }
            default -> {
                return Web.error(404, "Service not found");
            }
        }
        return Web.empty(204);
    }

    /** Resume (no body), a list of track URIs with position_ms, or a playlist with offset.uri. */
    private static Reply play(String body) {
        if (body.isBlank()) {
            if (current == null) return Web.error(403, "Player command failed: Restriction violated");
            playing = true;
            return Web.empty(204);
        }
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        List<Track> list = new ArrayList<>();
        String from = null;
        if (o.has("context_uri")) {
            String uri = o.get("context_uri").getAsString();
            for (Playlist each : playlists) if (("spotify:playlist:" + each.id).equals(uri)) list = each.tracks;
            if (list.isEmpty()) return Web.error(404, "Context not found or empty");
            if (o.has("offset")) from = o.getAsJsonObject("offset").get("uri").getAsString();
        } else if (o.has("uris")) {
            for (JsonElement uri : o.getAsJsonArray("uris")) {
                Track track = Catalogue.track(uri.getAsString());
                if (track == null) return Web.error(400, "Invalid track uri: " + uri.getAsString());
                list.add(track);
            }
            if (list.isEmpty()) return Web.error(400, "No tracks to play");
        } else {
            return Web.error(400, "Expected context_uri or uris");
        }
        Track first = from == null ? list.get(0) : Catalogue.track(from);
        if (!list.contains(first)) return Web.error(400, "Offset track not in context");
        context = o.has("context_uri") ? o.get("context_uri").getAsString() : null;
        given = List.copyOf(list);
        order = new ArrayList<>(given);
        index = order.indexOf(first);
        reorder();
        current = first;
        progress = o.has("position_ms") ? Math.max(0, Math.min(current.ms(), o.get("position_ms").getAsLong())) : 0;
        playing = true;
        advance();
        return Web.empty(204);
    }
}
