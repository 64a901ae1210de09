/*
 * Runs playlist jobs on a background worker: LOAD reads a saved playlist and checks its age,
 * EXPAND builds a new playlist from the current one plus tracks taken from string-array resources,
 * and SAVE writes the current playlist to a file. Each outcome is reported to local receivers
 * through a broadcast that carries the filename, the playlist id or the status name. The status is
 * kept in a volatile field and in private preferences, so other components can query it through
 * the static helpers. The static current playlist links the jobs: EXPAND and SAVE act on whatever
 * the last successful LOAD or EXPAND stored, so LOAD must come first. A CANCEL intent is acted on
 * as soon as it arrives, while another job is still running.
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

/**
 * Loads, expands, and saves a playlist using a background service.
 */
public class Audio380127_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    public static final String    ACTION_LOAD     = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.action.LOAD";
    public static final String    ACTION_EXPAND   = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.action.EXPAND";
    public static final String    ACTION_SAVE     = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.action.SAVE";
    public static final String    ACTION_CANCEL   = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent to report each result; receivers must register for
     * these exact strings.
     */
    public static final String    BROADCAST_LOADED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String    BROADCAST_NOT_LOADED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String    BROADCAST_EXPANDED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String    BROADCAST_SAVED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String    BROADCAST_ERROR = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.broadcast.ERROR";

    /**
     * Intent and broadcast extra keys. The four resource-id extras are used only by EXPAND, and
     * the max-age extra only by LOAD.
     */
    public static final String    EXTRA_FILENAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME";
    public static final String    EXTRA_PLAYLIST_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID";
    public static final String    EXTRA_FILES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID";
    public static final String    EXTRA_TITLES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID";
    public static final String    EXTRA_DESCRIPTIONS_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String    EXTRA_TRACK_TYPES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String    EXTRA_SAVE_AFTER_EXPANDING = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String    EXTRA_MAX_AGE_MILLISECS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String    EXTRA_STATUS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager";

    /**
     * Last status set by this instance; broadcastError and the NOT_LOADED broadcast read it, so it
     * must be set before they run.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean       cancelled;
    /**
     * Static so it outlives each job and each service instance while the process lives; EXPAND and
     * SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Hold the helper of the job in progress so onStartCommand and onDestroy, which run on the
     * main thread, can cancel it; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio380127_PlaylistManager() {
        super("Audio380127_PlaylistManager");
    }

    // Intent object for the LOAD action.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the staleness check in loadPlaylist off, so a file of any age
        // loads; without this extra the one-day default applies.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio380127_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Create a SharedPreferences object from context, store status in it,
    // and commit it to disk.
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write, so broadcasts sent right after see the
        // new status. commit writes synchronously, so getStatus sees the value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit == null) return;
        prefsEdit.putString(KEY_STATUS, status.name());
        prefsEdit.commit();
    }

    // Create a SharedPreferences object from context and get the status from it.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
        // to the enum constant.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380127.PlaylistManager.";
    }

    // The current playlist, or null if none.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone when the service is destroyed, because the loader is
        // cancelled only while status is not SAVING. A running or pending expansion is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent handles one intent at a
        // time on a worker thread, so the cancel takes effect here, during the running job, rather
        // than waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, but when it reaches onHandleIntent it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel overrides the load result: even when a playlist came back,
                // CANCELLED_LOADING is reported and currentPlaylist is left unchanged.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist last set: NOT_FOUND, STALE,
                    // or ERROR_LOADING.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    return;
                }
                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success, which makes it available to
                    // later EXPAND and SAVE intents.
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The parent is the current playlist, so this fails with ERROR_EXPANDING unless a
                // LOAD or EXPAND succeeded earlier.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parentPlaylist = Audio380127_PlaylistManager.getCurrentPlaylist();
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = parentPlaylist.id;
                // A missing resource-id extra becomes 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, filename "" gives saveIt false whatever the extra says, while a
                // null filename leaves saveIt equal to the extra, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel received before this point skips building, so playlist stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                }
                else if (parentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                        if (playlistExpander != null) {
                            // The expander copies the parent's id, title, source, folder, author
                            // and description, then adds the tracks from these four arrays and
                            // builds the new playlist.
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.source = parentPlaylist.source;
                            playlistExpander.folder = parentPlaylist.folder;
                            playlistExpander.author = parentPlaylist.author;
                            playlistExpander.description = parentPlaylist.description;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while it builds; that case is
                // reported as CANCELLED_EXPANDING rather than as an error.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // EXPANDED is set before the broadcast. An optional save that follows then moves
                // the status on to SAVING, and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the parent playlist, not the newly built one.
                AudioService.onPlaylistExpanded(parentPlaylist);
                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_EXPANDED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the parent as current, so a later SAVE writes
                    // the expanded version.
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }
                if (saveIt)
                    savePlaylist(playlist, filename);
            }
            else if (ACTION_SAVE.equals(action)) {
                // If nothing is current or the filename is empty, savePlaylist overwrites this
                // status with ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio380127_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, loader error, staleness, a missing file or an I/O failure, setting
     * NOT_FOUND, STALE or ERROR_LOADING to match. On cancel, the status is left at LOADING for the
     * caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // The loader can report an error through hasError without throwing, so both paths
                // end with ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (playlistLoader.hasError())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long age = now - playlistLoader.timestamp;
                // The check applies only when maxAgeMillis > 0. A negative age means timestamp is
                // ahead of the clock. Example: with the one-day limit of 86400000, a timestamp 25
                // hours back gives age 90000000, which is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is reached only after the age check passes, or always when maxAgeMillis is
                // 0 or less.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected before any loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist and replaces the field, so a CANCEL arriving during the
        // save reaches it. onDestroy spares it because the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_SAVED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            // SAVED is broadcast with the filename only; no playlist id is sent.
            broadcastManager.sendBroadcast(statusIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Broadcast the current status after a failed or cancelled task.
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the caller set just before; every call site sets an error or
        // cancelled status first.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }
}
