/*
 * Runs an Android service that keeps an in-memory map of cached audio items for one named cache
 * file at a time, and coordinates separate worker services that download, save, load, merge and
 * update entries. Callers switch files through setCurrentFile and request downloads through
 * enqueueDownload or a DOWNLOAD intent. Each worker reports back by local broadcast to one of four
 * inner receivers, which update cacheMap, the pending-download set and the activeDownloads
 * counter. Status changes stamp lastChangeTime, and a finished save copies saveStartTime into
 * lastSaveTime. When the last active download ends, saveIfChanged runs and the foreground
 * notification is removed.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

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

import com.Calvitro.DJMAAFKANLAHOFFLINE.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance owns cacheMap and currentFile. The receivers are inner classes, so they read and
 * write that state directly on the thread that LocalBroadcastManager delivers on, which is the
 * main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to map, shared across service instances.
     * registerCacheMap fills it just before the saver is started with only a file name in its
     * intent. switchToFile also uses it to reuse a map instead of reloading one.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Registers a map under fileName, or unregisters the name when cacheMap is null. A null or
     * empty name is ignored, so nothing is ever stored under an empty key. Registering a name
     * again replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        if (fileName == null || fileName.length() == 0)
            return;

        // Created on first registration; until then getCacheMap returns null for every name.
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }

        if (cachesByName == null)
            return;

        if (cacheMap != null) {
            cachesByName.put(fileName, cacheMap);
        } else {
            cachesByName.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     * switchToFile treats null as "not in memory, load it".
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName == null || fileName.length() == 0 || cachesByName == null)
            return null;

        return cachesByName.get(fileName);

    }

    /**
     * Name of the cache file whose map is cacheMap. It starts empty, and setCurrentFile treats
     * empty as "no file yet", switching synchronously without saving anything.
     */
    private String currentFile = "";

    /**
     * Each receiver is created and registered in onCreate, then unregistered and nulled in
     * onDestroy. The null checks keep registration to once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name handed to the last loader started by startLoader, reset to empty when that load ends.
     * While it is set, startLoader refuses a second load of the same name.
     */
    private String loadingFile;
    /**
     * Name of the save in progress, reset when the saver reports back. startSaver drops requests
     * for this name while it is set.
     */
    private String savingFile;

    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built lazily and reused, so progress updates rebuild the same notification and it keeps its
     * title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Stamped by itemListener on each status change and by the loader receiver after a load or
     * merge. Changes count as unsaved while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts and copied into lastSaveTime only when that save reports SAVED.
     * Example: a save starts at 1000, a status change comes at 1500, and SAVED arrives at 2000.
     * lastSaveTime becomes 1000, and since 1500 > 1000 the change still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * A file to load once a save finishes. The saver receiver starts it, and startLoader and the
     * loader receiver clear it when that file is loaded.
     */
    private String pendingFile = "";

    /**
     * Strictly greater: a change stamped in the same millisecond the save started counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the last active download ends and in onDestroy. startSaver itself still skips an
     * empty currentFile, a null map, or a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag for the file into the private "AudioCacheService" preferences,
     * which mergeCacheFile checks before loading. A null or empty name writes nothing. apply()
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later. The notification is ongoing and alerts only once, so repeated progress updates stay
     * silent. Text and progress set on this shared builder persist into later builds unless they
     * are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cacheMap under the given name, whatever file the map was loaded from.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Sends ERROR with an empty FILE extra. Used for failed loads and saves, and for downloader
     * errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips an empty name, a null map, or a name whose save is already running, so a repeated
     * request during a save is dropped, not queued. The map is registered before the saver starts,
     * so it can be found under the name the intent carries. saveStartTime is taken before the
     * start, so changes made during the save stay unsaved. Because the saver is started with
     * startForegroundService, on Android O and later it has to call startForeground promptly.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Skips a null or empty name or one already loading. The loader runs as a plain started
     * service, and its result arrives in AudioCacheLoaderReceiver. A pendingFile naming the same
     * file is cleared, so the saver receiver won't start the load a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Optional and may be null. itemListener forwards each status change to it after broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Does nothing once onDestroy has nulled cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Does nothing once onDestroy has nulled cacheMap.
     */
    public final void setItemStatus(String key, CacheStatus state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Reports a finished download with the key in FROM_URI and the local path in TO_PATH. Both the
     * downloader receiver and the updater receiver use it.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", key);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as the DOWNLOADED broadcast, under the DELETED action. Sent from the delete
     * listener and from deleteCachedFile's callback.
     */
    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", key);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file, and after a merge that changed the current
     * map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers, so listeners cannot tell from this broadcast which
     * of the two was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file and merges it into the current one,
     * unless that file was already reported as not found.
     */
    public final void mergeCacheFile(String fileName) {

        // The name must be non-null; an empty name is ignored.
        if (fileName.length() == 0)
            return;

        // If the preferences cannot be read, the file is treated as not yet reported missing.
        boolean notFound = false;
        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        }

        // The loader gets MERGE_AND_DELETE, so its LOADED result takes the merge branch of
        // AudioCacheLoaderReceiver. loadingFile is not set here, so a merge load neither blocks
        // nor is blocked by startLoader, and several merges can run at once.
        if (!notFound && !fileName.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
            loadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Switching away from an existing file first re-registers and saves the current map under the
     * old name, then switches without merging. With no file yet, the in-memory map is carried into
     * the new name. Example: currentFile is "" and the map holds downloads; setCurrentFile("a")
     * calls switchToFile("a", true), which registers that same map under "a" and loads into it.
     * With cacheMap null, nothing is saved and a fresh map is used.
     */
    public final void setCurrentFile(String fileName) {

        // The name must be non-null; an empty name is ignored.
        if (fileName.length() == 0)
            return;

        if (cacheMap != null) {
            // Already on this file, so there is nothing to save or load.
            if (fileName.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            // Keeping the old name registered lets a later switch back reuse this map through
            // getCacheMap instead of reloading it from disk.
            registerCacheMap(currentFile, cacheMap);
            saveFile(currentFile);
        }

        switchToFile(fileName, false);
    }

    /**
     * If nothing is registered under this name, a map is registered and filled by the loader: an
     * empty one, or in synchronous mode the in-memory map; the LOADED broadcast later calls back
     * here with synchronously true. Otherwise
     * the registered map is reused and its listeners are re-attached. In synchronous mode, items
     * already in memory are merged into it so they are not lost; the identity check avoids merging
     * a map into itself.
     */
    private void switchToFile(String fileName, boolean synchronously) {
        AudioCacheMap lastMap = getCacheMap(fileName);
        if (lastMap == null) {
            // In asynchronous mode a fresh map replaces the in-memory one, which stays reachable
            // only through its registration under the old name.
            if (!synchronously || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            // Attaches itemListener so status changes on this map are stamped and broadcast.
            cacheMap.statusListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            // When the loader reports LOADED for currentFile, the receiver calls
            // switchToFile(fileName, true) again, and because the name is now registered, that
            // call takes the reuse branch.
            startLoader(fileName);
        } else {
            lastMap.deleteListener = deleteListener;
            lastMap.statusListener = itemListener;
            if (synchronously && cacheMap != null && lastMap != cacheMap) {
                lastMap.merge(cacheMap);
            }
            cacheMap = lastMap;
        }
        // Set only after a map has been chosen, so currentFile and cacheMap change together.
        currentFile = fileName;
    }

    /**
     * Keys whose download was started here or announced as DOWNLOADING. The set is null when empty
     * and dropped again whenever its last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts enqueueDownload calls that actually started a download. Terminal results for pending
     * keys decrement it, it is clamped at zero, and reaching zero saves the map if it changed and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Creates the set lazily; adding a key already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no set exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or a
     * download was started. Returns false when there is no map, the key is empty, or storage is
     * unavailable.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean setAutoplay, PendingIntent autoplayIntent) {

        // Checked before anything else, so a repeated request returns true without starting a
        // second download or raising activeDownloads.
        if (isPending(key))
            return true;

        if (cacheMap == null || key == null || key.length() <= 0)
            return false;

        // Without overwrite, a cached entry whose file still exists is marked READY and reported
        // as ALREADY_IN_CACHE. If the file is gone, the request falls through to a fresh download.
        if (!overwrite && cacheMap.isCached(key)) {
            String filename = cacheMap.getPath(key);
            if (new File(filename).exists()) {
                cacheMap.setStatus(key, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", key);
                intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Unavailable storage fails before the counter or notification is touched.
        if (!CachePreferences.isStorageAvailable())
            return false;

        // Only a request that starts a download is counted and keeps the service in the
        // foreground; the early returns above leave neither behind.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // Incremented before startForeground, so the matching decrement in a result handler
        // balances it.
        activeDownloads += 1;

        // Uses the same notification id that the PROGRESS handler updates, so progress replaces
        // this notification in place.
        startForeground(R.id.audio_download_notification, notification);

        // Marked QUEUED through the map; its status listener stamps lastChangeTime and broadcasts
        // the change.
        cacheMap.setStatus(key, CacheStatus.QUEUED);

        // The result of mkdirs is ignored; a directory that already exists is fine.
        new File(cacheMap.getDirectory()).mkdirs();
        // The file name is recorded in the map before the downloader starts, so getPath below and
        // later lookups return the download target.
        final String filename = cacheMap.generateFileName(key);
        cacheMap.setFileName(key, filename);
        Intent intent =
                new Intent(this,
                        FileDownloader.class);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", key);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", setAutoplay);
        // The current file name is echoed back in results, so the receiver can tell whether a
        // result belongs to the map now loaded.
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always told OVERWRITE false; the overwrite argument only decides
        // whether the cache shortcut above is skipped.
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable for an audio download.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // Recorded as pending, so repeated requests return early and the terminal result
        // decrements activeDownloads.
        addPendingDownload(key);

        return true;
    }

    /**
     * Called when a cached file is deleted.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        // Turns the map's delete result into either a DELETED broadcast or an error broadcast
        // carrying a localized message with the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here but
     * itemListener is not. onCreate attaches the status listener afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastChangeTime first so the change counts as unsaved, then broadcasts STATUS_CHANGE
     * with the enum name and the key in the FILE extra, then forwards to the optional
     * statusListener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATUS", state.name());
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A plain request: no overwrite and no autoplay. Returns enqueueDownload's result.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries. The downloader's CANCELLED result later updates
     * the status and counters in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url){
        if (cacheMap == null || url == null || url.length() <= 0)
            return;
        CacheStatus status = cacheMap.getStatus(url);
        if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            // An explicit intent with the CANCEL action, so the downloader can tell it apart from
            // a download request for the same URI.
            Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", url);
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false when there is nothing to delete or storage is unavailable. Returns true when
     * deletion was done, was not needed, or was started in the background.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0
                || !CachePreferences.isStorageAvailable())
            return false;

        if (!cacheMap.isCached(key))
            return false;

        final String path = cacheMap.getPath(key);
        // A cached entry with no path returns true and is left unchanged.
        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);

        // A file already missing is only marked not cached and READY, and no DELETED broadcast is
        // sent.
        if (!file.exists()) {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheStatus.READY);
            return true;
        }

        // The callback updates the map and broadcasts only when FileDeleter reports success. It
        // reads the cacheMap field at completion time.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
                if (success) {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        // True here means the deletion was started; its outcome arrives later as DELETED or ERROR.
        return true;
    }

    /**
     * Falls back to CacheItem.empty() once cacheMap has been nulled.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False once cacheMap has been nulled.
     */
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    /**
     * False once cacheMap has been nulled.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty path once cacheMap has been nulled.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Does nothing once cacheMap has been nulled.
     */
    public final void setItemSavedFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one is low importance, secret
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so later writes go to a map
        // owned by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here because itemListener did not yet exist when the field initializer built
        // cacheMap.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // Subscribes to all five downloader results; FileDownloaderReceiver dispatches on the
            // action.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared so no stale name blocks startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared so no stale name blocks startLoader.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles FileDownloader results. A result applies to this map when its AUDIO_CACHE_FILENAME
     * equals currentFile, or when the key is already in cacheMap. A DOWNLOADED result for another
     * file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            boolean isCurrentFile = false;

            // Without this extra, isCurrentFile stays false and only the key check can match.
            String matchingFileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUDIO_CACHE_FILENAME");
            if (matchingFileName != null) {
                isCurrentFile = matchingFileName.equals(currentFile);
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
                // Ignores results for another cache file unless the key is also in this map.
                if (key == null || key.length() <= 0 ||
                        (!isCurrentFile && !cacheMap.contains(key)))
                    return;
                final String filename = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH");
                // Also tracks the key as pending, so later results for it decrement
                // activeDownloads.
                cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                addPendingDownload(key);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                // Updates this map when the result matches currentFile or the key is here. For
                // another file the block below also runs, so both paths can handle the same
                // result.
                if (isCurrentFile || cacheMap.contains(key)) {

                    final String filename =
                            intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH");

                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                    // Autoplay fires only when the extra is set and a PendingIntent came along. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the key is removed, because removing it would make isPending
                    // false.
                    boolean wasPending = isCurrentFile || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, filename);

                    // Only a pending or current-file result decrements, and the counter is clamped
                    // at zero. Example: with two downloads active, the first DOWNLOADED takes it
                    // to 1 and the second to 0, which triggers saveIfChanged and removes the
                    // notification.
                    if (wasPending && (--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                if (!isCurrentFile) {
                    final String filename =
                            intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH");
                    // Forwarding needs the target file, the key and the path; if any is missing
                    // the result is dropped.
                    if (matchingFileName == null || matchingFileName.isEmpty()
                            || key == null || key.isEmpty()
                            || filename == null || filename.isEmpty()) {
                        return;
                    }
                    // The download belongs to another cache file, let the updater record it there
                    Intent updaterIntent =
                            new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                    // Every original extra is copied first, and the explicit KEY, PATH and
                    // file-name extras are added on top.
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUDIO_CACHE_FILENAME", matchingFileName);
                    updaterIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY", key);
                    updaterIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PATH", filename);
                    // Started as a foreground service; on Android O and later the updater must
                    // call startForeground promptly.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!isCurrentFile && !cacheMap.contains(key)))
                    return;

                // A missing extra defaults to 0.
                final long progress =
                        intent.getLongExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PROGRESS_BYTES", 0);
                final long total =
                        intent.getLongExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TOTAL_BYTES", 0);

                String filename =
                        intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TO_PATH");
                // Reduces the path to its last segment, trying '/' before '\'. Example:
                // "/data/files/a.mp3" becomes "a.mp3".
                if (filename == null) {
                    filename = "";
                } else {
                    int index = filename.lastIndexOf('/');
                    if (index < 0) {
                        index = filename.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        filename = filename.substring(index + 1);
                    }
                }
                // Byte counts are cast to int. When both are 0, setProgress(0, 0, false) shows no
                // bar.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                // Reposts under the foreground notification's id, updating it in place.
                notificationManager.notify(
                        R.id.audio_download_notification, notification);
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!isCurrentFile && !cacheMap.contains(key)))
                    return;

                // Pending bookkeeping follows the same rules as a finished download, but no
                // DOWNLOADED broadcast is sent.
                cacheMap.setStatus(key, CacheStatus.CANCELLED);

                boolean wasPending = isCurrentFile || isPending(key);

                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!isCurrentFile && !cacheMap.contains(key)))
                    return;

                // The status is set before broadcasting, so listeners already see ERROR when the
                // message arrives.
                cacheMap.setStatus(key, CacheStatus.ERROR);

                final String errorMessage
                        = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");
                // A non-empty message goes in the FILE extra; otherwise the message-less ERROR is
                // sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastError(errorMessage);
                } else {
                    broadcastError();
                }

                boolean wasPending = isCurrentFile || isPending(key);

                if (wasPending) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. KEY is
     * required. Pending bookkeeping and the activeDownloads decrement happen only for keys still
     * in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                final String filename = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PATH");
                // Autoplay fires only when the extra is set and a PendingIntent came along. A
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED is broadcast either way; a pending key also releases its slot in the
                // counter.
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, filename);
                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, filename);
                }
            }

            // Only releases the pending slot; nothing is broadcast to listeners.
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Only releases the pending slot; nothing is broadcast to listeners.
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE separates merges started by
     * mergeCacheFile from normal loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean changed = false;
                        // Re-checks currentFile, since the merged file may have become current
                        // after the merge was requested.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // Only a map registered under fileName is merged. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(fileName);
                            if(map != null) {
                                if (map != null) {
                                    // The loaded map takes over as cacheMap: it gets this
                                    // service's listeners, and the current map's items are merged
                                    // into it unless both are the same object.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = itemListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under currentFile, so the current name now
                                    // resolves to the merged map.
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // The merged file is resolved in the app's private files directory
                                // and deleted in the background; the delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                String actualPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(actualPath);
                                }
                                // Marked as not found, so mergeCacheFile won't load this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cachesByName != null) {
                                    // The old name is dropped from the registry, so it no longer
                                    // resolves to the map that is now current.
                                    cachesByName.remove(fileName);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // The change is stamped so the merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A late result for a file already switched away from is ignored, and
                        // loadingFile is left unchanged.
                        if (fileName.equals(currentFile)) {
                            // The synchronous switch merges the in-memory items into the loaded
                            // map and adopts it.
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared so the same file can be loaded again later.
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                // Only a cancel for the load in progress is reported.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so it is not retried. A missing current
                // file is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are silent; only the load in progress reports one.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the save in progress clears savingFile and
     * starts any loader queued in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                // Results for a name other than the save in progress are ignored.
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                // Uses the start time, not the time now, so changes made during the save stay
                // unsaved.
                lastSaveTime = saveStartTime;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }

            // lastSaveTime is left as it was, so the changes still count as unsaved.
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // lastSaveTime is left as it was, so the changes still count as unsaved.
            if ("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no late worker result touches state while the service
     * is torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, since startSaver needs the map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can still be held by the static registry, so its listeners are detached to
            // stop it calling back into this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Puts the message text in the FILE extra, the extra that the message-less variant leaves
     * empty.
     */
    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE, unlike the variant that puts the
     * message in FILE.
     */
    private void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.START")) {
        } else if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to currentFile.
            String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when there are unsaved changes.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.LOAD_CACHE")) {
            // An empty name falls back to currentFile.
            String fileName = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach listeners as broadcasts.
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }
}
