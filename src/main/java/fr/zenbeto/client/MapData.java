/*
 * Builds a colour map of terrain from chunks the client already has loaded, stored as
 * 256×256-block regions per dimension, each held in memory and saved as a gzip file. tick drives
 * it: use switches the active world folder, then a spiral walk around the player feeds chunks to
 * scan, which writes one ARGB pixel per block column and flags the region as dirty. texture and
 * smallTexture turn a region into a full-size texture and a 4×4-averaged texture on request, with
 * a per-region limit on how often each is uploaded. save copies dirty regions and queues the
 * writes on a single background thread.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Carte des zones déjà vues par le joueur. Rien n'est téléchargé : on lit
 * seulement les chunks que le client a déjà chargés autour du joueur, et on
 * les garde sur disque, région par région, une carte par dimension.
 */
public final class MapData {

    /** Blocs par texture (= une région). Multiple de 16 pour tomber juste sur les chunks. */
    public static final int SIZE = 256;

    /**
     * One region tile. pixels is row-major (index z*SIZE+x) and 0 means not seen; empty stays true
     * until a load or scan fills it; unsaved marks a pending disk write; stale and smallStale mark
     * textures that need another upload, limited in rate by uploadedAt and smallAt.
     */
    private static final class Region {
        final int[] pixels = new int[SIZE * SIZE];
        boolean empty = true;
        boolean unsaved = false;
        boolean stale = true;
        long uploadedAt = 0;
        DynamicTexture texture;
        Identifier id;
        // Miniature : un pixel = une moyenne de 4×4 blocs
        DynamicTexture small;
        Identifier smallId;
        boolean smallStale = true;
        long smallAt = 0;
    }

    /** Régions qui ont un fichier sur disque, pour les bornes du plan. */
    private static final Set<Long> ON_DISK = new HashSet<>();

    /**
     * Regions of the current world only, keyed by key(rx, rz); use clears it when the world
     * changes.
     */
    private static final Map<Long, Region> REGIONS = new HashMap<>();
    /**
     * A single thread runs queued writes one at a time, in the order they were submitted; as a
     * daemon it does not keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zenbeto-map");
        t.setDaemon(true);
        return t;
    });

    /**
     * Sanitised dimension id naming the subfolder, or null when no map is active; load, texture,
     * save and colorAt check it.
     */
    private static String world = null;
    /**
     * Position in the spiral order, kept across ticks so each tick resumes where the last one
     * stopped.
     */
    private static int cursor = 0;
    private static long savedAt = 0;
    /**
     * Only ever increases and is shared by full and small textures, so every registered id is
     * distinct, even after use releases old ones.
     */
    private static int textureCount = 0;

    private MapData() {}

    private static Path dir(String w) {
        return FabricLoader.getInstance().getConfigDir().resolve("zenbeto-map").resolve(w);
    }

