package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied to shared
 * storage, added to the media store and made the default sound of its type. RINGTONE_SET or ERROR
 * is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			Uri uri = saveSound(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		}
		catch (IOException | SecurityException e) {
			Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
		}
		Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copy the track to the public folder of its sound type and add it to the media store.
	 * @return the media store uri of the copy, or null if it could not be added
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) name = item.title;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
			case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
			default: directory = Environment.DIRECTORY_RINGTONES; break;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The copy stays hidden from other apps until it is complete
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) return null;
			try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
				if (out == null) throw new IOException("Cannot write " + uri);
				copy(in, out);
			}
			catch (IOException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return uri;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, name);
		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		// Setting the same file again replaces its row
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Open the track: an asset under the playlist folder, a local or cached file, or a web address.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String filename = item.uri;
			if (folder != null && !"".equals(folder)) {
				filename = folder + "/" + filename;
			}
			return getAssets().open(filename);
		}
		if (Uri.parse(item.uri).getScheme() == null) {
			return new FileInputStream(item.uri);
		}
		return new URL(item.uri).openStream();
	}

	private static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		String mimeType = null;
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		}
		return mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg";
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
