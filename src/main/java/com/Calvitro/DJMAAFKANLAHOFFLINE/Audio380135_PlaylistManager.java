/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through in-process local broadcasts. A load reads a playlist file and, if it is not
 * too old, puts it in a static slot shared by all instances. An expand rebuilds that stored
 * playlist with tracks from string-array resources and can save the result, and a save writes the
 * stored playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers can query progress from any context. A cancel request sets
 * flags on the main thread so that the worker's current job can notice it.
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
 * As an IntentService, requests arrive through onStartCommand on the main thread and are then
 * handled in order by onHandleIntent on a single worker thread; the fields both threads touch are
 * volatile so that a write on one thread is seen on the other.
 */
public class Audio380135_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; only LOAD has a builder here, and since these
     * constants are private, the other requests can only be built inside this class.
     */
    private static final String ACTION_LOAD = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; LOADED, EXPANDED and SAVED
     * report success, while NOT_LOADED and ERROR carry the current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; the resource-id extras read as 0 when absent, and a load without
     * EXTRA_MAX_AGE_MILLISECS gets a one-day limit.
     */
    private static final String EXTRA_FILENAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the last status, read by broadcasts and onDestroy; the static query
     * methods read the copy persisted in shared preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander of the current job; onStartCommand and onDestroy mark them cancelled
     * from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static Playlist loadedPlaylist;
    /**
     * Set only by a cancel request and never cleared in this class, so every later load handled by
     * this instance is reported as cancelled and expansions are skipped.
     */
    private volatile boolean cancelled;

    /**
     * Builds the only load request offered here; its max age of 0 switches off the staleness check
     * in loadPlaylist, so an old file still loads.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio380135_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; the
     * cause is left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Captured before load() so the age is measured from when the request began, not
                // after any I/O delay.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A loader that was cancelled without an error leaves the status at LOADING and
                // returns null; onHandleIntent then sees the cancelled loader and reports
                // CANCELLED_LOADING.
                if (! this.loader.isCancelled() && ! this.loader.hasError()) {
                    final long playlistAge = nowMillis - this.loader.timestamp;
                    // The age check applies only when maxAgeMillis is positive, and a timestamp in
                    // the future also counts as stale. With the one-day limit of 86,400,000, a
                    // file stamped 90,000,000 ms ago is STALE and yields null, while one stamped
                    // 3,600,000 ms ago loads as FRESH.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The prefix shared by every action string in this class.
     */
    public static String getPrefix() {
        return "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager.";
    }

    /**
     * Puts a playlist in the shared slot so that expand or save requests can work on it without a
     * prior load.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying that filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so any readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380135.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets its specific failure status before
     * calling; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name given to the superclass names the IntentService worker thread.
     */
    public Audio380135_PlaylistManager() {
        super("Audio380135_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These queries read the persisted status rather than the field, so they work from any context
     * without a service instance; if the service dies mid-job, the last committed status, such as
     * LOADING, remains.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast goes through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loading or saving
        // loader is flagged cancelled by setting its state field directly.
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null &&
            (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A running or pending expansion is cancelled so that the isCancelled check after build()
        // can detect it.
        if (this.expander != null &&
            (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * An intent with no action or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist in background
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of three cancel signals (the instance flag, a cancelled loader or a
                    // cancelled expander) overrides loadPlaylist's outcome with CANCELLED_LOADING.
                    if (! this.cancelled && (this.loader == null || ! this.loader.isCancelled()) && (this.expander == null || ! this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify listeners that the playlist has been loaded successfully
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers calling
                                // getLoadedPlaylist already get the new playlist.
                                loadedPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // Notify listeners that the playlist could not be loaded
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why nothing loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Filename is null or blank
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist even if the
                // shared slot changes meanwhile.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw for it.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;

                    // An empty filename turns off saving after expanding; a null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                // The expander keeps the loaded playlist's folder, source, description and
                                // author; the tracks come from the resource arrays.
                                this.expander.folder = playlist.folder;
                                this.expander.source = playlist.source;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                // A null result from build() ends in ERROR_EXPANDING below.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // Notify anyone waiting on an expanded playlist
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so both receivers and the optional save see it.
                            loadedPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker after the EXPANDED broadcast, moving
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Playlist couldn't be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                // No loaded playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save playlist in background
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the shared slot; with nothing there, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel playlist operation
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander still active.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
