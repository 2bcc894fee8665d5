// Stand-in for Spotify's catalogue and image CDN (i.scdn.co): a few made-up albums, their tracks and generated covers.
package standin.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/** The catalogue, read from the table below, with the JSON shapes the mod reads. */
final class Catalogue {
    /** Album id | album | artists (;) | two colours | tracks as title=m:ss, "+ name" adds a featured artist. */
    private static final String TABLE = """
            zenbetoAlb1|Lumières d'Aincrad|Les Épéistes|2E7DFF 14D9C4|Ouverture=2:41|Le Pont des Étoiles=3:52|Niveau 75=3:18
            zenbetoAlb2|Forêt Flottante|Mira Sol|2FA84F E8D23A|Brume=2:58|Canopée=3:34|Lucioles=1:35
            zenbetoAlb3|Néon Pixel|Kilobyte|E0267A 7A2CF0|Redstone Nights=3:05|Spawn Point=2:47+Mira Sol|Creeper Waltz=4:02
            zenbetoAlb4|Marée Haute|Capitaine Lo;Mira Sol|F07A1E C8301E|Sel=3:11|Phare=3:40|Retour au Port=2:26
            """;
    static final int[] SIZES = {640, 300, 64};

    record Album(String id, String name, List<String> artists, int from, int to) {}

    record Track(String id, String name, int ms, List<String> artists, Album album) {
        String uri() {
            return "spotify:track:" + id;
        }
    }

    static final List<Album> ALBUMS = new ArrayList<>();
    static final List<Track> TRACKS = new ArrayList<>();
    private static final Map<String, byte[]> covers = new HashMap<>();

    static {
        for (String line : TABLE.strip().split("\n")) {
            String[] f = line.split("\\|");
            String[] colours = f[3].split(" ");
            Album album = new Album(f[0], f[1], List.of(f[2].split(";")),
                    Integer.parseInt(colours[0], 16), Integer.parseInt(colours[1], 16));
            ALBUMS.add(album);
            for (int i = 4; i < f.length; i++) {
                String[] track = f[i].split("[=+]");
                String[] time = track[1].split(":");
                List<String> artists = new ArrayList<>(album.artists());
                if (track.length > 2) artists.add(track[2]);
                // Ids join the album's place in the table and the track's place in its line, so
                // the second track of the third album is zenbetoT32; Spotify's ids are 22 base-62
                // characters.
                TRACKS.add(new Track("zenbetoT" + ALBUMS.size() + (i - 3), track[0],
                        (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000, artists, album));
            }
        }
    }

    private Catalogue() {}

    /** The track with that URI, or null. */
    static Track track(String uri) {
        for (Track track : TRACKS) if (track.uri().equals(uri)) return track;
        return null;
    }

    /** Tracks by their number in the table, from 1. */
    static List<Track> tracks(int... numbers) {
        return Arrays.stream(numbers).mapToObj(n -> TRACKS.get(n - 1)).toList();
    }

    static List<Object> images(Album album) {
        List<Object> out = new ArrayList<>();
        for (int size : SIZES) {
            out.add(Web.obj("url", "https://i.scdn.co/image/" + album.id() + "-" + size + ".png", "height", size, "width", size));
        }
        return out;
    }

    static Map<String, Object> json(Track track) {
        if (track == null) return null;
        List<Object> artists = new ArrayList<>();
        // Artists carry only a name and a type here, while Spotify's artist objects also have an
        // id and a uri.
        for (String name : track.artists()) artists.add(Web.obj("name", name, "type", "artist"));
        Album album = track.album();
        return Web.obj("id", track.id(), "uri", track.uri(), "name", track.name(), "duration_ms", track.ms(),
                "artists", artists, "album", Web.obj("id", album.id(), "uri", "spotify:album:" + album.id(),
                        "name", album.name(), "images", images(album)), "type", "track");
    }

    /** GET /image/{album id}-{size}.png: the album's cover, drawn once per size. */
    static Web.Reply image(String path) {
        for (Album album : ALBUMS) {
            for (int size : SIZES) {
                if (path.equals("/image/" + album.id() + "-" + size + ".png")) {
                    byte[] png = covers.computeIfAbsent(path, key -> cover(album, size));
                    // Covers are served as PNG here, while Spotify's image CDN serves JPEG.
                    return new Web.Reply(200, "image/png", png, Map.of());
                }
            }
        }
        return Web.error(404, "Not found");
    }

    /** A diagonal blend of the album's two colours with light rings around a point set by the album. */
    private static byte[] cover(Album album, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int n = ALBUMS.indexOf(album);
        double cx = size * (0.3 + 0.13 * n), cy = size * (0.65 - 0.1 * n);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int colour = mix(album.from(), album.to(), (x + y) / (2f * size));
                double r = Math.hypot(x - cx, y - cy) / size;
                if (r < 0.4 && (int) (r * 14) % 2 == 0) colour = mix(colour, 0xFFFFFF, 0.3f);
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static int mix(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }
}
