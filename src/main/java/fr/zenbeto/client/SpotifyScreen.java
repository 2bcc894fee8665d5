/*
 * Draws and drives a music player window on top of the game. Until an account is connected it
 * shows setup steps; afterwards it shows a sidebar with the playing track and its controls, and a
 * right column that switches between several views. The current view and the lists it shows live
 * in static fields, so they survive closing and reopening the window, while sizes, scroll and
 * widgets belong to each instance. Every change of view or content goes through rebuildWidgets,
 * which reruns init and recreates each button and row from that state. Remote requests go through
 * Spotify with callbacks that store their answer and call refresh.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** The player window. Split in two: a fixed sidebar on the left (the disc, the
 *  track, the controls) and the browser on the right. */
public class SpotifyScreen extends Screen {
	/**
	 * The right-column modes. Each one sets the list top in listTop, the row count in items, the
	 * header buttons in init and what row builds for each entry.
	 */
	public enum View {
		PLAYLISTS, TRACKS, SEARCH, QUEUE, PICK, CREATE
	}

	/**
	 * ROW is the vertical step between list rows: Row widgets are 22 high, which leaves a 2-pixel
	 * gap. LEFT is the sidebar width that the right column starts after.
	 */
	private static final int ROW = 24, LEFT = 150;

	/** Puts the window in a known view with known content. Only has an effect
	 *  in offline test runs. */
	public static void testContent(List<Spotify.Playlist> lists,
			List<Spotify.Track> found, boolean search) {
		// Outside offline test runs the call returns at once and leaves the shared state
		// untouched.
		if (!TestMode.offline()) return;
		playlists = lists;
		results = found;
		view = search ? View.SEARCH : View.PLAYLISTS;
	}

	/**
	 * Sets the view, the opened playlist and its tracks directly, and reuses the same list as the
	 * queue. The first track becomes the one being picked, or none when the list is empty.
	 */
	public static void testView(View next, Spotify.Playlist list,
			List<Spotify.Track> tracks) {
		if (!TestMode.offline()) return;
		view = next;
		opened = list;
		openedTracks = tracks;
		upcoming = tracks;
		picked = tracks.isEmpty() ? null : tracks.get(0);
	}

	/**
	 * These fields are static, so they outlive the window. Reopening returns to the same view and
	 * lists, and init fetches playlists only when none are held.
	 */
	private static View view = View.PLAYLISTS;
	private static List<Spotify.Track> results = List.of();
	/**
	 * Null means the playlists have not arrived yet. PLAYLISTS and PICK then show only their fixed
	 * first row.
	 */
	private static List<Spotify.Playlist> playlists = null;
	/**
	 * Null while TRACKS shows the liked titles rather than a playlist. open and the row callbacks
	 * test for this.
	 */
	private static Spotify.Playlist opened = null;
	private static List<Spotify.Track> openedTracks = List.of();
	private static List<Spotify.Track> upcoming = List.of();
	/** The track being added to a playlist. */
	private static Spotify.Track picked = null;
	/** The view to return to once a playlist has been picked. */
	private static View back = View.PLAYLISTS;
	/**
	 * Kept outside the edit boxes because each rebuild recreates the box; its responder writes
	 * every keystroke back here.
	 */
	private static String query = "";
	private static String newName = "";
	/** Where the playlist list was left, so that coming back to it returns
	 *  there rather than to the top. */
	private static int listScroll = 0;

	private final Screen parent;
	/**
	 * The window rectangle, computed in init from the screen size and used as the origin of every
	 * other position.
	 */
	private int wx, wy, ww, wh;
	/**
	 * Index of the first list row shown. init and mouseScrolled keep it between 0 and items()
	 * minus visibleRows().
	 */
	private int scroll = 0;
	private EditBox box, idBox;
	/**
	 * The connection state the widgets were built for. tick compares it with the live state and
	 * rebuilds when the two differ.
	 */
	private boolean builtConnected;
	/**
	 * Stops init from asking for the playlists again on each rebuild while the first answer is
	 * pending. Disconnecting resets it.
	 */
	private boolean asked = false;

	public SpotifyScreen(Screen parent) {
		super(Component.literal(Lang.t("Spotify")));
		this.parent = parent;
	}

	/** The right column, after the 150px of the sidebar. */
	private int rightX() {
		// Example: with wx 100, the right column starts at x 258.
		return wx + LEFT + 8;
	}

	private int rightW() {
		// Leaves 8 pixels on each side of the column: ww 440 gives 274.
		return ww - LEFT - 16;
	}

	private int listTop() {
		// The playlist list sits right under the tabs. CREATE leaves room for the name field and
		// its back button at wy+74. The other views keep one header row at wy+50.
		return wy + (view == View.PLAYLISTS ? 48 : view == View.CREATE ? 96 : 72);
	}

	private int visibleRows() {
		// The window offset cancels out. Example: wh 290 in PLAYLISTS gives (290-16-48)/24 = 9
		// rows. At least one row is returned even on tiny windows.
		return Math.max(1, (wy + wh - 16 - listTop()) / ROW);
	}

	private int items() {
		return switch (view) {
			// The extra entry is the fixed liked-titles row, or the new-playlist row in PICK. It
			// is counted even before the playlists arrive, so the list is never empty.
			case PLAYLISTS -> (playlists == null ? 1 : playlists.size() + 1);
			case TRACKS -> openedTracks.size();
			case SEARCH -> results.size();
			case QUEUE -> upcoming.size();
			case PICK -> playlists == null ? 1 : playlists.size() + 1;
			// CREATE has no list, so no rows are built and mouseScrolled can only settle on 0.
			case CREATE -> 0;
		};
	}

	/** The disc shrinks on very small windows so that the controls
	 *  always fit. */
	private int discSize() {
		// Example: wh 290 gives 140, clamped to 106; wh 180 gives 30, raised to 40.
		return Math.max(40, Math.min(106, wh - 150));
	}

