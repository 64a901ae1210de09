/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with extra tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. The last loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE need an earlier successful LOAD or a call to setCurrentPlaylist. Every
 * status change goes both into a field and into shared preferences, where the static is* helpers
 * read it. A CANCEL intent is handled at once in onStartCommand, not queued behind the running
 * request.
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

public class Audio380129_PlaylistManager extends IntentService {

    private static final java.lang.String ACTION_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380129.PlaylistManager.";

    /**
     * Preferences file that holds the single STATUS key; updateStatus writes it and readStatus
     * reads it.
     */
    private static final String PREFS_NAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380129.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
     * LOAD uses 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID";

    private static final java.lang.String EXTRA_STATUS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS";

    /**
     * Only used by EXPAND, together with EXTRA_FILENAME, to save the expanded playlist right after
     * it is built.
     */
    private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final java.lang.String EXTRA_PLAYLIST_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID";

    private static final java.lang.String BROADCAST_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380129.PlaylistManager.broadcast.";
    
    public static final java.lang.String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final java.lang.String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    public static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final java.lang.String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Assigned in onCreate, so every broadcast goes through it only after the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND set it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
        
    /**
     * Loader and expander are volatile because the worker thread sets them, while onStartCommand
     * and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent; LOAD and EXPAND check it after their work to report CANCELLED_*
     * instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by updateStatus; broadcastError and the NOT_LOADED broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio380129_PlaylistManager() {
        super("Audio380129_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Passes a maximum age of 0, so loads started this way never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio380129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, is stale, is not found, or hits an I/O
     * error. On cancel it returns before updateStatus, so the status keeps whatever the caller set;
     * a failure sets ERROR_LOADING. Only a FRESH load notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL arriving during load() can mark this loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadStatus = PlaylistStatus.LOADING;
            try {
                // Taken before load() starts, so the age is measured from the time of the request.
                long starttime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without any status update, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // a positive maximum age rejects playlists that are too old or dated in the future
                long age = starttime - loader.timestamp;
                // Example: with a maximum of 86,400,000 and a file stamped 90,000,000 ms before
                // starttime, age exceeds the limit and the result is STALE; a timestamp after
                // starttime makes age negative and is also STALE.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.getPlaylist(this);
                    loadStatus = PlaylistStatus.FRESH;
                }
            } catch (FileNotFoundException fnfe) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the fall-through path gets here, so the status is written once with FRESH,
            // NOT_FOUND or ERROR_LOADING.
            updateStatus(loadStatus);
            if (loadStatus == PlaylistStatus.FRESH) {
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without trying
        // to write.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (loader != null) {
            try {
                loader.save(this, filename);
                result = PlaylistStatus.SAVED;
                updateStatus(result);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The SAVED broadcast carries the filename so receivers can tell which save
                // finished.
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_SAVING;
                updateStatus(result);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves this instance; the preference lets the static helpers see the status from
     * other components.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus currstat = readStatus(cw);
        return (currstat == PlaylistStatus.LOADING
                || currstat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus currstat = readStatus(cw);
        return (currstat == PlaylistStatus.SAVING 
                || currstat == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs the stored string to be a constant name, and updateStatus always
            // writes name(); any other string would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Sends the status name current at call time, so callers update the status first so that
     * receivers see the failure kind.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load or save as cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null 
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Written before any work so that isLoading reports true while the file is read.
            updateStatus (PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sets 0 here, so the 24-hour default applies only to intents
            // built elsewhere.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the loader and expander flags, because a CANCEL sets this flag as
                // well as the loader state.
                if (cancelled) {
                    updateStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // An expander left over from an earlier EXPAND on this instance can also trigger
                // CANCELLED_LOADING here.
                if ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so that receivers calling getCurrentPlaylist get the
                        // new playlist.
                        setCurrentPlaylist(newPlaylist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    // Reached when loadPlaylist returns null; the status extra is then STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // A missing or empty filename never reaches loadPlaylist.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist origPlaylist = getCurrentPlaylist();
            // EXPAND needs a current playlist to build on.
            if (origPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }
            String playlistId = origPlaylist.id;
            Playlist newPlaylist = null;
            // Each id defaults to 0 and must name a string-array resource, or getStringArray
            // throws Resources.NotFoundException.
            int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename extra is null, which still passes the empty-string test;
            // savePlaylist then reports ERROR_SAVING for it.
            boolean saveAfterExpanding = (!"".equals(savePlaylistFileName)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, origPlaylist.id);
            } else if (origPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Starts from the current playlist's id, title, description, author, folder
                    // and source, then adds the tracks from the four arrays.
                    expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                    if (expander != null) {
                        String[] playlistFiles = res.getStringArray(fileRes);
                        String[] playlistTitles = res.getStringArray(titlesRes);
                        String[] playlistDescriptions = res.getStringArray(descRes);
                        String[] playlistTypes = res.getStringArray(typesRes);
                        expander.description = origPlaylist.description;
                        expander.author = origPlaylist.author;
                        expander.folder = origPlaylist.folder;
                        expander.source  = origPlaylist.source;
                        newPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes)
                            .build();
                    }
                }
            }
            // A cancel during building ends the request with CANCELLED_EXPANDING, with no EXPANDED
            // broadcast and no save.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, playlistId);
                return;
            }
            if (newPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, playlistId);
            } else {
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(origPlaylist);
            }
            if (newPlaylist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast and before the optional
                // save, so the save writes the expanded playlist.
                setCurrentPlaylist(newPlaylist);
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(i);
            }
            // The save runs only after a successful expansion, and its own broadcast follows
            // PLAYLIST_EXPANDED.
            if (newPlaylist != null && saveAfterExpanding) {
                savePlaylist(newPlaylist, savePlaylistFileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current, so a LOAD or EXPAND has to come first; with
            // none, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander while a request is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, but onHandleIntent matches no branch for it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
