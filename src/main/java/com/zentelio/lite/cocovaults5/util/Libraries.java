package com.zentelio.lite.cocovaults5.util;

import com.zentelio.lite.cocovaults5.libs.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Unpacks the bundled dependency jars on first use and exposes each as a lazily created,
 * isolated class loader. The jars are stored xz-compressed inside the plugin jar and unpacked
 * into the given folder.
 */
public final class Libraries implements AutoCloseable {
    private static final String INDEX = "/libraries/libraries.properties";

    private final Path folder;
    /**
     * Guarded by this object's lock, since loader and close are synchronized.
     */
    private final Map<String, URLClassLoader> loaders = new HashMap<>();
    private boolean closed;

    public Libraries(Path folder) {
        this.folder = folder;
    }

    /** The loader for one dependency, unpacking its jar first when needed. */
    public synchronized ClassLoader loader(String id) throws IOException {
        // Once closed, no loader is returned, not even a cached one.
        if (closed) throw new IllegalStateException("The libraries are closed");
        URLClassLoader loader = loaders.get(id);
        if (loader != null) return loader;
        Path jar = unpack(id);
        // Parented to the platform loader, so the plugin's own classes stay out of sight.
        loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        loaders.put(id, loader);
        return loader;
    }

    /** True when the running build carries the named dependency. */
    public static boolean packs(String id) {
        try {
            // An unreadable or missing index counts as not carried.
            return index().getProperty(id) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts a dependency jar on first use; a jar already present and intact is reused. */
    Path unpack(String id) throws IOException {
        Properties index = index();
        String file = index.getProperty(id);
        String sha256 = index.getProperty(id + ".sha256");
        // The index needs both the file name and its ".sha256" entry.
        if (file == null || sha256 == null)
            throw new IOException("This build of the plugin does not include " + id);
        Path target = folder.resolve(file);
        // An existing jar is reused only when its hash matches. Otherwise it is extracted again
        // and replaced.
        if (Files.isRegularFile(target) && sha256.equals(sha256(target))) return target;

        Files.createDirectories(folder);
        // Write beside the target and move it into place once verified, so a truncated jar is
        // never loaded.
        Path part = folder.resolve(file + ".part");
        try (InputStream packed = resource("/libraries/" + file + ".xz");
             InputStream in = new XZInputStream(new BufferedInputStream(packed));
             OutputStream out = Files.newOutputStream(part)) {
            in.transferTo(out);
        }
        String actual = sha256(part);
        // The comparison is exact, so the index must hold the hash as 64 lowercase hex digits.
        if (!sha256.equals(actual)) {
            Files.deleteIfExists(part);
            throw new IOException("The unpacked " + file + " is damaged (SHA-256 " + actual + ")");
        }
        try {
            // An atomic move means readers see either the old jar or the new one. The plain move
            // covers file systems that cannot do it.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private static Properties index() throws IOException {
        Properties index = new Properties();
        try (InputStream in = resource(INDEX)) {
            index.load(in);
        }
        return index;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Libraries.class.getResourceAsStream(name);
        if (in == null) throw new IOException("Missing " + name + " in the plugin jar");
        return in;
    }

    static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[1 << 16];
        try (InputStream in = Files.newInputStream(file)) {
            // read returns -1 at end of stream. It returns 0 only for a zero-length buffer, which
            // this 64 KiB buffer never is.
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits, 64 characters for SHA-256.
        for (byte b : digest.digest())
            hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        return hex.toString();
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Closing a loader frees its jar. Classes it already loaded may then fail to load further
        // classes.
        for (URLClassLoader loader : loaders.values()) {
            try {
                loader.close(); // releases the jar file handle
            } catch (IOException ignored) {
            }
        }
        loaders.clear();
    }
}
