/*
 * Works out a ROM's identity and fetches its cover on one background thread. identify hashes the
 * cartridge bytes with CRC-32 and collects lookup names: the file name's stem first, the cartridge
 * title second. loadCover then tries the cache file named by that CRC, and otherwise asks the
 * source for each name in turn, saving the first PNG that decodes. The cache is keyed by CRC and
 * not by name, so the same ROM under another file name, with or without a copier header, still
 * hits the cache.
 */
package com.example.gbemu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Identifies a ROM for the cover card and finds its box art: first in the app's own cache, keyed
 * by CRC-32, then at the box-art source by No-Intro name.
 */
public final class CoverArtManager {
    /** The public source: libretro's SNES Named_Boxarts thumbnails. */
    static final String DEFAULT_BASE_URL =
            "https://thumbnails.libretro.com/Nintendo%20-%20Super%20Nintendo%20Entertainment%20System/Named_Boxarts/";
    /** A system property that points the lookup at another source, such as the stand-in in stubs/. */
    static final String BASE_URL_PROPERTY = "gbemu.boxart.url";
    /**
     * Used for both connecting and reading, so each name tried can wait up to 8 s at each stage.
     */
    private static final int TIMEOUT_MS = 8000;

    /**
     * All fields are final; crc32 doubles as the cache key, and lookupNames keeps the order in
     * which loadCover tries the names.
     */
    public static final class Metadata {
        public final String crc32;
        public final String displayTitle;
        public final String region;
        public final int romKiB;
        /** Names to look up at the source, best first. */
        final List<String> lookupNames;

        Metadata(String crc32, String displayTitle, String region, int romKiB, List<String> lookupNames) {
            this.crc32 = crc32;
            this.displayTitle = displayTitle;
            this.region = region;
            this.romKiB = romKiB;
            this.lookupNames = lookupNames;
        }
    }

    /** Called on the worker thread. */
    public interface Callback {
        /**
         * matchedName is the display title for a cache hit and the lookup name that succeeded
         * otherwise; fromCache tells which.
         */
        void onLoaded(Bitmap bitmap, String matchedName, boolean fromCache);
        void onNotFound();
    }

    private final File cacheDir;
    /**
     * One thread, so covers are looked up one request at a time in the order loadCover was called;
     * both the cache read and the network fetch run here, never on the caller's thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public CoverArtManager(Context context) {
        cacheDir = new File(context.getFilesDir(), "covers");
    }

    /** "ROM" is MainActivity's name for a file whose name could not be read. */
    public Metadata identify(byte[] rom, SnesCartridge cart, String fileName) {
        // The cartridge has already dropped a copier header; the CRC covers the same bytes.
        int header = rom.length - cart.size();
        // Whatever precedes the cartridge's bytes is skipped: an image 512 bytes longer than the
        // cartridge gives header 512, and the CRC covers only the bytes after it.
        CRC32 crc = new CRC32();
        crc.update(rom, header, cart.size());
        List<String> names = new ArrayList<>();
        // When there is a stem, it leads the list; "Sample Red Screen (USA).smc" becomes "Sample
        // Red Screen (USA)", and a leading-dot name such as ".smc" has dot 0 and is kept whole.
        if (fileName != null && !fileName.equals("ROM")) {
            int dot = fileName.lastIndexOf('.');
            names.add(dot > 0 ? fileName.substring(0, dot) : fileName);
        }
        // The title is added only when it differs from the stem, so a file named after its title
        // is not fetched twice.
        if (!names.contains(cart.getTitle())) names.add(cart.getTitle());
        // The CRC is printed as eight zero-padded upper-case hex digits, which is also the cache
        // file's name; the display title is the first lookup name, and romKiB rounds down, so
        // 32768 bytes gives 32.
        return new Metadata(String.format(Locale.US, "%08X", crc.getValue()), names.get(0),
                cart.regionName(), cart.size() / 1024, names);
    }

    public void loadCover(Metadata meta, Callback callback) {
        worker.execute(() -> {
            File cached = new File(cacheDir, meta.crc32 + ".png");
            // A cache file that fails to decode gives null and falls through to the network as if
            // nothing were cached.
            Bitmap bitmap = cached.isFile() ? BitmapFactory.decodeFile(cached.getPath()) : null;
            if (bitmap != null) {
                callback.onLoaded(bitmap, meta.displayTitle, true);
                return;
            }
            // The property is read on every call, so a value set later, as the tests do, takes
            // effect for the next load.
            String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
            for (String name : meta.lookupNames) {
                byte[] png = fetch(base, name);
                bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
                // A response that is not a decodable image is skipped the same way as a missing
                // one, and the next name is tried.
                if (bitmap == null) continue;
                // The PNG is saved under the CRC, not under the matched name, before the callback
                // runs.
                save(cached, png);
                callback.onLoaded(bitmap, name, false);
                return;
            }
            callback.onNotFound();
        });
    }

    public void shutdown() {
        // shutdownNow interrupts a running lookup and drops queued ones; later loadCover calls are
        // rejected by the executor.
        worker.shutdownNow();
    }

    /** Returns the PNG's bytes, or null when the source has none or cannot be reached. */
    private static byte[] fetch(String base, String name) {
        // The thumbnail names replace the characters that file systems refuse with '_'.
        String file = name.replaceAll("[&*/:`<>?\\\\|\"]", "_") + ".png";
        HttpURLConnection connection = null;
        try {
            // URLEncoder turns spaces into '+' and a real '+' into %2B, so only spaces become %20;
            // parentheses are encoded too, giving "Sample%20Red%20Screen%20%28USA%29.png".
            String path = URLEncoder.encode(file, "UTF-8").replace("+", "%20");
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, including redirects, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            // Malformed URLs, refused connections, timeouts and read errors all end here as "none
            // found".
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The cover is still shown when it cannot be saved. */
    private static void save(File target, byte[] png) {
        File dir = target.getParentFile();
        // Creates the covers directory on the first save; mkdirs' result is not checked, because a
        // failed write is ignored anyway.
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(png);
        } catch (Exception ignored) {
        }
    }
}