	private int infoY() {
		// The title line starts 7 pixels below the disc, which itself starts 32 below the window
		// top. The seek bar, transport row, volume and mode buttons are all placed from this
		// value.
		return wy + 32 + discSize() + 7;
	}

	/** The cover colour of what is playing. The whole window takes this
	 *  colour. */
	private int accent() {
		// Read again on every draw, so the colours follow a track change without a rebuild.
		return SpotifyHud.accent(Spotify.now().track());
	}

	/**
	 * Saves the list position when leaving PLAYLISTS and restores it when returning. Every other
	 * view opens at its top.
	 */
	private void show(View next) {
		// The scroll position is only remembered for the playlist list.
		if (view == View.PLAYLISTS) listScroll = scroll;
		view = next;
		scroll = next == View.PLAYLISTS ? listScroll : 0;
		// Needed because the header buttons and rows differ per view and are only created in init.
		rebuildWidgets();
	}

	/** Rebuilds, but only while this window is the one shown. */
	private void refresh() {
		// Request callbacks can arrive after this window was closed or replaced. Rebuilding then
		// would build widgets for a screen that is not displayed.
		if (Minecraft.getInstance().gui.screen() == this) rebuildWidgets();
	}

	@Override
	protected void init() {
		// The window is at most 440 by 290 and keeps a 6-pixel margin on smaller screens. Example:
		// a 400-wide screen gives ww 388 and wx 6.
		ww = Math.min(width - 12, 440);
		wh = Math.min(height - 12, 290);
		wx = (width - ww) / 2;
		wy = (height - wh) / 2;
		// A snapshot of the connection state, used by tick, keyPressed, mouseScrolled and the
		// renderers until the next rebuild.
		builtConnected = Spotify.connected();

		// The close button is added first and exists in both the setup and the connected layout.
		addRenderableWidget(new Pill(wx + ww - 24, wy + 7, 16, 15, () -> "x",
				this::onClose, () -> false));

		if (!builtConnected) {
			initSetup();
			return;
		}

		// Asks for the current state right away when the window opens.
		Spotify.refreshWithin(0);

		// The top bar: disconnect, HUD and autoplay.
		addRenderableWidget(new Pill(wx + ww - 100, wy + 7, 72, 15, () -> "Déconnecter",
				() -> {
					// Clears the cached lists and resets asked, so a later connection starts empty
					// and fetches its playlists again.
					Spotify.disconnect();
					results = List.of();
					playlists = null;
					asked = false;
					upcoming = List.of();
					view = View.PLAYLISTS;
					// Rebuilds right away from the cleared state instead of waiting for tick to
					// notice the change.
					rebuildWidgets();
				}, () -> false));

		addRenderableWidget(new Pill(wx + ww - 170, wy + 7, 66, 15,
				() -> ZenbetoConfig.INSTANCE.spotifyHud ? "HUD : oui" : "HUD : non",
				() -> {
					// Flips and saves the setting at once. The label and highlight are suppliers
					// read every frame, so no rebuild is needed.
					ZenbetoConfig.INSTANCE.spotifyHud = !ZenbetoConfig.INSTANCE.spotifyHud;
					ZenbetoConfig.INSTANCE.save();
				}, () -> ZenbetoConfig.INSTANCE.spotifyHud));

		initPlayer();

		// The top bar is laid out right to left from fixed offsets: close at ww-24, disconnect at
		// ww-100, HUD at ww-170, the PLAYLISTS-only "+ Playlist" at ww-270 and this one at ww-336.
		addRenderableWidget(new Pill(wx + ww - 336, wy + 7, 62, 15,
				() -> ZenbetoConfig.INSTANCE.spotifyAutoplay ? "Auto : oui" : "Auto : non",
				() -> {
					ZenbetoConfig.INSTANCE.spotifyAutoplay = !ZenbetoConfig.INSTANCE.spotifyAutoplay;
					ZenbetoConfig.INSTANCE.save();
				}, () -> ZenbetoConfig.INSTANCE.spotifyAutoplay));

		// The navigation: three tabs sharing the right column.
		int third = (rightW() - 8) / 3;
		// Example: rightW 274 gives third 88, so the tabs start at offsets 0, 92 and 184 with
		// 4-pixel gaps. The library tab stays lit in every library-side view: playlists, tracks,
		// pick and create.
		addRenderableWidget(new Pill(rightX(), wy + 28, third, 17, () -> "Bibliothèque",
				this::library, () -> view != View.SEARCH && view != View.QUEUE));

		addRenderableWidget(new Pill(rightX() + third + 4, wy + 28, third, 17, () -> "Rechercher",
				() -> {
					// Clicking the search tab while on it does nothing, so the results and the
					// scroll position stay as they are.
					if (view != View.SEARCH) show(View.SEARCH);
				}, () -> view == View.SEARCH));

		addRenderableWidget(new Pill(rightX() + 2 * third + 8, wy + 28, third, 17, () -> "File",
				this::openQueue, () -> view == View.QUEUE));

		// Playlists are fetched only in the views that list them, and only once until an answer or
		// a disconnect.
		if (playlists == null && !asked && (view == View.PLAYLISTS || view == View.PICK)) {
			asked = true;
			load();
		}
		// Clamps scroll after any rebuild in case the list shrank. Example: 30 items with 9
		// visible rows allow 0 to 21.
		scroll = Math.max(0, Math.min(scroll, items() - visibleRows()));

		// Each view brings its own buttons above its list.
		switch (view) {
			case PLAYLISTS -> addRenderableWidget(new Pill(wx + ww - 270, wy + 7, 96, 15,
					() -> "+ Playlist", () -> {
						// With no picked track, CREATE makes an empty playlist and its back button
						// returns to PLAYLISTS.
						picked = null;
						show(View.CREATE);
					}, () -> false));
			case TRACKS -> initTracksHeader();
			case SEARCH -> initSearch();
			case QUEUE -> addRenderableWidget(new Pill(rightX() + rightW() - 62, wy + 50, 62, 17, () -> "Actualiser",
					this::openQueue, () -> false));
			case PICK -> addRenderableWidget(new Pill(rightX(), wy + 50, 50, 17, () -> "< Retour",
					() -> show(back), () -> false));
			case CREATE -> initCreate();
		}

		// Builds widgets only for the visible rows, which is why each scroll step needs a rebuild.
		// Row indexes are absolute positions in the current list.
		for (int i = 0; i < Math.min(visibleRows(), items() - scroll); i++) row(scroll + i, listTop() + i * ROW);
	}

