/*
 * Starts SetRingtoneService with a request for one bundled track and checks which broadcast comes
 * back. On success it also checks that the system default for the requested sound type now points
 * to a media store entry.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String P = "com.Calvitro.DJMAAFKANLAHOFFLINE.SetRingtoneService.";

	/**
	 * The request names one ASSET track, track1.wav. Its folder and the RingtoneManager type are
	 * passed as extras under the service's prefix.
	 */
	private Intent request(Host host, String folder, int type) {
		AudioItem item = new AudioItem("track1.wav", "Track", "", AudioItem.TrackType.ASSET);
		return new Intent(host.app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
	}

	@Test
	public void bundledTrackBecomesTheDefaultSoundOfItsType() {
		Host host = new Host();
		Broadcasts broadcasts = new Broadcasts(host.app, P + "RINGTONE_SET", P + "ERROR");
		host.app.startService(request(host, "Audio380126/playlist_845055_417767_380126", RingtoneManager.TYPE_ALARM));
		host.settle();
		assertNotNull(broadcasts.last(P + "RINGTONE_SET"));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// An authority of "media" means the default sound now points to a media store row.
		assertEquals("media", alarm.getAuthority());
	}

	@Test
	public void missingTrackReportsAnError() {
		Host host = new Host();
		Broadcasts broadcasts = new Broadcasts(host.app, P + "RINGTONE_SET", P + "ERROR");
		// No asset exists under this folder, so only ERROR should be sent.
		host.app.startService(request(host, "no/such/folder", RingtoneManager.TYPE_RINGTONE));
		host.settle();
		assertNotNull(broadcasts.last(P + "ERROR"));
		assertNull(broadcasts.last(P + "RINGTONE_SET"));
	}
}
