package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, keyed by track URL. The service changes them on the main thread while the
 * loader, saver and updater read and write them on their worker threads, hence the locking.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public StatusListener statusListener;
	public DeleteResultListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	public synchronized void setCached(String key, boolean saved) {
		item(key).saved = saved;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(key);
			if (item.status == status)
				return;
			item.status = status;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * The URL's last path segment, with characters unfit for a file name replaced, behind the
	 * key's hash so that different URLs get different names.
	 */
	public String generateFileName(String key) {
		String name = Integer.toHexString(key.hashCode());
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null) {
			name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return name;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).filePath = fileName;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.Calvitro.DJMAAFKANLAHOFFLINE/files/audio_cache").getPath();
	}

	/**
	 * The full path of a key's cached file, or of a cached file name; "" if there is none.
	 */
	public synchronized String getPath(String keyOrFileName) {
		CacheItem item = items.get(keyOrFileName);
		String fileName = item != null ? item.filePath : keyOrFileName;
		if (fileName.length() == 0)
			return "";
		return new File(getDirectory(), fileName).getPath();
	}

	/**
	 * Adds the other map's records for keys this one lacks.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.filePath);
			data.writeBoolean(item.saved);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(null);
		int count = data.readInt();
		for (int i = 0; i < count; i++) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = data.readUTF();
			item.saved = data.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
			item.progress = data.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