	/** The sidebar: the seek bar, the transport controls, the volume and the
	 *  shuffle and loop modes. Everything here belongs to the track, and
	 *  stays visible whatever the right-hand view may be. */
	private void initPlayer() {
		// The seek bar spans the sidebar width minus its margins and sits just under the artist
		// line.
		addRenderableWidget(new Seek(wx + 14, infoY() + 22, 126, 12));

		// mid is the sidebar centre, shared with the disc and the title drawn in
		// extractRenderState. by is the top of the transport row.
		int mid = wx + LEFT / 2 + 2;
		int by = infoY() + 47;

		// Small, round and evenly spaced, with the pause dominant in the middle.
		addRenderableWidget(new Control(mid - 65, by + 5, 20, 0, Spotify::previous));
		addRenderableWidget(new Control(mid - 41, by + 5, 20, 3, () -> jump(-10_000)));
		addRenderableWidget(new Control(mid - 15, by, 30, 1, Spotify::playPause));
		addRenderableWidget(new Control(mid + 21, by + 5, 20, 4, () -> jump(10_000)));
		addRenderableWidget(new Control(mid + 45, by + 5, 20, 2, Spotify::next));

		// The volume bar sits 35 pixels under the transport row.
		addRenderableWidget(new Volume(wx + 14, by + 35, 126, 12));

		// Shuffle and loop on either side, above the title: both are modes
		// rather than actions, so they show their current state.
		addRenderableWidget(new Mode(wx + 10, infoY() - 21, false));
		// false builds the shuffle button, true the repeat button; they go at the left and right
		// ends of the sidebar, 21 pixels above the title.
		addRenderableWidget(new Mode(wx + LEFT - 28, infoY() - 21, true));

		// Adds the playing track to a playlist.
		addRenderableWidget(new Pill(wx + LEFT - 21, wy + 30, 15, 15, () -> "+", () -> {
			Spotify.Track t = Spotify.now().track();
			// Does nothing while no track is playing.
			if (t != null) pick(t);
		}, () -> false));
	}

	/** Shows the queue and fetches what comes next. */
	private void openQueue() {
		// Also asks for the queue again when it is already shown, which is how the "Actualiser"
		// button reuses this method. The old list stays until the answer arrives.
		if (view != View.QUEUE) show(View.QUEUE);
		Spotify.queued((list) -> {
			upcoming = list;
			refresh();
		});
	}

	// --- the library ----------------------------------------------------------

	private void library() {
		// Clicking the library tab while on the playlists reloads them; from any other view it
		// only switches back.
		if (view == View.PLAYLISTS) load();
		else show(View.PLAYLISTS);
	}

	private void initSearch() {
		// The box shows the current query, and its responder writes each change back so the text
		// survives rebuilds. Input is capped at 80 characters.
		box = field(rightX(), wy + 49, rightW() - 58, query, "Titre, artiste...",
				(value) -> query = value, 80);
		addRenderableWidget(new Pill(rightX() + rightW() - 54, wy + 49, 54, 18, () -> "OK",
				this::search, () -> true));
	}

	/** Names a new playlist, with the picked track as its first one if any. */
	private void initCreate() {
		// Same pattern as the search box, backed by newName and capped at 100 characters.
		box = field(rightX(), wy + 52, rightW() - 58, newName, "Nom de la playlist",
				(value) -> newName = value, 100);
		addRenderableWidget(new Pill(rightX() + rightW() - 54, wy + 52, 54, 18, () -> "Créer",
				this::create, () -> true));

		// Returns to the pick list when a track is being added, otherwise to the playlists.
		addRenderableWidget(new Pill(rightX(), wy + 74, 50, 17, () -> "< Retour",
				() -> show(picked == null ? View.PLAYLISTS : View.PICK), () -> false));
	}

	private EditBox field(int x, int y, int w, String value, String hint,
			Consumer<String> change, int max) {
		// The box has no border, so it is inset 8 pixels into the dark backdrop that
		// extractBackground draws at the same x, y and width.
		EditBox field = new EditBox(font, x + 8, y + 5, w - 14, 12, Component.literal(Lang.t(hint)));
		field.setBordered(false);
		field.setMaxLength(max);
		field.setValue(value);
		field.setHint(Component.literal(Lang.t(hint)));
		field.setResponder(change);
		addRenderableWidget(field);
		// Gives the field focus when the view opens, so typing starts at once.
		setInitialFocus(field);
		return field;
	}

	private void initTracksHeader() {
		addRenderableWidget(new Pill(rightX(), wy + 50, 50, 17, () -> "< Retour",
				() -> show(View.PLAYLISTS), () -> false));

		addRenderableWidget(new Pill(rightX() + rightW() - 62, wy + 50, 62, 17, () -> "Tout lire",
				() -> {
					// A playlist is played as a whole. The liked titles have no playlist object,
					// so their loaded list is played from its first track.
					if (opened != null) Spotify.play(opened);
					else Spotify.playFrom(openedTracks, 0);
				}, () -> true));
	}

