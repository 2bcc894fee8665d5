/*
 * Drives the Spotify integration end to end against the traffic recorded by Web: sign-in with PKCE
 * through the local callback, the HUD card, keys and sidebar controls, and the library, search,
 * queue and playlists. Helpers find texts by drawing only the open screen, wait with
 * TestGame.until and count requests by prefix, so most steps act and then wait for a count to
 * grow. The after-each step resets the token lifetime and the smart and autoplay settings, then
 * signs out, so every test starts from the setup page.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.Blaze3D;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.screens.ChatScreen;
import standin.web.Web;

class SpotifyTest {
    static final Minecraft mc = TestGame.start();
    /**
     * 32 characters long, the length the refusal message at sign-in asks for.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    // The window is 440x290 at (100,35) on the 640x360 screen: the sidebar's seek bar, volume and modes.
    static final int SEEK_X = 114, SEEK_Y = 207, VOLUME_X = 128, VOLUME_Y = 267, MODE_Y = 168, NEXT_X = 232, CONTROLS_Y = 242;

    @AfterEach
    void signOut() {
        mc.gui.setScreen(null);
        Web.tokenSeconds = 3600;
        ZenbetoConfig.INSTANCE.spotifySmart = false;
        ZenbetoConfig.INSTANCE.spotifyAutoplay = true;
        open();
        if (Spotify.connected()) click("Déconnecter");
        TestGame.until("setup shown", () -> drawn("4. Connecter") != null);
        mc.gui.setScreen(null);
    }

    /**
     * Time of the last press, shared across tests, so the debounce wait also holds from one test
     * to the next.
     */
    static long pressed;

    /** A key press, past the mod's 250 ms debounce of the one before. */
    static void press(int key) {
        TestGame.until("debounce", () -> System.currentTimeMillis() >= pressed + 260);
        mc.pressKey(key, 0);
        // One tick follows the press, and the time is stamped afterwards, so the next press waits
        // from this point.
        mc.tick();
        pressed = System.currentTimeMillis();
    }

    /** The open screen's drawing alone, as the frame draws it over the HUD (so toasts and the card are left out). */
    static List<Drawn> window() {
        // A fresh 640x360 extractor receives only the screen's own drawing, so HUD texts with the
        // same wording cannot match.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        if (mc.gui.screen() != null) mc.gui.screen().extractRenderStateWithTooltipAndSubtitles(g, 0, 0, 0f);
        return g.texts();
    }

    static Drawn drawn(String text) {
        // Returns null when the text is absent, so until predicates can test for it.
        return window().stream().filter(d -> d.text().equals(text)).findFirst().orElse(null);
    }

    static void click(String text) {
        TestGame.until(text, () -> drawn(text) != null);
        Drawn d = drawn(text);
        mc.click(d.x() + 2, d.y() + 4, 0);
    }

    /** Clicks the button labelled {@code label} on the row of the track {@code title}. */
    static void clickOnRow(String title, String label) {
        TestGame.until(title, () -> drawn(title) != null);
        int y = drawn(title).y();
        // The button must sit strictly below the title's y and less than 12 pixels lower, which
        // keeps it on the same row.
        Drawn b = window().stream()
                .filter(d -> d.text().equals(label) && d.y() > y && d.y() < y + 12).findFirst().orElseThrow();
        mc.click(b.x() + 2, b.y() + 4, 0);
    }

    /** Does {@code action} and waits for the request it must send. */
    static void expect(String request, Runnable action) {
        // The count is taken before the action, so an earlier identical request cannot satisfy the
        // wait.
        long before = count(request);
        action.run();
        TestGame.until(request, () -> count(request) > before);
    }

    /** Waits for a poll of the player sent after the last command's answer (the mod polls 600 ms after it). */
    static void settle() {
        long from = System.currentTimeMillis(), polls = count("GET api.spotify.com/v1/me/player -> 200");
        // Both conditions must hold: at least 900 ms have passed, more than the 600 ms delay, and
        // a new successful poll has arrived.
        TestGame.until("poll", () -> System.currentTimeMillis() > from + 900 && count("GET api.spotify.com/v1/me/player -> 200") > polls);
    }

    static long count(String request) {
        return new ArrayList<>(Web.requests).stream().filter(r -> r.startsWith(request)).count();
    }

    static void open() {
        mc.command("zenbeto spotify");
        TestGame.until("Spotify window", () -> mc.gui.screen() instanceof SpotifyScreen);
    }

    static void typeId(String id) {
        // Clicks the Client ID field on the setup page and runs the key presses on it before
        // typing the new ID.
        mc.click(300, 170, 0);
        mc.pressKey(77, 0);
        for (int i = 0; i < 70; i++) mc.pressKey(42, 0);
        mc.type(id);
    }

    static void signIn() {
        open();
        typeId(ID);
        click("4. Connecter");
        // Web.browse visits the authorisation URL the client last opened and returns the page the
        // callback answers with.
        String page = Web.browse(Blaze3D.lastUri.toString());
        assertTrue(page.contains("Spotify est connecté"), page + " " + Spotify.status());
        TestGame.until("connected window", () -> drawn("Déconnecter") != null);
    }

    /** Plays the playlist « Soirée Zenbeto » from its first track with its row's play button. */
    static void playSoiree() {
        TestGame.until("playlists", () -> drawn("Soirée Zenbeto") != null);
        long plays = count("PUT api.spotify.com/v1/me/player/play");
        // The row's play button is at x=523, 9 pixels below the playlist name.
        mc.click(523, drawn("Soirée Zenbeto").y() + 9, 0);
        TestGame.until("Ouverture plays", () -> count("PUT api.spotify.com/v1/me/player/play") > plays && drawn("Ouverture") != null);
    }

    /** The title on the HUD card, at the right of the screen. */
    static Drawn card(String title) {
        // x > 500 keeps only the card's copy of the title.
        return mc.frame(0, 0).texts().stream().filter(d -> d.text().equals(title) && d.x() > 500).findFirst().orElse(null);
    }

    @Test
    void signInChecksTheIdThenConnectsWithPkceRefreshesAndDisconnects() throws Exception {
        open();
        typeId("abc123");
        var before = Blaze3D.lastUri;
        click("4. Connecter");
        TestGame.until("refusal", () -> drawn("Client ID invalide : 32 caractères") != null);
        // A too-short ID is refused before any browser URL is opened, so lastUri is still the same
        // object.
        assertSame(before, Blaze3D.lastUri);
        assertFalse(Spotify.connected());

        // Tokens that must be refreshed before every call.
        Web.tokenSeconds = 60;
        long tokens = count("POST accounts.spotify.com/api/token -> 200");
        typeId(ID);
        click("4. Connecter");
        String uri = Blaze3D.lastUri.toString();
        assertTrue(uri.startsWith("https://accounts.spotify.com/authorize?client_id=" + ID), uri);
        assertTrue(uri.contains("redirect_uri=http%3A%2F%2F127.0.0.1%3A43879%2Fcallback"), uri);
        assertFalse(Spotify.connected());
        // A connection the browser opens to the callback and drops before asking anything.
        try (java.net.Socket dropped = new java.net.Socket("127.0.0.1", 43879)) {
            // Linger 0 makes the close reset the connection. The callback must survive it and
            // still answer the browser's request that follows.
            dropped.setSoLinger(true, 0);
        }
        assertTrue(Web.browse(uri).contains("Spotify est connecté"));
        TestGame.until("connected window", () -> drawn("Déconnecter") != null);
        TestGame.until("playlists", () -> drawn("Soirée Zenbeto") != null);
        // With 60-second tokens, the first exchange alone is not enough: at least one refresh must
        // also have happened.
        assertTrue(count("POST accounts.spotify.com/api/token -> 200") >= tokens + 2);
        assertTrue(Files.readString(TestGame.dir.resolve("config/zenbeto-spotify.json")).contains(ID));

        click("Déconnecter");
        TestGame.until("setup again", () -> drawn("4. Connecter") != null);
        assertFalse(Spotify.connected());
        assertNotNull(drawn(ID), "the Client ID is kept for the next sign-in");
        // Disconnecting blanks the stored refresh token while the Client ID is kept.
        assertTrue(Files.readString(TestGame.dir.resolve("config/zenbeto-spotify.json")).contains("\"refreshToken\":\"\""));
    }

    @Test
    void hudCardShowsThePlayingTrackWithItsArtAndTakesRightClicksFromChat() {
        signIn();
        playSoiree();
        // Three quarters into the track.
        long seeks = count("PUT api.spotify.com/v1/me/player/seek");
        mc.click(SEEK_X + 94, SEEK_Y, 0);
        TestGame.until("seek", () -> count("PUT api.spotify.com/v1/me/player/seek") > seeks);
        mc.gui.setScreen(null);
        TestGame.until("card", () -> card("Ouverture") != null && TestGame.frame().contains("Les Épéistes"));
        Drawn title = card("Ouverture");
        int x = title.x() - 36, y = title.y() - 5;
        TestGame.until("album art and accent", () -> {
            mc.tick();
            var image = mc.frame(0, 0).image();
            int art = image.getRGB(x + 22, y + 17), border = image.getRGB(x + 64, y + 1);
            // The blue-green cover on the disc, and the card's border in its accent, not the violet default.
            return (art >> 16 & 0xFF) < 0x70 && (art & 0xFF) > 0x90 && (border >> 8 & 0xFF) > (border >> 16 & 0xFF);
        });
        var image = mc.frame(0, 0).image();
        // Two points on the progress bar row, 40 and 76 pixels in. With the bar three quarters
        // full, one is filled and the other is not, so the colours differ.
        int done = image.getRGB(x + 36 + 40, y + 29), left = image.getRGB(x + 36 + 76, y + 29);
        assertNotEquals(done, left, "the progress bar is filled to three quarters");

        mc.gui.setScreen(new ChatScreen());
        TestGame.frame();
        long nexts = count("POST api.spotify.com/v1/me/player/next");
        // A left click and then a right click land on the same spot of the card while chat is
        // open, and only one next request may result.
        mc.click(x + 96, y + 19, 0);
        mc.click(x + 96, y + 19, 1);
        TestGame.until("next track", () -> card("Brume") != null);
        assertEquals(nexts + 1, count("POST api.spotify.com/v1/me/player/next"), "a left click is the chat's");
        TestGame.frame();
        // A right click on another spot of the card pauses playback.
        mc.click(x + 76, y + 19, 1);
        mc.gui.setScreen(null);
        TestGame.until("paused", () -> TestGame.frame().contains("En pause"));
    }

    @Test
    void keysAndSidebarControlsDriveThePlayer() {
        signIn();
        playSoiree();
        mc.gui.setScreen(null);
        TestGame.until("playing", () -> card("Ouverture") != null);
        // The same key sends pause while playing and play while paused, as the two expected
        // requests show. Each press waits out the debounce.
        expect("PUT api.spotify.com/v1/me/player/pause -> 204", () -> press(12));
        assertTrue(TestGame.frame().contains("En pause"));
        settle();
        expect("PUT api.spotify.com/v1/me/player/play -> 204", () -> press(12));
        TestGame.until("resumed", () -> TestGame.frame().contains("Les Épéistes"));
        press(79);
        TestGame.until("next", () -> card("Brume") != null);
        press(80);
        TestGame.until("previous", () -> card("Ouverture") != null);

        press(18);
        TestGame.until("window by key", () -> mc.gui.screen() instanceof SpotifyScreen);
        // Only the start of the position is matched, since the exact value depends on where
        // playback is.
        expect("PUT api.spotify.com/v1/me/player/seek?position_ms=1", () -> click("+10"));
        // A click on the middle of the seek bar must seek to exactly 80500 ms.
        expect("PUT api.spotify.com/v1/me/player/seek?position_ms=80500 -> 204", () -> mc.click(SEEK_X + 63, SEEK_Y, 0));
        settle();
        expect("PUT api.spotify.com/v1/me/player/seek?position_ms=7", () -> click("-10"));
        TestGame.until("volume known", () -> drawn("65%") != null);
        expect("PUT api.spotify.com/v1/me/player/volume?volume_percent=50 -> 204", () -> mc.click(VOLUME_X + 43, VOLUME_Y, 0));
        assertNotNull(drawn("50%"));

        String[] shuffles = {"Lecture aléatoire", "Aléatoire intelligent", "Dans l'ordre"};
        long searches = count("GET api.spotify.com/v1/search?type=track&limit=10&q=artist");
        long plays = count("PUT api.spotify.com/v1/me/player/play -> 204");
        // Each click on the mode button moves to the next of the three labels. Only the first
        // sends shuffle=true, and spotifySmart must be off again after the third.
        for (String label : shuffles) {
            mc.click(119, MODE_Y, 0);
            assertTrue(mc.frame(119, MODE_Y).texts().stream().anyMatch(d -> d.text().equals(label)), label);
        }
        assertEquals(1, count("PUT api.spotify.com/v1/me/player/shuffle?state=true -> 204"));
        assertFalse(ZenbetoConfig.INSTANCE.spotifySmart);
        // Smart shuffle replays the list with suggestions out of step with the clicks, so its play
        // and search requests are awaited afterwards.
        TestGame.until("smart shuffle replays the list with suggestions", () -> count("PUT api.spotify.com/v1/me/player/play -> 204") > plays
                && count("GET api.spotify.com/v1/search?type=track&limit=10&q=artist") > searches);
        // The repeat button steps through context, track and off.
        for (String state : new String[] {"context", "track", "off"}) {
            expect("PUT api.spotify.com/v1/me/player/repeat?state=" + state + " -> 204", () -> mc.click(231, MODE_Y, 0));
        }

        // A lone liked track played to its end: autoplay goes on with the other liked tracks.
        click("Bibliothèque");
        click("Titres likés");
        long before = count("PUT api.spotify.com/v1/me/player/play -> 204");
        click("Spawn Point");
        TestGame.until("Spawn Point plays", () -> count("PUT api.spotify.com/v1/me/player/play -> 204") > before
                && drawn("Kilobyte, Mira Sol") != null);
        // Seeks to the end of the seek bar, so the lone track ends soon and autoplay must start
        // another liked track.
        mc.click(SEEK_X + 125, SEEK_Y, 0);
        mc.gui.setScreen(null);
        List<String> others = List.of("Redstone Nights", "Le Pont des Étoiles", "Sel", "Canopée", "Retour au Port");
        long played = count("PUT api.spotify.com/v1/me/player/play -> 204");
        // Card titles may be cut with an ellipsis, so the title is matched as a prefix once the
        // ellipsis is removed. Texts of two characters or fewer are skipped.
        TestGame.until("autoplay", () -> count("PUT api.spotify.com/v1/me/player/play -> 204") > played
                && mc.frame(0, 0).texts().stream().anyMatch(d -> d.x() > 500 && d.text().length() > 2
                        && others.stream().anyMatch(t -> t.startsWith(d.text().replace("…", "")))));

        // Nothing loaded on any device: play falls back to the liked tracks on an available device.
        Web.idle();
        open();
        TestGame.until("idle", () -> drawn("Rien en cours") != null);
        mc.gui.setScreen(null);
        // With nothing loaded, the play key must target an available device explicitly by its
        // device_id.
        expect("PUT api.spotify.com/v1/me/player/play?device_id=zenbetoDevPC -> 204", () -> press(12));
    }

    @Test
    void libraryListsSearchQueueAndPlaylists() {
        signIn();
        click("Soirée Zenbeto");
        long plays = count("PUT api.spotify.com/v1/me/player/play -> 204");
        click("Redstone Nights");
        TestGame.until("played in its list", () -> count("PUT api.spotify.com/v1/me/player/play -> 204") > plays);
        click("File");
        // Playing a track inside a playlist queues the rest of the playlist after it.
        TestGame.until("the list goes on from the track", () -> drawn("1. Capitaine Lo, Mira Sol  3:11") != null);

        click("Bibliothèque");
        click("Découvertes de la semaine");
        // A playlist owned by someone else offers only « Tout lire ».
        TestGame.until("not mine", () -> drawn("Playlist d'un autre : « Tout lire » seulement") != null);
        click("Bibliothèque");
        click("Titres likés");
        TestGame.until("liked", () -> drawn("Canopée") != null);

        click("Rechercher");
        mc.type("creeper");
        mc.pressKey(40, 0);
        TestGame.until("found", () -> drawn("Kilobyte  4:02") != null);
        expect("POST api.spotify.com/v1/me/player/queue?uri=spotify%3Atrack%3AzenbetoT33 -> 204",
                () -> clickOnRow("Creeper Waltz", "»"));
        click("File");
        TestGame.until("queue", () -> drawn("1. Kilobyte  4:02") != null);
        mc.click(NEXT_X, CONTROLS_Y, 0);
        TestGame.until("the queued track plays next", () -> drawn("4:02") != null);

        click("Bibliothèque");
        click("+ Playlist");
        mc.type("Mix du test");
        mc.pressKey(40, 0);
        TestGame.until("created", () -> drawn("0 titres • Joueur Zenbeto") != null);
        click("Rechercher");
        clickOnRow("Creeper Waltz", "+");
        TestGame.until("pick", () -> drawn("Ajouter « Creeper Waltz »") != null);
        click("Mix du test");
        TestGame.until("added", () -> count("POST api.spotify.com/v1/playlists/") > 0 && drawn("Kilobyte  4:02") != null);
        click("Bibliothèque");
        // The second click on the library tab must reload the list, now showing the new playlist
        // with one track.
        click("Bibliothèque");
        TestGame.until("reloaded", () -> drawn("1 titres • Joueur Zenbeto") != null);
    }
}
