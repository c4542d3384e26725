/*
 * Part of the replacement of the applet store API server (see StoreServer): builds the archives it
 * serves from folders of files, and their digests. The zips are built the same way every time (entries
 * in name order, fixed entry times), so an archive built for an info answer and the one built again
 * for its download are the same bytes, with the same MD5, SHA-256 and size.
 */
package com.syvonix.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Archives {

    /** Fixed entry time (2024-01-01T00:00:00Z) so the same files always give the same zip. */
    private static final long ENTRY_TIME = 1704067200000L;

    private static final String APP_SERVICE = "appservice.app.js";

    private Archives() {
    }

    /**
     * A zip of the files under {@code root} whose path (relative to root, '/' separated) passes
     * {@code include}; entries keep that relative path.
     */
    static byte[] zip(File root, Predicate<String> include) throws IOException {
        return zip(root, include, null);
    }

    /**
     * The zip of package {@code pack} (null: the whole applet), laid out as the app unpacks a
     * package: its app service script as "{pack}_appservice.app.js" and a descriptor "{pack}.json"
     * whose "links" name the package's scripts.
     */
    static byte[] zip(File root, Predicate<String> include, String pack) throws IOException {
        List<String> paths = new ArrayList<>();
        collect(root, "", paths);
        Collections.sort(paths);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder links = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String path : paths) {
                if (!include.test(path)) {
                    continue;
                }
                String name = path;
                if (pack != null && path.endsWith(".js")) {
                    boolean service = path.endsWith(APP_SERVICE);
                    links.append(links.length() == 0 ? "" : ",").append('"').append(service ? APP_SERVICE : path).append('"');
                    name = service ? pack + "_" + APP_SERVICE : path;
                }
                put(zip, name, Files.readAllBytes(new File(root, path).toPath()));
            }
            if (pack != null) {
                put(zip, pack + ".json", ("{\"links\":[" + links + "]}").getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ENTRY_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = prefix + file.getName();
            if (file.isDirectory()) {
                collect(file, path + "/", paths);
            } else {
                paths.add(path);
            }
        }
    }

    static String md5(byte[] data) {
        return hex("MD5", data);
    }

    static String sha256(byte[] data) {
        return hex("SHA-256", data);
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                text.append(String.format("%02x", b & 0xff));
            }
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