	/**
	 * Builds the widgets for one entry of the current view, at its absolute index and at height y.
	 */
	private void row(int index, int y) {
		int x = rightX(), w = rightW();
		switch (view) {
			case PLAYLISTS -> {
				// Row 0 is always the liked titles, which are opened by passing null.
				if (index == 0) {
					addRenderableWidget(new Row(x, y, w, "♥", "", "Titres likés",
							"Ta bibliothèque", () -> open(null)));
					break;
				}

				// Playlists start at row 1 because of the fixed first row.
				Spotify.Playlist list = playlists.get(index - 1);
				// The detail line shows the track count and the owner.
				addRenderableWidget(new Row(x, y, w - 21, null, list.cover(), list.name(),
						detail(list), () -> open(list)));
				// The row is 21 pixels narrower to leave room for this round play button at the
				// right.
				addRenderableWidget(new Play(x + w - 18, y + 2, () -> Spotify.play(list)));
			}

			case TRACKS -> {
				Spotify.Track track = openedTracks.get(index);
				// Captures the playlist and list at build time, so the click plays from the list
				// that produced this row.
				Spotify.Playlist from = opened;
				List<Spotify.Track> list = openedTracks;
				trackRow(track, y, () -> {
					// Inside a playlist the track is played in its playlist context; in the liked
					// titles it plays from its index in the loaded list.
					if (from != null) Spotify.playIn(from, track, list);
					else Spotify.playFrom(list, index);
				});
			}

			case SEARCH -> {
				Spotify.Track track = results.get(index);
				List<Spotify.Track> found = results;
				trackRow(track, y, () -> Spotify.play(track, found));
			}

			case QUEUE -> {
				Spotify.Track track = upcoming.get(index);
				// Queue rows are display only: clicking them does nothing. They are numbered from
				// 1.
				addRenderableWidget(new Row(x, y, w, null,
						track.cover(), track.title(),
						(index + 1) + ". " + track.artists() + "  " + Spotify.clock(track.durationMs()),
						() -> {
						}));
			}

			case PICK -> {
				// The track is captured at build time, so the click adds the track that the row
				// was built for.
				Spotify.Track track = picked;
				if (index == 0) {
					addRenderableWidget(new Row(x, y, w, "+", "", "Nouvelle playlist",
							"Avec ce titre", () -> show(View.CREATE)));
					break;
				}

				Spotify.Playlist list = playlists.get(index - 1);
				addRenderableWidget(new Row(x, y, w, null, list.cover(), list.name(),
						detail(list), () -> {
							// Adds the track, then returns to the view the pick started from.
							Spotify.add(list, track);
							show(back);
						}));
			}

			default -> {
			}
		}
	}

	private static String detail(Spotify.Playlist list) {
		// A negative total means the count is unknown, so only the owner is shown. Example: total
		// 12 and owner X give "12 titres • X"; an empty owner drops the separator.
		return list.total() < 0 ? list.owner()
				: list.total() + " titres" + (list.owner().isEmpty() ? "" : " • " + list.owner());
	}

	private void trackRow(Spotify.Track track, int y, Runnable play) {
		// The row is 40 pixels narrower to leave room for two 18-pixel buttons: add to queue at
		// rightW-37 and add to a playlist at rightW-18.
		addRenderableWidget(new Row(rightX(), y, rightW() - 40, null,
				track.cover(), track.title(),
				track.artists() + "  " + Spotify.clock(track.durationMs()), play));
		addRenderableWidget(new Pill(rightX() + rightW() - 37, y + 2, 18, 18, () -> "»",
				() -> Spotify.queue(track), () -> false));
		addRenderableWidget(new Pill(rightX() + rightW() - 18, y + 2, 18, 18, () -> "+",
				() -> pick(track), () -> false));
	}

	private void pick(Spotify.Track track) {
		picked = track;
		// The return view is only recorded from a listing view. Picking again from PICK or CREATE
		// keeps the first origin, so the back button does not loop between them.
		if (view != View.PICK && view != View.CREATE) back = view;
		show(View.PICK);
	}

	private void open(Spotify.Playlist list) {
		opened = list;
		// Clears the previous tracks first, so the view opens empty instead of showing the last
		// playlist while loading.
		openedTracks = List.of();
		show(View.TRACKS);
		Consumer<List<Spotify.Track>> done = found -> {
			// An answer for a list that is no longer open is ignored:
			// otherwise it would load tracks on top of another playlist.
			if (opened != list) return;
			openedTracks = found;
			refresh();
		};
		// Null stands for the liked titles, which have their own request.
		if (list == null) {
			Spotify.liked(done);
		} else {
			Spotify.playlistTracks(list, done);
		}
	}

	/** Creates the playlist, with the picked track in it, then returns to
	 *  where the pick started. */
	private void create() {
		// picked and back are read now because the callback runs later and clears picked.
		Spotify.Track first = picked;
		View after = first == null ? View.PLAYLISTS : back;
		// Once created, the name and pick are reset and the playlists reloaded, so the new
		// playlist appears in the view the pick came from.
		Spotify.create(newName, first, () -> {
			newName = "";
			picked = null;
			view = after;
			load();
			refresh();
		});
	}

	/** Jumps back or forward by the given milliseconds. */
	private void jump(int ms) {
		Spotify.Now now = Spotify.now();
		// Starts from the locally estimated position at this instant. Example: at 65,000 ms, the
		// -10 button seeks to 55,000.
		if (now.track() != null) Spotify.seek(now.progress(System.currentTimeMillis()) + ms);
	}

	private void load() {
		// Replaces the whole list when the answer arrives and rebuilds if the window is still
		// shown.
		Spotify.playlists((list) -> {
			playlists = list;
			refresh();
		});
	}

