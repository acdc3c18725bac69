package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache: each file's URI (the key) to its CacheItem. The saver, loader and updater
 * services write and read it on their worker threads while the main thread changes it, so the
 * entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public interface CacheEventListener {
        void onItemDeleted(String fileName, String key, boolean isMedia);
    }

    /**
     * This has no listener and no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * First int of every cache file, so a file of another kind is refused.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    volatile CacheController.StatusListener statusListener;
    volatile CacheEventListener eventListener;
    /**
     * A ConcurrentHashMap refuses null keys, which is why containsKey checks for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Reads the app's private cache file.
     *
     * @throws java.io.FileNotFoundException when there's no such file
     * @throws IOException when it can't be read or isn't a cache file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            if (stream.readInt() != FILE_MAGIC) {
                throw new IOException("Not a cache file: " + filename);
            }
            // The count comes from the file. A negative count reads no entries.
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = stream.readUTF();
                item.fileName = stream.readUTF();
                item.downloaded = stream.readBoolean();
                // valueOf refuses unknown names. The catch below turns that into an IOException.
                item.state = CacheItem.CacheState.valueOf(stream.readUTF());
                item.progress = stream.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file.
     */
    void save(Context context, String filename) throws IOException {
        // The snapshot makes the written count match the entries that follow, even while other
        // threads change the live map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            stream.writeInt(FILE_MAGIC);
            stream.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                stream.writeUTF(entry.getKey());
                stream.writeUTF(item.fileName);
                stream.writeBoolean(item.downloaded);
                stream.writeUTF(item.state.name());
                stream.writeInt(item.progress);
            }
        }
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        // This copies references, so both maps then share the same CacheItem objects.
        items.putAll(other.items);
    }

    private CacheItem item(String key) {
        // A missing key gets a new item. Every setter therefore adds the key if it is absent.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return containsKey(key) && items.get(key).downloaded;
    }

    public CacheItem getItem(String key) {
        // A missing key gets a fresh empty item. Changes to it never reach the map.
        return containsKey(key) ? items.get(key) : CacheItem.empty();
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // The entry holds only a name, and the path is rebuilt under getDirectory().
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        // The listener is read once, so a concurrent change can't null it between the check and
        // the call.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return new File(AudioApplication.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A file name for the download of that URI: its last path segment, made safe, after a hash of
     * the whole URI so that two URIs ending alike don't share a file.
     */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) {
            segment = "download";
        }
        // Characters outside letters, digits, dot, underscore and hyphen become "_". For example,
        // ".../my song.mp3" gives "<hex hash>-my_song.mp3".
        return Integer.toHexString(uri.hashCode()) + "-" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
