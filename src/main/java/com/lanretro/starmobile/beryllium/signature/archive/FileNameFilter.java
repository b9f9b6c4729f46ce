package com.lanretro.starmobile.beryllium.signature.archive;

import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * An archive read through a filter: only the entries whose names accept() keeps are read. The
 * entries are read in order with ZipInputStream, so an archive that holds a name twice is read
 * too, each entry with its own data. A file that can't be read as a zip has no entries.
 */
public class FileNameFilter {
    private final String path;
    private Map<String, ZipEntry> entries;

    public FileNameFilter(String path) {
        this.path = path;
    }

    /**
     * Says which entry names are kept; here all.
     */
    public boolean accept(String name) {
        return true;
    }

    private synchronized Map<String, ZipEntry> load() {
        if (entries != null) {
            return entries;
        }
        Map<String, ZipEntry> read = new LinkedHashMap<String, ZipEntry>();
        Map<String, ZipEntry> last = new LinkedHashMap<String, ZipEntry>();
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(path));
            for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!accept(entry.getName())) {
                    continue;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                DigestUtils.copyStream(in, data);
                ZipEntry zipEntry = new ZipEntry(entry.getName(), data.toByteArray());
                ZipEntry previous = last.put(zipEntry.getName(), zipEntry);
                if (previous == null) {
                    read.put(zipEntry.getName(), zipEntry);
                } else {
                    previous.next = zipEntry;
                }
            }
        } catch (IOException e) {
            read.clear();
        } finally {
            DigestUtils.closeQuietly(in);
        }
        entries = read;
        return entries;
    }

    /**
     * One entry for each kept name; further entries under a name follow through getNext().
     */
    public Enumeration entries() {
        return Collections.enumeration(load().values());
    }

    public ZipEntry getEntry(String name) {
        return load().get(name);
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return new ByteArrayInputStream(entry.data);
    }

    public String getPath() {
        return path;
    }

    public synchronized void close() {
        entries = Collections.emptyMap();
    }
}