	/** The steps to connect a Spotify app, shown until connected. */
	private void initSetup() {
		// Splits the width into two button columns. Example: ww 440 gives 208, with the second
		// column starting at wx+222.
		int half = (ww - 24) / 2;

		addRenderableWidget(new Pill(wx + 10, wy + 92, half, 18, () -> "1. Ouvrir le site Spotify",
				() -> Blaze3D.openUri(URI.create("https://developer.spotify.com/dashboard")), () -> false));

		// Copies the same address that extractRenderState prints in the setup text.
		addRenderableWidget(new Pill(wx + 14 + half, wy + 92, half, 18, () -> "2. Copier l'adresse",
				() -> Minecraft.getInstance().keyboardHandler.setClipboard("http://127.0.0.1:43879/callback"),
				() -> false));

		// Prefilled with the stored client id. The typed value is not kept in a field and is only
		// read when connecting.
		idBox = new EditBox(font, wx + 10, wy + 128, ww - 20, 18, Component.literal(Lang.t("Client ID")));
		idBox.setMaxLength(64);
		idBox.setValue(Spotify.clientId());
		idBox.setHint(Component.literal(Lang.t("3. Colle ici le Client ID (pas le secret)")));
		addRenderableWidget(idBox);

		addRenderableWidget(new Pill(wx + 10, wy + 152, half, 18, () -> "4. Connecter",
				() -> Spotify.connect(idBox.getValue()), () -> true));

		// Copies the sign-in link, if there is one.
		addRenderableWidget(new Pill(wx + 14 + half, wy + 152, half, 18, () -> "Copier le lien de connexion",
				() -> {
					if (!Spotify.authUrl().isEmpty()) {
						Minecraft.getInstance().keyboardHandler.setClipboard(Spotify.authUrl());
					}
				}, () -> false));
	}

	private void search() {
		Spotify.search(query, (found) -> {
			// New results replace the old ones and the list returns to its top.
			results = found;
			scroll = 0;
			refresh();
		});
	}

	@Override
	public void tick() {
		super.tick();
		// Rebuilds once the connection state changes.
		if (builtConnected != Spotify.connected()) rebuildWidgets();
	}

	// --- widgets --------------------------------------------------------------

	private class Pill extends AbstractWidget {
		/**
		 * label and on are read every frame, so the text and the highlight follow config and view
		 * changes without a rebuild.
		 */
		private final Supplier<String> label;
		private final Runnable action;
		private final BooleanSupplier on;

