/*
 * Keeps one active in-memory audio cache map and changes it as downloads start, progress, finish,
 * fail or are deleted. Persisting, loading and cross-file updates are handed to separate worker
 * services started by intent. Their results come back as local broadcasts to four inner receivers,
 * which onCreate registers and onDestroy unregisters. The receivers share state with the service:
 * the current, saving, loading and queued cache file names, the set of pending download URIs, and
 * a download counter that controls the foreground notification. A map counts as dirty while its
 * last change time is later than its last save time, and it is saved once the counter drops to
 * zero. A load requested while the same file is being saved waits until the saver reports back.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service
     * and kept after onDestroy. It is created lazily by registerMap. A ConcurrentHashMap rejects
     * null keys and values, which is why registerMap filters null names and removes the entry on a
     * null map instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate, and every broadcast helper dereferences it, so none of them may run
     * before the service is created.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second listener; statusListener forwards each status change to it after
     * broadcasting, but only when it is non-null.
     */
    private CacheController.StatusListener serviceListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, with "" meaning none. The saver receiver
     * matches results against it, so only the most recently started save is acknowledged.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, with "" meaning none. loadCache uses it to
     * drop a repeated request for the same file, and the loader receiver uses it to ignore stale
     * results.
     */
    private String loadingFilename;
    /**
     * URIs handed to the downloader whose outcome has not arrived yet. The set is created lazily,
     * duplicates collapse, and every handler sets it back to null once it empties, so null and
     * empty mean the same thing and isPending accepts both.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped by statusListener on every item status change and after a load merges data in; the
     * map is dirty while this exceeds lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and to the save's start time rather than its finish time.
     * Example: a save starts at 1000, a status change lands at 1005 and the save ends at 1010;
     * lastSaveTime becomes 1000, so 1005 > 1000 keeps the map dirty.
     */
    private long lastSaveTime;
    /**
     * Captured just before the saver is started and copied into lastSaveTime when that save
     * reports SAVED.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file name the active map belongs to; it starts as "" and is set by selectCache.
     * Downloads are tagged with it, and the receivers compare against it to tell the active file's
     * results from others.
     */
    String currentFilename = "";
    /**
     * Load postponed because the same file was being saved; "" means nothing is waiting. Every
     * saver outcome starts it and clears it.
     */
    private String queuedFilename = "";
    /**
     * Number of downloads keeping the service in the foreground. downloadFile adds one per call,
     * and a DOWNLOADING broadcast adds one for a URI not yet pending. Each way out takes one back
     * and clamps at zero; at zero it saves a dirty map and calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Receives deletions reported by the map itself. A media deletion is announced as DELETED with
     * the file and key, and any other deletion as an error whose message includes the key.
     */
    private AudioCacheMap.CacheEventListener cacheListener =
            new AudioCacheMap.CacheEventListener() {
                @Override
                public final void onItemDeleted(String fileName, String key,
                                                boolean isMedia) {
                    if (isMedia) {
                        broadcastDeleted(fileName, key);
                    } else {
                        broadcastFileError(fileName, getString(R.string.unable_to_delete_file, key));
                    }
                }
            };
    /**
     * Initial map carries the event listener from construction, but its status listener is only
     * attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    /**
     * Attached to whichever map is active, so every status change flows through here. The order
     * is: mark dirty, broadcast the status name and file, then forward to serviceListener.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
            // Marks the map dirty so saveIfChanged will write it when the download counter drains
            // or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.STATUS", status.name());
            intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILE", fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (serviceListener != null) {
                serviceListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Registers or unregisters a map under a cache file name. A null or empty name does nothing, a
     * null map removes the entry, and a second map under the same name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename)
                : null;
    }

    /**
     * The flag lives in the private preferences file "AudioCacheService" under "notfound_" plus
     * the name, and an absent key reads as false. The name must not be null, because its length is
     * read without a check; an empty name returns false without touching preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean isMarkedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String notFoundMarker = "notfound_" + filename;
                isMarkedNotFound = sharedPreferences.getBoolean(notFoundMarker, false);
            }
        }
        return isMarkedNotFound;
    }

    /**
     * Sets the same "notfound_" flag to true; apply writes it to disk asynchronously. A null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the active map under currentFilename only when changes are newer than the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the foreground notification and every progress update edit the
     * same builder. It is bound to the "audio_cache" channel that onCreate creates on Android O
     * and later. It is ongoing and alerts only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(
                            android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(
                            true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ignored for a null or empty name, a null map, or a name already being saved. A save for a
     * different name overwrites savingFilename, so the earlier save's result no longer matches.
     * The intent carries only the name; registering the map first lets getCacheMap find it under
     * that name.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, cacheMap);
                intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver starts, so any change stamped while it runs is later than
                // lastSaveTime once SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Creates the set on first use, because the handlers null it out whenever it empties.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Saves the active map under whatever name is given, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }


    /**
     * Does nothing for a null or empty name, or when the same file is already loading. If that
     * file is being saved, the request is parked in queuedFilename and replayed by the saver
     * receiver. Otherwise the loader is started as a plain service and loadingFilename is set so
     * its result can be matched.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // A file being saved is loaded once the save has finished.
                if (filename.equals(savingFilename)) {
                    queuedFilename = filename;
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);

                // If this load was the one parked earlier, the queue is cleared so the saver
                // receiver does not start it a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }


    /**
     * Makes the named file's map the active one. With no registered map, a fresh empty map is
     * registered under the name and a load is started to fill it; the loader receiver later merges
     * it in. With a registered map, the listeners are moved onto it, and if merge is true and it
     * is a different object, the previous map's entries are merged into it. currentFilename
     * changes in both cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(cacheListener);
            this.cacheMap.statusListener = statusListener;
            registerMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            cacheMap.eventListener = cacheListener;
            cacheMap.statusListener = statusListener;
            if (merge) {
                if (this.cacheMap != null) {
                    if (cacheMap != this.cacheMap) {
                        cacheMap.merge(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Announces that a load or save of the named cache file was cancelled; used by the loader and
     * saver receivers.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the named cache file is now the active, loaded map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the source URI and the deleted local path, using the same extras as
     * broadcastDownloaded.
     */
    final void broadcastDeleted(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one item: the message and the file or key it concerns.
     */
    final void broadcastFileError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a load, save or
     * download fails without a usable message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when no downloads are pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Runs once per service instance. It creates the low-importance "audio_cache" channel on
     * Android O and later, hidden on the lock screen, without badge, lights or vibration. It then
     * makes sure a map with the status listener is active and registers each receiver only if its
     * field is still null. The saving and loading names start as "", so no stale result can match
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            this.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the EMPTY instance, with a fresh one, so the status listener
        // below is attached to an instance this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // The downloader reports start, progress, completion, cancellation and error; all of
            // them are handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Saver outcomes; the receiver matches them against savingFilename.
            IntentFilter filter = new IntentFilter("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader outcomes, including FILE_NOT_FOUND for a cache file that does not exist.
            IntentFilter filter = new IntentFilter("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Outcomes of the updater, which records downloads in cache files other than the
            // active one.
            IntentFilter filter = new IntentFilter("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast arrives while the state is torn
     * down. Clearing savingFilename before saveIfChanged lets startSaver run even if a save of the
     * same file was in flight. Listeners are then removed from the map, which may stay in the
     * static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Final save of a dirty map under currentFilename; it is skipped when nothing changed
        // since the last completed save.
        saveIfChanged();
        if (cacheMap != null) {
            // Unhooks both listeners so a map still held by the registry no longer calls into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; the intent and its action must be non-null, since
     * getAction() is compared without a check. START and SET_ITEM do nothing. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.START")) {
            // no operation
        } else if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
            // Falls back to the active file when no name is given. For example, SAVE_CACHE without
            // FILENAME while currentFilename is "a.cache" saves "a.cache". If both are empty, the
            // empty name reaches startSaver, which ignores it.
            String fileNamedToSave = (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and a clean map, the request is dropped; without the flag
            // it always saves.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileNamedToSave);
            }
        } else if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE; loadCache then ignores an empty
            // result.
            String fileNamedToLoad = (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;
            loadCache(fileNamedToLoad);
        } else if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.DOWNLOAD")) {
            // get the file URI
            String fileUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
            // OVERWRITE forces a fresh download even when the item is marked downloaded and its
            // file exists.
            boolean overwriteExisting = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY", false);
            // Optional PendingIntent fired once the download completes, if AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY_INTENT");
            downloadFile(fileUri, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.action.DELETE")) {
            // DELETE takes the item key from the FROM_URI extra.
            String filePath = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
            deleteItem(filePath);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fileUri) {
        return this.downloadFile(fileUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending (nothing else happens), if the file is already
     * cached, or once the downloader has been started. Returns false when there is no map, the URI
     * is null or empty, or no network is available. The counter is raised and the service made
     * foreground before any check, and every exit that starts no download takes the count back.
     */
    public final boolean downloadFile(String fileUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fileUri)) {
            return true;
        } else {
            // Clears any file name left from an earlier download's progress before the
            // notification is shown again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // Uses the same notification id as the progress updates, so they replace this
            // notification instead of adding new ones.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
                // The downloaded flag alone is not trusted: if the recorded file no longer exists,
                // the code falls through and downloads it again.
                if (!overwriteExisting && cacheMap.isDownloaded(fileUri)) {
                    String fileName = cacheMap.getFilePath(fileUri);
                    File file = new File(fileName);
                    if (file.exists()) {
                        // A cached item is set to READY, and ALREADY_IN_CACHE is sent in place of
                        // a DOWNLOADED broadcast.
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI", fileUri);
                        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH", fileName);
                        this.localBroadcastManager.sendBroadcast(intent);
                        // Nothing to download: the count taken above is given back.
                        activeDownloads--;
                        // At zero the map is saved if dirty and the foreground notification is
                        // removed, so a cache hit alone does not leave the service in the
                        // foreground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }

                // Network is checked only after the cache lookup, so items already on disk are
                // served offline.
                if (NetworkUtil.isAvailable()) {
                    // QUEUED marks the map dirty through statusListener before the download
                    // starts.
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.QUEUED);
                    // create the directory if it doesn't exist
                    File cacheDirectory = new File(cacheMap.getDirectory());
                    cacheDirectory.mkdirs();
                    // A new local file name is created and recorded before the TO_PATH extra below
                    // is read from the map.
                    String localFileName = cacheMap.createFileName(fileUri);
                    cacheMap.setFileName(fileUri, localFileName);
                    // call the file downloader with appropriate arguments
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI", fileUri);
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH", cacheMap.getFilePath(fileUri));
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY", autoplay);
                    // Tags the download with the active cache file. If the selection changes
                    // before it finishes, the receiver sees a different name and hands the result
                    // to the updater.
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");

                    intent.putStringArrayListExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.UNACCEPTABLE_MIME_TYPES", list);
                    this.startService(intent);
                    // Marked pending after the call has been counted, so the DOWNLOADING broadcast
                    // for this URI does not count it again.
                    addPendingDownload(fileUri);
                    return true;
                }
            }
            // Nothing to download: the count taken above is given back.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // Reached when there is no map, the URI is empty or there is no network; at zero
                // the foreground notification is dropped.
                stopForeground(true);
            }
            return false;
        }
    }

    /**
     * Returns false without a map, for a null or empty URI, when no network is available, or when
     * the item is not marked downloaded. An empty recorded path returns true and changes nothing.
     * A missing file only resets the flag and sets READY, with no broadcast. An existing file is
     * deleted asynchronously, and true is returned before the deletion finishes.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtil.isAvailable() && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    boolean fileExists = file.exists();
                    if (fileExists) {
                        // Runs when the background delete finishes. Media results clear the
                        // downloaded flag, set READY and broadcast DELETED; anything else reports
                        // an error naming the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean isMedia) {
                                if (isMedia) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The path is passed as the task's single argument.
                        deleteTask.execute(new String[]{path});
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * With no active map, which is the case after onDestroy, an empty item is returned instead of
     * null.
     */
    public final CacheItem getItem(String file) {
        return cacheMap != null ? cacheMap.getItem(file) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.containsKey(key);
    }

    public final boolean hasDownloadedFile(String key) {
        return cacheMap != null && cacheMap.isDownloaded(key);
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Like the other setters, this quietly does nothing when no map is active.
     */
    public final void setDownloadProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sets or clears the item's downloaded flag.
     */
    public final void setItemFlag(String key, boolean value) {

        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Routes downloader broadcasts into the active map. A result is handled when it is tagged with
     * currentFilename or when the active map already holds its URI; other results are dropped.
     * DOWNLOADED results tagged with another cache file are also forwarded to the updater, and
     * this happens whether or not the active map was updated too.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            // Null when the download was not started through downloadFile or the extra is missing,
            // in which case isCurrentFile stays false.
            String filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrentFile = true;
            }

            if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
                // cacheMap is non-null here, because onCreate sets it and onDestroy unregisters
                // this receiver before clearing it.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFile || cacheMap.containsKey(fileUri))) {
                    String fileName = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH");
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    // Only downloads not already pending are counted, so one queued through
                    // downloadFile is not counted twice.
                    if (!isPending(fileUri)) {
                        activeDownloads++;
                    }
                    addPendingDownload(fileUri);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    newIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI", fileUri);
                    newIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH", fileName);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            // This check is an if, not an else-if; a DOWNLOADING action also falls into the else
            // chain below but matches none of its actions.
            if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementCounter = false;
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH");
                        // The flag and the DOWNLOADED status are both set; the status change marks
                        // the map dirty.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY", false);
                        // The PendingIntent is sent only when the download asked for autoplay; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // The counter is lowered only for downloads that are tagged with the
                        // active file or still pending.
                        if (isCurrentFile || isPending(fromUri)) {
                            decrementCounter = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Resetting an empty set to null keeps isPending and later
                                // additions consistent with the lazy creation.
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is sent before the counter drops, so listeners hear of the
                        // file before the save and the stop from the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Only needs a non-empty cache file name, URI and path. All the downloader's
                    // extras, such as AUTOPLAY, are copied and the key and path are added, so the
                    // updater can record the download in that file.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    // The intent gets the updater action, no data URI, and the
                                    // updater service as explicit target.
                                    Intent serviceIntent = new Intent("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUDIO_CACHE_FILENAME", filename);
                                    serviceIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.KEY", fromUri);
                                    serviceIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            } else {
                // Shows the base name of TO_PATH with a determinate progress bar. The last '/' is
                // used, or the last '\\' if there is none. Example: "/d/songs/a.mp3" gives
                // "a.mp3", "x\\b.mp3" gives "b.mp3", and a path with neither is shown whole. A
                // missing path shows "".
                if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsKey(fromUri))) {
                        long recdBytes = intent.getLongExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.TO_PATH");
                        int slashPos = -1;
                        String baseToPath = "";
                        if (toPath != null) {
                            slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }

                            if (slashPos >= 0) {
                                baseToPath = toPath.substring(slashPos + 1);
                            } else {
                                baseToPath = toPath;
                            }
                        }

                        // Byte counts are cast to int for setProgress, with total as the maximum
                        // and received as the current value.
                        Notification notification = getNotificationBuilder().setContentText(baseToPath)
                                .setProgress((int) totalBytes, (int) recdBytes, false).build();
                        // Reuses the foreground notification's id, so the progress replaces it in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsKey(fromUri))) {
                        boolean decrementCounter = false;
                        // CANCELLED is recorded in the map; no broadcast of its own is sent, since
                        // the status listener already announces the change.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            decrementCounter = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsKey(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.ERROR");
                            newIntent.addCategory("android.intent.category.DEFAULT");
                            newIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }

                        // Same counter rule as for completion: only downloads tagged with the
                        // active file or still pending are counted down.
                        boolean decrementCounter = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            decrementCounter = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in a cache file other than the active
     * one. On SAVED it fires autoplay if requested and always broadcasts DOWNLOADED; the pending
     * entry and the counter are released only if the key was pending. CANCELLED and ERROR only
     * release a pending key and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Only keys still pending were counted, so only they take the counter down; a
                    // key that is not pending is just broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.KEY");
                // Keys that are not pending are ignored, so a late or repeated result cannot push
                // the counter below its real value.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOAD for the current file adopts the loaded map and merges
     * in what was gathered meanwhile. A MERGE_AND_DELETE load folds another file into the active
     * map, deletes that file and marks it not found. Cancel and error results are reported only
     * when they match the load in flight, and merge-and-delete errors are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.MERGE_AND_DELETE", false);
                    if (!merge) {
                        // selectCache with merge true finds the loaded map in the registry and
                        // folds the active map's in-memory entries into it.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Marks the merged map dirty so the combined result is written on the
                            // next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    } else {
                        boolean doStatusUpdate = false;
                        // Merging the current file into itself is skipped, and nothing happens
                        // unless the loader registered the loaded map.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.eventListener = cacheListener;
                                    loadedMap.statusListener = statusListener;

                                    // The active map's entries are merged into the loaded one
                                    // before it takes over, so nothing gathered so far is lost.
                                    if (loadedMap != cacheMap) {
                                        if (cacheMap != null) {
                                            loadedMap.merge(cacheMap);
                                        }
                                    }

                                    cacheMap = loadedMap;
                                    // The combined map now belongs to the current file, so it is
                                    // registered under currentFilename, not under the merged
                                    // file's name.
                                    registerMap(currentFilename, cacheMap);
                                }

                                // the merged cache file is no longer needed
                                File fileToDelete = getFileStreamPath(filename);
                                String pathToDelete = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean isMedia) {
                                            // result is not used
                                        }
                                    });
                                    deleteTask.execute(new String[]{pathToDelete});
                                }
                                // Records the merged file as gone in preferences, where
                                // isMarkedNotFound can see it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the registry entry, so getCacheMap no longer
                                        // returns the merged map under its old name.
                                        cacheMaps.remove(filename);
                                    }
                                }

                                doStatusUpdate = true;
                            }
                        }

                        if (doStatusUpdate) {
                            // Marks the active map dirty so the merged result is saved, then
                            // announces the load under the merged file's name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                // Only the load in flight is reported; results for an abandoned file are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found. loadingFilename is left
                // alone because merge-and-delete loads do not set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads produce no broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each outcome counts only if its name equals savingFilename, so
     * results of an earlier, replaced save are ignored. Each matching outcome clears
     * savingFilename and then starts a load that was waiting for this save. Only SAVED advances
     * lastSaveTime, so after a cancelled or failed save the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Records when the save started. Changes stamped after this moment may be
                    // missing from the file, so they make the map dirty again.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // savingFilename is cleared before the queued load, so loadCache does not see
                    // the file as still saving and park it again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself when it starts that load;
                        // clearing it here also covers the case where loadCache ignored the
                        // request.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancellation leaves lastSaveTime unchanged, so the next saveIfChanged tries
                    // again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported as the generic error; the map stays dirty for a
                    // later attempt.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

}
