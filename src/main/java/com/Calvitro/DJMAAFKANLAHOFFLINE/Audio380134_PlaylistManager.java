/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and keeps it only if it is young enough, EXPAND builds a fuller playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step stores a
 * PlaylistStatus in a field and in shared preferences, and the static isLoading, isExpanding and
 * isSaving helpers read it from there. The static currentPlaylist carries the result of LOAD or
 * setCurrentPlaylist into EXPAND and SAVE. Results go out as local broadcasts. CANCEL is caught in
 * onStartCommand, which sets flags that the worker checks between steps.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380134_PlaylistManager extends IntentService {

    /**
     * Actions of the local broadcasts sent here; receivers match on these exact strings and find
     * status, filename and playlist id under the EXTRA_ keys below.
     */
    public static final String BROADCAST_PREFIX =
        "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380134.PlaylistManager.broadcast.";
    public static final String BROADCAST_LOADED =
        BROADCAST_PREFIX +
        "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED =
        BROADCAST_PREFIX +
        "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED =
            BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX +
            "ERROR";

    private static final String ACTION_PREFIX =
        "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380134.PlaylistManager.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX +
        "action.LOAD";
    /**
     * Extra keys use a prefix without the Audio380134 segment, so they differ from the action
     * strings; build and read extras only through these constants.
     */
    private static final String EXTRA_PREFIX =
        "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX +
        "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX +
        "FILENAME";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX +
            "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX +
            "PLAYLIST_ID";
    /**
     * Key under PREFS_NAME where setStatus stores the PlaylistStatus name and readStatus reads it
     * back.
     */
    public static final String STATUS_PREFERENCE_KEY = "STATUS";

    private static final String ACTION_SAVE =
        ACTION_PREFIX +
        "action.SAVE";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX +
        "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX +
        "PLAYLIST_SAVED";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX +
        "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX +
        "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX +
        "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX +
        "TRACK_TYPES_RES_ID";
    public static final String PREFS_NAME =
        "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380134.PlaylistManager";
    /**
     * Static, so it lasts across intents; LOAD and EXPAND replace it only on success, and EXPAND
     * and SAVE read it, ending in ERROR_EXPANDING or ERROR_SAVING when it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so after a CANCEL every later load or expand in this instance
     * reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the expander or loader in progress
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirror of the stored status; broadcastError and the NOT_LOADED broadcast read this field, so
     * setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio380134_PlaylistManager() {
        super("Audio380134_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as any age; without the extra,
     * onHandleIntent falls back to 24 hours (86,400,000 ms).
     */
    static Intent newLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c,
                Audio380134_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Loads a playlist from a file, as long as the file is not older than
     * maxAge. Call this method from the background thread (as it runs
     * time-consuming I/O operations).
     *
     * @param filename
     *            The filename of the playlist file
     * @param maxAge
     *            The maximum age in milliseconds; zero or less accepts any age
     * @return The playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before the load, so age counts from when loading began, not from
            // when it ended.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without setting a status, so the caller's LOADING
            // stays stored. A failed one stores ERROR_LOADING.
            if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasError()) return null;
            // Example with maxAge 86,400,000: a timestamp 3,600,000 ms ago gives age 3,600,000 and
            // FRESH; one 90,000,000 ms ago, or one in the future (negative age), gives STALE.
            long age = now - loader.timestamp;
            if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the playlist to the AudioService.
                AudioService.onPlaylistLoaded(p);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Static and reads only preferences, so any component can call it; with no stored key it
     * returns UNKNOWN, and valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, without creating a loader.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field lets onStartCommand mark this save cancelled, while
        // onDestroy leaves it alone as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast the fact that the playlist was saved (if this broadcast
            // is not seen by anyone, no problem).
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every caller runs on the worker thread, so commit's synchronous write does not block the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status field and whichever of filename and playlist
     * id is non-null; callers store the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast path uses it; local broadcasts
        // stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING; otherwise a loading or saving
        // loader is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent after another, so LOAD,
        // EXPAND and SAVE never overlap inside one instance.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readers see it at once; an
            // empty or null name then ends as ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24l * 60l * 60l * 1000l);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // Check if cancelled.
            if (cancelled || loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                // Cancellation wins over the load result: a playlist that was already returned is
                // dropped here, although loadPlaylist has already passed it to AudioService; an
                // expander left cancelled by an earlier expand also counts.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p != null) {
                // Broadcast the fact that the playlist was loaded (if this broadcast
                // is not seen by anyone, no problem).
                Intent i = new Intent();
                i.setAction(BROADCAST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set only on this success path, so a failed or stale load
                // keeps the previous playlist.
                currentPlaylist = p;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
            } else {
                // Broadcast the fact that the playlist was not loaded (if this broadcast
                // is not seen by anyone, no problem).
                Intent i = new Intent();
                i.setAction(BROADCAST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist left by an earlier LOAD or setCurrentPlaylist; EXPANDING is
            // stored before that playlist is checked for null.
            Playlist p = currentPlaylist;
            if (p != null) {
                String playlistId = p.id;
                // Each of the four ids must name a string-array resource; a missing extra reads as
                // 0, and getStringArray throws Resources.NotFoundException for it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false)) {
                    saveAfterExpanding = true;
                }
                Playlist pExpanded = null;
                // Check if cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the id and title and copies author,
                        // description, folder and source, so the expanded playlist keeps them,
                        // with tracks added from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(p.id,
                                p.title);
                        if (expander != null) {
                            String[] locations = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsId);
                            String[] trackTypes = res.getStringArray(
                                    trackTypesId);
                            expander.author = p.author;
                            expander.description = p.description;
                            expander.folder = p.folder;
                            expander.source = p.source;
                            pExpanded = expander.addTracks(locations, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Check again if cancelled, as expanding can take long.
                if (expander != null && expander.isCancelled()) {
                    // Returns before currentPlaylist is replaced or any save starts.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pExpanded != null) {
                    // On success the expanded playlist replaces currentPlaylist and is broadcast,
                    // and only then saved if asked, so SAVING and then SAVED or ERROR_SAVING
                    // follow EXPANDED in the stored status.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the playlist to the AudioService.
                    AudioService.onPlaylistExpanded(p);
                    // Broadcast the fact that the playlist was expanded (if this broadcast
                    // is not seen by anyone, no problem).
                    if (pExpanded != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pExpanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, pExpanded.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(pExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here and again inside savePlaylist, which also deals with a null
            // playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent would only see it after the
        // intent ahead of it finishes; the flags let the running work stop early.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, so onDestroy runs its cancel checks too; the intent still
            // goes to super, and if it reaches onHandleIntent, CANCEL does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
