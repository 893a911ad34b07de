/*
 * Keeps each Cache.Entry as one binary file, named from the key's hash code and length. The file
 * begins with the full key, so get can tell a name clash from a real hit. put and get use the same
 * field order: key, ttl, softTtl, hybridLoad, header count with name/value pairs, then body length
 * and body. A change to one must be mirrored in the other. All methods are synchronized on the
 * Cache, so dispatcher threads never read and write files at the same time. initialize must create
 * the directory before put can succeed.
 */
package com.dravidor.rvi.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP cache on disk: one file per cache key in its directory.
 */
public class Cache
{
    /**
     * isExpired and refreshNeeded compare against the clock at each call, so an entry whose ttl is
     * 1000 ms in the past answers true to isExpired.
     */
    public static class Entry
    {
        public byte[] data;
        public Map<String, String> responseHeaders = new HashMap<String, String>();
        /** Epoch millis after which the entry is expired. */
        public long ttl;
        /** Epoch millis after which the entry should be refreshed from the network. */
        public long softTtl;
        /** Deliver the cached reply, then load and deliver the network's. */
        public boolean hybridLoad;

        public boolean isExpired()
        {
            return ttl < System.currentTimeMillis();
        }

        public boolean refreshNeeded()
        {
            return softTtl < System.currentTimeMillis();
        }
    }

    private final File rootDirectory;

    public Cache(File rootDirectory)
    {
        this.rootDirectory = rootDirectory;
    }

    public synchronized void initialize()
    {
        // Also fine when the directory exists already; mkdirs's result is ignored either way.
        rootDirectory.mkdirs();
    }

    private File getFile(String key)
    {
        // Example: key "abc" has hashCode 96354 and length 3, giving "17862-3"; a negative hash
        // code gives eight hex digits because toHexString treats it as unsigned.
        return new File(rootDirectory, Integer.toHexString(key.hashCode()) + "-" + key.length());
    }

    /** The entry for key, or null when there is none or it can't be read. */
    public synchronized Entry get(String key)
    {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Two keys can map to the same file name; the stored key tells them apart. A mismatch
            // reports a miss, and a later put for either key replaces the file.
            if (!key.equals(in.readUTF())) {
                return null;
            }
            Entry entry = new Entry();
            entry.ttl = in.readLong();
            entry.softTtl = in.readLong();
            entry.hybridLoad = in.readBoolean();
            for (int n = in.readInt(); n > 0; n--) {
                entry.responseHeaders.put(in.readUTF(), in.readUTF());
            }
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    public synchronized void put(String key, Entry entry)
    {
        File file = getFile(key);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // writeUTF throws UTFDataFormatException, an IOException, when the encoded key or a
            // header exceeds 65535 bytes; the entry is then not stored.
            out.writeUTF(key);
            out.writeLong(entry.ttl);
            out.writeLong(entry.softTtl);
            out.writeBoolean(entry.hybridLoad);
            out.writeInt(entry.responseHeaders.size());
            for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            // Removes a half-written file, so a failed put leaves no entry instead of a partial
            // one.
            file.delete();
        }
    }
}