    /**
     * rx goes in the high 32 bits and rz in the low 32; the mask stops a negative rz from
     * sign-extending over rx, e.g. (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long key(int rx, int rz) {
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    /**
     * Does nothing for the same world; otherwise it calls save while world still names the old
     * folder, releases textures, clears the caches, and only lists "rx_rz.map" file names into
     * ON_DISK, so no region file is read yet.
     */
    private static void use(String w) {
        if (Objects.equals(w, world)) return;
        save();
        for (Region r : REGIONS.values()) {
            if (r.id != null) Minecraft.getInstance().getTextureManager().release(r.id);
            if (r.smallId != null) Minecraft.getInstance().getTextureManager().release(r.smallId);
        }
        REGIONS.clear();
        ON_DISK.clear();
        world = w;
        cursor = 0;
        if (w == null || !Files.isDirectory(dir(w))) return;
        try (Stream<Path> files = Files.list(dir(w))) {
            files.forEach(f -> {
                String n = f.getFileName().toString();
                if (!n.endsWith(".map")) return;
                // Drops ".map" and splits on the underscore: "-2_5.map" gives ["-2", "5"]; a name
                // that does not parse throws and is skipped by the catch.
                String[] xz = n.substring(0, n.length() - 4).split("_");
                try {
                    ON_DISK.add(key(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                } catch (RuntimeException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    /** Une tranche de recopie zone par zone, bornée dans le temps : jamais de saccade. */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        LocalPlayer p = mc.player;
        // Leaving the level or server runs use(null) once, which saves and drops everything.
        if (level == null || p == null || !Server.onSao()) {
            if (world != null) use(null);
            return;
        }
        // Characters outside [a-zA-Z0-9_.-] become underscores, e.g. "minecraft:overworld" becomes
        // "minecraft_overworld", which is usable as a folder name.
        use(level.dimension().identifier().toString().replaceAll("[^a-zA-Z0-9_.-]", "_"));

        // Parcours en spirale autour du joueur : au plus 24 chunks lus par tick.
        int radius = mc.options.getEffectiveRenderDistance() + 3;
        // With render distance 10: radius 13, side 27, total 729 spiral positions.
        int side = radius * 2 + 1, total = side * side, done = 0;
        long deadline = System.nanoTime() + 3_000_000L; // 3 ms
        // Three limits, whichever comes first: 400 probes (unloaded chunks also use one), 24
        // scanned chunks, 3 ms.
        for (int tries = 0; tries < 400 && done < 24 && System.nanoTime() < deadline; tries++) {
            // Also needed when the radius shrinks and cursor is already past the new total.
            if (cursor >= total) cursor = 0;
            int[] o = spiral(cursor++);
            int cx = p.chunkPosition().x() + o[0], cz = p.chunkPosition().z() + o[1];
            // false asks only for a chunk that is already loaded at FULL status, so nothing is
            // loaded or generated.
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (chunk == null || chunk.isEmpty()) continue;
            scan(level, chunk, cx, cz);
            done++;
        }

        // Autosave every 15 s, counted from the last save call.
        if (System.currentTimeMillis() - savedAt > 15_000) save();
    }

    /** Rang en spirale autour du centre, chunks les plus proches en premier. */
    private static int[] spiral(int n) {
        if (n == 0) return new int[]{0, 0};
        // Ring k holds 8k cells and starts at index (2k-1)². For n=9: ceil((√10-1)/2) = ceil(1.08)
        // = 2.
        int ring = (int) Math.ceil((Math.sqrt(n + 1) - 1) / 2.0);
        // len is the cell count per edge and i is the index inside the ring; the four returns walk
        // the east, south, west and north edges. Examples: n=1 gives {1,0}, n=8 gives {1,-1}, n=9
        // gives {2,-1}.
        int len = ring * 2, start = (len - 1) * (len - 1), i = n - start;
        if (i < len) return new int[]{ring, -ring + 1 + i};
        if (i < len * 2) return new int[]{ring - 1 - (i - len), ring};
        if (i < len * 3) return new int[]{-ring, ring - 1 - (i - len * 2)};
        return new int[]{-ring + 1 + (i - len * 3), -ring};
    }

    /**
     * SIZE is a multiple of 16, so a whole chunk falls in one region and a single lookup serves
     * every column.
     */
    private static void scan(ClientLevel level, LevelChunk chunk, int cx, int cz) {
        // Le relief compare chaque bloc à son voisin nord : pour la première
        // rangée, on prend la rangée 15 du chunk au nord s'il est chargé.
        LevelChunk north = level.getChunkSource().getChunk(cx, cz - 1, ChunkStatus.FULL, false);
        int baseX = cx << 4, baseZ = cz << 4;
        // create=true loads any saved file first, so pixels that were already stored are kept.
        Region r = region(Math.floorDiv(baseX, SIZE), Math.floorDiv(baseZ, SIZE), true);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int x = 0; x < 16; x++) {
            // Height of the column just north; MIN_VALUE means unknown, which gives NORMAL
            // shading.
            int previous = Integer.MIN_VALUE;
            if (north != null && !north.isEmpty())
                previous = north.getHeight(Heightmap.Types.WORLD_SURFACE, x, 15);
            for (int z = 0; z < 16; z++) {
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                MapColor color = MapColor.NONE;
                BlockState state = null;
                // Walks down at most 24 blocks from the surface to the first block with a map
                // colour; if none is found, the pixel keeps its old value.
                for (int down = 0; down < 24 && y >= level.getMinY(); down++, y--) {
                    pos.set(baseX + x, y, baseZ + z);
                    state = chunk.getBlockState(pos);
                    color = state.getMapColor(level, pos);
                    if (color != MapColor.NONE) break;
                }
                if (color == MapColor.NONE) {
                    previous = y;
                    continue;
                }

                MapColor.Brightness light;
                // Fluids are shaded by depth: up to 10 fluid blocks below are counted; 0–1 gives
                // HIGH, 2–5 NORMAL, 6 or more LOW. For example, 3 water blocks underneath gives
                // NORMAL.
                if (!state.getFluidState().isEmpty()) {
                    int depth = 0;
                    while (depth < 10 && y - depth - 1 >= level.getMinY()
                            && !chunk.getBlockState(pos.set(baseX + x, y - depth - 1, baseZ + z)).getFluidState().isEmpty())
                        depth++;
                    light = depth < 2 ? MapColor.Brightness.HIGH
                            : depth < 6 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOW;
                } else if (previous != Integer.MIN_VALUE && y != previous) {
                    light = y > previous ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
                } else {
                    light = MapColor.Brightness.NORMAL;
                }
                previous = y;
                // Forcing alpha makes every scanned pixel non-zero, so 0 keeps meaning never seen
                // for average and colorAt.
                int argb = color.calculateARGBColor(light) | 0xFF000000;

                // floorMod keeps negative coordinates in range: block x = -1 maps to column 255.
                int i = Math.floorMod(baseZ + z, SIZE) * SIZE + Math.floorMod(baseX + x, SIZE);
                if (r.pixels[i] != argb) {
                    r.pixels[i] = argb;
                    changed = true;
                }
            }
        }
        // Flags are set only on a real change, so rescanning an unchanged chunk causes no save and
        // no upload.
        if (changed) {
            r.empty = false;
            r.unsaved = true;
            r.stale = true;
            r.smallStale = true;
        }
    }

    /**
     * With create the region is always returned. Without it, null is returned unless the region is
     * in memory and non-empty, or is on disk and loads non-empty; a loaded region stays cached
     * either way.
     */
    private static Region region(int rx, int rz, boolean create) {
        Region r = REGIONS.get(key(rx, rz));
        if (r == null) {
            if (!create && !ON_DISK.contains(key(rx, rz))) return null;
            r = new Region();
            load(r, rx, rz);
            REGIONS.put(key(rx, rz), r);
        }
        return create || !r.empty ? r : null;
    }

    private static void load(Region r, int rx, int rz) {
        if (world == null) return;
        Path f = dir(world).resolve(rx + "_" + rz + ".map");
        if (!Files.exists(f)) return;
        // Reads exactly SIZE*SIZE*4 bytes as big-endian ints, the layout write produces; a shorter
        // file leaves the region empty.
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(f))) {
            byte[] b = in.readNBytes(SIZE * SIZE * 4);
            if (b.length != SIZE * SIZE * 4) return;
            ByteBuffer.wrap(b).asIntBuffer().get(r.pixels);
            r.empty = false;
        } catch (IOException e) {
            System.err.println("[Zenbeto] Carte illisible : " + f + " (" + e + ")");
        }
    }

    /** Identifiant prêt au blit, ou null si le joueur n'a jamais vu cette zone. */
    public static Identifier texture(int rx, int rz) {
        // Creates and registers the 256×256 texture lazily, then re-copies the whole pixel array
        // when stale, at most every 500 ms; in between, the id shows the previous upload.
        if (world == null) return null;
        Region r = region(rx, rz, false);
        if (r == null) return null;
        long now = System.currentTimeMillis();
        if (r.texture == null) {
            r.id = Identifier.fromNamespaceAndPath("zenbeto", "map/" + textureCount++);
            String name = "zenbeto map " + rx + " " + rz;
            r.texture = new DynamicTexture(() -> name, new NativeImage(SIZE, SIZE, true));
            Minecraft.getInstance().getTextureManager().register(r.id, r.texture);
            // A zero time makes the first upload happen at once.
            r.uploadedAt = 0;
            r.stale = true;
        }
        // 2 envois par seconde au pire par région : la carte suit, sans brûler le PC.
        if (r.stale && now - r.uploadedAt > 500) {
            var img = r.texture.getPixels();
            for (int z = 0; z < SIZE; z++)
                for (int x = 0; x < SIZE; x++)
                    img.setPixel(x, z, r.pixels[z * SIZE + x]);
            r.texture.upload();
            r.uploadedAt = now;
            r.stale = false;
        }
        return r.id;
    }

    /**
     * Version miniature de la même région : 64×64 pixels, chacun la moyenne
     * d'un carré de 4×4 blocs. null si le joueur n'a jamais vu cette zone.
     */
    public static Identifier smallTexture(int rx, int rz) {
        // Same scheme as texture, but 64×64 pixels and at most one upload per second.
        if (world == null) return null;
        Region r = region(rx, rz, false);
        if (r == null) return null;
        final int n = SIZE / 4;
        if (r.small == null) {
            r.smallId = Identifier.fromNamespaceAndPath("zenbeto", "map/" + textureCount++);
            String name = "zenbeto map small " + rx + " " + rz;
            r.small = new DynamicTexture(() -> name, new NativeImage(n, n, true));
            Minecraft.getInstance().getTextureManager().register(r.smallId, r.small);
            r.smallStale = true;
            r.smallAt = 0;
        }
        long now = System.currentTimeMillis();
        if (r.smallStale && now - r.smallAt > 1000) {
            var img = r.small.getPixels();
            for (int z = 0; z < n; z++)
                for (int x = 0; x < n; x++)
                    img.setPixel(x, z, average(r.pixels, x * 4, z * 4, 4));
            r.small.upload();
            r.smallAt = now;
            r.smallStale = false;
        }
        return r.smallId;
    }

    /**
     * Averages RGB over a side×side square, skipping 0 pixels so unseen blocks do not darken the
     * result; e.g. 0xFF200000 and 0xFF400000 with 14 zeros gives red 0x30. An all-zero square
     * returns 0.
     */
    private static int average(int[] px, int x0, int z0, int side) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int z = z0; z < z0 + side; z++)
            for (int x = x0; x < x0 + side; x++) {
                int c = px[z * SIZE + x];
                if (c == 0) continue;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
                n++;
            }
        return n == 0 ? 0 : 0xFF000000 | ((r / n) << 16) | ((g / n) << 8) | (b / n);
    }

    /** {minX, minZ, maxX, maxZ} en blocs des zones déjà explorées, null si aucune. */
    public static int[] bounds() {
        // Merges on-disk regions with non-empty in-memory ones; key rx=-1, rz=2 covers x -256..0
        // and z 512..768.
        Set<Long> keys = new HashSet<>(ON_DISK);
        REGIONS.forEach((k, r) -> {
            if (!r.empty) keys.add(k);
        });
        int[] b = null;
        for (long k : keys) {
            int x = (int) (k >> 32) * SIZE, z = (int) k * SIZE;
            if (b == null) b = new int[]{x, z, x + SIZE, z + SIZE};
            else b = new int[]{Math.min(b[0], x), Math.min(b[1], z), Math.max(b[2], x + SIZE), Math.max(b[3], z + SIZE)};
        }
        return b;
    }

    public static void save() {
        // Set before the world check, so the 15 s autosave interval restarts even with no world.
        savedAt = System.currentTimeMillis();
        if (world == null) return;
        Path folder = dir(world);
        List<Runnable> jobs = new ArrayList<>();
        for (var e : REGIONS.entrySet()) {
            Region r = e.getValue();
            if (!r.unsaved) continue;
            r.unsaved = false;
            // Casting to int keeps the low 32 bits, which are rz.
            int rx = (int) (e.getKey() >> 32), rz = (int) (long) e.getKey();
            int[] copy = r.pixels.clone(); // le tick continue à recopier pendant l'écriture
            jobs.add(() -> write(folder, rx + "_" + rz + ".map", copy));
        }
        jobs.forEach(IO::execute);
    }

    /**
     * Writes a .tmp file, then moves it over the final name, so the .map file is only replaced by
     * a completely written one.
     */
    private static void write(Path folder, String name, int[] pixels) {
        try {
            Files.createDirectories(folder);
            Path tmp = folder.resolve(name + ".tmp");
            ByteBuffer b = ByteBuffer.allocate(pixels.length * 4);
            b.asIntBuffer().put(pixels);
            try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp))) {
                out.write(b.array());
            }
            Files.move(tmp, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[Zenbeto] Carte non enregistrée : " + e);
        }
    }

    /**
     * Queues a final save, then waits up to 5 s for pending writes; an interrupt is re-flagged on
     * the thread.
     */
    public static void shutdown() {
        save();
        IO.shutdown();
        try {
            IO.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * ARGB of one block column, or 0 when no world is active, the region is unknown, or the column
     * was never seen; the lookup may load the region from disk.
     */
    public static int colorAt(int x, int z) {
        Region r = world == null ? null : region(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE), false);
        return r == null ? 0 : r.pixels[Math.floorMod(z, SIZE) * SIZE + Math.floorMod(x, SIZE)];
    }
}
