/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as isLoading can
 * query progress from other components. The loaded or expanded playlist is kept in a static field
 * that callers read with getCurrentPlaylist, and EXPAND and SAVE work on whatever is held there,
 * so a successful LOAD must come first. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the service and the active loader or expander that the worker checks.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380131_PlaylistManager extends IntentService {

    public static final String BROADCAST_ACTION_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager.";

    /**
     * Name of the private preferences file; its "STATUS" key holds the enum name last written by
     * setStatus.
     */
    private static final String PREFS_NAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380131.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";

    public static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * A load older than this many milliseconds is reported STALE; zero or a negative value turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Written on the main thread by onStartCommand and read by the worker, hence volatile; nothing
     * shown resets it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Read by broadcastError and the not-loaded broadcast to fill EXTRA_STATUS, so it must be set
     * before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance within the process and is shared
     * through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for each operation on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio380131_PlaylistManager() {
        super("Audio380131_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a saved playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio380131_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf only succeeds because setStatus
     * always stores an enum name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and in isSaving as saving, because one expand request can
     * be followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running when status is SAVING, so the save can finish
        // while the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived while loading wins even if a playlist came back; it is
                    // reported as CANCELLED_LOADING and the playlist is discarded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when absent; expandPlaylist reads all four with
                    // getStringArray, so each must name a string array resource.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypesArrayResId);
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told about the playlist as it was before expansion; the
                        // expanded one replaces it as current only afterwards.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                        // Saving runs after the expanded broadcast on the same worker thread,
                        // moving status to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns null when the load is cancelled (status left as the caller set it), or when it fails
     * or the file is missing, unreadable or stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load without an error leaves status unchanged and returns null;
                // onHandleIntent then reports the cancellation.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give
                // an age above the limit, so the status is STALE and null is returned. A timestamp
                // in the future gives a negative age and is STALE too.
                final long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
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
     * Returns null without a playlist or resources. Otherwise it builds a new playlist that keeps
     * the id, title, author, description, folder and source, with tracks from the four string arrays.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int trackTypesArrayResId) {
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Kept in the field so onStartCommand and onDestroy can cancel it while tracks are being
        // added.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            String[] playlistFiles, playlistTitles, playlistDescriptions, trackTypeNames;

            playlistFiles = resources.getStringArray(filesArrayResId);
            playlistTitles = resources.getStringArray(titlesArrayResId);
            playlistDescriptions = resources.getStringArray(descriptionsArrayResId);
            trackTypeNames = resources.getStringArray(trackTypesArrayResId);

            expander.author = playlist.author;
            expander.description = playlist.description;
            expander.folder = playlist.folder;
            expander.source = playlist.source;

            // The four arrays are passed as read; any length matching between them is left to
            // addTracks.
            return expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypeNames).build();
        }
        return null;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early. A null or empty argument, or an IOException,
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy acts on the saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit writes synchronously, so readStatus called right
     * afterwards by another component sees the new value; blocking here is acceptable because this
     * runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}
