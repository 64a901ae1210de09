package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the order they play in.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** The class name of the screen that owns the playlist. */
	public String id;
	public String title;
	/** The asset folder of the playlist's asset tracks. */
	public String folder;
	public PlaylistSource source;
	public String description;
	public String author;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private static Random random;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Track indexes in shuffled play order, made by shuffle(). */
	private int[] order;

	/**
	 * Start a new random sequence for shuffling.
	 */
	public static void prepare() {
		random = new Random();
	}

	/**
	 * Check whether a screen's track arrays name any entry that has to be expanded.
	 * @param context context for the resources
	 * @param typesRes the track type array
	 * @param filesRes the track file array
	 * @return true if the playlist must be expanded by the playlist manager
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]).needsExpansion()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * @return the index of this very item, or -1
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first track with this uri, or -1
	 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return the current track's index, or -1 when there is none
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Make a new random play order. The current track comes first in it.
	 */
	public void shuffle() {
		if (random == null) {
			prepare();
		}
		int count = items.size();
		int[] newOrder = new int[count];
		for (int i = 0; i < count; i++) {
			newOrder[i] = i;
		}
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		for (int i = 0; i < count; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
				break;
			}
		}
		order = newOrder;
	}

	/**
	 * Move to the next track in play order. A finished track is played again when repeating one
	 * track. At the end of the list the playlist starts over, unless the last track ended with
	 * repeat off: then there is no current track.
	 * @param reason why the playlist moves on
	 */
	public void advance(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int position = getPosition(currentIndex) + 1;
		if (position >= count) {
			if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = getIndexAt(position);
	}

	/**
	 * Move to the previous track in play order, or to the last one from the first.
	 */
	public void previous() {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		int position = getPosition(currentIndex);
		currentIndex = getIndexAt((position <= 0 ? count : position) - 1);
	}

	/**
	 * @return true if the other playlist is the same playlist, that is it has the same id
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * @return true if the object is this playlist
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * @return true if the other playlist has the same tracks in the same order
	 */
	public boolean containsSameTracks(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the place of a track in play order, -1 for none
	 */
	private int getPosition(int index) {
		if (!isValidIndex(index) || shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int getIndexAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return position;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order[position];
	}

	/**
	 * Saves a playlist to an app-private file and loads it back. The file holds JSON.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop the loader. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** The last-modified time of the loaded file, in milliseconds. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		/**
		 * Create a loader to load a playlist.
		 */
		public PlaylistLoader() {
			this(null);
		}

		/**
		 * Create a loader to save the given playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/**
		 * Change the state unless the loader was cancelled.
		 */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Read the playlist file and its time. A file that is not a playlist sets the error state.
		 * @param context context for the app's files
		 * @param file name of the file
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file cannot be read
		 */
		public void load(Context context, String file) throws IOException {
			setState(LoaderState.LOADING);
			String text;
			try {
				InputStream in = context.openFileInput(file);
				try {
					text = readText(in);
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			timestamp = context.getFileStreamPath(file).lastModified();
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text);
				setState(LoaderState.LOADED);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
			}
		}

		/**
		 * Make the playlist read by load.
		 * @param context context
		 * @return the playlist
		 * @throws IOException if nothing was loaded or the file does not hold a playlist
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("No playlist loaded");
			}
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					p.items.add(new AudioItem(track.optString("uri", null),
							track.optString("title", null),
							track.optString("description", null),
							AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				return p;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist: " + e.getMessage(), e);
			}
		}

		/**
		 * Write the playlist to a file, replacing the file.
		 * @param context context for the app's files
		 * @param file name of the file
		 * @throws IOException if the file cannot be written, or the loader was cancelled
		 */
		public void save(Context context, String file) throws IOException {
			setState(LoaderState.SAVING);
			String text;
			try {
				JSONObject out = new JSONObject();
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				text = out.toString();
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e.getMessage(), e);
			}
			if (isCancelled()) {
				throw new IOException("Saving cancelled");
			}
			try {
				Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(text);
				}
				finally {
					writer.close();
				}
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.SAVED);
		}

		private static String readText(InputStream in) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
			return text.toString();
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays. An entry that names a remote .m3u list is
	 * replaced by the tracks the list names, which needs the network, so the playlist managers do
	 * that on their worker threads.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String folder;
		public PlaylistSource source;
		public String description;
		public String author;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean running;
		/** True until build() has made the playlist. */
		private volatile boolean pending = true;
		private volatile boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		/**
		 * Add the tracks of a screen's four parallel track arrays.
		 */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes),
					resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes),
					resources.getStringArray(typesRes));
		}

		/**
		 * Add one track per entry of the parallel arrays. A .m3u entry adds the tracks it lists;
		 * if such a list cannot be read, build() gives no playlist.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type.needsExpansion()) {
						addListTracks(files[i], titles[i], descriptions[i]);
					}
					else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			}
			finally {
				running = false;
			}
			return this;
		}

		/**
		 * Add the tracks of a remote .m3u list. An #EXTINF line gives the title of the track that
		 * follows it, and a length of -1 there marks a live stream.
		 */
		private void addListTracks(String listUri, String listTitle, String description) {
			try {
				URL listUrl = new URL(listUri);
				URLConnection connection = listUrl.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String trackTitle = null;
					boolean live = false;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							String length = (comma >= 0 ? line.substring(8, comma) : line.substring(8)).trim();
							live = length.startsWith("-");
							trackTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
						}
						else if (line.length() > 0 && !line.startsWith("#")) {
							String uri = new URL(listUrl, line).toString();
							String title = (trackTitle != null && trackTitle.length() > 0 ? trackTitle : listTitle);
							items.add(new AudioItem(uri, title, description, live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE));
							trackTitle = null;
							live = false;
						}
					}
				}
				finally {
					reader.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}

		/**
		 * @return the playlist, or null if it was cancelled or a list could not be read
		 */
		public Playlist build() {
			Playlist playlist = null;
			if (!cancelled && !failed) {
				playlist = new Playlist();
				playlist.id = id;
				playlist.title = title;
				playlist.folder = folder;
				playlist.source = source;
				playlist.description = description;
				playlist.author = author;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.items.addAll(items);
			}
			pending = false;
			return playlist;
		}
	}
}
