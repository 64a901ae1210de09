package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio380132 Activity implementation. This Activity displays a playlist of
 * audio URI’s that can be played. It uses Audio380132_PlaylistManager to handle
 * loading, expanding and saving the list data.
 */
public class Audio380132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
 * Broadcast receiver for SetRingtoneService.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Receives the SetRingtoneService broadcasts.
     * @param context The Context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get the action from the Intent
        String action = intent.getAction();

        // If the action is RINGTONE_SET
        if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        } // if
        // Otherwise, if the action is ERROR
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR".equals(action))
        {
        } // if
    } // onReceive

} // SetRingtoneReceiver



/**
 * Broadcast receiver for changes in the state of the music service
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Receives state change broadcasts
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every broadcast is ignored unless the service holds this screen's playlist, so another
        // list's playback never moves these controls. The check also passes while this list is
        // paused or stopped.
        String action = intent.getAction();

        // If a playlist isn't active
        if (! isPlayingCurrentPlaylist())
        {
            return;
        } // if
        // Otherwise, if the action is STATE_CHANGED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED".equals(action))
        {
            // The state extra is a PlaybackState name. valueOf throws NullPointerException when
            // the extra is missing and IllegalArgumentException on an unknown name.
            String v = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.STATE");

            // Read the player type from the Intent

            // Get the player’s playback state to process accordingly
            switch (AudioService.PlaybackState.valueOf(v))
            {
                // A track is being prepared. The pause button already shows, and the position and
                // time restart from zero.
                case Preparing:

                    // Update status, if any, with "now playing" text
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    } // if

                    // Update the play button
                    updatePlayButtons(true);
                    hideStatusBlink();

                    // Reset the seek bar
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    } // if

                    setCurrentTimeText("0:00");

                    break;
                // The title is cleared unless it reads "no track", which stays so
                // updateSeekBarAndControls can replace it later.
                case Stopped:

                    // Reset the seek bar and the current time
                    resetSeekBar();
                    updatePlayButtons(false);

                    hideStatusBlink();

                    // If the current status text is not "no track"
                    if (statusText != null &&
                        !statusText.equals(getString(
                        R.string.no_track)))
                    {
                        // Clear status
                        setTrackTitleText("");
                    } // if

                    break;
                // Playing re-reads position and duration from the service, which also restarts the
                // one-second progress updates.
                case Playing:

                    // Update the controls
                    updateSeekBarAndControls();

                    // Update the play button
                    updatePlayButtons(true);

                    hideStatusBlink();

                    break;
                // Paused keeps the seek bar where it was and makes the current time blink.
                case Paused:

                    // Update button
                    updatePlayButtons(false);

                    startStatusBlink();

                    break;
                default:

                    break;
            } // switch

            // Notify the recycler view adapter to update its views
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            } // if
        } // else if
        // Otherwise, if the action is POSITION_CHANGED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED".equals(action))
        {
            // If the seek bar exists
            if (seekBar != null)
            {
                int seekPosition = intent.getIntExtra(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.SEEK_POSITION", 0);

                // Update the seek bar
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } // if
        } // else if
        // Otherwise, if the action is NOW_PLAYING_TEXT_CHANGED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Empty text becomes "no track". Non-empty text is blanked when the service is stopped
            // and the title shows something other than "no track", matching the Stopped handling
            // above.
            String nowPlayingText = intent.getStringExtra(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.NOW_PLAYING_TEXT");

            // If the intent text is empty
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
                // Set it to "no track"
                nowPlayingText = getString(
                    R.string.no_track);
            } // if
            // Otherwise, if the service exists and it’s in stop state and the current status is not "no track"
            else if (audioService != null &&
                audioService.getPlaybackState() ==
                AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(
                    R.string.no_track)))
            {
                // Clear the text
                nowPlayingText = "";
            } // else if

            setTrackTitleText(nowPlayingText);
        } // else if
        // Otherwise, if the action is TRACK_CHANGED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED".equals(action))
        {
        } // else if
        // Otherwise, if the action is ERROR
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR".equals(action))
        {
            // Get the error message from the Intent
            String errorMessage = intent.getStringExtra(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.ERROR_MESSAGE");

            // If the error message is not null
            if (errorMessage != null)
            {
                // Display the message
                setTrackTitleText(errorMessage);
            } // if
        } // else if
    } // onReceive

} // AudioServiceReceiver



/**
 * Handles the results of Audio380132_PlaylistManager. It is registered in onStart and unregistered
 * in onStop, so results sent while this screen is stopped are not delivered here. onRestart reads
 * the manager's status to catch up on an expanded or saved list.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Receives playlist manager broadcasts.
     *
     * @param context The Context in which the receiver is running
     * @param intent The Intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Playlist tempPlaylist;
        String action = intent.getAction();
        String status;

        // If the action is PLAYLIST_LOADED
        if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Whether to replace the service's playlist
            boolean replaceServicePlaylist =
                (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist)));

            // Get the repeat and shuffle modes
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            // Get the playlist from the playlist manager
            tempPlaylist = Audio380132_PlaylistManager.getCurrentPlaylist();

            // If the result exists
            if (tempPlaylist != null)
            {
                // Assign the result to the field
                playlist = tempPlaylist;
                // The shuffle and repeat modes from this screen's preferences override whatever
                // modes the loaded file carried. They were read before the field was replaced.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // replaceServicePlaylist was decided before the field changed. It is true when the
                // service held no list, or held the list this screen showed until now.
                // syncServicePlaylist then hands the new list over by its own rules, and the block
                // below may hand it over again.
                syncServicePlaylist(playlist);
                // refreshAdapter installs or updates the adapter and may start auto-play, so it
                // needs the field and the service's list already updated.
                refreshAdapter();

                // Update the indicators
                updateModeIndicators();

                // Save the playlist
                savePlaylist();

                // If the service should be updated
                if (replaceServicePlaylist)
                {
                    // Update the service to use the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                } // if

                // This runs after the list and the service are in step, so the seek bar, buttons
                // and title reflect the service's state for the new list.
                updateSeekBarAndControls();

                // If the audio service is playing the current playlist
                if (audioService != null && isPlayingCurrentPlaylist())
                {
                    // If the player is paused
                    if (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused)
                    {
                        // Make the current status blink
                        startStatusBlink();
                    } // if
                } // if
            } // if
        } // if
        // Otherwise, if the action is PLAYLIST_NOT_LOADED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Expand the playlist
            expandPlaylist();
        } // else if
        // Otherwise, if the action is PLAYLIST_EXPANDED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Whether to replace the service's playlist
            boolean replaceServicePlaylist =
                (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist)));

            // Get the repeat and shuffle modes
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            // Get the playlist from the manager
            tempPlaylist = Audio380132_PlaylistManager.getCurrentPlaylist();

            // If the result exists
            if (tempPlaylist != null)
            {
                // Assign the result to the field
                playlist = tempPlaylist;
                // Same handling as PLAYLIST_LOADED except that nothing is saved here. The EXPAND
                // request already asked the manager to save after expanding.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);
                refreshAdapter();

                // Update the indicators
                updateModeIndicators();

                // If the service should be updated
                if (replaceServicePlaylist)
                {
                    // Update the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                } // if
            } // if

            // This runs even when the manager returned no playlist, so every finished expand stops
            // the refresh spinner.
            hideRefreshMenuProgress();
        } // else if
        // Otherwise, if the action is PLAYLIST_SAVED
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        } // else if
        // Otherwise, if the action is ERROR
        else if ("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The status extra is a PlaylistStatus name. A missing extra is skipped, but valueOf
            // throws IllegalArgumentException on text it does not know.
            status = intent.getStringExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.STATUS");

            if (status != null)
            {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:

                        break;
                    // Only an expand failure hides the spinner. Only expanding shows it: from
                    // expandPlaylist, or from onCreate when the manager is already expanding.
                    case ERROR_EXPANDING:

                        hideRefreshMenuProgress();

                        break;
                    default:

                        break;
                } // switch
            } // if
        } // else if
    } // onReceive

} // PlaylistManagerReceiver



public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Receives the AudioCacheService broadcasts.
     * @param context The Context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    } // onReceive

} // AudioCacheServiceReceiver



    /**
     * Syncs a local playlist with cache data in a background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the activity's playlist, audio
         * service and cache service through this field without a null check.
         */
        Audio380132 activity;

        /**
         * Runs off the UI thread. It brings the cache entries for this playlist in line with the
         * files on disk and with the player's state. The Boolean result says whether any entry
         * changed, so onPostExecute knows whether to rebind the rows.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needsSave = false;
            boolean shouldCache = false;

            // If the playlist and the cache service exist
            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching turned off, isCached stays false below. Every persistent or
                // downloaded entry is then demoted, whatever is on disk.
                shouldCache = CachePreferences.isCacheEnabled();

                // Queued entries start downloading only when queued downloads are enabled.
                // Otherwise they stay queued.
                boolean downloadQueued = CachePreferences.isStorageAvailable();

                // If the audio service exists
                if (activity.audioService != null)
                {
                    // If the service is playing the current playlist
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item and
                    // isCurrentPlaylist is false. No item in this pass is then treated as the
                    // current track.
                    AudioItem currentItem;

                    // If the service is playing the current playlist
                    if (isCurrentPlaylist)
                    {
                        // Get the currently playing track
                        currentItem = activity.audioService.getCurrentItem();
                    } // if
                    // Otherwise, if the service is not playing the current playlist
                    else
                    {
                        // The current track is none
                        currentItem = AudioItem.empty();
                    } // else

                    int itemCount = activity.playlist.size();

                    // Cancellation is checked once per item, so the item being processed is
                    // finished before the loop stops.
                    for (int index = 0; index < itemCount; index ++)
                    {
                        // If the task is cancelled
                        if (isCancelled())
                        {
                            break;
                        } // if

                        // Get the item from the list
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            boolean isCurrentTrack;
                            CacheItem.CacheStatus existingState;
                            String uri = item.uri;

                            // Whether the item is the item the service is currently playing
                            isCurrentTrack = item.matches(currentItem);

                            // If the cache service has an item for the uri
                            if (activity.cacheService.containsItem(uri))
                            {
                                // Stored flags are reconciled with the disk. A persistent entry
                                // loses persistence when caching is off or its file is gone. A
                                // downloaded entry becomes persistent when its file exists, and
                                // goes back to NONE otherwise.
                                CacheItem existingItem = activity.cacheService.getItem(uri);
                                boolean isCached = false;

                                if (existingItem.saved)
                                {
                                    isCached = (shouldCache &&
                                        activity.cachedFileExists(existingItem.filePath));

                                    // If the file should not be cached or it doesn’t exist
                                    if (! isCached)
                                    {
                                        activity.cacheService.setItemSavedFlag(uri, false);
                                        needsSave = true;
                                    } // if
                                }
                                else if (existingItem.status ==
                                    CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    isCached = (shouldCache &&
                                        activity.cachedFileExists(existingItem.filePath));

                                    // If the file should be cached and it exists in storage
                                    if (isCached)
                                    {
                                        activity.cacheService.setItemSavedFlag(uri, true);
                                    } // if
                                    // Otherwise, the file shouldn’t be stored
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    } // else

                                    // Both outcomes change the entry, so a save is needed either
                                    // way.
                                    needsSave = true;
                                } // else if

                                // A queued entry is downloaded only when it is downloadable and
                                // not live. A PLAYING or STREAMING entry that is not the current
                                // track of this list is set to STOPPED, so only the current track
                                // keeps a playing state.
                                existingState = existingItem.status;

                                // If queued files should be downloaded and this one is queued
                                if (downloadQueued &&
                                    existingState == CacheItem.CacheStatus.QUEUED)
                                {
                                    // If the file can be downloaded and isn't a live stream
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        // Download the file
                                        activity.cacheService.download(item.uri);
                                    } // if
                                } // if
                                // Otherwise, if the file is playing or streaming
                                else if (existingState == CacheItem.CacheStatus.PLAYING ||
                                    existingState == CacheItem.CacheStatus.STREAMING)
                                {
                                    // If this is not the current track
                                    if (! isCurrentPlaylist || ! isCurrentTrack)
                                    {
                                        // Stop playing
                                        activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);

                                        needsSave = true;
                                    } // if
                                } // else if
                            } // if

                            // If the item is the current track of the current playlist
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // The current track's entry is written even when the cache had no
                                // entry for its URI, and it is rewritten on every run. A player
                                // that is neither playing nor paused leaves the entry alone and
                                // marks no save.
                                CacheItem.CacheStatus newState;

                                // If the audio service is playing
                                if (activity.audioService.isPlaying())
                                {
                                    // If the player is streaming
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    } // if
                                    // Otherwise, if the file isn’t streaming
                                    else
                                    {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    } // else
                                } // if
                                // Otherwise, if the audio service is paused
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheStatus.PAUSED;
                                } // else if
                                // Otherwise, the state is unknown
                                else
                                {
                                    // Skip to the next item
                                    continue;
                                } // else

                                // Update the cache item state
                                activity.cacheService.setItemStatus(uri, newState);

                                needsSave = true;
                            } // if
                        } // if
                    } // for
                } // if
                // Otherwise, if the audio service doesn't exist
                else
                {
                    // Without the audio service no item can be current, so only the persistent and
                    // downloaded flags are reconciled. Entries in any other state are skipped.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount; index ++)
                    {
                        // If the task is cancelled
                        if (isCancelled())
                        {
                            break;
                        } // if

                        // Get the item from the list
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            // If the cache service has the item
                            if (activity.cacheService.containsItem(uri))
                            {
                                boolean isCached;
                                CacheItem existingItem = activity.cacheService.getItem(uri);

                                if (existingItem.saved)
                                {
                                    isCached = (shouldCache &&
                                        activity.cachedFileExists(existingItem.filePath));

                                    // If the file should not be cached or it doesn’t exist
                                    if (! isCached)
                                    {
                                        activity.cacheService.setItemSavedFlag(uri, false);
                                    } // if
                                    else
                                    {
                                        // A persistent entry whose file is still there needs no
                                        // change and no save.
                                        continue;
                                    } // else
                                } // if
                                // Otherwise, if the state is downloaded
                                else if (existingItem.status ==
                                    CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    isCached = (shouldCache &&
                                        activity.cachedFileExists(existingItem.filePath));

                                    // If the file should be cached and it exists in storage
                                    if (isCached)
                                    {
                                        activity.cacheService.setItemSavedFlag(uri, true);
                                    } // if
                                    // Otherwise, the file shouldn’t be stored
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    } // else
                                } // else if
                                else
                                {
                                    // Entries that are neither persistent nor downloaded are left
                                    // as they are.
                                    continue;
                                } // else

                                needsSave = true;
                            } // if
                        } // if
                    } // for
                } // else
            } // if

            // This is always a non-null Boolean, so onPostExecute can unbox it without a null
            // check.
            return new Boolean(needsSave);
        } // doInBackground

        @Override
        protected final void onCancelled()
        {
        } // onCancelled

        @Override
        protected final void onPostExecute(Object returnValue)
        {
            // The rows are rebound only when some cache entry changed.
            Boolean needsSave = (Boolean)returnValue;

            // If the task was not cancelled and the cache changed
            if (! isCancelled() && needsSave)
            {
                // If the activity has a recycler view
                if (activity.recyclerView != null)
                {
                    // Update the adapter
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    } // if
                } // if
            } // if
        } // onPostExecute

    } // CacheSyncTask



    /*
     * Protected methods
     */

    @Override
    protected boolean isDetailActivity() { return false; } // isDetailActivity

    @Override
    protected boolean isToolbarEnabled() { return true; } // isToolbarEnabled

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    } // isParentReachable

    /**
     * A white swatch counts as no usable swatch, so the controls keep their background. Theme
     * colors are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int activeColor)
    {
        // If the swatch color is a real color
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);

            // If the music controls exist
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            } // if
        } // if

        applyThemeColors(activeColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // setContentView

    /**
     * Gets the title of the current activity so it can be reported to
     * analytics.
     *
     * @return The title of the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio380132_activity_title);
    } // getActivityTitleForAnalytics

    /**
     * Gets the type of the current activity so it can be reported to
     * analytics.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    } // getActivityTypeForAnalytics

    /**
     * An array of class names indicating the parent activity classes.
     *
     * @return An array of class names from the class names resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    /**
     * Notes that the instance is being retained across a configuration change.
     *
     * @return The object returned by the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called between onStop and onDestroy on a configuration change; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio380132_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // The stub is replaced by the music_controls layout. With NO_ID the inflated root
            // keeps whatever id that layout gives it, and the stub itself leaves the view tree.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            // If the controls couldn't be inflated
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            } // if
        } // if

        // Listen to the control buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        } // if

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        } // if

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        } // if

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        } // if

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        } // if

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        } // if

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        } // if

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        } // if

        // Set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so it need not lay itself out
        // again on content updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app id not read yet. The id is later used to put the app name into share
        // text.
        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        } // if

        boolean trackInfoPending;

        // If the state is being restored
        if (savedInstanceState != null)
        {
            // A pending track-info item counts as a pending dialog too. Either one makes the
            // playlist load below pass 0 instead of the one-day age limit.
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            // Restored so that when Android re-shows the managed progress dialog, onPrepareDialog
            // finds this item and fetches the info again.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            } // if

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the dialog was not showing at save time, since the scroll key is
            // written only then.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
            {
                // Puts the last title text back, whether an error, "no track" or a track title,
                // without waiting for the service.
                setTrackTitleText(statusText);
            } // if

            showRefreshProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_ANIMATION);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } // if
        else
        {
            trackInfoPending = false;
        } // else

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            // -1 means no track was asked for. A requested track starts once both the list and the
            // service are ready, in refreshAdapter or onServiceConnected, whichever comes later.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } // if
        else
        {
            fromNotification = false;
        } // else

        // Auto play on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the playlist manager isn't running
        if (!Audio380132_PlaylistManager.isLoading(this))
        {
            // A load or build starts only when the manager isn't already running for this screen.
            // Otherwise its broadcasts will deliver the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio380132_track_types,
                R.array.Audio380132_track_files);

            // If the playlist can be expanded
            if (playlistExpandable)
            {
                // An expandable list gets the refresh action and is loaded from the saved file in
                // the background. The age limit passed is 86400000 ms (24 × 60 × 60 × 1000, one
                // day), or 0 while track info is showing or pending.
                needRefreshAction = true;

                // Load the saved playlist
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } // if
            // Otherwise, build the playlist from the resources
            else
            {
                // A list that cannot be expanded is built here from the resource arrays, so it
                // exists before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same path string is used in expandPlaylist; keep the two in step.
                expander.folder = "Audio380132/playlist_845055_417767_380132";

                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio380132_track_files,
                    R.array.Audio380132_track_titles,
                    R.array.Audio380132_track_descriptions,
                    R.array.Audio380132_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();

                refreshAdapter();
            } // else
        } // if
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the flag is recomputed. When restoring, the value read from the
                // bundle above is kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio380132_track_types, R.array.Audio380132_track_files);
            } // if

            // If the playlist is being expanded
            if (Audio380132_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner for an expand already in progress. Its PLAYLIST_EXPANDED or
                // ERROR broadcast hides it.
                showRefreshMenuProgress();
            } // if
        } // else

        // The volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        } // if

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad

    @Override
    protected void onDestroy()
    {
        // If a track info task is running
        if (trackInfoTask != null)
        {
            // The fetch is cancelled and its item dropped. On a configuration change
            // onSaveInstanceState has already stored pendingTrackItem, so the next instance can
            // restart the fetch.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // if

        pendingTrackItem = null;
        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    } // onDestroy

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // Only an expandable list can have been changed by the manager while stopped. An
            // EXPANDED status runs the expansion again, SAVED reloads the saved list with the
            // one-day age limit, and any other status is left alone.
            PlaylistStatus playlistStatus = Audio380132_PlaylistManager.getStatus(this);

            // If the playlist was expanded
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            } // if

            // If the playlist was saved
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            } // if
        } // if
    } // onRestart

@Override
protected void onRestoreInstanceState(Bundle state)
{
    // Restore superclass state
    super.onRestoreInstanceState(state);
} // onRestoreInstanceState

@Override
protected void onResume()
{
    super.onResume();
} // onResume

@Override
protected void onStart()
{
    super.onStart();

    // Read on every start, so a change made in the podcast preferences applies on return to this
    // screen.
    playerType = PodcastPreferences.getPlayerType(this);

    // If the music service isn’t bound yet
    if (!serviceBound && !serviceBinding)
    {
            // Set the flag to indicate that a bind is occurring
            serviceBinding = true;

            // Bind to the audio service
            {
                // BIND_AUTO_CREATE creates AudioService if it isn't running. onServiceConnected
                // then sets serviceBound and takes over the UI update and the playlist hand-over.
                // serviceBinding blocks a second bind meanwhile.
                Intent bindIntent = new Intent(
                    "com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.START",
                    null, this, AudioService.class);

                bindIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE",
                    0);

                bindService(bindIntent, playerConnection,
                    BIND_AUTO_CREATE);
            }
    } // if

    // If the receiver isn’t created yet
    if (audioServiceReceiver == null)
    {
            // Each receiver is created and registered only when null. onStop unregisters it and
            // sets it back to null, so each start registers exactly one of each.
            IntentFilter filter;

            // Create a filter for events from the music service
            filter = new IntentFilter(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.STATE_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.POSITION_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.TRACK_CHANGED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver to be called for events from the music service
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            } // if
    } // if

    // If the set ringtone receiver isn’t created yet
    if (setRingtoneReceiver == null)
    {
            IntentFilter filter;

            // Create a filter for SetRingtoneService broadcasts
            filter = new IntentFilter("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver to be called by the service
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            } // if
    } // if

    // If the playlist manager receiver isn’t created yet
    if (playlistManagerReceiver == null)
    {
            IntentFilter filter;

            // Create a filter for playlist manager broadcasts
            filter = new IntentFilter(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver to be called by the service
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            } // if
    } // if

    // The service is often not connected yet, so this may show the idle "no track" state.
    // onServiceConnected updates the controls again.
    updateSeekBarAndControls();
} // onStart

    @Override
    protected void onStop()
    {
        // Do superclass handling
        super.onStop();

        // If the playlist is expandable
        if (playlistExpandable)
        {
            // If the playlist manager isn't loading
            if (! Audio380132_PlaylistManager.isLoading(this))
            {
                // Save the playlist
                savePlaylist();
            } // if
        } // if

        // If the cache sync task is running
        if (cacheSyncTask != null)
        {
            // Cancel the task
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // if

        // If the activity is bound to the service, or a bind was requested
        if (serviceBound || serviceBinding)
        {
            // Unbind
            unbindService(playerConnection);

            // serviceBinding is cleared as well, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        } // if

        // If the music service receiver is registered
        if (audioServiceReceiver != null)
        {
            // Unregister the music service receiver
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);

            // Clear the receiver
            audioServiceReceiver = null;
        } // if

                    // If the set ringtone receiver is registered
                    if (setRingtoneReceiver != null)
                    {
                        // Unregister the set ringtone receiver
                        localBroadcastManager.unregisterReceiver(
                            setRingtoneReceiver);

                        // Clear the receiver
                        setRingtoneReceiver = null;
                    } // if

                    // If the playlist manager receiver is registered
                    if (playlistManagerReceiver != null)
                    {
                        // Unregister the playlist manager receiver
                        localBroadcastManager.unregisterReceiver(
                            playlistManagerReceiver);

                        // Clear the receiver
                        playlistManagerReceiver = null;
                    } // if

        // Clear control references
        trackTitleView = null;
        // Clearing the seek bar also ends the one-second progress loop, because progressUpdater
        // stops rescheduling when seekBar is null. Both views are looked up again when next
        // needed.
        seekBar = null;
        // This also clears showRefreshProgress, so the next onCreateOptionsMenu does not restart
        // the spinner.
        hideRefreshMenuProgress();
    } // onStop

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);

        // Save the current track info retrieve task, if any
        {
            // If a track info task is pending
            if (pendingTrackItem != null)
            {
                // Saved so a recreated activity re-shows the progress dialog and restarts the
                // fetch for this item.
                outState.putParcelable(KEY_GETTING_TRACK_INFO,
                    pendingTrackItem);
            } // if
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // If the track info dialog is showing
        if (showingTrackInfo && trackInfoView != null)
        {
            // Get the view with the scroll position
            View trackInfoScrollView =
                trackInfoView.findViewById(R.id.scrollview);

            // If the scroll view exists
            if (trackInfoScrollView != null)
            {
                // Update the scroll position
                trackInfoScrollY =
                    trackInfoScrollView.getScrollY();

                // Written only while the dialog shows; onCreate reads 0 when the key is absent.
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                    trackInfoScrollY);
            } // if
        } // if

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_ANIMATION,
            showRefreshProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION,
            needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
            playlistExpandable);
        // Read back in onCreate and put into the title view.
        outState.putString(KEY_STATUS_TEXT, statusText);
    } // onSaveInstanceState

    /*
     * Public methods
     */

    /**
     * Handles a click on a button.
     *
     * @param view The button that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // If the view exists
        if (view != null)
        {
            int viewId = view.getId();

            // If the view is the play button
            if (viewId == R.id.play)
            {
                // If there is an existing audio service
                if (audioService != null)
                {
                    // Play always hands this screen's playlist to the service first, so the play
                    // button can take the service over from another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create a start intent
                    Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Playback starts at the list's current index, or 0 without a playlist.
                    startIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() :
                        0);
                    startIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE",
                        0);

                    // Start the audio service
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                } // if
            } // if
            // Otherwise, if the view is the pause button
            else if (viewId == R.id.pause)
            {
                // If there is an existing audio service
                if (audioService != null)
                {
                    // Create a pause intent
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());

                    // Pause the media player
                    startService(pauseIntent);
                } // if
            } // else if
            // Otherwise, if the button is stop
            else if (viewId == R.id.stop)
            {
                // If an audio service exists
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());

                    // Stop the media player
                    startService(stopIntent);
                } // if
            } // else if
            // Otherwise, if the view is the previous button
            else if (viewId == R.id.prev)
            {
                // If the current Music Service is playing the current playlist
                if (isPlayingCurrentPlaylist())
                {
                    // Create an intent for the Music Service
                    Intent prevIntent = new Intent(
                        audioService.getPrevAction(),
                        null, this, audioService.getClass());

                    // Call the Music Service to move to the previous track
                    startService(prevIntent);
                } // if
                // Otherwise, if the playlist exists
                else if (playlist != null)
                {
                    // Change the current track to the previous one
                    playlist.previous();

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Without the service on this list, prev only moves the list's own index and
                    // rebinds the rows; nothing starts playing.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    } // if
                } // else if
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // else
            } // else if
            // Otherwise, if the view is the next button
            else if (viewId == R.id.next)
            {
                // If the current Music Service is playing the current playlist
                if (isPlayingCurrentPlaylist())
                {
                    // Create an intent for the Music Service
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());

                    // Call the Music Service to move to the next track
                    startService(nextIntent);
                } // if
                // Otherwise, if the playlist exists
                else if (playlist != null)
                {
                    // Advance the playlist
                    playlist.advance(
                        Playlist.AdvanceReason.MANUAL);

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // As with prev, only the list's index moves. advance is given MANUAL as the
                    // reason for the step.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    } // if
                } // else if
                // Otherwise, the playlist does not exist
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                } // else
            } // else if
            // Otherwise, if the view is the shuffle mode indicator
            else if (viewId == R.id.indicator_shuffle)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL goes to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set shuffle based on existing mode
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } // if
                // Otherwise, if shuffle is on
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } // else
            } // else if
            // Otherwise, if the view is the repeat mode indicator
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap moves OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; the toast
                // names the new mode.
                switch (repeatMode)
                {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                        break;
                    default:

                        break;
                } // switch
            } // else if
        } // if
    } // onClick

    /**
     * Creates the options menu for this activity.
     *
     * @param menu The menu to be created.
     * @return The result of the superclass handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;

        // Instantiate a menu inflater
        inflater = getMenuInflater();

        // Inflate the resource menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If the share action is visible
        if (shareActionVisible)
        {
            // The share item is forced into the toolbar with its icon. When shareActionVisible is
            // false it is removed instead.
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);

            // If the item exists
            if (shareMenuItem != null)
            {
                // Set to show as action
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                // If the menu item exists
                if (shareMenuItem != null)
                {
                    // Show as action that always shows
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Show the icon
                    shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                } // if
            } // if
        } // if
        // Otherwise, the share action is hidden
        else
        {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        } // else

        // If the refresh action should be shown
        if (needRefreshAction)
        {
            // Get the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If a progress animation should start once it is ready
            if (showRefreshProgress)
            {
                // Show the progress indicator
                showRefreshMenuProgress();
            } // if
        } // if
        // Otherwise
        else
        {
            // Cleared so showRefreshMenuProgress falls back to setting the flag when there is no
            // refresh item.
            refreshMenuItem = null;

            // Remove the refresh menu item
            menu.removeItem(R.id.refresh);
        } // else

        // Return the result of the call
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    /**
     * Handles selection of a menu item.
     *
     * @param item The item that was selected.
     * @return true if an item was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get the item identity
        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId)
        {
            case R.id.goto_current_track:
                // No track lookup happens here; this item always shows the "no current track"
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            // The scroll position is saved first, so refreshAdapter can scroll back to it when the
            // expanded list arrives.
            case R.id.refresh:
                // Save the current list index
                savePlaylistPosition();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            case R.id.repeat_mode_all:

                // If the playlist exists
                if (playlist != null)
                {
                    // The repeat submenu items act only when a playlist exists. Without one,
                    // handled stays false and the selection goes to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } // if

                break;
            case R.id.repeat_mode_off:

                // If the playlist exists
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } // if

                break;
            case R.id.repeat_mode_single:

                // If the playlist exists
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } // if

                break;
            // Share text prefers the service's now-playing text for a prepared track, plus its web
            // URI. Failing that it uses the list's current item, and failing both, the app name.
            case R.id.share:
                String nowPlayingText = "";
                AudioItem nowPlayingItem;
                Intent shareIntent;

                // If there is an audio service with a track
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the "now playing" text from the service
                    String title = audioService.getNowPlayingText();

                    // If there is a title other than "no track"
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    } // if

                    // Get the current AudioItem
                    nowPlayingItem = audioService.getCurrentItem();

                    // If the current track has a URI to share
                    if (nowPlayingItem != null && nowPlayingItem.isShareable())
                    {
                        // If there is now playing text
                        if (nowPlayingText.length() > 0)
                        {
                            // Append a space
                            nowPlayingText += " ";
                        } // if

                        // Append the URI
                        nowPlayingText += nowPlayingItem.uri;
                    } // if
                } // if
                // Otherwise, if there is a playlist with a current track
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getNowPlayingText already wraps its text in listening_to.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                } // else if

                // If there is no text
                if (nowPlayingText.length() == 0)
                {
                    // Set the text to the app name
                    nowPlayingText = getString(
                        R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                } // if

                // Create a new Intent to share the current track
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                // Start the Intent
                startActivity(shareIntent);

                handled = true;

                break;
            // handled is left false for the shuffle items. After the mode changes, the selection
            // is still passed to the superclass and its result returned.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case R.id.stop:
                // If an audio service exists
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());

                    // Stop the media player
                    startService(stopIntent);
                } // if

                // Counts as handled even when there is no service to stop.
                handled = true;

                break;
            default:

                break;
        } // switch

        // If the item wasn’t handled
        if (!handled)
        {
            // Pass the selection to the superclass
            if (super.onOptionsItemSelected(item))
            {
                return true;
            } // if

            return false;
        } // if

        // Return an indication that the call was handled
        return true;
    } // onOptionsItemSelected

    /**
     * Prepares the options menu for display by checking the current shuffle
     * and repeat modes.
     *
     * @param menu The menu that needs to be updated before display.
     * @return The result of the superclass handling.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // If the shuffle menu item exists
        if (shuffleMenuItem != null)
        {
            // Get the sub menu from the shuffle mode item
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            // If the sub menu exists
            if (subMenu != null)
            {
                // Checks the submenu item for the saved shuffle mode. Any mode other than
                // SEQUENTIAL maps to shuffle_mode_on.
                MenuItem subMenuItem;

                // Check the current shuffle mode
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                // Check the menu item
                subMenuItem = subMenu.findItem(menuItemId);

                // If the item exists
                if (subMenuItem != null)
                {
                    // Check the item
                    subMenuItem.setChecked(true);
                } // if
            } // if
        } // if

        // Get the repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        // If the repeat menu item exists
        if (repeatMenuItem != null)
        {
            // Get the sub menu from the repeat mode item
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            // If the sub menu exists
            if (subMenu != null)
            {
                MenuItem subMenuItem;

                // Get the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Start with the assumption of off
                int menuItemId = R.id.repeat_mode_off;

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:

                        menuItemId =
                            R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:

                        menuItemId =
                            R.id.repeat_mode_all;

                        break;
                    default:

                        break;
                } // switch

                // Get the sub menu item for the current mode
                subMenuItem = subMenu.findItem(menuItemId);

                // If the menu item exists
                if (subMenuItem != null)
                {
                    // Check the item
                    subMenuItem.setChecked(true);
                } // if
            } // if
        } // if

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * Saves the current list index in case the activity needs to be restored.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row, playback state and current index are written on every pause, so they
        // survive the process being ended in the background.
        savePlaylistPosition();

        // Reset here and set again only when the activity is retained across a configuration
        // change.
        retainingInstance = false;
    } // onPause

    /**
     * Handles the result of the write settings activity.
     * @param requestCode An activity request code.
     * @param resultCode An activity result code.
     * @param intent An activity intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent intent)
    {
        // If the request code is for the system settings activity
        if (requestCode == KEY_REQUEST_CODE_WRITE_SETTINGS)
        {
            // If the required permission has been granted
            if (canWriteSettings())
            {
                // If the request is pending
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1)
                {
                    // Issue the permission request for set as
                    requestSetAsPermission(
                        pendingRequestCode, pendingTrackIndex);
                } // if
            } // if
            // Otherwise, if permission is denied
            else
            {
                // Reset the pending permission request
                pendingRequestCode = -1;
                // Without the permission the pending request is dropped. When it is granted and
                // both pending values are set, the branch above re-runs requestSetAsPermission
                // with the saved request code and track, which then reaches the storage permission
                // step.
                pendingTrackIndex = -1;
            } // else
        } // if

        super.onActivityResult(requestCode, resultCode, intent);
    } // onActivityResult

    /**
     * Processes permission results for the permissions requested.
     *
     * For each set as request, if permission was granted, sets the pending
     * track as the requested sound.
     * @param requestCode The request code passed to requestPermissions().
     * @param permissions The requested permission. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Branch on the request code
        switch (requestCode)
        {
            // Each request code maps to one RingtoneManager type. grantResults is empty when the
            // request was interrupted, and a denied or empty result does nothing here. Either way
            // the pending request is still cleared below.
            case KEY_SET_RINGTONE_PERMISSION_REQUEST_CODE:

                // If permission was granted
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    // Set as ringtone
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                } // if

                break;
            case KEY_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:

                // If permission was granted
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    // Set as notification sound
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                } // if

                break;
            case KEY_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:

                // If permission was granted
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    // Set as alarm sound
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                } // if

                break;
            default:

                // Pass to superclass
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);

                break;
        } // switch

        // Clear pending action
        pendingRequestCode = -1;
        // Cleared after every request code, including codes passed on to the superclass.
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    /**
     * Creates the track info dialog and the progress dialog shown while
     * getting track info. Other IDs are passed to the superclass.
     * @param dialogId The ID for the dialog that needs creating, as passed to
     * showDialog().
     * @return The dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case KEY_TRACK_INFO_DIALOG_ID:

                // Inflated each time the dialog is created. onPrepareDialog fills it on every
                // show, and onSaveInstanceState reads its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        // Leaving the dialog by its button or by cancelling clears
                        // showingTrackInfo. A later save then no longer records the dialog as
                        // showing.
                        @Override
                        public void onClick(DialogInterface dialog,
                            int id)
                        {
                            // Clear the dialog showing flag
                            showingTrackInfo = false;
                        } // onClick

                    } // OnClickListener

                    ).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear the dialog showing flag
                            showingTrackInfo = false;
                        } // onCancel

                    } // OnCancelListener

                    ).create();

                break;
            case KEY_GETTING_TRACK_INFO_DIALOG_ID:

                // Indeterminate, because the fetch reports only completion or error, not progress.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling stops a running fetch and drops the pending item. removeDialog
                    // discards the dialog so it is built afresh next time. With no task running,
                    // only the dialog closes.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If a task is running
                        if (trackInfoTask != null)
                        {
                            // Cancel the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // Clear the item
                            pendingTrackItem = null;

                            Audio380132.this.removeDialog(
                                KEY_GETTING_TRACK_INFO_DIALOG_ID);
                        } // if
                    } // onCancel

                } // OnCancelListener

                );

                dialog = progressDialog;

                break;
            default:

                // Pass to superclass
                dialog = super.onCreateDialog(dialogId);

                break;
        } // switch

        return dialog;
    } // onCreateDialog

    /**
     * May be called from the fetch callback's thread. Task fields are cleared here, and all dialog
     * and view work is posted to handler, which was created with the activity.
     */
    private void showTrackInfo(
    final AudioItem item, final LoadResult shoutcastInfo)
{
    // Clear task data
    trackInfoTask = null;
    pendingTrackItem = null;

    // If the handler exists
    if (handler != null)
    {
        // Send a Runnable to the UI thread to finish processing
        handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    Audio380132.this.removeDialog(
                        KEY_GETTING_TRACK_INFO_DIALOG_ID);

                    String shoutcastInfoString = "";

                    // If the shoutcast info is not null and not empty
                    if (shoutcastInfo != null && shoutcastInfo != LoadResult.empty())
                    {
                        // With a stream name, the title is the item title, an empty line, then the
                        // stream name, e.g. "Track", two line separators, then "Name". An empty
                        // stream name leaves just the item title.
                        String newLine = System.getProperty("line.separator");

                        // If there is a stream name
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            // Append the stream name to the title
                            trackInfoTitle = item.title + newLine +
                                newLine + shoutcastInfo.getSongTitle();
                        } // if
                        // Otherwise
                        else
                        {
                            // Save the station title
                            trackInfoTitle = item.title;
                        } // else

                        // A non-zero status counts as online. The listener, peak, max and bitrate
                        // lines follow the status line, each on its own line.
                        shoutcastInfoString =
                            getString(
                                (shoutcastInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            newLine + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) +
                            newLine + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) +
                            newLine + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) +
                            newLine + getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } // if
                    // Otherwise, the Shoutcast info is null or empty
                    else
                    {
                        trackInfoTitle = item.title;
                    } // else

                    // Update the dialog fields
                    trackInfoShoutcast = shoutcastInfoString;
                    // Shoutcast results carry no artist, album or year. Clearing them makes
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Update the dialog showing flag
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which fills the views from the fields set
                    // above, so those fields must be set first.
                    Audio380132.this.showDialog(
                        KEY_TRACK_INFO_DIALOG_ID);

                    Audio380132.this.isDifferentFromLastHtml(item.uri);
                } // run
            } // Runnable

            );
    } // if
} // showTrackInfo

    /**
     * Prepares a dialog for display, usually dynamically.
     * @param dialogId The ID for the dialog that needs updates for display.
     * @param dialog The dialog that is about to be presented to the user.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Pass to superclass
        super.onPrepareDialog(dialogId, dialog);

        // super runs first. For the track info dialog the views are filled from the trackInfo
        // fields. For the progress dialog a fetch is started, so showing that dialog is what
        // starts getting the info.
        switch (dialogId)
        {
            case KEY_TRACK_INFO_DIALOG_ID:

                // If the dialog is showing
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Each section below follows the same rule. Heading, divider and text are
                    // shown together when the value is non-empty and hidden together otherwise, so
                    // a missing value leaves no empty heading.
                    TextView dialogTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    // If the dialog title view is not null
                    if (dialogTitleView != null)
                    {
                        // If there is a title and it has text
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            dialogTitleView.setText(trackInfoTitle);
                        } // if
                        // Otherwise, there is no title, or it has no text
                        else
                        {
                            dialogTitleView.setText(getString(R.string.track_has_no_title));
                        } // else
                    } // if

                    {
                        // Get the artist views
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        // If there is an artist string and it is nonempty
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            // If the artist heading exists
                            if (artistHeadingView != null)
                            {
                                // Show it
                                artistHeadingView.setVisibility(View.VISIBLE);
                            } // if

                            // If the artist line exists
                            if (artistLineView != null)
                            {
                                // Show it
                                artistLineView.setVisibility(View.VISIBLE);
                            } // if

                            // If the artist TextView exists
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);

                                // Show it
                                artistTextView.setVisibility(View.VISIBLE);
                            } // if
                        } // if
                        // Otherwise, the artist string is null or empty
                        else
                        {
                            // If the artist heading exists
                            if (artistHeadingView != null)
                            {
                                // Hide it
                                artistHeadingView.setVisibility(View.GONE);
                            } // if

                            // If the artist line exists
                            if (artistLineView != null)
                            {
                                // Hide it
                                artistLineView.setVisibility(View.GONE);
                            } // if

                            // If the artist TextView exists
                            if (artistTextView != null)
                            {
                                // Hide it
                                artistTextView.setVisibility(View.GONE);
                            } // if
                        } // else
                    }

                    {
                        // Get the album views
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        // If there is an album and it’s nonempty
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            // If the album heading exists
                            if (albumHeadingView != null)
                            {
                                // Show it
                                albumHeadingView.setVisibility(View.VISIBLE);
                            } // if

                            // If the album line exists
                            if (albumLineView != null)
                            {
                                // Show it
                                albumLineView.setVisibility(View.VISIBLE);
                            } // if

                            // If the album TextView exists
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);

                                // Show it
                                albumTextView.setVisibility(View.VISIBLE);
                            } // if
                        } // if
                        // Otherwise, the album is null or empty
                        else
                        {
                            // If the album heading exists
                            if (albumHeadingView != null)
                            {
                                // Hide the heading
                                albumHeadingView.setVisibility(View.GONE);
                            } // if

                            // If the album line exists
                            if (albumLineView != null)
                            {
                                // Hide it
                                albumLineView.setVisibility(View.GONE);
                            } // if

                            // If the album TextView exists
                            if (albumTextView != null)
                            {
                                // Hide it
                                albumTextView.setVisibility(View.GONE);
                            } // if
                        } // else
                    }

                    {
                        // Get the year views
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        // If there is a year and it’s nonempty
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            // If the year heading exists
                            if (yearHeadingView != null)
                            {
                                // Show it
                                yearHeadingView.setVisibility(View.VISIBLE);
                            } // if

                            // If the year line exists
                            if (yearLineView != null)
                            {
                                // Show it
                                yearLineView.setVisibility(View.VISIBLE);
                            } // if

                            // If the year TextView exists
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);

                                // Show it
                                yearTextView.setVisibility(View.VISIBLE);
                            } // if
                        } // if
                        // Otherwise, the year is null or empty
                        else
                        {
                            // If the year heading exists
                            if (yearHeadingView != null)
                            {
                                // Hide it
                                yearHeadingView.setVisibility(View.GONE);
                            } // if

                            // If the year line exists
                            if (yearLineView != null)
                            {
                                // Hide it
                                yearLineView.setVisibility(View.GONE);
                            } // if

                            // If the year text view exists
                            if (yearTextView != null)
                            {
                                // Hide it
                                yearTextView.setVisibility(View.GONE);
                            } // if
                        } // else
                    }

                    {
                        // Get the Shoutcast views
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        // If there is a Shoutcast string and it has text
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            // If the Shoutcast heading exists
                            if (shoutcastHeadingView != null)
                            {
                                // Show it
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            } // if

                            // If the Shoutcast line exists
                            if (shoutcastLineView != null)
                            {
                                // Show it
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            } // if

                            // If the Shoutcast TextView exists
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);

                                // Show it
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            } // if
                        } // if
                        // Otherwise, the Shoutcast string is null or empty
                        else
                        {
                            // If the Shoutcast heading exists
                            if (shoutcastHeadingView != null)
                            {
                                // Hide the heading
                                shoutcastHeadingView.setVisibility(View.GONE);
                            } // if

                            // If the Shoutcast line is not null
                            if (shoutcastLineView != null)
                            {
                                // Hide it
                                shoutcastLineView.setVisibility(View.GONE);
                            } // if

                            // If the Shoutcast TextView exists
                            if (shoutcastTextView != null)
                            {
                                // Hide it
                                shoutcastTextView.setVisibility(View.GONE);
                            } // if
                        } // else
                    }

                    {
                        // Get the description views
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        // If there is a description and it’s nonempty
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            // If the description heading exists
                            if (descriptionHeadingView != null)
                            {
                                // Show it
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            } // if

                            // If the description line exists
                            if (descriptionLineView != null)
                            {
                                // Show it
                                descriptionLineView.setVisibility(View.VISIBLE);
                            } // if

                            // If the description TextView exists
                            if (descriptionTextView != null)
                            {
                                // The saved scroll Y is reapplied only when there is a description
                                // to scroll through.
                                descriptionTextView.setText(trackInfoDescription);

                                // Show it
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the scroll position of the description, if any
                                {
                                    // Get the scroll view
                                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                    // If the scroll view exists
                                    if (scrollView != null)
                                    {
                                        // Post to restore the scroll Y
                                        scrollView.post(new Runnable()
                                            {
                                                // Posted so the scroll happens after the dialog has
                                                // laid out its content. Before layout there is no
                                                // content height to scroll within.
                                                @Override
                                                public void run()
                                                {
                                                    // Set the scrolling position
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                } // run

                                            } // Runnable

                                            );
                                    } // if
                                }
                            } // if
                        } // if
                        // Otherwise, the description is null or empty
                        else
                        {
                            // If the description view exists
                            if (descriptionHeadingView != null)
                            {
                                // Hide the heading
                                descriptionHeadingView.setVisibility(View.GONE);
                            } // if

                            // If the description is not null
                            if (descriptionLineView != null)
                            {
                                // Hide it
                                descriptionLineView.setVisibility(View.GONE);
                            } // if

                            // If the description TextView exists
                            if (descriptionTextView != null)
                            {
                                // Hide it
                                descriptionTextView.setVisibility(View.GONE);
                            } // if
                        } // else
                    }
                } // if

                break;
            case KEY_GETTING_TRACK_INFO_DIALOG_ID:

                // If there is a pending track info task
                if (pendingTrackItem != null)
                {
                    // The item is copied into a final local for the callbacks. Cancelling the
                    // progress dialog may clear pendingTrackItem while the fetch runs.
                    final AudioItem item = pendingTrackItem;

                    // If the item is a live stream
                    if (item.type.isLiveStream())
                    {
                        // A live stream is fetched from the network only when its URI differs from
                        // lastHtml. A null URI, or one equal to lastHtml, shows the dialog at once
                        // without stream details.
                        boolean newHtml =
                            isDifferentFromLastHtml(item.uri);

                        // If the HTML has changed
                        if (newHtml)
                        {
                            // Save the item
                            pendingTrackItem = item;

                            // Create a listener for the fetch task results
                            TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener()
                                {
                                    @Override
                                    public void onTrackInfoLoaded(LoadResult shoutcastInfo)
                                    {
                                        // A failure has already been handled by onError
                                        if (shoutcastInfo == null)
                                        {
                                            return;
                                        } // if

                                        // Display the track info
                                        showTrackInfo(item, shoutcastInfo);
                                    } // onTrackInfoLoaded

                                    // The task and item are cleared before the dialog goes. A
                                    // later show of the progress dialog then finds nothing pending
                                    // and does not restart this fetch.
                                    @Override
                                    public void onError(String url, int code)
                                    {
                                        // A server without a status page or one that refuses it is
                                        // not asked again for the same stream.
                                        if (code == TrackInfoLoader.ERROR_NOT_STATUS_PAGE || code == TrackInfoLoader.ERROR_HTTP_STATUS)
                                        {
                                            lastHtml = url;
                                        } // if

                                        // Clear pending stuff
                                        trackInfoTask = null;
                                        pendingTrackItem = null;

                                        // Remove the progress dialog
                                        Audio380132.this.removeDialog(
                                            KEY_GETTING_TRACK_INFO_DIALOG_ID);

                                        Toast.makeText(Audio380132.this,
                                            R.string.error_unable_to_get_track_info,
                                            Toast.LENGTH_LONG).show();
                                    } // onError

                                } // TrackInfoLoader.ResultListener

                                ;

                            // Create a task to get the stream metadata
                            TrackInfoLoader fetchTask = new TrackInfoLoader(listener);
                            // Kept so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = fetchTask;

                            // Get the info from the server
                            fetchTask.execute(new String[] { item.uri });
                        } // if
                        // Otherwise, if the HTML hasn’t changed
                        else
                        {
                            // Display the track info without stream details
                            showTrackInfo(item, LoadResult.empty());
                        } // else
                    } // if
                    // Otherwise
                    else
                    {
                        // Save the item
                        pendingTrackItem = item;

                        // Create a listener for the file metadata task results
                        TrackInfoCallback listener = new TrackInfoCallback()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo info)
                                {
                                    // Null means the file could not be read
                                    if (info == null)
                                    {
                                        onError();
                                        return;
                                    } // if

                                    final String artist = info.artist, album = info.album,
                                        title = info.title, year = info.year;

                                    // Clear pending stuff
                                    trackInfoTask = null;
                                    // Task fields are cleared on the callback's thread. Every view
                                    // and dialog change is posted to handler.
                                    pendingTrackItem = null;

                                    // If the handler exists
                                    if (handler != null)
                                    {
                                        // Send a Runnable to the UI thread to finish processing
                                        handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Remove the progress dialog
                                                    Audio380132.this.removeDialog(
                                                        KEY_GETTING_TRACK_INFO_DIALOG_ID);

                                                    // Update the dialog fields
                                                    trackInfoTitle = (title != null && title.length() > 0) ?
                                                        title : item.title;
                                                    // A missing or empty title from the file falls back
                                                    // to the playlist title. Artist, album and year are
                                                    // used as returned, and onPrepareDialog hides them
                                                    // when empty.
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    // Update the dialog showing flag
                                                    showingTrackInfo = true;

                                                    Audio380132.this.showDialog(
                                                        KEY_TRACK_INFO_DIALOG_ID);
                                                } // run
                                            } // Runnable

                                            );
                                    } // if
                                } // onTrackInfo

                                public void onError()
                                {
                                    // Clear pending stuff
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    // If the handler exists
                                    if (handler != null)
                                    {
                                        // Send a Runnable to the UI thread to finish processing
                                        handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Remove the progress dialog
                                                    Audio380132.this.removeDialog(
                                                        KEY_GETTING_TRACK_INFO_DIALOG_ID);

                                                    // Show an error toast
                                                    Toast.makeText(Audio380132.this,
                                                        R.string.error_unable_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                                } // run
                                            } // Runnable

                                            );
                                    } // if
                                } // onError

                            } // TrackInfoCallback

                            ;

                        // If the file is an asset
                        if (item.isAsset())
                        {
                            // Create a task to get the file metadata
                            AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            // Get the file descriptor for the file
                            try
                            {
                                AssetFileDescriptor fd;
                                // The asset path is the playlist folder, a slash, then the item
                                // URI. Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                                // A null or empty folder leaves the URI alone. playlist must not
                                // be null here.
                                String assetFilename = item.uri;

                                // Combine the asset folder and asset filename
                                {
                                    String assetFolder =
                                        (playlist != null) ? playlist.folder : null;

                                    // If an asset folder isn’t specified
                                    if (assetFolder == null || "".equals(assetFolder))
                                    {
                                        assetFolder = "";
                                    } // if

                                    if (assetFolder.length() > 0)
                                    {
                                        assetFolder += "/";
                                    } // if

                                    assetFilename = assetFolder +
                                        assetFilename;
                                }

                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package. The catch below reports both as
                                // unable to get track info.
                                fd = getAssets().openFd(assetFilename);

                                // Start the file info task
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } // try
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                // Clear pending stuff
                                trackInfoTask = null;
                                // The task was never started, so only the fields are cleared and
                                // the progress dialog removed.
                                pendingTrackItem = null;

                                // If the handler exists
                                if (handler != null)
                                {
                                    // Post to the UI thread
                                    handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Remove the progress dialog
                                                Audio380132.this.removeDialog(
                                                    KEY_GETTING_TRACK_INFO_DIALOG_ID);

                                                Toast.makeText(Audio380132.this,
                                                    R.string.error_unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                            } // run
                                        } // Runnable

                                        );
                                } // if
                            } // catch
                        } // if
                        // Otherwise
                        else
                        {
                            // Create a task to get the file metadata
                            StreamTrackInfoTask fileTask =
                                new StreamTrackInfoTask(listener);
                            trackInfoTask = fileTask;

                            // Start the file info task
                            fileTask.execute(new String[] { item.uri });
                        } // else
                    } // else
                } // if
                // Otherwise, there is not a pending track info task
                else
                {
                    // Remove the progress dialog
                    if (handler != null)
                    {
                        // Post to the UI thread
                        handler.post(new Runnable()
                            {
                                // With nothing pending the progress dialog removes itself. This
                                // covers a fetch that finished or was cancelled before the
                                // activity was restored. The removal is posted because this code
                                // runs while the dialog is being prepared for showing.
                                @Override
                                public void run()
                                {
                                    // Remove the progress dialog
                                    Audio380132.this.removeDialog(
                                        KEY_GETTING_TRACK_INFO_DIALOG_ID);
                                } // run
                            } // Runnable

                            );
                    } // if
                } // else

                break;
            default:

                break;
        } // switch
    } // onPrepareDialog



    /**
     * Plays the clicked track.
     *
     * @param trackIndex The zero-based index of the track to play
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        // If the track index is invalid
        if (trackIndex < 0)
        {
            // Do nothing
            return;
        } // if

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    /**
     * Adds menu items to the context menu after the long-click context menu is
     * created and before it is shown.
     *
     * @param menu The menu being created.
     * @param position The location of the AudioItem to which the menu applies.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
        int position)
    {
        // If the playlist exists and contains the specified position
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Get the AudioItem from the playlist
            AudioItem item = playlist.getItem(position);

            // If the AudioItem exists
            if (item != null)
            {
                // Set the header title to the AudioItem title
                menu.setHeaderTitle(item.title);

                // Add the get info menu item
                menu.add(KEY_GET_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } // if
            // Otherwise, the item doesn’t exist in the list
            else
            {
                // A position inside the list that has no item still gets a menu, under a generic
                // header and without the track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // else

            // If setting ringtones is enabled
            if (ringtoneMenuEnabled)
            {
                // Add the set ringtone menu items
                if (hasTelephony())
                {
                    // The ringtone entry also needs a phone radio, per hasTelephony. Each item's
                    // id is the row position and its group is the command.
                    menu.add(KEY_RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                } // if
            } // if

            // If setting the notification sound is enabled
            if (notificationMenuEnabled)
            {
                menu.add(KEY_NOTIFICATION_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            } // if

            // If setting alarm sound is enabled
            if (alarmMenuEnabled)
            {
                menu.add(KEY_ALARM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            } // if

            // If sharing a track is enabled
            if (shareMenuEnabled)
            {
                // Add the shared menu item
                menu.add(
                    KEY_SHARE_AUDIO_ITEM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            } // if
        } // if
    } // onCreateTrackContextMenu

    /**
     * Handles a context menu item click for a list item.
     *
     * @param item The context menu item that was clicked.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the row position and group ids carry the command, as added in
        // onCreateTrackContextMenu. An id of -1 does not come from these row menus and goes to the
        // superclass.
        int trackIndex = item.getItemId();

        // If the item ID is -1
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        } // if

        int groupId = item.getGroupId();

        // If the item is the track info item
        if (groupId == KEY_GET_INFO_CONTEXT_MENU_GROUP)
        {
            // If a playlist is active
            if (playlist != null)
            {
                // Get the item from the playlist
                AudioItem rowItem = playlist.getItem(trackIndex);

                // If the item exists
                if (rowItem != null)
                {
                    rowItem.type.isLiveStream();

                    // Save the item
                    pendingTrackItem = rowItem;

                    // Show the progress dialog, which starts getting the info
                    showDialog(KEY_GETTING_TRACK_INFO_DIALOG_ID);
                } // if
            } // if

            // Track info claims the selection even when there is no playlist or no item at that
            // row.
            return true;
        } // if

        switch (groupId)
        {
            case KEY_RINGTONE_CONTEXT_MENU_GROUP:

                // If setting ringtones is enabled
                if (ringtoneMenuEnabled)
                {
                    // If the app has the required permission
                    if (canWriteSettings())
                    {
                        // When the app may write settings, the request moves on to the storage
                        // permission step. Otherwise the user is first asked to grant
                        // write-settings access on the system screen.
                        requestSetAsPermission(
                            KEY_SET_RINGTONE_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // if
                    // Otherwise, if app doesn’t have the permission
                    else
                    {
                        // Issue an alert that permission is needed
                        requestWriteSettingsPermission(
                            KEY_SET_RINGTONE_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // else
                } // if

                break;
            case KEY_NOTIFICATION_CONTEXT_MENU_GROUP:

                // If setting the notification sound is enabled
                if (notificationMenuEnabled)
                {
                    // If the app has the required permission
                    if (canWriteSettings())
                    {
                        requestSetAsPermission(
                            KEY_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // if
                    // Otherwise, if app doesn’t have the permission
                    else
                    {
                        // Issue an alert that permission is needed
                        requestWriteSettingsPermission(
                            KEY_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // else
                } // if

                break;
            case KEY_ALARM_CONTEXT_MENU_GROUP:

                // If setting alarm sound is enabled
                if (alarmMenuEnabled)
                {
                    // If the app has the required permission
                    if (canWriteSettings())
                    {
                        requestSetAsPermission(
                            KEY_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // if
                    // Otherwise, if app doesn’t have the permission
                    else
                    {
                        // Issue an alert that permission is needed
                        requestWriteSettingsPermission(
                            KEY_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                            trackIndex);
                    } // else
                } // if

                break;
            case KEY_SHARE_AUDIO_ITEM_CONTEXT_MENU_GROUP:

                // If sharing a track is enabled
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    // If there is a playlist
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem =
                            playlist.getItem(trackIndex);

                        // If an item was selected
                        if (selectedItem != null)
                        {
                            // Get the "now playing" text
                            String title = getNowPlayingText(selectedItem);

                            // If there was no now playing text
                            if (title.length() == 0)
                            {
                                // Set the text to the app name
                                title = getString(
                                    R.string.listening_to, AppInfo.getAppName(this, appId));
                            } // if

                            // Create a new Intent to share the selected item
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } // if
                        // Otherwise, the item was not found
                        else
                        {
                            // Notify the user of the error
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        } // else
                    } // if
                    // Otherwise, the playlist doesn’t exist
                    else
                    {
                        // Notify the user of the error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // else

                    // If the share intent was created
                    if (shareIntent != null)
                    {
                        // Start the Intent
                        startActivity(shareIntent);
                    } // if
                } // if

                break;
            case KEY_DOWNLOAD_AND_PLAY_MENU_GROUP:

                // If a playlist is active
                if (playlist != null)
                {
                    // Get the item from the playlist
                    AudioItem rowItem = playlist.getItem(trackIndex);

                    // If the item exists and can be downloaded
                    if (rowItem != null &&
                        rowItem.isCacheable() &&
                        !rowItem.type.isLiveStream())
                    {
                        // Two fresh ids come from IdGenerator: one for the play intent, one
                        // for the load intent. With flags 0, PendingIntent.getService returns an
                        // existing PendingIntent, with its old extras, when the intent and request
                        // code match an earlier one. New codes keep this track index and title
                        // from being replaced.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = rowItem.title;
                        PendingIntent onDownloaded;

                        // The play intent runs after the download finishes. It carries what the
                        // service needs to find the list on its own: track index, playlist id,
                        // manager prefix, and a pending intent that reloads the saved playlist
                        // file.
                        Intent intent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.audio.action.PLAY", null, this,
                            AudioService.class);

                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX",
                            trackIndex);

                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYER_TYPE",
                            0);

                        // If the playlist exists
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_ID", currentPlaylist.id);
                        } // if

                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio380132_PlaylistManager.getActionPrefix());

                        // If the track title is valid
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TITLE",
                                trackTitle);
                        } // if

                        // Get the intent to load the playlist
                        Intent playlistLoadIntent =
                            Audio380132_PlaylistManager.createLoadIntent(this,
                                "Audio380132_playlist.json");

                        intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                            IdGenerator.next(),
                            playlistLoadIntent, 0));

                        // Create a pending intent from the intent
                        onDownloaded = PendingIntent.getService(this, requestId, intent, 0);

                        // If the Audio Service intent is valid
                        if (onDownloaded != null)
                        {
                            // If the file cache service is running
                            if (cacheService != null)
                            {
                                // Download the file and play it afterwards
                                cacheService.enqueueDownload(rowItem.uri, false, true, onDownloaded);
                            } // if
                            // Otherwise, if the file cache isn’t running
                            else
                            {
                                // Create an intent to download the file and play it afterwards
                                Intent downloadIntent = new Intent("com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                // Add the URI to the intent
                                downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI",
                                    rowItem.uri);

                                // Without a bound cache service the download is requested by
                                // starting AudioCacheService. It gets the URI, AUTOPLAY set to
                                // true and the pending play intent.
                                downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY_INTENT",
                                    onDownloaded);

                                // Start processing the download file intent
                                startService(downloadIntent);
                            } // else

                            getEventName();
                            getActivityTitleForAnalytics();
                        } // if
                        // Otherwise, if the Audio Service intent is null
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } // else
                    } // if
                } // if

                break;
            case KEY_DOWNLOAD_MENU_GROUP:

                // If a playlist is active
                if (playlist != null)
                {
                    // Get the item from the playlist
                    AudioItem rowItem = playlist.getItem(trackIndex);

                    // If the item exists and can be downloaded
                    if (rowItem != null &&
                        rowItem.isCacheable() &&
                        !rowItem.type.isLiveStream())
                    {
                        // If the cache service exists
                        if (cacheService != null)
                        {
                            // Download the file
                            cacheService.download(rowItem.uri);
                        } // if
                        // Otherwise, if the cache service doesn’t exist
                        else
                        {
                            // Create an intent to download the file
                            Intent intent = new Intent(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            // Add the URI to the intent
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI",
                                rowItem.uri);

                            // Don’t play the file after it downloads
                            intent.putExtra(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.AUTOPLAY", false);

                            // Start processing the intent
                            startService(intent);
                        } // else
                    } // if
                } // if

                break;
            case KEY_CANCEL_DOWNLOAD_MENU_GROUP:

                // If a playlist is active and the cache service exists
                if (playlist != null && cacheService != null)
                {
                    // Get the item from the playlist
                    AudioItem rowItem = playlist.getItem(trackIndex);

                    // If the item exists
                    if (rowItem != null)
                    {
                        // Cancel the download
                        cacheService.cancelDownload(rowItem.uri);
                    } // if
                } // if

                break;
            case KEY_PLAY_MENU_GROUP:
            case KEY_PLAY_CONTEXT_MENU_GROUP:

                // Play the track in the row selected
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case KEY_PAUSE_CONTEXT_MENU_GROUP:

                // If the player is playing the selected track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    // Cancel auto play
                    audioService.startIndex = 0;
                    // Only the row that is the service's current track in this list can be paused
                    // or stopped from its menu. startIndex and autoplay are reset before the intent
                    // is sent.
                    audioService.setAutoPlay(false);

                    // Create a pause intent
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());

                    // Start the pause intent
                    startService(pauseIntent);
                } // if

                break;
            case KEY_STOP_CONTEXT_MENU_GROUP:

                // If the player is playing the selected track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    // Cancel auto play
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Create a stop intent
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());

                    // Start the stop intent
                    startService(stopIntent);
                } // if

                break;
            case KEY_RESET_MENU_GROUP:

                // Reset rewinds a track. The live player seeks to 0 when the row is the service's
                // current track of this list. The cache's stored position for the row's URI goes
                // to 0 whenever a cache service exists. Rows are rebound only if one of these
                // happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // If the player is playing the selected track
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        // Cancel auto play and rewind
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        } // if

                        changed = true;
                    } // if
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        changed = true;
                    } // else if

                    // If the position was reset
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        } // if
                    } // if
                } // if

                break;
            case KEY_DELETE_MENU_GROUP:

                // If a playlist is active
                if (playlist != null)
                {
                    // Get the item from the playlist
                    AudioItem rowItem = playlist.getItem(trackIndex);

                    // If the item exists
                    if (rowItem != null)
                    {
                        // If the cache service exists
                        if (cacheService != null)
                        {
                            // Delete the file
                            cacheService.deleteCachedFile(rowItem.uri);
                        } // if
                        // Otherwise, ask the cache service to delete it
                        else
                        {
                            // With no bound cache service, the delete is sent as an intent that
                            // starts AudioCacheService.
                            Intent deleteIntent = new Intent(
                                "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.extra.FROM_URI",
                                rowItem.uri);

                            startService(deleteIntent);
                        } // else
                    } // if
                } // if

                break;
            default:

                // Unknown groups are passed on. Every group handled above returns true, even when
                // its menu setting is off or nothing could be done.
                return super.onContextItemSelected(item);
        } // switch

        return true;
    } // onContextItemSelected



    /*
     * Private methods
     */

    private void applyThemeColors(int themeColor)
    {
        // If there is no theme color
        if (themeColor == -1)
        {
            // Get the toolbar theme
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

            // If there is a toolbar theme
            if (toolbarTheme != 0)
            {
                // Get the theme color from the theme attribute
                activeColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            } // if
        } // if
        // Otherwise, if there is a theme color
        else
        {
            // Use the color for the active icons
            activeColor = themeColor;
        } // else

        // Use default (active) color for inactive icons
        {
            // Set the default
            inactiveColor = activeColor;

            // Get the toolbar theme
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this,
                R.attr.toolbar_theme);

            // If there is a toolbar theme
            if (toolbarTheme != 0)
            {
                // Get the inactive color from the theme
                inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
            } // if
        }

        // Get the play button
        ImageView playImageView = (ImageView)findViewById(R.id.play);

        // If the image view exists
        if (playImageView != null)
        {
            // Tint the images to the theme color
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the pause button
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        // If the image view exists
        if (pauseImageView != null)
        {
            // Tint the images to the theme color
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the now playing text view
        TextView titleText = (TextView)findViewById(R.id.track_title);

        // If the text view exists
        if (titleText != null)
        {
            // Set the view colors
            titleText.setTextColor(activeColor);
        } // if

        // Get the current time view
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        // If the current time view exists
        if (currentTimeText != null)
        {
            // Set the view colors
            currentTimeText.setTextColor(activeColor);
        } // if

        // Get the prev button
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        // If the image view exists
        if (prevImageView != null)
        {
            // Tint the images to the theme color
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the next button
        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        // If the image view exists
        if (nextImageView != null)
        {
            // Tint the images to the theme color
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the shuffle button
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);

        // If the image view exists
        if (shuffleImageView != null)
        {
            // Tint the images to the inactive color
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the repeat button
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        // If the image view exists
        if (repeatImageView != null)
        {
            // Tint the images to the inactive color
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Get the total time view
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        // If the total time view exists
        if (totalTimeText != null)
        {
            // Set the view colors
            totalTimeText.setTextColor(activeColor);
        } // if
    } // applyThemeColors

    /**
     * Builds share text from a track. The title comes first, then artist, album and year in
     * parentheses joined by ", ", then the web URI. Example: title "T", artist "A", no album, year
     * "Y" and web URI "u" give "T (A, Y) u". Album "B" alone gives "T (B)". With no title, the URI
     * alone is used. The result always goes through listening_to, even for a null item.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        // If the item exists
        if (item != null)
        {
            String title = item.title;

            // If the track title exists and has text
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // If either artist, album, or year are supplied
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the title
                    title += " (";

                    // Append relevant items
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        } // if

                        if (hasYear)
                        {
                            title += ", " + year;
                        } // if
                    } // if
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        } // if
                    } // else if
                    else
                    {
                        if (hasYear)
                        {
                            title += year;
                        } // if
                    } // else

                    // Append a close parentheses
                    title += ")";
                } // if

                // If the item has a URI to share
                if (item.isShareable())
                {
                    // If text already exists
                    if (title.length() > 0)
                    {
                        // title is non-empty at this point, so the space always goes in.
                        title += " ";
                    } // if

                    title += item.uri;
                } // if

                nowPlayingText = title;
            } // if
            else
            {
                String uri = item.uri;

                // If the item has a URI with text
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                } // if
            } // else
        } // if

        // Prepend listening to, unless empty
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        } // if

        return nowPlayingText;
    } // getNowPlayingText

    /**
     * Gets the event name for analytics.
     *
     * @return The event name.
     */
    private static String getEventName()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // getEventName

    /**
     * The modes live in a preferences file named after PREFS_NAME. The list position uses this activity's
     * getPreferences file instead, and the two stores are separate.
     */
    private SharedPreferences getModePreferences()
    {
        // Get preferences
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    } // getModePreferences

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;

        // If preferences exist
        prefs = getModePreferences();

        if (prefs != null)
        {
            // The default is OFF, so with preferences present the mode is never null and the
            // fallbacks below run only without a preferences object. A stored name that is not a
            // RepeatMode makes valueOf throw.
            String v = prefs.getString(
                KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(v);
        } // if

        // If there are no preferences to read
        if (repeatMode == null)
        {
            // If a playlist is active
            if (playlist != null)
            {
                // Use the repeat mode from the list
                repeatMode = playlist.repeatMode;
            } // if
            // Otherwise, if an audio service exists
            else if (audioService != null)
            {
                // Use the repeat mode from the service
                repeatMode = audioService.getRepeatMode();
            } // else if
            else
            {
                // Default to off
                repeatMode = Playlist.RepeatMode.OFF;
            } // else
        } // if

        return repeatMode;
    } // getRepeatMode

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;

        // If preferences exist
        prefs = getModePreferences();

        if (prefs != null)
        {
            // The default is SEQUENTIAL; the same rules as getRepeatMode apply.
            String v = prefs.getString(KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(v);
        } // if

        // If there are no preferences to read
        if (shuffleMode == null)
        {
            // If a playlist is active
            if (playlist != null)
            {
                // Use the shuffle mode from the list
                shuffleMode = playlist.shuffleMode;
            } // if
            // Otherwise, if an audio service exists
            else if (audioService != null)
            {
                // Use the shuffle mode from the service
                shuffleMode = audioService.getShuffleMode();
            } // else if
            else
            {
                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } // else
        } // if

        return shuffleMode;
    } // getShuffleMode

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:

                resourceId = R.string.alarm_sound;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:

                resourceId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_RINGTONE:

                resourceId = R.string.ringtone;

                break;
            default:

                // Only the three RingtoneManager types above are accepted, and callers in this
                // class pass nothing else.
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        } // switch

        typeName = getString(resourceId);

        return typeName;
    } // getRingtoneTypeName

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist audioServicePlaylist = null;

        // If there is a playlist
        if (playlist != null)
        {
            // shuffle() runs every time SHUFFLE is chosen, even when the list is already in
            // shuffle mode.
            playlist.shuffleMode = shuffleMode;

            // If the shuffled was selected
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            } // if
        } // if

        // If the service exists
        if (audioService != null)
        {
            // Get the service’s playlist
            audioServicePlaylist = audioService.getPlaylist();
        } // if

        // If the audio service playlist exists
        if (audioServicePlaylist != null)
        {
            boolean needsShuffle;

            // The service's list may be another object or this very one, since onServiceConnected
            // can adopt the service's instance. containsSameTracks keeps one object from being
            // shuffled twice.
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist unless it was already shuffled above
            needsShuffle = ((playlist != null) ? !audioServicePlaylist.containsSameTracks(playlist) : true);

            // If the shuffled was selected
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && needsShuffle)
            {
                audioServicePlaylist.shuffle();
            } // if
        } // if

        // Update the indicator
        updateShuffleIndicator(shuffleMode);

        // Save the preference
        {
            // Get shared preferences
            SharedPreferences prefs = getModePreferences();

            if (prefs != null)
            {
                // commit() writes synchronously on the calling thread.
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    // Set the playlist mode preference
                    prefsEditor.putString(
                        KEY_PLAYLIST_MODE, shuffleMode.name());

                    // Commit changes
                    prefsEditor.commit();
                } // if
            } // if
        }

        // If the toast message isn’t null and isn’t empty
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        } // if
    } // setShuffleMode

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            // The mode is set on the service even when it holds another list.
            audioService.setRepeatMode(repeatMode);
        } // if

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        } // if

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Save the preference
        {
            // Get shared preferences
            SharedPreferences prefs = getModePreferences();

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    // Set the repeat mode preference
                    prefsEditor.putString(
                        KEY_REPEAT_MODE, repeatMode.name());

                    // Commit changes
                    prefsEditor.commit();
                } // if
            } // if
        }

        // If the toast message isn’t null and isn’t empty
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        } // if
    } // setRepeatMode

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        android.support.v7.app.AlertDialog dialog;

        builder = new android.support.v7.app.AlertDialog.Builder(this);

        dialog = builder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).
            setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create();

        // Open the dialog box
        dialog.show();
    } // showConfirmDialog

    /**
     * isPlaying alone is not enough: the pause button shows only while the service also holds this
     * playlist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // Whether this playlist is the one being played
        boolean playingThisPlaylist = isPlaying &&
            isPlayingCurrentPlaylist();

        // If the play button doesn’t exist yet
        if (playButton == null)
        {
            // Get the play button
            playButton = (ImageButton)findViewById(R.id.play);
        } // if

        // If the play button exists
        if (playButton != null)
        {
            // If this playlist is playing
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            } // if
            // Otherwise, show the play button
            else
            {
                playButton.setVisibility(View.VISIBLE);
            } // else
        } // if

        // If the pause button doesn’t exist yet
        if (pauseButton == null)
        {
            // Get the pause button
            pauseButton = (ImageButton)findViewById(R.id.pause);
        } // if

        // If the pause button exists
        if (pauseButton != null)
        {
            // If this playlist is playing
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } // if
            // Otherwise, hide the pause button
            else
            {
                pauseButton.setVisibility(View.GONE);
            } // else
        } // if
    } // updatePlayButtons

    /**
     * requestCode is one of the KEY_SET_*_PERMISSION_REQUEST_CODE values, not a RingtoneManager
     * type. It is stored as pendingRequestCode and sent as the storage permission request code,
     * and onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private void requestSetAsPermission(int requestCode, int trackIndex)
    {
        // Save the pending data in case permission is granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If the app needs permission to write to storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // If required to show a rationale for needing the permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // This is the rationale path. The positive button requests the permission using
                // the code saved in pendingRequestCode. Any other button, or cancelling, drops
                // the pending request.
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Reset the pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            case DialogInterface.BUTTON_POSITIVE:

                                // Issue a permission request
                                ActivityCompat.requestPermissions(Audio380132.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);

                                break;
                            default:

                                // Reset the pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        } // switch
                    } // onClick

                } // OnClickListener

                ;

                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset the pending permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    } // onCancel

                } // OnCancelListener

                ;

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } // if
            // Otherwise, no rationale is needed
            else
            {
                // Issue a permission request
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            } // else
        } // if
        // Otherwise, if the app has permission to write to storage
        else
        {
            // The storage permission is already held, so the sound is set at once and the pending
            // request cleared.
            switch (requestCode)
            {
                case KEY_SET_RINGTONE_PERMISSION_REQUEST_CODE:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case KEY_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case KEY_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
                default:

                    break;
            } // switch

            // Reset the pending permission request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } // else
    } // requestSetAsPermission

    /**
     * The settings screen opened here returns through onActivityResult with
     * KEY_REQUEST_CODE_WRITE_SETTINGS. There the saved code and track are picked up again and sent
     * back through requestSetAsPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save the pending data in case permission is granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_NEGATIVE:

                        // Reset the pending permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent settingsIntent;

                        // Create an intent to the write settings activity
                        settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app rather than
                        // the general list.
                        settingsIntent.setData(Uri.parse("package:com.Calvitro.DJMAAFKANLAHOFFLINE"));

                        startActivityForResult(settingsIntent,
                            KEY_REQUEST_CODE_WRITE_SETTINGS);

                        break;
                    default:

                        // Reset the pending permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                } // switch
            } // onClick

        } // OnClickListener

        ;

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Reset the pending permission request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // onCancel

        } // OnCancelListener

        ;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    } // requestWriteSettingsPermission

    private void showToast(String message)
    {
        // A single Toast is reused, so a new message replaces the text on screen instead of
        // queueing another toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Create an empty toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // if

            // If the toast exists
            if (toast != null)
            {
                // Set the message and show the toast
                toast.setText(message);
                toast.show();
            } // if
        } // if
    } // showToast

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service plays the same list.
     *
     * @param newPlaylist The playlist that was loaded.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the audio service and the new playlist exist
        if (audioService != null && newPlaylist != null)
        {
            // In both places that call this, the field playlist is set to newPlaylist just before
            // the call, so inside this method playlist and newPlaylist are the same object. The
            // matches check below therefore compares the service's list with the newly
            // loaded one.
            Playlist servicePlaylist = audioService.getPlaylist();

            // If the service has a playlist
            if (servicePlaylist != null)
            {
                // There are three outcomes here. If the service list equals the new one, only the
                // playback state is copied. If it is not equal but isSameAs holds, the
                // service's current track is also carried into the new list. For any other list
                // the method returns and leaves the service untouched.
                Playlist.prepare();

                // If the service playlist isn't the current playlist
                if (!servicePlaylist.matches(playlist))
                {
                    // If the service playlist isn't the same as the new one
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // The service is on a different playlist. Returning here keeps it on that
                        // list and copies no state. Note that setPlaylist is skipped as well.
                        return;
                    } // if

                    // The service's own index is used only when it is set and the item at that
                    // index is the item the service reports as current. Otherwise the playing item
                    // is searched for in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the current index doesn't match the item the service plays
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Find the playing item in the new playlist
                        if (currentItem != null)
                        {
                            // The search tries the item first, then the URI. Example: the service
                            // plays URI X at index 4 of its list, and the reloaded list holds X at
                            // index 6. The lookup yields 6, and that becomes the new list's
                            // current index.
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            } // if
                        } // if
                        else
                        {
                            // With no current item in the service there is nothing to match, so no
                            // index is carried over.
                            currentIndex = -1;
                        } // else
                    } // if

                    // If the index is valid in the new playlist
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        // An index of -1, or one past the end of the new list, leaves the new
                        // list's own current index unchanged.
                        newPlaylist.setCurrentIndex(currentIndex);
                    } // if
                } // if

                // This is copied whenever the service already had a playlist, including the equal
                // case. The list then reports the same playing, paused or stopped state as the
                // service before the hand-over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            } // if

            // This is reached when the service had no playlist or one matching the new list.
            // startIndex goes back to 0 on every hand-over, as it does elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        } // if
    } // syncServicePlaylist

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone radio.
        hasTelephony = (telephonyManager == null ||
            telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    } // hasTelephony

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no write-settings permission to check, so it counts as
        // granted.
        boolean canWriteSettings = true;

        // If this is Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // If the app doesn’t have the permission
            if (! android.provider.Settings.System.canWrite(this))
            {
                canWriteSettings = false;
            } // if
        } // if

        return canWriteSettings;
    } // canWriteSettings

    private void expandPlaylist()
    {
        // Create an intent for the Playlist Manager
        Intent expandIntent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio380132_PlaylistManager.class);

        // The manager gets a list built here through its static setter before the EXPAND intent.
        // Shuffle, repeat and owner come from this screen.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        // Must match the path used when building the list in onCreate.
        expander.folder = "Audio380132/playlist_845055_417767_380132";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio380132_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio380132_track_files);
        expandIntent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio380132_track_titles);
        expandIntent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio380132_track_descriptions);
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio380132_track_types);

        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            "Audio380132_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        expandIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding the playlist
        startService(expandIntent);

        // Show progress UI
        showRefreshMenuProgress();
    } // expandPlaylist

    private void savePlaylist()
    {
        // Create an intent for the playlist manager
        Intent saveIntent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.action.SAVE",
            null, Audio380132.this, Audio380132_PlaylistManager.class);

        // The list goes to the manager through its static setter, which must happen before the
        // SAVE intent is started.
        saveIntent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            "Audio380132_playlist.json");

        // Give the manager the playlist to save
        Audio380132_PlaylistManager.setCurrentPlaylist(playlist);

        // Start saving the playlist
        startService(saveIntent);
    } // savePlaylist

    private void loadPlaylist(final long maxAge)
    {
        // Create an intent for the playlist manager
        Intent loadIntent = new Intent(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.Audio380132.PlaylistManager.action.LOAD",
            null, Audio380132.this,
            Audio380132_PlaylistManager.class);

        loadIntent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.FILENAME",
            "Audio380132_playlist.json");

        // maxAge is in milliseconds. Callers here pass one day (86400000) or 0.
        loadIntent.putExtra(
            "com.Calvitro.DJMAAFKANLAHOFFLINE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start getting the playlist
        startService(loadIntent);
    } // loadPlaylist

    /**
     * Creates the adapter on the first call; later calls only swap its playlist. It then scrolls
     * to the saved row and, when both a playlist and the service exist, serves pending auto-play
     * requests.
     */
    private void refreshAdapter()
    {
        // If there is no recycler view
        if (recyclerView == null)
        {
            return;
        } // if

        // If there is no adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once. Later calls keep it and only replace its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio380132));
        } // if
        // Otherwise, there is an adapter
        else
        {
            // Reset the adapter data set
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            } // if
        } // else

        // Set the scroll index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Restores the row saved by savePlaylistPosition, or 0 when none was saved.
            int itemIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            // If the current layout manager exists
            if (layoutManager != null)
            {
                // Scroll to the saved position
                layoutManager.scrollToPosition(itemIndex);
            } // if
        } // if

        // If there is a playlist
        if (playlist != null)
        {
            // If there is an audio service
            if (audioService != null)
            {
                // If there is a track index to start playing
                if (autoPlayTrackIndex >= 0)
                {
                    // Assume the player is not playing this queue
                    boolean isPlayingExistingQueue = false;

                    // If the service is playing this queue
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        isPlayingExistingQueue = true;
                    } // if

                    // If the player is stopped or paused on another queue
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingExistingQueue))
                    {
                        // Auto play the selected track
                        playTrackAt(autoPlayTrackIndex);
                    } // if

                    // The explicit track is tried only once; the index is cleared whether or not
                    // it played. Playback starts only when the service is stopped, or paused on
                    // another list. Active playback of any list, and a pause on this list, are
                    // never interrupted.
                    autoPlayTrackIndex = -1;
                } // if
                // Otherwise, if a pending play request exists
                else if (autoPlayPending)
                {
                    // Assume the player is not playing this queue
                    boolean isPlayingExistingQueue = false;

                    // If the service is playing this queue
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        isPlayingExistingQueue = true;
                    } // if

                    // If the player is stopped or paused on another queue
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingExistingQueue))
                    {
                        // Auto play the first track
                        playTrackAt(0);
                    } // if
                } // else if

                // autoPlayPending is spent as soon as a playlist and the service both exist,
                // whether or not anything played. Without the service both requests stay set for
                // onServiceConnected.
                autoPlayPending = false;
            } // if
        } // if
    } // refreshAdapter

    /**
     * Saves the list position and the current playing state.
     */
    private void savePlaylistPosition()
    {
        // If the current layout manager exists
        if (layoutManager != null)
        {
            // Get the first completely visible item
            int firstScrolledItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            // If there is no such item
            if (firstScrolledItem == RecyclerView.NO_POSITION)
            {
                // Use the first item
                firstScrolledItem = 0;
            } // if

            // Get shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            // Stores the first fully visible row, or 0 when no row is fully visible, together with
            // the list's playback state and current index, in this activity's preferences.
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    // Save the first visible element
                    prefsEditor.putInt(KEY_LIST_INDEX, firstScrolledItem);

                    // If the playlist exists
                    if (playlist != null)
                    {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    } // if

                    // Commit changes
                    prefsEditor.commit();
                } // if
            } // if
        } // if
    } // savePlaylistPosition

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Get the shuffle indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        // If the shuffle indicator exists
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:

                    // Set the image
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:

                    // SHUFFLE only changes the tint and keeps the drawable that was set before.
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:

                    // Set the image
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            } // switch
        } // if
    } // updateShuffleIndicator

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Get the repeat mode indicator
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        // If the indicator exists
        if (repeatIndicator != null)
        {
            // Set the indicator based on the repeat mode
            switch (repeatMode)
            {
                case OFF:

                    // Set the image
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:

                    // Set the image
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:

                    // Set the image
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:

                    // Set the image
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            } // switch
        } // if
    } // updateRepeatIndicator

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // updateModeIndicators

    /**
     * Looks the seek bar up again on every call, which brings it back after onStop cleared it.
     * When the service does not hold this list, everything resets to 0:00 and "no track".
     */
    private void updateSeekBarAndControls()
    {
        String timeText;

        // Get the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // If the seek bar exists
        if (seekBar != null)
        {
            // If the audio service isn't playing the current playlist
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                // Disable the seek bar
                seekBar.setEnabled(false);

                // Reset the seek bar
                seekBar.setProgress(0);

                // Show the play button
                updatePlayButtons(false);

                // Reset times
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update status
                setTrackTitleText(getString(R.string.no_track));

                hideStatusBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
            // Otherwise, the service plays the current playlist
            else
            {
                // The seek bar's range is the service's duration. While playing, progressUpdater
                // is scheduled one second out and then keeps itself going.
                int seekProgress;

                // Enable the seek bar
                seekBar.setEnabled(true);

                // If the audio service has a prepared track
                if (audioService.hasTrack())
                {
                    // Set the seek bar range
                    seekBar.setMax(audioService.getDuration());

                    // Update status, if any
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Update status
                        setTrackTitleText(audioService.getNowPlayingText());
                    } // if

                    // The title above is replaced only when there is no cached view, no status, or
                    // the status reads "no track", so an error or other message stays. A position
                    // of -1 means unknown and shows as 0:00.
                    seekProgress = audioService.getPosition();

                    if (seekProgress != -1)
                    {
                        seekBar.setProgress(seekProgress);
                        timeText = TimeFormatter.format(seekProgress);
                    } // if
                    else
                    {
                        // Reset the seek bar
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    } // else

                    setCurrentTimeText(timeText);

                    seekProgress = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    timeText = (seekProgress != -1) ? TimeFormatter.format(seekProgress) : "0:00";
                    setTotalTimeText(timeText);

                    // If the service is playing
                    if (audioService.isPlaying())
                    {
                        // Update the progress every second
                        seekBar.postDelayed(
                            progressUpdater, 1000L);
                    } // if
                } // if
                else
                {
                    // Reset the seek bar
                    seekBar.setProgress(0);
                } // else

                // Seek when the user moves the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        // A drag seeks the player only while the service holds this list. The time
                        // text follows the thumb either way.
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser)
                        {
                            // If the user is moving the seek bar
                            if (fromUser && audioService != null)
                            {
                                // If the current Music Service is playing the current playlist
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                } // if

                                // Update the views
                                setCurrentTimeText(TimeFormatter.format(progress));
                            } // if
                        } // onProgressChanged

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        } // onStartTrackingTouch

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        } // onStopTrackingTouch

                    } // OnSeekBarChangeListener()

                    );

                // Show or hide the play button
                updatePlayButtons(audioService.isPlaying());
            } // else
        } // if
    } // updateSeekBarAndControls

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetSeekBar()
    {
        // If there is no current SeekBar
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        } // if

        // Reset the seek bar
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        } // if

        setCurrentTimeText("0:00");
    } // resetSeekBar

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds this screen's playlist, whether it is playing, paused or
        // stopped. It does not mean audio is actually playing.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    } // isPlayingCurrentPlaylist

    /**
     * Checks whether a cached file exists in storage.
     *
     * @param filename The cached file name.
     * @return true if the file exists.
     */
    private boolean cachedFileExists(String filename)
    {
        // False without a cache service or a file name. Otherwise checks the path the cache
        // service gives for that name.
        return cacheService != null && filename != null && filename.length() > 0 &&
            new File(cacheService.getFilePath(filename)).exists();
    } // cachedFileExists

    private void setCurrentTimeText(String text)
    {
        // If the current time view does not exist
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        } // if

        // If the current time view exists
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        } // if
    } // setCurrentTimeText

    private void setTotalTimeText(String text)
    {
        // If the total time view does not exist
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        } // if

        // If the total time view exists
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        } // if
    } // setTotalTimeText

    /**
     * Sets a track as the ringtone, notification sound or alarm sound by
     * starting SetRingtoneService.
     *
     * @param trackIndex The index of the track to set.
     * @param ringtoneType The RingtoneManager type to set.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Get the state of the external storage device
        String state = Environment.getExternalStorageState();

        // If the storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // If there is a playlist
            if (playlist != null)
            {
                // Any sound needs mounted external storage. An index outside the list gives the
                // "could not get item" toast rather than an exception.
                boolean inRange = playlist.isValidIndex(trackIndex);
                AudioItem selectedItem = (inRange) ? playlist.getItem(trackIndex) : null;

                // If the item exists
                if (selectedItem != null)
                {
                    // If the item is a live stream
                    if (selectedItem.type.isLiveStream())
                    {
                        // Give the user an alert
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } // if
                    // Otherwise, if it isn’t a live stream
                    else
                    {
                        // If the device has no telephony and trying to set a ringtone
                        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // A ringtone is refused on devices without telephony; notification and
                            // alarm sounds are not.
                            Toast.makeText(Audio380132.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } // if
                        // Otherwise, if the ringtone type can be set
                        else
                        {
                            // Create an intent for SetRingtoneService
                            Intent intent = new Intent(Audio380132.this, SetRingtoneService.class);

                            // Pass in the item to set
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_ITEM", selectedItem);

                            // Pass the asset folder
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            // Pass the ringtone type
                            intent.putExtra("com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // Start the service
                            startService(intent);
                        } // else
                    } // else
                } // if
                // Otherwise, if the item doesn’t exist
                else
                {
                    // Notify the user of the error
                    Toast.makeText(Audio380132.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                } // else
            } // if
            // Otherwise, if the playlist doesn’t exist
            else
            {
                // Notify the user of the error
                Toast.makeText(Audio380132.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
        } // if
        // Otherwise
        else
        {
            // Give the user an alert
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } // else
    } // setAsRingtone

    /**
     * Sets the list's index before asking the adapter for the item at that index. It then hands
     * the list to the service and starts that track. Nothing plays without a service or an adapter
     * item at the index.
     */
    private void playTrackAt(int trackIndex)
    {
        AudioItem selectedItem = null;

        // If there is a playlist
        if (playlist != null)
        {
            // Change to the user-selected index
            playlist.setCurrentIndex(trackIndex);
        } // if

        // Assumes recyclerView exists, as set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(trackIndex);
        } // if

        // If the item exists and the service is running
        if (selectedItem != null && audioService != null)
        {
            // Give the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startServiceIntent = new Intent(
                audioService.getPlayAction(), null, Audio380132.this,
                audioService.getClass());

            startServiceIntent.putExtra(
                "com.Calvitro.DJMAAFKANLAHOFFLINE.extra.TRACK_INDEX", trackIndex);

            startService(startServiceIntent);

            // Clear the cached value
            trackTitleView = null;

            // If the service isn’t bound yet
            if (! serviceBound)
            {
                // Set the flag indicating the service is binding
                serviceBinding = true;

                // Bind to the music service
                bindService(startServiceIntent,
                    playerConnection, BIND_AUTO_CREATE);

                // When not yet bound, the start intent doubles as the bind intent. The controls
                // are then updated by onServiceConnected instead of here.
                return;
            } // if

            // Update the seek bar and controls
            updateSeekBarAndControls();
        } // if
    } // playTrackAt

    /**
     * Starts blinking the current time.
     */
    private void startStatusBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        } // if
    } // startStatusBlink

    private void hideStatusBlink()
    {
        // If the blinker and the current time view exist
        if (timeBlinker != null && currentTimeView != null)
        {
            // Blinking stops only when the current time view exists; setCurrentTimeText looks that
            // view up lazily.
            timeBlinker.stop();

            // Show the current time
            currentTimeView.setVisibility(View.VISIBLE);
        } // if
    } // hideStatusBlink

    private void setTrackTitleText(String newText)
    {
        // Stored even when the view is missing, so onSaveInstanceState keeps the latest text.
        statusText = newText;

        // If the status view does not exist
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        } // if

        // If the status View exists
        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        } // if
    } // setTrackTitleText

    private boolean isDifferentFromLastHtml(String currentHtml)
    {
        // A null value never counts as different.
        return (currentHtml != null && !currentHtml.equals(lastHtml));
    } // isDifferentFromLastHtml

    /**
     * Shows an indeterminate progress indicator in the menu.
     *
     * If the menu is not available yet, this sets a flag so that
     * onCreateOptionsMenu() will start the progress animation.
     */
    private void showRefreshMenuProgress()
    {
        // If the refresh menu item exists
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            // Clear the animation flag
            showRefreshProgress = false;
        } // if
        // Otherwise, if the menu isn’t available yet
        else
        {
            // Set the flag to animate the menu item once it is available
            showRefreshProgress = true;
        } // else
    } // showRefreshMenuProgress

    /**
     * Hides the indeterminate progress indicator in the menu.
     */
    private void hideRefreshMenuProgress()
    {
        // If the refresh menu item exists
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        } // if

        // Clear the flag that starts the progress animation
        showRefreshProgress = false;
    } // hideRefreshMenuProgress

    /*
     * Elements
     */

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int activeColor = -536870913, inactiveColor = -536870913;

    /**
     * Tracks whether the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Tracks whether the activity is in the process of binding to a service.
     */
    private boolean serviceBinding = false;

    /**
     * The item whose track info is being retrieved.
     */
    AudioItem pendingTrackItem;

    /**
     * The task that retrieves the track info.
     */
    LoadTrackInfoTask trackInfoTask;

    /**
     * The track info to show to the user.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The current scroll Y position of the track info description.
     */
    int trackInfoScrollY;

    /**
     * The source of the last stream data retrieved.
     */
    volatile String lastHtml;

    /**
     * The view of the track info dialog.
     */
    private View trackInfoView;

    // Dialog box identifiers
    private static final int KEY_TRACK_INFO_DIALOG_ID = 2;
    private static final int KEY_GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Set to true when this activity is showing the results of a user request
     * for track data.
     */
    boolean showingTrackInfo;

    private final Handler handler = new Handler();

    /**
     * Context menu IDs.
     */
    private static final int KEY_RINGTONE_CONTEXT_MENU_GROUP = 1;
    /**
     * Group ids are the command in onContextItemSelected and must differ from each other. The item
     * id is the row position.
     */
    private static final int KEY_NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int KEY_ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int KEY_SHARE_AUDIO_ITEM_CONTEXT_MENU_GROUP = 4;
    private static final int KEY_GET_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int KEY_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int KEY_DOWNLOAD_MENU_GROUP = 12;
    private static final int KEY_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int KEY_PLAY_MENU_GROUP = 14;
    private static final int KEY_PLAY_CONTEXT_MENU_GROUP = 15;
    private static final int KEY_PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int KEY_STOP_CONTEXT_MENU_GROUP = 17;
    private static final int KEY_RESET_MENU_GROUP = 18;
    private static final int KEY_DELETE_MENU_GROUP = 19;

    /**
     * Request codes for when settings and permission activities are done.
     */
    private static final int KEY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These codes are also stored in pendingRequestCode and used as permission request codes.
     * They must stay distinct from each other and from KEY_REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int KEY_SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int KEY_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int KEY_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * Retains the permission request code of the set as request while
     * permission is being asked.
     */
    private int pendingRequestCode = -1;

    /**
     * Retains the track to set while permission is being asked.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reused by showToast.
     */
    private Toast toast = null;

    // Keys that identify saved UI data
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Kept in getPreferences, not in the bundle.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Kept in the preferences file named after PREFS_NAME.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Enables/disables adding to the ringtone context menu.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Enables/disables adding to the notification sound context menu.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Enables/disables adding to the alarm sound context menu.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Enables/disables adding to the share track context menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether to show the share menu as an action.
     */
    private boolean shareActionVisible = true;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The id of the app name.
     */
    int appId = -1;

    /**
     * The stream type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown by this activity.
     */
    private Playlist playlist;

    /**
     * Binding delivers the AudioService. If the service already holds the same non-empty list, its
     * Playlist object is adopted. If the service holds no list or an empty one, this screen's list
     * is given to it. Pending auto-play requests are then served.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
        IBinder binder)
        {
            // Get the service from the binder
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update the UI
            updateSeekBarAndControls();

            // If the player is paused on the current playlist
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused)
            {
                startStatusBlink();
            } // if

            // If the playlist and the audio service exist
            if (playlist != null && audioService != null)
            {
                // A service whose list is non-empty but different keeps that list. The else branch
                // below runs only for a null or empty service list.
                Playlist audioServicePlaylist =
                    audioService.getPlaylist();

                // If the service has a non-empty playlist
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // If the service plays the same playlist
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Use the service’s playlist
                        playlist = audioServicePlaylist;
                        // From here on this screen and the service share one Playlist object.
                        // setShuffleMode relies on this through containsSameTracks so it does not
                        // shuffle that object twice.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the list so that the items are displayed correctly
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        } // if
                    } // if
                } // if
                // Otherwise, give the service this playlist
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } // else

                // As in refreshAdapter, play only if the player is stopped or paused on another queue
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));

                // If an auto play index is pending
                if (autoPlayTrackIndex >= 0)
                {
                    // Auto play the selected track
                    if (mayAutoPlay)
                    {
                        playTrackAt(autoPlayTrackIndex);
                    } // if

                    // An explicit track index also spends the first-track request.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } // if
                // Otherwise, if a pending play request exists
                else if (autoPlayPending)
                {
                    // Auto play the first track
                    if (mayAutoPlay)
                    {
                        playTrackAt(0);
                    } // if

                    autoPlayPending = false;
                } // else if
            } // if

            // Update the indicators
            updateModeIndicators();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        } // onServiceDisconnected

    };

    /**
     * Receives SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the audio cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Cleared when the audio cache service disconnects.
     */
    private AudioCacheApi boundCacheConnection;

    /**
     * Connects to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
        IBinder binder)
        {
            // Get the service from the binder
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Set the cache files
            cacheService.setCurrentFile("audio_cache.dat");
            // The shared cache file is set before this screen's file is merged in.
            cacheService.mergeCacheFile("Audio380132_cache.dat");
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            boundCacheConnection = null;
        } // onServiceDisconnected

    };

    /**
     * Syncs the playlist with the cache.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The color of the toolbar to use for styling controls.
     */
    private int toolbarColor;

    private SeekBar seekBar;

    /**
     * The text to show for the current time.
     */
    private TextView currentTimeView;

    /**
     * The text to show for the total time.
     */
    private TextView totalTimeView;

    /**
     * The text to show for the track title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Blinks the current time while the player is paused.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
        {
            // Each tick flips visibility. timeBlinkVisible starts false, so the first tick hides
            // the time and the next shows it.
            @Override
            public void run()
            {
                // If the current time view exists
                if (currentTimeView != null)
                {
                    // Toggle visibility
                    currentTimeView.setVisibility(
                        (timeBlinkVisible) ? View.VISIBLE :
                        View.INVISIBLE);

                    // Save opposite state
                    timeBlinkVisible = !timeBlinkVisible;
                } // if
            } // run
        } // Runnable

        );

    /**
     * Alternates the visibility of the blinking current time.
     */
    private boolean timeBlinkVisible = false;

    /**
     * The most recent status text.
     */
    private String statusText;

    /**
     * The rotation value saved when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself only while the player is playing and the seek bar exists. Leaving the
        // playing state, or onStop clearing seekBar, ends the loop.
        @Override
        public void run()
        {
            // If the audio service doesn’t exist
            if (audioService == null)
            {
                // Do nothing
                return;
            } // if

            // If the seek bar exists
            if (seekBar != null)
            {
                // Get the current position
                int position = audioService.getPosition();

                // If a position could be retrieved
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } // if
                // Otherwise, the position couldn’t be retrieved
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                } // else

                // If the player is playing
                if (audioService.isPlaying())
                {
                    // Update again in a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                } // if
            } // if
        } // run
    } // Runnable

    ;

    /**
     * Whether the first track should be played once the service connects.
     */
    private boolean autoPlayPending;

    /**
     * Retains the index of the track to auto play once the player connects to
     * the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Also the name of the preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.Calvitro.DJMAAFKANLAHOFFLINE.AudioActivity";

    /**
     * Whether the current content is expandable and needs a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * If true, shows a progress animation once the menu can be set to show it.
     */
    private boolean showRefreshProgress;

    /**
     * Whether the current instance is being retained across a configuration
     * change.
     */
    private boolean retainingInstance;

    /**
     * Whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    /**
     * The recycler view’s layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * References the refresh menu item so that it can show or hide a progress
     * animation.
     */
    private MenuItem refreshMenuItem;

} // Audio380132