		Pill(int x, int y, int w, int h, Supplier<String> label, Runnable action,
				BooleanSupplier on) {
			super(x, y, w, h, Component.empty());
			this.label = label;
			this.action = action;
			this.on = on;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			boolean hov = Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int c = accent();
			float r = getHeight() / 2f;
			// A lit pill takes the accent gradient. An unlit one is translucent white, brighter
			// when hovered.
			if (on.getAsBoolean()) SpotifyArt.round(g, getX(), getY(), getWidth(), getHeight(), r, c, SpotifyArt.second(c));
			else SpotifyArt.round(g, getX(), getY(), getWidth(), getHeight(), r,
					hov ? 0x48ffffff : 0x22ffffff);
			String text = label.get();
			// Centres the text; the +1 rounds odd gaps to the right. Example: width 62 and text
			// width 40 put the text at x+11.
			g.text(font, Lang.t(text), getX() + (getWidth() - font.width(Lang.t(text)) + 1) / 2,
					getY() + (getHeight() - 8) / 2, 0xffffffff, on.getAsBoolean());
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			action.run();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	/** A list entry: a cover or a symbol, two lines of text, and a gradient
	 *  when hovered. */
	private class Row extends AbstractWidget {
		/**
		 * A non-null symbol replaces the cover with an accent-coloured tile that carries that
		 * text.
		 */
		private final String symbol, cover, title, detail;
		private final Runnable action;

		Row(int x, int y, int w, String symbol, String cover, String title, String detail,
				Runnable action) {
			super(x, y, w, 22, Component.empty());
			this.symbol = symbol;
			this.cover = cover;
			this.title = title;
			this.detail = detail;
			this.action = action;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			boolean hov = Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int c = accent();
			// The highlight carries the colour of what is playing.
			if (hov) SpotifyArt.round(g, getX(), getY(), getWidth(), getHeight(), 6,
					Ui.alpha(c, 0.55f), Ui.alpha(SpotifyArt.second(c), 0.4f));
			else SpotifyArt.round(g, getX(), getY(), getWidth(), getHeight(), 6,
					0x1cffffff, 0x10ffffff);

			if (symbol == null) {
				SpotifyHud.cover(g, cover, getX() + 3, getY() + 2, getHeight() - 4);
			} else {
				int side = getHeight() - 4;
				SpotifyArt.round(g, getX() + 3, getY() + 2, side, side, 4, c, SpotifyArt.second(c));
				g.text(font, Lang.t(symbol), getX() + 3 + (side - font.width(Lang.t(symbol)) + 1) / 2,
						getY() + 2 + (side - 8) / 2, 0xffffffff, false);
			}

			// The text starts after the square image, whose side equals the row height, plus 5
			// pixels. Both lines are cut to the remaining width.
			int tx = getX() + getHeight() + 5;
			int w = getX() + getWidth() - tx - 4;
			g.text(font, Lang.t(SpotifyHud.fit(font, title, w)), tx, getY() + 2, 0xffffffff, false);
			// The detail line is dimmer unless hovered.
			g.text(font, Lang.t(SpotifyHud.fit(font, detail, w)), tx, getY() + 12,
					hov ? 0xffede9f7 : 0xffa79fba, false);
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			action.run();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	/**
	 * A round 18-pixel play button used on playlist rows, lit with the accent when hovered.
	 */
	private class Play extends AbstractWidget {
		private final Runnable action;

		Play(int x, int y, Runnable action) {
			super(x, y, 18, 18, Component.empty());
			this.action = action;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			boolean hov = Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int c = accent();
			SpotifyArt.circle(g, getX() + 9, getY() + 9, 9, hov ? c : 0x30ffffff,
					hov ? SpotifyArt.second(c) : 0x18ffffff);
			SpotifyArt.icon(g, 1, getX() + 9, getY() + 9, 8, 0xffffffff);
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			action.run();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	/** The seek bar: a click anywhere sets the target, dragging moves it, and
	 *  letting go seeks there. */
	private class Seek extends AbstractWidget {
		/**
		 * The pointer position as a fraction from 0 to 1, or -1 when no press is in progress.
		 * While it is set it overrides the live position, so the bar and the clock follow the
		 * drag.
		 */
		private float target = -1;

		Seek(int x, int y, int w, int h) {
			super(x, y, w, h, Component.empty());
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			Spotify.Now now = Spotify.now();
			int total = now.track() == null ? 0 : now.track().durationMs();
			// Example: a target of 0.5 on a 200,000 ms track shows 100,000. With no track the
			// total is 0 and the bar stays empty.
			int position = target >= 0 ? (int) (target * total) : now.progress(System.currentTimeMillis());
			float pct = total > 0 ? (float) position / total : 0f;
			boolean hov = target >= 0 || Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int c = accent();

			float y = getY() + 5 - (hov ? 3 : 2);
			int height = hov ? 6 : 4;
			SpotifyArt.bar(g, getX(), y, getWidth(), height, pct, c, SpotifyArt.second(c));
			// The knob is only drawn when a duration is known.
			if (total > 0) SpotifyArt.circle(g, getX() + pct * getWidth(), getY() + 5, hov ? 5 : 3.5f,
					0xffffffff, 0xffffffff);

			g.text(font, Lang.t(Spotify.clock(position)), getX(), getY() + 12, Ui.DIM, false);
			String finish = Spotify.clock(total);
			g.text(font, Lang.t(finish), getX() + getWidth() - font.width(Lang.t(finish)), getY() + 12,
					Ui.DIM, false);
		}

		private float at(double mouse) {
			// Clamps the pointer to the bar. Example: 14 pixels into a 126-pixel bar gives about
			// 0.11.
			return (float) Math.max(0, Math.min(1, (mouse - getX()) / getWidth()));
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			target = at(event.x());
		}

		@Override
		protected void onDrag(MouseButtonEvent event, double offsetX, double offsetY) {
			if (target >= 0) target = at(event.x());
		}

		@Override
		public void onRelease(MouseButtonEvent event) {
			Spotify.Now now = Spotify.now();
			// Seeking happens only on release, so dragging sends a single request.
			if (target >= 0 && now.track() != null) Spotify.seek((int) (target * now.track().durationMs()));
			target = -1;
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	private class Control extends AbstractWidget {
		/**
		 * Selects the drawing: 1 is the large centre button, 3 and 4 show text, the others are
		 * passed to SpotifyArt.icon.
		 */
		private final int kind;
		private final Runnable action;

		Control(int x, int y, int size, int kind, Runnable action) {
			super(x, y, size, size, Component.empty());
			this.kind = kind;
			this.action = action;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			boolean hov = Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			float cx = getX() + getWidth() / 2f;
			// Uses the width for both centres because controls are square.
			float cy = getY() + getWidth() / 2f;
			float grow = hov ? 1 : 0;
			int c = accent();

			// The play/pause button is drawn larger, in the cover colour.
			if (kind == 1) {
				SpotifyArt.circle(g, cx, cy, getWidth() / 2f + 2 + grow,
						Ui.alpha(c, 0.35f), Ui.alpha(SpotifyArt.second(c), 0.35f));
				SpotifyArt.circle(g, cx, cy, getWidth() / 2f + grow * 0.5f, c, SpotifyArt.second(c));
				// The icon follows the live playing state on every frame.
				SpotifyArt.icon(g, Spotify.now().playing() ? 3 : 1, cx, cy, 12, 0xffffffff);
				return;
			}

			SpotifyArt.circle(g, cx, cy, getWidth() / 2f + grow,
					hov ? c : 0x30ffffff, hov ? SpotifyArt.second(c) : 0x18ffffff);
			// The ten-second jumps are labelled with text rather than an icon.
			if (kind == 3 || kind == 4) {
				String text = kind == 3 ? "-10" : "+10";
				// Draws the label at 85 % size around the button centre; the matrix push and pop
				// keep the scaling from affecting later drawing.
				g.pose().pushMatrix();
				g.pose().translate(cx, cy);
				g.pose().scale(0.85f, 0.85f);
				g.text(font, Lang.t(text), -font.width(Lang.t(text)) / 2, -4, 0xffffffff, false);
				g.pose().popMatrix();
			} else {
				SpotifyArt.icon(g, kind, cx, cy, 9, 0xffffffff);
			}
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			action.run();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	/** The volume bar, dragged to set the volume in percent. */
	private class Volume extends AbstractWidget {
		/**
		 * The percentage chosen by the pointer, from 0 to 100, or -1 when no press is in progress.
		 */
		private int target = -1;

		Volume(int x, int y, int w, int h) {
			super(x, y, w, h, Component.empty());
		}

		/**
		 * The bar starts 14 pixels in, after the speaker. Its length leaves room at the right for
		 * the percentage text: width 126 gives an 86-pixel bar.
		 */
		private int from() {
			return getX() + 14;
		}

		private int length() {
			return getWidth() - 40;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			// A negative volume is drawn as unknown: dimmed speaker, empty bar, no knob and "--".
			int pct = target >= 0 ? target : Spotify.volume();
			boolean hov = target >= 0 || Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int c = accent();
			int dim = pct < 0 ? 0x66ffffff : 0xffffffff;
			float y = getY() + 6;

			// The speaker, with one wave above zero and a second one above half.
			SpotifyArt.round(g, getX(), y - 2, 3, 4, 0.5f, dim);
			for (int i = 0; i < 4; i++)
				g.fill(getX() + 3 + i, (int) y - 2 - i, getX() + 4 + i, (int) y + 2 + i, dim);
			if (pct > 0) g.fill(getX() + 8, (int) y - 2, getX() + 9, (int) y + 2, dim);
			if (pct > 50) g.fill(getX() + 10, (int) y - 4, getX() + 11, (int) y + 4, dim);

			SpotifyArt.bar(g, from(), y - 2, length(), 4, Math.max(0, pct) / 100f, c, SpotifyArt.second(c));
			if (pct >= 0) SpotifyArt.circle(g, from() + (pct / 100f) * length(), y,
					hov ? 5 : 3.5f, 0xffffffff, 0xffffffff);

			String text = pct < 0 ? "--" : pct + "%";
			g.text(font, Lang.t(text), getX() + getWidth() - font.width(Lang.t(text)), getY() + 2, Ui.DIM, false);
		}

		private int at(double mouse) {
			// Example: 43 pixels into the 86-pixel bar gives 50 %.
			return (int) Math.round(Math.max(0, Math.min(1, (mouse - from()) / length())) * 100);
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			// Nothing to set while the volume is unknown.
			if (Spotify.volume() >= 0) target = at(event.x());
		}

		@Override
		protected void onDrag(MouseButtonEvent event, double offsetX, double offsetY) {
			if (target >= 0) target = at(event.x());
		}

		@Override
		public void onRelease(MouseButtonEvent event) {
			// Sends a single request on release, then clears the pointer state.
			if (target >= 0) Spotify.setVolume(target);
			target = -1;
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	// Shuffle and loop icons, drawn pixel by pixel, one string per row.
	private static final String[] SHUFFLE_ICON = {
			"........#..",
			"###....###.",
			"...#..#.#..",
			"....##.....",
			"....##.....",
			"...#..#.#..",
			"###....###.",
			"........#.."
	};
	private static final String[] REPEAT_ICON = {
			"........#..",
			"..########.",
			".#......#..",
			".#.......#.",
			".#.......#.",
			"..#......#.",
			".########..",
			"..#........"
	};

	/**
	 * Indexed by the mode state, from 0 to 2, returned by Spotify.
	 */
	private static final String[] SHUFFLE_LABELS = {"Dans l'ordre", "Lecture aléatoire",
			"Aléatoire intelligent"};
	private static final String[] REPEAT_LABELS = {"Sans boucle", "Boucle sur la liste",
			"Boucle sur le titre"};

	/** The label of the hovered mode, shown at the bottom of the window. */
	private String hint = "";

	private class Mode extends AbstractWidget {
		/** Repeat mode rather than shuffle. */
		private final boolean loop;

		Mode(int x, int y, boolean loop) {
			super(x, y, 18, 18, Component.empty());
			this.loop = loop;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			boolean hov = Ui.in(mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
			int state = loop ? Spotify.repeatMode() : Spotify.shuffleMode();
			int c = accent();

			// Any non-zero state is shown lit with the accent.
			if (state > 0) SpotifyArt.circle(g, getX() + 9, getY() + 9, 9, c, SpotifyArt.second(c));
			else SpotifyArt.circle(g, getX() + 9, getY() + 9, 9,
					hov ? 0x48ffffff : 0x22ffffff, hov ? 0x48ffffff : 0x22ffffff);

			String[] shape = loop ? REPEAT_ICON : SHUFFLE_ICON;
			// Each '#' becomes one pixel, drawn 4 pixels in and 5 pixels down from the button
			// corner.
			int color = state > 0 ? 0xffffffff : 0xffc9c4d8;
			for (int row = 0; row < shape.length; row++) {
				for (int col = 0; col < shape[row].length(); col++) {
					if (shape[row].charAt(col) == '#')
						g.fill(getX() + 4 + col, getY() + 5 + row,
								getX() + 5 + col, getY() + 6 + row, color);
				}
			}

			// State 2 gets a small badge: "1" for repeating the track, "+" for
			// the smart shuffle.
			if (state == 2) {
				SpotifyArt.circle(g, getX() + 15.5f, getY() + 3, 4.5f, 0xffffffff, 0xffffffff);
				g.text(font, Lang.t(loop ? "1" : "+"), getX() + (loop ? 13 : 12), getY() - 1,
						0xff3b1e6e, false);
			}

			// The label goes to the bottom line: there is no room for it here.
			if (hov) hint = (loop ? REPEAT_LABELS : SHUFFLE_LABELS)[state];
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			// Each click moves to the next state. The drawing picks it up from Spotify on the next
			// frame.
			if (loop) Spotify.cycleRepeat();
			else Spotify.cycleShuffle();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput n) {
			defaultButtonNarrationText(n);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int k = event.key();
		// In the search and create views either of these two key codes runs the same action as the
		// OK or Créer button. Returning true keeps the key from reaching the screen's default
		// handling.
		if (builtConnected && (view == View.SEARCH || view == View.CREATE) && (k == 40 || k == 88)) {
			if (view == View.SEARCH) search();
			else create();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// One row per notch, within the list.
		int most = Math.max(0, items() - visibleRows());
		// Only the sign of scrollY counts, so each event moves one row whatever its size. Example:
		// scroll 3 and a scroll up give 2.
		int next = Math.max(0, Math.min(most, scroll - (int) Math.signum(scrollY)));
		if (builtConnected && next != scroll) {
			scroll = next;
			rebuildWidgets();
		}
		// Consumes the event even when the window is disconnected or nothing moved.
		return true;
	}

	// --- rendering ------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Before connecting there is no track colour, so a fixed colour is used.
		int c = builtConnected ? accent() : 0xff9b5cff;
		int second = SpotifyArt.second(c);
		// Dims the whole game behind the window.
		g.fill(0, 0, width, height, 0xb00b0812);

		// A coloured halo around the window, then its border and body.
		SpotifyArt.round(g, wx - 4, wy - 4, ww + 8, wh + 8, 18,
				Ui.alpha(c, 0.28f), Ui.alpha(second, 0.28f));
		SpotifyArt.round(g, wx - 1, wy - 1, ww + 2, wh + 2, 15, c, second);
		// The body mixes 30 % of the accent into a dark base.
		SpotifyArt.round(g, wx, wy, ww, wh, 14, SpotifyArt.mix(0xff181322, c, 0.3f), 0xff0f0c16);

		if (builtConnected) {
			// The sidebar panel, drawn only in the connected layout.
			SpotifyArt.round(g, wx + 6, wy + 26, LEFT - 8, wh - 32, 12,
					Ui.alpha(c, 0.34f), Ui.alpha(second, 0.10f));
			// Backdrop for the search and name fields.
			if (view == View.SEARCH)
				SpotifyArt.round(g, rightX(), wy + 49, rightW() - 58, 18, 9, 0x66000000);
			if (view == View.CREATE)
				SpotifyArt.round(g, rightX(), wy + 52, rightW() - 58, 18, 9, 0x66000000);
		}
	}

	private void centered(GuiGraphicsExtractor g, String text, int cx, int y, int color) {
		g.text(font, Lang.t(text), cx - font.width(Lang.t(text)) / 2, y, color, false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Cleared before the widgets draw, so a Mode button sets it only while hovered this frame.
		hint = "";
		// Draws every widget first; the text below is drawn on top of them.
		super.extractRenderState(g, mouseX, mouseY, delta);

		boolean live = Spotify.now().playing() && Spotify.now().track() != null;
		SpotifyArt.equalizer(g, wx + 12, wy + 19, 10, live,
				builtConnected ? accent() : 0xff9b5cff);
		g.text(font, Lang.t("SPOTIFY"), wx + 28, wy + 11, 0xffffffff, true);

		if (!builtConnected) {
			g.text(font, Lang.t("À faire une seule fois (Spotify Premium obligatoire) :"),
					wx + 10, wy + 30, Ui.TEXT, false);
			g.text(font, Lang.t("Sur le site : « Create app », coche « Web API »."), wx + 10, wy + 44, Ui.DIM, false);
			g.text(font, Lang.t("Dans « Redirect URIs », colle exactement :"), wx + 10, wy + 56, Ui.DIM, false);
			g.text(font, Lang.t("http://127.0.0.1:43879/callback"), wx + 10, wy + 70, Ui.TEXT, false);
		} else {
			// --- the sidebar: the disc -----------------------------------------
			Spotify.Now now = Spotify.now();
			Spotify.Track track = now.track();
			int mid = wx + LEFT / 2 + 2;
			int size = discSize();
			float cy = wy + 32 + size / 2f;

			int c = accent();
			int second = SpotifyArt.second(c);
			// A halo of light when something is actually turning.
			float glow = track != null && now.playing() ? (float) Math.sin(System.currentTimeMillis() / 400.0) : 0;
			SpotifyArt.circle(g, mid, cy, size / 2f + 5 + glow, Ui.alpha(c, 0.25f), Ui.alpha(second, 0.25f));
			SpotifyArt.circle(g, mid, cy, size / 2f + 2, c, second);
			SpotifyHud.disc(g, track == null ? "" : track.art(), mid, cy, size, track != null && now.playing());

			String name = track == null ? "Rien en cours" : track.title();
			centered(g, SpotifyHud.fit(font, name, 132), mid, infoY(), 0xffffffff);
			if (track != null) {
				centered(g, SpotifyHud.fit(font, track.artists(), 136), mid, infoY() + 11, Ui.DIM);
			}

			// --- the notices ----------------------------------------------------
			if (view == View.TRACKS) {
				String title = opened == null ? "Titres likés" : opened.name();
				g.text(font, Lang.t(SpotifyHud.fit(font, title, rightW() - 124)), rightX() + 56, wy + 55, 0xffffffff, false);
			}
			if (view == View.PICK && picked != null) {
				g.text(font, Lang.t(SpotifyHud.fit(font, "Ajouter « " + picked.title() + " »", rightW() - 58)),
						rightX() + 56, wy + 55, 0xffffffff, false);
			}
			if (view == View.QUEUE) {
				g.text(font, Lang.t("À suivre"), rightX() + 2, wy + 55, 0xffffffff, false);
				// The empty-queue hint is hidden while a status message is shown.
				if (upcoming.isEmpty() && Spotify.status().isEmpty())
					centered(g, "Ajoute un titre avec le bouton »", rightX() + rightW() / 2, listTop() + 20, Ui.DIM);
			}
			if (view == View.SEARCH && results.isEmpty() && Spotify.status().isEmpty())
				centered(g, "Tape un titre puis Entrée", rightX() + rightW() / 2, listTop() + 20, Ui.DIM);
		}

		// A hovered mode label takes the bottom line; otherwise any status message is shown there,
		// cut to fit the available width.
		if (!hint.isEmpty()) {
			centered(g, hint, rightX() + rightW() / 2, wy + wh - 12, 0xffffffff);
		} else if (!Spotify.status().isEmpty()) {
			int space = builtConnected ? rightW() : ww - 12;
			int cx = builtConnected ? rightX() + rightW() / 2 : wx + ww / 2;
			centered(g, SpotifyHud.fit(font, Spotify.status(), space), cx, wy + wh - 12, 0xffd9a07a);
		}
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this window is open.
		return false;
	}

	@Override
	public void onClose() {
		// Closing returns to the screen that opened this one.
		Minecraft.getInstance().gui.setScreen(parent);
	}
}
