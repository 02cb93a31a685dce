/*
 * Checks how GalveraCodecInfo publishes the device's encoders to the native store, one JSON array
 * per codec type, and how chooseCodecs picks a video and an audio encoder and publishes the video
 * encoder's limits. The first test follows a hint from the server's settings. The second starts
 * offline with empty settings, so the choice comes from autodetection alone.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.encoding.GalveraCodecInfo;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodecList;

public class GalveraCodecInfoTest extends GalveraTestCase {
	// COLOR_FormatMonochrome: not one of the formats the recorder can feed.
	private static final int MONOCHROME = 1;

	/**
	 * Reads back what chooseCodecs published for the chosen video encoder. colorFormats must match
	 * the stored array element for element and in order.
	 */
	private static void assertPublished(String name, int width, boolean surface, int... colorFormats) {
		Map<String, Object> store = GalveraNativeBridge.getMap();
		assertEquals(name, GalveraCodecInfo.videoCodec.codec.getName());
		assertEquals(width, store.get("encoder-max-width"));
		assertEquals(surface, store.get("encoder-has-surface"));
		assertArrayEquals(colorFormats, (int[]) store.get("encoder-color-formats"));
	}

	@Test
	public void queriedEncodersArePublishedAndTheServerHintIsFollowed() throws Exception {
		// Clears the two encoders GalveraTestCase registered, so only the two added below exist.
		ShadowMediaCodecList.reset();
		addEncoder("OMX.test.mono", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel31, MONOCHROME);
		addEncoder("OMX.test.aac", MediaFormat.MIMETYPE_AUDIO_AAC, 0);
		Load load = new Load();
		Galvera.init(activity);
		// The server load finishing is taken as the point after which the encoder query has stored
		// its results; the assertions below rely on that.
		waitFor(() -> load.changedKeys != null);
		assertEquals("[{\"mime-type\":\"video\\/avc\",\"name\":\"OMX.test.mono\",\"color-formats\":[1]}]",
				GalveraNativeBridge.getString("encoder-avc", null));
		assertEquals("[{\"mime-type\":\"audio\\/mp4a-latm\",\"name\":\"OMX.test.aac\"}]",
				GalveraNativeBridge.getString("encoder-aac", null));
		// No MPEG-4 encoder is registered, so no key is written for that type.
		assertFalse(GalveraNativeBridge.getMap().containsKey("encoder-mpeg4"));

		// The hint names the monochrome encoder, which autodetection would refuse.
		GalveraCodecInfo.chooseCodecs();
		// 1280 and 720 come from the 1280x720 format that addEncoder gives every video encoder.
		// The surface flag is false because this encoder lists only the monochrome format.
		assertPublished("OMX.test.mono", 1280, false, MONOCHROME);
		assertEquals(720, GalveraNativeBridge.getMap().get("encoder-max-height"));
		assertEquals("OMX.test.aac", GalveraCodecInfo.audioCodec.codec.getName());
	}

	@Test
	public void withoutHintsTheFirstUsableEncoderIsChosen() throws Exception {
		// Offline start with empty settings and failsafe files, so there is no hint to follow.
		startWithDeviceFiles("{}", "{}");
		GalveraCodecInfo.chooseCodecs();
		// The surface flag is true here, where the encoder also lists 0x7F000789. The published
		// formats keep the order they were registered in.
		assertPublished("OMX.test.avc", 1280, true, 21, 0x7F000789);

		// An AVC encoder without a known colour format gives way to MPEG-4.
		ShadowMediaCodecList.reset();
		addEncoder("OMX.test.mono", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel31, MONOCHROME);
		addEncoder("OMX.test.mpeg4", MediaFormat.MIMETYPE_VIDEO_MPEG4, CodecProfileLevel.MPEG4Level3, 21);
		// The encoder list was replaced, so it is queried again before choosing; otherwise the
		// store would still describe the old encoders.
		GalveraCodecInfo.queryCodecs();
		GalveraCodecInfo.chooseCodecs();
		// The published width is 352, not the 1280 of the AVC case, although the format is still
		// 1280x720.
		assertPublished("OMX.test.mpeg4", 352, false, 21);
		assertEquals(new JSONObject("{\"mime-type\":\"video/mp4v-es\",\"name\":\"OMX.test.mpeg4\",\"color-formats\":[21]}").toString(),
				GalveraCodecInfo.videoCodec.jsonInfo().toString());
	}
}
