/*
 * Parses a firmware zip held in memory in two passes. The first pass reads every non-directory
 * entry into a map keyed by bare file name. The second reads manifest.json from that map, looks up
 * each image it lists, and appends (index, bytes) to images. A missing manifest, a missing image,
 * bad JSON, a bad index or an empty list all end in IOException, so a constructed object always
 * holds at least one image.
 */
package com.cynorix.isd.uno_next.common;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A multi-image firmware package: a zip holding manifest.json and the .bin images it names. The
 * manifest's "files" entries give each image's "file" name and "image_index"; images are kept in
 * manifest order as (image index, bytes), as the mcumgr upgrade takes them.
 */
public class ZipPackage {
    public static final String MANIFEST = "manifest.json";

    public final List<Pair<Integer, byte[]>> images = new ArrayList<>();

    public ZipPackage(byte[] data) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            // One 4096-byte buffer is reused for every entry; each read fills at most that much of
            // the current entry.
            byte[] buffer = new byte[4096];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                // ZipInputStream.read stops at the end of the current entry and returns -1 there,
                // so this loop copies exactly one entry.
                while ((read = zip.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                // entries in a folder are found by their file name alone
                String name = entry.getName();
                // Two entries with the same file name in different folders collide; the later one
                // in the zip replaces the earlier.
                entries.put(name.substring(name.lastIndexOf('/') + 1), output.toByteArray());
            }
        } finally {
            zip.close();
        }

        byte[] manifest = entries.get(MANIFEST);
        if (manifest == null) {
            throw new IOException("No " + MANIFEST + " in the package");
        }
        try {
            JSONArray files = new JSONObject(new String(manifest, "UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String name = file.getString("file");
                byte[] image = entries.get(name.substring(name.lastIndexOf('/') + 1));
                if (image == null) {
                    throw new IOException("Missing image " + name + " in the package");
                }
                // image_index is written as a number or as a string of one
                int index = Integer.parseInt(file.optString("image_index", "0").trim());
                images.add(new Pair<>(index, image));
            }
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("Bad " + MANIFEST + ": " + e.getMessage(), e);
        }
        if (images.isEmpty()) {
            throw new IOException("No image in the package");
        }
    }
}
