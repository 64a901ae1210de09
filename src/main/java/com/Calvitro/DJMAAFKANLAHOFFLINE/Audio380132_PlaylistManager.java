/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in the
 * volatile status field and in private SharedPreferences, so other components can query it through
 * the static getStatus, isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist
 * is published in the static currentPlaylist, which expand and save then read, so those requests
 * need an earlier load or a call to setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, where they mark the running loader and expander as cancelled
 * and stop the service.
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

/** loads, expands and saves playlists in the background */
public class Audio380132_PlaylistManager extends IntentService
{
   static private final String ACTION_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.";
   static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   
   static private final String EXTRA_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.";
   static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   static private final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   
   static private final String BROADCAST_PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.";
   /**
    * Receivers register for these public actions; every broadcast goes through
    * LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches only receivers in this process.
    */
   static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   /**
    * Drops the trailing dot from ACTION_PREFIX, so "...PlaylistManager." becomes the preferences
    * file name "...PlaylistManager".
    */
   static private final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
   static private final String PREFS_STATUS_KEY = "STATUS";
   
   /**
    * The max age is set to 0, and loadPlaylist checks age only when the max age is above 0, so a
    * playlist loaded through this intent is never reported as STALE, however old its timestamp.
    */
   static Intent createLoadIntent(final Context context, final String filenameOfPlaylistToLoad)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio380132_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filenameOfPlaylistToLoad);
      intent.putExtra(Audio380132_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 0l);
      return intent;
   }
   /**
    * Shared by all callers and service instances: load and expand write it on the worker thread,
    * and expand and save read it.
    */
   static private Playlist currentPlaylist = null;
   
   /**
    * The in-memory copy that broadcasts report; setStatus writes the same value to preferences for
    * the static queries.
    */
   volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Returns UNKNOWN when there are no preferences or the key was never written; otherwise it
    * parses the stored enum name with valueOf, which throws IllegalArgumentException for a name
    * that is not a constant.
    */
   static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   /**
    * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand can
    * end with a save.
    */
   static boolean isLoading(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(final ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   static public String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   
   /**
    * Lets callers supply the playlist that a later expand or save request works on.
    */
   static void setCurrentPlaylist(final Playlist playlistToSetCurrent) { currentPlaylist = playlistToSetCurrent; }
   
   /**
    * Written by onStartCommand and onDestroy on the main thread while onHandleIntent reads them on
    * the worker thread, which is why these fields are volatile.
    */
   volatile private boolean cancelled = false;
   volatile private Playlist.PlaylistLoader loader = null;
   volatile private Playlist.PlaylistExpander expander = null;
   private LocalBroadcastManager broadcastManager;

   public Audio380132_PlaylistManager()
   {
      super("Audio380132_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast this service sends goes through this manager, so it must be set before any
      // intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // IntentService calls this for one intent at a time, so a load, an expand and a save never
      // overlap within one service instance.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Persisted before the work starts, so isLoading reports true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filenameOfPlaylistToLoad = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
            // A null or empty filename ends as ERROR_LOADING without touching any file.
            if (filenameOfPlaylistToLoad != null && !"".equals(filenameOfPlaylistToLoad))
            {
               Playlist playlist = loadPlaylist(filenameOfPlaylistToLoad, maxAgeInMillisecs);
               // Cancellation is checked after the load returns and wins over a loaded playlist,
               // so a cancelled load never replaces currentPlaylist.
               if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                  (this.expander != null && this.expander.isCancelled()))
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filenameOfPlaylistToLoad, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast, so a receiver that calls
                     // getCurrentPlaylist sees the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filenameOfPlaylistToLoad);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status name lets receivers tell the three failure cases apart.
                  broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filenameOfPlaylistToLoad);
                  this.broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filenameOfPlaylistToLoad, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from currentPlaylist; when it is null the error broadcast carries
            // neither a filename nor a playlist id.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null)
            {
               final String playlistIdOfPlaylistToExpand = playlistToExpand.id;
               // Callers must supply all four array resource ids; the 0 default is not a valid
               // resource id.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
               // Example: with the flag true and a null filename this is true, and savePlaylist
               // then rejects the null name and reports ERROR_SAVING; an empty filename makes it
               // false, so no save is tried.
               final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               Playlist expandedPlaylist = null;
               // This checks only the flag set by onStartCommand, before any work; a cancel that
               // arrives later is caught through the expander below.
               if (this.cancelled)
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
               }
               else if (playlistToExpand != null)
               {
                  final Resources resources = this.getResources();
                  if (resources != null)
                  {
                     // The expander takes the id and title from the current playlist and then
                     // copies its description, folder, author and source, so the expanded playlist
                     // keeps that metadata while its tracks come from the four resource arrays.
                     this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                     if (this.expander != null)
                     {
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlistToExpand.description;
                        this.expander.folder = playlistToExpand.folder;
                        this.expander.author = playlistToExpand.author;
                        this.expander.source = playlistToExpand.source;
                        expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // The expander can be cancelled by onStartCommand or onDestroy while build runs;
               // this check lets that cancel win over a built playlist.
               if (this.expander != null && this.expander.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistIdOfPlaylistToExpand);
               }
               else
               {
                  if (expandedPlaylist != null)
                  {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the playlist as it was before expansion;
                     // currentPlaylist switches to the expanded playlist only after this call.
                     AudioService.onPlaylistExpanded(playlistToExpand);
                     if (expandedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     // The save runs on the same worker thread right after the broadcast, moving
                     // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                     {
                        this.savePlaylist(expandedPlaylist, playlistFilename);
                     }
                  }
                  else
                  {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistIdOfPlaylistToExpand);
                  }
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds; with no current playlist or no filename,
            // savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            final String filenameOfPlaylistToSave = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(currentPlaylist, filenameOfPlaylistToSave);
         }
         else if (ACTION_CANCEL.equals(action))
         {
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so a cancel takes effect at once
      // instead of waiting behind a running load or expand.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            if (this.loader != null)
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
               this.expander.cancel();
            // Stopping the service leads to onDestroy, which also cancels the loader and expander.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy()
   {
      // A save still in progress is left to finish; otherwise a loader that is loading or saving
      // is marked CANCELLED.
      if (this.status != PlaylistStatus.SAVING)
      {
         if (this.loader != null)
         {
            if (this.loader.isLoading() || this.loader.isSaving())
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      // An expander that is pending or running is cancelled whatever the status.
      if (this.expander != null)
      {
         if (this.expander.isPending() || this.expander.isRunning())
            this.expander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Returns a playlist only when the load succeeds and passes the age check; otherwise it returns
    * null with the status STALE, ERROR_LOADING or NOT_FOUND. After a cancel without an error the
    * status stays LOADING, and onHandleIntent's cancel check handles that case.
    */
   private Playlist loadPlaylist(final String filenameOfPlaylistToLoad, long maxAgeInMillisecs)
   {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
         try
         {
            // The time is read before loading, so time spent reading the file does not add to the
            // computed age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filenameOfPlaylistToLoad);
            if (!this.loader.isCancelled() && !this.loader.hasError())
            {
               long ageInMilliseconds = now - this.loader.timestamp;
               // Example: with a max age of 86400000 and a timestamp two days old, the age of
               // 172800000 is over the limit, so the result is STALE; a timestamp in the future
               // gives a negative age and is also STALE.
               if (maxAgeInMillisecs > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMillisecs ))
               {
                  this.setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent publishes the playlist and sends
                  // the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (this.loader.hasError())
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfEx)
         {
            // FileNotFoundException is an IOException, so this catch must come before the general
            // one for NOT_FOUND to be reported.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioEx)
         {
            ioEx.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(final Playlist playlistToSave, final String filenameOfPlaylistToSave)
   {
      // A null playlist or a null or empty filename skips writing and goes straight to
      // ERROR_SAVING.
      boolean errorSaving = (playlistToSave == null || filenameOfPlaylistToSave == null || "".equals(filenameOfPlaylistToSave));
      if (!errorSaving)
      {
         // Set again here because the expand path reaches this with the status EXPANDED, and
         // onDestroy leaves the loader alone only while the status is SAVING.
         this.setStatus(PlaylistStatus.SAVING);
         // The new loader wraps the playlist and replaces this.loader, so cancel handling and
         // onDestroy act on the save in progress.
         this.loader = new Playlist.PlaylistLoader(playlistToSave);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filenameOfPlaylistToSave);
            this.setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filenameOfPlaylistToSave);
            this.broadcastManager.sendBroadcast(broadcastIntent);
         }
         catch (IOException ioex)
         {
            ioex.printStackTrace();
            errorSaving = true;
         }
      }
      if (errorSaving)
      {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filenameOfPlaylistToSave, null);
      }
   }
   
   /**
    * The field is updated first; commit writes the preferences synchronously, so a static
    * getStatus call from elsewhere sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREFS_STATUS_KEY, newStatus.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The broadcast reports the current status field, so callers call setStatus before this method;
    * the filename and playlist id are added only when they are not null.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      this.broadcastManager.sendBroadcast(broadcastIntent);
   }
}
